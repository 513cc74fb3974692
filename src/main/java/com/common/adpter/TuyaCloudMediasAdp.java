/*
 * Backs an AdapterView with cloud album entries, one view per entry. Each view shows a decrypted
 * thumbnail, a play marker when the entry has a video, and a caption with the formatted time and
 * an event description. getView reuses a recycled view when one is offered and otherwise inflates
 * a new one. It then fills the view from the entry at that position. getItem and getItemId wrap
 * the position modulo the list size, while getView indexes the list directly.
 */
package com.common.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.R;
import com.common.bean.TuyaCloudAlbumBean;
import com.common.utils.Utils;
import com.common.view.HjjdDecryptImageView;

import java.util.ArrayList;

public class TuyaCloudMediasAdp extends BaseAdapter {
    private Context context;
    private ArrayList<TuyaCloudAlbumBean> datas;


    public TuyaCloudMediasAdp(Context context, ArrayList<TuyaCloudAlbumBean> datas) {
        this.context = context;
        this.datas = datas;
    }


    @Override
    public int getCount() {
        return datas != null ? datas.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Wraps the position into range, for example size 3 and position 4 gives index 1. A null
        // or empty list yields null instead of throwing.
        return datas != null && datas.size() > 0 ? datas.get(position % (datas.size())) : null;
    }

    @Override
    public long getItemId(int position) {
        // Uses the same modulo as getItem, so the id is the wrapped index. A null or empty list
        // gives 0.
        return datas != null && datas.size() > 0 ? position % (datas.size()) : 0;
    }
    // 根据滑动的位置显示、创建、复用滑动的页面
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new layout is inflated only when no recycled view is supplied; otherwise the existing
        // one is refilled.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_tuya_cloud_medias, null);
        }
        // The child views are looked up on every call and not cached in a holder, so each fill
        // runs these three searches.
        HjjdDecryptImageView decryptImageView = convertView.findViewById(R.id.decryptImageView);
        ImageView playImageView= convertView.findViewById(R.id.imageview_play);
        TextView tv = convertView.findViewById(R.id.tv);
        // only 90, 180 and 270 degrees are passed on, anything else becomes 0
        int angle_count=0;
         switch (datas.get(position).angel){
            case 90 :
                angle_count=90;
                break;
            case 180:
                angle_count=180;
                break;
            case 270:
                angle_count=270;
                break;
            default:
                break;

        }
        // The view receives the picture address, the key converted to bytes with the platform
        // default charset, and the normalized angle. picKey must be non-null here, since getBytes
        // is called on it directly.
        decryptImageView.setImageURI(datas.get(position).picUrl,datas.get(position).picKey.getBytes(),angle_count);
        // Only a null videoPath hides the marker. An empty string still counts as having a video.
        if(datas.get(position).videoPath!=null){
            playImageView.setVisibility(View.VISIBLE);
        }else{
            playImageView.setVisibility(View.GONE);
        }
        String tvText= getTvText(datas.get(position).eventType);
        // ts is treated as seconds. The long literal makes the product a long, so 90 becomes 90000
        // milliseconds, with no int overflow for large values.
        String str=Utils.getTimeStringFromTimeStamp(datas.get(position).ts*1000L,"yyyy-MM-dd HH:mm");
        // getTvText returns null for unlisted event types, and Java string concatenation then
        // shows that null as the text null on the second line.
        tv.setText(str+"\n"+tvText);
        return convertView;
    }
    /**
     * Maps event codes 0 through 28 one to one onto string resources. Any other code takes the
     * default branch and returns null.
     */
    private String getTvText( int eventType){
        String tvText=null;
        switch (eventType){
            case 0:
                tvText=context.getString(R.string.anti_prying_alarm);
                break;
            case 1:
                tvText=context.getString(R.string.remote_door_opening_request);
                break;
            case 2:
                tvText=context.getString(R.string.fingerprint_open_door_trial_and_error);
                break;
            case 3:
                tvText=context.getString(R.string.password_opening_trial_and_error);
                break;
            case 4:
                tvText=context.getString(R.string.card_opening_trial_and_error);
                break;
            case 5:
                tvText=context.getString(R.string.face_open_door_trial_and_error);
                break;
            case 6:
                tvText=context.getString(R.string.palmprint_open_door_trial_and_error);
                break;
            case 7:
                tvText=context.getString(R.string.trial_and_error_of_finger_vein_opening_door);
                break;
            case 8:
                tvText=context.getString(R.string.fingerprint_open_the_door);
                break;
            case 9:
                tvText=context.getString(R.string.password_to_open_the_door);
                break;
            case 10:
                tvText=context.getString(R.string.card_unlock);
                break;
            case 11:
                tvText=context.getString(R.string.face_unlock);
                break;
            case 12:
                tvText=context.getString(R.string.volar_vein_unlocking);
                break;
            case 13:
                tvText=context.getString(R.string.finger_vein_unlocking);
                break;
            case 14:
                tvText=context.getString(R.string.temporary_password_unlocking);
                break;
            case 15:
                tvText=context.getString(R.string.dynamic_password_unlocking);
                break;
            case 16:
                tvText=context.getString(R.string.remote_unlocking);
                break;
            case 17:
                tvText=context.getString(R.string.offline_password_unlocking_Report);
                break;
            case 18:
                tvText=context.getString(R.string.doorbell_unlocking_Report);
                break;
            case 19:
                tvText=context.getString(R.string.hijacking_alarm);
                break;
            case 20:
                tvText=context.getString(R.string.low_power_alarm);
                break;
            case 21:
                tvText=context.getString(R.string.key_insertion_alarm);
                break;
            case 22:
                tvText=context.getString(R.string.high_temperature_alarm);
                break;
            case 23:
                tvText=context.getString(R.string.doorbell_remote_door_opening);
                break;
            case 24:
                tvText=context.getString(R.string.someone_stays);
                break;
            case 25:
                tvText=context.getString(R.string.the_door_lock_is_damaged);
                break;
            case 26:
                tvText=context.getString(R.string.special_fingerprint_unlocking);
                break;
            case 27:
                tvText=context.getString(R.string.unlock_in_arming_mode);
                break;
            case 28:
                tvText=context.getString(R.string.remote_control_door_opening);
                break;
            default:
                break;

        }
        return tvText;
    }

}
