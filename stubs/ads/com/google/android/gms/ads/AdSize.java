/*
 * Stand-in for the ads SDK (com.google.android.gms.ads), which no registry serves: only the
 * members this app calls. It loads nothing from a network.
 */
package com.google.android.gms.ads;

/** An ad's size in dp. */
public class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
