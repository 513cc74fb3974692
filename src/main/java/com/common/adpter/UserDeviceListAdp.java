/*
 * Feeds a list view from the shared RunStatus.userInfo.devices list, showing one row for each
 * device with no bound gateway serial and nesting up to three of a gateway's bound locks inside
 * that gateway's row. getCount, getItem and getView walk the same shared list to map a visible row
 * position to the device's index in the full list. That full-list index is what click listeners
 * carry. A click opens a detail screen chosen from the device type and feature bits, passing the
 * index and, for other than gateways, the index of the bound gateway. The adapter keeps no copy,
 * so callers change the shared list and then call update() to redraw.
 */
package com.common.adpter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.R;
import com.common.activity.bluetoothlock.DeviceDetailActivity;
import com.common.activity.gw.GateWayDetailActivity;
import com.common.activity.tuyaT31.TuyaT31DeviceDetailActivity;
import com.common.activity.tuyawbru.TuyaWbruDeviceDetailActivity;
import com.common.bean.UserDevice;
import com.common.config.ConstantValue;
import com.common.config.RunStatus;
import com.common.utils.MyLog;

import java.util.ArrayList;

public class UserDeviceListAdp extends BaseAdapter{
	private final String TAG = UserDeviceListAdp.class.getSimpleName();
	/**
	 * Used to inflate rows, read colors and start detail screens; the non-gateway click paths cast
	 * it to Activity, so it must be an Activity whenever such rows can be tapped.
	 */
	private Context context = null;

	public UserDeviceListAdp(Context context){
		this.context = context;
	}

	/**
	 * Returns the full-list index of the gateway whose address equals the bound gateway serial of
	 * the device at pos. It returns -1 when that serial is null or empty, or when no device has
	 * that address. For example, with [gateway A, lock bound to A], getGwPos(1) returns 0 and
	 * getGwPos(0) returns -1.
	 */
	private int getGwPos(int pos){
		String gwAddr =  RunStatus.userInfo.devices.get(pos).getBoundGwSn();
		if(gwAddr==null || gwAddr.length() <= 0){
			//该设备不是绑定在网关下的锁
		}else{
			for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
				if(RunStatus.userInfo.devices.get(i).getAddr().equals(gwAddr)){
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Makes the list re-run getCount and getView, which re-read the shared device list; call it
	 * after that list changes so the indexes captured by click listeners match the list again.
	 */
	public void update(){
		this.notifyDataSetChanged();
	}

	/**
	 * Counts only devices with a null or zero-length bound gateway serial, because bound locks are
	 * drawn inside their gateway's row instead of as rows of their own; a null list gives zero
	 * rows.
	 */
	@Override
	public int getCount() {
		if(RunStatus.userInfo.devices!=null){
			int count = 0;
			for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
				if(RunStatus.userInfo.devices.get(i).getBoundGwSn() == null || RunStatus.userInfo.devices.get(i).getBoundGwSn().length()<=0){
					count++;
				}
			}
			return count;
		}
		return 0;
	}
	

	@Override
	public Object getItem(int arg0) {
		if(RunStatus.userInfo.devices!=null){
			int count = 0;
			int realPosition = 0;
            // The loop stops once count passes arg0, leaving realPosition at the index of the
            // arg0-th unbound device (0-based). With [gateway, lock bound to it, unbound lock] and
            // arg0 = 1, index 0 raises count to 1, index 1 is skipped, index 2 raises count to 2,
            // and the loop ends with realPosition 2.
            for (int i = 0; i < RunStatus.userInfo.devices.size() && count - 1 < arg0; i++) {
                realPosition = i;
                if(RunStatus.userInfo.devices.get(i).getBoundGwSn() == null || RunStatus.userInfo.devices.get(i).getBoundGwSn().trim().equals("")){
                    count++;
                }
            }
            return RunStatus.userInfo.devices.get(realPosition);
		}
		return null;
	}

	/**
	 * The row position itself serves as the id, not the full-list index.
	 */
	@Override
	public long getItemId(int arg0) {
		if(RunStatus.userInfo.devices!=null){
			return arg0;
		}
		return 0;
	}
	
	/**
	 * Collects every device whose bound gateway serial equals addr, in list order. It returns null
	 * for a null addr and an empty list when nothing is bound, and getView treats both as no
	 * sub-rows.
	 */
	private ArrayList<UserDevice> getLockUnderGw(String addr){
		if(addr == null){
			return null;
		}
		ArrayList<UserDevice> lockUnderGate = new ArrayList<UserDevice>();
		for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
			if(RunStatus.userInfo.devices.get(i).getBoundGwSn()!=null){
				if(RunStatus.userInfo.devices.get(i).getBoundGwSn().equals(addr)){
					lockUnderGate.add(RunStatus.userInfo.devices.get(i));
				}
			}
		}
		return lockUnderGate;
	}
	
	/**
	 * Returns the full-list index of the first device with this address, -1 for a null addr and -2
	 * when no device matches; the result goes straight into a click listener.
	 */
	private int getLockRealPosition(String addr){
		if(addr==null){
			return -1;
		}
		for (int i = 0; i < RunStatus.userInfo.devices.size(); i++) {
			if(RunStatus.userInfo.devices.get(i).getAddr().equals(addr)){
				return i;
			}
		}
		return -2;
	}

	@Override
	public View getView(int position, View arg1, ViewGroup arg2) {
		ViewHolder holder = null;
		View view = arg1;
		// Row views are recycled: a new one is inflated and its child lookups are cached in a
		// ViewHolder stored as the tag, while a reused one gets its holder back from the tag.
		// Because of this, every branch below sets the visibility of each optional part instead of
		// relying on layout defaults.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_user_device, null);
			holder = new ViewHolder();
			holder.addrTV = (TextView) view.findViewById(R.id.tv_addr);
			holder.icon = view.findViewById(R.id.view);
			holder.isOnlineView1 = (ImageView) view.findViewById(R.id.view_online1);
			holder.isOnlineView2 = (ImageView) view.findViewById(R.id.view_online2);
			holder.llShare = (RelativeLayout) view.findViewById(R.id.ll_share);
			holder.lineView = view.findViewById(R.id.line);
			holder.bottomTitleTv = (TextView) view.findViewById(R.id.tv_bottom_title);
			holder.addrRl = (RelativeLayout) view.findViewById(R.id.rl_addr);
			holder.rl1 = (RelativeLayout)view.findViewById(R.id.rl_1);
			holder.addrLockTv1 = (TextView)view.findViewById(R.id.tv_addr_lock1);
			holder.gatewayLock1View = (ImageView)view.findViewById(R.id.view_gateway_lock1);
			holder.rl2 = (RelativeLayout)view.findViewById(R.id.rl_2);
			holder.addrLockTv2 = (TextView)view.findViewById(R.id.tv_addr_lock2);
			holder.gatewayLock2View = (ImageView)view.findViewById(R.id.view_gateway_lock2);
			holder.rl3 = (RelativeLayout)view.findViewById(R.id.rl_3);
			holder.addrLockTv3 = (TextView)view.findViewById(R.id.tv_addr_lock3);
			holder.gatewayLock3View = (ImageView)view.findViewById(R.id.view_gateway_lock3);
			holder.arraw1View = view.findViewById(R.id.view_arraw1);
			holder.arraw2View = view.findViewById(R.id.view_arraw2);
			holder.arraw3View = view.findViewById(R.id.view_arraw3);
			holder.WifiOnOff1View = view.findViewById(R.id.view_wifi_on_off1);
			holder.WifiOnOff2View = view.findViewById(R.id.view_wifi_on_off2);
			holder.WifiOnOff3View = view.findViewById(R.id.view_wifi_on_off3);
			
			holder.OnlineDev1Tv = (TextView)view.findViewById(R.id.tv_online_dev1);
			holder.OnlineDev2Tv = (TextView)view.findViewById(R.id.tv_online_dev2);
			holder.OnlineDev3Tv = (TextView)view.findViewById(R.id.tv_online_dev3);
			holder.bottomTitleImage = (ImageView)view.findViewById(R.id.view_bottom_title);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// A single-line marquee scrolls only while its view is selected, so this is reapplied on
		// every bind, for new and recycled rows alike.
		setScrollingText(holder.addrTV);
		setScrollingText(holder.addrLockTv1);
		setScrollingText(holder.addrLockTv2);
		setScrollingText(holder.addrLockTv3);
		setScrollingText(holder.bottomTitleTv);
		
		// 找到第 position 个未绑定网关的设备在列表中的真实位置
		int count = 0;
		int realPosition = 0;
        // This is the same position-to-index walk as getItem; realPosition is then used for every
        // read below and for the listeners.
        for (int i = 0; i < RunStatus.userInfo.devices.size() && count - 1 < position; i++) {
            realPosition = i;
            if(RunStatus.userInfo.devices.get(i).getBoundGwSn() == null || RunStatus.userInfo.devices.get(i).getBoundGwSn().trim().equals("")){
                count++;
            }
        }
        
        //显示设备名称
		holder.addrTV.setText(RunStatus.userInfo.devices.get(realPosition).getName());
		// Gateway rows show the online indicator and a share image that matches the online state;
		// other devices get the lock icon and an arrow instead.
		if(RunStatus.userInfo.devices.get(realPosition).getType() == ConstantValue.TYPE_GW){
			holder.isOnlineView1.setVisibility(View.VISIBLE);
			holder.isOnlineView2.setVisibility(View.GONE);
			holder.icon.setBackgroundResource(R.mipmap.icon_on_gw);
			if(RunStatus.userInfo.devices.get(realPosition).getIsOnline() == 1){
				holder.isOnlineView1.setBackgroundResource(R.mipmap.epment_online);
				holder.bottomTitleImage.setBackgroundResource(R.mipmap.share_on);
			}else{
				holder.isOnlineView1.setBackgroundResource(R.mipmap.epment_offine);
				holder.bottomTitleImage.setBackgroundResource(R.mipmap.share_off);
			}
			// A device whose master user id differs from the current user's id has been shared to
			// this user, so the share strip shows its owner's name.
			if(RunStatus.userInfo.devices.get(realPosition).getMasterUserId() != RunStatus.userInfo.id){
				holder.llShare.setVisibility(View.VISIBLE);
				//显示共享设备主人
				String name = RunStatus.userInfo.devices.get(realPosition).getShareOwner();
				holder.bottomTitleTv.setText(name);
			}else{
				holder.llShare.setVisibility(View.GONE);
			}
			holder.addrTV.setOnClickListener(new MyOnclick(realPosition));
			holder.addrRl.setOnClickListener(new MyOnclick(realPosition));
			
			ArrayList<UserDevice> lockUnderGw = getLockUnderGw(RunStatus.userInfo.devices.get(realPosition).getAddr());
			// Up to three bound locks fill sub-rows 1 to 3 in list order. The size checks are
			// cumulative, so two locks pass the first two blocks and end with rows 1 and 2 shown
			// and row 3 hidden; locks beyond the third get no row.
			if(lockUnderGw!=null && lockUnderGw.size()>0){
				if(lockUnderGw.size()>=1){
					
					holder.lineView.setVisibility(View.VISIBLE);
					
					holder.rl1.setVisibility(View.VISIBLE);
					holder.rl2.setVisibility(View.GONE);
					holder.rl3.setVisibility(View.GONE);
					holder.addrLockTv1.setText(lockUnderGw.get(0).getName());
					holder.gatewayLock1View.setBackgroundResource(R.mipmap.icon_yes_lock);
					if(lockUnderGw.get(0).getIsOnline() == 1){
						holder.addrLockTv1.setTextColor(context.getResources().getColor(R.color.text_color_title));
						holder.OnlineDev1Tv.setText(R.string.online);
						holder.OnlineDev1Tv.setTextColor(context.getResources().getColor(R.color.tab_text_color_selector));
						holder.WifiOnOff1View.setBackgroundResource(R.mipmap.wifi_icon_on);
					}else{
						holder.addrLockTv1.setTextColor(context.getResources().getColor(R.color.tab_text_color_unselector));
						holder.OnlineDev1Tv.setText(R.string.offline_des);
						holder.OnlineDev1Tv.setTextColor(context.getResources().getColor(R.color.tab_text_color_unselector));
						holder.WifiOnOff1View.setBackgroundResource(R.mipmap.wifi_icon_off);
					}
					// A sub-row click carries the lock's index in the full list, looked up by its
					// address, not its slot among the sub-rows.
					holder.addrLockTv1.setOnClickListener(new MyOnclick(getLockRealPosition(lockUnderGw.get(0).getAddr())));
					holder.rl1.setOnClickListener(new MyOnclick(getLockRealPosition(lockUnderGw.get(0).getAddr())));
				}
				if(lockUnderGw.size()>=2){
					
					holder.rl1.setVisibility(View.VISIBLE);
					holder.rl2.setVisibility(View.VISIBLE);
					holder.rl3.setVisibility(View.GONE);
					
					holder.addrLockTv2.setText(lockUnderGw.get(1).getName());
					holder.gatewayLock2View.setBackgroundResource(R.mipmap.icon_yes_lock);
					if(lockUnderGw.get(1).getIsOnline() == 1){
						holder.addrLockTv2.setTextColor(context.getResources().getColor(R.color.text_color_title));
						holder.OnlineDev2Tv.setText(R.string.online);
						holder.OnlineDev2Tv.setTextColor(context.getResources().getColor(R.color.tab_text_color_selector));
						holder.WifiOnOff2View.setBackgroundResource(R.mipmap.wifi_icon_on);
					}else{
						holder.addrLockTv2.setTextColor(context.getResources().getColor(R.color.tab_text_color_unselector));
						holder.OnlineDev2Tv.setText(R.string.offline_des);
						holder.OnlineDev2Tv.setTextColor(context.getResources().getColor(R.color.tab_text_color_unselector));
						holder.WifiOnOff2View.setBackgroundResource(R.mipmap.wifi_icon_off);
					}
					holder.addrLockTv2.setOnClickListener(new MyOnclick(getLockRealPosition(lockUnderGw.get(1).getAddr())));
					holder.rl2.setOnClickListener(new MyOnclick(getLockRealPosition(lockUnderGw.get(1).getAddr())));
				}
				if(lockUnderGw.size()>=3){
					
					holder.rl3.setVisibility(View.VISIBLE);
					
					holder.addrLockTv3.setText(lockUnderGw.get(2).getName());	
					holder.gatewayLock3View.setBackgroundResource(R.mipmap.icon_yes_lock);
					if(lockUnderGw.get(2).getIsOnline() == 1){
						holder.addrLockTv3.setTextColor(context.getResources().getColor(R.color.text_color_title));
						holder.OnlineDev3Tv.setText(R.string.online);
						holder.OnlineDev3Tv.setTextColor(context.getResources().getColor(R.color.tab_text_color_selector));
						holder.WifiOnOff3View.setBackgroundResource(R.mipmap.wifi_icon_on);
					}else{
						holder.addrLockTv3.setTextColor(context.getResources().getColor(R.color.tab_text_color_unselector));
						holder.OnlineDev3Tv.setText(R.string.offline_des);
						holder.OnlineDev3Tv.setTextColor(context.getResources().getColor(R.color.tab_text_color_unselector));
						holder.WifiOnOff3View.setBackgroundResource(R.mipmap.wifi_icon_off);
					}
					holder.addrLockTv3.setOnClickListener(new MyOnclick(getLockRealPosition(lockUnderGw.get(2).getAddr())));
					holder.rl3.setOnClickListener(new MyOnclick(getLockRealPosition(lockUnderGw.get(2).getAddr())));
				}
			}else{
				// The divider and all sub-rows are hidden because this view may be a recycled
				// gateway row that showed them.
				holder.lineView.setVisibility(View.GONE);
				holder.rl1.setVisibility(View.GONE);
				holder.rl2.setVisibility(View.GONE);
				holder.rl3.setVisibility(View.GONE);
			}
			
			
		}else{
			holder.addrTV.setOnClickListener(new MyOnclick(realPosition));
			holder.addrRl.setOnClickListener(new MyOnclick(realPosition));
			holder.icon.setBackgroundResource(R.mipmap.icon_yes_lock);
			holder.isOnlineView1.setVisibility(View.GONE);
			holder.isOnlineView2.setVisibility(View.VISIBLE);
			holder.isOnlineView2.setBackgroundResource(R.mipmap.arraw_on);
			if(RunStatus.userInfo.devices.get(realPosition).getMasterUserId() != RunStatus.userInfo.id){
				holder.llShare.setVisibility(View.VISIBLE);
				holder.bottomTitleImage.setBackgroundResource(R.mipmap.share_on);
				//显示共享设备主人
				String name = RunStatus.userInfo.devices.get(realPosition).getShareOwner();
				holder.bottomTitleTv.setText(name);
			}else{
				holder.llShare.setVisibility(View.GONE);
			}
			// Non-gateway rows never show sub-rows; they are reset for the same recycling reason.
			holder.lineView.setVisibility(View.GONE);
			holder.rl1.setVisibility(View.GONE);
			holder.rl2.setVisibility(View.GONE);
			holder.rl3.setVisibility(View.GONE);
			
		}
		return view;
	}
	
	/**
	 * Captures a full-list index at bind time and reads the list again at click time, so the index
	 * stays right only while the shared list keeps its order until the next update().
	 */
	private class MyOnclick implements View.OnClickListener{
		private int realPosition = -1;
		public MyOnclick(int _realPosition){
			MyLog.i(TAG, "myonclick position:"+_realPosition);
			this.realPosition = _realPosition;
		}
		@Override
		public void onClick(View v) {
			MyLog.e(TAG, "---onClick");
			// The checks run in order: gateway type first, then the T31 feature bit, then the WBRU
			// bit, so a device with both bits opens the T31 screen and anything else opens the
			// generic lock screen. The non-gateway screens also get getGwPos, which is -1 for a
			// device not bound to a gateway.
			if(RunStatus.userInfo.devices.get(realPosition).getType() == ConstantValue.TYPE_GW){
				Intent i =new Intent(context, GateWayDetailActivity.class);
				i.putExtra("position", realPosition);
				context.startActivity(i);
			}else if((RunStatus.userInfo.devices.get(realPosition).getFeature() & ConstantValue.FEATURE_TUYA_T31) != 0){
				Activity ac = (Activity) context;
				TuyaT31DeviceDetailActivity.startThisActivity(ac, realPosition, getGwPos(realPosition),null,null,0L,false);
			}
			else if((RunStatus.userInfo.devices.get(realPosition).getFeature() & ConstantValue.FEATURE_TUYA_WBRU) != 0){
				Activity ac = (Activity) context;
				TuyaWbruDeviceDetailActivity.startThisActivity(ac, realPosition, getGwPos(realPosition),false);
			}else{
				Activity ac = (Activity) context;
				DeviceDetailActivity.startThisActivity(ac, realPosition, getGwPos(realPosition));
			}
		}
		
	}
	
	/**
	 * Holds the cached child views of one row and is stored as the row's tag so recycled rows skip
	 * findViewById; the numbered fields belong to the three gateway sub-rows.
	 */
	private class ViewHolder {
		TextView addrTV;
		TextView bottomTitleTv;
		ImageView bottomTitleImage;
		View lineView;
		View icon;
		ImageView isOnlineView1;
		ImageView isOnlineView2;
		RelativeLayout addrRl;
		RelativeLayout llShare;
		RelativeLayout rl1;
		TextView addrLockTv1;
		ImageView gatewayLock1View;
		RelativeLayout rl2;
		TextView addrLockTv2;
		ImageView gatewayLock2View;
		RelativeLayout rl3;
		TextView addrLockTv3;
		ImageView gatewayLock3View;
		View arraw1View;
		View arraw2View;
		View arraw3View;
		View WifiOnOff1View;
		View WifiOnOff2View;
		View WifiOnOff3View;
		TextView OnlineDev1Tv;
		TextView OnlineDev2Tv;
		TextView OnlineDev3Tv;
	}
	
	/**
	 * Marquee ellipsizing only animates on a single-line, selected view, and the focusable flags
	 * and link movement method are set together with it.
	 */
	private void setScrollingText(TextView v) {
        v.setMovementMethod(LinkMovementMethod.getInstance());
        v.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        v.setSingleLine(true);
        v.setSelected(true);
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
    }

}
