/*
 * Signs the user in through a web page and keeps the result in the "WebCams" preferences. The
 * activity loads the sign-in page in a WebView and inspects the URL of every finished page. When
 * both access_token and user_id appear as query parameters, it stores them with today's date as
 * check_date and leaves the screen. The static helpers read and clear those keys from any Context.
 * isSignedIn trusts a check_date of today; otherwise it asks the server to validate the stored
 * pair and stamps today's date on success.
 */
package com.norsano.livecams;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norsano.utils.Net;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class AuthActivity extends AppCompatActivity {
    public static final String PREFS_NAME = "WebCams";

    private static final String TAG = "___AuthActivity";

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call comes first.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);

        setContentView(R.layout.activity_auth);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString("Mozilla/5.0 Google");

        final Activity activity = this;
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports progress as 0–100, while the window progress bar runs 0–10000,
                // so 45% becomes 4500.
                activity.setProgress(progress * 100);
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link stays in this WebView rather than going to another app, so the page
                // that carries the token reaches onPageFinished below.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                try {
                    // Throws on a malformed URL, which skips the token handling
                    new URL(url);

                    String access_token = null;
                    String user_id = null;

                    Uri uri = Uri.parse(url);
                    if (uri.getQueryParameter("access_token") != null) {
                        access_token = uri.getQueryParameter("access_token");
                    }
                    if (uri.getQueryParameter("user_id") != null) {
                        user_id = uri.getQueryParameter("user_id");
                    }

                    // Both parameters are required; a URL with only one of them stores nothing,
                    // and the page stays open.
                    if (access_token != null && user_id != null) {
                        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();

                        if (settings.contains("access_token")) {
                            editor.remove("access_token");
                        }
                        editor.putString("access_token", access_token);

                        if (settings.contains("user_id")) {
                            editor.remove("user_id");
                        }
                        editor.putString("user_id", user_id);

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                        if (settings.contains("check_date")) {
                            editor.remove("check_date");
                        }
                        // The date is the local calendar day as text. isSignedIn compares it with
                        // today's as a string, so the server check is skipped for the rest of this
                        // day.
                        editor.putString("check_date", sdf.format(new Date()));

                        // commit writes before it returns, so the keys are stored before the
                        // activity closes and the previous screen can read them.
                        editor.commit();
                        onBackPressed();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "UnsupportedEncodingException", e);
                }
            }
        });

        webView.loadUrl("https://auth.camsapp.example/");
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
     * Returns whether a stored token and user id are usable today. Missing or empty values give
     * false with no network call, and a check_date equal to today gives true. Otherwise the server
     * is queried on a separate thread that this call joins, so the caller waits for the request.
     * The answer is then read back from check_date: it is true only if the server returned
     * result_code 0 and the thread stamped today.
     */
    public static boolean isSignedIn(final Context ctxt) {
        SharedPreferences settings = ctxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings.contains("access_token") && settings.getString("access_token", "").length() != 0 &&
                settings.contains("user_id") && settings.getString("user_id", "").length() != 0) {

            if (settings.contains("check_date") && settings.getString("check_date", "").length() > 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // Dates compare as yyyy-MM-dd strings, so a check stamped late yesterday no longer
                // counts after midnight and triggers a new request.
                if (settings.getString("check_date", "").equals(sdf.format(new Date()))) {
                    return true;
                }
            }

            // Both values are URL-encoded before they are placed in the query string.
            final String sUrl = "https://api.camsapp.example/auth/validate.php?access_token=" + Net.urlEncode(settings.getString("access_token", "")) +
                    "&user_id=" + Net.urlEncode(settings.getString("user_id", ""));

            Thread thread = new Thread() {

                @Override
                public void run() {
                    String result = Net.getHttpContent(sUrl, Net.Encoding.AES);
                    // A null result, unparsable JSON or any result_code other than 0 leaves
                    // check_date as it was. The method then returns false but keeps the stored
                    // token.
                    if (result != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.getInt("result_code") == 0) {
                                SharedPreferences settings = ctxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();

                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                                if (settings.contains("check_date")) {
                                    editor.remove("check_date");
                                }
                                editor.putString("check_date", sdf.format(new Date()));

                                editor.commit();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "e ", e);
                        }
                    }
                }
            };

            thread.start();
            try {
                // Waiting here turns the background request into a blocking call. If the wait is
                // interrupted, the check below runs with whatever the thread has written so far.
                thread.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "e ", e);
            }

            return settings.getString("check_date", "").equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));

        } else {

            return false;

        }
    }

    public static String getAccessToken(final Context ctxt) {
        SharedPreferences settings = ctxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when nothing is stored.
        return settings.getString("access_token", "");
    }

    public static String getUserId(final Context ctxt) {
        SharedPreferences settings = ctxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("user_id", "");
    }

    public static void signOut(final Context ctxt) {
        SharedPreferences settings = ctxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (settings.contains("access_token")) {
            editor.remove("access_token");
        }
        if (settings.contains("user_id")) {
            editor.remove("user_id");
        }
        if (settings.contains("check_date")) {
            editor.remove("check_date");
        }
        editor.commit();

        // Clears the WebView's cookies as well, so the next sign-in page starts without the old
        // ones.
        CookieSyncManager.createInstance(ctxt);
        CookieManager.getInstance().removeAllCookie();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
