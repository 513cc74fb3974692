/*
 * Screen shown before binding a lock: the user can pick one of their own gateways, add a new one,
 * or go on without one. initView fills gwDevice with the current user's gateways from
 * RunStatus.userInfo.devices. Their count sets the prompt texts and the flags that decide which
 * button opens the gateway list. gwList and switchUpDate replace the prompt with up to three radio
 * rows and disable gateways that already hold three or more bound locks. onCheckedChanged stores
 * the picked address in gwAddr, which the OK button passes to BindTipsActivity; without an
 * address, a dialog offers binding without a gateway, gated by canAddLock.
 */
package com.common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.R;
import com.common.activity.bluetoothlock.BindTipsActivity;
import com.common.activity.gw.GuideGatewayActivity;
import com.common.bean.UserDevice;
import com.common.config.ConstantValue;
import com.common.config.RunStatus;
import com.common.utils.DialogUtils;

import java.util.ArrayList;

/**
 * Acts as its own click listener and checked-change listener; initView registers it on the
 * buttons, the skip area and all three radio buttons.
 */
public class GateWayChoiceAdditionActivity extends BaseActivity implements View.OnClickListener,RadioButton.OnCheckedChangeListener {

    private static final String TAG = "GateWayChoiceAdditionActivity";

    // 布局
    private RelativeLayout additionChoiceRl = null;//选择界面
    private RelativeLayout skipRl = null;//禁用选择
    private Button additionBtn = null;//添加
    private Button skipExistingBtn = null;//跳过已有
    private Button backBtn = null;//返回
    private RelativeLayout listvRl = null;//列表
    private RelativeLayout rbtnGw1Rl = null;
    private TextView gw1Tv = null;
    private RadioButton gw1Rbtn = null;//1个
    private RelativeLayout rbtnGw2Rl = null;//2个
    private TextView gw2Tv = null;
    private RadioButton gw2Rbtn = null;
    private RelativeLayout rbtnGw3Rl = null;//3个
    private RadioButton gw3Rbtn = null;
    private TextView gw3Tv = null;
    private RelativeLayout okRl = null;//选定
    private Button okBtn = null;//下一步
    private ImageView bindGwImage = null;//网关图
    private TextView tips1Tv = null;
    private TextView tips2Tv = null;

    private RelativeLayout tipsRl = null;
    private RelativeLayout lockTipsRl = null;

    /**
     * Number of gateways the current user owns, set once in initView; it picks the prompt branch
     * and how many rows switchUpDate shows.
     */
    private int gwCount = 0;//网关数量
    /**
     * When true, the add button opens the gateway list instead of GuideGatewayActivity; set only
     * when exactly three gateways exist.
     */
    private boolean isGwChoice1 = false;
    /**
     * When true, the skip-existing button opens the gateway list instead of the skip dialog; set
     * when the count is above zero and not three.
     */
    private boolean isGwChoice2 = false;
    /**
     * Gateways in device-list order; indexes 0, 1 and 2 map to rows 1, 2 and 3.
     */
    private ArrayList<UserDevice> gwDevice = null;
    /**
     * Address of the checked row; null when nothing is checked or the checked row's gateway is
     * full.
     */
    private String gwAddr = null;
    /**
     * Each isGwNoClick flag is true when that row's gateway already has three or more locks bound;
     * switchUpDate sets them and onCheckedChanged reads them.
     */
    private boolean isGwNoClick1 = false;
    private boolean isGwNoClick2 = false;
    private boolean isGwNoClick3 = false;
    /**
     * Last dialog created; dismissed in onDestroy.
     */
    private Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_choice_addition);
        initView();
    }

    private void initView(){
        additionChoiceRl = findViewById(R.id.rl_addition_choice);//选择界面
        skipRl = findViewById(R.id.rl_skip);//禁用选择
        additionBtn = findViewById(R.id.btn_addition);//添加
        skipExistingBtn = findViewById(R.id.btn_skip_existing);//跳过已有
        backBtn = findViewById(R.id.btn_back);//返回

        rbtnGw1Rl = findViewById(R.id.rl_rbtn_gw_1);//1个
        rbtnGw2Rl = findViewById(R.id.rl_rbtn_gw_2);//2个
        rbtnGw3Rl = findViewById(R.id.rl_rbtn_gw_3);//3个
        gw1Tv = findViewById(R.id.tv_gw_1);
        gw2Tv = findViewById(R.id.tv_gw_2);
        gw3Tv = findViewById(R.id.tv_gw_3);
        gw1Rbtn = findViewById(R.id.rbtn_gw_1);
        gw2Rbtn = findViewById(R.id.rbtn_gw_2);
        gw3Rbtn = findViewById(R.id.rbtn_gw_3);
        okRl = findViewById(R.id.rl_ok);//选定
        okBtn = findViewById(R.id.btn_ok);//下一步
        listvRl = findViewById(R.id.rl_listv);//列表

        bindGwImage = findViewById(R.id.image_bind_gw);//网关图
        tipsRl = findViewById(R.id.rl_tips);
        tips1Tv = findViewById(R.id.tv_tips_1);
        tips2Tv = findViewById(R.id.tv_tips_2);

        lockTipsRl = findViewById(R.id.rl_lock_tips);
        //网关图显示
        setImageWH(bindGwImage);

        // The list must exist and be empty before isGwExisting runs, because that method only
        // appends to it.
        if (gwDevice != null && gwDevice.size() > 0){
            gwDevice.clear();
            gwDevice = null;
        }
        gwDevice = new ArrayList<>();

        // For example, two owned gateways give 2, so the last branch runs: the skip button reads
        // as "use existing" and opens the list.
        gwCount = isGwExisting();
        if(gwCount<=0){
            tips1Tv.setText(getString(R.string.geteway_whether_before_add));
            tips2Tv.setVisibility(View.GONE);
            additionBtn.setText(getString(R.string.ipc_add));
            skipExistingBtn.setText(getString(R.string.jump));
            skipRl.setVisibility(View.GONE);
            isGwChoice1 = false;
            isGwChoice2 = false;
        }else if(gwCount==3){
            tips1Tv.setText(getString(R.string.no_add_new_gw));
            tips2Tv.setText(getString(R.string.no_add_limit_gw));
            additionBtn.setText(getString(R.string.use_existing_gw));
            skipExistingBtn.setText(getString(R.string.jump));
            skipRl.setVisibility(View.GONE);
            isGwChoice1 = true;
            isGwChoice2 = false;
        }else{
            String s = getString(R.string.gateway_currently_add)+"\n"+getString(R.string.whether_add_new_gw);
            tips1Tv.setText(s);
            tips2Tv.setVisibility(View.GONE);
            additionBtn.setText(getString(R.string.add_new_gw));
            skipExistingBtn.setText(getString(R.string.use_existing_gw));
            skipRl.setVisibility(View.VISIBLE);
            isGwChoice1 = false;
            isGwChoice2 = true;
        }

        skipRl.setOnClickListener(this);
        //添加
        additionBtn.setOnClickListener(this);
        //跳过已有
        skipExistingBtn.setOnClickListener(this);
        //返回
        backBtn.setOnClickListener(this);
        //下一步
        okBtn.setOnClickListener(this);

        // Listeners are set before any row can be checked, so the setChecked calls in switchUpDate
        // already update gwAddr.
        gw1Rbtn.setOnCheckedChangeListener(this);
        gw2Rbtn.setOnCheckedChangeListener(this);
        gw3Rbtn.setOnCheckedChangeListener(this);
    }

    /**
     * Both i and j1 come out as min(w, h/2), so the side is m - (m/4)*2 with integer division. On
     * a 1080x1920 screen, m = 960 and the side is 960 - 480 = 480; with m = 1001 it is 1001 - 500
     * = 501. Width and height get the same value, so the image is square.
     */
    private void setImageWH(ImageView view){
        //设备显示区域
        Display display1 = getWindowManager().getDefaultDisplay();
        Point size1 = new Point();
        display1.getSize(size1);
        int w = size1.x;
        int h = size1.y;
        int i =0;
        if(w>=(h/2)){
            i = (h/2);
        }else{
            i = w;
        }

        int j1;
        if(w<(h/2)){
            j1 = w;
        }else{
            j1 = h/2;
        }

        int imageWidth = i-j1/4*2;
        int imageHeight  = h/2/2;

        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) view.getLayoutParams();
        param.width = imageWidth;
        param.height = imageWidth;
        view.setLayoutParams(param);
    }

    @Override
    protected void onDestroy(){
        // Clears the list and dismisses any open dialog before the base teardown, so no dialog
        // window outlives the activity.
        if (gwDevice != null && gwDevice.size() > 0){
            gwDevice.clear();
            gwDevice = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onRestart(){
        super.onRestart();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            //添加
            case R.id.btn_addition:
                // isGwChoice1 is only set with three gateways; otherwise this button starts the
                // new-gateway guide and closes this screen.
                if (isGwChoice1){
                    gwList();
                }else{
                    Intent intent = new Intent(GateWayChoiceAdditionActivity.this,GuideGatewayActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
            //跳过已有
            case R.id.btn_skip_existing:
                // With one, two or more than three gateways, this button opens the list; with
                // none, it asks whether to skip the gateway.
                if (isGwChoice2){
                    gwList();
                }else{
                    showSkipGatewayDialog();
                }
                break;
            //禁用选择
            case R.id.rl_skip:
                showSkipGatewayDialog();
                break;
            //返回
            case R.id.btn_back:
                finish();
                break;
            //下一步
            case R.id.btn_ok:
                // gwAddr stays null if no row is checked or the checked row is full; then the
                // dialog offers to bind without a gateway or to add a new one.
                if(gwAddr!=null && gwAddr.length()>0){
                    Intent intent = new Intent(this, BindTipsActivity.class);
                    intent.putExtra("gwAddr",gwAddr);
                    startActivity(intent);
                    finish();
                }else{
                    gwReachedMaximumBindingsDialog();
                }


                break;
        }
    }

    /**
     * gwCount 网关数量
     * */
    private void gwList(){

        // Swaps the prompt panel for the list and the OK button; this step runs before the count
        // check, so OK stays visible even when the list is hidden.
        tipsRl.setVisibility(View.GONE);
        lockTipsRl.setVisibility(View.VISIBLE);
        listvRl.setVisibility(View.VISIBLE);
        additionChoiceRl.setVisibility(View.GONE);
        okRl.setVisibility(View.VISIBLE);

        // Counts 1 to 3 fill that many rows. Any other count hides the list. Since each counted
        // gateway was added to gwDevice, the size checks pass whenever the count is positive.
        switch (gwCount){

            case 1:
                if (gwDevice != null && gwDevice.size() > 0){
                    switchUpDate(1);
                }
                break;
            case 2:
                if (gwDevice != null && gwDevice.size() > 0){
                    switchUpDate(2);
                }
                break;
            case 3:
                if (gwDevice != null && gwDevice.size() > 0){
                    switchUpDate(3);
                }
                break;
            default:
                listvRl.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The parameter shadows the field of the same name. For each shown row, it asks
     * isLockDeviceCount whether the gateway is full. A full row gets a limit suffix, is unchecked,
     * disabled and greyed. Checking a free row fires onCheckedChanged, which sets gwAddr.
     */
    private void switchUpDate(int gwCount){
        switch (gwCount){
            case 1:
                rbtnGw1Rl.setVisibility(View.VISIBLE);
                rbtnGw2Rl.setVisibility(View.GONE);
                rbtnGw3Rl.setVisibility(View.GONE);

                // Index 0 exists because this case is reached only when the user owns one gateway.
                isGwNoClick1 = isLockDeviceCount(gwDevice.get(0).getAddr());

                if(isGwNoClick1){
                    gw1Tv.setText(gwDevice.get(0).getName()+" "+getString(R.string.lock_added_to_limit));
                    gw1Rbtn.setChecked(false);
                    gw1Rbtn.setEnabled(false);
                    rbtnGw1Rl.setBackgroundResource(R.color.line);
                }else{
                    gw1Tv.setText(gwDevice.get(0).getName());
                    // A single free gateway is pre-selected, so OK can proceed without a tap.
                    gw1Rbtn.setChecked(true);
                }

                break;
            case 2:
                rbtnGw1Rl.setVisibility(View.VISIBLE);
                rbtnGw2Rl.setVisibility(View.VISIBLE);
                rbtnGw3Rl.setVisibility(View.GONE);

                isGwNoClick1 = isLockDeviceCount(gwDevice.get(0).getAddr());
                isGwNoClick2 = isLockDeviceCount(gwDevice.get(1).getAddr());

                // When row 1 is full and row 2 is free, row 2 is pre-selected instead; when both
                // are full nothing is checked and gwAddr stays null.
                if(isGwNoClick1){
                    gw1Tv.setText(gwDevice.get(0).getName()+" "+getString(R.string.lock_added_to_limit));
                    gw1Rbtn.setChecked(false);
                    gw1Rbtn.setEnabled(false);
                    rbtnGw1Rl.setBackgroundResource(R.color.line);
                    if (!isGwNoClick2){
                        gw2Rbtn.setChecked(true);
                    }
                }else{
                    gw1Tv.setText(gwDevice.get(0).getName());
                    gw1Rbtn.setChecked(true);
                }

                if(isGwNoClick2){
                    gw2Tv.setText(gwDevice.get(1).getName()+" "+getString(R.string.lock_added_to_limit));
                    gw2Rbtn.setChecked(false);
                    gw2Rbtn.setEnabled(false);
                    rbtnGw2Rl.setBackgroundResource(R.color.line);
                }else{
                    gw2Tv.setText(gwDevice.get(1).getName());
                }

                break;
            case 3:
                rbtnGw1Rl.setVisibility(View.VISIBLE);
                rbtnGw2Rl.setVisibility(View.VISIBLE);
                rbtnGw3Rl.setVisibility(View.VISIBLE);


                isGwNoClick1 = isLockDeviceCount(gwDevice.get(0).getAddr());
                isGwNoClick2 = isLockDeviceCount(gwDevice.get(1).getAddr());
                isGwNoClick3 = isLockDeviceCount(gwDevice.get(2).getAddr());

                // The same pattern as two rows, using the gateway-limit text for the suffix.
                if(isGwNoClick1){
                    gw1Tv.setText(gwDevice.get(0).getName()+" "+getString(R.string.gw_added_to_limit));
                    gw1Rbtn.setChecked(false);
                    gw1Rbtn.setEnabled(false);
                    rbtnGw1Rl.setBackgroundResource(R.color.line);
                    if (!isGwNoClick2){
                        gw2Rbtn.setChecked(true);
                    }
                }else{
                    gw1Tv.setText(gwDevice.get(0).getName());
                    gw1Rbtn.setChecked(true);
                }

                if(isGwNoClick2){
                    gw2Tv.setText(gwDevice.get(1).getName()+" "+getString(R.string.gw_added_to_limit));
                    gw2Rbtn.setChecked(false);
                    gw2Rbtn.setEnabled(false);
                    rbtnGw2Rl.setBackgroundResource(R.color.line);
                    if (!isGwNoClick3){
                        gw3Rbtn.setChecked(true);
                    }
                }else{
                    gw2Tv.setText(gwDevice.get(1).getName());
                }

                if(isGwNoClick3){
                    gw3Tv.setText(gwDevice.get(2).getName()+" "+getString(R.string.gw_added_to_limit));
                    gw3Rbtn.setChecked(false);
                    gw3Rbtn.setEnabled(false);
                    rbtnGw3Rl.setBackgroundResource(R.color.line);
                }else{
                    gw3Tv.setText(gwDevice.get(2).getName());
                }

                break;
            default:

                break;
        }
    }

    //判断是否有网关
    private int isGwExisting(){
        // Counts devices of type TYPE_GW whose master user id equals the current user's id,
        // appending each to gwDevice. An empty device list returns 0 without looping.
        int count = 0;
        if (RunStatus.userInfo.devices.size() > 0){

            for (int i = 0; i < RunStatus.userInfo.devices.size(); i++){
                if (RunStatus.userInfo.devices.get(i).getType() == ConstantValue.TYPE_GW && RunStatus.userInfo.devices.get(i).getMasterUserId() == RunStatus.userInfo.id){
                    gwDevice.add(RunStatus.userInfo.devices.get(i));
                    count++;
                }
            }

            return count;
        }else{
            return 0;
        }
    }

    /**判断网关绑定的锁是否已达到3个
     *isGwAddr gw 地址
     * */
    private boolean isLockDeviceCount(String isGwAddr){

        // The local gwCount shadows the field. It counts every device whose bound gateway serial
        // equals the given address; a null address counts nothing and returns false. For example,
        // three locks bound to one gateway give 3, so the row is disabled.
        int gwCount = 0;
        if (isGwAddr != null){
            for (int i = 0; i < RunStatus.userInfo.devices.size(); i++){
                if (isGwAddr.equals(RunStatus.userInfo.devices.get(i).getBoundGwSn())){
                    gwCount++;
                }
            }
        }

        // The boundary is inclusive: exactly three bound locks already count as full.
        if (gwCount >= 3){
            return true;
        }else {
            return false;
        }
    }

    /**提示网关已经达到最大绑定
     * */
    private void gwReachedMaximumBindingsDialog(){
        // Dismisses a dialog that is still showing before the field is overwritten by the new one.
        Activity activity = this;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
        }
        // The two listeners are passed in the same order as the no and yes labels: the first binds
        // without a gateway, the second starts the new-gateway guide.
        dialog = DialogUtils.get3ButtonDialog(this
                , activity.getString(R.string.tip)
                , activity.getString(R.string.is_no_add_gw_3)
                , activity.getString(R.string.is_no_add_gw_4)
                , activity.getString(R.string.no)
                , activity.getString(R.string.yes)
                , new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {

                        // Binding without a gateway is allowed only while canAddLock holds; no
                        // gwAddr extra is sent in this path.
                        if(canAddLock()){
                            Activity activty = GateWayChoiceAdditionActivity.this;
                            Intent intent = new Intent(activty, BindTipsActivity.class);
                            activty.startActivity(intent);
                            finish();
                        }else{
                            // On refusal the screen stays open and only a toast is shown.
                            showToast(GateWayChoiceAdditionActivity.this,getString(R.string.is_max));
                        }

                    }
                }, new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {
                        // Leaves this screen for the gateway guide, just like the add button does
                        // when isGwChoice1 is false.
                        Intent intent = new Intent(GateWayChoiceAdditionActivity.this,GuideGatewayActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }
    /**跳过网关时的提示对话框
     * */
    private void showSkipGatewayDialog() {
        Activity activity = this;
        // No cancel action is supplied, so that button runs no code here.
        DialogUtils.DialogButtonClickListener canceListener = null;
        DialogUtils.DialogButtonClickListener okListener = new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
                // Same gate as the other dialog: open BindTipsActivity without an address if there
                // is room, otherwise show the max toast.
                if(canAddLock()){
                    Activity activty = GateWayChoiceAdditionActivity.this;
                    Intent intent = new Intent(activty, BindTipsActivity.class);
                    activty.startActivity(intent);
                    finish();
                }else{
                    showToast(GateWayChoiceAdditionActivity.this,getString(R.string.is_max));
                }


            }
        };
        // Overwrites the dialog field so onDestroy dismisses this one.
        dialog = DialogUtils.get3ButtonDialog(activity
                , activity.getString(R.string.tip)
                , activity.getString(R.string.is_no_add_gw_1)
                , activity.getString(R.string.is_no_add_gw_2)
                , activity.getString(R.string.cancel)
                , activity.getString(R.string.ok)
                , canceListener
                , okListener);
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**判断添加的锁是否超过最大数量
     * */
    private boolean canAddLock(){

        // Counts the user's own locks whose bound gateway serial is empty. Three or more refuse a
        // new one; a null device list allows it. For example, two such locks give 2, so the result
        // is true.
        if (RunStatus.userInfo.devices != null){
            int deviceCount = 0;
            for (int i = 0; i < RunStatus.userInfo.devices.size(); i++){
                if(RunStatus.userInfo.devices.get(i).getMasterUserId() == RunStatus.userInfo.id
                        && RunStatus.userInfo.devices.get(i).getType() == ConstantValue.TYPE_LOCK
                        && RunStatus.userInfo.devices.get(i).getBoundGwSn().length() <= 0){
                    deviceCount++;
                }
            }

            if (deviceCount >= 3){
                return false;
            }
        }

        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {

        // Only a newly checked row changes gwAddr; an unchecked row just turns its text back to
        // black.
        if (isChecked){
            switch (view.getId()){
                case R.id.rbtn_gw_1:
                    // A full row never supplies an address, so picking it, if reachable, leaves
                    // gwAddr null and OK opens the dialog.
                    if(!isGwNoClick1){
                        gwAddr = gwDevice.get(0).getAddr();
                    }else{
                        gwAddr = null;
                    }
                    break;
                case R.id.rbtn_gw_2:
                    if(!isGwNoClick2){
                        gwAddr = gwDevice.get(1).getAddr();
                    }else{
                        gwAddr = null;
                    }

                    break;
                case R.id.rbtn_gw_3:
                    if(!isGwNoClick3){
                        gwAddr = gwDevice.get(2).getAddr();
                    }else{
                        gwAddr = null;
                    }
                    break;
            }
            // Unchecks the other rows; each of those calls re-enters this method with isChecked
            // false and only recolors text, so gwAddr keeps the value set above.
            disableOthers(view.getId());
            view.setTextColor(getResources().getColor(R.color.colorPrimary));
        }else{
            view.setTextColor(Color.BLACK);
        }
    }

    /**
     * Keeps at most one of the three buttons checked by unchecking every other one that is
     * checked; the id of the button just checked is left alone.
     */
    private void disableOthers(int i){
        if(R.id.rbtn_gw_1 != i && gw1Rbtn.isChecked()){
            gw1Rbtn.setChecked(false);
        }
        if(R.id.rbtn_gw_2 != i && gw2Rbtn.isChecked()){
            gw2Rbtn.setChecked(false);
        }
        if(R.id.rbtn_gw_3 != i && gw3Rbtn.isChecked()){
            gw3Rbtn.setChecked(false);
        }
    }
}
