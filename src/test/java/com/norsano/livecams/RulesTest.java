package com.norsano.livecams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.norsano.utils.Device;
import com.norsano.utils.Net;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the jobs: Net's fetch and its setting, Device's id, the frame progress text. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() throws Exception {
        AppHost.freshProcess();
    }

    @Test
    public void netDecryptsAesAnswersAndGivesNullOnFailure() throws Exception {
        String url = "https://api.camsapp.example/cameras/categories.php?1=1";
        assertTrue(Net.getHttpContent(url, Net.Encoding.AES).startsWith("{\"items\":[{\"id\":4,\"name\":\"Beaches\""));
        // the same answer unread: not plain JSON
        assertTrue(!Net.getHttpContent(url, Net.Encoding.NONE).startsWith("{"));
        // a plain answer does not decrypt, an HTTP error status, no connection
        assertNull(Net.getHttpContent("http://api.moreapps.example/more-apps.php", Net.Encoding.AES));
        assertNull(Net.getHttpContent("https://api.camsapp.example/no-such-page.php", Net.Encoding.NONE));
        System.setProperty(Net.SERVER_PROPERTY, "http://127.0.0.1:1");
        assertNull(Net.getHttpContent(url, Net.Encoding.AES));
        assertEquals("a+b%26c%3D%C3%A9", Net.urlEncode("a b&c=é"));
    }

    @Test
    public void withoutTheSettingNetUsesTheUrlAsWritten() throws Exception {
        String server = AppHost.serverUrl();
        System.clearProperty(Net.SERVER_PROPERTY);
        assertTrue(Net.getHttpContent(server + "/more-apps.php?os_uid=android", Net.Encoding.NONE).contains("Sky Radar"));
    }

    @Test
    public void deviceAsksForThePhoneStateWithCode18AndMainActivityTakesTheAnswer() throws Exception {
        MainActivity main = AppHost.launch().get();
        assertNull(Device.getDeviceUID(main));
        assertEquals(18, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        MainActivity.device_uid = null;
        main.onRequestPermissionsResult(18, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(AppHost.DEVICE_ID, MainActivity.device_uid);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        main.onRequestPermissionsResult(18, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("356938035643809", MainActivity.device_uid);
    }

    @Test
    public void frameProgressShowsConnectingThenPercentOnlyForSlowFrames() throws Exception {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        camera.onFrameProgress(0);
        AppHost.idle();
        assertEquals("Connecting…", camera.progressTextView.getText().toString());
        camera.onFrameProgress(40);
        AppHost.idle();
        assertEquals("", camera.progressTextView.getText().toString());

        camera.loadingTime = System.currentTimeMillis() - 3000;
        camera.onFrameProgress(60);
        AppHost.idle();
        assertEquals("60%", camera.progressTextView.getText().toString());
        camera.onFrameProgress(100);
        AppHost.idle();
        assertEquals("", camera.progressTextView.getText().toString());

        camera.isFirstFrame = false;
        camera.onFrameProgress(0);
        AppHost.idle();
        assertEquals("", camera.progressTextView.getText().toString());
    }
}
