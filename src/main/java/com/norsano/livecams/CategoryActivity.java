/*
 * Shows a tappable list of categories fetched from the server and stores the tapped one as a
 * search filter. Each onStart fetches the list on a background thread, merges it into the items
 * map, then rebuilds the table rows on the UI thread. A fixed entry at key 0 stays first and
 * stands for all categories. Touching a row writes its id and name into SearchActivity's static
 * fields and goes back. A banner ad is paused and hidden in onPause, shown or resumed in onResume,
 * and rebuilt when the orientation changes.
 */
package com.norsano.livecams;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.norsano.utils.Net;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryActivity extends AppCompatActivity {

    private static final String TAG = "___CategoryActivity";

    /**
     * The map keeps insertion order and is keyed by id. It is never cleared, so each fetch
     * overwrites entries by id, and keys that are put again keep their first position. A server
     * item with id 0 would replace the all-categories entry in place.
     */
    public Map<Integer, Category> items = new LinkedHashMap<Integer, Category>();

    AdView adView;
    LinearLayout adsLinearLayout;

    TableLayout tableLayout;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_category);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tableLayout = findViewById(R.id.tableLayout);
        // The table stays disabled until the first list is drawn, when the progress bar is hidden.
        tableLayout.setEnabled(false);

        progressBar = findViewById(R.id.progressBar);

        // A count of 0 shows no count text, and id 0 is the value select stores for this row.
        items.put(0, new Category(0, getResources().getString(allItemsName()), 0));

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        adsLinearLayout = findViewById(R.id.adsLinearLayout);
    }

    @Override
    public void onStart() {
        super.onStart();

        Thread thread = new Thread() {

            @Override
            public void run() {
                try {
                    // listPage always ends in a query string, so every further parameter can be
                    // appended with &.
                    String sUrl = "https://api.camsapp.example/cameras/" + listPage();
                    sUrl += "&appVersionCode=" + MainActivity.versionCode;
                    sUrl += "&appVersionName=" + Net.urlEncode(MainActivity.versionName);
                    sUrl += "&appSKU=" + Net.urlEncode(MainActivity.packageName);
                    sUrl += "&locale=" + Net.urlEncode(CategoryActivity.this.getResources().getConfiguration().locale.getLanguage());
                    // The current search text is added to the request only when it is non-empty.
                    if (SearchActivity.search.length() > 0) {
                        sUrl += "&search=" + Net.urlEncode(SearchActivity.search);
                    }
                    sUrl += "&protocol=" + Net.urlEncode("mjpeg,mpeg");

                    String result = Net.getHttpContent(sUrl, Net.Encoding.AES);
                    // On a null result or bad JSON, the map keeps what it had, including items put
                    // before a parse failure. The rows are still rebuilt from it, so at least the
                    // all-categories row appears.
                    if (result != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            JSONArray jsonArray = jsonObject.getJSONArray("items");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject item = jsonArray.getJSONObject(i);
                                CategoryActivity.this.items.put(item.getInt("id"), new Category(item.getInt("id"), item.getString("name"), item.getInt("count")));
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Exception", e);
                        }
                    }
                    CategoryActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Rows are rebuilt from scratch each time, so repeated onStart calls
                            // do not duplicate them.
                            tableLayout.removeAllViews();
                            for (Integer key : CategoryActivity.this.items.keySet()) {
                                final Category c = CategoryActivity.this.items.get(key);
                                if (c == null)
                                    break;
                                LinearLayout row = (LinearLayout) ((LayoutInflater) CategoryActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_category, null);
                                row.setClickable(true);
                                row.setFocusable(true);
                                row.setId(c.id);
                                row.setOnTouchListener(new View.OnTouchListener() {

                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        final int action = event.getAction();
                                        // ACTION_MASK strips the pointer-index bits. select runs
                                        // when any gesture on the row is released. The listener
                                        // returns false, so the row's own touch handling still
                                        // runs.
                                        switch (action & MotionEvent.ACTION_MASK) {
                                            case MotionEvent.ACTION_UP:
                                            case MotionEvent.ACTION_OUTSIDE:
                                                select(c);
                                                CategoryActivity.this.onBackPressed();
                                                break;
                                        }
                                        return false;
                                    }
                                });
                                TextView nameView = row.findViewById(R.id.nameTextView);
                                nameView.setText(c.name);
                                TextView countView = row.findViewById(R.id.countTextView);
                                // Zero hides the count; for example, a count of 12 shows as
                                // "(12)".
                                if (c.count == 0)
                                    countView.setText("");
                                else
                                    countView.setText("(" + c.count + ")");

                                tableLayout.addView(row);

                            }
                            progressBar.setVisibility(View.GONE);
                            tableLayout.setEnabled(true);

                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                }
            }
        };

        thread.start();

    }

    /** The first row's name; the row clears this filter. */
    int allItemsName() {
        return R.string.all_categories;
    }

    /** The list's page on the server, with the other filter. */
    String listPage() {
        // The 1=1 pair gives the page a query string even without filters, so callers can append
        // &key=value. With country_id 5, it becomes categories.php?1=1&country_id=5.
        String page = "categories.php?1=1";
        if (SearchActivity.country_id > 0) {
            page += "&country_id=" + SearchActivity.country_id;
        }
        return page;
    }

    void select(Category c) {
        // The choice is stored in static fields, so it outlives this activity after it goes back.
        SearchActivity.category_id = c.id;
        SearchActivity.category_name = c.name;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                this.finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Holds one row's id, name and item count; toString returns the name.
     */
    public class Category {
        int id;
        String name;
        int count;

        public Category(int id, String name, int count) {
            this.id = id;
            this.name = name;
            this.count = count;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only landscape and portrait reload the banner; any other orientation value leaves it as
        // it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            reloadAds();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            reloadAds();
        }
    }

    private void hideAds() {
        if (adView != null)
            adView.pause();
        adsLinearLayout.setVisibility(View.GONE);
    }

    private void showAds() {
        if (MainActivity.isHideAds) {
            hideAds();
        } else {
            adsLinearLayout.setVisibility(View.VISIBLE);
            // The first showing takes the banner from the layout and requests an ad; later
            // showings only resume it.
            if (adView == null) {
                adView = findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } else
                adView.resume();
        }
    }

    private void reloadAds() {
        if (MainActivity.isHideAds) {
            hideAds();
        } else {
            adsLinearLayout.setVisibility(View.VISIBLE);
            // Only an already created banner is replaced; before the first showAds, this just
            // makes the layout visible with no request. A smart banner's size follows the screen
            // width, so a fresh view and request are made instead of reusing the old view.
            if (adView != null) {
                adsLinearLayout.removeView(adView);
                adView = null;

                adView = new AdView(this);
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setBackgroundColor(Color.BLACK);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                adView.setLayoutParams(layoutParams);
                adsLinearLayout.addView(adView);

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }
    }

    @Override
    public void onPause() {
        // Hides and pauses the banner before the activity pauses. onResume shows it again after
        // super.onResume, resuming or loading the ad.
        hideAds();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        showAds();
    }
}
