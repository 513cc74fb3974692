/*
 * Shows the signed-in user's account tab. onCreateView inflates the layout, fills the account
 * label from stored preferences and routes the clickable views to onClick, which either opens the
 * matching screen or ends the session. Tapping the avatar opens the profile editor for a result,
 * and onActivityResult then re-reads the stored account name. While started, the fragment is
 * registered as the MQTT manager's rollup callback and passes each mqttUpdate to the hosting
 * MainFragmentActivity; disconnects and timeouts are ignored.
 */
package com.common.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.common.R;
import com.common.activity.AboutActivity;
import com.common.activity.CommonProblemActivity;
import com.common.activity.LoginActivity;
import com.common.activity.MainFragmentActivity;
import com.common.activity.MediaRecordsActivity;
import com.common.activity.ModifyUserInfoActivity;
import com.common.activity.MySettingsActivity;
import com.common.activity.SafeActivity;
import com.common.activity.ShareDeviceListActivity;
import com.common.config.RunStatus;
import com.common.mymqtt.MqttManager;
import com.common.tuya.utils.CameraDoorbellManager;
import com.common.utils.HttpsUtils;
import com.common.utils.SpUtils;
import com.tuya.smart.home.sdk.TuyaHomeSdk;

public class AccountFragment extends Fragment implements View.OnClickListener, MqttManager.RollupMqttCallback {
	private final String TAG = AccountFragment.class.getSimpleName();
	/**
	 * Ties the profile-editor launch in onClick to the refresh in onActivityResult, so both places
	 * must use this same value.
	 */
	private final int REQEST_CODE_ACCOUNTMODIF = 1001;
	private ImageView accountImgview = null;
	private RelativeLayout safeRl = null, shareRl = null, aboutRl = null, mySettingsRl = null;
	private RelativeLayout problemRl = null;
	private Button logoutBtn = null;
	private TextView accountTv = null;

	public static AccountFragment newInstance() {
		return new AccountFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The fragment is registered again each time it starts, and onStop does not clear the
		// registration.
		MqttManager.getInstance().setRollupMqttCallback(this);
	}
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null parent, the container's layout params are not applied to the inflated root
		// view.
		View view = inflater.inflate(R.layout.fragment_account, null);
		accountImgview = view.findViewById(R.id.imageview);
		safeRl = view.findViewById(R.id.rl_safe);
		shareRl = view.findViewById(R.id.rl_share);
		aboutRl = view.findViewById(R.id.rl_about);
		mySettingsRl = view.findViewById(R.id.rl_my_settings);
		problemRl = view.findViewById(R.id.rl_common_problem);
		logoutBtn = view.findViewById(R.id.btn_logout);
		accountTv = view.findViewById(R.id.tv_account);
		// Fall back to the e-mail when no usable account name is stored
		if (SpUtils.getAccount(getActivity()) == null
				|| SpUtils.getAccount(getActivity()).length() <= 0
				|| SpUtils.getAccount(getActivity()).equals("null")) {
			accountTv.setText(SpUtils.getEmail(getActivity()));
		} else {
			accountTv.setText(SpUtils.getAccount(getActivity()));
		}

		accountImgview.setOnClickListener(this);
		safeRl.setOnClickListener(this);
		shareRl.setOnClickListener(this);
		aboutRl.setOnClickListener(this);
		logoutBtn.setOnClickListener(this);
		mySettingsRl.setOnClickListener(this);
		problemRl.setOnClickListener(this);
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQEST_CODE_ACCOUNTMODIF) {
			if (resultCode == getActivity().RESULT_OK ) {
				// The label is refreshed only on RESULT_OK. Here the stored account is shown as it
				// is, without the e-mail fallback that onCreateView uses.
				accountTv.setText(SpUtils.getAccount(getActivity()));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_safe:
			startActivity(new Intent(getActivity(), SafeActivity.class));
			break;
		case R.id.rl_share:
			startActivity(new Intent(getActivity(), ShareDeviceListActivity.class));
			break;
		case R.id.rl_about:
			startActivity(new Intent(getActivity(), AboutActivity.class));
			break;
		case R.id.btn_logout:
			// Logout resets state in this order: the current home id goes to 0, the camera manager
			// is de-initialised and the home SDK is destroyed. Then the login flag, local unlock
			// options, binding codes and MQTT are cleared before the login screen opens.
			RunStatus.currentHomeId = 0L;
			CameraDoorbellManager.getInstance().deInit();
			TuyaHomeSdk.onDestroy();
			SpUtils.setLoginStatus(getActivity(), false);
			// The logout POST runs on a plain background thread so the network call stays off the
			// main thread. Its result is never checked, and the UI carries on at once.
			new Thread(){
				@Override
				public void run() {
					HttpsUtils.sendPostResquest(getActivity(), "/iot/logout",
							null, "UTF-8");
				};
			}.start();
			// The device list may be null, so it is cleared only when present; the count is reset
			// either way.
			if (RunStatus.userInfo.devices != null) {
				RunStatus.userInfo.devices.clear();
			}
			RunStatus.userInfo.deviceCount = 0;
			// Fingerprint and gesture unlock are switched off and the stored gesture password is
			// set to null.
			SpUtils.setAllowFinger(getActivity(), false);
			SpUtils.setAllowGesture(getActivity(), false);
			SpUtils.setGesturePsd(getActivity(), null);
			RunStatus.timeCancelCode = 0l;
			RunStatus.timeBindingCode = 0l;
			RunStatus.accountBindingCode = null;
			// MQTT is released before the activity changes, so this client is shut down by the
			// time the login screen starts.
			MqttManager.getInstance().release();
			startActivity(new Intent(getActivity(), LoginActivity.class));
			// Finishing the host activity removes it from the back stack, so Back from the login
			// screen does not return here.
			getActivity().finish();
			break;
		case R.id.imageview:
			startActivityForResult(new Intent(getActivity(), ModifyUserInfoActivity.class), REQEST_CODE_ACCOUNTMODIF);
			break;
		case R.id.rl_my_settings:
			startActivity(new Intent(getActivity(), MySettingsActivity.class));
			break;
		case R.id.rl_common_problem:
			startActivity(new Intent(getActivity(), CommonProblemActivity.class));
			break;
		case R.id.rl_pic:
			startActivity(new Intent(getActivity(), MediaRecordsActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public void mqttDisconnect() {

	}

	@Override
	public void mqttRequestTimeout(String number) {

	}

	@Override
	public void mqttUpdate(String action, String topic) {
		// getActivity() is null once the fragment is detached, so a late MQTT update is dropped
		// rather than cast and forwarded.
		MainFragmentActivity activity = (MainFragmentActivity) getActivity();
		if (activity != null) {
			activity.mqttUpdate(action, topic);
		}
	}
}
