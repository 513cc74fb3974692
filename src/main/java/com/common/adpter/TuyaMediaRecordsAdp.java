/*
 * Shows locally stored media records in a RecyclerView. Each cell has a thumbnail loaded from a
 * file path, a play marker for non-photo types, and the timestamp split into a date line and a
 * time line. An edit-mode flag controls whether each cell also shows a checkbox mirroring the
 * entry's isSelected flag. Taps on a cell are forwarded by position to the registered listener.
 * setMode and updateData only change state, so the caller must trigger a rebind to see the effect.
 */
package com.common.adpter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.common.R;
import com.common.bean.TuyaMediaBean;
import com.common.utils.Utils;
import com.common.view.HjjdDecryptImageView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class TuyaMediaRecordsAdp extends RecyclerView.Adapter<TuyaMediaRecordsAdp.MyHoler> {
    private static final String TAG = "TuyaMediaRecordsAdp";
    private OnItemClickListener onItemClickListener = null;
    private Context context;
    private boolean isEditMode = false;
    private ArrayList<TuyaMediaBean> datas;

    public TuyaMediaRecordsAdp(Context context, ArrayList<TuyaMediaBean> datas) {
        this.datas = datas;
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Only stores the flag. Checkboxes appear or disappear on the next bind of each row.
     */
    public void setMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
    }

    public boolean isEditMode() {
        return isEditMode;
    }

    /**
     * Refills the list in place instead of replacing it. The list passed to the constructor is
     * therefore emptied and refilled as well. When the adapter was built with a null list, the
     * call does nothing.
     */
    public void updateData(ArrayList<TuyaMediaBean> tuyaMediaBeans) {
        if (this.datas != null) {
            this.datas.clear();
            this.datas.addAll(tuyaMediaBeans);
        }
    }

    @Override
    public MyHoler onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflating against the parent without attaching lets the item's XML layout parameters be
        // resolved for the RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.item_tuya_media_records, parent, false);
        return new MyHoler(view);
    }

    @Override
    public void onBindViewHolder(final MyHoler holer, final int position) {
        loadSdCard(holer.decryptImageView, datas.get(position).path);
        // Type 0 hides the play marker. Every other type value shows it.
        if (datas.get(position).type == 0) {
            holer.playImageView.setVisibility(View.GONE);
        } else {
            holer.playImageView.setVisibility(View.VISIBLE);
        }

        holer.mainRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(position);
                }
            }
        });
        // ts is passed through unscaled, unlike the cloud adapter, which multiplies by 1000. The
        // same value is formatted twice, once as the date and once as the time.
        String date = Utils.getTimeStringFromTimeStamp(datas.get(position).ts, "yyyy-MM-dd");
        String time = Utils.getTimeStringFromTimeStamp(datas.get(position).ts, "HH:mm:ss");
        holer.tv.setText(date + "\n" + time);
        // The checkbox is made non-clickable, so it does not consume taps, and they reach the
        // row's click listener. The box only displays the isSelected state.
        if (isEditMode) {
            holer.tv.setClickable(false);
            holer.checkBox.setClickable(false);
            holer.checkBox.setVisibility(View.VISIBLE);
        } else {
            holer.checkBox.setVisibility(View.GONE);
            holer.tv.setClickable(false);
        }
        // Both branches set the checked state explicitly, because a recycled holder would
        // otherwise keep the previous row's tick.
        if (datas.get(position).isSelected) {
            holer.checkBox.setChecked(true);
        } else {
            holer.checkBox.setChecked(false);
        }
    }


    /**
     * Builds a file-scheme URI from the raw path and hands it to Fresco's SimpleDraweeView to
     * load.
     */
    public static void loadSdCard(SimpleDraweeView draweeView, String path) {
        draweeView.setImageURI(new Uri.Builder().scheme("file").path(path).build());
    }

    @Override
    public long getItemId(int position) {
        // RecyclerView positions are always below the size, so the modulo leaves the position
        // unchanged and the id equals the position.
        return datas != null && datas.size() > 0 ? position % (datas.size()) : 0;
    }

    @Override
    public int getItemCount() {
        return datas != null ? datas.size() : 0;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public class MyHoler extends RecyclerView.ViewHolder {
        private HjjdDecryptImageView decryptImageView;
        private TextView tv;
        private CheckBox checkBox;
        private ImageView playImageView;
        private RelativeLayout mainRl;

        public MyHoler(View view) {
            super(view);

            decryptImageView = (HjjdDecryptImageView) view.findViewById(R.id.decryptImageView);
            tv = (TextView) view.findViewById(R.id.tv);
            checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            this.playImageView = (ImageView) view.findViewById(R.id.imageview_play);
            mainRl = (RelativeLayout) view.findViewById(R.id.rl_main);
        }
    }
}
