/*
 * Part of the stand-in for the ads SDK (com.google.android.gms.ads): not an SDK class, but what
 * the stand-in's full-screen ad and rewarded video share.
 */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** A full-screen dialog that shows an ad's text in black on the ad's own colour. */
public class FullScreenAdDialog {

    public static Dialog create(Context context, String text, int backgroundColor) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundColor(backgroundColor);
        textView.setTextColor(Color.BLACK);
        textView.setText(text);
        Dialog dialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setContentView(textView);
        return dialog;
    }
}
