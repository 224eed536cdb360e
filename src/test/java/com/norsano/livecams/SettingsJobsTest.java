package com.norsano.livecams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TableLayout;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs of the settings: units and version, rate prompt, more apps, sign in and out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private MainActivity main;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        AppHost.freshProcess();
    }

    private void openSettings() throws Exception {
        main = AppHost.launch().get();
        main.onNavigationItemSelected(((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_settings));
        settings = ListJobsTest.next(main, SettingsActivity.class).get();
    }

    @Test
    public void unitsAreSavedAndShownInTheWeatherAndTheVersionNameIsShown() throws Exception {
        openSettings();
        assertEquals(": 1.0", ListJobsTest.text(settings.getWindow().getDecorView(), R.id.versionTextView));
        assertTrue(settings.celsiusDegreesRadioButton.isChecked());
        settings.fahrenheitDegreesRadioButton.performClick();
        settings.windSpeedMphRadioButton.performClick();
        assertEquals("f", SettingsActivity.getTemperatureUnits(settings));
        assertEquals("mph", SettingsActivity.getWindSpeedUnits(settings));

        ListJobsTest.tap(main.tableLayout.getChildAt(0));
        CameraActivity camera = ListJobsTest.next(main, CameraActivity.class).get();
        AppHost.waitFor(() -> camera.weatherButton.isEnabled());
        camera.weatherButton.performClick();
        View row = ListJobsTest.next(camera, WeatherActivity.class).get().tableLayout.getChildAt(1);
        assertEquals("34 °F", ListJobsTest.text(row, R.id.minTempTextView));
        assertEquals("43 °F", ListJobsTest.text(row, R.id.maxTempTextView));
        assertEquals("15 mph", ListJobsTest.text(row, R.id.windSpeedTextView));

        // a new process reads the saved units back
        WeatherActivity.temperature_units = WeatherActivity.wind_speed_units = "";
        AppHost.freshProcess();
        AppHost.launch();
        assertEquals("f", WeatherActivity.temperature_units);
        assertTrue(Robolectric.buildActivity(SettingsActivity.class).setup().get().windSpeedMphRadioButton.isChecked());
    }

    private static SharedPreferences rate() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("RateApp", Context.MODE_PRIVATE);
    }

    @Test
    public void theTenthLaunchAfterSevenDaysAsksForARating() throws Exception {
        rate().edit().putLong("Launches", 8).putLong("startTimestamp", System.currentTimeMillis() - 8 * 86400000L).commit();
        AppHost.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AppHost.freshProcess();
        AppHost.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate this app", shadowOf(dialog).getTitle().toString());

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHost.idle();
        assertFalse(rate().contains("Launches"));

        AppHost.freshProcess();
        rate().edit().putLong("startTimestamp", System.currentTimeMillis() - 6 * 86400000L).putLong("Launches", 20).commit();
        ShadowAlertDialog.reset();
        main = AppHost.launch().get();
        assertNull("not yet 7 days", ShadowAlertDialog.getLatestAlertDialog());

        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        controller.get().rateClick(null);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.norsano.livecams", store.getDataString());
        assertTrue(rate().getBoolean("isRated", false));
        ShadowAlertDialog.reset();
        AppHost.freshProcess();
        rate().edit().putLong("startTimestamp", 1).putLong("Launches", 20).commit();
        AppHost.launch();
        assertNull("never asks again once rated", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void moreAppsListsTheAppsAndAStoreRowOpensItsLink() throws Exception {
        openSettings();
        settings.moreappsClick(null);
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("More apps", shadowOf(dialog).getTitle().toString());
        assertEquals(3, MoreApps.items.size());

        MoreApp single = MoreApps.items.get(1);
        assertNull(single.tableLayout);
        MoreApp tides = MoreApps.items.get(2);
        TableLayout stores = tides.tableLayout;
        assertEquals(3, stores.getChildCount());
        assertEquals(View.GONE, stores.getVisibility());
        ViewGroup parent = (ViewGroup) stores.getParent();
        ViewGroup list = (ViewGroup) parent.getChildAt(parent.getChildCount() - 1);
        assertEquals("Sky Radar", ListJobsTest.text(list.getChildAt(0), R.id.appName));
        assertEquals("For Android", ListJobsTest.text(list.getChildAt(0), R.id.appOS));
        assertEquals("For iPhone / iPad (iOS)", ListJobsTest.text(list.getChildAt(2), R.id.appOS));

        list.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, stores.getVisibility());
        assertEquals("Amazon AppStore", ListJobsTest.text(stores.getChildAt(1), R.id.appOS));
        stores.getChildAt(1).performClick();
        assertEquals("https://apps.example/tides", shadowOf(settings).getNextStartedActivity().getDataString());

        list.getChildAt(0).performClick();
        assertEquals("market://details?id=example.skyradar", shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void signInKeepsTheTokenThatTheServerValidatesAndSignOutClearsIt() throws Exception {
        openSettings();
        settings.signinClick(null);
        AuthActivity auth = ListJobsTest.next(settings, AuthActivity.class).get();
        WebView webView = (WebView) auth.findViewById(R.id.webView);
        assertEquals("https://auth.camsapp.example/", shadowOf(webView).getLastLoadedUrl());

        // the browser's part: the stand-in's sign-in page redirects with the token
        HttpURLConnection login = (HttpURLConnection) new URL(AppHost.serverUrl() + "/login?user=ann").openConnection();
        login.setInstanceFollowRedirects(false);
        String redirect = AppHost.serverUrl() + login.getHeaderField("Location");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, redirect);
        assertTrue(auth.isFinishing());
        assertEquals("ann", AuthActivity.getUserId(settings));
        assertTrue(AuthActivity.isSignedIn(settings));

        SharedPreferences prefs = settings.getSharedPreferences(AuthActivity.PREFS_NAME, 0);
        // checked on a later day, the token is validated again before the answer
        prefs.edit().putString("check_date", "2000-01-01").commit();
        assertTrue(AuthActivity.isSignedIn(settings));
        assertTrue(!prefs.getString("check_date", "").equals("2000-01-01"));

        settings.signoutClick(null);
        assertFalse(AuthActivity.isSignedIn(settings));
        assertEquals("", AuthActivity.getAccessToken(settings));
    }

    @Test
    public void aTokenThatTheServerDidNotIssueIsNotValidated() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(AuthActivity.PREFS_NAME, 0);
        prefs.edit().putString("access_token", "forged").putString("user_id", "ann").putString("check_date", "2000-01-01").commit();
        assertFalse(AuthActivity.isSignedIn(RuntimeEnvironment.getApplication()));
        Thread.sleep(500);
        assertEquals("2000-01-01", prefs.getString("check_date", ""));
    }
}
