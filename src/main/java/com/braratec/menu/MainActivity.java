package com.braratec.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.braratec.R;
import com.braratec.Utils;
import com.braratec.profile.ProfileActivity;
import com.braratec.task.TaskActivity;
import com.braratec.task.TaskActivityNew;
import com.braratec.wallet.WalletFragment;

import org.json.JSONArray;

import java.util.Arrays;

/**
 * The start: sets up what the screens read from Utils, shows the balance in the toolbar and opens
 * each screen from its menu, the wallet inside this activity.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The open menu entry: 0 home, 1 Today's Task, 2 Tasks, 3 Profile, 4 Wallet.
     */
    public static int selectedItem = 0;
    public static boolean isTaskCompleted = false;
    private static TextView txtBalance;

    public static void setActionBarBalance(Context context) {
        if (txtBalance != null) {
            txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
            txtBalance.setText(context.getString(R.string.rupee_symbol) + " " + Utils.balance);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The user id comes with the launching intent, as a sign-in hands it on; never null,
        // since Volley refuses a null field.
        String userId = getIntent().getStringExtra("user_id");
        Utils.userId = userId == null ? "" : userId;

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        Utils.screenWidth = displayMetrics.widthPixels;
        Utils.screenHeight = displayMetrics.heightPixels;
        Utils.textBoxSize = displayMetrics.heightPixels / 12;
        Utils.font = Typeface.SANS_SERIF;
        Utils.bannerIds = new JSONArray(Arrays.asList(getResources().getStringArray(R.array.banner_ids)));
        Utils.fullScreenIds = new JSONArray(Arrays.asList(getResources().getStringArray(R.array.full_screen_ids)));
        Utils.videoIds = new JSONArray(Arrays.asList(getResources().getStringArray(R.array.video_ids)));

        txtBalance = (TextView) findViewById(R.id.txtBalance);
        setActionBarBalance(this);

        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.NORMAL);
        txtName.setText(getString(R.string.app_name));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        initMenu(R.id.txtMenuTask, 1, TaskActivity.class);
        initMenu(R.id.txtMenuTasks, 2, TaskActivityNew.class);
        initMenu(R.id.txtMenuProfile, 3, ProfileActivity.class);

        TextView txtMenuWallet = (TextView) findViewById(R.id.txtMenuWallet);
        txtMenuWallet.setTypeface(Utils.font, Typeface.BOLD);
        txtMenuWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem = 4;
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.content, new WalletFragment())
                        .addToBackStack(null)
                        .commit();
            }
        });
    }

    private void initMenu(int id, final int index, final Class<?> screen) {
        TextView txtMenu = (TextView) findViewById(id);
        txtMenu.setTypeface(Utils.font, Typeface.BOLD);
        txtMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem = index;
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from a screen of its own, the home menu is the open entry again.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            selectedItem = 0;
        }
        setActionBarBalance(this);
    }
}
