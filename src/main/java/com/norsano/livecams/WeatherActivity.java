/*
 * Shows a day-by-day weather table for the camera held in CameraActivity.camera. onResume rebuilds
 * the table from the camera's Weather list and formats temperatures and wind speeds by the static
 * unit fields that SettingsActivity sets. For each row whose date parses, a message goes to
 * iconHandler, which starts an ImageLoader task on the main thread. The task downloads the icon in
 * the background, and onPostExecute puts it in the row whose tag matches the index. onCreate
 * builds the title from the camera's country and city.
 */
package com.norsano.livecams;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WeatherActivity extends AppCompatActivity {
    private static final String TAG = "___WeatherActivity";

    TableLayout tableLayout;
    /**
     * Read on each onResume: only "c" shows Celsius and only "kmh" shows km/h; any other value,
     * including the initial empty string, shows Fahrenheit and mph.
     */
    public static String temperature_units = "";
    public static String wind_speed_units = "";
    /**
     * Held by iconHandler and ImageLoader.onPostExecute while they read the weather list and
     * the table rows.
     */
    private static final Object lock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tableLayout = findViewById(R.id.tableLayout);

        TextView linkTextView = findViewById(R.id.linkTextView);
        SpannableString content = new SpannableString("Powered by World Weather Online");
        // Underlines only the text after "Powered by ".
        content.setSpan(new UnderlineSpan(), "Powered by ".length(), content.length(), 0);
        linkTextView.setText(content);

        if (CameraActivity.camera != null) {
            String title = "";
            // With country "A" and city "B" the title is "A, B"; with no country it is ", B"; with
            // neither, the default title stays.
            if (CameraActivity.camera.country != null && CameraActivity.camera.country.length() > 0) {
                title = CameraActivity.camera.country;
            }
            if (CameraActivity.camera.city != null && CameraActivity.camera.city.length() > 0) {
                title = title + ", " + CameraActivity.camera.city;
            }
            if (title.length() > 0) {
                setTitle(title);
            }
        }
    }

    public void onClickLink(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.worldweatheronline.com/")));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                finish();
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        tableLayout.setEnabled(false);
        // Rows are rebuilt on each resume, so unit changes made in SettingsActivity appear when
        // the user returns here.
        tableLayout.removeAllViews();
        tableLayout.setEnabled(true);
        // As in onCreate, a null CameraActivity.camera (a restored process) leaves the table empty.
        for (int i = 0; CameraActivity.camera != null && i < CameraActivity.camera.weather.size(); i++) {
            Weather weather = CameraActivity.camera.weather.get(i);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ConstraintLayout row = (ConstraintLayout) inflater.inflate(R.layout.weather_row, null);

            row.setClickable(false);
            row.setFocusable(false);
            // The index tag lets ImageLoader.onPostExecute check that the child at a position is
            // the row built for that position.
            row.setTag(i);

            TextView dayOfWeekTextView = row.findViewById(R.id.dayOfWeekTextView);
            TextView dateTextView = row.findViewById(R.id.dateTextView);
            try {
                // Parsing and formatting use the default locale; the weekday comes out as the full
                // name with its first letter upper-cased, and the date as day, full month name and
                // year.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = sdf.parse(weather.date);
                SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEEE");
                String dow = dayOfWeekFormat.format(date);
                dayOfWeekTextView.setText(Character.toUpperCase(dow.charAt(0)) + dow.substring(1));
                SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy");
                dateTextView.setText(dateFormat.format(date));

                // Posting the message, rather than loading here, puts off the icon lookup until
                // after this row has been added below; because it sits inside the try, a date that
                // fails to parse also gets no icon.
                Message msg = Message.obtain();
                msg.obj = i;
                msg.setTarget(iconHandler);
                msg.sendToTarget();
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }

            TextView minTempTextView = row.findViewById(R.id.minTempTextView);
            // For example, temp_min of -3 shown in Fahrenheit gives -27/5 + 32 = 26.6, rounded to
            // 27.
            if (temperature_units.equals("c")) {
                minTempTextView.setText(weather.temp_min + " " + getResources().getString(R.string.weather_temperature_celsius_units));
            } else {
                minTempTextView.setText(convertCelsiusToFahrenheit(weather.temp_min) + " " + getResources().getString(R.string.weather_temperature_fahrenheit_units));
            }

            TextView maxTempTextView = row.findViewById(R.id.maxTempTextView);
            if (temperature_units.equals("c")) {
                maxTempTextView.setText(weather.temp_max + " " + getResources().getString(R.string.weather_temperature_celsius_units));
            } else {
                maxTempTextView.setText(convertCelsiusToFahrenheit(weather.temp_max) + " " + getResources().getString(R.string.weather_temperature_fahrenheit_units));
            }

            TextView windSpeedTextView = row.findViewById(R.id.windSpeedTextView);
            if (wind_speed_units.equals("kmh")) {
                windSpeedTextView.setText(weather.wind_speed + " " + getResources().getString(R.string.weather_wind_speed_kmh_units));
            } else {
                // Rounds down: 10 km/h divided by 1.609344 is 6.21, shown as 6 mph.
                int mph = (int) (Math.floor(weather.wind_speed / 1.609344F));
                windSpeedTextView.setText(mph + " " + getResources().getString(R.string.weather_wind_speed_mph_units));
            }

            ImageView windDirectionImageView = row.findViewById(R.id.windDirectionImageView);
            // A zero-length animation with fill-after leaves the arrow turned by wind_direction
            // degrees about its centre, so 90 turns it a quarter turn clockwise.
            RotateAnimation rotateAnimation = new RotateAnimation(0, weather.wind_direction, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setInterpolator(new DecelerateInterpolator());
            rotateAnimation.setRepeatCount(0);
            rotateAnimation.setDuration(0);
            rotateAnimation.setFillAfter(true);
            windDirectionImageView.startAnimation(rotateAnimation);

            tableLayout.addView(row);
        }
    }

    /**
     * Uses Math.round, so 20 gives 68, and 37.5 gives 99.5, which rounds to 100.
     */
    public static int convertCelsiusToFahrenheit(float celsius) {
        return Math.round(((9F * celsius) / 5F) + 32F);
    }

    /**
     * Created on the main thread as a field, so its messages are handled there after onResume
     * returns; message.obj carries the row index.
     */
    final public Handler iconHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            final int i = (Integer) message.obj;

            synchronized (lock) {
                Weather weather = CameraActivity.camera.weather.get(i);

                // Rows whose Weather has no icon URL keep their image view as laid out.
                if (weather != null && weather.icon != null && weather.icon.length() > 0) {
                    ImageLoader task = new ImageLoader();
                    task.execute(new String[]{weather.icon, "" + i});
                }
            }
        }
    };

    /**
     * Downloads on a background thread and applies the result back on the main thread.
     */
    private class ImageLoader extends AsyncTask<String, Void, ImageLoaderResult> {

        @Override
        protected ImageLoaderResult doInBackground(String... params) {
            ImageLoaderResult result = new ImageLoaderResult();
            try {
                // params[0] is the icon URL and params[1] the row index as text; any failure
                // leaves drawable null, and that null is still set on the row.
                result.pos = Integer.parseInt(params[1]);
                InputStream is = (InputStream) new URL(params[0]).getContent();
                result.drawable = Drawable.createFromStream(is, null);
                is.close();
            } catch (Exception e) {
                Log.e(TAG, "LoadImageFromWebOperations", e);
                result.drawable = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final ImageLoaderResult result) {
            synchronized (lock) {
                // A later onResume may have rebuilt the table; getChildAt returns null past the
                // end, and the tag check makes sure the row matches the index.
                ConstraintLayout row = (ConstraintLayout) tableLayout.getChildAt(result.pos);
                if (row != null && (Integer) row.getTag() == result.pos) {
                    ImageView iconImageView = row.findViewById(R.id.imageView);
                    iconImageView.setImageDrawable(result.drawable);
                    iconImageView.setVisibility(View.VISIBLE);
                    // Drops the result's reference once the image view holds the drawable.
                    result.drawable = null;
                }
            }
        }
    }

    /**
     * Carries one downloaded icon, and the index of the row it belongs to, from doInBackground to
     * onPostExecute.
     */
    public class ImageLoaderResult {
        public Drawable drawable = null;
        public int pos = 0;
    }

}
