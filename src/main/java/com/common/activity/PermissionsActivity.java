/*
 * Shows whether the location, storage and microphone permission groups are fully granted, and lets
 * the user open the system app-details screen to change them. initView binds the views, registers
 * this activity as the click listener, then calls getSettingTvColor. getSettingTvColor checks each
 * group through lacksPermissions and sets that group's label text, color and row clickability.
 * onRestart repeats the refresh, so changes made in system settings show when the user comes back.
 * onClick sends back-button presses to finish and row presses to getAppDetailSettingIntent.
 */
package com.common.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.R;
import com.common.permission.request.CheckPermission;

/**
 * 权限设置页面
 */
public class PermissionsActivity extends BaseActivity
implements View.OnClickListener{
    
    private final String TAG = PermissionsActivity.class.getSimpleName();
    
    private Button backBtn = null;
    private TextView settingsGo1Tv = null;
    private TextView settingsGo2Tv = null;
    private TextView settingsGo3Tv = null;
    private TextView settingsGo4Tv = null;
    private RelativeLayout geographyRl = null;
    private RelativeLayout  storageRl = null;
    private RelativeLayout  cameraRl = null;
    private RelativeLayout microphoneRl = null;
	/**
	 * Permissions checked as one group. The group counts as granted only when none of its entries
	 * is denied, so both location permissions must be held.
	 */
	public String[] geography = new String[]{
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
	};
	public String[] storage = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
	};
    public String[] microphone = new String[]{
            Manifest.permission.RECORD_AUDIO,
    };

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        initView();
        
    }
    
    /**
     * 初始化view
     */
    private void initView(){
        backBtn = (Button)findViewById(R.id.btn_back);
        settingsGo1Tv = (TextView)findViewById(R.id.tv_settings_go_1);
        settingsGo2Tv = (TextView)findViewById(R.id.tv_settings_go_2);
        settingsGo3Tv = (TextView)findViewById(R.id.tv_settings_go_3);
        settingsGo4Tv = (TextView)findViewById(R.id.tv_settings_go_4);
        geographyRl = (RelativeLayout)findViewById(R.id.rl_geography);
        storageRl = (RelativeLayout)findViewById(R.id.rl_storage);
        cameraRl = (RelativeLayout)findViewById(R.id.rl_camera);
        microphoneRl = (RelativeLayout)findViewById(R.id.rl_microphone);
        
        geographyRl.setOnClickListener(this);
        storageRl.setOnClickListener(this);
        cameraRl.setOnClickListener(this);
        microphoneRl.setOnClickListener(this);

        // Listeners are registered before the refresh below because setOnClickListener makes a
        // view clickable again. The refresh can then disable the rows whose permissions are
        // already granted.
        backBtn.setOnClickListener(this);        
        
        //根据权限,设置文字值
        getSettingTvColor();
    
    }  
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Refreshes the labels after the user returns from the system settings screen, where
        // grants may have changed.
        getSettingTvColor();
    }
    
    /**
     * 根据权限设置Tv颜色
     */
    public void getSettingTvColor(){
    	//位置
    	if (lacksPermissions(this, geography)) {
    		// Every permission in the group is granted, so the opened label is shown and the row
    		// stops opening settings.
    		settingsGo1Tv.setText(getString(R.string.opened));
    		settingsGo1Tv.setTextColor(getResources().getColor(R.color.tab_text_color_selector));
    		geographyRl.setClickable(false);
    	} else {
    		// Example: if ACCESS_FINE_LOCATION is denied, the denied list has size 1 and
    		// lacksPermissions returns false. This branch then shows the set-up label and keeps
    		// the row clickable.
    		settingsGo1Tv.setText(getString(R.string.ble_to_set));
    		settingsGo1Tv.setTextColor(getResources().getColor(R.color.tab_text_color_unselector));
    		geographyRl.setClickable(true);
    	}
    	
    	//存储
    	if (lacksPermissions(this, storage)) {
    		settingsGo2Tv.setText(getString(R.string.opened));
    		settingsGo2Tv.setTextColor(getResources().getColor(R.color.tab_text_color_selector));
    		storageRl.setClickable(false);
    	} else {
    		settingsGo2Tv.setText(getString(R.string.ble_to_set));
    		settingsGo2Tv.setTextColor(getResources().getColor(R.color.tab_text_color_unselector));
    		storageRl.setClickable(true);
    	}

        //录音
        if (lacksPermissions(this, microphone)) {
            settingsGo4Tv.setText(getString(R.string.opened));
            settingsGo4Tv.setTextColor(getResources().getColor(R.color.tab_text_color_selector));
            microphoneRl.setClickable(false);
        } else {
            settingsGo4Tv.setText(getString(R.string.ble_to_set));
            settingsGo4Tv.setTextColor(getResources().getColor(R.color.tab_text_color_unselector));
            microphoneRl.setClickable(true);
        }
    }
    /**
     * 跳转到应用详情设置页面
     */
    private void getAppDetailSettingIntent(Context context) {
        Intent localIntent = new Intent();
        // Starts the settings screen in a new task.
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // On API 9 and above, the app-details screen is opened directly with a package URI for
        // this app. On API 8 and below, the settings app's InstalledAppDetails component is
        // targeted, with the package name passed as an extra.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            localIntent.setData(Uri.fromParts("package", getPackageName(), null));
        } else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings","com.android.settings.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }
        startActivity(localIntent);
    }
    
    /**
	 * 判断是否已拥有全部权限（没有被拒绝的权限时返回true）
	 */
	public static boolean lacksPermissions(Context context, String[] permissions) {
		// Returns true only when the denied list is empty, meaning every permission in the array
		// is granted, despite what the name suggests.
		return CheckPermission.checkPermissionDenied(context, permissions).size() == 0;
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            // The location, storage and microphone rows all open the same app-details screen. Any
            // other view id falls to default and does nothing.
            case R.id.rl_geography:
            case R.id.rl_storage:
            case R.id.rl_microphone:
                getAppDetailSettingIntent(this);
                break;
            default:
                break;
        }
    }

}
