/*
 * Stand-in for the ads SDK (com.google.android.gms.ads), which no registry serves: only the
 * members this app calls. It loads nothing from a network.
 */
package com.google.android.gms.ads;

/** What an ad tells the app; every method does nothing unless overridden. */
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
