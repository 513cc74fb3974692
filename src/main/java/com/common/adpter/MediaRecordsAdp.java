/*
 * Shows media records as a list of rows, each with a thumbnail, time, device name and, on the
 * first record of a day, the date header. isEditMode decides whether each row shows a checkbox,
 * and the checkbox writes straight into the record's isSelected flag, which getView also reads
 * back to set the check state. Rows are recycled through a DataHolder stored as the view's tag.
 * Thumbnail taps are passed by position to an optional OnItemClickListener. updateData refills the
 * adapter's list in place.
 */
package com.common.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.R;
import com.common.bean.MediaBean;
import com.common.utils.MyLog;
import com.common.utils.Utils;

import java.util.ArrayList;

public class MediaRecordsAdp extends BaseAdapter {
    private final String TAG = MediaRecordsAdp.class.getSimpleName();
    private ArrayList<MediaBean> mediaBeans = null;
    private Context context = null;
    private OnItemClickListener onItemClickListener;
    /**
     * Read on every getView, so a change through setMode shows only on rows bound afterwards.
     */
    private boolean isEditMode = false;

    public MediaRecordsAdp(Context context, ArrayList<MediaBean> mediaBeans) {
        this.mediaBeans = mediaBeans;
        this.context = context;
    }
    @Override
    public int getCount() {
        if( mediaBeans != null ) {
            return mediaBeans.size();
        }
        else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        DataHolder dataHolder = null;
        // A new row is inflated and its views looked up once; recycled rows reuse the holder kept
        // in the tag.
        if( convertView == null ) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_media, null);
            dataHolder = new DataHolder();
            dataHolder.timeView = convertView.findViewById(R.id.view);
            dataHolder.radioButton = convertView.findViewById(R.id.rbtn);
            dataHolder.dateTv = convertView.findViewById(R.id.tv_date);
            dataHolder.timeTv = convertView.findViewById(R.id.tv_time);
            dataHolder.devNameTv = convertView.findViewById(R.id.tv_dev_name);
            dataHolder.imageView = convertView.findViewById(R.id.imageview);
            dataHolder.playIV = convertView.findViewById(R.id.imageview_play);
            convertView.setTag(dataHolder);
        }
        else {
            dataHolder = (DataHolder) convertView.getTag();
        }

        // show the date only on the first record of each day
        if( position == 0 || !mediaBeans.get(position).date.equals(mediaBeans.get(position - 1).date) ) {
            dataHolder.dateTv.setText(mediaBeans.get(position).date);
            dataHolder.timeView.setVisibility(View.VISIBLE);
        }
        else {
            dataHolder.dateTv.setText("");
            dataHolder.timeView.setVisibility(View.INVISIBLE);
        }

        dataHolder.timeTv.setText(mediaBeans.get(position).time);
        dataHolder.devNameTv.setText(mediaBeans.get(position).devName);
        // A value of 1 marks a video, which gets a video thumbnail from the record's path and the
        // play overlay. Any other value is treated as an image and hides the overlay.
        if( mediaBeans.get(position).isVideo == 1 ) {
            dataHolder.imageView.setImageBitmap(Utils.getVideoThumbnail(mediaBeans.get(position).path));
            dataHolder.playIV.setVisibility(View.VISIBLE);
        }
        else {
            dataHolder.imageView.setImageBitmap(Utils.getImageThumbnail(mediaBeans.get(position).path));
            dataHolder.playIV.setVisibility(View.GONE);
        }

        if( isEditMode ) {
            dataHolder.radioButton.setVisibility(View.VISIBLE);
            // In edit mode the listener is attached before setChecked below, so restoring the
            // state calls it and writes the same value back into isSelected.
            dataHolder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    MyLog.i(TAG,"onCheckedChanged " + isChecked);
                    mediaBeans.get(position).isSelected = isChecked;
                }
            });
        }
        else {
            dataHolder.radioButton.setVisibility(View.GONE);
            // The listener is removed before setChecked runs, so a recycled row's old listener
            // cannot write this row's check state into a different record.
            dataHolder.radioButton.setOnCheckedChangeListener(null);
        }

        // The check state always comes from the record, so a recycled checkbox never shows the
        // previous row's selection.
        if( mediaBeans.get(position).isSelected ) {
            dataHolder.radioButton.setChecked(true);
        }
        else {
            dataHolder.radioButton.setChecked(false);
        }

        dataHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( onItemClickListener != null ) {
                    onItemClickListener.onItemClick(position);
                }
            }
        });

        return convertView;
    }

    public class DataHolder {
        private CheckBox radioButton;
        private TextView dateTv;
        private TextView timeTv;
        private TextView devNameTv;
        private ImageView imageView;
        private View item;
        private ImageView playIV;
        private View timeView;
    }

    public void setOnItemClickListener( OnItemClickListener onItemClickListener ) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Empties the adapter's own list and appends every element of the given list, so the list
     * given to the constructor changes in place. If mediaBeans2 is that same list, clear empties
     * it first and nothing is added.
     */
    public void updateData( ArrayList<MediaBean> mediaBeans2 ) {
        mediaBeans.clear();
        for(MediaBean mediaBean: mediaBeans2 ) {
            mediaBeans.add(mediaBean);
        }
    }

    public void setMode( boolean isEditMode ) {
        this.isEditMode = isEditMode;
    }

    public boolean isEditMode() {
        return isEditMode;
    }


}
