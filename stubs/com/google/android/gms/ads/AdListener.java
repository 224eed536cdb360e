/*
 * Stand-in for the Google Mobile Ads SDK, which no registry serves here: only the members this app
 * calls. It shows and loads no ads; it only lets the app's ad code run.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
