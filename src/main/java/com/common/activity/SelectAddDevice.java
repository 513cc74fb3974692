/*
 * Lets the user choose between adding a smart lock and adding a gateway. The lock button opens
 * GateWayChoiceAdditionActivity directly. The gateway button opens GuideGatewayActivity only while
 * canAddGW allows it, and otherwise shows a limit toast. After navigating, the screen finishes
 * itself, so going back skips it.
 */
package com.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.common.R;
import com.common.activity.gw.GuideGatewayActivity;
import com.common.config.ConstantValue;
import com.common.config.RunStatus;

public class SelectAddDevice extends BaseActivity implements View.OnClickListener {
    private Button backBtn = null;
    private Button lockBtn = null;
    private Button wgBtn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_selectadddevice);

        backBtn = (Button) findViewById(R.id.btn_back);
        lockBtn = (Button) findViewById(R.id.btn_lock);
        wgBtn = (Button) findViewById(R.id.btn_wg);
        backBtn.setOnClickListener(this);
        lockBtn.setOnClickListener(this);
        wgBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_lock:
                startActivity(new Intent(this, GateWayChoiceAdditionActivity.class));
                // The lock path applies no device count check before opening the next screen.
                finish();
                break;
            case R.id.btn_wg:
                if(canAddGW()){
                    startActivity(new Intent(this, GuideGatewayActivity.class));
                    finish();
                }else{
                    showToast(this, getString(R.string.no_add_limit_gw));
                }
                break;
            default:break;
        }
    }

    /**
     * 判断是否可以可以添加智能门锁
     * @return true：可以添加智能门锁，false：不可以添加智能门锁
     */
    private boolean canAddLock() {
        int lockCount = 0;

        if (RunStatus.userInfo.devices != null) {
            for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
                if (RunStatus.userInfo.devices.get(i).getMasterUserId() == RunStatus.userInfo.id
                        && RunStatus.userInfo.devices.get(i).getType() == ConstantValue.TYPE_LOCK
                        && RunStatus.userInfo.devices.get(i).getBoundGwSn() == null
                        && RunStatus.userInfo.devices.get(i).getBoundGwSn().length() <= 0) {
                    lockCount++;
                }
            }

            if (lockCount >= 3) {
                return false;
            }
        }

        return true;
    }

    /**
     * 判断是否可以可以添加智能网关
     * @return true：可以添加智能网关，false：不可以添加智能网关
     */
    private boolean canAddGW() {
        // Counts only gateways whose master user id equals the current user's id, so shared
        // gateways do not count; a null device list allows adding. For example, two owned gateways
        // plus one owned by another user give a count of 2, which returns true.
        int gwCount = 0;

        if (RunStatus.userInfo.devices != null) {
            for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
                if (RunStatus.userInfo.devices.get(i).getMasterUserId() == RunStatus.userInfo.id
                        && RunStatus.userInfo.devices.get(i).getType() == ConstantValue.TYPE_GW) {
                    gwCount++;
                }
            }

            // Three owned gateways is the limit: a count of 3 or more blocks adding.
            if (gwCount >= 3) {
                return false;
            }
        }

        return true;
    }
}
