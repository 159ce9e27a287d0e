/*
 * Shows the user's wallet. When its view is created, it sets up ads, pull-to-refresh and the
 * screen and home-key watchers, sizes and labels the views, and then posts the user id to the
 * wallet API. The reply goes to parseJSONResponse. On success that method stores the total as the
 * shared balance, refreshes the action bar, gives five credit amounts to the pie chart, and writes
 * each amount present into a text view and a text drawable. A progress dialog covers the screen
 * while the request runs, and a reply that arrives after the fragment is detached is dropped. The
 * screen receiver and home watcher started in initAds are released in onDestroyView.
 */
package com.braratec.wallet;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.braratec.HomeWatcher;
import com.braratec.R;
import com.braratec.ScreenReceiver;
import com.braratec.Utils;
import com.braratec.menu.MainActivity;
import com.braratec.utils.TextDrawable;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.braratec.APIConstant.API_WALLET;
import static com.braratec.Utils.bannerIds;
import static com.braratec.Utils.exceptionErrorMessage;
import static com.braratec.Utils.exceptionErrorTitle;
import static com.braratec.Utils.font;
import static com.braratec.Utils.internetErrorMessage;
import static com.braratec.Utils.internetErrorTitle;
import static com.braratec.Utils.isAdsClickable;
import static com.braratec.Utils.isClickable;
import static com.braratec.Utils.isClickedOnFullScreen;
import static com.braratec.Utils.isDialogCancelable;
import static com.braratec.Utils.isNetworkAvailable;
import static com.braratec.Utils.setTimer;
import static com.braratec.Utils.showErrorDialog;

public class WalletFragment extends Fragment {

    /**
     * Text views for each amount in the wallet reply, filled in by parseJSONResponse.
     */
    private TextView txtYourPoints,
    txtFriendsPoints, txtAppPoints, txtRefPoints, txtPendingPoints, txtBankPoints, txtWelcomePoints;
    /**
     * Icons that show the same amounts as text drawables; onCreateView sizes each one to a fifth
     * of the screen width.
     */
    private ImageView imageViewYour, imageViewFriend, imageViewApp, imageViewWelcome,
    imageViewRef, imageViewBank, imageViewPending;
    /**
     * Pie of the five credit amounts; it gets data only when the reply contains total_credit.
     */
    private PieChartView chartView;

    /**
     * Listens for screen on and off broadcasts once initAds registers it with the host activity,
     * until the view is destroyed.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    /**
     * Created and started in initAds and stopped in onDestroyView; its callbacks clear the shared
     * isClickable flag.
     */
    private HomeWatcher mHomeWatcher;

    public WalletFragment() {
        // Required empty public constructor
    }

    /**
     * Sets up everything other than the wallet views: the overlay image, pull-to-refresh, a banner
     * ad, the screen receiver, the timer and the home watcher. It must run before onDestroyView,
     * which expects the receiver to be registered and mHomeWatcher to be set.
     */
    private void initAds(View rootView) {
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        // The image is hidden when ads may be clicked and shown otherwise. Setting a click
        // listener makes it clickable, so while it is visible it takes taps that would otherwise
        // reach the views under it.
        if(isAdsClickable){
            imageView.setVisibility(View.INVISIBLE);
        }else{
            imageView.setVisibility(View.VISIBLE);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // The refresh spinner is turned off at once, and again in onRefresh, because the progress
        // dialog in getWallet shows the load instead.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(false);
                // A pull repeats the full wallet request, or shows the no-internet dialog when
                // offline.
                if (isNetworkAvailable(getActivity())) {
                    getWallet(API_WALLET);
                } else {
                    showErrorDialog(getActivity(), internetErrorTitle, internetErrorMessage);
                }
            }
        });

        // The banner is added only when the shared id list exists, and index 4 picks this screen's
        // unit id. Any exception while building it is printed, and the screen carries on without a
        // banner.
        if(bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                AdView adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(bannerIds.getString(4));
                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }
                LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.adView);
                layout.addView(adView);
                // The shared isClickedOnFullScreen flag is true while the banner's full-screen
                // content is open, and closing it resets the flag.
                adView.setAdListener(new AdListener(){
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
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Screen on and off broadcasts are received only through a receiver registered at run
        // time. It is registered on the activity, so onDestroyView must unregister it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getActivity().registerReceiver(mReceiver, filter);
        // Passes the current time in milliseconds to the shared timer helper. isClickable then
        // starts as true until a home key press clears it.
        setTimer(getActivity(), Calendar.getInstance().getTimeInMillis());
        isClickable = true;
        mHomeWatcher = new HomeWatcher(getActivity());
        // Both a short and a long press of the home key set isClickable to false.
        mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                isClickable = false;
            }

            @Override
            public void onHomeLongPressed() {
                isClickable = false;
            }
        });
        mHomeWatcher.startWatch();
    }

    /**
     * Inflates the layout and wires the ads first. It then sizes the icons, sets fonts and label
     * text, installs the back key handler and starts the first wallet load. The views must be
     * looked up before getWallet runs, because its reply writes into them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_wallet, container, false);
        initAds(rootView);
        imageViewWelcome = (ImageView) rootView.findViewById(R.id.imageViewWelcome);
        // Each icon is a square a fifth of the shared screen width wide; a 1080 px width gives 216
        // x 216.
        imageViewWelcome.getLayoutParams().width = Utils.screenWidth/5;
        imageViewWelcome.getLayoutParams().height = Utils.screenWidth/5;

        imageViewYour = (ImageView) rootView.findViewById(R.id.imageViewYour);
        imageViewYour.getLayoutParams().width = Utils.screenWidth/5;
        imageViewYour.getLayoutParams().height = Utils.screenWidth/5;

        imageViewRef = (ImageView) rootView.findViewById(R.id.imageViewRef);
        imageViewRef.getLayoutParams().width = Utils.screenWidth/5;
        imageViewRef.getLayoutParams().height = Utils.screenWidth/5;

        imageViewFriend = (ImageView) rootView.findViewById(R.id.imageViewFriend);
        imageViewFriend.getLayoutParams().width = Utils.screenWidth/5;
        imageViewFriend.getLayoutParams().height = Utils.screenWidth/5;

        imageViewApp = (ImageView) rootView.findViewById(R.id.imageViewApp);
        imageViewApp.getLayoutParams().width = Utils.screenWidth/5;
        imageViewApp.getLayoutParams().height = Utils.screenWidth/5;

        imageViewPending = (ImageView) rootView.findViewById(R.id.imageViewPending);
        imageViewPending.getLayoutParams().width = Utils.screenWidth/5;
        imageViewPending.getLayoutParams().height = Utils.screenWidth/5;

        imageViewBank = (ImageView) rootView.findViewById(R.id.imageViewBank);
        imageViewBank.getLayoutParams().width = Utils.screenWidth/5;
        imageViewBank.getLayoutParams().height = Utils.screenWidth/5;

        chartView = (PieChartView)rootView.findViewById(R.id.chartView);
        // The chart is a square a third of the screen width wide, 360 x 360 on a 1080 px screen.
        // PieChartView uses its width as the pie's diameter, so the square keeps the whole pie in
        // bounds.
        chartView.getLayoutParams().width = Utils.screenWidth/3;
        chartView.getLayoutParams().height = Utils.screenWidth/3;

        txtRefPoints = (TextView) rootView.findViewById(R.id.txtRefPoints);
        txtRefPoints.setTypeface(font, Typeface.BOLD);

        txtPendingPoints = (TextView) rootView.findViewById(R.id.txtPendingPoints);
        txtPendingPoints.setTypeface(font, Typeface.BOLD);

        txtBankPoints = (TextView) rootView.findViewById(R.id.txtBankPoints);
        txtBankPoints.setTypeface(font, Typeface.BOLD);

        txtAppPoints = (TextView) rootView.findViewById(R.id.txtAppPoints);
        txtAppPoints.setTypeface(font, Typeface.BOLD);

        txtWelcomePoints = (TextView) rootView.findViewById(R.id.txtWelcomePoints);
        txtWelcomePoints.setTypeface(font, Typeface.BOLD);

        txtYourPoints = (TextView) rootView.findViewById(R.id.txtYourPoints);
        txtYourPoints.setTypeface(font, Typeface.BOLD);

        txtFriendsPoints = (TextView) rootView.findViewById(R.id.txtFriendsPoints);
        txtFriendsPoints.setTypeface(font, Typeface.BOLD);

        TextView lblWelcomePoints = (TextView) rootView.findViewById(R.id.lblWelcomePoints);
        lblWelcomePoints.setTypeface(font, Typeface.BOLD);
        // Each label puts a fixed word before the shared incomeType text, so the unit name comes
        // from Utils rather than from the layout.
        lblWelcomePoints.setText("Welcome " + Utils.incomeType);

        TextView lblPendingPoints = (TextView) rootView.findViewById(R.id.lblPendingPoints);
        lblPendingPoints.setTypeface(font, Typeface.BOLD);
        lblPendingPoints.setText("Pending " + Utils.incomeType);

        TextView lblYourPoints = (TextView) rootView.findViewById(R.id.lblYourPoints);
        lblYourPoints.setTypeface(font, Typeface.BOLD);
        lblYourPoints.setText("Self " + Utils.incomeType);

        TextView lblFriendsPoints = (TextView) rootView.findViewById(R.id.lblFriendsPoints);
        lblFriendsPoints.setTypeface(font, Typeface.BOLD);
        lblFriendsPoints.setText("Team " + Utils.incomeType);

        TextView lblBankPoints = (TextView) rootView.findViewById(R.id.lblBankPoints);
        lblBankPoints.setTypeface(font, Typeface.BOLD);
        lblBankPoints.setText("Total Withdrawal " + Utils.incomeType);

        TextView lblAppPoints = (TextView) rootView.findViewById(R.id.lblAppPoints);
        lblAppPoints.setTypeface(font, Typeface.BOLD);
        lblAppPoints.setText("Extra Self Earn " + Utils.incomeType);

        TextView lblRefPoints = (TextView) rootView.findViewById(R.id.lblRefPoints);
        lblRefPoints.setTypeface(font, Typeface.BOLD);
        lblRefPoints.setText("Referral " + Utils.incomeType);

        // The root view must be focusable and hold focus for its key listener to receive the back
        // key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(
                new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only the key release is handled, so one back press runs onBackPressed
                        // once, not on both down and up.
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                onBackPressed();
                            }
                        }
                        // Returning false leaves the event unconsumed, so it goes on to other
                        // handlers such as the activity's own back handling.
                        return false;
                    }
                });
        // The first load runs on every view creation. When offline, only the error dialog appears
        // and the views keep their layout defaults.
        if (isNetworkAvailable(getActivity())) {
            getWallet(API_WALLET);
        } else {
            showErrorDialog(getActivity(), internetErrorTitle, internetErrorMessage);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration and the watch started in initAds, so initAds must have run for
        // this view.
        getActivity().unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
        super.onDestroyView();
    }

    private void onBackPressed() {
        // Sets the shared MainActivity.selectedItem back to 0; this handler does nothing else.
        MainActivity.selectedItem = 0;
    }

    /**
     * Acts on the status field. "success" updates the balance, the chart and each amount whose key
     * is present, and shows any message as a toast. "fail" and any other status show the message
     * in a dialog, or nothing if there is no message. Bad JSON, a missing status, or an amount
     * that will not parse shows the generic error dialog instead.
     */
    private void parseJSONResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getString("status").equals("success")) {
                // The chart and balance update only when total_credit is present, and then all
                // seven other amount keys must be present too. getString throws on a missing key,
                // which skips every text update below and leads to the generic error.
                if(jsonObject.has("total_credit")){
                    Utils.balance = jsonObject.getString("total_credit");
                    // The balance is stored and shown before any parsing, so the action bar shows
                    // the new total even if a later amount fails to parse.
                    MainActivity.setActionBarBalance(getActivity());
                    // Amounts may arrive with thousands separators and decimals. "1,250.5" is parsed
                    // as 1250.5; an empty or other malformed value shows the generic error.
                    float balance = Float.parseFloat(Utils.balance.replace(",", ""));
                    float welcome_coin = Float.parseFloat(jsonObject.getString("welcome_coin").replace(",", ""));
                    float my_credit = Float.parseFloat(jsonObject.getString("my_credit").replace(",", ""));
                    float referral_credit = Float.parseFloat(jsonObject.getString("referral_credit").replace(",", ""));
                    float friend_credit = Float.parseFloat(jsonObject.getString("friend_credit").replace(",", ""));
                    float install_credit = Float.parseFloat(jsonObject.getString("install_credit").replace(",", ""));
                    float total_withdrawal = Float.parseFloat(jsonObject.getString("total_withdrawal").replace(",", ""));
                    float pending_withdrawal = Float.parseFloat(jsonObject.getString("pending_withdrawal").replace(",", ""));
                    // This order sets the slice colors: welcome, self, referral, team and install
                    // credit take palette slots 0 to 4. The withdrawal amounts are not charted.
                    float[] datapoints = { welcome_coin, my_credit, referral_credit, friend_credit, install_credit };
                    chartView.setDataPoints(datapoints);
                }

                // Each amount is shown as received, separators included, both as text and inside a
                // drawable. Welcome and team amounts use buildRoundRect with 50; the rest use
                // buildRound.
                if (jsonObject.has("welcome_coin")) {
                    txtWelcomePoints.setText(jsonObject.getString("welcome_coin"));
                    TextDrawable textDrawable = TextDrawable.builder().buildRoundRect(jsonObject.getString("welcome_coin"),
                            ContextCompat.getColor(getActivity(), R.color.colorBlackAA), 50);
                    imageViewWelcome.setImageDrawable(textDrawable);
                }
                if (jsonObject.has("my_credit")) {
                    txtYourPoints.setText(jsonObject.getString("my_credit"));
                    TextDrawable textDrawable = TextDrawable.builder().buildRound(jsonObject.getString("my_credit"),
                            ContextCompat.getColor(getActivity(), R.color.colorBlackAA));
                    imageViewYour.setImageDrawable(textDrawable);
                }
                if (jsonObject.has("referral_credit")) {
                    txtRefPoints.setText(jsonObject.getString("referral_credit"));
                    TextDrawable textDrawable = TextDrawable.builder().buildRound(jsonObject.getString("referral_credit"),
                            ContextCompat.getColor(getActivity(), R.color.colorBlackAA));
                    imageViewRef.setImageDrawable(textDrawable);
                }
                if (jsonObject.has("friend_credit")) {
                    txtFriendsPoints.setText(jsonObject.getString("friend_credit"));
                    TextDrawable textDrawable = TextDrawable.builder().buildRoundRect(jsonObject.getString("friend_credit"),
                            ContextCompat.getColor(getActivity(), R.color.colorBlackAA), 50);
                    imageViewFriend.setImageDrawable(textDrawable);
                }
                if (jsonObject.has("install_credit")) {
                    txtAppPoints.setText(jsonObject.getString("install_credit"));
                    TextDrawable textDrawable = TextDrawable.builder().buildRound(jsonObject.getString("install_credit"),
                            ContextCompat.getColor(getActivity(), R.color.colorBlackAA));
                    imageViewApp.setImageDrawable(textDrawable);
                }
                if (jsonObject.has("total_withdrawal")) {
                    txtBankPoints.setText(jsonObject.getString("total_withdrawal"));
                    TextDrawable textDrawable = TextDrawable.builder().buildRound(jsonObject.getString("total_withdrawal"),
                            ContextCompat.getColor(getActivity(), R.color.colorBlackAA));
                    imageViewBank.setImageDrawable(textDrawable);
                }
                if (jsonObject.has("pending_withdrawal")) {
                    txtPendingPoints.setText(jsonObject.getString("pending_withdrawal"));
                    TextDrawable textDrawable = TextDrawable.builder().buildRound(jsonObject.getString("pending_withdrawal"),
                            ContextCompat.getColor(getActivity(), R.color.colorBlackAA));
                    imageViewPending.setImageDrawable(textDrawable);
                }
                // On success, a server message appears as a short toast rather than a dialog.
                if (jsonObject.has("message")) {
                    Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } else if (jsonObject.getString("status").equals("fail")) {
                if (jsonObject.has("message")) {
                    showErrorDialog(getActivity(), "Response From Server", jsonObject.getString("message"));
                }
            } else {
                if (jsonObject.has("message")) {
                    showErrorDialog(getActivity(), "Response From Server", jsonObject.getString("message"));
                }
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            showErrorDialog(getActivity(), exceptionErrorTitle, exceptionErrorMessage);
        }
    }

    /**
     * Shows a blocking progress dialog, posts the user id as a form to apiPath, and hands the
     * reply to parseJSONResponse. The dialog is dismissed on either a reply or an error.
     */
    private void getWallet(String apiPath) {
        // A translucent full-screen dialog with a transparent background; the shared
        // isDialogCancelable setting decides whether it can be cancelled.
        final Dialog mDialog = new Dialog(getActivity(),
                android.R.style.Theme_Translucent);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.custom_progress_dialog);
        mDialog.setCancelable(isDialogCancelable);
        if (mDialog.getWindow() != null) {
            mDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        mDialog.show();

        // The dialog can look up this view because setContentView has already set its layout.
        TextView txtPleaseWait = (TextView) mDialog
                .findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(font, Typeface.BOLD);

        // A POST whose form body comes from getParams, encoded as declared in getBodyContentType.
        StringRequest strReq = new StringRequest(
                Request.Method.POST, apiPath,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The dialog is dismissed before the isAdded check in both callbacks, so
                        // it does not stay up after a late reply.
                        mDialog.dismiss();
                        // A reply that arrives after the fragment has left its activity is
                        // dropped, since getActivity would then give null and the views may be
                        // gone.
                        if (isAdded()) {
                            parseJSONResponse(response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (isAdded()) {
                    showErrorDialog(getActivity(), exceptionErrorTitle, exceptionErrorMessage);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The only form field is user_id, taken from the shared Utils.userId.
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Utils.userId);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Passes 0 as the initial timeout, with Volley's default retry count and backoff
        // multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Each call builds and starts a new queue. Volley runs the request off the main thread and
        // delivers both callbacks on the main thread, so they can update views directly.
        RequestQueue queue = Volley.newRequestQueue(getActivity());
        queue.add(strReq);
    }
}
