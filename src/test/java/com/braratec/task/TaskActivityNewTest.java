/*
 * Tests the tasks screen reached from the menu's Tasks entry. It covers the statistics loaded on
 * open, how the impression, install and video tasks count a success or a fail, the panel chosen by
 * launch extras, and fail and truncated replies. Impression and install tasks go through runTask,
 * which builds the ViewTaskActivity that the tap started, lets a callback act on it, feeds its
 * result back to the tasks screen and waits for the server. Starting from a balance of 50, the
 * asserted numbers show a done impression adding 5 (55) and a counted install adding 20 (70).
 */
package com.braratec.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.braratec.AppTest;
import com.braratec.R;
import com.braratec.Utils;
import com.braratec.menu.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskActivityNewTest extends AppTest {

    private TaskActivityNew openTasks() {
        TaskActivityNew tasks = open(startApp(), R.id.txtMenuTasks, TaskActivityNew.class);
        // Waits for the statistics request that opening the screen sends.
        waitForReplies();
        return tasks;
    }

    /** Taps the task, lets the person act on the task screen, and hands its result back. */
    private static void runTask(TaskActivityNew tasks, int taskViewId, Consumer<ViewTaskActivity> person) {
        click(tasks.findViewById(taskViewId));
        ShadowActivity.IntentForResult started = shadowOf(tasks).getNextStartedActivityForResult();
        // Built from the exact intent the tasks screen sent, so the task screen gets the same
        // extras.
        ViewTaskActivity viewTask = Robolectric.buildActivity(ViewTaskActivity.class, started.intent).setup().get();
        person.accept(viewTask);
        // Every callback must end the task screen before its result is handed back.
        assertTrue(viewTask.isFinishing());
        // Delivers the result code and intent that the task screen set, as if it had returned
        // normally; waitForReplies then lets the resulting server update land.
        shadowOf(tasks).receiveResult(started.intent, shadowOf(viewTask).getResultCode(), shadowOf(viewTask).getResultIntent());
        waitForReplies();
    }

    /**
     * The two common outcomes: tapping Done, and leaving with the back key, which the impression
     * task counts as a fail.
     */
    private static final Consumer<ViewTaskActivity> DONE = viewTask -> click(viewTask.findViewById(R.id.txtDone));
    private static final Consumer<ViewTaskActivity> BACK = Activity::onBackPressed;

    @Test
    public void showsTheStatistics() {
        TaskActivityNew tasks = openTasks();
        assertEquals("Task", text(tasks, R.id.txtName));
        assertEquals("Total\n0", text(tasks, R.id.txtTotalImpression));
        assertEquals("Fail\n0", text(tasks, R.id.txtFailVideo));
        // A fresh user's balance is 50.
        assertEquals("50", text(tasks, R.id.txtBalance));
        assertEquals(View.VISIBLE, tasks.findViewById(R.id.layoutInstall).getVisibility());
        assertEquals("Pick a task: each one done adds to your balance.", dialogText(R.id.txtMessage));
    }

    @Test
    public void impressionTaskCountsDoneAndBackedOut() {
        TaskActivityNew tasks = openTasks();
        runTask(tasks, R.id.txtImpression, DONE);
        assertEquals("Success\n1", text(tasks, R.id.txtSuccessImpression));
        assertEquals("55", text(tasks, R.id.txtBalance));

        runTask(tasks, R.id.txtImpression, BACK);
        assertEquals("Fail\n1", text(tasks, R.id.txtFailImpression));
        // The total counts both runs, the done one and the backed-out one.
        assertEquals("Total\n2", text(tasks, R.id.txtTotalImpression));
    }

    @Test
    public void installTaskCountsOnlyAnAppInstalledMeanwhile() {
        TaskActivityNew tasks = openTasks();
        runTask(tasks, R.id.txtInstall, viewTask -> {
            // A package-added broadcast while the task screen is open is what makes an install
            // count. The wait makes sure the server has recorded the success before Done is
            // tapped.
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
            waitFor(() -> api.user(userId).successInstall == 1);
            click(viewTask.findViewById(R.id.txtDone));
        });
        assertEquals("Success\n1", text(tasks, R.id.txtSuccessInstall));
        assertEquals("70", text(tasks, R.id.txtBalance));

        // Done with no install in between counts as a fail and leaves the success count at 1.
        runTask(tasks, R.id.txtInstall, DONE);
        assertEquals("Fail\n1", text(tasks, R.id.txtFailInstall));
        assertEquals("Success\n1", text(tasks, R.id.txtSuccessInstall));
    }

    @Test
    public void videoTaskCountsARewardedVideoAndOneClosedEarly() {
        TaskActivityNew tasks = openTasks();
        Dialog before = ShadowDialog.getLatestDialog();
        // Two quick taps, with the toast asking the user to wait while the video loads.
        tasks.findViewById(R.id.txtVideo).performClick();
        tasks.findViewById(R.id.txtVideo).performClick();
        assertEquals("Please wait, video will load soon", ShadowToast.getTextOfLatestToast());
        // The dialog shown before the taps is remembered, so only a new one is taken to be the
        // video.
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        Dialog video = ShadowDialog.getLatestDialog();
        assertTrue(video.isShowing());
        // Three seconds of main-looper time let the video run out, which closes its dialog and
        // credits a success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(video.isShowing());
        waitFor(() -> text(tasks, R.id.txtSuccessVideo).equals("Success\n1"));
        assertEquals(1, api.user(userId).successVideo);
        assertEquals("Video watched: 5 added.", dialogText(R.id.txtMessage));

        Dialog message = ShadowDialog.getLatestDialog();
        message.dismiss();
        tasks.findViewById(R.id.txtVideo).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != message);
        // Backing out of the second video counts a fail and leaves the success count unchanged.
        ShadowDialog.getLatestDialog().onBackPressed();
        waitFor(() -> text(tasks, R.id.txtFailVideo).equals("Fail\n1"));
        assertEquals(1, api.user(userId).failVideo);
        assertEquals("Success\n1", text(tasks, R.id.txtSuccessVideo));
    }

    @Test
    public void extrasChooseThePanel() {
        startApp();
        // The extras name the screen and choose the install task, so only the install panel is
        // visible.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskActivityNew.class)
                .putExtra("name", "Install").putExtra("task", "install");
        TaskActivityNew tasks = Robolectric.buildActivity(TaskActivityNew.class, intent).setup().get();
        waitForReplies();
        assertEquals("Install", text(tasks, R.id.txtName));
        assertEquals(View.VISIBLE, tasks.findViewById(R.id.layoutInstall).getVisibility());
        assertEquals(View.GONE, tasks.findViewById(R.id.layoutImpression).getVisibility());
        assertEquals(View.GONE, tasks.findViewById(R.id.layoutVideo).getVisibility());
    }

    @Test
    public void showsFailAndMalformedReplies() {
        // An empty user id shows the fail message and leaves the statistics blank.
        TaskActivityNew tasks = open(startApp(""), R.id.txtMenuTasks, TaskActivityNew.class);
        assertEquals("Please sign in again.", dialogText(R.id.txtMessage));
        assertEquals("", text(tasks, R.id.txtTotalImpression));

        // A truncated reply gives the internet error title on this screen.
        api.truncateNextReply = true;
        openTasks();
        assertEquals(Utils.internetErrorTitle, dialogText(R.id.txtTitle));
    }
}
