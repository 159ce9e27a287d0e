/*
 * Drives the main menu end to end under Robolectric. It starts the app through the shared AppTest
 * base and checks the user id, banner ids and starting balance that were loaded. It then taps each
 * menu entry and checks which activity or fragment opens and the MainActivity.selectedItem value
 * that tap leaves behind. Last, it closes every opened screen and the main one and compares the
 * number of registered screen receivers with the number taken before any screen opened.
 */
package com.braratec.menu;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.braratec.AppTest;
import com.braratec.R;
import com.braratec.Utils;
import com.braratec.profile.ProfileActivity;
import com.braratec.task.TaskActivity;
import com.braratec.task.TaskActivityNew;
import com.braratec.wallet.WalletFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void startsWithItsMenuAndOpensEachScreen() throws Exception {
        MainActivity main = startApp();
        // Counted before any screen opens, so the final comparison shows that opening and closing
        // the three screens left no receivers registered.
        long receivers = screenReceivers();
        assertEquals(userId, Utils.userId);
        assertEquals("banner-4", Utils.bannerIds.getString(4));
        assertEquals("₹ 0", text(main, R.id.txtBalance));

        Activity task = open(main, R.id.txtMenuTask, TaskActivity.class);
        assertEquals(1, MainActivity.selectedItem);
        Activity tasks = open(main, R.id.txtMenuTasks, TaskActivityNew.class);
        assertEquals(2, MainActivity.selectedItem);
        Activity profile = open(main, R.id.txtMenuProfile, ProfileActivity.class);
        assertEquals(3, MainActivity.selectedItem);

        click(main.findViewById(R.id.txtMenuWallet));
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(shown instanceof WalletFragment);
        assertEquals(4, MainActivity.selectedItem);

        // Each screen lets go of its screen and home-key receivers when it closes.
        for (Activity screen : new Activity[]{task, tasks, profile}) {
            close(screen);
        }
        main.onBackPressed();
        assertEquals(receivers, screenReceivers());
    }
}
