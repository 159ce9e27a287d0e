/*
 * Stand-in for the phone: starts the API stand-in, launches MainActivity under Robolectric as the
 * launcher would with a user id, opens the menu entry named by -Dscreen (wallet, profile, task,
 * tasks), lets the replies arrive, prints the texts the screen shows and saves a PNG of its window
 * in target/screens/. Not a test; run it by name:
 *   mvn test -Dtest=PhoneDriver -Dscreen=wallet [-Duser=demo]
 */
package com.braratec.stub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braratec.R;
import com.braratec.menu.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.time.Duration;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneDriver {

    @Test
    public void run() throws Exception {
        try {
            ApiServer.start(ApiServer.DEFAULT_PORT);
        } catch (BindException e) {
            System.out.println("Using the API stand-in already on port " + ApiServer.DEFAULT_PORT);
        }
        String screen = System.getProperty("screen", "wallet");
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("user_id", System.getProperty("user", "demo"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        Map<String, Integer> menu = Map.of("wallet", R.id.txtMenuWallet, "profile", R.id.txtMenuProfile,
                "task", R.id.txtMenuTask, "tasks", R.id.txtMenuTasks);
        main.findViewById(menu.get(screen)).performClick();
        Activity shown = main;
        // Robolectric records a started activity without launching it, unlike a phone, so the
        // screen the click opened is built here; when the click started none, the menu itself is
        // printed and saved.
        Intent started = shadowOf(main).getNextStartedActivity();
        if (started != null) {
            shown = (Activity) Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        }
        for (int i = 0; i < 100; i++) {
            // The clock moves with the waiting, so that timed work such as an image's fade-in ends.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }

        System.out.println("== " + screen + " ==");
        print(shown.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==");
            print(dialog.getWindow().getDecorView());
        }

        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + screen + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
