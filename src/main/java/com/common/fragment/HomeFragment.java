/*
 * Shows the home tab's device list, backed by the shared RunStatus.userInfo.devices, with an
 * empty-state panel and a share-request button. onStart registers the fragment as both the MQTT
 * callback and the devices-change listener, and onStop clears only the listener. On resume, the
 * host's update flag decides the path: devices and heartbeat are refetched on a worker thread
 * behind a blocking dialog, or the list is just redrawn. Pull-to-refresh does the same refetch in
 * an AsyncTask. MQTT disconnects mark every device offline, and each path ends with the adapter
 * being notified on the UI thread.
 */
package com.common.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.common.R;
import com.common.activity.MainFragmentActivity;
import com.common.activity.ShareReqlistActivity;
import com.common.adpter.UserDeviceListAdp;
import com.common.application.MainApplication;
import com.common.bean.UserDevice;
import com.common.config.RunStatus;
import com.common.mymqtt.MqttManager;
import com.common.utils.HttpsUtils;
import com.common.utils.Utils;
import com.common.utils.listVewutils.MyListView;
import com.common.utils.listVewutils.OnRefreshListener;

public class HomeFragment extends Fragment implements View.OnClickListener, MqttManager.RollupMqttCallback,
		OnRefreshListener, RunStatus.OnDevicesDataChange {
	private final String TAG = HomeFragment.class.getSimpleName();
	private RelativeLayout msgRl = null;
	private Button shareReqBtn = null;
	private MyListView listView = null;
	private UserDeviceListAdp adp = null;
	private RelativeLayout noDataRl = null;
	private ImageView noDataImage = null, homeLogImage = null;

	public static HomeFragment newInstance() {
		return new HomeFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, null);
		shareReqBtn = (Button)view.findViewById(R.id.btn_share_req);

		listView = (MyListView) view.findViewById(R.id.listview);
		noDataRl = (RelativeLayout) view.findViewById(R.id.rl_no_data);
		noDataImage = (ImageView) view.findViewById(R.id.image_no_data);
		homeLogImage = (ImageView) view.findViewById(R.id.home_log);
		// The overload with no arguments sizes the home logo, and the one-argument overload below
		// sizes the empty-state image.
		setImageWH();
		shareReqBtn.setOnClickListener(this);
		setImageWH(noDataImage);

		adp = new UserDeviceListAdp(getActivity());
		listView.setAdapter(adp);
		listView.setCacheColorHint(0);
		listView.setOnRefreshListener(this);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		listView.setDivider(null);
		listView.setVerticalScrollBarEnabled(false);
		return view;
	}

	// Sizes the home logo relative to the screen dimensions
	@SuppressWarnings("deprecation")
	private void setImageWH(){
		// For a 1080x1920 screen, w = min(1080, 1920) = 1080, then 1080/3*2 = 720. Then w1 =
		// min(1080, 960) = 960, so the width is 960-720 = 240. The height is 1920/2/3 = 320.
		Display display = getActivity().getWindowManager().getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);
		int screenW = size.x;
		int screenH = size.y;
		int w = screenH / 1;
		w = screenW < w ? screenW : w;

		// Integer division runs first, so the result is truncated before it is doubled.
		w = w / 3 * 2;

		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) homeLogImage
				.getLayoutParams();

		int w1 = screenH / 2;
		w1 = screenW < w1 ? screenW : w1;
		w = w1 - w;
		int h = screenH / 2;
		h = h / 3;

		p.width = w;
		p.height = h;
		homeLogImage.setLayoutParams(p);
	}

	@Override
	public void onStop() {
		// Clearing the listener here pairs with the registration in onStart.
		RunStatus.setDataChangeListen(null);
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		MqttManager.getInstance().setRollupMqttCallback(this);
		RunStatus.setDataChangeListen(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Same visibility rule as mqttUpdate uses, applied from the current share flag.
		if (RunStatus.userInfo.hasNewShare) {
			shareReqBtn.setVisibility(View.VISIBLE);
		} else {
			shareReqBtn.setVisibility(View.GONE);
		}
		// When the host flags a pending update, a dialog the user cannot cancel blocks input while
		// devices and heartbeat refresh off the main thread.
		// The worker uses the activity it started under: the tab may be detached before it ends.
		final MainFragmentActivity activity = (MainFragmentActivity) requireActivity();
		if (activity.getUpdate()) {
			activity.showWaitingDialogCannotCancel();
			// The list reads the device list that the worker rewrites: it is hidden, not laid out, until updateListView.
			listView.setVisibility(View.GONE);
			new Thread(){
				@Override
				public void run() {
					super.run();
					activity.setUpdate(false);
					HttpsUtils.updateRunStatusUserInfoDevices(MainApplication.getInstance());
					MqttManager.getInstance().getHeart();
					// The dialog dismissal and list update return to the UI thread, because views
					// may only be changed there.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.dismissWaitingDialog();
							updateListView();
						}
					});
				}
			}.start();
		} else {
			// onResume already runs on the main thread, and runOnUiThread runs the action at once
			// when called from that thread.
			requireActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateListView();
				}
			});
		}
	}

	/**
	 * Picks the list when at least one device exists, or the empty panel when the list is null or
	 * empty. The visibility checks switch views only when the state actually changes, and the
	 * adapter is notified in both cases.
	 */
	private void updateListView() {
		if (RunStatus.userInfo.devices != null
				&& RunStatus.userInfo.devices.size() > 0) {
			if (listView.getVisibility() != View.VISIBLE) {
				listView.setVisibility(View.VISIBLE);
				noDataRl.setVisibility(View.GONE);
			}
		} else {
			if (noDataRl.getVisibility() != View.VISIBLE) {
				listView.setVisibility(View.GONE);
				noDataRl.setVisibility(View.VISIBLE);
			}
		}
		adp.notifyDataSetChanged();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_share_req:
			startActivity(new Intent(getActivity(), ShareReqlistActivity.class));
			break;

		default:
			break;
		}
	}

	@Override
	public void mqttDisconnect() {
		// Losing the connection marks every device offline. The redraw is then posted to the UI
		// thread, unless the tab is no longer attached. The lock keeps a list refresh from
		// rewriting the list meanwhile.
		synchronized (HttpsUtils.class) {
			for (UserDevice userDevice : RunStatus.userInfo.devices) {
				userDevice.setIsOnline(0);
			}
		}
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adp != null) {
					adp.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void mqttRequestTimeout(String number) {

	}

	@Override
	public void mqttUpdate(String action, String topic) {
		MainFragmentActivity activity = (MainFragmentActivity) getActivity();
		if (activity == null) {
			return;
		}
		activity.mqttUpdate(action, topic);
		// The share button and adapter are refreshed on the UI thread, because MQTT callbacks can
		// arrive on another thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (RunStatus.userInfo.hasNewShare) {
					shareReqBtn.setVisibility(View.VISIBLE);
				} else {
					shareReqBtn.setVisibility(View.GONE);
				}
				adp.notifyDataSetChanged();
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void setImageWH(ImageView imageview) {
		Display display = requireActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int scrWidth = size.x;
		int scrHeight = size.y;

		int w = scrHeight / 2;
		w = scrWidth < w ? scrWidth : w;
		w = w / 8;

		// For a 1080x1920 screen, w = min(1080, 960) = 960, then halved to 480. The height is
		// 1920/2/3 = 320, so the image is 480x320.
		w = scrWidth < scrHeight / 2 ? scrWidth
				: scrHeight / 2;
		w = w / 2;
		int h = scrHeight / 2 / 3;
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)imageview.getLayoutParams();
		p.width = w;
		p.height = h;
		imageview.setLayoutParams(p);
	}

	@Override
	public void onDownPullRefresh() {
		// The task uses the activity it started under: the tab may be detached before it ends.
		final MainFragmentActivity activity = (MainFragmentActivity) requireActivity();
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Without internet, a toast is shown and the header hidden. onPostExecute still
				// runs afterwards and hides the header again, so the header is hidden on both
				// paths.
				if (Utils.IsHaveInternet(activity)) {
					HttpsUtils.updateRunStatusUserInfoDevices(MainApplication
							.getInstance());
					MqttManager.getInstance().getHeart();
				} else {
					activity
							.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									activity
											.showToast(
													activity,
													activity.getString(R.string.net_unavailable));
									listView.hideHeaderView();
								}
							});
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// onPostExecute already runs on the main thread, so this posted action executes
				// immediately.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listView.hideHeaderView();
						if (adp != null) {
							adp.notifyDataSetChanged();
						}
					}
				});
			}
		}.execute();
	}

	@Override
	public void onLoadingMore() {
		// The list has no paging, so a load-more gesture only hides the footer again.
		listView.hideFooterView();
	}

	@Override
	public void devicesChange() {
		// The adapter is notified on the UI thread, where list adapters must be updated.
		requireActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adp != null) {
					adp.notifyDataSetChanged();
				}
			}
		});
	}
}
