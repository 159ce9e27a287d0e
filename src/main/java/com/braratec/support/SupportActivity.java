package com.braratec.support;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.braratec.R;
import com.braratec.Utils;

/**
 * Where a blocked user is sent to get in touch: the app's toolbar titled Support, with back.
 */
public class SupportActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        Utils.setToolbar(this, "Support");
    }
}
