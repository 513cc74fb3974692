/*
 * Shows one filtered list of a lock's temporary passwords and leads to the screens that add them
 * or attach a clear password. The filter mode comes in through the launching intent and decides
 * the footer, the add button, which fetched beans are kept and how each row is drawn. Each onStart
 * fetches the list again through the lock SDK's video-lock manager. The callback refills the
 * shared arrayList, which MyAdp reads directly, and then notifies the adapter. For one-time
 * passwords it also records a shared effective time and a count, which the add screen receives.
 */
package com.common.activity.tuyatemppsd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.R;
import com.common.activity.BaseActivity;
import com.common.utils.DialogUtils;
import com.common.utils.Utils;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.optimus.lock.api.ITuyaLockManager;
import com.tuya.smart.optimus.sdk.TuyaOptimusSdk;
import com.tuya.tuyalock.videolock.bean.VideoLockTempPasswordBean;

import java.util.ArrayList;

public class TuyaTempPsdListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Intent extra keys; startThisActivity writes them and onCreate reads them back.
     */
    private static final String KEY_TUYA_ID = "tuya_id";
    private static final String KEY_PSD_TYPE_OR_STTAUS = "psd_type_or_status";
    /**
     * Mode values compared against psdTypeOrStatus. Each one picks a filter in updateData, a row
     * layout in MyAdp and the click behaviour.
     */
    private static final int PSD_ONE_TIME = 8;
    private static final int PSD_MANY_TIMES = 3;
    private static final int PSD_AVAILD = 4;

    private Button addBtn = null, backBtn = null;
    private View addView = null;
    private ListView listView = null;
    private RelativeLayout infoRl = null;
    private TextView infoTv = null;
    private String tuyaDevId = null;
    private int psdTypeOrStatus; //8  一次性  3  永久性  4 已经失效
    private ArrayList<VideoLockTempPasswordBean> arrayList = null;
    private MyAdp adp = null;
    /**
     * Effective time of the first kept one-time bean. It is passed with count to the add screen.
     */
    private long effctTime = 0;
    private int count = 0;   //一次性密码 同一个生效时间的 密码个数
    /**
     * The one confirmation dialog this screen holds, so it can be dismissed before a new one opens
     * and in onDestroy.
     */
    private Dialog dialog=null;

    /**
     * Static launcher that packs the device id and mode into the intent. onClick also uses it to
     * open a second copy of this screen in expired mode.
     */
    public static void startThisActivity(Activity ac, String tuyaId, int psdTypeOrStatus) {
        Intent intent = new Intent(ac, TuyaTempPsdListActivity.class);
        intent.putExtra(KEY_TUYA_ID, tuyaId);
        intent.putExtra(KEY_PSD_TYPE_OR_STTAUS, psdTypeOrStatus);
        ac.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuya_temp_psd_list);
        tuyaDevId = getIntent().getStringExtra(KEY_TUYA_ID);
        // With no extra the mode is -1. That matches no filter, so the list stays empty and the
        // add button starts nothing.
        psdTypeOrStatus = getIntent().getIntExtra(KEY_PSD_TYPE_OR_STTAUS, -1);
        initView();
        initData();
    }

    /**
     * 初始化views
     */
    private void initView() {
        addBtn = (Button) findViewById(R.id.btn_add);
        addView=findViewById(R.id.view_add);
        backBtn = (Button) findViewById(R.id.btn_back);
        listView = (ListView) findViewById(R.id.listview);
        infoRl = (RelativeLayout) findViewById(R.id.rl_info);
        infoTv = (TextView) findViewById(R.id.tv_info);

        // The info panel shows until a fetch returns at least one kept bean.
        infoRl.setVisibility(View.VISIBLE);

        // Only the many-times mode gets a footer. Both its text and arrow open the expired list
        // through onClick.
        if (psdTypeOrStatus == PSD_MANY_TIMES) {
            View footView = getLayoutInflater().inflate(R.layout.footer_tuya_temp_psd_list, null);
            footView.findViewById(R.id.tv).setOnClickListener(this);
            footView.findViewById(R.id.view_arraw).setOnClickListener(this);
            listView.addFooterView(footView);
        }

        // Expired mode hides both add controls and swaps in the empty-state text for that list.
        if (psdTypeOrStatus == PSD_AVAILD) {  //查看失效密码 无法添加密码
            addBtn.setVisibility(View.GONE);
            addView.setVisibility(View.GONE);
            infoTv.setText(R.string.tuya_no_avalid_psd);
        }


        addBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onStart() {
        // Fetching here rather than in onCreate also reloads the list when the user comes back
        // from an add screen.
        updateData();  //更新数据
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Closing a showing dialog before the activity goes keeps its window from outliving the
        // activity.
        if(dialog!=null&&dialog.isShowing())
            dialog.dismiss();
        super.onDestroy();
    }

    /**
     * 初始化数据
     */
    private void initData() {

        // Runs in onCreate, before the first onStart fetch, so the callback always finds a list
        // and an adapter.
        arrayList = new ArrayList<>();
        adp = new MyAdp();
        listView.setAdapter(adp);
    }

    private void updateData() {
        // Asynchronous fetch. Each success replaces the list contents instead of appending, so
        // repeated onStart calls never duplicate rows.
        TuyaOptimusSdk.getManager(ITuyaLockManager.class).newVideoLockManagerInstance(tuyaDevId).getVideoLockManager().getTempPasswordList(new ITuyaResultCallback<ArrayList<VideoLockTempPasswordBean>>() {
            @Override
            public void onSuccess(ArrayList<VideoLockTempPasswordBean> result) {
                if (arrayList != null)
                    arrayList.clear();
                // effctTime is not reset here. When no one-time bean qualifies, it keeps its
                // earlier value, which is 0 on the first load.
                count=0; //以前的个数清空

                for (int i = 0; result != null && i < result.size(); i++) {
                    VideoLockTempPasswordBean bean = result.get(i);
                    if (psdTypeOrStatus == PSD_ONE_TIME) {
                        // One-time entries are counted only if they share effctTime. effctTime is
                        // taken from the first qualifying bean of the result. Example:
                        // three qualifying beans at index 0, 1 and 2 with effectiveTime 100, 100
                        // and 200 give effctTime 100 and count 2.
                        if (bean.effective != 4 && bean.opModeType == 3 && bean.opModeSubType == 1) {  //一次性密码
                            if (arrayList.isEmpty()) {
                                effctTime = bean.effectiveTime;
                                count++;
                            } else if (effctTime == bean.effectiveTime) {
                                count++;
                            }
                            arrayList.add(bean);
                        }
                    } else if (psdTypeOrStatus == PSD_MANY_TIMES) {  //永久性密码
                        // Many-times mode keeps beans whose effective is not 4, with opModeType 3
                        // and opModeSubType 0.
                        if (bean.effective != 4 && bean.opModeType == 3 && bean.opModeSubType == 0) {
                            arrayList.add(bean);
                        }
                    } else if (psdTypeOrStatus == PSD_AVAILD) {  //失效
                        // Expired mode keeps every bean whose effective is 4, whatever its type.
                        if (bean.effective == 4) {
                            arrayList.add(bean);
                        }
                    }
                }
                // Both branches notify the adapter, so a result that became empty also clears the
                // old rows.
                if (arrayList.size() > 0) {
                    adp.notifyDataSetChanged();
                    infoRl.setVisibility(View.GONE);
                } else {
                    adp.notifyDataSetChanged();
                    infoRl.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                // On failure the old rows stay in the list, and the info panel is shown over them.
                showToast(TuyaTempPsdListActivity.this, getString(R.string.net_unavailable));
                infoRl.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add:
                // Only many-times and one-time modes start an add screen. The one-time screen
                // receives the shared effective time and how many kept passwords share it.
                if (psdTypeOrStatus == PSD_MANY_TIMES) {  //  创建新的密码
                    TuyaAddManyPsdActivity.startThisActivity(this, tuyaDevId);
                } else if (psdTypeOrStatus == PSD_ONE_TIME) {  //添加一次性密码
                    TuyaAdd1PsdActivity.startThisActivity(this, tuyaDevId, effctTime, count);
                }

                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.view_arraw:
            case R.id.tv:
                // Starts a new instance of this activity in expired mode, on top of the current
                // one.
                TuyaTempPsdListActivity.startThisActivity(this, tuyaDevId, PSD_AVAILD);  //跳转查看 无效密码
                break;
        }

    }

    //点击看是否设置清除密码
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row taps matter only in many-times mode, the one mode that offers a clear password.
        if (psdTypeOrStatus == PSD_AVAILD||psdTypeOrStatus == PSD_ONE_TIME) { //查看失效密码或一次性密码 点击无效
            return;
        }
        // In many-times mode the footer sits at position arrayList.size(), so a footer tap ends
        // here.
        if (position >= arrayList.size())
            return;
        // A password that already has a clear password is not offered the dialog again.
        if (arrayList.get(position).opModeInfo.hasClearPwd)  //有了清除密码
            return;
        // The binding id is turned into a string by concatenation with an empty string. Name and
        // both timestamps go with it to the dialog.
        showSetClearPsdDialogCheck(arrayList.get(position).getUnlockBindingId() + "", arrayList.get(position).getName(), arrayList.get(position).effectiveTime, arrayList.get(position).invalidTime);
    }

    /**
     * 询问是否添加清除密码
     */
    private void showSetClearPsdDialogCheck(final String unlockBindingId, final String psdName, final long effctTime, final long invalidTime) {
        // Dismisses a dialog that is still showing before the field is pointed at the new one.
        if(dialog!=null&&dialog.isShowing())
            dialog.dismiss();
        // Only the second button has a listener. It starts the clear-password screen with the
        // values captured from the tapped row.
        dialog = DialogUtils.get2ButtonDialog(this, getString(R.string.tuya_delet_psd_title), getString(R.string.tuya_delet_psd_info),
                getString(R.string.cancel), getString(R.string.tuya_get_clear_psd), null, new DialogUtils.DialogButtonClickListener() {
                    @Override
                    public void onClick() {  //跳转添加清除密码界面
                        TuyaAddClearPsdActivity.startThisActivity(TuyaTempPsdListActivity.this, tuyaDevId, unlockBindingId, psdName,effctTime,invalidTime);
                    }
                });
        dialog.show();
    }

    /**
     * Reads arrayList directly with no copy of its own. Any change to the list must be followed by
     * notifyDataSetChanged, as updateData does.
     */
    private class MyAdp extends BaseAdapter {

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return arrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row positions double as ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Guards against positions past the list, such as the footer's.
            if (position >= arrayList.size())
                return null;
            View view = null;
            // A recycled view keeps the visibility and colours set on its last use, so every
            // branch below sets its fields again.
            if (convertView == null) {
                view = getLayoutInflater().inflate(R.layout.item_tuya_tmp_psd_list, null);
            } else {
                view = convertView;
            }
            TextView tvName = (TextView) view.findViewById(R.id.tv_name);
            TextView tvInfo1 = (TextView) view.findViewById(R.id.tv_info1);
            TextView tvInfo2 = (TextView) view.findViewById(R.id.tv_info2);
            TextView tvStatus = (TextView) view.findViewById(R.id.tv_status);

            // Black is the default name colour. The expired branch overrides it with gray.
            tvName.setTextColor(getResources().getColor(R.color.black));

            tvName.setText(arrayList.get(position).name);

            // One-time rows show only the expiry time, formatted as month-day and hour-minute.
            if (psdTypeOrStatus == PSD_ONE_TIME) {  //一次性密码
                tvInfo2.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                String time = Utils.getTimeStringFromTimeStamp(arrayList.get(position).invalidTime * 1000, "MM-dd HH:mm");  //单位从秒到毫秒
                tvInfo1.setText(getString(R.string.tuya_will_avalid, time));
            } else if (psdTypeOrStatus == PSD_MANY_TIMES) {  //永久性密码
                // Both info lines are made visible again, since a recycled view may have had them
                // hidden.
                tvInfo1.setVisibility(View.VISIBLE);
                tvInfo2.setVisibility(View.VISIBLE);
                tvInfo1.setText(getString(R.string.tuya_effcive_time_info));
                String time1 = Utils.getTimeStringFromTimeStamp(arrayList.get(position).effectiveTime * 1000, "yyyy.MM.dd HH:mm");  //单位从秒到毫秒
                String time2 = Utils.getTimeStringFromTimeStamp(arrayList.get(position).invalidTime * 1000, "yyyy.MM.dd HH:mm");  //单位从秒到毫秒
                tvInfo2.setText(time1 + " ~ " + time2);

                //有没有设置清除密码
                if (arrayList.get(position).opModeInfo.hasClearPwd) {  //有清除密码
                    // The status label appears only when the password already has a clear
                    // password.
                    tvStatus.setVisibility(View.VISIBLE);
                    tvStatus.setBackgroundColor(getResources().getColor(R.color.tab_text_color_selector_trans));
                    tvStatus.setTextColor(getResources().getColor(R.color.tab_text_color_selector));
                    tvStatus.setText(R.string.tuya_has_clear_psd);
                } else {  //没有清除密码
                    tvStatus.setVisibility(View.GONE);
                }
            } else {
                // Any other mode draws the row in gray, with the effective-to-invalid range on the
                // first line and a fixed status label.
                tvName.setTextColor(getResources().getColor(R.color.gray_text));
                String time1 = Utils.getTimeStringFromTimeStamp(arrayList.get(position).effectiveTime * 1000, "yyyy.MM.dd HH:mm");  //单位从秒到毫秒
                String time2 = Utils.getTimeStringFromTimeStamp(arrayList.get(position).invalidTime * 1000, "yyyy.MM.dd HH:mm");  //单位从秒到毫秒
                tvInfo1.setText(time1 + " ~ " + time2);
                tvInfo1.setVisibility(View.VISIBLE);
                tvInfo2.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);

                tvStatus.setBackgroundColor(getResources().getColor(R.color.gray));
                tvStatus.setTextColor(getResources().getColor(R.color.gray_text));
                tvStatus.setText(R.string.tuya_psd_has_avalid);
            }

            return view;
        }
    }
}
