/*
 * Tests the profile screen reached from the main menu. It loads a user's stored details and locks
 * a verified profile, checks every field before an update, and asks for storage access before a
 * gallery pick. It also verifies the mobile number by OTP, opens KYC upload, and shows dialogs for
 * fail and truncated replies. Each test seeds or reads the per-user record on the stub ApiServer,
 * opens the screen through openProfile, and then reads views, toasts and dialogs. Gallery picks
 * are faked by registering a cursor for a content uri and delivering the pick result to the
 * activity.
 */
package com.braratec.profile;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.braratec.AppTest;
import com.braratec.R;
import com.braratec.Utils;
import com.braratec.menu.MainActivity;
import com.braratec.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest extends AppTest {

    /**
     * Encodes a blank width-by-height bitmap as PNG, so a stored photo can later be recognised by
     * the width of the bitmap the screen shows; PNG is lossless, so the quality of 100 has no
     * effect.
     */
    private static byte[] photo(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private ProfileActivity openProfile() {
        // Reuses the userId a test has set, including the empty string, which the server answers
        // with a fail reply. Otherwise it starts under a fresh random id, so no record left by
        // another test is loaded.
        MainActivity main = startApp(userId == null ? "user-" + java.util.UUID.randomUUID() : userId);
        ProfileActivity profile = open(main, R.id.txtMenuProfile, ProfileActivity.class);
        // The message is discarded; reading it ties the return of openProfile to the dialog that
        // the profile load shows.
        dialogText(R.id.txtMessage);
        return profile;
    }

    private static void type(Activity activity, int viewId, String text) {
        ((EditText) activity.findViewById(viewId)).setText(text);
    }

    /**
     * Returns the latest toast after the click, so a click that shows no toast returns the text of
     * an earlier one.
     */
    private static String clickForToast(View view) {
        click(view);
        return ShadowToast.getTextOfLatestToast();
    }

    private static int shownWidth(Activity activity, int imageViewId) {
        Object drawable = ((ImageView) activity.findViewById(imageViewId)).getDrawable();
        // Gives 0 when the view holds nothing or a non-bitmap drawable, so waitFor loops can poll
        // until a particular image has arrived.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : 0;
    }

    /** Picks a photo of the size from the gallery, through the pick screen the photo tap opened. */
    private static void pickPhoto(ProfileActivity profile, int width, int height) throws Exception {
        // The photo tap must already have started the pick screen for a result; taking it here
        // also removes it from the started-activity queue.
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(photo(width, height));
        }
        // A gallery's answer: the picked image's uri, whose _data column is the file.
        Uri picked = Uri.parse("content://com.braratec.test.gallery/images/7");
        // Only what the activity reads is stubbed. moveToFirst always succeeds, only the DATA
        // column has an index (0), and every getString returns the temp file's path.
        shadowOf(profile.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String columnName) {
                return columnName.equals(MediaStore.Images.Media.DATA) ? 0 : -1;
            }

            @Override
            public String getString(int columnIndex) {
                return file.getAbsolutePath();
            }

            @Override
            public void close() {
            }
        });
        // Answers the original pick intent with RESULT_OK and the picked uri, as a gallery would.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The photo is decoded at half size.
        waitFor(() -> shownWidth(profile, R.id.imageViewUser) == width / 2);
    }

    @Test
    public void loadsTheProfileAndLocksAVerifiedOne() {
        // A fresh id is set before openProfile so the seeded record is the one that loads;
        // mobileStatus "1" is what makes the number show as verified.
        userId = "user-" + java.util.UUID.randomUUID();
        ApiServer.User user = api.user(userId);
        user.name = "Asha";
        user.mobile = "9876543210";
        user.address = "1 Main Street";
        user.zipcode = "560001";
        user.mobileStatus = "1";
        user.photo = photo(30, 20);

        ProfileActivity profile = openProfile();
        assertEquals("Response", dialogText(R.id.txtTitle));
        assertEquals("Asha", text(profile, R.id.etName));
        assertEquals("9876543210", text(profile, R.id.etMobile));
        assertEquals("1 Main Street", text(profile, R.id.etAddress));
        assertEquals("560001", text(profile, R.id.etZipCode));
        // Stored photos show at their full width of 30, unlike gallery picks, which show at half
        // size.
        waitFor(() -> shownWidth(profile, R.id.imageViewUser) == 30);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.layoutKYC).getVisibility());
        assertEquals("Updated", text(profile, R.id.txtUpdate));
        assertEquals("*Verified", text(profile, R.id.txtMobileMessage));
        assertFalse(profile.findViewById(R.id.etName).isEnabled());
        assertTrue(Utils.profileStatus);

        // Locked: the photo stays and KYC gives the warning.
        assertEquals("Profile Already Updated", clickForToast(profile.findViewById(R.id.imageViewUser)));
        click(profile.findViewById(R.id.txtKYC));
        assertEquals("Warning", dialogText(R.id.txtTitle));
        assertEquals("Profile and KYC Already Updated", dialogText(R.id.txtMessage));
        // Neither tap started anything: no pick screen for the photo and no KYC upload.
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void updatesTheProfileOnceEveryFieldAndThePhotoAreThere() throws Exception {
        // Granted up front, so the photo tap goes straight to the gallery pick that pickPhoto
        // expects.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ProfileActivity profile = openProfile();
        View update = profile.findViewById(R.id.txtUpdate);
        // The fields are checked in the order name, mobile, address, zipcode, photo, and each tap
        // reports the first one still empty, so filling them one by one walks through every
        // message.
        assertEquals("Please Enter the Name", clickForToast(update));
        type(profile, R.id.etName, "Ravi");
        assertEquals("Please Enter the Mobile Number", clickForToast(update));
        type(profile, R.id.etMobile, "9123456780");
        assertEquals("Please Enter the Address", clickForToast(update));
        type(profile, R.id.etAddress, "2 Hill Road");
        assertEquals("Please Enter the Zipcode", clickForToast(update));
        type(profile, R.id.etZipCode, "400001");
        assertEquals("Please upload the Profile Photo", clickForToast(update));

        click(profile.findViewById(R.id.imageViewUser));
        // A 40x40 photo, so pickPhoto waits until it shows 20 pixels wide.
        pickPhoto(profile, 40, 40);
        click(update);
        assertEquals("Profile updated", dialogText(R.id.txtMessage));
        ApiServer.User user = api.user(userId);
        assertEquals("Ravi", user.name);
        assertEquals("9123456780", user.mobile);
        assertEquals("2 Hill Road", user.address);
        assertEquals("400001", user.zipcode);
        // A newly saved number is stored unverified, so mobileStatus is "0".
        assertEquals("0", user.mobileStatus);
        assertNotNull(user.photo);
        // The saved name is also copied into the shared Utils state.
        assertEquals("Ravi", Utils.userName);
    }

    @Test
    public void photoTapAsksForStorageAndOpensSettingsWhenRefusedForGood() {
        ProfileActivity profile = openProfile();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE};

        // Refused once: nothing opens.
        click(profile.findViewById(R.id.imageViewUser));
        // Without the permission, the tap requests READ_EXTERNAL_STORAGE instead of opening the
        // gallery.
        assertEquals(storage[0], shadowOf(profile).getLastRequestedPermission().requestedPermissions[0]);
        // Drains anything started so far, so the null check below sees only what the refusal
        // itself starts.
        shadowOf(profile).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(storage[0], true);
        // -1 is PERMISSION_DENIED. While a rationale can still be shown, the refusal opens
        // nothing.
        profile.onRequestPermissionsResult(shadowOf(profile).getLastRequestedPermission().requestCode, storage, new int[]{-1});
        assertNull(shadowOf(profile).getNextStartedActivity());

        // Refused for good: the app's settings screen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(storage[0], false);
        click(profile.findViewById(R.id.imageViewUser));
        shadowOf(profile).getNextStartedActivity();
        // The same denial with no rationale to show sends the user to this package's app-details
        // settings.
        profile.onRequestPermissionsResult(shadowOf(profile).getLastRequestedPermission().requestCode, storage, new int[]{-1});
        Intent settings = shadowOf(profile).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.braratec", settings.getData().toString());
    }

    @Test
    public void verifiesTheMobileNumberWithTheOtp() {
        // Granted before the screen opens, so the OTP flow runs with SMS access.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        ProfileActivity profile = openProfile();
        View verify = profile.findViewById(R.id.txtMobileMessage);
        assertEquals("*Click here to verify now", text(profile, R.id.txtMobileMessage));
        // An empty number and a five-digit number are rejected with different toasts before any
        // OTP is requested.
        assertEquals("Please enter the mobile number.", clickForToast(verify));
        type(profile, R.id.etMobile, "98765");
        assertEquals("Please enter the valid mobile number.", clickForToast(verify));
        type(profile, R.id.etName, "Meera");
        type(profile, R.id.etMobile, "9876501234");

        // Cancel closes the OTP dialog.
        click(verify);
        // etOTP is a static field that the OTP dialog fills in; the test waits until it is set and
        // on screen.
        waitFor(() -> ProfileActivity.etOTP != null && ProfileActivity.etOTP.isShown());
        Dialog otpDialog = ShadowDialog.getLatestDialog();
        click(otpDialog.findViewById(R.id.txtCancel));
        assertFalse(otpDialog.isShowing());

        // Cleared before each new request, so the wait below sees the new dialog's field and not
        // the one left by the cancelled dialog.
        ProfileActivity.etOTP = null;
        click(verify);
        waitFor(() -> ProfileActivity.etOTP != null && ProfileActivity.etOTP.isShown());
        otpDialog = ShadowDialog.getLatestDialog();
        assertEquals("Please Enter the OTP", clickForToast(otpDialog.findViewById(R.id.txtSubmit)));
        // The OTP reaches the phone alone, and the server checks what the user types.
        String otp = api.user(userId).otp;
        // Types six digits that differ from the stored OTP: 111111 when it is 000000, otherwise
        // 000000. No submit tap follows, yet the dialog closes, so entering the code alone starts
        // the server check.
        ProfileActivity.etOTP.setText(otp.equals("000000") ? "111111" : "000000");
        assertFalse(otpDialog.isShowing());
        assertEquals("OTP Do Not Match", dialogText(R.id.txtMessage));
        assertEquals("*Click here to verify now", text(profile, R.id.txtMobileMessage));
        // After a mismatch the number stays unverified on the server.
        assertEquals("0", api.user(userId).mobileStatus);

        ProfileActivity.etOTP = null;
        click(verify);
        waitFor(() -> ProfileActivity.etOTP != null && ProfileActivity.etOTP.isShown());
        ProfileActivity.etOTP.setText(api.user(userId).otp);
        // The right code verifies the number and also saves the name typed earlier, leaving
        // mobileStatus at "1".
        assertEquals("Profile updated and locked", dialogText(R.id.txtMessage));
        assertEquals("*Verified", text(profile, R.id.txtMobileMessage));
        assertEquals("1", api.user(userId).mobileStatus);
        assertEquals("Meera", api.user(userId).name);
    }

    @Test
    public void kycOpensUploadKycWithTheDocuments() {
        // The two KYC images have widths 33 and 35, so each view can be matched to its document.
        userId = "user-" + java.util.UUID.randomUUID();
        ApiServer.User user = api.user(userId);
        user.name = "Kiran";
        user.kyc1 = photo(33, 10);
        user.kyc2 = photo(35, 10);
        ProfileActivity profile = openProfile();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.layoutKYC).getVisibility());

        UploadKYC kyc = open(profile, R.id.txtKYC, UploadKYC.class);
        assertEquals("KYC", text(kyc, R.id.txtName));
        // Opening UploadKYC finishes the profile screen.
        assertTrue(profile.isFinishing());
        // Picasso hands on the loaded images in batches a moment apart, so the clock moves meanwhile.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return shownWidth(kyc, R.id.imageViewKYC1) == 33 && shownWidth(kyc, R.id.imageViewKYC2) == 35;
        });
    }

    @Test
    public void showsFailAndMalformedReplies() {
        // An empty user id gets a fail reply, and its message is shown in a dialog titled
        // Response.
        userId = "";
        openProfile();
        assertEquals("Response", dialogText(R.id.txtTitle));
        assertEquals("Please sign in again.", dialogText(R.id.txtMessage));

        userId = null;
        // The next reply arrives cut short, so the internet error dialog is shown and the KYC
        // layout stays hidden.
        api.truncateNextReply = true;
        ProfileActivity profile = openProfile();
        assertEquals(Utils.internetErrorTitle, dialogText(R.id.txtTitle));
        assertEquals(View.GONE, profile.findViewById(R.id.layoutKYC).getVisibility());
    }
}
