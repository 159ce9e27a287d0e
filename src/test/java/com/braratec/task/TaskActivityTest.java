/*
 * Tests the quiz screen opened from the menu's Task entry. It covers answering captchas, checking
 * each answer, the switch to the click task once the day's quizzes are used up, blocking after too
 * many failed tasks, and failed credits. Tests adjust the stub ApiServer record before opening the
 * screen and compare against its constants. answer picks a radio option by letter and moves the
 * clock past the checking delay, while solve answers correctly by reading the server's current
 * captchaAnswer. Finishing CAPTCHAS_PER_IMPRESSION right answers credits 10, taking the balance
 * from 50 to 60.
 */
package com.braratec.task;

import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import com.braratec.AppTest;
import com.braratec.R;
import com.braratec.Utils;
import com.braratec.menu.MainActivity;
import com.braratec.stub.ApiServer;
import com.braratec.support.SupportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskActivityTest extends AppTest {

    private TaskActivity openTask(MainActivity main) {
        TaskActivity task = open(main, R.id.txtMenuTask, TaskActivity.class);
        waitForReplies();
        return task;
    }

    /** Chooses the option of the letter, taps OK and lets the five seconds of checking pass. */
    private static void answer(TaskActivity task, String letter) {
        int[] options = {R.id.rbtnA, R.id.rbtnB, R.id.rbtnC, R.id.rbtnD};
        ((RadioButton) task.findViewById(options["abcd".indexOf(letter)])).setChecked(true);
        click(task.findViewById(R.id.txtOk));
        // The answer is checked only after five seconds of main-looper time, and waitForReplies
        // then waits for the server's verdict.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitForReplies();
    }

    private void solve(TaskActivity task, int captchas) {
        for (int i = 0; i < captchas; i++) {
            // The answer is read again each time because the server puts up a new captcha after an
            // answer.
            answer(task, api.user(userId).captchaAnswer);
        }
    }

    @Test
    public void solvingTheQuizCreditsTheUser() {
        MainActivity main = startApp();
        TaskActivity task = openTask(main);
        assertEquals("Quiz", text(task, R.id.txtName));
        assertEquals(View.VISIBLE, task.findViewById(R.id.layoutCapcha).getVisibility());
        assertTrue(text(task, R.id.txtCount).contains("Total capcha to solve is " + ApiServer.CAPTCHAS_PER_IMPRESSION + " Times."));

        // One short of the target, so the quiz stays open and the count shows the right answers so
        // far.
        solve(task, ApiServer.CAPTCHAS_PER_IMPRESSION - 1);
        assertEquals("Your answer was right.", ShadowToast.getTextOfLatestToast());
        assertEquals("Total " + (ApiServer.CAPTCHAS_PER_IMPRESSION - 1) + " right from " + ApiServer.CAPTCHAS_PER_IMPRESSION,
                text(task, R.id.txtCount));
        solve(task, 1);

        assertTrue(task.isFinishing());
        assertTrue(MainActivity.isTaskCompleted);
        assertEquals("Quiz done: 10 added to your balance.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, api.user(userId).todayImpression);
        // The main screen's balance already shows the credit before the wallet is opened, and
        // still shows 60 after the wallet reloads.
        assertEquals("₹ 60", text(main, R.id.txtBalance));
        click(main.findViewById(R.id.txtMenuWallet));
        waitForReplies();
        assertEquals("10", text(main, R.id.txtYourPoints));
        assertEquals("₹ 60", text(main, R.id.txtBalance));
    }

    @Test
    public void checksEachAnswer() {
        TaskActivity task = openTask(startApp());
        click(task.findViewById(R.id.txtOk));
        assertEquals("Please select at least one answer", ShadowToast.getTextOfLatestToast());

        ApiServer.User user = api.user(userId);
        String right = user.captchaAnswer;
        String shown = user.captcha;
        // Any letter but the right one: "b" when the answer is "a", otherwise "a".
        answer(task, right.equals("a") ? "b" : "a");
        assertEquals("Your answer was wrong. Right answer was: " + right, ShadowToast.getTextOfLatestToast());
        // A wrong answer also brings a new captcha.
        assertNotEquals(shown, user.captcha);

        shown = user.captcha;
        // Reload asks the server for a different captcha without answering.
        click(task.findViewById(R.id.txtReload));
        waitForReplies();
        assertNotEquals(shown, user.captcha);
    }

    @Test
    public void showsTheClickTaskOnceTodaysQuizzesAreDone() {
        MainActivity main = startApp();
        // Set after the app starts but before the screen opens, so this screen loads the click
        // task instead of a quiz.
        api.user(userId).todayImpression = ApiServer.DAILY_IMPRESSIONS;
        TaskActivity task = openTask(main);
        assertEquals("Click", text(task, R.id.txtName));
        assertEquals(View.VISIBLE, task.findViewById(R.id.txtClickNote).getVisibility());
        assertEquals(View.GONE, task.findViewById(R.id.layoutCapcha).getVisibility());
        // The image is hidden but still keeps its space (INVISIBLE, not GONE).
        assertEquals(View.INVISIBLE, task.findViewById(R.id.imageView1).getVisibility());
        assertEquals("Response from Server", dialogText(R.id.txtTitle));
    }

    @Test
    public void blockedUserIsSentToSupport() {
        MainActivity main = startApp();
        // FAILS_TO_BLOCK failed videos are enough to block the user.
        api.user(userId).failVideo = ApiServer.FAILS_TO_BLOCK;
        TaskActivity task = openTask(main);
        assertEquals("You Are Blocked", dialogText(R.id.txtTitle));
        assertTrue(text(task, R.id.txtCount).startsWith("You Are Blocked."));
        assertEquals(View.GONE, task.findViewById(R.id.layoutCapcha).getVisibility());

        click(task.findViewById(R.id.imageView2));
        assertEquals("You Are Blocked", dialogText(R.id.txtTitle));
        assertTrue(dialogText(R.id.txtMessage).startsWith("You failed " + ApiServer.FAILS_TO_BLOCK + " tasks"));

        // Tapping the blocked message opens support and finishes the quiz screen.
        SupportActivity support = open(task, R.id.txtCount, SupportActivity.class);
        assertTrue(task.isFinishing());
        assertEquals("Support", text(support, R.id.txtName));
    }

    @Test
    public void showsAFailedCreditAndAMalformedReply() {
        MainActivity main = startApp();
        ApiServer.User user = api.user(userId);
        user.todayImpression = ApiServer.DAILY_IMPRESSIONS - 1;
        TaskActivity task = openTask(main);
        solve(task, ApiServer.CAPTCHAS_PER_IMPRESSION - 1);
        // Meanwhile the day's last quiz was done elsewhere.
        user.todayImpression = ApiServer.DAILY_IMPRESSIONS;
        solve(task, 1);
        // The last right answer asks for a credit the server now refuses. The title numbers the
        // attempt, and the screen stays open.
        assertEquals("Out Click(1)", dialogText(R.id.txtTitle));
        assertFalse(task.isFinishing());
        // Answering again asks for the credit again.
        solve(task, 1);
        assertEquals("Out Click(2)", dialogText(R.id.txtTitle));

        // A truncated reply gives the exception error title on this screen.
        api.truncateNextReply = true;
        openTask(startApp());
        assertEquals(Utils.exceptionErrorTitle, dialogText(R.id.txtTitle));
    }
}
