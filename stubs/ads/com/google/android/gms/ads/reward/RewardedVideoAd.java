/*
 * Stand-in for the ads SDK (com.google.android.gms.ads), which no registry serves: only the
 * members this app calls. It loads nothing from a network.
 */
package com.google.android.gms.ads.reward;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAdDialog;

/**
 * A rewarded video: a load reports "loaded" on the main looper, and show() opens a full-screen
 * dialog with the ad unit id. Once the play time has passed on the main looper the video rewards
 * and closes; closed before that (Back), it closes without a reward.
 */
public class RewardedVideoAd {

    private static final long PLAY_MILLIS = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private RewardedVideoAdListener listener;
    private String adUnitId;
    private boolean loaded = false;

    public RewardedVideoAd(Context context) {
        this.context = context;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(String adUnitId, AdRequest adRequest) {
        this.adUnitId = adUnitId;
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public void show() {
        if (!loaded || listener == null) {
            return;
        }
        loaded = false;
        final Dialog dialog = FullScreenAdDialog.create(context, "Video " + adUnitId, Color.rgb(179, 229, 252));
        final Runnable playedToTheEnd = new Runnable() {
            @Override
            public void run() {
                listener.onRewarded(new RewardItem() {
                });
                dialog.dismiss();
            }
        };
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                handler.removeCallbacks(playedToTheEnd);
                listener.onRewardedVideoAdClosed();
            }
        });
        dialog.show();
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        handler.postDelayed(playedToTheEnd, PLAY_MILLIS);
    }
}
