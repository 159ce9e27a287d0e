package com.braratec;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braratec.menu.MainActivity;
import com.braratec.profile.ProfileActivity;
import com.braratec.task.TaskActivity;
import com.braratec.task.TaskActivityNew;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends AppTest {

    private static AdView banner(android.app.Activity activity) {
        return (AdView) ((ViewGroup) activity.findViewById(R.id.adView)).getChildAt(0);
    }

    @Test
    public void screensShowTheirBannerUnderTheOverlayUnlessAdsAreClickable() {
        MainActivity main = startApp();
        ProfileActivity profile = open(main, R.id.txtMenuProfile, ProfileActivity.class);
        assertEquals("banner-0", banner(profile).getAdUnitId());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.imageView).getVisibility());

        banner(profile).performClick();
        assertTrue(Utils.isClickedOnFullScreen);
        waitFor(() -> !Utils.isClickedOnFullScreen);

        Utils.isAdsClickable = true;
        try {
            click(main.findViewById(R.id.txtMenuWallet));
            assertEquals("banner-4", banner(main).getAdUnitId());
            assertEquals(View.INVISIBLE, main.findViewById(R.id.imageView).getVisibility());
        } finally {
            Utils.isAdsClickable = false;
        }
    }

    @Test
    public void leavingWithHomeRecentAppsOrScreenOffStopsClicks() {
        MainActivity main = startApp();
        String[] leaving = {"homekey", "recentapps", null};
        for (String reason : leaving) {
            open(main, R.id.txtMenuTasks, TaskActivityNew.class);
            assertTrue(Utils.isClickable);
            Intent intent = reason == null ? new Intent(Intent.ACTION_SCREEN_OFF)
                    : new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason);
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
            waitFor(() -> !Utils.isClickable);
        }
    }

    /** Also when Today's Task, whose captcha reply hands on the full-screen ids, was opened first. */
    @Test
    public void messageOkayShowsTheFullScreenAd() {
        for (boolean todaysTaskFirst : new boolean[]{false, true}) {
            MainActivity main = startApp();
            if (todaysTaskFirst) {
                open(main, R.id.txtMenuTask, TaskActivity.class);
                waitFor(() -> !api.user(userId).captcha.isEmpty());
                waitForReplies();
            }
            Dialog before = ShadowDialog.getLatestDialog();
            open(main, R.id.txtMenuTasks, TaskActivityNew.class);
            waitFor(() -> ShadowDialog.getLatestDialog() != before);
            dialogText(R.id.txtMessage);
            Dialog message = ShadowDialog.getLatestDialog();
            click(message.findViewById(R.id.txtOkay));
            waitFor(() -> ShadowDialog.getLatestDialog() != message);

            Dialog ad = ShadowDialog.getLatestDialog();
            assertFalse(message.isShowing());
            assertTrue(ad.isShowing());
            assertEquals("Ad full-screen-0", ((TextView) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0)).getText());
            assertTrue(Utils.isClickedOnFullScreen);
            ad.dismiss();
            waitFor(() -> !Utils.isClickedOnFullScreen);
        }
    }
}
