/*
 * Shows whether a phone account and an email are bound, using the values stored in SpUtils, and
 * hides the binding row for each one that has a value. The two binding buttons open
 * UserBindingActivity with "phone_email" set to 0 for phone or 1 for email, under request code
 * 1000. A RESULT_OK reply re-reads the stored values and passes RESULT_OK back to this screen's
 * own caller.
 */
package com.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.R;
import com.common.utils.SpUtils;

public class ModifyUserInfoActivity extends BaseActivity implements View.OnClickListener{

    private final String TAG = ModifyUserInfoActivity.class.getSimpleName();

    private Button backBtn = null;
    private Button phoneUserBtn;
    private LinearLayout phoneUserLt;
    private TextView accTv = null;
    private TextView emailTv = null;
    private Button emailUserBtn;
    private LinearLayout emailUserLt;
    /**
     * Set to 0 for phone or 1 for email just before launching, and only used to fill the
     * "phone_email" extra.
     */
    private int phoneEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_modifyuserinfo);
        initView();

    }

    private void initView() {
        backBtn = findViewById(R.id.btn_back);
        accTv = findViewById(R.id.tv_account);
        emailTv = findViewById(R.id.et_email);
        phoneUserBtn = findViewById(R.id.bt_user_bd_phone);
        emailUserBtn = findViewById(R.id.bt_user_bd_email);
        emailUserLt = findViewById(R.id.user_bd_email);
        phoneUserLt = findViewById(R.id.user_bd_phone);
        backBtn.setOnClickListener(this);
        phoneUserBtn.setOnClickListener(this);
        emailUserBtn.setOnClickListener(this);
        // Runs once here so the first draw already reflects the stored binding.
        updateView();
    }

    private void updateView() {

        // A missing or empty value, or the literal string "null", means unbound. Any other value
        // counts as bound and hides the binding row.
        if(!TextUtils.isEmpty(SpUtils.getAccount(ModifyUserInfoActivity.this)) && !"null".equals(SpUtils.getAccount(ModifyUserInfoActivity.this))){
            accTv.setText(SpUtils.getAccount(ModifyUserInfoActivity.this));
            phoneUserLt.setVisibility(View.GONE);
        }else {
            // Clearing the text matters on a refresh after a result, so a value shown earlier does
            // not stay once the stored one is gone.
            accTv.setText(null);
            phoneUserLt.setVisibility(View.VISIBLE);
        }

        // The email follows the same rule as the account: a stored "null" shows an empty field and
        // keeps the email binding row visible.
        if(!TextUtils.isEmpty(SpUtils.getEmail(ModifyUserInfoActivity.this)) && !"null".equals(SpUtils.getEmail(ModifyUserInfoActivity.this))){
            emailTv.setText(SpUtils.getEmail(ModifyUserInfoActivity.this));
            emailUserLt.setVisibility(View.GONE);
        }else {
            emailTv.setText(null);
            emailUserLt.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply to request 1000 refreshes the view. A cancel or any other request
        // goes to super and leaves the view unchanged.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            updateView();
            // the account tab re-reads the binding on this result
            setResult(RESULT_OK);
        }else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.bt_user_bd_phone:
                Intent intent0 = new Intent(ModifyUserInfoActivity.this, UserBindingActivity.class);
                phoneEmail = 0;
                intent0.putExtra("phone_email", phoneEmail);
                startActivityForResult(intent0,1000);
                break;
            case R.id.bt_user_bd_email:
                Intent intent1 = new Intent(ModifyUserInfoActivity.this, UserBindingActivity.class);
                phoneEmail = 1;
                intent1.putExtra("phone_email", phoneEmail);
                startActivityForResult(intent1,1000);
                break;
        }
    }
}
