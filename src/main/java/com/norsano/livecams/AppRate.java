/*
 * Decides when to ask the user to rate the app, and shows that request. Each call to appLaunched
 * adds one to a launch count in the "RateApp" preferences and, on first use, stores the current
 * time. Once both limits are met, the dialog shows on every later launch. The dialog's buttons
 * write back to the same preferences: rating or refusing sets the rated flag, which stops all
 * counting, while the neutral button erases every key so counting starts over.
 */
package com.norsano.livecams;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

public class AppRate {

    private final static String PREF_KEY = "RateApp";
    private final static String KEY_IS_RATED = "isRated";
    private final static String KEY_START_TIMESTAMP = "startTimestamp";
    private final static String KEY_LAUNCHES = "Launches";
    /**
     * Both this and the launch limit must be reached. Seven days is 7 × 24 × 60 × 60 × 1000 =
     * 604,800,000 ms, which fits in an int.
     */
    private final static int DAYS_UNTIL_PROMPT = 7;
    private final static int LAUNCHES_UNTIL_PROMPT = 10;
    private final static String TAG = "___AppRate";

    public static void appLaunched(final Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        // Once the user has rated or refused, launches are no longer counted.
        if (prefs.getBoolean(KEY_IS_RATED, false))
            return;

        SharedPreferences.Editor editor = prefs.edit();

        // The count goes up before the test below, so the tenth call is the first that can show
        // the dialog.
        Long launches = prefs.getLong(KEY_LAUNCHES, 0) + 1;
        editor.putLong(KEY_LAUNCHES, launches);

        Long startTimestamp = prefs.getLong(KEY_START_TIMESTAMP, 0);
        // Zero means no start time yet: either the first counted launch, or the first launch after
        // the neutral button cleared the keys.
        if (startTimestamp == 0) {
            startTimestamp = System.currentTimeMillis();
            editor.putLong(KEY_START_TIMESTAMP, startTimestamp);
        }

        editor.commit();
        // Closing the dialog without a button changes nothing. Once both limits are passed, it
        // reappears on each launch until a button writes the keys.
        if (launches >= LAUNCHES_UNTIL_PROMPT)
            if (System.currentTimeMillis() >= startTimestamp + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))
                showRateDialog(mContext);
    }

    public static void showRateDialog(final Context mContext) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.rate_title);
        builder.setMessage(R.string.rate_message);

        builder.setPositiveButton(R.string.rate_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // If no app handles the market: scheme, startActivity throws, and the catch
                    // opens the same details page over https instead.
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + mContext.getPackageName())));
                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                    mContext.startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id="
                                    + mContext.getPackageName())));
                }

                SharedPreferences prefs = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // This is set after either store page opens, so prompts stop for good.
                editor.putBoolean(KEY_IS_RATED, true);
                editor.commit();
            }

        });

        builder.setNeutralButton(R.string.rate_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences pref = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // Removing all three keys makes the next appLaunched start over at launch 1 with a
                // new start time.
                editor.remove(KEY_IS_RATED);
                editor.remove(KEY_START_TIMESTAMP);
                editor.remove(KEY_LAUNCHES);
                editor.commit();
            }
        });

        builder.setNegativeButton(R.string.rate_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Refusing stores the same flag as rating, so the two buttons differ only in
                // opening the store.
                editor.putBoolean(KEY_IS_RATED, true);
                editor.commit();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

}
