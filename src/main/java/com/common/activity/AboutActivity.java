/*
 * Shows the app version from Utils.getVersion with a "v" in front of it, and closes when the back
 * button is tapped.
 */
package com.common.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.common.R;
import com.common.utils.Utils;

/**
 * About the app: its name and version.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {
    private Button backBtn = null;
    private TextView versionTv = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        backBtn = findViewById(R.id.btn_back);
        versionTv = findViewById(R.id.tv_version);
        versionTv.setText("v" + Utils.getVersion(this));
        backBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener, so a click from any other id is
        // ignored.
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }
}
