/*
 * Shows two tabs of shared devices: the ones the user shares with others and the ones others share
 * with the user. Each tab fetches its list from "/iot/share_devicelist" on a worker thread, then
 * parses the reply on the main thread into parallel lists. The parallel lists are an adapter's
 * rows plus the owners, names, types and gateway serials read by row position. Results and errors
 * reach MyHandler as message codes, and the handler refreshes the views. Deleting a row can first
 * remove a member from a Tuya home, then posts "/iot/delete_share", drops the row, sends an MQTT
 * notice and reloads the shared RunStatus device data.
 */
package com.common.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.R;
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

// 分享列表界面
public class ShareDeviceListActivity extends BaseActivity implements View.OnClickListener {
	private final String TAG = ShareDeviceListActivity.class.getSimpleName();

	/**
	 * Message codes handled by MyHandler; worker threads and main-thread runnables send them so
	 * that dialog, toast and list changes all happen in handleMessage.
	 */
	private static final int MSG_SHARE_DEVICE_LIST_SUC = 0;// 获取设备分享列表成功
	/**
	 * Also used for failed other-shares fetches and failed deletes; arg1 carries the server code
	 * or the value set by postFail.
	 */
	private static final int MSG_SHARE_DEVICE_LIST_FAIL = 1;// 获取设备分享列表失败
	private static final int MSG_SHARE_DEVICE_DELETE_SUC = 2;// 删除分享设备成功
	private static final int MSG_SHARE_DEVICE_OTHER_SUC = 3;// 获取他人分享设备列表成功
	private static final int MSG_TUYA_ERROR=4;
	private static final int MSG_GET_TUYA_ACC_FAIL=5;//服务器获取涂鸦账号失败
	/**
	 * Sent for an empty reply on either tab and when a delete leaves a list empty; the handler
	 * hides both list views.
	 */
	private static final int MSG_SHARE_DEVICE_OTHER_EMPTY = 6;// 分享设备列表为空

	private Button backBtn = null;
	private ListView verificationLv;
	private ListView othersListview = null;
	private RadioButton verificationRbtn;
	private RadioButton othersVerificationRbtn = null;
	private RadioGroup mTabRadioGroup;// 两个tab选项

	/**
	 * Made visible only by the empty message and hidden again only by the two fetch-success
	 * messages, not by a tab switch.
	 */
	private RelativeLayout noMessageSharRl = null;
	/**
	 * Lists for the "my shares" tab. deviceArrayList feeds the adapter; ownerArrayList,
	 * nameDeviceList and type only get entries for items with no bound gateway serial, while
	 * boundGwSnList gets one entry per reply item.
	 */
	private ArrayList<String> ownerArrayList;
	private ArrayList<String> nameDeviceList;
	private ArrayList<String> deviceArrayList;
	private ArrayList<Integer> type;
	private ArrayList<String> boundGwSnList;

	/**
	 * Same layout as the lists above, for devices others share with this user.
	 */
	private ArrayList<String> deviceOthersArrayList;
	private ArrayList<Integer> typeOthers;
	private ArrayList<String> boundGwSnOthersList;

	private MyAdp myAdp = null;
	private MyAdpothers myAdpothers = null;
	private MyHandler myHandler = null;
	private ArrayList<String> ownerArrayOthersList = null;// 他人分享的设备所有者
	private ArrayList<String> nameDeviceOthersList = null;// 他人分享的锁具名称

	/**
	 * At most one confirm dialog is kept; a new delete tap dismisses the previous one before
	 * building another.
	 */
	private Dialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView starts the first fetch before initData creates the lists. The reply is parsed
		// in a main-thread runnable, and that runnable cannot run until onCreate returns. By then
		// the lists and adapters exist.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_device_list);
		initView();
		initData();
	}

	/**
	 * Allocates every backing list and binds both adapters; the lists are later cleared and
	 * refilled in place, never replaced, so the adapters and handler always see the same objects.
	 */
	private void initData() {
		ownerArrayList = new ArrayList<>();
		nameDeviceList = new ArrayList<>();
		ownerArrayOthersList = new ArrayList<>();
		nameDeviceOthersList = new ArrayList<>();
		type = new ArrayList<>();
		typeOthers = new ArrayList<>();
		deviceArrayList = new ArrayList<>();
		deviceOthersArrayList = new ArrayList<>();
		boundGwSnList = new ArrayList<>();
		boundGwSnOthersList = new ArrayList<>();

		myAdp = new MyAdp();
		myAdpothers = new MyAdpothers();
		verificationLv.setAdapter(myAdp);
		othersListview.setAdapter(myAdpothers);
	}

	// 更新分享列表
	private void updateList() {
		// The adapter holds its own copy of deviceArrayList, so its row count is that list's size
		// after the copy; getView then reads the other lists at the same position.
		myAdp.clear();
		myAdp.addAll(deviceArrayList);
		myAdp.notifyDataSetChanged();
	}

	// 更新他人分享列表
	private void updateOthersList() {
		myAdpothers.clear();
		myAdpothers.addAll(deviceOthersArrayList);
		myAdpothers.notifyDataSetChanged();
	}

	private void initView() {
		// Created before the first fetch below, because that fetch's callbacks post to this
		// handler through mySendEmptyMessage.
		myHandler = new MyHandler(this);

		backBtn = (Button) findViewById(R.id.btn_back);
		verificationLv = (ListView) findViewById(R.id.listview);
		othersListview = (ListView) findViewById(R.id.listview_others);

		verificationRbtn = (RadioButton) findViewById(R.id.rbtn_verification);
		othersVerificationRbtn = (RadioButton) findViewById(R.id.rbtn_verification_others);
		noMessageSharRl = (RelativeLayout) findViewById(R.id.rl_no_message_shar);
		mTabRadioGroup = (RadioGroup) findViewById(R.id.tabs_rg);
		// Each tab switch swaps which ListView is visible and reloads that tab from the server.
		// Offline, it instead clears the tab's lists and pushes the empty list to the adapter, so
		// stale rows are not shown.
		mTabRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rbtn_verification:
                        verificationRbtn.setTextColor(getResources().getColor(R.color.dev_active_blue_text));
                        othersVerificationRbtn.setTextColor(getResources().getColor(R.color.tab_text_color_unselector));
						othersListview.setVisibility(View.GONE);
						verificationLv.setVisibility(View.VISIBLE);
						if (Utils.IsHaveInternet(ShareDeviceListActivity.this)) {
							setDestroyDeviceList();
							getShowShareList();
						}else {
							showToast(ShareDeviceListActivity.this, getString(R.string.net_unavailable));
							setDestroyDeviceList();
							updateList();
						}
                        break;
                    case R.id.rbtn_verification_others:
                        verificationRbtn.setTextColor(getResources().getColor(R.color.tab_text_color_unselector));
                        othersVerificationRbtn.setTextColor(getResources().getColor(R.color.dev_active_blue_text));
						verificationLv.setVisibility(View.GONE);
						othersListview.setVisibility(View.VISIBLE);
						if (Utils.IsHaveInternet(ShareDeviceListActivity.this)) {
							setDestroyDeviceOthersList();
							getShowShareOthersList();
						}else {
							showToast(ShareDeviceListActivity.this, getString(R.string.net_unavailable));
							setDestroyDeviceOthersList();
							updateOthersList();
						}
                        break;
                    default:
                        break;
                }
            }
        });

		// Only the "my shares" tab is loaded at start; the others tab is first fetched when its
		// radio button is checked.
		verificationLv.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		verificationRbtn.setOnClickListener(this);
		othersVerificationRbtn.setOnClickListener(this);

		if (Utils.IsHaveInternet(this)) {
			getShowShareList();
		} else {
			showToast(this, getString(R.string.net_unavailable));
		}
	}

	@Override
	protected void onDestroy() {
		dismissWaitingDialog();
		if (myHandler != null) {
			myHandler.removeCallbacksAndMessages(null);
		}
		setDestroyDeviceList();
		setDestroyDeviceOthersList();
		if (myAdp != null) {
			myAdp.clear();
		}
		if (myAdpothers != null) {
			myAdpothers.clear();
		}
		// A dialog still showing when its activity is destroyed is reported by Android as a leaked
		// window, so it is dismissed before super.onDestroy.
		if (dialog != null){
			if (dialog.isShowing()){
				dialog.dismiss();
			}
		}
		super.onDestroy();
	}

	/**
	 * Empties the five "my shares" lists together; all are cleared at once so their positions
	 * start aligned again at zero.
	 */
	private void setDestroyDeviceList() {
		ownerArrayList.clear();
		nameDeviceList.clear();
		deviceArrayList.clear();
		boundGwSnList.clear();
		type.clear();
	}

	private void setDestroyDeviceOthersList() {
		typeOthers.clear();
		deviceOthersArrayList.clear();
		boundGwSnOthersList.clear();
		ownerArrayOthersList.clear();
		nameDeviceOthersList.clear();
	}

	// 获取分享设备列表
	private void getShowShareList() {
		// The waiting dialog shown here is dismissed by whichever result message MyHandler
		// receives: list success, empty or fail.
		showWaitingDialog();
		new Thread() {

			@Override
			public void run() {
				super.run();
				HashMap<String, String> params = new HashMap<String, String>();
				// The "type" value is the string "true" for shares the user made;
				// getShowShareOthersList sends "false" for the same path.
				params.put("type", String.valueOf(true));
				final String str = HttpsUtils.sendPostResquest(ShareDeviceListActivity.this,
						"/iot/share_devicelist", params, "UTF-8");
				MyLog.i(TAG, "str-->" + str);
				// The lists are filled on the main thread, which also clears them and draws the rows.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(str!=null && str.length()>0){
							try {
								JSONObject strJson = new JSONObject(str);
								if ("success".equals(strJson.getString("status"))) {
									// "deivcelist" is the key as read from the server reply; a
									// missing key throws JSONException and ends in postFail.
									JSONArray deviceList = strJson.getJSONArray("deivcelist");
									// A fetch that started before the last tab tap may end after it: each
									// reply replaces the rows instead of adding to them.
									setDestroyDeviceList();
									if (deviceList != null && deviceList.length() > 0) {
										for (int i = 0; i < deviceList.length(); i++) {
											JSONObject obj = deviceList.getJSONObject(i);

											// One entry per item, "" when the key is absent, so
											// boundGwSnList.get(i) always refers to reply item i.
											if (obj.has("bound_gw_sn")) {
												boundGwSnList.add(obj.getString("bound_gw_sn"));
											} else {
												boundGwSnList.add("");
											}
											if (obj.has("user")) {
												// 只保持分享的锁,不是网关下面的锁
												if (boundGwSnList.get(i) == null || boundGwSnList.get(i).length() <= 0) {
													ownerArrayList.add(obj.getString("user"));
												}
											}
											// Uses the same gateway filter as the owner list, so
											// owner and type entries are added for the same items.
											// Example: items with serials "", "G1", "" give two
											// owners and two types.
											if (obj.has("type")) {
												if (boundGwSnList.get(i) == null || boundGwSnList.get(i).length() <= 0) {
													type.add(obj.getInt("type"));
												}
											}
											// getLockDevice returns "" for a device bound to a
											// gateway and null when no user device has this
											// address. getCount later drops the "" entries, but
											// null entries stay.
											if (obj.has("sn")) {
												deviceArrayList
														.add(getLockDevice(obj
																.getString("sn")));
												// Looks up the display name by matching the item's
												// address against RunStatus.userInfo.devices; every
												// matching device adds a name, and a match on a
												// gateway-bound item adds nothing.
												for (int j = 0; j < RunStatus.userInfo.devices
														.size(); j++) {
													if (deviceArrayList.get(i) != null
															&& deviceArrayList.get(i)
															.equals(RunStatus.userInfo.devices
															.get(j).getAddr())) {
														if (boundGwSnList.get(i) == null
																|| boundGwSnList
																.get(i)
																.length() <= 0) {
															nameDeviceList
																	.add(RunStatus.userInfo.devices
																			.get(j)
																			.getName());
														}
													}
												}

											}

										}
										MyLog.i(TAG, "获取分享设备列表为：deivceList="
												+ deviceList);
										// Sent even when the filtering above left no owners; the
										// handler then skips getCount and still refreshes the
										// adapter.
										mySendEmptyMessage(MSG_SHARE_DEVICE_LIST_SUC);

									}else {
										MyLog.i(TAG, "获取分享设备列表为空：deivceList="
												+ deviceList);
										// The message is posted before the lists are cleared
										// below. Both steps run on the main thread, so the clear
										// finishes before the handler reacts.
										mySendEmptyMessage(MSG_SHARE_DEVICE_OTHER_EMPTY);
										if (ownerArrayList != null
												&& nameDeviceList != null) {
											setDestroyDeviceList();
										}
									}

								} else {
									// The server code goes to the handler in arg1. A non-numeric
									// code throws NumberFormatException, which the catch below
									// turns into postFail.
									if (strJson.has("code")) {
										int code = Integer.valueOf(strJson.getString("code"));
										Message msg = new Message();
										msg.what = MSG_SHARE_DEVICE_LIST_FAIL;
										msg.arg1 = code;
										mySendMessage(msg);
									} else {
										postFail(MSG_SHARE_DEVICE_LIST_FAIL);
									}
								}
							} catch (JSONException | NumberFormatException e) {
								e.printStackTrace();
								postFail(MSG_SHARE_DEVICE_LIST_FAIL);
							}
						} else {
							postFail(MSG_SHARE_DEVICE_LIST_FAIL);
							MyLog.i(TAG, "获取分享设备列表失败：res="+str);
						}
					}
				});
			}
		}.start();
	}

	//获取他人分享设备列表
	private void getShowShareOthersList() {
		// Mirrors getShowShareList for shares received by this user. It sends "type" as "false",
		// and each item's sharer is read from "owner" instead of "user".
		showWaitingDialog();
		new Thread() {

			@Override
			public void run() {
				super.run();
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("type", String.valueOf(false));
				final String str = HttpsUtils.sendPostResquest(ShareDeviceListActivity.this,
						"/iot/share_devicelist", params, "UTF-8");

				MyLog.i(TAG, "str-->" + str);
				// The lists are filled on the main thread, which also clears them and draws the rows.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(str!=null && str.length()>0){
							try {
								JSONObject strJson = new JSONObject(str);
								if ("success".equals(strJson.getString("status"))) {
									JSONArray deviceList = strJson
											.getJSONArray("deivcelist");
									// A fetch that started before the last tab tap may end after it: each
									// reply replaces the rows instead of adding to them.
									setDestroyDeviceOthersList();
									if (deviceList != null && deviceList.length() > 0) {
										for (int i = 0; i < deviceList.length(); i++) {
											JSONObject obj = deviceList.getJSONObject(i);
											if (obj.has("bound_gw_sn")) {
												boundGwSnOthersList.add(obj.getString("bound_gw_sn"));
											} else {
												boundGwSnOthersList.add("");
											}
											// Like the own-shares loop, only items without a bound
											// gateway serial add an owner, type and name.
											if (obj.has("owner")) {
												// 只保持分享的锁,不是网关下面的锁
												if (boundGwSnOthersList.get(i) == null
														|| boundGwSnOthersList.get(i).length() <= 0) {
													ownerArrayOthersList.add(obj
															.getString("owner"));
												}
											}

											if (obj.has("type")) {
												if (boundGwSnOthersList.get(i) == null
														|| boundGwSnOthersList.get(i)
														.length() <= 0) {
													typeOthers.add(obj.getInt("type"));
												}
											}
											if (obj.has("sn")) {
												deviceOthersArrayList
														.add(getLockDevice(obj
																.getString("sn")));
												for (int j = 0; j < RunStatus.userInfo.devices.size(); j++) {
													if (deviceOthersArrayList.get(i) != null
															&& deviceOthersArrayList
															.get(i)
															.equals(RunStatus.userInfo.devices
																	.get(j)
																	.getAddr())) {
														if (boundGwSnOthersList.get(i) == null
																|| boundGwSnOthersList
																.get(i).length() <= 0) {
															nameDeviceOthersList
																	.add(RunStatus.userInfo.devices
																			.get(j)
																			.getName());
														}
													}
												}
											}
										}
										MyLog.i(TAG, "获取他人分享设备列表为：deivceList="
												+ deviceList);
										// The handler runs getCount only if both owner and name
										// lists are non-empty, then copies deviceOthersArrayList
										// into the others adapter.
										mySendEmptyMessage(MSG_SHARE_DEVICE_OTHER_SUC);

									}else {
										MyLog.i(TAG, "获取他人分享设备列表为空：deivceList="
												+ deviceList);
										mySendEmptyMessage(MSG_SHARE_DEVICE_OTHER_EMPTY);
										if (ownerArrayOthersList != null && nameDeviceOthersList != null) {
											setDestroyDeviceOthersList();
										}
									}

								} else {
									if (strJson.has("code")) {
										int code = Integer.valueOf(strJson.getString("code"));
										Message msg = new Message();
										msg.what = MSG_SHARE_DEVICE_LIST_FAIL;
										msg.arg1 = code;
										mySendMessage(msg);
									} else {
										postFail(MSG_SHARE_DEVICE_LIST_FAIL);
									}
								}
							} catch (JSONException | NumberFormatException e) {
								e.printStackTrace();
								postFail(MSG_SHARE_DEVICE_LIST_FAIL);
							}
						} else {
							postFail(MSG_SHARE_DEVICE_LIST_FAIL);
							MyLog.i(TAG, "获取他人分享设备列表失败：res="+str);
						}
					}
				});
			}
		}.start();
	}

	//从涂鸦家庭中删除分享成员
	private void deleteFromTuya(final boolean type, final String device, final int position, final long homeId){
		// Runs on a worker thread. It resolves which Tuya account to remove, looks that account up
		// among the members of the home, removes it, and only then calls getDeviceDelete. A
		// failure in the Tuya step stops the chain with a toast, except for PERMISSION_DENIED.
		new Thread() {
			@Override
			public void run() {
				super.run();
				String tuyaAccount = null;
				// For the user's own shares the member to remove is the sharee, whose Tuya account
				// must be fetched from the server by user name.
				if (type){
					HashMap<String, String> params = null;
					String res = null;
					String user = ownerArrayList.get(position);

					// 从服务器获取被分享用户的涂鸦账号
					params = new HashMap<String, String>();
					params.put("type", "tuya");
					params.put("user",user);
					res = HttpsUtils.sendPostResquest(ShareDeviceListActivity.this, "/iot/extra_info_get", params,
							"UTF-8");
					MyLog.i(TAG, "PATH_EXTRA_INFO_GET 返回：" + res);
					if (res != null && res.length() > 0) {
						try {
							JSONObject resJO = new JSONObject(res);
							if (resJO.has("status") && "success".equals(resJO.getString("status"))){
								// tuyaAccount is set only on a "success" status; otherwise it
								// stays null and the member search below finds no match for it.
								tuyaAccount = resJO.getString("tuya_user");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							mySendEmptyMessage(MSG_GET_TUYA_ACC_FAIL);
						}
					}else {
						mySendEmptyMessage(MSG_GET_TUYA_ACC_FAIL);
					}
				}else {
					// For a device shared with this user, the member to remove is this user's own
					// Tuya account.
					tuyaAccount = RunStatus.userInfo.tuyaAcc;
				}

				// A final copy of the account so the anonymous callbacks below can read it.
				String finalidd = tuyaAccount;
				TuyaHomeSdk.getMemberInstance().queryMemberList(homeId, new ITuyaGetMemberListCallback() {
					@Override
					public void onSuccess(List<MemberBean> listt) {
						if (listt != null) {
							for (int i = 0; i < listt.size(); i++) {
								// The member whose account equals the resolved one is removed;
								// getDeviceDelete runs only from that removal's onSuccess.
								if (listt.get(i).getAccount().equals(finalidd)) {
									TuyaHomeSdk.getMemberInstance().removeMember(listt.get(i).getMemberId(), new IResultCallback() {
										@Override
										public void onError(String code, String error) {
											MyLog.i(TAG, "删除成员："+ finalidd + "失败" + "  code = "+ code + " error = " +error);
											mySendEmptyMessage(MSG_TUYA_ERROR);
										}
										@Override
										public void onSuccess() {
											MyLog.i(TAG, "删除成员："+ finalidd + "成功" + "  device = "+ device);
											getDeviceDelete(type, device, position);
										}
									});
									// Returning here stops the search and skips the
									// getDeviceDelete call below, so the server delete is
									// requested once.
									return;
								}
							}
						}
						// No member matched (or the list was null), so there is nothing to remove
						// in Tuya and the server delete goes ahead directly.
						getDeviceDelete(type, device, position);
					}
					@Override
					public void onError(String code, String error) {
						MyLog.i(TAG, "删除成员失败："+ finalidd + "失败" + "  code = "+ code + " error = " +error);
						// A PERMISSION_DENIED query error still lets the server delete proceed;
						// any other code shows the Tuya error toast.
						if (code.equals("PERMISSION_DENIED")){
							getDeviceDelete(type, device, position);
						}else {
							mySendEmptyMessage(MSG_TUYA_ERROR);
						}
					}
				});
			}
		}.start();
	}

	// 删除分享设备
	private void getDeviceDelete(final boolean types, final String device, final int position) {
		// Posts the delete on a worker thread, sending the device, the "type" flag and the owner
		// at that row. true reads ownerArrayList and false reads ownerArrayOthersList, so position
		// must index the tab that was tapped.
		new Thread() {
			@Override
			public void run() {
				HashMap<String, String> params = null;
				String res = null;
				params = new HashMap<>();
				params.put("type", String.valueOf(types));
				params.put("device", device);
				if (types) {
					params.put("user", ownerArrayList.get(position));

				} else {
					params.put("user", ownerArrayOthersList.get(position));
				}
				res = HttpsUtils.sendPostResquest(ShareDeviceListActivity.this, "/iot/delete_share",
						params, "UTF-8");
				if(res!=null && res.length()>0){
					try {
						JSONObject resJO = new JSONObject(res);
						if (resJO.has("status")) {
							// All list changes for a success are posted to the main thread, the
							// same thread that fills, clears and draws these lists.
							if ("success".contentEquals(resJO.getString("status"))) {
								// The rows are removed on the main thread, which also fills, clears and draws them.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (types) {
											// The notice is sent before the removals because it
											// reads ownerArrayList.get(position), which would
											// point at another owner once the row is gone.
											MqttManager.getInstance().noticfication(MqttUtils.getAppUnbindNotifyTopic(ownerArrayList.get(position)),
													MqttUtils.getContentUnbind(device), 2);
											// These four lists are parallel and share one row index, so
											// each loses the same position to stay aligned. nameDeviceList
											// can be shorter (see the fetch loop), so it loses it only if held.
											deviceArrayList.remove(position);
											ownerArrayList.remove(position);
											type.remove(position);
											if (position < nameDeviceList.size()) {
												nameDeviceList.remove(position);
											}
										}else {
											// Deletes from the others tab send no MQTT notice;
											// only the four received-share lists lose the row.
											ownerArrayOthersList.remove(position);
											if (position < nameDeviceOthersList.size()) {
												nameDeviceOthersList.remove(position);
											}
											typeOthers.remove(position);
											deviceOthersArrayList.remove(position);
										}
										// Sent only when the deleted row was the last one left; it
										// switches to the empty-list layout.
										if ((types ? deviceArrayList : deviceOthersArrayList).isEmpty()) {
											mySendEmptyMessage(MSG_SHARE_DEVICE_OTHER_EMPTY);
										}
										// Queued after the optional empty message, so the handler
										// first hides the lists and then refreshes both adapters
										// and reloads device data.
										mySendEmptyMessage(MSG_SHARE_DEVICE_DELETE_SUC);
									}
								});
								MyLog.i(TAG, "删除分享设备成功：res=" + res);
							} else {
								if (resJO.has("code")) {
									// Same handling as in the fetches: the server code goes in
									// arg1, and a non-numeric code is caught and reported through
									// postFail.
									int code = Integer.valueOf(resJO.getString("code"));
									Message msg = new Message();
									msg.what = MSG_SHARE_DEVICE_LIST_FAIL;
									msg.arg1 = code;
									mySendMessage(msg);
									MyLog.i(TAG, "删除分享设备失败：res=" + res);
								} else {
									postFail(MSG_SHARE_DEVICE_LIST_FAIL);
								}
							}
						} else {
							postFail(MSG_SHARE_DEVICE_LIST_FAIL);
						}
					} catch (JSONException | NumberFormatException e) {
						e.printStackTrace();
						postFail(MSG_SHARE_DEVICE_LIST_FAIL);
					}
				} else {
					// An empty or null reply is treated as a failed delete; the rows stay
					// unchanged.
					postFail(MSG_SHARE_DEVICE_LIST_FAIL);
					MyLog.i(TAG, "删除分享设备失败：res=" + res);
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;

			default:
				break;
		}

	}

	/**
	 * Static, with only a weak reference to the activity, so queued messages don't keep a finished
	 * activity in memory. Every branch reads the activity through wf.get().
	 */
	private static class MyHandler extends Handler {
		private WeakReference<ShareDeviceListActivity> wf = null;

		public MyHandler(ShareDeviceListActivity activity) {
			wf = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// After the activity has been collected, queued messages are ignored instead of
			// touching its views.
			if (wf.get() == null) {
				return;
			}
			switch (msg.what) {
				// The empty state hides both ListViews; a later tab switch makes one visible
				// again, and noMessageSharRl stays up until a fetch succeeds.
				case MSG_SHARE_DEVICE_OTHER_EMPTY:
					wf.get().dismissWaitingDialog();
					wf.get().noMessageSharRl.setVisibility(View.VISIBLE);
					wf.get().verificationLv.setVisibility(View.GONE);
					wf.get().othersListview.setVisibility(View.GONE);
					break;
				case MSG_SHARE_DEVICE_LIST_SUC:
					wf.get().dismissWaitingDialog();
					wf.get().noMessageSharRl.setVisibility(View.GONE);
					// getCount runs only when both owners and names are present. It strips ""
					// entries from both device lists, which brings deviceArrayList down to one
					// entry per unbound item before the adapter copies it.
					if (wf.get().ownerArrayList != null
							&& wf.get().ownerArrayList.size() > 0) {
						if (wf.get().nameDeviceList != null
								&& wf.get().nameDeviceList.size() > 0) {
							wf.get().getCount();
						}
					}
					wf.get().updateList();
					break;
				case MSG_SHARE_DEVICE_LIST_FAIL:
					wf.get().dismissWaitingDialog();
					wf.get().showToast(wf.get(),
							ErrorCode.getHttpErrorString(wf.get(), msg.arg1));
					break;
				case MSG_SHARE_DEVICE_OTHER_SUC:
					wf.get().dismissWaitingDialog();
					wf.get().noMessageSharRl.setVisibility(View.GONE);
					if (wf.get().ownerArrayOthersList != null
							&& wf.get().ownerArrayOthersList.size() > 0) {
						if (wf.get().nameDeviceOthersList != null
								&& wf.get().nameDeviceOthersList.size() > 0) {
							wf.get().getCount();
						}
					}
					wf.get().updateOthersList();
					break;
				// Deletes send no waiting dialog, so this branch only refreshes both adapters from
				// the already trimmed lists.
				case MSG_SHARE_DEVICE_DELETE_SUC:
					wf.get().updateList();
					wf.get().updateOthersList();
					// The refresh of RunStatus user devices and the MQTT heartbeat are network
					// calls, so they run off the main thread. Both read shared state that later
					// fetches use for name and gateway lookups.
					new Thread() {

						@Override
						public void run() {
							super.run();
							HttpsUtils.updateRunStatusUserInfoDevices(wf.get());
							MqttManager.getInstance().getHeart();
						}
					} .start();
					break;
				case MSG_TUYA_ERROR:
					wf.get().dismissWaitingDialog();
					wf.get().showToast(wf.get(), wf.get().getString(R.string.error_tuya));
					break;
				case MSG_GET_TUYA_ACC_FAIL:
					wf.get().dismissWaitingDialog();
					wf.get().showToast(wf.get(), wf.get().getString(R.string.error_tuya_getacc));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Draws "my shares" rows. The row count comes from deviceArrayList, while the owner, name,
	 * type and device for a row are all read at the same position.
	 */
	private class MyAdp extends ArrayAdapter<String> {

		private LayoutInflater inflater = null;
		private int resource = R.layout.item_share_device_list;
		/**
		 * These view fields are rebound on every getView call, so they only describe the row most
		 * recently drawn.
		 */
		private View view;
		private TextView devNameTv;
		private TextView bottomTitleTv;
		private TextView addrLockTv1;
		private TextView addrLockTv2;
		private TextView addrLockTv3;
		private RelativeLayout ll1;
		private RelativeLayout ll2;
		private RelativeLayout ll3;
		private View lineView;
		private RelativeLayout gatewayRl;
		private Button deleteBtn;

		public MyAdp() {
			super(ShareDeviceListActivity.this,
					R.layout.item_share_device_list);
			inflater = LayoutInflater.from(ShareDeviceListActivity.this);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(resource, parent, false);
			}
			if (ownerArrayList != null && position < ownerArrayList.size()) {

				if (nameDeviceList != null && position < nameDeviceList.size()) {

					view = convertView.findViewById(R.id.view);
					devNameTv = (TextView) convertView
							.findViewById(R.id.tv_dev_name);

					bottomTitleTv = (TextView) convertView
							.findViewById(R.id.tv_bottom_title);

					addrLockTv1 = (TextView) convertView
							.findViewById(R.id.tv_addr_lock1);

					addrLockTv2 = (TextView) convertView
							.findViewById(R.id.tv_addr_lock2);

					addrLockTv3 = (TextView) convertView
							.findViewById(R.id.tv_addr_lock3);

					ll1 = (RelativeLayout) convertView
							.findViewById(R.id.ll_1);

					ll2 = (RelativeLayout) convertView
							.findViewById(R.id.ll_2);

					ll3 = (RelativeLayout) convertView
							.findViewById(R.id.ll_3);

					lineView = convertView.findViewById(R.id.line);

					gatewayRl = (RelativeLayout) convertView.findViewById(R.id.rl_gateway);

					deleteBtn = (Button) convertView.findViewById(R.id.btn_delete);
					devNameTv.setText(nameDeviceList.get(position));

					setScrollingText(devNameTv);
					setScrollingText(addrLockTv1);
					setScrollingText(addrLockTv2);
					setScrollingText(addrLockTv3);
					setScrollingText(bottomTitleTv);

					// Type 2 rows use the lock icon and text and hide the gateway block. Any other
					// type is drawn as a gateway and lists the locks bound to its serial.
					if (type.get(position) == 2) {
						view.setBackgroundResource(R.mipmap.icon_yes_lock);
						bottomTitleTv.setText(getContext().getString(
								R.string.share_user_device_list_smart_lock,
								getString(R.string.smart_lock),
								nameDeviceList.get(position),
								ownerArrayList.get(position)));

						gatewayRl.setVisibility(View.GONE);
						lineView.setVisibility(View.GONE);
						ll1.setVisibility(View.GONE);
						ll2.setVisibility(View.GONE);
						ll3.setVisibility(View.GONE);
					} else {
						view.setBackgroundResource(R.mipmap.gw_share);
						bottomTitleTv.setText(getContext().getString(
								R.string.share_user_device_list_wg,
								getString(R.string.wg),
								ownerArrayList.get(position)));

						// 网关下的锁具
						ArrayList<UserDevice> userDevices = getLockUnderGw(deviceArrayList.get(position));
						// Shows up to three bound locks, each in its own row block. Example: two
						// locks show ll1 and ll2 with their names and hide ll3; with four locks
						// only the first three names appear.
						if (userDevices != null && userDevices.size() > 0){
							if (userDevices.size() >= 1) {
								lineView.setVisibility(View.VISIBLE);
								gatewayRl.setVisibility(View.VISIBLE);
								ll1.setVisibility(View.VISIBLE);
								ll2.setVisibility(View.GONE);
								ll3.setVisibility(View.GONE);
								UserDevice lockGen = userDevices.get(0);
								addrLockTv1.setText(lockGen.getName());
							}
							if (userDevices.size() >= 2) {
								ll2.setVisibility(View.VISIBLE);
								ll3.setVisibility(View.GONE);
								UserDevice lockGen = userDevices.get(1);
								addrLockTv2.setText(lockGen.getName());
							}
							if (userDevices.size() >= 3) {
								ll3.setVisibility(View.VISIBLE);
								UserDevice lockGen = userDevices.get(2);
								addrLockTv3.setText(lockGen.getName());
							}
						} else {
							gatewayRl.setVisibility(View.GONE);
							lineView.setVisibility(View.GONE);
							ll1.setVisibility(View.GONE);
							ll2.setVisibility(View.GONE);
							ll3.setVisibility(View.GONE);
						}
					}
					// The tag is set to this row's position on each bind, so a recycled button
					// always carries the position it was last drawn for.
					deleteBtn.setTag(position);
					deleteBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int posiDelete = (int) v.getTag();
							if (posiDelete == position){
								if (dialog!=null){
									if (dialog.isShowing()){
										dialog.dismiss();
									}
								}
								// The confirm dialog replaces any earlier one; its OK callback
								// decides between the Tuya path and a direct server delete.
								dialog = DialogUtils.get2ButtonDialog(ShareDeviceListActivity.this,
										getString(R.string.tip),
										getString(R.string.delete_check),
										getString(R.string.cancel),
										getString(R.string.ok),
										null,
										new DialogUtils.DialogButtonClickListener() {
											@Override
											public void onClick() {
												// A positive Tuya home id sends the delete through
												// deleteFromTuya without an internet check;
												// otherwise the network is checked first and
												// getDeviceDelete is called directly.
												long tuyaHomeidd = getTuyaHomeid(deviceArrayList.get(position));
												if (tuyaHomeidd > 0){
													deleteFromTuya(true,deviceArrayList.get(position),position, tuyaHomeidd);
												}else {
													if (Utils.IsHaveInternet(ShareDeviceListActivity.this)) {
														getDeviceDelete(true, deviceArrayList.get(position),  position);
													}else {
														showToast(ShareDeviceListActivity.this, getString(R.string.net_unavailable));
													}
												}
											}
										});
								dialog.show();
							}
						}
					});
				}
			}

			return convertView;
		}
	}

	/**
	 * Same row layout and delete flow as MyAdp, driven by the received-share lists and passing
	 * false as the delete type.
	 */
	private class MyAdpothers extends ArrayAdapter<String> {

		private LayoutInflater inflater = null;
		private int resource = R.layout.item_share_device_list;
		private View view;
		private TextView devNameTv;
		private TextView bottomTitleTv;

		private TextView addrLockTv1;
		private TextView addrLockTv2;
		private TextView addrLockTv3;

		private RelativeLayout ll1;
		private RelativeLayout ll2;
		private RelativeLayout ll3;

		private View lineView;
		private RelativeLayout gatewayRl;
		private Button deleteBtn;

		public MyAdpothers() {
			super(ShareDeviceListActivity.this,
					R.layout.item_share_device_list);
			inflater = LayoutInflater.from(ShareDeviceListActivity.this);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(resource, parent, false);
			}
			if (ownerArrayOthersList != null
					&& position < ownerArrayOthersList.size()) {
				if (nameDeviceOthersList != null
						&& position < nameDeviceOthersList.size()) {
					view = convertView.findViewById(R.id.view);
					devNameTv = (TextView) convertView
							.findViewById(R.id.tv_dev_name);

					bottomTitleTv = (TextView) convertView
							.findViewById(R.id.tv_bottom_title);

					addrLockTv1 = (TextView) convertView
							.findViewById(R.id.tv_addr_lock1);

					addrLockTv2 = (TextView) convertView
							.findViewById(R.id.tv_addr_lock2);
					addrLockTv3 = (TextView) convertView
							.findViewById(R.id.tv_addr_lock3);

					ll1 = (RelativeLayout) convertView.findViewById(R.id.ll_1);
					ll2 = (RelativeLayout) convertView.findViewById(R.id.ll_2);
					ll3 = (RelativeLayout) convertView.findViewById(R.id.ll_3);

					lineView = convertView.findViewById(R.id.line);

					gatewayRl = (RelativeLayout) convertView.findViewById(R.id.rl_gateway);

					deleteBtn = (Button) convertView.findViewById(R.id.btn_delete);

					// 配置文字跑马灯效果
					setScrollingText(devNameTv);
					setScrollingText(addrLockTv1);
					setScrollingText(addrLockTv2);
					setScrollingText(addrLockTv3);
					setScrollingText(bottomTitleTv);

					devNameTv.setText(nameDeviceOthersList.get(position));

					if (typeOthers.get(position) == 2) {
						view.setBackgroundResource(R.mipmap.icon_yes_lock);
						// Both branches use the same format string, with the owner first and then
						// the device kind: smart lock for type 2, gateway otherwise.
						bottomTitleTv.setText(getContext().getString(
								R.string.share_user_device_list_smart_lock_wg,
								ownerArrayOthersList.get(position),
								getString(R.string.smart_lock)));

						gatewayRl.setVisibility(View.GONE);
						lineView.setVisibility(View.GONE);
						ll1.setVisibility(View.GONE);
						ll2.setVisibility(View.GONE);
						ll3.setVisibility(View.GONE);
					} else {
						view.setBackgroundResource(R.mipmap.icon_share_on_gw);
						bottomTitleTv.setText(getContext().getString(
								R.string.share_user_device_list_smart_lock_wg,
								ownerArrayOthersList.get(position),
								getString(R.string.wg)));

						// 网关下的锁具
						ArrayList<UserDevice> userDevices = getLockUnderGw(deviceOthersArrayList.get(position));
						if (userDevices != null && userDevices.size() > 0) {
							if (userDevices.size() >= 1) {
								lineView.setVisibility(View.VISIBLE);
								gatewayRl.setVisibility(View.VISIBLE);
								ll1.setVisibility(View.VISIBLE);
								ll2.setVisibility(View.GONE);
								ll3.setVisibility(View.GONE);
								UserDevice lockGen = userDevices.get(0);
								addrLockTv1.setText(lockGen.getName());
							}
							if (userDevices.size() >= 2) {
								ll2.setVisibility(View.VISIBLE);
								ll3.setVisibility(View.GONE);
								UserDevice lockGen = userDevices.get(1);
								addrLockTv2.setText(lockGen.getName());
							}
							if (userDevices.size() >= 3) {
								ll3.setVisibility(View.VISIBLE);
								UserDevice lockGen = userDevices.get(2);
								addrLockTv3.setText(lockGen.getName());
							}
						} else {
							gatewayRl.setVisibility(View.GONE);
							lineView.setVisibility(View.GONE);
							ll1.setVisibility(View.GONE);
							ll2.setVisibility(View.GONE);
							ll3.setVisibility(View.GONE);
						}
					}
					deleteBtn.setTag(position);
					deleteBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int posiDelete = (int) v.getTag();
							if (posiDelete == position){
								if (dialog!=null){
									if (dialog.isShowing()){
										dialog.dismiss();
									}
								}
								dialog = DialogUtils.get2ButtonDialog(ShareDeviceListActivity.this,
										getString(R.string.tip),
										getString(R.string.delete_check),
										getString(R.string.cancel),
										getString(R.string.ok),
										null,
										new DialogUtils.DialogButtonClickListener() {
											@Override
											public void onClick() {
												long tuyaHomeidd = getTuyaHomeid(deviceOthersArrayList.get(position));
												if (tuyaHomeidd > 0){
													// Passing false makes deleteFromTuya remove this
													// user's own Tuya account from the home and makes
													// getDeviceDelete use the others lists.
													deleteFromTuya(false,deviceOthersArrayList.get(position),position, tuyaHomeidd);
												}else {
													if (Utils.IsHaveInternet(ShareDeviceListActivity.this)) {
														getDeviceDelete(false, deviceOthersArrayList.get(position),  position);
													}else {
														showToast(ShareDeviceListActivity.this, getString(R.string.net_unavailable));
													}
												}
											}
										});
								dialog.show();
							}
						}
					});
				}
			}
			return convertView;
		}
	}

	// 根据mac获取不在网关下的锁地址，网关下的锁返回空字符串
	private String getLockDevice(String mac) {
		// Returns mac for a user device with no bound gateway serial, "" for one bound to a
		// gateway, and null when no device has this address. Example: a device with address "A"
		// and serial "G1" gives "".
		if (mac == null) {
			return null;
		}
		String macLock = null;
		// The loop does not stop at a match, so if several devices share the address, the last one
		// decides the result.
		for (int j = 0; j < RunStatus.userInfo.devices.size(); j++) {
			if (RunStatus.userInfo.devices.get(j).getAddr().equals(mac)) {
				if (RunStatus.userInfo.devices.get(j).getBoundGwSn() != null
					&& !RunStatus.userInfo.devices.get(j).getBoundGwSn().equals("")){
					macLock = "";
				} else {
					macLock = mac;
				}
			}
		}
		return macLock;
	}

	//根据设备的gw 获取网关下面的设备
	private ArrayList<UserDevice> getLockUnderGw(String gw) {
		// Collects every user device whose bound gateway serial equals gw. A null gw gives null;
		// no match gives an empty list, which the adapters treat the same as null.
		if (gw == null) {
			return null;
		}
		ArrayList<UserDevice> listdevices = new ArrayList<>();
		for (int j = 0; j < RunStatus.userInfo.devices.size(); j++) {
			if (RunStatus.userInfo.devices.get(j).getBoundGwSn() != null){
				if (RunStatus.userInfo.devices.get(j).getBoundGwSn().equals(gw)){
					listdevices.add(RunStatus.userInfo.devices.get(j));
				}
			}
		}
		return listdevices;
	}

	//去掉deviceArrayList，deviceOthersArrayList里面是空字符串item，
	private void getCount(){
		// Removes "" entries from both device lists, whichever tab triggered it; null entries are
		// kept because of the null check.
		if(deviceArrayList != null) {
			for (int i = 0; i < deviceArrayList.size(); i++) {
				if (deviceArrayList.get(i) != null && deviceArrayList.get(i).length() <= 0) {
					deviceArrayList.remove(i);
					// Removal shifts the next entry into index i, so i steps back to check it.
					// Example: ["a","","","b"] becomes ["a","b"] with both blanks removed.
					i--;
				}
			}
		}

		if(deviceOthersArrayList != null) {
			for (int i = 0; i < deviceOthersArrayList.size(); i++) {
				if (deviceOthersArrayList.get(i) != null && deviceOthersArrayList.get(i).length() <= 0) {
					deviceOthersArrayList.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * The marquee only scrolls when the TextView is single-line and selected, so all these
	 * settings are applied together for each text view in a row.
	 */
	private void setScrollingText(TextView s) {
		s.setMovementMethod(LinkMovementMethod.getInstance());
		s.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		s.setSingleLine(true);
		s.setSelected(true);
		s.setFocusable(true);
		s.setFocusableInTouchMode(true);
	}

	/**
	 * Returns the tuyaHomeId of the first Tuya bean whose sn equals devSn. It returns 0 for a null
	 * or empty serial, a null bean list or no match, and callers treat 0 as "no Tuya home".
	 */
	private long getTuyaHomeid(String devSn){
		for (int j = 0; devSn != null && devSn.length() > 0 && RunStatus.userInfo.tuyaHjjdDevBeans != null
				&& j < RunStatus.userInfo.tuyaHjjdDevBeans.size(); j++) {
			if (devSn.equals(RunStatus.userInfo.tuyaHjjdDevBeans.get(j).sn)){
				return RunStatus.userInfo.tuyaHjjdDevBeans.get(j).tuyaHomeId;
			}
		}
		return 0;
	}

	/**
	 * Both send helpers skip sending while myHandler is null, so a result arriving when no handler
	 * exists is dropped.
	 */
	private void mySendMessage(Message message){
		if (myHandler != null){
			myHandler.sendMessage(message);
		}
	}

	private void mySendEmptyMessage(int what){
		if (myHandler != null){
			myHandler.sendEmptyMessage(what);
		}
	}

	/**
	 * Builds a failure message whose arg1 is -2, the value used whenever there is no server code,
	 * for ErrorCode to map to a toast.
	 */
	private void postFail(int what) {
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = -2;
		mySendMessage(msg);
	}
}
