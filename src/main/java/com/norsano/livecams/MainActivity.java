/*
 * Shows a scrolling list of live cameras fetched page by page from a remote JSON endpoint, with
 * thumbnails, a navigation drawer, ad banners and an in-app purchase that removes ads. Loading
 * starts from onResume through tryLoad, which compares the search selection held in
 * SearchActivity's static fields with the last loaded one and then calls loadCams. loadCams
 * fetches on a worker thread and fills the shared items map under lock. It then builds table rows
 * on the UI thread and queues one thumbnail request per row through thumbnailHandler and
 * ImageLoader. Scrolling to the bottom requests the next page, and isLoadCams keeps at most one
 * request in flight. Billing results flip the static isHideAds flag, which showAds, reloadAds and
 * the options menu all read.
 */
package com.norsano.livecams;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.norsano.utils.Device;
import com.norsano.utils.Net;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the billing listener for purchase results, the scroll listener that drives paging, and
 * the drawer's item listener.
 */
public class MainActivity extends AppCompatActivity
                            implements
                            PurchasesUpdatedListener,
                            VIScrollViewListener,
                            NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "___MainActivity";

    /**
     * Created in onCreate and also used by onOptionsItemSelected to launch the purchase flow, so
     * the purchase menu item relies on onCreate having run first.
     */
    private BillingClient mBillingClient;

    /**
     * Cameras keyed by id in arrival order; static, so the map outlives a single activity
     * instance. Rows are added in this key order, and ImageLoader maps a camera id back to its row
     * by the id's index in this order. Writers and thumbnail lookups hold lock.
     */
    public static Map<Integer, Camera> items = new LinkedHashMap<Integer, Camera>();
    AdView adView;
    /**
     * Guards items between the download thread, the thumbnail handler and ImageLoader result
     * delivery.
     */
    private static final Object lock = new Object();

    /**
     * Set to true once any purchase is seen; static, so for the rest of the process it suppresses
     * the banner, interstitials and the purchase menu item.
     */
    public static boolean isHideAds = false;

    TableLayout tableLayout;
    ProgressBar progressBar;
    LinearLayout adsLinearLayout;
    VIScrollView scrollView;

    InterstitialAd mInterstitialAd;

    /**
     * Counts showAds calls that showed ads. An interstitial is tried when count modulo
     * interstitialInterval equals interstitialInterval - 1, so with the starting value 7 that
     * happens on the 7th, 14th and 21st call.
     */
    public static int interstitialCounter = 0;
    /**
     * Grows by 2 after each closed interstitial while it is below 25, going 7, 9, 11 … 25, and
     * then stays at 25.
     */
    public static int interstitialInterval = 7;

    /**
     * Sent with bookmark requests and used alone as the selection key in bookmark mode; filled
     * once per process in onCreate and replaced after the phone-state permission answer.
     */
    public static String device_uid = null;
    public static String packageName = null;
    public static String versionName = "";
    public static int versionCode = 0;

    /**
     * Page size for every request; the first page starts at 0 and later pages start at the current
     * row count.
     */
    int page_length = 20;
    /**
     * Last scroll change as "oldx|oldy|x|y"; an identical repeated event is ignored, so reaching
     * the bottom once fires one page request.
     */
    String lastScroll = "";
    /**
     * True from the start of loadCams until its result or error is handled on the UI thread; while
     * true, both new page loads and tryLoad are blocked.
     */
    boolean isLoadCams = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Static, so it is filled only on the first creation in the process.
        if (packageName == null) {
            packageName = getApplicationContext().getPackageName();
        }

        try {
            // If the package is not found, the error is logged and versionName and versionCode
            // keep their previous values, which are still sent with each request.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
            if (versionName == null) {
                versionName = "";
            }
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            String error = "onCreate e " + e;
            Log.e(TAG, error);
        }

        // Falls back to Device.getDeviceUID when getAndroidID returns null.
        if (device_uid == null) {
            device_uid = Device.getAndroidID(this);
            if (device_uid == null) {
                device_uid = Device.getDeviceUID(this);
            }
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        tableLayout = findViewById(R.id.tableLayout);
        scrollView = findViewById(R.id.scrollView);
        // Routes scroll events to onScrollChanged, which requests further pages.
        scrollView.setScrollViewListener(this);

        progressBar = findViewById(R.id.progressBar);

        AppRate.appLaunched(this);

        // Built only when this instance has none; purchases are read as soon as the connection
        // setup reports success.
        if (mBillingClient == null) {
            mBillingClient = BillingClient.newBuilder(this)
                    .setListener(this)
                    .build();

            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int responseCode) {
                    // Purchases are checked only after a successful setup; on any other response,
                    // isHideAds keeps whatever value it already had.
                    if (responseCode == BillingClient.BillingResponse.OK) {

                        // queryPurchases answers synchronously. When it fails or returns nothing,
                        // the purchase history is queried asynchronously instead, so a purchase
                        // listed only in the history still removes ads.
                        Purchase.PurchasesResult purchaseResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                        int purchasesResponseCode = purchaseResult.getResponseCode();
                        List<Purchase> purchases = purchaseResult.getPurchasesList();

                        if (purchasesResponseCode != BillingClient.BillingResponse.OK ||
                            purchases == null ||
                            purchases.size() <= 0) {

                            mBillingClient.queryPurchaseHistoryAsync(
                                    BillingClient.SkuType.INAPP,
                                    new PurchaseHistoryResponseListener() {
                                        @Override
                                        public void onPurchaseHistoryResponse(int responseCode,
                                            List<Purchase> purchasesList) {

                                            if (responseCode == BillingClient.BillingResponse.OK &&
                                                purchasesList != null) {

                                                // Any entry, whatever its SKU, removes ads.
                                                // Invalidating the menu makes onCreateOptionsMenu
                                                // run again and leave out the purchase item.
                                                for (Purchase purchase : purchasesList) {
                                                    isHideAds = true;
                                                    hideAds();
                                                    supportInvalidateOptionsMenu();
                                                }
                                            }
                                        }
                                    }
                            );
                        } else {
                            for (Purchase purchase : purchases) {
                                isHideAds = true;
                                hideAds();
                                supportInvalidateOptionsMenu();
                            }
                        }

                        List<String> skuList = new ArrayList<> ();
                        skuList.add("no_ads");

                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                        mBillingClient.querySkuDetailsAsync(params.build(),
                                new SkuDetailsResponseListener() {
                                    @Override
                                    public void onSkuDetailsResponse(int responseCode,
                                                                     List<SkuDetails> skuDetailsList) {
                                        if (responseCode == BillingClient.BillingResponse.OK &&
                                            skuDetailsList != null && skuDetailsList.size() > 0) {

                                            for (SkuDetails skuDetails : skuDetailsList) {

                                            }
                                        }
                                    }
                                });
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }

        adsLinearLayout = findViewById(R.id.adsLinearLayout);

        // Created once per activity instance. Its listener loads a fresh interstitial after each
        // close unless ads have been removed.
        if (mInterstitialAd == null) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000001");

            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    // Each close makes the next interstitial rarer: the interval rises by 2 up to
                    // 25 and the counter restarts. With interval 9, the next attempt comes on the
                    // 9th showAds call after the close.
                    if (!isHideAds) {
                        if (interstitialInterval < 25) {
                            interstitialInterval += 2;
                        }
                        interstitialCounter = 0;
                        AdRequest adReq = new AdRequest.Builder().build();
                        mInterstitialAd.loadAd(adReq);
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }
            });

            AdRequest adReq = new AdRequest.Builder().build();
            // Loaded up front so showAds can show it as soon as the count comes up; showAds skips
            // it if it has not finished loading.
            mInterstitialAd.loadAd(adReq);
        }

        // Copies the saved unit preferences into WeatherActivity's static fields each time this
        // activity is created.
        WeatherActivity.temperature_units = SettingsActivity.getTemperatureUnits(this);
        WeatherActivity.wind_speed_units = SettingsActivity.getWindSpeedUnits(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A granted phone-state permission selects Device.getDeviceUID; a denial or an empty
        // result falls back to getAndroidID.
        if (requestCode == Device.REQUEST_CODE_PHONE_STATE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                device_uid = Device.getDeviceUID(this);
            } else {
                device_uid = Device.getAndroidID(this);
            }
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Any updated purchase removes ads. A cancel restores them, and through showAds the cancel
        // also counts toward the interstitial interval and may show one. Other error codes change
        // nothing.
        if (responseCode == BillingClient.BillingResponse.OK &&
                purchases != null) {

            for (Purchase purchase : purchases) {
                isHideAds = true;
                hideAds();
                supportInvalidateOptionsMenu();
            }
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            isHideAds = false;
            showAds();
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onPause() {
        // Pauses the banner and hides the ads bar before the activity goes to the background.
        hideAds();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume resumes the banner, or loads it on first use, and counts one step toward the
        // interstitial. tryLoad then reloads the list only if the selection changed while away,
        // for example after returning from SearchActivity.
        showAds();
        tryLoad();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; otherwise it asks before quitting.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.exit_title);
            alert.setMessage(R.string.exit_message);
            alert.setPositiveButton(R.string.exit_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Ends the whole process, not just this activity, so static state such as
                    // items and the ad counters starts fresh on the next launch.
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
            });

            alert.setNegativeButton(R.string.exit_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });

            alert.show();
        }
    }

    /**
     * Builds a key from the SearchActivity fields, such as "rain|3|0|false|false|false", and
     * reloads from position 0 only when no load is running and the key differs from
     * SearchActivity.old_select. In bookmark mode the key is device_uid alone, so the search
     * fields are ignored there. loadCams calls this again when it finishes, so a selection change
     * made during a load is picked up afterwards.
     */
    private void tryLoad() {
        String cur_select = (SearchActivity.search + "|" + SearchActivity.country_id + "|" + SearchActivity.category_id + "|" + SearchActivity.isLike + "|" + SearchActivity.isRandom + "|" + SearchActivity.isLocal);
        if (SearchActivity.isLike) {
            cur_select = device_uid;
        }
        if (!this.isLoadCams && !SearchActivity.old_select.equals(cur_select)) {
            // Recorded before the load starts, so a failed load is not retried by tryLoad until
            // the selection changes.
            SearchActivity.old_select = cur_select;
            this.loadCams(0, page_length);
        }
    }

    /**
     * Fetches len cameras starting at pos on a new thread and appends their rows; a call made
     * while a load is running is dropped. Position 0 means a fresh list, so existing rows and
     * items are cleared first.
     */
    private void loadCams(int pos, int len) {

        if (!this.isLoadCams) {
            this.isLoadCams = true;

            // Disabling the table also stops row taps from opening a camera, because the row touch
            // listener checks tableLayout.isEnabled().
            scrollView.setEnabled(false);
            tableLayout.setEnabled(false);

            progressBar.setVisibility(View.VISIBLE);

            if (pos == 0) {
                this.tableLayout.removeAllViews();
                synchronized (lock) {
                    items.clear();
                }
            }

            String url = "https://api.camfeed.example/cameras/cameras.php?pos=" + pos + "&len=" + len;

            url += "&appVersionCode=" + this.versionCode;
            url += "&appVersionName=" + Net.urlEncode(this.versionName);
            url += "&appSKU=" + Net.urlEncode(this.packageName);

            // In bookmark mode only device_uid selects the list; the search, random, local,
            // country and category filters below are all skipped.
            if (SearchActivity.isLike &&
                    device_uid != null) {
                url += "&device_uid=" + Net.urlEncode(device_uid);
            }

            url += "&locale=" + Net.urlEncode(getResources().getConfiguration().locale.getLanguage());
            url += "&protocol=" + Net.urlEncode("mjpeg,mpeg");

            if (!SearchActivity.isLike &&
                    SearchActivity.search.length() > 0) {

                url += "&search=" + Net.urlEncode(SearchActivity.search);
            }
            if (!SearchActivity.isLike &&
                    SearchActivity.isRandom) {

                url += "&random";
            }
            if (!SearchActivity.isLike &&
                    SearchActivity.isLocal) {

                url += "&top_local";
            }
            // An id of zero means no filter, which matches the "all" reset in
            // onNavigationItemSelected.
            if (!SearchActivity.isLike &&
                    SearchActivity.country_id > 0) {

                url += "&country_id=" + SearchActivity.country_id;
            }
            if (!SearchActivity.isLike &&
                    SearchActivity.category_id > 0) {

                url += "&category_id=" + SearchActivity.category_id;
            }

            final String str_url = url;

            Runnable r = new Runnable() {
                public void run() {
                    try {
                        final String doc = Net.getHttpContent(str_url, Net.Encoding.AES);

                        // On a missing or empty response, the loading state is cleared and a
                        // dialog appears whose button closes this activity.
                        if (doc == null || doc.length() == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    isLoadCams = false;
                                    progressBar.setVisibility(View.GONE);
                                    scrollView.setEnabled(true);
                                    tableLayout.setEnabled(true);

                                    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                                    alert.setTitle(R.string.connection_title);
                                    alert.setMessage(R.string.connection_message);
                                    alert.setNeutralButton(R.string.connection_done, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            finish();
                                        }
                                    });
                                    alert.show();
                                }
                            });
                        } else {
                            synchronized (lock) {
                                // The size is taken before inserting, so keys past this index are
                                // the new ones. Because items is keyed by id, a camera that is
                                // already listed replaces its value in place without adding a key
                                // and gets no second row. For example, with 20 items and a page of
                                // 20 that includes 3 known cameras, the size becomes 37 and 17
                                // rows are added.
                                final int pos = items.size();
                                try {
                                    JSONObject obj = new JSONObject(doc);

                                    JSONArray cams = obj.getJSONArray("items");

                                    for (int i = 0; i < cams.length(); i++) {
                                        JSONObject item = cams.getJSONObject(i);

                                        Camera camera = new Camera();
                                        // The fields id, name, last_snapshot, thumbnail and likes
                                        // are required. If one is missing, the exception is
                                        // logged, the cameras parsed before it stay in items, and
                                        // the rest of the page is dropped.
                                        camera.id = item.getInt("id");
                                        camera.name = item.getString("name");

                                        camera.last_snapshot = item.getString("last_snapshot");
                                        camera.thumbnail = item.getString("thumbnail");
                                        camera.likes = item.getInt("likes");

                                        // City and country are optional and default to empty.
                                        camera.city = "";
                                        if (item.has("city")) {
                                            camera.city = item.getString("city");
                                        }

                                        camera.country = "";
                                        if (item.has("country")) {
                                            camera.country = item.getString("country");
                                        }

                                        items.put(camera.id, camera);
                                    }
                                } catch (Exception ex) {
                                    Log.e(TAG, "Exception", ex);
                                }

                                // Runs even after a parse failure, so the UI always leaves the
                                // loading state.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Skips the first pos keys in insertion order, so only
                                        // this page's new cameras get rows.
                                        int i = 0;
                                        for (Integer key : items.keySet()) {
                                            if (i++ < pos) {
                                                continue;
                                            }
                                            Camera cam = items.get(key);

                                            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                            ConstraintLayout row = (ConstraintLayout) inflater.inflate(R.layout.camera_row, null);

                                            row.setClickable(true);
                                            row.setFocusable(true);

                                            // The row id equals the camera id; ImageLoader checks
                                            // it to drop results for rows that now show another
                                            // camera.
                                            row.setId(cam.id);

                                            row.setOnTouchListener(new View.OnTouchListener() {
                                                @Override
                                                public boolean onTouch(View view, MotionEvent motionEvent) {
                                                    final int action = motionEvent.getAction();
                                                    switch (action & MotionEvent.ACTION_MASK) {
                                                        case MotionEvent.ACTION_DOWN:
                                                            break;
                                                        case MotionEvent.ACTION_MOVE:
                                                            break;
                                                        case MotionEvent.ACTION_OUTSIDE:
                                                        // A release (ACTION_UP) or ACTION_OUTSIDE on an
                                                        // enabled table opens CameraActivity for this
                                                        // camera. Returning false lets the row's own click
                                                        // and focus handling run as well.
                                                        case MotionEvent.ACTION_UP:
                                                            if (tableLayout.isEnabled()) {
                                                                Intent intent = new Intent(MainActivity.this, CameraActivity.class);
                                                                intent.putExtra("camera_id", cam.id);
                                                                startActivity(intent);
                                                            }
                                                            break;
                                                    }

                                                    return false;
                                                }
                                            });

                                            TextView cameraNameView = row.findViewById(R.id.cameraName);
                                            cameraNameView.setText(cam.name);

                                            TextView cameraLikesView = row.findViewById(R.id.cameraLike);
                                            // Zero or negative counts show "0"; positive counts
                                            // are grouped, so where the default locale groups with
                                            // commas, 12345 becomes "12 345".
                                            String likes = "0";
                                            if (cam.likes > 0) {
                                                likes = String.format("%,d", cam.likes).replace(',', ' ');
                                            }
                                            cameraLikesView.setText(likes + " " + getResources().getString(R.string.camera_action_like));

                                            TextView cameraCountryView = row.findViewById(R.id.cameraCountry);
                                            cameraCountryView.setText("");
                                            // Shows "country, city" when a city is known, and
                                            // otherwise just the country, which may be empty.
                                            if (cam.country != null) {
                                                cameraCountryView.setText(cam.country);

                                                if (cam.city != null && cam.city.length() > 0) {
                                                    cameraCountryView.setText(cam.country + ", " + cam.city);
                                                }
                                            }

                                            row.setBackgroundColor(Color.WHITE);

                                            // Each Camera object queues its thumbnail only once;
                                            // the message goes through thumbnailHandler, which
                                            // looks the camera up again under lock.
                                            if (!cam.isLoadingThumbnail) {
                                                cam.isLoadingThumbnail = true;
                                                Message msg = Message.obtain();
                                                msg.obj = cam.id;
                                                msg.setTarget(thumbnailHandler);
                                                msg.sendToTarget();
                                            }

                                            tableLayout.addView(row);
                                        }

                                        // After a later page adds rows, the view scrolls 20 pixels
                                        // down to reveal them. The first page, or a page that
                                        // added nothing, just ends the loading state.
                                        if (pos > 0 && pos < items.size()) {
                                            scrollView.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    scrollView.smoothScrollBy(0, 20);

                                                    progressBar.setVisibility(View.GONE);

                                                    scrollView.setEnabled(true);
                                                    tableLayout.setEnabled(true);
                                                }
                                            }, 0);
                                        } else {
                                            progressBar.setVisibility(View.GONE);

                                            scrollView.setEnabled(true);
                                            tableLayout.setEnabled(true);
                                        }

                                        // Cleared before tryLoad is called, so a pending selection
                                        // change can start its own load.
                                        isLoadCams = false;
                                        tryLoad();
                                    }
                                });
                            }
                        }
                    } catch (final Exception ex) {
                        // Network and other failures end here the same way as an empty response,
                        // with the dialog that closes the activity.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isLoadCams = false;
                                progressBar.setVisibility(View.GONE);
                                scrollView.setEnabled(true);
                                tableLayout.setEnabled(true);

                                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                                alert.setTitle(R.string.connection_title);
                                alert.setMessage(R.string.connection_message);
                                alert.setNeutralButton(R.string.connection_done, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                    }
                                });
                                alert.show();
                            }
                        });
                        Log.e(TAG, "Exception", ex);
                    }
                }
            };

            // A plain thread does the work; the UI is touched only through runOnUiThread.
            Thread thread = new Thread(r);
            thread.start();
        }
    }

    @Override
    public void onScrollChanged(VIScrollView scrollView, int x, int y, int oldx, int oldy) {
        String curScroll = oldx + "|" + oldy + "|" + x + "|" + y;

        if (!this.lastScroll.equals(curScroll)) {
            this.lastScroll = curScroll;

            // Fires only when y equals the exact bottom offset. For example, with a 3000 px table
            // and a 1200 px view, y must be 1800, which loads another 20 from the current row
            // count, say 20.
            if (tableLayout.getHeight() - scrollView.getHeight() == y) {
                // An empty table never pages; the first page comes only from tryLoad.
                if (this.tableLayout.getChildCount() > 0) {
                    this.loadCams(tableLayout.getChildCount(), page_length);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu holds the purchase item only while ads are shown; the
        // supportInvalidateOptionsMenu calls made after a purchase rebuild the menu without it.
        if (!isHideAds) {
            getMenuInflater().inflate(R.menu.main, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == R.id.action_purchase) {

            // Starts the purchase of no_ads; the outcome arrives in onPurchasesUpdated.
            final BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSku("no_ads")
                    .setType(BillingClient.SkuType.INAPP)
                    .build();
            mBillingClient.launchBillingFlow(this, flowParams);

            handled = true;
        }

        if (handled == false) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Resets every filter to "all". If that selection was already the last one loaded, tryLoad
        // does nothing.
        if (id == R.id.nav_webcams) {
            SearchActivity.country_id = 0;
            SearchActivity.country_name = getResources().getString(R.string.all_countries);
            SearchActivity.isLike = false;
            SearchActivity.isRandom = false;
            SearchActivity.isLocal = false;
            SearchActivity.search = "";
            SearchActivity.category_id = 0;
            SearchActivity.category_name = getResources().getString(R.string.all_categories);

            this.tryLoad();
        } else if (id == R.id.nav_search) {
            // Leaves bookmark mode before opening the search, so the search fields form the key
            // again when onResume calls tryLoad.
            SearchActivity.isLike = false;
            Intent intent = new Intent(this, SearchActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_bookmarks) {
            // The key becomes device_uid, so switching to bookmarks reloads the list unless
            // bookmarks were already the last list loaded.
            SearchActivity.isLike = true;
            this.tryLoad();
        } else if (id == R.id.nav_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_exit) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.exit_title);
            alert.setMessage(R.string.exit_message);
            alert.setPositiveButton(R.string.exit_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
            });

            alert.setNegativeButton(R.string.exit_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });

            alert.show();
        }

        // Every item, including exit, closes the drawer.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both landscape and portrait rebuild the banner so it fits the new width; any other
        // orientation value leaves it as is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            reloadAds();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            reloadAds();
        }
    }

    /**
     * Pauses the banner but keeps the view, so showAds can resume it later.
     */
    private void hideAds() {
        if (adView != null) {
            adView.pause();
        }
        adsLinearLayout.setVisibility(View.GONE);
    }

    /**
     * When ads are removed, this only hides them. Otherwise it shows the bar, loads the banner
     * from the layout on first use or resumes it, and counts one step toward the next
     * interstitial.
     */
    private void showAds() {
        if (isHideAds) {
            hideAds();
        } else {
            adsLinearLayout.setVisibility(View.VISIBLE);

            if (adView == null) {
                adView = findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } else {
                adView.resume();
            }

            // Shows the interstitial only if it has already loaded; an unloaded ad still uses up
            // this turn, because the counter advances anyway.
            if (interstitialCounter % interstitialInterval == interstitialInterval - 1) {
                if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
            ++interstitialCounter;
        }
    }

    /**
     * Replaces an existing banner with a new SMART_BANNER one and loads it. Before the first
     * showAds, while adView is still null, only the bar's visibility changes.
     */
    private void reloadAds() {
        if (isHideAds) {
            hideAds();
        } else {
            adsLinearLayout.setVisibility(View.VISIBLE);

            if (adView != null) {
                adsLinearLayout.removeView(adView);
                adView = null;

                adView = new AdView(this);
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000002");
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setBackgroundColor(Color.BLACK);
                adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                adsLinearLayout.addView(adView);

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }
    }

    /**
     * The handler binds to the looper of the thread that constructs the activity, the main thread,
     * so handleMessage and the AsyncTask.execute call inside it run there.
     */
    public final Handler thumbnailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            // obj holds the boxed camera id set in loadCams; the cast unboxes it.
            int id = (int) msg.obj;

            synchronized (lock)
            {
                Camera cam = items.get(id);
                // A camera removed by a reload after the message was sent is skipped.
                if (cam != null) {
                    ImageLoader task = new ImageLoader();
                    task.execute(new String[]{cam.thumbnail, "" + cam.id});
                }
            }
        }
    };

    /**
     * Downloads one thumbnail off the UI thread. Its parameters are the thumbnail URL and the
     * camera id as text, and the result goes back to the matching row.
     */
    private class ImageLoader extends AsyncTask<String, Void, ImageLoaderResult> {

        @Override
        protected ImageLoaderResult doInBackground(String... param) {

            ImageLoaderResult result = new ImageLoaderResult();

            try {
                // The id is parsed first, so the result still names the camera when the download
                // fails; a failure leaves drawable null.
                result.id = Integer.parseInt(param[1]);
                java.io.InputStream is = (java.io.InputStream) new java.net.URL(param[0]).getContent();
                result.drawable = Drawable.createFromStream(is, null);
                is.close();
            } catch (Exception ex) {
                Log.e(TAG, "LoadImageFromWebOperations", ex);
                result.drawable = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(ImageLoaderResult imageLoaderResult) {
            synchronized (lock) {
                // Rows were added in the same order as items' keys, so a key's index is also its
                // row index; for example, the third camera id maps to child 2. A missing id gives
                // -1, getChildAt then returns null, and the result is dropped, as is a result
                // whose row now shows a different camera.
                int pos = new ArrayList<Integer>(items.keySet()).indexOf(imageLoaderResult.id);

                ConstraintLayout row = (ConstraintLayout) tableLayout.getChildAt(pos);
                if (row == null || row.getId() != imageLoaderResult.id) {
                    return;
                }

                ImageView imageView = row.findViewById(R.id.imageView);

                // A null drawable from a failed download clears the image, but the spinner below
                // is still hidden.
                imageView.setImageDrawable(imageLoaderResult.drawable);
                imageView.setVisibility(View.VISIBLE);

                // Drops the result's reference to the drawable once it has been handed to the
                // view.
                imageLoaderResult.drawable = null;

                ProgressBar progressBar = row.findViewById(R.id.progressBar);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Carries a decoded thumbnail and its camera id from doInBackground to onPostExecute.
     */
    public class ImageLoaderResult {
        public Drawable drawable = null;
        public int id = 0;
    }
}
