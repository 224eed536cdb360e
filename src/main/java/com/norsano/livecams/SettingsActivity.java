/*
 * Shows app settings: the version text, temperature and wind-speed unit choices, rating,
 * more-apps, sign-in and sign-out actions, and a banner ad. onCreate checks the unit radio buttons
 * from the static fields WeatherActivity.temperature_units and wind_speed_units. Each click
 * handler rewrites the matching static field and saves it to the SharedPreferences file named by
 * MainActivity.packageName, which the static getters read back with defaults "c" and "kmh". The
 * banner is loaded or resumed in onResume, paused and hidden in onPause, and rebuilt on
 * orientation change; when MainActivity.isHideAds is set it is hidden instead.
 */
package com.norsano.livecams;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class SettingsActivity extends AppCompatActivity {
    private static final String TAG = "___SettingsActivity";

    /**
     * Stays null until the first showAds call takes the AdView from the layout; reloadAds later
     * swaps it for a view built in code.
     */
    AdView adView;
    LinearLayout adsLinearLayout;
    RadioGroup temperatureRadioGroup;
    RadioButton celsiusDegreesRadioButton;
    RadioButton fahrenheitDegreesRadioButton;
    RadioGroup windSpeedRadioGroup;
    RadioButton windSpeedKmhRadioButton;
    RadioButton windSpeedMphRadioButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // Flag 0 asks for no extra package data, since only versionName is used; a
            // NameNotFoundException is just logged and the version view keeps its layout text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView versionTextView = findViewById(R.id.versionTextView);
            versionTextView.setText(": " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "onCreate e " + e);
        }

        adsLinearLayout = findViewById(R.id.adsLinearLayout);

        temperatureRadioGroup = findViewById(R.id.temperatureRadioGroup);
        celsiusDegreesRadioButton = findViewById(R.id.celsiusDegreesRadioButton);
        fahrenheitDegreesRadioButton = findViewById(R.id.fahrenheitDegreesRadioButton);
        windSpeedRadioGroup = findViewById(R.id.windSpeedRadioGroup);
        windSpeedKmhRadioButton = findViewById(R.id.windSpeedKmhRadioButton);
        windSpeedMphRadioButton = findViewById(R.id.windSpeedMphRadioButton);

        // Any value other than "f", including the empty initial value of the static field, checks
        // Celsius; in the same way, anything but "mph" checks km/h below.
        if (WeatherActivity.temperature_units.equals("f")) {
            fahrenheitDegreesRadioButton.setChecked(true);
        } else {
            celsiusDegreesRadioButton.setChecked(true);
        }

        if (WeatherActivity.wind_speed_units.equals("mph")) {
            windSpeedMphRadioButton.setChecked(true);
        } else {
            windSpeedKmhRadioButton.setChecked(true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // The Up arrow runs the back behaviour and then finish(), and returns true so the
            // event is not passed on.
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

    public void rateClick(View view) {
        AppRate.showRateDialog(this);
    }

    public void moreappsClick(View view) {
        MoreApps.showDialog(this, false);
    }

    public void signinClick(View view) {
        // Opens AuthActivity only when AuthActivity.isSignedIn reports no signed-in user;
        // otherwise the tap does nothing.
        if (!AuthActivity.isSignedIn(getApplicationContext())) {
            Intent intent = new Intent(this, AuthActivity.class);
            startActivity(intent);
        }
    }

    public void signoutClick(View view) {
        AuthActivity.signOut(getApplicationContext());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientations rebuild the banner; any other orientation value leaves it as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            reloadAds();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            reloadAds();
        }
    }

    private void hideAds() {
        // The null check covers the case where showAds has not yet created the AdView; pausing
        // before hiding stops the ad view while it cannot be seen.
        if (adView != null) {
            adView.pause();
        }
        adsLinearLayout.setVisibility(View.GONE);
    }

    private void showAds() {
        if (MainActivity.isHideAds) {
            hideAds();
        } else {
            adsLinearLayout.setVisibility(View.VISIBLE);
            // On the first call the AdView declared in the layout is found and given a fresh
            // request; later calls only resume it, so coming back from the background does not
            // fetch a new ad.
            if (adView == null) {
                adView = findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                adView.loadAd(adRequest);
            } else {
                adView.resume();
            }
        }
    }

    private void reloadAds() {
        if (MainActivity.isHideAds) {
            hideAds();
        } else {
            adsLinearLayout.setVisibility(View.VISIBLE);
            // Only an existing AdView is replaced: if none was created yet, the container is made
            // visible and no ad is loaded. The old view is removed and a new SMART_BANNER view,
            // which sizes itself to the screen width, is added with its own request, so the banner
            // fits the new orientation.
            if (adView != null) {
                adsLinearLayout.removeView(adView);
                adView = null;
                adView = new AdView(this);
                adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setBackgroundColor(Color.BLACK);
                adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                adsLinearLayout.addView(adView);

                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                adView.loadAd(adRequest);
            }
        }
    }

    @Override
    public void onPause() {
        // Cleared before the ads are hidden and before super.onPause, the reverse of onResume,
        // which sets it after super.onResume.
        MoreApps.isActive = false;
        hideAds();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        MoreApps.isActive = true;
        showAds();
    }

    public static String getTemperatureUnits(Context ctx) {
        // Static, so it can be read without this activity; a missing key yields "c".
        SharedPreferences settings = ctx.getSharedPreferences(MainActivity.packageName, Context.MODE_PRIVATE);
        return settings.getString("temperature_units", "c");
    }

    void saveTemperatureUnits() {
        SharedPreferences settings = getSharedPreferences(MainActivity.packageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (settings.contains("temperature_units")) {
            editor.remove("temperature_units");
        }
        // Stores whatever the static field holds, so each click handler sets that field before
        // calling this.
        editor.putString("temperature_units", WeatherActivity.temperature_units);
        // commit writes synchronously, and its boolean result is ignored here.
        editor.commit();
    }

    public static String getWindSpeedUnits(Context ctx) {
        // A missing key yields "kmh".
        SharedPreferences settings = ctx.getSharedPreferences(MainActivity.packageName, Context.MODE_PRIVATE);
        return settings.getString("wind_speed_units", "kmh");
    }

    void saveWindSpeedUnits() {
        SharedPreferences settings = getSharedPreferences(MainActivity.packageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (settings.contains("wind_speed_units")) {
            editor.remove("wind_speed_units");
        }
        editor.putString("wind_speed_units", WeatherActivity.wind_speed_units);
        editor.commit();
    }

    public void onClickWeatherTemperatureCelsius(View v) {
        // Sets the static field that WeatherActivity.onResume reads, then saves it, so the weather
        // table shows the new unit the next time it resumes.
        WeatherActivity.temperature_units = "c";
        saveTemperatureUnits();
    }

    public void onClickWeatherTemperatureFahrenheit(View v) {
        WeatherActivity.temperature_units = "f";
        saveTemperatureUnits();
    }

    public void onClickWeatherWindSpeedKmh(View v) {
        // Like the temperature handlers: the static field is set first because saveWindSpeedUnits
        // writes its current value.
        WeatherActivity.wind_speed_units = "kmh";
        saveWindSpeedUnits();
    }

    public void onClickWeatherWindSpeedMph(View v) {
        WeatherActivity.wind_speed_units = "mph";
        saveWindSpeedUnits();
    }

}
