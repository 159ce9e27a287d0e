/*
 * Stand-in for the ads SDK (com.google.android.gms.ads), which no registry serves: only the
 * members this app calls. It loads nothing from a network.
 */
package com.google.android.gms.ads;

/** A request for an ad; the stand-in needs nothing in it. */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
