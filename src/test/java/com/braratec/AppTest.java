package com.braratec;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.braratec.menu.MainActivity;
import com.braratec.stub.ApiServer;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the API stand-in on the port APIConstant points at, the app started as the
 * launcher starts it, and waiting for replies from the network. All run in native graphics, so
 * that they share one sandbox and so one API stand-in.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    protected static ApiServer api;
    protected String userId;
    private final Map<Activity, ActivityController<?>> opened = new HashMap<>();

    @BeforeClass
    public static void startApi() throws Exception {
        if (api == null) {
            api = ApiServer.start(ApiServer.DEFAULT_PORT);
        }
    }

    /** Starts MainActivity with a new user's id, or the one given, as a sign-in hands it on. */
    protected MainActivity startApp() {
        return startApp("user-" + UUID.randomUUID());
    }

    protected MainActivity startApp(String userId) {
        this.userId = userId;
        // A new process: nothing is known of the user yet.
        Utils.balance = "0";
        Utils.profileStatus = false;
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("user_id", userId);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Taps the menu entry and starts the screen that it asked for. */
    protected <T extends Activity> T open(Activity from, int viewId, Class<T> screen) {
        from.findViewById(viewId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(screen.getName())) {
            fail("expected " + screen.getSimpleName() + " to open, got " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.put(controller.get(), controller);
        return controller.get();
    }

    /** Leaves a screen that open started, through to its onDestroy. */
    protected void close(Activity screen) {
        opened.get(screen).pause().stop().destroy();
    }

    /** How many screen and home-key receivers the screens that are not closed hold registered. */
    protected static long screenReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver instanceof ScreenReceiver
                        || wrapper.broadcastReceiver.getClass().getEnclosingClass() == HomeWatcher.class).count();
    }

    /** Runs the main looper until the condition holds, while replies come in on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out");
    }

    /** Waits until no "please wait" dialog shows, that is until every reply has been handled. */
    protected static void waitForReplies() {
        waitFor(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(dialog -> dialog.isShowing() && dialog.findViewById(R.id.txtPleaseWait) != null));
    }

    protected static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** The text of a view of the newest dialog, once a dialog with that view is showing. */
    protected static String dialogText(int viewId) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(viewId)).getText().toString();
    }

    protected static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
