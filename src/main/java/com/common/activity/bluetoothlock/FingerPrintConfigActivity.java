/*
 * Shows the fingerprint or vein entries stored on the connected Bluetooth lock and lets the user
 * page through them, delete one or all, and open the add screens. Each request is built with
 * BlueProfile, stored in listBytes and sent with sendMessage(). Replies come back through
 * handlerBackMsg, which changes the list on the UI thread and then posts to MyHandler to notify
 * the adapter and end the refresh or load-more animation. The flags isFreshing, isLoading and
 * isSysWithDev, plus deletingPosition and totolCount, carry state from each request to its reply
 * and to the timeout callback.
 */
package com.common.activity.bluetoothlock;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.R;
import com.common.activity.BlueBaseActivity;
import com.common.activity.FingerAddVideoActivity;
import com.common.adpter.FingerPrintConfigAdp;
import com.common.bean.FingerPrintBean;
import com.common.bluetooth.BlueProfile;
import com.common.bluetooth.BlueProfileBackData;
import com.common.config.ConstantValue;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.utils.DialogUtils;
import com.common.utils.MyLog;
import com.common.utils.Utils;
import com.sch.rfview.AnimRFRecyclerView;
import com.sch.rfview.manager.AnimRFLinearLayoutManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 指纹列表
 */
public class FingerPrintConfigActivity extends BlueBaseActivity implements
		FingerPrintConfigAdp.OnDelete, View.OnClickListener {

	/**
	 * Log tag used by every MyLog call here.
	 */
	private final String TAG = FingerPrintConfigActivity.class.getSimpleName();

	private static final int MSG_UPDATE_LIST = 1;
	private static final int MSG_UPDATE_FAIL = 2;
	private static final int MSG_GET_DELETE_FAIL = 3;

	private final int REQEST_CODE = 1000;
	private final int REQEST_RESULT = 1001;

	private RelativeLayout noMessageSharRl = null;
	private TextView infoTV = null;
	private Button backBtn = null;
	private Button addBtn = null;
	private Button clearBtn = null;

	private AnimRFRecyclerView recyclerView = null;

	private FingerPrintConfigAdp adp = null;

	private ArrayList<FingerPrintBean> fingerPrints = null;

	private MyHandler myHandler = null;

	/**
	 * Row index of a pending single delete; -1 means no row is pending, or that a clear-all is
	 * pending, which the delete reply handles by emptying the list.
	 */
	private int deletingPosition = -1;

	/** 是否已与锁同步 */
	private boolean isSysWithDev = false;

	private boolean isFreshing = false;
	private boolean isLoading = false;

	/** 指纹(静脉)总个数*/
	private int totolCount = 0;

	/** 静脉类型 */
	private boolean isVein = false;
	
	private boolean addSuc = false;
	
	private Dialog dialog = null;

	/**
	 * 解析指纹列表
	 * 
	 * @param bytes
	 */
	private void phasefingerPrints(byte[] bytes) {
		// The reply layout is: byte 1-2 the big-endian total held by the lock, byte 3 the number
		// of records in this reply, and records from byte 4 on. For example, bytes[1]=0x01 and
		// bytes[2]=0x02 give totolCount = 256 + 2 = 258.
		if (bytes == null || bytes.length < 4) {
			return;
		}
		totolCount = ((bytes[1] & 0xff) << 8) + (bytes[2] & 0xff);
		// bytes[3] is read as a signed byte, so a count above 127 becomes negative and the loop
		// body never runs.
		int mLine = bytes[3];

		int position = 4;

		for (int i = 0; i < mLine; i++) {
			// id(2) + 生效时间(4) + 失效时间(4) + 名称长度(1)
			if (position + 11 > bytes.length) {
				break;
			}
			// Fields are big-endian. One record takes 36 bytes: 11 header bytes plus a fixed
			// 25-byte name area. The first record's id is at 4-5, its times at 6-13, its name
			// length at 14 and its name from 15, so the next record starts at 15 + 25 = 40.
			int id = ((bytes[position++] & 0xff) << 8)
					+ (bytes[position++] & 0xff);

			long createTime = ((bytes[position++] & 0xff) << 24)
					+ ((bytes[position++] & 0xff) << 16)
					+ ((bytes[position++] & 0xff) << 8)
					+ (bytes[position++] & 0xff);
			long expireTime = ((bytes[position++] & 0xff) << 24)
					+ ((bytes[position++] & 0xff) << 16)
					+ ((bytes[position++] & 0xff) << 8)
					+ (bytes[position++] & 0xff);

			int nameLen = (bytes[position++] & 0xff);
			// The name must fit in what is left of the array. The 25-byte skip below is not
			// checked, but the 11-byte check at the top of the next pass stops any overrun.
			if (nameLen > bytes.length - position) {
				break;
			}

			byte[] nameBys = new byte[nameLen];

			System.arraycopy(bytes, position, nameBys, 0, nameLen);

			// 名称区固定占 25 字节
			position = position + 25;
			String styleString = null;
			String endString = null;
			boolean isPermanent = false;
			// A create time of 0 marks a permanent entry and leaves both time strings null.
			// Otherwise the times are in seconds and are multiplied by 1000 for the millisecond
			// formatter.
			if (createTime == 0) {
				isPermanent = true;
			} else {
				styleString = Utils.getTimeStringFromTimeStamp(
						createTime * 1000, "yyyy.MM.dd HH:mm:ss");
				endString = Utils.getTimeStringFromTimeStamp(
						expireTime * 1000, "yyyy.MM.dd HH:mm:ss");
			}
			// Decodes the name with the platform default charset.
			String name = new String(nameBys);
			FingerPrintBean fingerPrint = new FingerPrintBean(id, name,
					styleString, endString, isPermanent ? 1 : 0);

			// Only appends; clearing the list for a refresh is done by handlerBackMsg before this
			// runs.
			fingerPrints.add(fingerPrint);
			MyLog.d(TAG, "解析密码列表=" + fingerPrint.getName());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finger_print_config);
		// The isVein extra chooses the title, the empty-list text and which add screen opens.
		isVein = getIntent().getBooleanExtra("isVein", false);
		noMessageSharRl = (RelativeLayout) findViewById(R.id.rl_no_message_shar);
		infoTV = (TextView) findViewById(R.id.tv_info);
		backBtn = (Button) findViewById(R.id.btn_back);
		addBtn = (Button) findViewById(R.id.btn_add);
		clearBtn = (Button) findViewById(R.id.btn_clear);
		recyclerView = (AnimRFRecyclerView) findViewById(R.id.animrfrecyclerview);
		TextView title = (TextView) findViewById(R.id.tv_title);

		if (isVein) {
			title.setText(getString(R.string.vena));
		}

		backBtn.setOnClickListener(this);
		addBtn.setOnClickListener(this);
		clearBtn.setOnClickListener(this);
		infoTV.setOnClickListener(this);

		fingerPrints = new ArrayList<>();

		// The adapter is given this same list instance, so later adds, removes and clears show up
		// once it is notified.
		adp = new FingerPrintConfigAdp(this, fingerPrints, this, isVein);
		myHandler = new MyHandler(this);

		// If the lock does not answer in time, the list stays unsynced, which blocks the add
		// button, and whichever animation is running is stopped.
		sendMsgTimeoutCallback = new SendMsgTimeoutCallback() {

			@Override
			public void sendMsgTimeout() {
				isSysWithDev = false;
				if (isFreshing) {
					recyclerView.getAdapter().notifyDataSetChanged();
					recyclerView.refreshComplate();
					isFreshing = false;
				}

				if (isLoading) {
					isLoading = false;
					recyclerView.getAdapter().notifyDataSetChanged();
					recyclerView.loadMoreComplate();
				}
			}
		};

		AnimRFLinearLayoutManager manager = new AnimRFLinearLayoutManager(this);
		recyclerView.setLayoutManager(manager);
		recyclerView.setAdapter(adp);

		// The footer holds a small spinner shown while more rows load.
		LinearLayout footView = new LinearLayout(this);
		footView.setGravity(Gravity.CENTER);
		footView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ProgressBar pb = new ProgressBar(this, null,
				android.R.attr.progressBarStyleSmall);
		footView.addView(pb);
		recyclerView.addFootView(footView);

		recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {

			@Override
			public void onRefresh() {
				// Each refresh or load-more marks the list unsynced until a reply of the list type
				// arrives.
				isSysWithDev = false;
				MyLog.d(TAG, "设置刷新 isSysWithDev=" + isSysWithDev);
				isFreshing = true;
				refreshDatas();
			}

			@Override
			public void onLoadMore() {
				isSysWithDev = false;
				MyLog.d(TAG, "设置加载 isSysWithDev=" + isSysWithDev);
				isLoading = true;
				loadmoreDatas();
			}
		});
		// Puts the list into refresh state as soon as the screen opens; tapping tv_info makes the
		// same call to retry.
		recyclerView.setRefresh(true);

	}

	/**
	 * 刷新数据
	 */
	private void refreshDatas() {
		// A refresh asks for up to 5 entries with 0xffff as the start argument, while load-more
		// starts from the last id + 1.
		listBytes = BlueProfile.getInstance().requestData(
				BlueProfile.getInstance().contentGetfingerPrints(RunStatus.currentLock.getUserIMEI(),
						0xffff, (byte) 5));
		sendMessage();
	}

	/**
	 * 加载更多
	 */
	private void loadmoreDatas() {
		// Load-more continues after the last row held. For example, a last id of 7 gives a request
		// starting at 8.
		if (fingerPrints.size() != 0) {
			listBytes = BlueProfile
					.getInstance()
					.requestData(
							BlueProfile
									.getInstance()
									.contentGetfingerPrints(
											RunStatus.currentLock.getUserIMEI(),
											fingerPrints.get(
													fingerPrints.size() - 1)
													.getId() + 1, (byte) 5));
			sendMessage();
		} else {
			// With nothing loaded there is no id to continue from, so load-more ends at once and
			// counts as synced.
			recyclerView.loadMoreComplate();
			isLoading = false;
			isSysWithDev = true;
		}

	}

	/**
	 * Same request as a refresh but with the count given by the caller; after an add it asks for
	 * 1.
	 */
	private void queryAssignmentBytes(byte searchNum) {
		listBytes = BlueProfile.getInstance().requestData(
				BlueProfile.getInstance().contentGetfingerPrints(RunStatus.currentLock.getUserIMEI(),
						0xffff, searchNum));
		sendMessage();
	}

	@Override
	protected void onDestroy() {
		// Clears the timeout callback and the queued handler messages so that no reply work
		// touches views after destroy.
		sendMsgTimeoutCallback = null;
		if (myHandler != null) {
			myHandler.removeCallbacksAndMessages(null);
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The vein add flow is started without a result, so its success comes back here as an
		// addSuc extra.
		addSuc = intent.getBooleanExtra("addSuc", false);
		MyLog.i(TAG, "onNewIntent---addSuc=" + addSuc);
		if (addSuc) {
			MyLog.i(TAG, "回调成功");
			queryAssignmentBytes((byte) 1);
			recyclerView.setRefresh(true);
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * 解析蓝牙返回数据;
	 */
	@Override
	public void handlerBackMsg() {
		super.handlerBackMsg();

		// data is filled in by the base class; data[0] is the status byte, where 0 means success.
		byte type = BlueProfileBackData.getInstance().getDataType();
		MyLog.d(TAG, "指静脉 dataType结果=" + type);
		// 返回指静脉列表;
		if (ConstantValue.FUNC_GET_FINGER_PRINT == type) {
			MyLog.d(TAG, "解析密码结果=" + (data[0] & 0xff));
			if (data[0] == 0) {
				// The record count is at index 3, and a reply of 3 bytes or fewer counts as 0
				// records.
				byte mCount = data.length > 3 ? data[3] : 0;
				MyLog.d(TAG, "解析密码列表数=" + mCount);
				if (mCount > 0) {
					// A refresh replaces the list and load-more appends to it. Clearing happens
					// here, on the UI thread, before the parse adds rows.
					if (isFreshing) {
						fingerPrints.clear();
					}
					noMessageSharRl.setVisibility(View.GONE);
					recyclerView.setVisibility(View.VISIBLE);
					// Parsing is posted back to the UI thread, so the list only changes there. The
					// adapter is only notified through the handler once parsing has finished.
					final byte[] replyData = data;
					// replyData holds the current array, so the parse still reads this reply even
					// if the data field is later given another array.
					new Thread() {
						@Override
						public void run() {
							super.run();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									phasefingerPrints(replyData);
									mySendEmptyMessage(MSG_UPDATE_LIST);
								}
							});
						}
					}.start();
				} else {
					// An empty reply to a refresh empties the list; an empty reply to load-more
					// keeps the rows already shown.
					if (fingerPrints != null && isFreshing) {
						fingerPrints.clear();
						recyclerView.getAdapter().notifyDataSetChanged();
					}

					if (fingerPrints.size() == 0) {
						noMessageSharRl.setVisibility(View.VISIBLE);
						if (isVein) {
							infoTV.setText(R.string.no_fp_feature);
						} else {
							infoTV.setText(R.string.no_fp);
						}

						// Removes the retry click, since an empty list is a valid answer rather
						// than an error.
						infoTV.setOnClickListener(null);
						if (pd.isShowing()) {
							pd.dismiss();
						}
					}
					mySendEmptyMessage(MSG_UPDATE_LIST);
				}
			} else {
				// The lock's status code goes in arg1, so the handler can show the matching error
				// text.
				Message newMsg = new Message();
				newMsg.what = MSG_UPDATE_FAIL;
				newMsg.arg1 = data[0] & 0xff;
				if (myHandler != null) {
					mySendMessage(newMsg);
				}
			}
			// Any reply of the list type, whether it succeeded or failed, marks the list as synced
			// and enables the add button.
			isSysWithDev = true;
			MyLog.d(TAG, "查看指纹 isSysWithDev=" + isSysWithDev);
		} else if (ConstantValue.FUNC_DEL_FINGER_PRINT == type) {
			MyLog.i(TAG, "FUNC_DEL_FINGER_PRINT---删除结果：" + data[0]);
			if (data[0] == 0) {
				showToast(FingerPrintConfigActivity.this, getString(R.string.suc));
				// A position of 0 or more means a single delete. For example, deleting row 2 of 5
				// removes index 2 and lowers totolCount from 5 to 4. A value of -1 comes from the
				// clear-all path and empties everything.
				if (deletingPosition >= 0) {
					fingerPrints.remove(deletingPosition);
					deletingPosition = -1;
					if (totolCount > 0) totolCount--;
				} else {
					fingerPrints.clear();
					totolCount = 0;
				}
				recyclerView.getAdapter().notifyDataSetChanged();
			} else {
				Message newMsg = new Message();
				newMsg.what = MSG_GET_DELETE_FAIL;
				newMsg.arg1 = data[0] & 0xff;
				if (myHandler != null) {
					mySendMessage(newMsg);
				}
			}
			isSysWithDev = true;
			MyLog.d(TAG, "删除指纹 isSysWithDev=" + isSysWithDev);
			pd.dismiss();
		} else {
			MyLog.e(TAG, "handlerBackMsg  ERROR!!!!");
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}

	@Override
	protected void onStop() {
		if (pd.isShowing()) {
			pd.dismiss();
		}
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MyLog.i(TAG, "onActivityResult---回调");
		// The fingerprint add screen reports success through RESULT_OK for REQEST_CODE.
		if (requestCode == REQEST_CODE && resultCode == RESULT_OK) {
			MyLog.i(TAG, "回调成功");
			queryAssignmentBytes((byte) 1);
			recyclerView.setRefresh(true);
			recyclerView.getAdapter().notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks for confirmation first. On OK it records the row, so the delete reply knows which entry
	 * to drop, and sends that row's id to the lock.
	 */
	@Override
	public void delete(final int position) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = DialogUtils.get2ButtonDialog(this,
				getString(R.string.tip),
				getString(R.string.delete_check), getString(R.string.cancel),
				getString(R.string.ok), null,
				new DialogUtils.DialogButtonClickListener() {
					@Override
					public void onClick() {
						pd.show();
						deletingPosition = position;
						listBytes = BlueProfile.getInstance()
								.requestData(
										BlueProfile
												.getInstance()
												.contentDeleteFingerPrint(
														RunStatus.currentLock
																.getUserIMEI(),
														fingerPrints.get(
																position)
																.getId()));
						sendMessage();
					}
				});
		dialog.show();
	}
	
	/**
	 * Confirmation for removing every entry. It sends 0xffff in place of an id and sets
	 * deletingPosition to -1, so the reply clears the whole list.
	 */
	private void cleanFpCheck() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = DialogUtils.get2ButtonDialog(this,
				getString(R.string.tip),
				getString(R.string.clean_fp_check), getString(R.string.cancel),
				getString(R.string.ok), null,
				new DialogUtils.DialogButtonClickListener() {
					@Override
					public void onClick() {
						pd.show();
						deletingPosition = -1;
						listBytes = BlueProfile.getInstance()
								.requestData(
										BlueProfile
												.getInstance()
												.contentDeleteFingerPrint(
														RunStatus.currentLock
																.getUserIMEI(),
														0xffff));
						sendMessage();
					}
				});
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_back) {
			finish();
		} else if (id == R.id.btn_add) {
			MyLog.d(TAG, "点击添加指纹 isSysWithDev=" + isSysWithDev);
			// Adding is refused until a list reply has arrived, so that totolCount reflects the
			// lock.
			if (!isSysWithDev) {
				showToast(FingerPrintConfigActivity.this,
						getString(R.string.not_syn_with_lock));
				return;
			}
			// totolCount is the total the lock reported, not just the rows loaded so far.
			if (totolCount >= ConstantValue.MAX_FINGER_NUMS) {
				showToast(FingerPrintConfigActivity.this,
						getString(R.string.reach_the_max));
				return;
			}
			// The vein flow returns through onNewIntent; the fingerprint flow returns through
			// onActivityResult.
			if (isVein) {
				Intent intent = new Intent(this, FingerAddVideoActivity.class);
				intent.putExtra("isVein", isVein);
				startActivity(intent);
			} else {
				startActivityForResult(new Intent(this,
						AddFingerPrintActivity.class), REQEST_CODE);
			}
		} else if (id == R.id.btn_clear) {
			cleanFpCheck();
		} else if (id == R.id.tv_info) {
			recyclerView.setRefresh(true);
		}
	}

	/**
	 * Does nothing when the handler is null.
	 */
	private void mySendMessage(final Message msg) {
		if (myHandler != null) {
			myHandler.sendMessage(msg);
		}
	}

	private void mySendEmptyMessage(final int what) {
		if (myHandler != null) {
			myHandler.sendEmptyMessage(what);
		}
	}

	/**
	 * Without a Bluetooth link this screen cannot work, so closing Bluetooth or losing the
	 * connection finishes it.
	 */
	@Override
	public void blClosed() {
		super.blClosed();
		finishActivityOnUiThread();
	}

	@Override
	public void onDisconnect(BluetoothGatt gatt) {
		super.onDisconnect(gatt);
		finishActivityOnUiThread();
	}

	/**
	 * 在ui线程中执行finish()
	 */
	private void finishActivityOnUiThread() {
		// finish() is posted to the UI thread because these Bluetooth callbacks may arrive on
		// another thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FingerPrintConfigActivity.this.finish();
			}
		});
	}

	/**
	 * 静态内部类，防止内存泄露
	 */
	private static class MyHandler extends Handler {

		/**
		 * Holds the activity only weakly, so queued messages do not keep a finished activity in
		 * memory.
		 */
		private WeakReference<FingerPrintConfigActivity> wf = null;

		public MyHandler(FingerPrintConfigActivity activity) {
			wf = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Drops the message if the activity has already been collected.
			if (wf.get() == null) {
				return;
			}
			switch (msg.what) {
				// Runs after each list reply, once parsing has finished, and stops whichever
				// animation started the request.
				case MSG_UPDATE_LIST: {
					wf.get().recyclerView.getAdapter().notifyDataSetChanged();

					if (wf.get().isFreshing) {
						wf.get().isFreshing = false;
						wf.get().recyclerView.refreshComplate();
					}

					if (wf.get().isLoading) {
						wf.get().isLoading = false;
						wf.get().recyclerView.loadMoreComplate();
					}

					break;
				}
				case MSG_UPDATE_FAIL: {
					// The retry text, and its click to refresh again, appear only when nothing is
					// loaded; otherwise the rows already shown stay visible.
					if (wf.get().fingerPrints.size() == 0) {
						wf.get().noMessageSharRl.setVisibility(View.VISIBLE);
						wf.get().infoTV.setText(R.string.error_and_retry);
						wf.get().infoTV.setBackgroundColor(wf.get()
								.getResources()
								.getColor(R.color.bg_color));
						wf.get().infoTV.setOnClickListener(wf.get());
					}
					if (wf.get().pd.isShowing()) {
						wf.get().pd.dismiss();
					}
					// A status of 0 has no error text, so the toast is shown only for codes above
					// zero.
					if (msg.arg1 > 0) {
						wf.get().showToast(
								wf.get(),
								ErrorCode.getBleErrorString(wf.get(),
										msg.arg1));
					}
					// Sends itself an update message so the refresh or load-more animation still
					// ends after a failure.
					sendEmptyMessage(MSG_UPDATE_LIST);
					break;
				}
				case MSG_GET_DELETE_FAIL: {
					// A failed delete shows only the error; the list is left unchanged.
					if (msg.arg1 > 0) {
						wf.get()
								.showToast(
										wf.get(),
										ErrorCode.getBleErrorString(wf.get(),
												msg.arg1));
					}
					break;
				}
				default:
			}
		}
	}

}
