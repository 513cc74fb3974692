/*
 * Fills a text view with the privacy policy string resource and closes the screen when its back
 * button is tapped.
 */
package com.common.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.common.R;

/**
 * Shows the privacy policy text.
 */
public class PrivacyPolicyActivity extends BaseActivity implements View.OnClickListener {
    private Button backBtn = null;
    private TextView privacyTv = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        backBtn = findViewById(R.id.btn_back);
        privacyTv = findViewById(R.id.tv_privacy_policy);
        // The text is a string resource, so Android picks the variant that matches the device
        // configuration, as it does for the layout.
        privacyTv.setText(getString(R.string.privacy_policy_text));
        backBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }
}
