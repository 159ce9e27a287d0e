package com.braratec.task;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braratec.ApplicationInstallBroadcastReceiver;
import com.braratec.R;
import com.braratec.Utils;

/**
 * Shows the ad of the task named by the "type" extra and hands the type back in the "task" extra:
 * Done as RESULT_OK, Back as RESULT_CANCELED. While an install task is open, an app installed
 * meanwhile counts for it.
 */
public class ViewTaskActivity extends AppCompatActivity {

    private String type = "";
    private ApplicationInstallBroadcastReceiver installReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_task);

        if (getIntent().getStringExtra("type") != null) {
            type = getIntent().getStringExtra("type");
        }

        Utils.setToolbar(this, type.equals("install") ? "Install" : "Impression");

        TextView txtNote = (TextView) findViewById(R.id.txtNote);
        txtNote.setTypeface(Utils.font, Typeface.NORMAL);
        if (type.equals("install")) {
            txtNote.setText("Click the ad below, install the app it shows, then tap Done.");
            // Each install task counts only an install made while it is open.
            ApplicationInstallBroadcastReceiver.isSuccessfulInstall = false;
            installReceiver = new ApplicationInstallBroadcastReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            registerReceiver(installReceiver, filter);
        } else {
            txtNote.setText("Look at the ad below, then tap Done.");
        }

        Utils.ShowAds((LinearLayout) findViewById(R.id.adView), this, 0);

        TextView txtDone = (TextView) findViewById(R.id.txtDone);
        txtDone.setTypeface(Utils.font, Typeface.BOLD);
        txtDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTask(RESULT_OK);
            }
        });
    }

    @Override
    public void onBackPressed() {
        finishTask(RESULT_CANCELED);
    }

    private void finishTask(int resultCode) {
        Intent data = new Intent();
        data.putExtra("task", type);
        setResult(resultCode, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (installReceiver != null) {
            unregisterReceiver(installReceiver);
        }
        super.onDestroy();
    }
}
