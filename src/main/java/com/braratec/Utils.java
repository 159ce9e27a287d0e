package com.braratec;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Html;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * What the screens share: the signed-in user's details, the screen's measures, the ad unit ids
 * and flags, the error texts and the dialog and ad helpers.
 */
public class Utils {

    public static Typeface font = Typeface.DEFAULT;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int textBoxSize = 0;

    public static String userId = "";
    public static String balance = "0";
    public static String incomeType = "Points";
    public static String userName = "";
    public static String mobileNo = "";
    public static String email = "";
    public static String zip_code = "";
    public static String city = "";
    public static String state = "";
    public static String address = "";
    public static String logo = "";
    public static boolean profileStatus = false;

    public static JSONArray bannerIds = null;
    public static JSONArray fullScreenIds = null;
    public static JSONArray videoIds = null;
    public static boolean isAdsClickable = false;
    public static boolean isClickable = false;
    public static boolean isClickedOnFullScreen = false;
    public static boolean isDialogCancelable = false;

    public static String internetErrorTitle = "No Internet";
    public static String internetErrorMessage = "Please check your internet connection and try again.";
    public static String exceptionErrorTitle = "Error";
    public static String exceptionErrorMessage = "Something went wrong. Please try again later.";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * "1" when the phone is on Wi-Fi, else "0".
     */
    public static String getWiFiStatus(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? "1" : "0";
    }

    /**
     * Keeps the time the current screen opened.
     */
    public static void setTimer(Context context, long timeInMillis) {
        context.getSharedPreferences("timer", Context.MODE_PRIVATE).edit().putLong("start", timeInMillis).apply();
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * Sets up a screen's toolbar: its title, the balance, and back on the navigation icon.
     */
    public static void setToolbar(final AppCompatActivity activity, String title) {
        TextView txtName = (TextView) activity.findViewById(R.id.txtName);
        txtName.setTypeface(font, Typeface.NORMAL);
        txtName.setText(title);

        TextView txtBalance = (TextView) activity.findViewById(R.id.txtBalance);
        txtBalance.setTypeface(font, Typeface.NORMAL);
        txtBalance.setText(balance);

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        activity.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public static void showErrorDialog(Context context, String title, String message) {
        final Dialog dialog = new Dialog(context, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCancelable(isDialogCancelable);

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(font, Typeface.BOLD);
        txtTitle.setText(title);

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(font, Typeface.BOLD);
        txtMessage.setText(message);

        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(font, Typeface.BOLD);
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Keeps isClickedOnFullScreen set while an ad is open over the app.
     */
    private static class FullScreenFlagListener extends AdListener {
        @Override
        public void onAdOpened() {
            super.onAdOpened();
            isClickedOnFullScreen = true;
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            isClickedOnFullScreen = false;
        }
    }

    /**
     * Adds a banner with the ad unit id at index of bannerIds to the layout.
     */
    public static void ShowAds(LinearLayout layout, Context context, int index) {
        if (bannerIds == null) {
            return;
        }
        try {
            AdView adView = new AdView(context);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(bannerIds.getString(index));
            adView.loadAd(new AdRequest.Builder().build());
            layout.addView(adView);
            adView.setAdListener(new FullScreenFlagListener());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the full-screen ad with the ad unit id at index of fullScreenIds and shows it once
     * it has loaded.
     */
    public static void ShowFullScreenAds(Context context, int index) {
        if (fullScreenIds == null) {
            return;
        }
        try {
            final InterstitialAd interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(fullScreenIds.getString(index));
            interstitialAd.setAdListener(new FullScreenFlagListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    interstitialAd.show();
                }
            });
            interstitialAd.loadAd(new AdRequest.Builder().build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
