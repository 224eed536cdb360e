package com.norsano.livecams;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.norsano.utils.Net;

import camserver.CamApiServer;

import java.io.File;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part, as a phone would play it: the camera API server stand-in with its data file
 * (system property "data", else stubs/cameras.tsv), Net pointed at it, a device id, a fresh app
 * process and the launcher's start.
 */
class AppHost {

    static final String DEVICE_ID = "device-1";
    static CamApiServer server;

    static synchronized String serverUrl() throws Exception {
        if (server == null) {
            server = CamApiServer.start(0, new File(System.getProperty("data", "stubs/cameras.tsv")));
            try {
                // Android's URLConnection.getContent() gives an image's InputStream, as the app expects.
                URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                    @Override
                    public Object getContent(URLConnection connection) throws java.io.IOException {
                        return connection.getInputStream();
                    }
                });
            } catch (Error alreadySet) {
                // set by an earlier sandbox of this JVM
            }
        }
        return server.getUrl();
    }

    /** The app's static state as a new process has it, with Net pointed at the server. */
    static void freshProcess() throws Exception {
        System.setProperty(Net.SERVER_PROPERTY, serverUrl());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        MainActivity.items.clear();
        MainActivity.device_uid = null;
        MainActivity.isHideAds = false;
        MainActivity.interstitialCounter = 0;
        MainActivity.interstitialInterval = 7;
        SearchActivity.isLike = SearchActivity.isRandom = SearchActivity.isLocal = false;
        SearchActivity.search = SearchActivity.old_select = "";
        SearchActivity.country_id = SearchActivity.category_id = 0;
        SearchActivity.country_name = SearchActivity.category_name = null;
        MoreApps.items.clear();
    }

    /** Starts the app as Android's launcher does, and waits for the first page of cameras. */
    static ActivityController<MainActivity> launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor(() -> controller.get().tableLayout.getChildCount() > 0);
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, 10 s at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }
}
