package com.norsano.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

public class Device {

    private static final String TAG = "___Device";

    /** Answered by the activity's onRequestPermissionsResult. */
    public static final int REQUEST_CODE_PHONE_STATE = 18;

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The phone's device id where READ_PHONE_STATE is granted. Where it is not, the permission is
     * asked for and null returned until the activity gets the answer.
     */
    public static String getDeviceUID(Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_PHONE_STATE);
            return null;
        }
        try {
            return ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            Log.e(TAG, "getDeviceUID", e);
            return null;
        }
    }
}
