/*
 * Loads, shows and edits the signed-in user's profile, and mirrors the results into static fields
 * of Utils. onCreate wires the views and then Init, which posts user_id to the get-profile
 * endpoint; parseGetProfileResponse then fills the form, shows or hides the KYC row, and locks the
 * form when profile_status is "1". A logo URL from that reply, or an image picked from the
 * gallery, ends up in the shared bitmap field, which the Update button requires and
 * sendProfileData uploads as Base64 JPEG. Mobile verification runs in order: checkMobile, then a
 * code request, then parseMobileStatusResponse, then an OTP dialog that sets mobileStatus to "1"
 * and resends the whole profile.
 */
package com.braratec.profile;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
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
import com.braratec.APIConstant;
import com.braratec.HomeWatcher;
import com.braratec.R;
import com.braratec.ScreenReceiver;
import com.braratec.Utils;
import com.braratec.permissionhelper.ActivityManagePermission;
import com.braratec.permissionhelper.PermissionResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Extends the permission helper activity, so askCompactPermissions and openSettingsApp can gate
 * the gallery picker on storage permission and the mobile code request on SMS permission.
 */
public class ProfileActivity extends ActivityManagePermission {

    /**
     * Request code passed to startActivityForResult for the gallery pick; onActivityResult only
     * handles results carrying this code.
     */
    private static final int RESULT_LOAD_IMAGE = 1;
    private EditText etName,etMobile,etEmail,etAddress,etZipCode;
    private TextView txtMobileMessage, txtUpdate, txtBalance, txtKYC, txtMobile, txtEmail;
    private LinearLayout layoutKYC;
    /**
     * kyc_1 and kyc_2 are copied from the get-profile reply when present and handed as extras to
     * UploadKYC; they stay "" otherwise.
     */
    private String kyc_1 = "";
    private String kyc_2 = "";
    private String logo = "";
    /**
     * The single image slot in this activity. getBitmapFromLogo writes it from the server's logo
     * URL and getBitmapFromPath writes it from a gallery file; Update refuses while it is null,
     * and sendProfileData encodes it into the logo parameter.
     */
    private Bitmap bitmap = null;
    /**
     * Filled in onActivityResult from the MediaStore DATA column and read by getBitmapFromPath on
     * its background thread.
     */
    private String picturePath = "";
    /**
     * Registered in initAds for screen on and off broadcasts and unregistered in onDestroy.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    private HomeWatcher mHomeWatcher;
    private ImageView imageViewUser;
    /**
     * "1" means the mobile number is verified; checkMobile styles the field from it, and
     * sendProfileData sends it as mobile_status. The OTP dialog sets it to "1" locally before the
     * server answers.
     */
    private String mobileStatus = "0";
    /**
     * Cleared whenever a new code is requested and sent as the otp parameter with the next profile
     * update.
     */
    private String mobileOTP = "";
    /**
     * Static and reassigned each time VerifyMobileDialog builds a new dialog, so it points at the
     * most recent dialog's field.
     */
    public static EditText etOTP;

    /**
     * Opens an HTTP connection to src and decodes the response body as a bitmap. It returns null
     * when the URL is malformed, the connection fails, or the bytes are not a decodable image, so
     * callers must check for null.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap bitmap = null;
        try {
            // On API levels above Gingerbread, the calling thread's StrictMode policy is replaced
            // with one that permits all operations, so network I/O on that thread is not reported.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
            {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (IOException e) {}
        return bitmap;
    }

    /**
     * Compresses to JPEG and Base64-encodes the bytes with DEFAULT flags, which insert line breaks
     * into the output. The null check reads the bitmap field; the only caller passes that same
     * field. It returns "" when there is no image or when compression throws before s is assigned.
     */
    public String getBase64FromBitmap(Bitmap bmp) {
        String s = "";
        try {
            if (bitmap != null) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Quality 20 of 100 keeps the form-encoded POST body small, at the cost of visible
                // JPEG artifacts.
                bmp.compress(Bitmap.CompressFormat.JPEG, 20, byteArrayOutputStream);
                s = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
            } else {
                s = "";
            }
        } catch (Exception e) {}
        return s;
    }

    /**
     * Shows the cached Utils.balance. Only onCreate calls this, before the profile reply can
     * update Utils.balance.
     */
    private void setActionbarBalance() {
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        txtBalance.setText(Utils.balance);
    }

    /**
     * Order matters: the views are looked up first, then Init both configures the form and starts
     * the profile request, and initAds registers the receivers last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        layoutKYC = (LinearLayout) findViewById(R.id.layoutKYC);
        imageViewUser = (ImageView) findViewById(R.id.imageViewUser);
        // Square avatar at a quarter of the screen width; on a 1080 px wide screen it is 270 x
        // 270.
        imageViewUser.getLayoutParams().width = Utils.screenWidth / 4;
        imageViewUser.getLayoutParams().height = Utils.screenWidth / 4;
        imageViewUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the Utils.profileStatus value current at tap time, so a lock applied by the
                // latest reply also blocks picking a new photo.
                if (Utils.profileStatus) {
                    Toast.makeText(ProfileActivity.this, "Profile Already Updated", Toast.LENGTH_SHORT).show();
                }
                else {
                    // Grant opens the gallery picker, plain denial does nothing, and permanent
                    // denial sends the user to the app's settings screen.
                    askCompactPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, new PermissionResult() {
                        @Override
                        public void permissionGranted() {
                            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(i, RESULT_LOAD_IMAGE);
                        }

                        @Override
                        public void permissionDenied() { }

                        @Override
                        public void permissionForeverDenied() {
                            openSettingsApp(ProfileActivity.this);
                        }
                    });
                }
            }
        });

        txtBalance = (TextView) findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        setActionbarBalance();

        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.NORMAL);
        txtName.setText("Profile");

        txtMobileMessage = (TextView) findViewById(R.id.txtMobileMessage);
        txtMobileMessage.setTypeface(Utils.font, Typeface.BOLD);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Both a tap anywhere on the toolbar and the navigation icon close the activity.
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

        Init();
        initAds();
    }

    /**
     * Besides the banner, this registers the screen receiver, starts the Utils timer and starts
     * the home watcher. onDestroy undoes the receiver and the watcher, so both must have been set
     * up here before the activity is destroyed.
     */
    private void initAds() {
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        // The image overlay is hidden when ads are clickable and shown otherwise; its empty click
        // listener makes it consume taps that land on it.
        if (Utils.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        }
        else {
            imageView.setVisibility(View.VISIBLE);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The ad unit id is the first entry of Utils.bannerIds. If reading it throws, for example
        // on an empty list, the exception is printed and no banner is added.
        if (Utils.bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                final AdView adView = new AdView(ProfileActivity.this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Utils.bannerIds.getString(0));

                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }
                LinearLayout layout = (LinearLayout) findViewById(R.id.adView);
                layout.addView(adView);
                // The ad's open and close callbacks set and clear Utils.isClickedOnFullScreen.
                adView.setAdListener(new AdListener() {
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
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }


        // One receiver handles both screen-on and screen-off broadcasts.
        final IntentFilter theFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, theFilter);
        // Passes the current time in milliseconds to Utils.setTimer.
        Utils.setTimer(this, Calendar.getInstance().getTimeInMillis());
        Utils.isClickable = true;
        mHomeWatcher = new HomeWatcher(this);
        // Utils.isClickable was set true just above; a home press or long press clears it.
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
    }

    /**
     * unregisterReceiver throws if the receiver was never registered, so this relies on initAds
     * having run in onCreate.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
        super.onDestroy();
    }

    /**
     * Sets the lock state from the cached Utils.profileStatus left by an earlier load, so the form
     * looks right before the reply arrives. It ends by requesting fresh profile data, and that
     * reply can lock the form again.
     */
    private void Init() {
        ImageView imgKYC = (ImageView) findViewById(R.id.imgKYC);
        // The KYC icon is a tenth of the screen width, so 108 px on a 1080 px screen.
        imgKYC.getLayoutParams().width = Utils.screenWidth / 10;
        imgKYC.getLayoutParams().height = Utils.screenWidth / 10;

        txtKYC = (TextView) findViewById(R.id.txtKYC);
        txtKYC.setTypeface(Utils.font, Typeface.BOLD);
        // Opens UploadKYC with the KYC values cached from the last reply and finishes this
        // activity. When the profile is locked, this listener is replaced by a warning dialog.
        txtKYC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, UploadKYC.class);
                intent.putExtra("kyc_1", kyc_1);
                intent.putExtra("kyc_2", kyc_2);
                startActivity(intent);
                finish();
            }
        });

        etName = (EditText) findViewById(R.id.etName);
        etName.setTypeface(Utils.font);
        etName.getLayoutParams().height = Utils.textBoxSize;
        // Releasing the back key calls onBackPressed. Returning false lets the event continue to
        // the default handling. The other edit fields below use the same listener.
        etName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK){
                    onBackPressed();
                }
                return false;
            }
        });

        txtMobile = (TextView) findViewById(R.id.txtMobile);
        txtMobile.setTypeface(Utils.font);

        etMobile = (EditText) findViewById(R.id.etMobile);
        etMobile.setTypeface(Utils.font);
        etMobile.getLayoutParams().height = Utils.textBoxSize;
        // Disabled here; the profile-status branch below and checkMobile later decide the final
        // enabled state.
        etMobile.setEnabled(false);
        etMobile.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK){
                    onBackPressed();
                }
                return false;
            }
        });

        txtEmail = (TextView) findViewById(R.id.txtEmail);
        txtEmail.setTypeface(Utils.font);

        etEmail = (EditText) findViewById(R.id.etEmail);
        etEmail.setTypeface(Utils.font);
        etEmail.getLayoutParams().height = Utils.textBoxSize;
        etEmail.setEnabled(false);
        // Hidden, yet still filled from the reply and read by sendProfileData and
        // parseSendProfileResponse.
        etEmail.setVisibility(View.GONE);
        etEmail.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK){
                    onBackPressed();
                }
                return false;
            }
        });

        etAddress = (EditText) findViewById(R.id.etAddress);
        etAddress.setTypeface(Utils.font);
        etAddress.getLayoutParams().height = Utils.textBoxSize;
        etAddress.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK){
                    onBackPressed();
                }
                return false;
            }
        });

        etZipCode = (EditText) findViewById(R.id.etZipCode);
        etZipCode.setTypeface(Utils.font);
        etZipCode.getLayoutParams().height = Utils.textBoxSize;
        etZipCode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK){
                    onBackPressed();
                }
                return false;
            }
        });

        txtUpdate = (TextView) findViewById(R.id.txtUpdate);
        txtUpdate.setTypeface(Utils.font);
        txtUpdate.getLayoutParams().height = Utils.textBoxSize;
        if (Utils.profileStatus) {
            etName.setEnabled(false);
            etMobile.setEnabled(false);
            etAddress.setEnabled(false);
            etZipCode.setEnabled(false);
            txtUpdate.setText("Updated");
            txtUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.showErrorDialog(ProfileActivity.this,"Warning","Profile Already Updated");
                }
            });
            txtKYC.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.showErrorDialog(ProfileActivity.this,"Warning","Profile Already Updated");
                }
            });
        }
        else {
            etName.setEnabled(true);
            etMobile.setEnabled(true);
            etAddress.setEnabled(true);
            etZipCode.setEnabled(true);
            txtUpdate.setText("Update");
            txtUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checks run in this order and only the first failure is shown. They
                    // compare with equals(""), so a field holding only spaces passes. A photo must
                    // be held in bitmap before anything is sent.
                    if (etName.getText().toString().equals("")) {
                        Toast.makeText(ProfileActivity.this, "Please Enter the Name", Toast.LENGTH_SHORT).show();
                    }
                    else if (etMobile.getText().toString().equals("")) {
                        Toast.makeText(ProfileActivity.this, "Please Enter the Mobile Number", Toast.LENGTH_SHORT).show();
                    }
                    else if (etAddress.getText().toString().equals("")) {
                        Toast.makeText(ProfileActivity.this, "Please Enter the Address", Toast.LENGTH_SHORT).show();
                    }
                    else if (etZipCode.getText().toString().equals("")) {
                        Toast.makeText(ProfileActivity.this, "Please Enter the Zipcode", Toast.LENGTH_SHORT).show();
                    }
                    else if (bitmap == null) {
                        Toast.makeText(ProfileActivity.this, "Please upload the Profile Photo", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        sendProfileData(APIConstant.API_UPDATE_PROFILE);
                    }
                }
            });
        }
        // Runs after both branches, so the server reply always has the last word on the lock state
        // and field values.
        getProfileData(APIConstant.API_GET_PROFILE);
    }

    /**
     * Reads KYC visibility, the lock flag and the logo before checking status, so these take
     * effect even when status is not "success". Any JSON error, including a missing status or
     * message, jumps to the catch and shows the internet error dialog; UI changes already applied
     * stay in place.
     */
    private void parseGetProfileResponse(String jsonResp) {
        try {
            JSONObject jsonObject = new JSONObject(jsonResp);
            String isKYCVisible = "0";
            if (jsonObject.has("isKYCVisible")) {
                isKYCVisible = jsonObject.getString("isKYCVisible");
            }

            // Only the exact string "1" shows the KYC row; a missing key counts as "0".
            if (isKYCVisible.equals("1")) {
                layoutKYC.setVisibility(View.VISIBLE);
            }
            else {
                layoutKYC.setVisibility(View.GONE);
            }

            String profile_status = "0";
            if (jsonObject.has("profile_status")) {
                profile_status = jsonObject.getString("profile_status");
            }
            // This message, or the default, becomes the text of the warning shown when the locked
            // Update or KYC controls are tapped.
            String message = "KYC Already Updated";
            if (jsonObject.has("message")) {
                message = jsonObject.getString("message");
            }
            final String warningMessage = message;

            boolean profileStatus  = profile_status.equals("1");
            // Written back to Utils so that the next Init and the avatar tap handler see the
            // server's lock state.
            Utils.profileStatus = profileStatus;

            // The download runs in the background, and its onPostExecute later overwrites the
            // bitmap field and the avatar.
            if (jsonObject.has("logo")) {
                logo = jsonObject.getString("logo");
                new getBitmapFromLogo().execute(logo);
            }

            // Only locks the form. A "0" here leaves whatever enabled state Init set.
            if (profileStatus) {
                etName.setEnabled(false);
                etMobile.setEnabled(false);
                etAddress.setEnabled(false);
                etZipCode.setEnabled(false);
                txtUpdate.setText("Updated");
                txtUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.showErrorDialog(ProfileActivity.this,"Warning",warningMessage);
                    }
                });
                txtKYC.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.showErrorDialog(ProfileActivity.this,"Warning",warningMessage);
                    }
                });
            }

            if (jsonObject.getString("status").equals("success")) {
                JSONObject content = jsonObject.getJSONObject("content");

                Utils.userName = content.has("name") ? content.getString("name") : "";
                Utils.mobileNo = content.has("mobile_no") ? content.getString("mobile_no") : "";
                Utils.email = content.has("email") ? content.getString("email") : "";
                Utils.zip_code = content.has("zipcode") ? content.getString("zipcode") : "";
                Utils.city = content.has("city") ? content.getString("city") : "";
                Utils.state = content.has("state") ? content.getString("state") : "";
                Utils.address = content.has("address") ? content.getString("address") : "";

                // A missing mobile_status counts as unverified; checkMobile then restyles the
                // mobile field.
                mobileStatus = content.has("mobile_status") ? content.getString("mobile_status") : "0";
                checkMobile();

                if(jsonObject.has("kyc_1")) {
                    kyc_1 = jsonObject.getString("kyc_1");
                }
                if(jsonObject.has("kyc_2")) {
                    kyc_2 = jsonObject.getString("kyc_2");
                }

                // Shows a bitmap already held, for example from a gallery pick. The logo task
                // updates the view itself when it finishes.
                if(bitmap != null) {
                    imageViewUser.setImageBitmap(bitmap);
                }

                if(jsonObject.has("balance")) {
                    // An empty balance string keeps the previous Utils.balance.
                    Utils.balance = jsonObject.getString("balance").equals("") ? Utils.balance : jsonObject.getString("balance");
                }
                // The form is filled from the Utils copies just updated, so the fields and Utils
                // agree after a successful load.
                etName.setText(Utils.userName);
                txtMobile.setText(Utils.mobileNo);
                etMobile.setText(Utils.mobileNo);
                txtEmail.setText(Utils.email);
                etEmail.setText(Utils.email);
                etZipCode.setText(Utils.zip_code);
                etAddress.setText(Utils.address);

                Utils.showErrorDialog(ProfileActivity.this, "Response", jsonObject.getString("message"));
            }
            else {
                Utils.showErrorDialog(ProfileActivity.this, "Response", jsonObject.getString("message"));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Utils.showErrorDialog(ProfileActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    /**
     * On success, the local field text becomes the new Utils profile; the reply's content is not
     * read apart from logo and mobile_status. mobileStatus is only reassigned when the reply
     * includes mobile_status. Any other outcome just shows the server message.
     */
    private void parseSendProfileResponse(String jsonResp) {
        try {
            JSONObject jsonObject = new JSONObject(jsonResp);
            if (jsonObject.getString("status").equals("success")) {

                Utils.userName = etName.getText().toString();
                Utils.mobileNo = etMobile.getText().toString();
                Utils.email = etEmail.getText().toString();
                Utils.zip_code = etZipCode.getText().toString();
                Utils.address = etAddress.getText().toString();
                if (jsonObject.has("logo")) {
                    // The returned logo URL goes to Utils.logo; the bitmap field is left as it is.
                    Utils.logo = jsonObject.getString("logo");
                }
                if (jsonObject.has("mobile_status")) {
                    mobileStatus = jsonObject.getString("mobile_status");
                    checkMobile();
                }

                Utils.showErrorDialog(ProfileActivity.this, "Response", jsonObject.getString("message"));
            }
            else {
                Utils.showErrorDialog(ProfileActivity.this, "Response", jsonObject.getString("message"));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Utils.showErrorDialog(ProfileActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores other request codes, cancelled picks and results without data.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null) {
            try {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // Resolves the picked content URI to a file path through the MediaStore DATA
                // column. A null cursor means no path and no decode.
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    // The decode runs off the UI thread and reads picturePath set just above.
                    new getBitmapFromPath().execute("");
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Every result is passed on to super, whichever branch ran.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * "1" gives a green border, a disabled field and a verified label. Anything else gives a red
     * border, an enabled field and a tappable label that starts verification.
     */
    private void checkMobile() {
        if (mobileStatus.equals("1")) {
            etMobile.setBackgroundResource(R.drawable.round_border_green);
            etMobile.setEnabled(false);
            txtMobileMessage.setText("*Verified");
            txtMobileMessage.setTextColor(getResources().getColor(R.color.colorGreen));
        }
        else {
            etMobile.setBackgroundResource(R.drawable.round_border_red);
            etMobile.setEnabled(true);
            txtMobileMessage.setText("*Click here to verify now");
            txtMobileMessage.setTextColor(getResources().getColor(R.color.colorRed));
            // The listener is only attached in the unverified branch and is not removed when the
            // status later becomes "1"; the third check below covers that case with a toast.
            txtMobileMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (etMobile.getText().toString().equals("")) {
                        Toast.makeText(ProfileActivity.this, "Please enter the mobile number.", Toast.LENGTH_SHORT).show();
                    }
                    else if (etMobile.getText().toString().length() != 10) {
                        Toast.makeText(ProfileActivity.this, "Please enter the valid mobile number.", Toast.LENGTH_SHORT).show();
                    }
                    else if (mobileStatus.equals("1")) {
                        Toast.makeText(ProfileActivity.this, "Mobile number already verified.", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // READ_SMS must be granted before the code request is sent; permanent
                        // denial opens the app settings.
                        askCompactPermissions(new String[]{"android.permission.READ_SMS"}, new PermissionResult() {
                            @Override
                            public void permissionGranted() {
                                getMobileStatus(APIConstant.API_VERIFY_MOBILE);
                            }

                            @Override
                            public void permissionDenied() { }

                            @Override
                            public void permissionForeverDenied() {
                                openSettingsApp(ProfileActivity.this);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Success clears any earlier OTP and opens the entry dialog; any other status shows the
     * server's message, and parse failures show the internet error dialog.
     */
    private void parseMobileStatusResponse(String jsonResp) {
        try {
            JSONObject jsonObject = new JSONObject(jsonResp);
            if (jsonObject.getString("status").equals("success")) {
                mobileOTP = "";
                VerifyMobileDialog();
            }
            else {
                Utils.showErrorDialog(ProfileActivity.this, "Response from server", jsonObject.getString("message"));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Utils.showErrorDialog(ProfileActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap; only Cancel, Submit or six typed
     * characters close it. Submitting calls sendProfileData directly, skipping the Update button's
     * checks, so logo is sent as "" when no bitmap is held.
     */
    private void VerifyMobileDialog() {
        final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_otp);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCancelable(false);

        etOTP = (EditText) dialog.findViewById(R.id.etOTP);
        etOTP.setTypeface(Utils.font);
        etOTP.getLayoutParams().height = Utils.textBoxSize;
        etOTP.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Auto-submits once the text reaches six characters; typing the sixth digit of
                // "123456" sends the profile and closes the dialog. The Submit button accepts any
                // non-empty length.
                if (s.toString().length() == 6) {
                    mobileOTP = s.toString();
                    mobileStatus = "1";
                    sendProfileData(APIConstant.API_UPDATE_PROFILE);
                    dialog.dismiss();
                }
            }
            public void afterTextChanged(Editable s) {}
        });

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);
        // The message embeds the current mobile number and is rendered as HTML through
        // Utils.fromHtml.
        String message = "The verification code has been sent to your mobile number <b><u><font color='#2a98ff'><br>" + etMobile.getText().toString() + "</br></b></u></font> <br><br>Please verify the OTP to update your profile.</br></br>";
        txtMessage.setText(Utils.fromHtml(message));

        TextView txtCancel = (TextView) dialog.findViewById(R.id.txtCancel);
        txtCancel.setTypeface(Utils.font);
        // Cancelling leaves mobileStatus and mobileOTP unchanged.
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView txtSubmit = (TextView) dialog.findViewById(R.id.txtSubmit);
        txtSubmit.setTypeface(Utils.font);
        txtSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked here, unlike the six-character auto-submit.
                if (TextUtils.isEmpty(etOTP.getText().toString())) {
                    Toast.makeText(ProfileActivity.this, "Please Enter the OTP", Toast.LENGTH_SHORT).show();
                }
                else {
                    mobileOTP = etOTP.getText().toString();
                    mobileStatus = "1";
                    sendProfileData(APIConstant.API_UPDATE_PROFILE);
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * The number is captured when the call is made, so edits made while the request is in flight
     * are not sent. The progress dialog is dismissed in both the success and the error callback.
     */
    private void getMobileStatus(final String apiPath) {
        final String mobile_no  = etMobile.getText().toString();

        final Dialog progressDialog = new Dialog(ProfileActivity.this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        // Volley delivers both callbacks on the main thread, so the parse methods can touch views
        // directly.
        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                parseMobileStatusResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Utils.showErrorDialog(ProfileActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Utils.userId);
                params.put("mobile_no", mobile_no);
                return params;
            }
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Sets the initial timeout to 0 ms and uses Volley's default retry count and backoff
        // multiplier. The same policy is used by the other two requests.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Each call builds a new queue with Volley.newRequestQueue, which starts its own
        // dispatcher threads.
        RequestQueue queue = Volley.newRequestQueue(ProfileActivity.this);
        queue.add(strReq);
    }

    /**
     * Sends only user_id; parseGetProfileResponse handles the reply, and network errors show the
     * exception dialog.
     */
    private void getProfileData(final String apiPath) {
        final Dialog progressDialog = new Dialog(ProfileActivity.this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                parseGetProfileResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Utils.showErrorDialog(ProfileActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Utils.userId);
                return params;
            }
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue queue = Volley.newRequestQueue(ProfileActivity.this);
        queue.add(strReq);
    }

    /**
     * The text fields are captured at call time. getParams runs later, when Volley builds the
     * body, so logo, mobile_status and otp are read from the fields as they are at send time.
     */
    private void sendProfileData(final String apiPath) {
        final String name  = etName.getText().toString();
        final String mobile_no  = etMobile.getText().toString();
        final String email  = etEmail.getText().toString();
        final String zipcode  = etZipCode.getText().toString();
        final String address  = etAddress.getText().toString();

        final Dialog progressDialog = new Dialog(ProfileActivity.this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                parseSendProfileResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Utils.showErrorDialog(ProfileActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Utils.userId);
                params.put("name", name);
                params.put("mobile_no", mobile_no);
                params.put("email", email);
                params.put("zipcode", zipcode);
                params.put("address", address);
                // The Base64 of the currently held bitmap, or "" when none is held.
                params.put("logo", getBase64FromBitmap(bitmap));
                params.put("mobile_status", mobileStatus);
                // Empty unless the OTP dialog set it; parseMobileStatusResponse clears it before
                // each new dialog.
                params.put("otp", mobileOTP);
                return params;
            }
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue queue = Volley.newRequestQueue(ProfileActivity.this);
        queue.add(strReq);
    }

    /**
     * Downloads the logo off the UI thread and stores the result in the bitmap field on the UI
     * thread. A null result also clears the field, and Update then asks for a photo.
     */
    private class getBitmapFromLogo extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            return getBitmapFromURL(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            bitmap = result;
            if(bitmap != null) {
                imageViewUser.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Shows a progress dialog, decodes picturePath in the background into the bitmap field, and
     * then displays it. It always reports true, so success is judged only by whether bitmap is
     * non-null.
     */
    private class getBitmapFromPath extends AsyncTask<String, Void, Boolean> {
        private Dialog progressDialog;
        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(ProfileActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.show();
            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // A sample size of 2 halves each dimension; a 4000 x 3000 photo decodes to 2000 x
                // 1500, a quarter of the pixels.
                bmOptions.inSampleSize = 2;
                // decodeFile returns null when the file cannot be decoded, which overwrites any
                // bitmap held before.
                bitmap = BitmapFactory.decodeFile(picturePath, bmOptions);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Since result is always true, the null check on bitmap decides whether the avatar
            // changes.
            if(result) {
                if(bitmap != null) {
                    imageViewUser.setImageBitmap(bitmap);
                }
            }
        }
    }
}
