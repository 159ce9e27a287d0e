/*
 * Runs one day's task for the user. It fetches the task from the server, hosts three banner ads
 * and, for a quiz task, keeps fetching captcha questions until enough right answers are counted,
 * then posts an impression for credit. onCreate sets up the views and ads and starts getTask,
 * whose JSON goes to parseJSONResponse. For a quiz, that chains getCapchaCode into
 * parseCapchaResponse and setImage, and the Ok button drives checkAns, which loops back to
 * getCapchaCode or ends with sendImpression and parseImpressionResponse. The screen state lives in
 * fields: the current question, its four options and answer, rightCapcha against totalCapcha, and
 * type. Static Utils fields such as balance, isClickable and fullScreenIds are also read and
 * written.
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
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.braratec.APIConstant;
import com.braratec.HomeWatcher;
import com.braratec.R;
import com.braratec.ScreenReceiver;
import com.braratec.Utils;
import com.braratec.https.DataLoader;
import com.braratec.menu.MainActivity;
import com.braratec.support.SupportActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network call is an AsyncTask whose onPostExecute runs on the UI thread, so the parse
 * methods can touch views and fields directly.
 */
public class TaskActivity extends AppCompatActivity {

    private TextView txtCount, txtName, txtBalance;
    private TextView txtClickNote;
    private RadioGroup radioGroup;
    private ProgressBar progressBar;
    /**
     * Four answer options inside radioGroup; selectedAns maps them, in order, to the letters "a"
     * to "d".
     */
    private RadioButton rbtnA, rbtnB, rbtnC, rbtnD;
    private LinearLayout layoutCapcha;
    private ImageView imageViewCapcha;
    /**
     * Three image slots from initAds1 to initAds3. They start with empty click listeners, and
     * parseJSONResponse or parseCapchaResponse later shows them and gives them new listeners.
     */
    private ImageView imageView1, imageView2, imageView3;

    /**
     * Count of right answers in this activity instance. Only a right answer in checkAns raises it,
     * and nothing resets it.
     */
    private int rightCapcha = 0;
    /**
     * Number of right answers needed before the impression is sent. It starts at 15, and
     * parseJSONResponse replaces it with the server's impression_time.
     */
    private int totalCapcha = 15;
    /**
     * Set to "Impression" or "Click and Install" by parseJSONResponse and sent as the type
     * parameter by sendImpression. It stays null if neither task branch ran.
     */
    private String type;
    /**
     * Sent unchanged as click_status with every impression request.
     */
    private String click_status = "1";

    /**
     * Registered for screen-on and screen-off broadcasts by the initAds methods and unregistered
     * once in onDestroy.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    /**
     * Collects the HomeWatcher that each initAds method creates, so onDestroy can stop every one
     * of them.
     */
    private final List<HomeWatcher> homeWatchers = new ArrayList<HomeWatcher>();

    /**
     * Shows the shared Utils.balance after the rupee symbol. It is called once at start-up and
     * again after each captcha or impression response, which may carry a new balance.
     */
    private void setActionbarBalance(Context context){
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        txtBalance.setText(context.getString(R.string.rupee_symbol) + " " + Utils.balance);
    }


    /**
     * Loads the current question image and fills the four option texts, but only when currentImage
     * is non-empty. Otherwise it just hides the progress bar and leaves the previous options in
     * place.
     */
    private void setImage(){
        try {
            // An empty or null image URL skips the load, so a response without a usable logo
            // leaves the old question showing.
            if (currentImage != null && !currentImage.equals("")) {
                // The bar stays visible until Picasso reports success or error; both callbacks
                // hide it.
                progressBar.setVisibility(View.VISIBLE);
                // Spaces are encoded before loading, for example "my logo.png" becomes
                // "my%20logo.png". A failed load shows ic_profile in place of the question image.
                Picasso.with(this).load(currentImage.replace(" ","%20")).error(R.drawable.ic_profile).into(imageViewCapcha, new Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                // The options are set as soon as the load starts, without waiting for the image to
                // arrive.
                rbtnA.setText(ansA);
                rbtnB.setText(ansB);
                rbtnC.setText(ansC);
                rbtnD.setText(ansD);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }catch (Exception ex){
            // Any exception here is only printed, so the screen keeps whatever it showed before.
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);

        txtClickNote = (TextView) findViewById(R.id.txtClickNote);
        txtClickNote.setTypeface(Utils.font, Typeface.BOLD);
        // Kept hidden until the task response says the task is a click task.
        txtClickNote.setVisibility(View.INVISIBLE);

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Raised above its siblings so it stays visible over the question image while that loads.
        progressBar.bringToFront();

        Drawable backgroundImage = ContextCompat.getDrawable(this, R.drawable.custom_progress_background);
        progressBar.setProgressDrawable(backgroundImage);

        rbtnA = (RadioButton) findViewById(R.id.rbtnA);
        rbtnA.setTypeface(Utils.font, Typeface.NORMAL);
        rbtnB = (RadioButton) findViewById(R.id.rbtnB);
        rbtnB.setTypeface(Utils.font, Typeface.NORMAL);
        rbtnC = (RadioButton) findViewById(R.id.rbtnC);
        rbtnC.setTypeface(Utils.font, Typeface.NORMAL);
        rbtnD = (RadioButton) findViewById(R.id.rbtnD);
        rbtnD.setTypeface(Utils.font, Typeface.NORMAL);
        layoutCapcha = (LinearLayout) findViewById(R.id.layoutCapcha);
        // The quiz area stays hidden until parseJSONResponse sees an impression task.
        layoutCapcha.setVisibility(View.GONE);

        TextView txtNote = (TextView) findViewById(R.id.txtNote);
        txtNote.setTypeface(Utils.font, Typeface.NORMAL);
        txtCount = (TextView) findViewById(R.id.txtCount);
        txtCount.setTypeface(Utils.font, Typeface.NORMAL);
        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);

        // Shows the cached balance at once, before any response can refresh it.
        setActionbarBalance(this);

        txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.NORMAL);
        txtName.setText("Today's Task");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // A tap anywhere on the toolbar closes the screen, as does the navigation icon below.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Must run before any response is handled, because the parse methods use imageView1 to
        // imageView3, and those are first assigned inside initAds.
        initAds();

        imageViewCapcha = (ImageView) findViewById(R.id.imageViewCapcha);
        // The question image is a square one third of the screen width, for example 360 by 360
        // pixels on a screen 1080 pixels wide.
        imageViewCapcha.getLayoutParams().width = Utils.screenWidth / 3;
        imageViewCapcha.getLayoutParams().height = Utils.screenWidth / 3;

        TextView txtOk = (TextView)findViewById(R.id.txtOk);
        txtOk.setTypeface(Utils.font);
        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An answer must be chosen before checkAns runs, so selectedAns never returns an
                // empty string from this path.
                if(!rbtnA.isChecked() && !rbtnB.isChecked() && !rbtnC.isChecked() && !rbtnD.isChecked()){
                    Toast.makeText(TaskActivity.this, "Please select at least one answer", Toast.LENGTH_SHORT).show();
                }else {
                    checkAns();
                }
            }
        });

        TextView txtReload = (TextView) findViewById(R.id.txtReload);
        txtReload.setTypeface(Utils.font);
        txtReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fetches a fresh question without changing rightCapcha; getCapchaCode also clears
                // the current choice before the request.
                new getCapchaCode().execute(APIConstant.API_CAPCHA);
            }
        });

        // Starts the chain: the task response decides whether a captcha is fetched at all.
        new getTask().execute(APIConstant.API_TASK);
    }

    @Override
    protected void onDestroy() {
        // Undoes the receiver registration from the initAds methods and stops each HomeWatcher
        // before the activity is torn down.
        unregisterReceiver(mReceiver);
        for (HomeWatcher homeWatcher : homeWatchers) {
            homeWatcher.stopWatch();
        }
        super.onDestroy();
    }

    /**
     * Shows a wait dialog for five seconds, then judges the chosen letter against rightAnswer. A
     * right answer adds one to rightCapcha and either fetches the next question or, once the
     * target is met, sends the impression. A wrong answer shows the correct letter and fetches a
     * new question without changing the count. For example, with totalCapcha at 15, the fifteenth
     * right answer starts sendImpression, and the label then reads 15 right from 15.
     */
    private void checkAns(){
        final Dialog progressDialog = new Dialog(this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // Whether the user can cancel depends on the shared Utils.isDialogCancelable. Cancelling
        // only closes the dialog; the delayed check still runs.
        progressDialog.setCancelable(Utils.isDialogCancelable);
        progressDialog.show();
        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
        txtPleaseWait.setText("Verifying the your answer");
        // The Handler is created on the UI thread, so the delayed block runs there and can update
        // views and start AsyncTasks.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();

                // String equality is exact and case-sensitive. It matches only when the
                // space-stripped rightAnswer is exactly one of the lowercase letters that
                // selectedAns returns.
                if(selectedAns().equals(rightAnswer)){
                    Toast.makeText(TaskActivity.this, "Your answer was right.", Toast.LENGTH_SHORT).show();
                    rightCapcha += 1;
                    // The comparison uses >= rather than ==, so any right answer at or past the
                    // target starts sendImpression.
                    if(rightCapcha >= totalCapcha){
                        new sendImpression().execute(APIConstant.API_IMPRESSION);
                    }else {
                        new getCapchaCode().execute(APIConstant.API_CAPCHA);
                    }

                    // This replaces the task summary that parseJSONResponse put in txtCount with a
                    // running tally.
                    String message = "Total <font color='#0b6b2b'><b>"+rightCapcha+"</b></font> right from <font color='#048cd9'><b>"+totalCapcha+"</b></font>";
                    txtCount.setText(Utils.fromHtml(message));
                }else {
                    Toast.makeText(TaskActivity.this, "Your answer was wrong. Right answer was: "+rightAnswer, Toast.LENGTH_SHORT).show();
                    // After a wrong answer a new question is loaded, so the same question cannot
                    // be retried.
                    new getCapchaCode().execute(APIConstant.API_CAPCHA);
                }
            }
        }, 5000);  // 5000 = 5second
    }

    /**
     * Returns the letter of the first checked option in the order A to D, or an empty string when
     * none is checked.
     */
    private String selectedAns(){
        String answer = "";
        if(rbtnA.isChecked()){
            answer = "a";
        }else if(rbtnB.isChecked()){
            answer = "b";
        }else if(rbtnC.isChecked()){
            answer = "c";
        }else if(rbtnD.isChecked()){
            answer = "d";
        }
        return answer;
    }

    /**
     * Sets up the three ad slots in order. Each call also registers the screen receiver, calls
     * Utils.setTimer and adds a HomeWatcher.
     */
    private void initAds(){
        initAds1();
        initAds2();
        initAds3();
    }

    /**
     * Prepares slot one: a placeholder click listener on imageView1, screen and home-key tracking,
     * and a banner from the first entry of Utils.bannerIds placed in the adView1 layout.
     */
    private void initAds1(){
        imageView1 = (ImageView) findViewById(R.id.imageView1);
        // Placeholder listener; the parse methods replace it once the task or block state is
        // known.
        imageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // The receiver hears both screen-on and screen-off broadcasts.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);
        // Passes the current wall-clock time, in milliseconds, to the shared timer in Utils.
        Utils.setTimer(this, Calendar.getInstance().getTimeInMillis());
        // Set true here. The HomeWatcher listener below clears it when Home is pressed or
        // long-pressed, and only a later initAds call sets it back.
        Utils.isClickable = true;
        HomeWatcher mHomeWatcher = new HomeWatcher(this);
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
        // The watcher is started and then kept in homeWatchers, so onDestroy can stop it.
        mHomeWatcher.startWatch();
        homeWatchers.add(mHomeWatcher);

        // Banners are added only when ids are present. This slot uses index 0, and a missing index
        // throws JSONException, which is caught so the slot stays empty.
        if(Utils.bannerIds != null) {
            try {
                // Create an ad request.
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView1 = new AdView(this);
                adView1.setAdSize(AdSize.BANNER);
                adView1.setAdUnitId(Utils.bannerIds.getString(0));
                if (adView1.getAdSize() != null || adView1.getAdUnitId() != null) {
                    // Start loading the ad in the background.
                    adView1.loadAd(adRequest);
                }
                // The AdView is built in code and added to the placeholder layout from the XML.
                LinearLayout adViewLayout1 = (LinearLayout) findViewById(R.id.adView1);
                adViewLayout1.addView(adView1);
                // The listener is attached after loadAd is called, but the load runs in the
                // background, so later events still reach it.
                adView1.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                    }

                    // Utils.isClickedOnFullScreen is true while the ad's overlay is open and goes
                    // back to false when it closes.
                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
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

    /**
     * Same setup as initAds1, for imageView2, banner index 1 and the adView2 layout.
     */
    private void initAds2(){
        imageView2 = (ImageView) findViewById(R.id.imageView2);
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);
        Utils.setTimer(this, Calendar.getInstance().getTimeInMillis());
        Utils.isClickable = true;
        HomeWatcher mHomeWatcher = new HomeWatcher(this);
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
        homeWatchers.add(mHomeWatcher);

        // Index 1 of Utils.bannerIds feeds this slot; a shorter array skips the banner through the
        // catch below.
        if(Utils.bannerIds != null) {
            try {
                // Create an ad request.
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView2 = new AdView(this);
                adView2.setAdSize(AdSize.BANNER);
                adView2.setAdUnitId(Utils.bannerIds.getString(1));
                if (adView2.getAdSize() != null || adView2.getAdUnitId() != null) {
                    // Start loading the ad in the background.
                    adView2.loadAd(adRequest);
                }
                LinearLayout adViewLayout2 = (LinearLayout) findViewById(R.id.adView2);
                adViewLayout2.addView(adView2);
                adView2.setAdListener(new AdListener() {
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

    /**
     * Same setup as initAds1, for imageView3, banner index 2 and the adView3 layout.
     */
    private void initAds3(){
        imageView3 = (ImageView) findViewById(R.id.imageView3);
        imageView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);
        Utils.setTimer(this, Calendar.getInstance().getTimeInMillis());
        Utils.isClickable = true;
        HomeWatcher mHomeWatcher = new HomeWatcher(this);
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
        homeWatchers.add(mHomeWatcher);

        // Index 2 of Utils.bannerIds feeds this slot; a shorter array skips the banner through the
        // catch below.
        if(Utils.bannerIds != null) {
            try {
                // Create an ad request.
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView3 = new AdView(this);
                adView3.setAdSize(AdSize.BANNER);
                adView3.setAdUnitId(Utils.bannerIds.getString(2));
                if (adView3.getAdSize() != null || adView3.getAdUnitId() != null) {
                    // Start loading the ad in the background.
                    adView3.loadAd(adRequest);
                }
                LinearLayout adViewLayout3 = (LinearLayout) findViewById(R.id.adView3);
                adViewLayout3.addView(adView3);
                adView3.setAdListener(new AdListener() {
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

    /**
     * Requests today's task for the current user. It shows a wait dialog during the call, then
     * hands the body to parseJSONResponse, or shows the shared network-error text as a toast.
     */
    private class getTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Utils.userId is read when the task object is built on the UI thread, not when the
         * request runs.
         */
        private String user_id = Utils.userId;
        private String responseString;
        private Dialog progressDialog;
        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(TaskActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.show();
            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
        }
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
                nameValuePair.add(new BasicNameValuePair("user_id", user_id));
                DataLoader dataLoader = new DataLoader();
                // Sends the single user_id pair to the URL in params[0], using the app's
                // DataLoader.
                HttpResponse response = dataLoader.secureLoadData(params[0], nameValuePair);
                HttpEntity httpEntity = response.getEntity();
                // A response with no body counts as failure. Any exception also returns false, so
                // every network or read error ends in the same message.
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(response.getEntity());
                    return true;
                } else {
                    return false;
                }
            } catch (Exception ex) {
                return false;
            }

        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The dialog closes before parsing, so any dialog the parser opens is not hidden
            // behind it.
            progressDialog.dismiss();
            if (result) parseJSONResponse(responseString);
            else Toast.makeText(TaskActivity.this, Utils.internetErrorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * State for the question on screen, filled by parseCapchaResponse and read by setImage and
     * checkAns. Before the first question arrives rightAnswer is empty, so no letter can match it.
     */
    private String currentImage = "";
    private String ansA = "";
    private String ansB = "";
    private String ansC = "";
    private String ansD = "";
    private String rightAnswer = "";

    /**
     * Fetches one captcha question for the user and passes it to parseCapchaResponse. On failure
     * it shows the network-error dialog rather than a toast.
     */
    private class getCapchaCode extends AsyncTask<String, Void, Boolean> {
        private String user_id = Utils.userId;
        private String responseString;
        private Dialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(TaskActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.show();
            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

            // Clears the previous choice before the new question arrives, so an old letter is not
            // submitted against the new answer.
            radioGroup.clearCheck();
        }
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
                nameValuePair.add(new BasicNameValuePair("user_id", user_id));
                DataLoader dataLoader = new DataLoader();
                HttpResponse response = dataLoader.secureLoadData(params[0], nameValuePair);
                HttpEntity httpEntity = response.getEntity();
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(response.getEntity());
                    return true;
                } else {
                    return false;
                }
            } catch (Exception ex) {
                return false;
            }

        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Any parse is done on the UI thread, where the question fields and views are updated.
            if (result) parseCapchaResponse(responseString);
            else Utils.showErrorDialog(TaskActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    /**
     * Posts the finished task to the impression endpoint and passes the reply to
     * parseImpressionResponse. Besides user_id it sends click_status, the task type and the Wi-Fi
     * status from Utils.
     */
    private class sendImpression extends AsyncTask<String, Void, Boolean> {
        private String user_id = Utils.userId;
        private String responseString;
        private Dialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(TaskActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.show();
            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
        }
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
                nameValuePair.add(new BasicNameValuePair("user_id", user_id));
                nameValuePair.add(new BasicNameValuePair("click_status", click_status));
                // Carries whatever type parseJSONResponse last set for this screen.
                nameValuePair.add(new BasicNameValuePair("type", type));
                nameValuePair.add(new BasicNameValuePair("wifi_status", Utils.getWiFiStatus(TaskActivity.this)));

                DataLoader dataLoader = new DataLoader();
                HttpResponse response = dataLoader.secureLoadData(params[0], nameValuePair);
                HttpEntity httpEntity = response.getEntity();
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(response.getEntity());
                    return true;
                } else {
                    return false;
                }
            } catch (Exception ex) {
                return false;
            }

        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result) parseImpressionResponse(responseString);
            else Utils.showErrorDialog(TaskActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    /**
     * Reads the task response. When status is success, a task containing "impression" shows the
     * quiz and starts fetching questions, and a task containing "click" hides the quiz and shows
     * the click note. A current_status containing "block", in any case, then overrides the layout
     * with the blocked state. Last, any message field is shown as a blocked dialog or a plain
     * server dialog, whatever the status was.
     */
    private void parseJSONResponse(String result) {
        try {
            final JSONObject responseObj = new JSONObject(result);
            String status = responseObj.getString("status");
            if (status.equals("success")) {
                if (responseObj.has("task")) {
                    String task = responseObj.getString("task");
                    // Both checks use contains, and impression is tested first, so a task string
                    // holding both words is treated as a quiz.
                    if (task.contains("impression")) {
                        type = "Impression";
                        layoutCapcha.setVisibility(View.VISIBLE);

                        txtClickNote.setVisibility(View.GONE);

                        imageView1.setVisibility(View.VISIBLE);
                        imageView1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        });

                        imageView2.setVisibility(View.VISIBLE);
                        imageView2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        });

                        imageView3.setVisibility(View.VISIBLE);
                        imageView3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        });

                        if(responseObj.has("impression_time")){
                            // For example, an impression_time of "10" means ten right answers are
                            // needed before sendImpression runs.
                            totalCapcha = Integer.parseInt(responseObj.getString("impression_time"));
                            txtName.setText("Quiz");
                            // The summary shows the target and the daily allowed and completed
                            // counts from total_impression and today_impression. getString throws
                            // if either is missing, which the outer catch turns into the generic
                            // error dialog.
                            String task1 = "<font color='#000000'>Today Task</font> " +
                                    "<b><font color='#f7931a'>Quiz</b></font>" +
                                    "<br><font color='#000000'>Total capcha to solve is </font><font color='#f7931a'><b>"+responseObj.getString("impression_time")+"</b></font><font color='#000000'> Times.</font>" +
                                    "<br><font color='#000000'>You can do this task today </font><font color='#f7931a'><b>"+responseObj.getString("total_impression")+"</b></font></font><font color='#000000'> Times.</font>" +
                                    "<br><font color='#000000'>You completed today's task </font><font color='#f7931a'><b>"+responseObj.getString("today_impression")+"</b></font></font><font color='#000000'> Times.</font>" +
                                    "<br>";
                            txtCount.setText(Utils.fromHtml(task1));

                        }
                        // The first question is requested even when impression_time is absent, in
                        // which case the default target stays.
                        new getCapchaCode().execute(APIConstant.API_CAPCHA);

                    } else if (task.contains("click")) {
                        type = "Click and Install";
                        layoutCapcha.setVisibility(View.GONE);

                        txtClickNote.setVisibility(View.VISIBLE);
                        txtClickNote.setText("Today's Task 'Click and Install App'\nClick and Earn Money");

                        imageView1.setVisibility(View.INVISIBLE);
                        imageView2.setVisibility(View.INVISIBLE);
                        imageView3.setVisibility(View.INVISIBLE);

                        // The click counts are shown only when click_time is present; this branch
                        // never fetches a question.
                        if(responseObj.has("click_time")){

                            txtName.setText("Click");
                            String task2 = "<font color='#000000'>Today's Click and Install App </font>" +
                                    "<font color='#f7931a'><b>"+responseObj.getString("total_click")+"</b></font></font><font color='#000000'> Times.</font>" +
                                    "<br><br>" +
                                    "<font color='#000000'>Your Completed Today's Click and Install App </font><font color='#f7931a'><b>"+responseObj.getString("today_click")+"</b></font></font><font color='#000000'> Times.</font> ";
                            txtCount.setText(Utils.fromHtml(task2));
                        }
                    }

                }
                // Checked after the task branch, so a blocked status hides the quiz area even if
                // the impression branch had just shown it.
                if(responseObj.has("current_status")){
                    String current_status = responseObj.getString("current_status");
                    if(current_status.toLowerCase().contains("block")){
                        String status2 = "You Are <font color='#e00d3f'>Blocked</font>. <br>You can not do any task at the moment.<br>Please contact at <font color='#f7931a'><u><b>Support</u></b></font>";
                        txtCount.setText(Utils.fromHtml(status2));
                        // Tapping the blocked notice opens the support screen and closes this one.
                        txtCount.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(TaskActivity.this, SupportActivity.class);
                                startActivity(intent);
                                TaskActivity.this.finish();
                            }
                        });
                        layoutCapcha.setVisibility(View.GONE);

                        imageView1.setVisibility(View.VISIBLE);
                        imageView1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The final responseObj is captured, so block_message is read from
                                // this response only when the slot is tapped, falling back to a
                                // fixed text.
                                if(responseObj.has("block_message")){
                                    try {
                                        showBlockedDialog(responseObj.getString("block_message"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }else {
                                    showBlockedDialog("You are Blocked!!!");
                                }
                            }
                        });

                        imageView2.setVisibility(View.VISIBLE);
                        imageView2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(responseObj.has("block_message")){
                                    try {
                                        showBlockedDialog(responseObj.getString("block_message"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }else {
                                    showBlockedDialog("You are Blocked!!!");
                                }
                            }
                        });

                        imageView3.setVisibility(View.VISIBLE);
                        imageView3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(responseObj.has("block_message")){
                                    try {
                                        showBlockedDialog(responseObj.getString("block_message"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }else {
                                    showBlockedDialog("You are Blocked!!!");
                                }
                            }
                        });
                    }
                    // Stores the full-screen ids, or clears them to null when the key is absent.
                    Utils.fullScreenIds = responseObj.has("full") ? responseObj.getJSONArray("full") : null;
                }

            }
            // Runs for every status, so a failure response that carries a message is shown here
            // too.
            if (responseObj.has("message")) {
                // A missing current_status becomes an empty string, which never contains "block".
                String current_status = responseObj.has("current_status") ? responseObj.getString("current_status") : "";
                if(current_status.toLowerCase().contains("block")) {
                    showBlockedDialog(responseObj.getString("message"));
                }else {
                    Utils.showErrorDialog(TaskActivity.this, "Response from Server", responseObj.getString("message"));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showErrorDialog(TaskActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Reads the impression reply. It first refreshes the balance here and in MainActivity. Success
     * marks the task done in MainActivity, closes this screen and toasts any message. Fail reads
     * out_click and is_block from content, and any other status shows its message under the title
     * Sending Credit.
     */
    private void parseImpressionResponse(String result) {
        try {
            final JSONObject responseObj = new JSONObject(result);
            // The balance changes only when the reply carries one; otherwise the old value is
            // kept.
            Utils.balance = responseObj.has("balance") ? responseObj.getString("balance") : Utils.balance;
            MainActivity.setActionBarBalance(this);
            setActionbarBalance(this);

            String status = responseObj.getString("status");
            if (status.equals("success")) {
                // The flag is set before finish, so MainActivity can see it once this screen
                // closes.
                MainActivity.isTaskCompleted = true;
                finish();
                if (responseObj.has("message")) {
                    Toast.makeText(TaskActivity.this, responseObj.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } else if (status.equals("fail")) {

                // Both default to "not present": out_click "0" and not blocked, for a fail reply
                // with no content object.
                String out_click = "0";
                boolean isBlocked = false;

                if (responseObj.has("content")) {

                    JSONObject jsonObject = responseObj.getJSONObject("content");

                    if (jsonObject.has("out_click")) {
                        out_click = jsonObject.getString("out_click");
                    }else {
                        out_click = "0";
                    }

                    if (jsonObject.has("is_block")) {
                        // org.json's getBoolean accepts a JSON boolean or the strings "true" and
                        // "false"; any other value throws into the outer catch.
                        isBlocked = jsonObject.getBoolean("is_block");
                    }else {
                        isBlocked = false;
                    }
                }

                if(isBlocked){
                    // A blocked reply must carry message, because getString throws when it is
                    // absent and the generic exception dialog appears instead.
                    showBlockedDialog(responseObj.getString("message"));
                }else {
                    if (responseObj.has("message")) {
                        // The title carries the count, for example "Out Click(3)" when
                        // content.out_click is "3".
                        Utils.showErrorDialog(TaskActivity.this, "Out Click(" + out_click + ")", responseObj.getString("message"));
                    }
                }

            } else {
                if (responseObj.has("message")) {
                    Utils.showErrorDialog(TaskActivity.this, "Sending Credit", responseObj.getString("message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showErrorDialog(TaskActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Reads a captcha reply. It refreshes the balance first, then on success stores the image URL,
     * the four options and the answer, and shows them through setImage. Fail and other statuses
     * are handled as in parseImpressionResponse. After that, a blocked current_status switches the
     * screen to the blocked layout, whatever the status was.
     */
    private void parseCapchaResponse(String result) {
        try {
            final JSONObject responseObj = new JSONObject(result);
            Utils.balance = responseObj.has("balance") ? responseObj.getString("balance") : Utils.balance;

            MainActivity.setActionBarBalance(this);
            setActionbarBalance(this);

            String status = responseObj.getString("status");
            if (status.equals("success")) {
                currentImage = responseObj.getString("logo");
                // Every space is removed from the options and the answer, for example "b " becomes
                // "b", so rightAnswer can equal the letter that selectedAns returns.
                ansA = responseObj.getString("a").replace(" ","");
                ansB = responseObj.getString("b").replace(" ","");
                ansC = responseObj.getString("c").replace(" ","");
                ansD = responseObj.getString("d").replace(" ","");
                rightAnswer = responseObj.getString("answer").replace(" ","");

                // Called only after all five fields are set, so the options shown belong to the
                // new image.
                setImage();

                if (responseObj.has("message")) {
                    Toast.makeText(TaskActivity.this, responseObj.getString("message"), Toast.LENGTH_SHORT).show();
                }

            } else if (status.equals("fail")) {

                String out_click = "0";
                boolean isBlocked = false;

                if (responseObj.has("content")) {

                    JSONObject jsonObject = responseObj.getJSONObject("content");

                    if (jsonObject.has("out_click")) {
                        out_click = jsonObject.getString("out_click");
                    }else {
                        out_click = "0";
                    }

                    if (jsonObject.has("is_block")) {
                        isBlocked = jsonObject.getBoolean("is_block");
                    }else {
                        isBlocked = false;
                    }
                }

                if(isBlocked){
                    showBlockedDialog(responseObj.getString("message"));
                }else {
                    if (responseObj.has("message")) {
                        Utils.showErrorDialog(TaskActivity.this, "Out Click(" + out_click + ")", responseObj.getString("message"));
                    }
                }

            } else {
                if (responseObj.has("message")) {
                    Utils.showErrorDialog(TaskActivity.this, "Sending Credit", responseObj.getString("message"));
                }
            }


            // Unlike parseJSONResponse, this check runs for every status, not only for success.
            if(responseObj.has("current_status")){
                String current_status = responseObj.getString("current_status");
                if(current_status.toLowerCase().contains("block")){
                    String status2 = "You Are <font color='#e00d3f'>Blocked</font>. <br>You can not do any task at the moment.<br>Please contact at <font color='#f7931a'><u><b>Support</u></b></font>";
                    txtCount.setText(Utils.fromHtml(status2));
                    txtCount.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(TaskActivity.this, SupportActivity.class);
                            startActivity(intent);
                            TaskActivity.this.finish();
                        }
                    });
                    // Hides the quiz area, so the Ok and Reload buttons inside it can no longer be
                    // reached.
                    layoutCapcha.setVisibility(View.GONE);

                    imageView1.setVisibility(View.VISIBLE);
                    imageView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(responseObj.has("block_message")){
                                try {
                                    showBlockedDialog(responseObj.getString("block_message"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }else {
                                showBlockedDialog("You are Blocked!!!");
                            }
                        }
                    });

                    imageView2.setVisibility(View.VISIBLE);
                    imageView2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(responseObj.has("block_message")){
                                try {
                                    showBlockedDialog(responseObj.getString("block_message"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }else {
                                showBlockedDialog("You are Blocked!!!");
                            }
                        }
                    });

                    imageView3.setVisibility(View.VISIBLE);
                    imageView3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(responseObj.has("block_message")){
                                try {
                                    showBlockedDialog(responseObj.getString("block_message"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }else {
                                showBlockedDialog("You are Blocked!!!");
                            }
                        }
                    });
                }

                // Stores the full-screen ids, or clears them to null when the key is absent.
                Utils.fullScreenIds = responseObj.has("full") ? responseObj.getJSONArray("full") : null;

            }

        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showErrorDialog(TaskActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Shows a modal dialog titled You Are Blocked with the given text. It cannot be cancelled, so
     * only the Ok button closes it.
     */
    private void showBlockedDialog(String message) {
        final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_block);
        if (dialog.getWindow() != null) {
            // The window background is made transparent, so only the dialog_block layout's own
            // background shows.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCancelable(false);
        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        txtMessage.setText(message);
        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText("You Are Blocked");
        TextView txtOkay = (TextView) dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(Utils.font, Typeface.BOLD);
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        txtOkay.setText("Ok");
        dialog.show();
    }

}
