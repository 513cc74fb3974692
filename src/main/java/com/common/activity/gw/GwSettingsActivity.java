/*
 * Shows a gateway's settings screen and carries out its removal. On each start it fills in the
 * model, address, version and name. When the gateway is online it also asks the gateway over MQTT
 * for its WiFi name and signal, and retries once after two seconds unless a reply has come in.
 * Deleting first fetches the users the gateway is shared with, then picks one of four removal
 * paths: by whether the current user is the master user, and by whether a home SDK home id is
 * linked to the gateway. Worker threads, SDK callbacks and MQTT callbacks post message codes to
 * MyHandler, which updates the screen, notifies share users and finishes with RESULT_OK on
 * success.
 */
package com.common.activity.gw;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.R;
import com.common.activity.BaseActivity;
import com.common.activity.ShareListActivity;
import com.common.bean.UserDevice;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.mymqtt.MqttManager;
import com.common.mymqtt.MqttUtils;
import com.common.utils.DialogUtils;
import com.common.utils.HttpsUtils;
import com.common.utils.MyLog;
import com.common.utils.Utils;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.MemberBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetMemberListCallback;
import com.tuya.smart.sdk.api.IResultCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the BaseActivity hooks mqttUpdate and mqttRequestTimeout for MQTT traffic, and on
 * RunStatus.userInfo as the shared cache of the user id, device list and home SDK account.
 */
public class GwSettingsActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG="GwSettingsActivity";
	private final int MIN_RSSI=-100;//WIFI信号强度最小值
	private final int MAX_RSSI=-55;//WIFI信号强度最大值

	/**
	 * Message codes handled by MyHandler; failure codes carry an error code in arg1, where -2
	 * marks an empty, unparsable or incomplete server response.
	 */
	private final static int MSG_HTTP_UNBIND_SUC=1;
	private final static int MSG_HTTP_UNBIND_FAIL=2;
	private final static int MSG_WIFI_MODE_SUC=3;
	private final static int MSG_WIFI_MODE_FAIL=4;
	private final static int MSG_UPDATE_WIFIINFO=5;
	private final static int MSG_TUYA_ERROR=6;
	private final static int MSG_SHARE_DEVICE_DELETE_SUC=10;
	private final static int MSG_SHARE_DEVICE_LIST_SUC=11;
    private final static int MSG_SHARE_DEVICE_LIST_FAIL=12;
    /**
     * Posted two seconds after a WiFi query is sent; handling it resends the query once, and a
     * WiFi reply or onStop cancels it.
     */
    private final static int MSG_MQTT_SEND_REQUEST_TIME=13;
	private Button backBtn=null;
	private Button deleteBtn=null;
	private Button wifiBtn=null;
	private RelativeLayout shareRl=null;

	private RelativeLayout wifiNameRl=null;
	private RelativeLayout wifiSignRl=null;
	private TextView wifiNameTv=null;
	private ImageView wifiSignView=null;

	private TextView modelTv=null;
	private TextView addrTv=null;
	private TextView versionTv=null;
	private TextView gwNameTv=null;
	
	private UserDevice userDevice=null;

	private MyHandler myHandler=null;
	private String wifiName="";
	/**
	 * Zero is the start value, and updateWifiShow reads it as no reading yet, so the signal icon
	 * keeps its level.
	 */
	private int wifiRssi=0;

	/**
	 * Captured once in onCreate; unbindToRuby builds the MQTT topics it clears from this token.
	 */
	private String oldToken=null;
	/**
	 * Users the gateway is shared with, filled by getSharedUser and read by notifyShareUers after
	 * a successful unbind.
	 */
	private ArrayList<String> shareUsers=null;
	private Dialog dialog=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gw_settings);

		Intent intent=getIntent();
		// The caller must pass a UserDevice under "device"; the next line dereferences it without
		// a check.
		userDevice=intent.getParcelableExtra("device");
		oldToken=userDevice.getToken();
		initView();
		setListener();

		// Created on the thread running onCreate, so messages posted from worker threads and
		// callbacks are handled on that thread's looper.
		myHandler=new MyHandler(this);

		if(shareUsers!=null&&shareUsers.size()>0){
			shareUsers.clear();
			shareUsers=null;
		}
		shareUsers=new ArrayList<String>();
	}

	private void initView() {
		backBtn=(Button) findViewById(R.id.btn_back);
		deleteBtn=(Button) findViewById(R.id.btn_delete);
		wifiBtn=(Button) findViewById(R.id.btn_update_net);
		shareRl=(RelativeLayout) findViewById(R.id.rl_share);
		
		wifiNameRl=(RelativeLayout) findViewById(R.id.rl_wifi_name);
		wifiSignRl=(RelativeLayout) findViewById(R.id.rl_wifi_sign);
		wifiNameTv=(TextView) findViewById(R.id.tv_wifi_name);
		wifiSignView=(ImageView) findViewById(R.id.view_wifi_sign);
		
		modelTv=(TextView) findViewById(R.id.tv_model);
		addrTv=(TextView) findViewById(R.id.tv_addr);
		versionTv=(TextView) findViewById(R.id.tv_version);
		gwNameTv=(TextView) findViewById(R.id.tv_gw_name);
		
	}

	private void updateView(){
		// Shared devices hide the share row, so only the master user can open the share list.
		if(isSharedDev()) shareRl.setVisibility(View.GONE);
		
		if(userDevice.getIsOnline()==1){
			// A positive result counts as sent, and only then is the single resend scheduled.
			int sendRes=MqttManager.getInstance().sendMqttRequest(userDevice.getToken(),"/request/info",MqttUtils.getContentQueryWifiInfo(userDevice.getAddr()));//WIFI
			if(sendRes>0 && myHandler!=null) myHandler.sendEmptyMessageDelayed(MSG_MQTT_SEND_REQUEST_TIME,2000);

			wifiNameRl.setBackgroundColor(getResources().getColor(R.color.white));
			wifiSignRl.setBackgroundColor(getResources().getColor(R.color.white));
			wifiNameTv.setText("");
			wifiSignView.setVisibility(View.VISIBLE);
			wifiNameRl.setVisibility(View.VISIBLE);
			wifiSignRl.setVisibility(View.VISIBLE);
			wifiBtn.setVisibility(View.VISIBLE);
		}else{
			// Offline gateways hide the WiFi rows and the network button, and no query is sent.
			wifiNameRl.setBackgroundColor(getResources().getColor(R.color.gray));
			wifiSignRl.setBackgroundColor(getResources().getColor(R.color.gray));
			wifiNameTv.setText("");
			wifiSignView.setVisibility(View.GONE);
			wifiNameRl.setVisibility(View.GONE);
			wifiSignRl.setVisibility(View.GONE);
			wifiBtn.setVisibility(View.GONE);
		}
		
		modelTv.setText(userDevice.getDeviceModel());
		addrTv.setText(userDevice.getAddr());
		versionTv.setText(userDevice.getDeviceVersion());
		gwNameTv.setText(userDevice.getName());
	}

    @Override
    protected void onStart() {
        // Runs before super.onStart and again on every return to the screen, so the WiFi query
        // repeats each time the activity starts.
        updateView();
        super.onStart();
    }

    @Override
    protected void onStop() {
		if (myHandler != null) {
			// Cancels the pending resend so a stopped screen does not query again.
			myHandler.removeMessages(MSG_MQTT_SEND_REQUEST_TIME);
		}
	    super.onStop();
    }

    /**
	 *判断此设备是否为分享设备，是返回true，否则返回false
	 */
	private boolean isSharedDev(){
		// The device counts as shared when its master user id differs from the current user's id.
		if(userDevice.getMasterUserId()!=RunStatus.userInfo.id){//该设备是分享的设备
			return true;
		}else{//独享或者是主用户
			return false;
		}
	}
	
	private void getSharedUser(){
		// Cleared first so a repeated delete attempt does not collect users twice.
		shareUsers.clear();
		new Thread(){
			@Override
			public void run() {
				super.run();
		    	HashMap<String,String> params=new HashMap<String, String>();
	    		// "type" is sent as the string "true" here, while deviceDelete sends "false".
	    		params.put("type",String.valueOf(true));
		    	String str=HttpsUtils.sendPostResquest(GwSettingsActivity.this,"/iot/share_devicelist", params, "UTF-8");
	    		MyLog.i(TAG, "str-->"+str);
	    		if(str!=null&&str.length()>0){
				    try {
						JSONObject jo=new JSONObject(str);
						String status=jo.getString("status");
						
						if("success".equals(status)){
							// The key is spelled "deivcelist" to match the response; a missing key
							// throws JSONException and ends as a -2 failure.
							JSONArray deviceList=jo.getJSONArray("deivcelist");//获取html成功并且有数据
							if(deviceList!=null&&deviceList.length()>0){
								for(int i=0;i<deviceList.length();i++){
									JSONObject obj=deviceList.getJSONObject(i);
									// Reads the field once into a local, so the null check and the
									// add use the same list even if onDestroy sets the field to
									// null meanwhile.
									ArrayList<String> users=shareUsers;
									// Only entries whose sn equals this gateway's address add a
									// user; a response listing only other gateways leaves the list
									// empty.
									if(users!=null&&obj.has("sn")&&obj.getString("sn").equals(userDevice.getAddr())){//获取html成功，有设备列表，当前设备存在
										users.add(obj.getString("user"));
									}
								}
								MyLog.i(TAG,"获取分享设备列表为："+"deivceList="+deviceList);
								// Success is posted whether or not any user matched; an empty list
								// just means nobody is notified later.
								mySendEmptyMessage(MSG_SHARE_DEVICE_LIST_SUC);
							}else{//获取html成功,设备列表为空
								MyLog.i(TAG,"获取分享设备列表为空："+"deivceList="+deviceList);
								mySendEmptyMessage(MSG_SHARE_DEVICE_LIST_SUC);
							}
						}else{//status==fail
							if(jo.has("code")){
								// The code arrives as a string; a non-numeric value raises
								// NumberFormatException, which is caught below as a -2 failure.
								int code=Integer.valueOf(jo.getString("code"));
								Message msg=new Message();
								msg.what= MSG_SHARE_DEVICE_LIST_FAIL;
								msg.arg1=code;
								mySendMessage(msg);
							}else{
								postFail(MSG_SHARE_DEVICE_LIST_FAIL);
							}
						}
					} catch (JSONException | NumberFormatException e) {
						e.printStackTrace();
				    	Message msg=new Message();
						msg.what= MSG_SHARE_DEVICE_LIST_FAIL;
						msg.arg1=-2;
						mySendMessage(msg);
					}
	    		}else{//获取html错误
			    	Message msg=new Message();
					msg.what= MSG_SHARE_DEVICE_LIST_FAIL;
				    msg.arg1=-2;
				    mySendMessage(msg);
					MyLog.i(TAG, "获取分享设备列表失败："+"res="+str);
	    		}
			}
		}.start();
	}

	private void updateWifiShow(){
		// An empty name keeps the blank label that updateView set.
		if(wifiName!=null&&wifiName.length()>0) wifiNameTv.setText(wifiName);

		// For example, rssi -70 with five levels gives level 2, which setImageLevel uses to pick
		// the icon state.
		if(wifiRssi!=0){
			int level = calculateSignalLevel(wifiRssi, 5);
			wifiSignView.setImageLevel(level);
		}
	}

    private void setListener() {
    	backBtn.setOnClickListener(this);
    	deleteBtn.setOnClickListener(this);
    	wifiBtn.setOnClickListener(this);
    	shareRl.setOnClickListener(this);
    }

	/**
	 * Unbinds the gateway on the server. Before success is posted, the MQTT topics under oldToken
	 * are cleared, the cached device list is refreshed and a heartbeat is sent. A response that
	 * cannot be parsed, or lacks status or code, posts MSG_HTTP_UNBIND_FAIL with -2.
	 */
	private void unbindToRuby() {
		new Thread(){
			@Override
			public void run() {
				super.run();
		    	HashMap<String,String> params=new HashMap<String, String>();
	    		params.put("device", userDevice.getAddr());
		    	String str=HttpsUtils.sendPostResquest(GwSettingsActivity.this,"/iot/unbind", params, "UTF-8");
				
	    		MyLog.i(TAG,"unbindToRuby res="+str);
	    		
	    		if(str!=null&&str.length()>0){
				    try {
						JSONObject jo=new JSONObject(str);
						if(jo.has("status")){
							String status=jo.getString("status");
							if("success".equals(status)){
								MqttManager.getInstance().clearTopic(MqttUtils.getTopic(oldToken,"/device/urc"));
								MqttManager.getInstance().clearTopic(MqttUtils.getTopic(oldToken,"/respons/info"));
								HttpsUtils.updateRunStatusUserInfoDevices(GwSettingsActivity.this);
								MqttManager.getInstance().getHeart();
								mySendEmptyMessage(MSG_HTTP_UNBIND_SUC);
							}else{
								if(jo.has("code")){
									int code=Integer.valueOf(jo.getString("code"));
									Message msg=new Message();
									msg.what= MSG_HTTP_UNBIND_FAIL;
									msg.arg1=code;
									mySendMessage(msg);
								}else{
									postFail(MSG_HTTP_UNBIND_FAIL);
								}
							}
						}else{
							postFail(MSG_HTTP_UNBIND_FAIL);
						}
					} catch (JSONException | NumberFormatException e) {
						e.printStackTrace();
						postFail(MSG_HTTP_UNBIND_FAIL);
					}
	    		}else{
			    	// A null or empty response posts the same -2 code that postFail uses.
			    	Message msg=new Message();
					msg.what= MSG_HTTP_UNBIND_FAIL;
				    msg.arg1=-2;
				    mySendMessage(msg);
	    		}
			}
		}.start();
	}

	private void startUnbindPro() {
    	// Looked up before branching, so both shared and owned gateways can take the home SDK
    	// path.
    	long tuyaHomeId=getTuyaHomeid(userDevice.getAddr());
		if(isSharedDev()){//该设备是分享的设备，一个网关不显示分享图标

			String shareOwer=null;
			// The loop does not stop at a match, so the owner comes from the last matching entry
			// and stays null when none matches; deviceDelete sends it as "user".
			for(int i=0;i<RunStatus.userInfo.devices.size();i++){//找到一个设备的分享的栏目看是谁分享的这个设备
				if(userDevice.getAddr().equals(RunStatus.userInfo.devices.get(i).getAddr())){
					shareOwer=RunStatus.userInfo.devices.get(i).getShareOwner();
				}
			}

			// Shared gateway with a linked home: leave that home as a member, then delete the
			// share on the server.
			if(tuyaHomeId>0){//是涂鸦类型设备，且为被分享设备
				MyLog.i(TAG,"是涂鸦类型设备，且为被分享设备，退出当前家庭 homeid = "+tuyaHomeId);
				exitTuyaHomeAndDelete(tuyaHomeId,userDevice.getAddr(),shareOwer);

			}else{//不是涂鸦类型
				MyLog.i(TAG,"不是涂鸦类型设备");
				deviceDelete(userDevice.getAddr(),shareOwer);
			}

		}else{//不是分享设备,根据是否是涂鸦设备，走不同流程
			// Owned gateway with a linked home: dismiss the home, then unbind on the server.
			if(tuyaHomeId>0){//是涂鸦类型设备
				MyLog.i(TAG,"是涂鸦类型设备");
				unbindDevFromTuyaAndDelete(tuyaHomeId);
			}else{//不是涂鸦类型
				unbindToRuby();
			}
		}
    }

    private void unbindCheck(){
		// Dismisses any earlier dialog before building a new one, so only one confirmation is
		// open.
		if(dialog!=null&&dialog.isShowing()) dialog.dismiss();
		dialog=DialogUtils.get2ButtonDialog(GwSettingsActivity.this,getString(R.string.tip),getString(R.string.delete_check),getString(R.string.cancel),getString(R.string.ok),null, new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
                // Removal starts with getSharedUser; its success message leads to startUnbindPro,
                // so the share list is filled before notifyShareUers needs it.
                if(Utils.IsHaveInternet(GwSettingsActivity.this)){
            		showWaitingDialog();
					getSharedUser();
        		}else{
        			showToast(GwSettingsActivity.this, getString(R.string.net_unavailable));
        		}
            }
        });
		dialog.show();
    }
    
    /**
     * 通过网关sn得到此网关所对应的涂鸦家庭的id，没有则返回0
     */
    private long getTuyaHomeid(String gwSn){
    	for(int i=0;i<RunStatus.userInfo.devices.size();i++){
        	// Matches devices whose bound gateway sn is this gateway, then takes the home id of
        	// the first such device whose own sn appears in the home SDK list.
        	if(gwSn.equals(RunStatus.userInfo.devices.get(i).getBoundGwSn())){
        		// The null check sits in the loop condition, so a missing list counts as no match
        		// and the outer loop goes on.
        		for(int j=0;RunStatus.userInfo.tuyaHjjdDevBeans!=null&&j<RunStatus.userInfo.tuyaHjjdDevBeans.size();j++){//遍历涂鸦设备列表
    				if(RunStatus.userInfo.devices.get(i).getAddr().equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(j).sn)){//找到tuyaHomeId
    					return RunStatus.userInfo.tuyaHjjdDevBeans.get(j).tuyaHomeId;
    				}
    			}
        	}
    	}
    	return 0;
    }
    
	private void deviceDelete(final String device,final String user){
		new Thread(){
			@Override
			public void run() {
		    	HashMap<String,String> params=new HashMap<String, String>();
	    		params.put("type",String.valueOf(false));
	    		params.put("device", device);
	    		params.put("user", user);
	    		
		    	String str=HttpsUtils.sendPostResquest(GwSettingsActivity.this,"/iot/delete_share", params, "UTF-8");

	    		if(str!=null&&str.length()>0){
				    try {
						JSONObject jo=new JSONObject(str);
						if(jo.has("status")){
							String status=jo.getString("status");
							// contentEquals compares character content, giving the same result as
							// equals for a String.
							if("success".contentEquals(status)){
								HttpsUtils.updateRunStatusUserInfoDevices(GwSettingsActivity.this);//更新要删除的设备
								MqttManager.getInstance().getHeart();
								mySendEmptyMessage(MSG_SHARE_DEVICE_DELETE_SUC);
								MyLog.i(TAG, "删除分享设备成功："+"res="+str);
							}else{//status==fail
								if(jo.has("code")){
									int code=Integer.valueOf(jo.getString("code"));
									Message msg=new Message();
									// Failures reuse MSG_HTTP_UNBIND_FAIL, so MyHandler shows the
									// same error toast as for an owned gateway.
									msg.what= MSG_HTTP_UNBIND_FAIL;
									msg.arg1=code;
									mySendMessage(msg);
									MyLog.i(TAG, "删除分享设备失败："+"res="+str);
								}else{
									postFail(MSG_HTTP_UNBIND_FAIL);
								}
							}
						}else{
							postFail(MSG_HTTP_UNBIND_FAIL);
						}
					} catch (JSONException | NumberFormatException e) {
						e.printStackTrace();
						postFail(MSG_HTTP_UNBIND_FAIL);
					}
	    		}else{//获取html错误
			    	Message msg=new Message();
					msg.what= MSG_HTTP_UNBIND_FAIL;
				    msg.arg1=-2;
				    mySendMessage(msg);
					MyLog.i(TAG, "删除分享设备失败："+"res="+str);
	    		}
			}
		}.start();
	}

    private void exitTuyaHomeAndDelete(final long tuyaHomeId,final String device,final String user){
		// Read once up front; each member's account is compared against it.
		final String tuyaAcc=RunStatus.userInfo.tuyaAcc;

        TuyaHomeSdk.getMemberInstance().queryMemberList(tuyaHomeId, new ITuyaGetMemberListCallback() {
            @Override
            public void onSuccess(List<MemberBean> appMemberList) {
        		for(int i=0;appMemberList!=null&&i<appMemberList.size();i++){
        			if(appMemberList.get(i).getAccount().equals(tuyaAcc)){//找到当前账号对应的成员
        				TuyaHomeSdk.getMemberInstance().removeMember(appMemberList.get(i).getMemberId(),new IResultCallback(){
							@Override
							public void onSuccess() {
								MyLog.i(TAG, "删除该成员成功，正在删除ruby数据");
								deviceDelete(device,user);
							}
							@Override
							public void onError(String code,String error){
								mySendEmptyMessage(MSG_TUYA_ERROR);
								MyLog.i(TAG, "删除该成员失败");
							}
						});
        				// Returns after the first matching member, so at most one removal is
        				// requested and deviceDelete then runs only from its success callback.
        				return;
        			}
        		}
				//成员列表中没有当前账号，直接删除ruby数据
				deviceDelete(device,user);
            }
            @Override
            public void onError(String code, String error) {
            	// PERMISSION_DENIED still goes on to the server delete; any other code posts
            	// MSG_TUYA_ERROR, whose arg1 of 0 selects the R.string.error_tuya toast.
            	if(code.equals("PERMISSION_DENIED")){
					deviceDelete(device,user);
				}else{
					mySendEmptyMessage(MSG_TUYA_ERROR);
				}
            }
        });
    }
    
	private void unbindDevFromTuyaAndDelete(long homeId){
        // Both callbacks go on to unbindToRuby, so a failed dismissal does not stop the server
        // unbind.
        TuyaHomeSdk.newHomeInstance(homeId).dismissHome(new IResultCallback(){
			@Override
			public void onSuccess() {
				MyLog.i(TAG, "移出家庭成功");
				unbindToRuby();
			}
			@Override
			public void onError(String code,String error){
				MyLog.i(TAG, "移出家庭失败");
				unbindToRuby();
			}
		});
	}

	@Override
	protected void onDestroy() {
		if(shareUsers!=null&&shareUsers.size()>0){
			shareUsers.clear();
			shareUsers=null;
		}
		if(myHandler!=null){
			// Drops every pending message, including a scheduled WiFi resend; later posts from
			// running threads are handled only while the weak reference still resolves.
			myHandler.removeCallbacksAndMessages(null);
		}
		if(dialog!=null&&dialog.isShowing()) dialog.dismiss();

		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_delete:
			unbindCheck();
			break;
		case R.id.btn_update_net:
			Intent intent2=new Intent(GwSettingsActivity.this,GuideGatewayActivity.class);
			intent2.putExtra("isUpdateWifi", true);
			startActivity(intent2);
			break;
		case R.id.rl_share:
			Intent shareListAct=new Intent(GwSettingsActivity.this,ShareListActivity.class);
			shareListAct.putExtra("addr", userDevice.getAddr());
			shareListAct.putExtra("isGeBlDevice", true);
			startActivity(shareListAct);
			break;
		default:
			break;
		}
	}
	
    @Override
    public void mqttUpdate(String topic, String msgInfo) {//MQTT服务端来消息通知
	    super.mqttUpdate(topic, msgInfo);
		try {
			JSONObject jo=new JSONObject(msgInfo);
			// Two reply kinds are handled: "query" carries WiFi name and signal, and "blufi"
			// carries a status; any other mode is ignored.
			if(jo.has("mode")){
				String mode=jo.getString("mode");
				if("query".equals(mode)){
					// Fields are written before posting, so updateWifiShow reads the new values; a
					// missing key keeps the previous value.
					if(jo.has("wifi_name")) wifiName=jo.getString("wifi_name");
					if(jo.has("wifi_rssi")) wifiRssi=jo.getInt("wifi_rssi");
					mySendEmptyMessage(MSG_UPDATE_WIFIINFO);
				}else if("blufi".equals(mode)){
					if(jo.has("status")){
						// Any status other than "success" counts as failure.
						if("success".equals(jo.getString("status")))
							mySendEmptyMessage(MSG_WIFI_MODE_SUC);
						else
							mySendEmptyMessage(MSG_WIFI_MODE_FAIL);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	@Override
	public void mqttRequestTimeout(String content) {
		super.mqttRequestTimeout(content);
		// Any MQTT timeout reported here closes the waiting dialog and leaves the WiFi rows
		// unchanged.
		dismissWaitingDialog();
	}

	private void notifyShareUers(){
		// Each user collected by getSharedUser gets an unbind notice, on a topic built from that
		// user entry, that carries this gateway's address.
		for(int i=0;shareUsers!=null&&i<shareUsers.size();i++){
			//应该通知MQTT整个分享用户列表
			MqttManager.getInstance().noticfication(MqttUtils.getAppUnbindNotifyTopic(shareUsers.get(i)),MqttUtils.getContentUnbind(userDevice.getAddr()));
		}
	}

   private void mySendMessage(Message msg){
		// Messages are dropped when no handler exists.
		if(myHandler!=null) myHandler.sendMessage(msg);
   }

	private void mySendEmptyMessage(int what){
		if(myHandler!=null) myHandler.sendEmptyMessage(what);
	}

	private void postFail(int what){
		Message msg=new Message();
		msg.what=what;
		// MyHandler turns the -2 in arg1 into text through ErrorCode.getHttpErrorString.
		msg.arg1=-2;
		mySendMessage(msg);
	}
   
	private static class MyHandler extends Handler {
		/**
		 * A weak reference lets the activity be collected while messages are queued; handleMessage
		 * returns early once it is gone.
		 */
		private WeakReference<GwSettingsActivity> wf=null;

		public MyHandler(GwSettingsActivity aty) {
			wf=new WeakReference<GwSettingsActivity>(aty);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(wf.get()==null) return;
			switch (msg.what) {
			case MSG_HTTP_UNBIND_SUC:
				// Marks every cached device in RunStatus.userInfo.devices offline, not only this
				// gateway, after unbindToRuby has refreshed the list.
				for(int i=0;i<RunStatus.userInfo.devices.size();i++){
					RunStatus.userInfo.devices.get(i).setIsOnline(0);//更新界面
				}
				wf.get().notifyShareUers();//通知其他的分享用户，该设备已经被解绑
				wf.get().dismissWaitingDialog();
				wf.get().showToast(wf.get(),wf.get().getString(R.string.unbind_suc));
				wf.get().setResult(RESULT_OK);
				wf.get().finish();
				break;
			case MSG_TUYA_ERROR:
			case MSG_HTTP_UNBIND_FAIL:
			case MSG_SHARE_DEVICE_LIST_FAIL:
				wf.get().dismissWaitingDialog();
				// A server code or -2 takes its text from ErrorCode, while arg1 0, carried by
				// empty messages such as MSG_TUYA_ERROR, falls back to R.string.error_tuya.
				if(msg.arg1!=0){
					wf.get().showToast(wf.get(),ErrorCode.getHttpErrorString(wf.get(),msg.arg1));
				}else{
					wf.get().showToast(wf.get(),R.string.error_tuya);
				}
			    break;
			case MSG_SHARE_DEVICE_LIST_SUC:
				// Runs on the handler's thread, so startUnbindPro starts its SDK calls and threads
				// from there.
				wf.get().startUnbindPro();
				break;
			case MSG_SHARE_DEVICE_DELETE_SUC:
				wf.get().dismissWaitingDialog();
				wf.get().setResult(RESULT_OK);
				wf.get().showToast(wf.get(),wf.get().getString(R.string.suc));
				wf.get().finish();
				break;
			case MSG_UPDATE_WIFIINFO:
			    // A reply arrived, so the pending resend is cancelled.
			    removeMessages(MSG_MQTT_SEND_REQUEST_TIME);
				wf.get().updateWifiShow();
				break;
			case MSG_MQTT_SEND_REQUEST_TIME:
				// Resends without rescheduling, so each updateView sends at most two queries.
				if(wf.get().userDevice.getToken()!=null&&wf.get().userDevice.getAddr()!=null) {
					MqttManager.getInstance().sendMqttRequest(wf.get().userDevice.getToken(), "/request/info", MqttUtils.getContentQueryWifiInfo(wf.get().userDevice.getAddr()));//WIFI
				}
				break;
			case MSG_WIFI_MODE_FAIL:
				wf.get().dismissWaitingDialog();
				wf.get().showToast(wf.get(),wf.get().getString(R.string.fail));
				break;
			case MSG_WIFI_MODE_SUC:
				wf.get().dismissWaitingDialog();
				// A "blufi" success reply opens ScanGatewayActivity with isUpdateWifi set.
				Intent intent=new Intent(wf.get(),ScanGatewayActivity.class);
				intent.putExtra("isUpdateWifi", true);
				wf.get().startActivity(intent);
				break;
			}
		}
	}

	/**
	 * wifi强度转换，scope表示几格信号量。
	 */
	public int calculateSignalLevel(int rssi, int scope) {
		// The input span is 45 dB. For example, rssi -70 with scope 5 gives 30*4/45 = 2.67, which
		// the cast truncates to 2; -100 or lower gives 0, and -55 or higher gives 4.
		if(rssi<=MIN_RSSI){
			return 0;
		}
		else if(rssi>=MAX_RSSI){
			return scope-1;
		}else{
			float inputRange=MAX_RSSI-MIN_RSSI;
			float outputRange=(scope-1);
			return (int)((float)(rssi-MIN_RSSI)*outputRange/inputRange);
		}
	}
}
