package com.braratec.profile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.braratec.R;
import com.braratec.Utils;
import com.squareup.picasso.Picasso;

/**
 * Shows the two KYC documents handed in the "kyc_1" and "kyc_2" extras, the placeholder where
 * one is missing.
 */
public class UploadKYC extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_kyc);

        Utils.setToolbar(this, "KYC");

        showDocument((ImageView) findViewById(R.id.imageViewKYC1), getIntent().getStringExtra("kyc_1"));
        showDocument((ImageView) findViewById(R.id.imageViewKYC2), getIntent().getStringExtra("kyc_2"));
    }

    private void showDocument(ImageView imageView, String url) {
        if (url != null && !url.equals("")) {
            Picasso.with(this).load(url.replace(" ", "%20")).error(R.drawable.ic_profile).into(imageView);
        }
    }
}
