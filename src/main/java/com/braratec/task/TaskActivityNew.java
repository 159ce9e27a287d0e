/*
 * Shows a task screen where the user runs impression, install or video tasks, and keeps its
 * counters and balance in step with a server. onCreate reveals the panel named by the launching
 * intent, sets up the banner, a screen-on/off receiver and a home-button watcher, then posts to
 * the click-config endpoint. Impression and install taps open ViewTaskActivity for a result, and
 * onActivityResult reports the outcome through sendImpression, sendVideo, sendClickInfo or
 * getData. Video taps load a rewarded ad whose close callback reports the outcome. Each response
 * passes through a parse method that updates the shared Utils.balance, refreshes counters through
 * setData and shows any server message.
 */
package com.braratec.task;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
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
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.braratec.APIConstant;
import com.braratec.ApplicationInstallBroadcastReceiver;
import com.braratec.HomeWatcher;
import com.braratec.R;
import com.braratec.ScreenReceiver;
import com.braratec.Utils;
import com.braratec.menu.MainActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskActivityNew extends AppCompatActivity {

    /**
     * Task panels. onCreate hides all three and then reveals the ones the "task" extra asks for.
     */
    private LinearLayout layoutImpression, layoutInstall, layoutVideo;
    private TextView txtBalance;
    /**
     * Counter labels. initView binds them, and setData overwrites them from server responses, so
     * initView must run before any response is parsed.
     */
    private TextView txtTotalImpression, txtSuccessImpression, txtFailImpression;
    private TextView txtTotalInstall, txtSuccessInstall, txtFailInstall;
    private TextView txtTotalVideo, txtSuccessVideo, txtFailVideo;
    /**
     * Registered for screen on/off in initAds and unregistered in onDestroy. Android throws if a
     * receiver is unregistered without having been registered, so the two calls must stay paired.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    /**
     * Created and started in initAds and stopped in onDestroy. onDestroy relies on initAds having
     * run from onCreate.
     */
    private HomeWatcher mHomeWatcher;
    /**
     * Posted as impression_status by sendImpression. onActivityResult sets "1" for RESULT_OK and
     * "0" for RESULT_CANCELED just before each send.
     */
    private String impression_status = "";
    /**
     * Task chosen by the launching intent. It stays empty when there is no "name" extra, which
     * makes onCreate show every panel and makes getData post an empty task value.
     */
    private String task = "";
    /**
     * Posted as video_status by sendVideo. It is set by onActivityResult and by the rewarded ad's
     * close callback, each time just before a send.
     */
    private String video_status = "";
    /**
     * Filled by setData from the response's videoCode and videoLink keys. Both stay empty until a
     * response carries them.
     */
    private String videoCode = "";
    private String videoLink = "";
    /**
     * Set by onRewarded and consumed by onRewardedVideoAdClosed, which reports "1" when it is true
     * and resets it for the next ad.
     */
    private boolean isVideoWatched = false;
    /**
     * Keeps a second tap from loading another rewarded ad while one is pending. The video tap sets
     * it, and onRewarded and the close callback clear it.
     */
    private boolean isClickedOnVideo = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_new);

        //Banner Ad
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        Utils.ShowAds(adView, this, 0);

        layoutImpression = (LinearLayout) findViewById(R.id.layoutImpression);
        // Every panel starts hidden so the switch below only has to reveal the requested ones.
        layoutImpression.setVisibility(View.GONE);

        layoutInstall = (LinearLayout) findViewById(R.id.layoutInstall);
        layoutInstall.setVisibility(View.GONE);

        layoutVideo = (LinearLayout) findViewById(R.id.layoutVideo);
        layoutVideo.setVisibility(View.GONE);

        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        txtBalance.setText(Utils.balance);

        String name = "Task";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Both name and task are read only when the "name" key exists. An intent carrying just
            // "task" leaves task empty and lands in the default branch.
            if (bundle.containsKey("name")) {
                name = bundle.getString("name");
                task = bundle.getString("task");
            }
        }

        assert task != null;
        // The default branch covers empty or unknown values. For example, "" when no extras were
        // passed shows the impression, install and video panels together.
        switch (task) {
            case "impression":
                layoutImpression.setVisibility(View.VISIBLE);
                break;
            case "install":
                layoutInstall.setVisibility(View.VISIBLE);
                break;
            case "video":
                layoutVideo.setVisibility(View.VISIBLE);
                break;
            default:
                layoutImpression.setVisibility(View.VISIBLE);
                layoutInstall.setVisibility(View.VISIBLE);
                layoutVideo.setVisibility(View.VISIBLE);
                break;
        }

        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.NORMAL);
        txtName.setText(name);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // A tap anywhere on the toolbar, or on its up arrow, closes the activity and returns to
        // the caller.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // initAds must run here because onDestroy unregisters the receiver and stops the watcher
        // it creates. initView binds the counter views that the getData response will fill in.
        initAds();
        initView();
        getData(APIConstant.API_CLICK_CONFIG);

    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and watcher start made in initAds, before the superclass tears
        // down.
        unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
        super.onDestroy();
    }

    private void initAds() {

        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        // The empty listener still makes the image clickable, so taps on it are consumed and do
        // nothing.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Screen on/off broadcasts can only be received by a receiver registered at runtime, which
        // is why this one is registered in code.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);

        Calendar calendar = Calendar.getInstance();
        // Hands Utils the current time in milliseconds and marks clicks as allowed. The home
        // watcher below turns isClickable off on a short or long home press.
        Utils.setTimer(this, calendar.getTimeInMillis());
        Utils.isClickable = true;

        mHomeWatcher = new HomeWatcher(this);
        mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                Utils.isClickable = false;
            }

            @Override
            public void onHomeLongPressed() {
                Utils.isClickable = false;
            }
        });
        mHomeWatcher.startWatch();

        // A second banner is built only when banner ids are configured, and it always uses the
        // first id. A JSONException from getString(0), or any other failure, is printed and the
        // banner is skipped.
        if (Utils.bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();

                AdView adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Utils.bannerIds.getString(0));

                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }

                // Goes into the adView1 container, which is separate from the adView container
                // filled in onCreate.
                LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.adView1);
                adViewLayout.addView(adView);

                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        // isClickedOnFullScreen is true only while this banner's ad overlay is
                        // open, and onAdClosed clears it.
                        Utils.isClickedOnFullScreen = true;
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        Utils.isClickedOnFullScreen = false;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initView() {

        TextView txtImpression = (TextView) findViewById(R.id.txtImpression);
        txtImpression.setTypeface(Utils.font, Typeface.BOLD);
        // Each task button is one fifth of the screen height. For example, a 1920 px screen gives
        // 384 px. The value is set on the existing layout params, so it takes effect at the next
        // layout pass.
        txtImpression.getLayoutParams().height = Utils.screenHeight / 5;
        txtImpression.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TaskActivityNew.this, ViewTaskActivity.class);
                intent.putExtra("type", "impression");
                // Impression and install use the same request code 100. onActivityResult tells
                // them apart by the "task" extra in the result intent, not by the code.
                startActivityForResult(intent, 100);
            }
        });

        TextView txtInstall = (TextView) findViewById(R.id.txtInstall);
        txtInstall.setTypeface(Utils.font, Typeface.BOLD);
        txtInstall.getLayoutParams().height = Utils.screenHeight / 5;
        txtInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TaskActivityNew.this, ViewTaskActivity.class);
                intent.putExtra("type", "install");
                startActivityForResult(intent, 100);
            }
        });

        TextView txtVideo = (TextView) findViewById(R.id.txtVideo);
        txtVideo.setTypeface(Utils.font, Typeface.BOLD);
        txtVideo.getLayoutParams().height = Utils.screenHeight / 5;
        txtVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While an ad load is pending, further taps only show a toast. The flag is cleared
                // by the rewarded-ad callbacks in showVideoAds.
                if (isClickedOnVideo) {
                    Toast.makeText(TaskActivityNew.this, "Please wait, video will load soon", Toast.LENGTH_SHORT).show();
                } else {
                    isClickedOnVideo = true;
                    showVideoAds();
                }
            }
        });

        txtTotalImpression = (TextView) findViewById(R.id.txtTotalImpression);
        txtTotalImpression.setTypeface(Utils.font, Typeface.BOLD);
        txtSuccessImpression = (TextView) findViewById(R.id.txtSuccessImpression);
        txtSuccessImpression.setTypeface(Utils.font, Typeface.BOLD);
        txtFailImpression = (TextView) findViewById(R.id.txtFailImpression);
        txtFailImpression.setTypeface(Utils.font, Typeface.BOLD);

        txtTotalInstall = (TextView) findViewById(R.id.txtTotalInstall);
        txtTotalInstall.setTypeface(Utils.font, Typeface.BOLD);
        txtSuccessInstall = (TextView) findViewById(R.id.txtSuccessInstall);
        txtSuccessInstall.setTypeface(Utils.font, Typeface.BOLD);
        txtFailInstall = (TextView) findViewById(R.id.txtFailInstall);
        txtFailInstall.setTypeface(Utils.font, Typeface.BOLD);

        txtTotalVideo = (TextView) findViewById(R.id.txtTotalVideo);
        txtTotalVideo.setTypeface(Utils.font, Typeface.BOLD);
        txtSuccessVideo = (TextView) findViewById(R.id.txtSuccessVideo);
        txtSuccessVideo.setTypeface(Utils.font, Typeface.BOLD);
        txtFailVideo = (TextView) findViewById(R.id.txtFailVideo);
        txtFailVideo.setTypeface(Utils.font, Typeface.BOLD);
    }

    /**
     * Handles the config response. An absent "balance" keeps the old value, counters update only
     * on status "success", and any "message" is shown in a dialog. For example,
     * {"status":"success","balance":"12","totalVideo":"3"} sets the balance to 12 and shows
     * "Total\n3". Unlike the other parse methods, it catches every exception and shows the
     * internet error dialog. A missing "status" throws after the balance has already been updated.
     */
    private void parseDataResponse(String responseString) {
        try {
            JSONObject responseObj = new JSONObject(responseString);

            Utils.balance = responseObj.has("balance") ? responseObj.getString("balance") : Utils.balance;
            MainActivity.setActionBarBalance(this);
            txtBalance.setText(Utils.balance);

            if (responseObj.getString("status").equals("success")) {
                setData(responseObj);
            }

            if (responseObj.has("message")) {
                showDialog(this, responseObj.getString("message"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            Utils.showErrorDialog(this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    /**
     * Same flow as parseDataResponse for the impression report, but only JSONException is caught,
     * and it shows the generic exception dialog.
     */
    private void parseImpressionResponse(String responseString) {
        try {
            JSONObject responseObj = new JSONObject(responseString);

            Utils.balance = responseObj.has("balance") ? responseObj.getString("balance") : Utils.balance;
            MainActivity.setActionBarBalance(this);
            txtBalance.setText(Utils.balance);

            if (responseObj.getString("status").equals("success")) {
                setData(responseObj);
            }

            if (responseObj.has("message")) {
                showDialog(this, responseObj.getString("message"));
            }


        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showErrorDialog(this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Same flow as parseImpressionResponse, applied to the video task report.
     */
    private void parseVideoResponse(String responseString) {
        try {
            JSONObject responseObj = new JSONObject(responseString);
            Utils.balance = responseObj.has("balance") ? responseObj.getString("balance") : Utils.balance;
            MainActivity.setActionBarBalance(this);
            txtBalance.setText(Utils.balance);

            if (responseObj.getString("status").equals("success")) {
                setData(responseObj);
            }
            if (responseObj.has("message")) {
                showDialog(this, responseObj.getString("message"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showErrorDialog(this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Same flow for the install click report. A JSON failure shows the literal "Error"/"Internal
     * Server Error" dialog instead of the Utils texts.
     */
    private void parseClickResponse(String responseString) {
        try {
            JSONObject responseObj = new JSONObject(responseString);
            Utils.balance = responseObj.has("balance") ? responseObj.getString("balance") : Utils.balance;
            MainActivity.setActionBarBalance(this);
            txtBalance.setText(Utils.balance);

            if (responseObj.getString("status").equals("success")) {
                setData(responseObj);
            }
            if (responseObj.has("message")) {
                showDialog(this, responseObj.getString("message"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showErrorDialog(this, "Error", "Internal Server Error");
        }

    }

    /**
     * Posts user_id and task as a form and blocks the screen with a translucent progress dialog.
     * The response and error listeners both dismiss that dialog before doing anything else.
     */
    private void getData(String apiPath) {

        final Dialog progressDialog = new Dialog(this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // Whether the user can dismiss the wait dialog depends on the shared Utils flag.
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                apiPath, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                parseDataResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Utils.showErrorDialog(TaskActivityNew.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Utils.userId);
                params.put("task", task);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // Volley retry settings: an initial timeout of 0 ms, at most one retry, and a backoff
        // multiplier of 1.0.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(strReq);
    }

    /**
     * Reports an impression task outcome, posting user_id, the current impression_status and the
     * Wi-Fi status. The progress dialog and listeners follow the same pattern as getData.
     */
    private void sendImpression(String apiPath) {

        final Dialog progressDialog = new Dialog(this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                apiPath, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                parseImpressionResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Utils.showErrorDialog(TaskActivityNew.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Utils.userId);
                params.put("impression_status", impression_status);
                params.put("wifi_status",Utils.getWiFiStatus(TaskActivityNew.this));
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(strReq);
    }

    /**
     * Reports a video task outcome with the current video_status. It is called both from
     * onActivityResult and from the rewarded ad's close callback.
     */
    private void sendVideo(String apiPath) {
        final Dialog progressDialog = new Dialog(this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                apiPath, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                parseVideoResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Utils.showErrorDialog(TaskActivityNew.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Utils.userId);
                params.put("video_status", video_status);
                params.put("wifi_status",Utils.getWiFiStatus(TaskActivityNew.this));
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(strReq);
    }

    /**
     * Reports an install task click. It runs only when the install result was OK and
     * ApplicationInstallBroadcastReceiver had not flagged a successful install.
     */
    private void sendClickInfo(String apiPath) {
        final Dialog progressDialog = new Dialog(this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                apiPath, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                parseClickResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Network errors here show fixed texts, not the Utils error strings used by the
                // other senders.
                Utils.showErrorDialog(TaskActivityNew.this, "Error", "Internal Server Error");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Utils.userId);
                // click_status and package_name are fixed literals, so this request does not
                // depend on any field of the activity.
                params.put("click_status", "0");
                params.put("package_name", "invalid");
                params.put("wifi_status",Utils.getWiFiStatus(TaskActivityNew.this));
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(strReq);
    }


    /**
     * Writes every counter key that is present, each as a label, a newline and the value. For
     * example, "successInstall":"5" gives "Success\n5". Missing keys leave their labels unchanged.
     * If one key fails, the remaining keys are skipped, but labels already written keep their new
     * text.
     */
    private void setData(JSONObject responseObj) {

        try {

            if (responseObj.has("totalImpression"))
                txtTotalImpression.setText("Total\n" + responseObj.getString("totalImpression"));

            if (responseObj.has("successImpression"))
                txtSuccessImpression.setText("Success\n" + responseObj.getString("successImpression"));

            if (responseObj.has("failImpression"))
                txtFailImpression.setText("Fail\n" + responseObj.getString("failImpression"));

            if (responseObj.has("totalInstall"))
                txtTotalInstall.setText("Total\n" + responseObj.getString("totalInstall"));

            if (responseObj.has("successInstall"))
                txtSuccessInstall.setText("Success\n" + responseObj.getString("successInstall"));


            if (responseObj.has("failInstall"))
                txtFailInstall.setText("Fail\n" + responseObj.getString("failInstall"));


            if (responseObj.has("totalVideo"))
                txtTotalVideo.setText("Total\n" + responseObj.getString("totalVideo"));

            if (responseObj.has("successVideo"))
                txtSuccessVideo.setText("Success\n" + responseObj.getString("successVideo"));


            if (responseObj.has("failVideo"))
                txtFailVideo.setText("Fail\n" + responseObj.getString("failVideo"));

            // Only videoCode and videoLink are kept in fields. The other keys go straight to the
            // views.
            if (responseObj.has("videoCode"))
                videoCode = responseObj.getString("videoCode");

            if (responseObj.has("videoLink"))
                videoLink = responseObj.getString("videoLink");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches on the "task" extra of the result intent, and the three checks run
        // independently. The result intent is read without a null check, so ViewTaskActivity is
        // expected to return one with "task" set.
        if (resultCode == RESULT_OK) {

            if (data.getStringExtra("task").equals("impression")) {
                impression_status = "1";
                sendImpression(APIConstant.API_IMPRESSION);
            }

            if (data.getStringExtra("task").equals("video")) {
                video_status = "1";
                sendVideo(APIConstant.API_VIDEO_TASK);
            }

            // Install results are handled only when the result is OK. Without the receiver's
            // success flag, the click report is sent. With the flag set, the config is fetched
            // again to refresh the counters.
            if (data.getStringExtra("task").equals("install")) {
                if (!ApplicationInstallBroadcastReceiver.isSuccessfulInstall) {
                    ApplicationInstallBroadcastReceiver.isSuccessfulInstall = false;
                    sendClickInfo(APIConstant.API_ADs_APP);
                } else {
                    getData(APIConstant.API_CLICK_CONFIG);
                }
            }

        } else if (resultCode == RESULT_CANCELED) {

            if (data.getStringExtra("task").equals("impression")) {
                impression_status = "0";
                sendImpression(APIConstant.API_IMPRESSION);
            }

            if (data.getStringExtra("task").equals("video")) {
                video_status = "0";
                sendVideo(APIConstant.API_VIDEO_TASK);
            }

        }
    }

    /**
     * Shows a non-cancelable "Response" dialog that only the Okay button closes. Okay first
     * requests a full-screen ad from Utils and then dismisses the dialog.
     */
    private void showDialog(final Context context, String message) {
        try {
            final Dialog dialog = new Dialog(context, R.style.DialogSlideAnim);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_main);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.setCancelable(false);

            TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
            txtMessage.setTypeface(Utils.font, Typeface.BOLD);
            txtMessage.setText(message);
            txtMessage.setGravity(Gravity.CENTER);

            TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
            txtTitle.setTypeface(Utils.font, Typeface.BOLD);
            txtTitle.setText("Response");

            TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
            txtOkay.setTypeface(Utils.font, Typeface.BOLD);
            txtOkay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.ShowFullScreenAds(TaskActivityNew.this, 0);
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Show Video Ads
     */

    private void showVideoAds() {
        // Loads a rewarded video with the first configured video id and shows it as soon as it
        // reports loaded. Closing it posts "1" if onRewarded fired before the close, and "0"
        // otherwise. A JSONException from the id lookup is printed and nothing is loaded.
        try {
            final RewardedVideoAd mAd = MobileAds.getRewardedVideoAdInstance(this);
            mAd.loadAd(Utils.videoIds.getString(0), new AdRequest.Builder().build());
            mAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoAdLoaded() {
                    if (mAd.isLoaded()) {
                        mAd.show();
                    }
                }

                @Override
                public void onRewardedVideoAdOpened() {

                }

                @Override
                public void onRewardedVideoStarted() {

                }

                @Override
                public void onRewardedVideoAdClosed() {

                    // Resetting isVideoWatched here means the next ad starts unrewarded. Both
                    // branches post to the same endpoint and differ only in the status.
                    if (isVideoWatched) {
                        isVideoWatched = false;
                        video_status = "1";
                        sendVideo(APIConstant.API_VIDEO_TASK);
                    } else {
                        video_status = "0";
                        sendVideo(APIConstant.API_VIDEO_TASK);
                    }

                    // Clearing the flag after every close lets the video button load a new ad.
                    isClickedOnVideo = false;
                }

                @Override
                public void onRewarded(RewardItem rewardItem) {
                    // Only marks the reward. The report waits for the close callback, so one ad
                    // produces one send.
                    isVideoWatched = true;
                    isClickedOnVideo = false;
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {

                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
