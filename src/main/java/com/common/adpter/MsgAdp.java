/*
 * Shows message records as a list, with an icon chosen by type, the date, the time and the message
 * text. getView reuses rows through a ViewHolder stored in the view's tag. updateData replaces the
 * whole list reference and asks the list to redraw.
 */
package com.common.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.common.R;
import com.common.bean.MsgBean;

import java.util.ArrayList;

public class MsgAdp extends BaseAdapter {
    private Context context = null;
    private ArrayList<MsgBean> datas = null;

    public MsgAdp(Context context, ArrayList<MsgBean> msgBeans) {
        this.context = context;
        datas = msgBeans;
    }

    /**
     * The new list replaces the old reference, with no copy made, and notifyDataSetChanged makes
     * the list view rebind every visible row.
     */
    public void updateData(ArrayList<MsgBean> msgBeans) {
        datas = msgBeans;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (datas != null) {
            return datas.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        if (datas != null) {
            return datas.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, or 0 when there is no list.
        if (datas != null) {
            return position;
        }
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder dataHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_msg, null);
            dataHolder = new ViewHolder();
            dataHolder.icon = convertView.findViewById(R.id.view);
            dataHolder.dateTV = convertView.findViewById(R.id.tv_date);
            dataHolder.timeTv = convertView.findViewById(R.id.tv_time);
            dataHolder.contentTv = convertView.findViewById(R.id.tv_content);
            dataHolder.nameTv = convertView.findViewById(R.id.tv_dev_name);
            convertView.setTag(dataHolder);
        } else {
            dataHolder = (ViewHolder) convertView.getTag();
        }
        // Only type 1 gets the warning icon; every other type, 0 included, gets the normal icon.
        if (datas.get(position).type != 1) {
            dataHolder.icon.setBackgroundResource(R.mipmap.msg_normal);
        } else {
            dataHolder.icon.setBackgroundResource(R.mipmap.msg_warning);
        }
        dataHolder.dateTV.setText(datas.get(position).date);
        dataHolder.timeTv.setText(datas.get(position).time);
        // prefix the device name unless the content already mentions it
        String content = (datas.get(position).devName != null && datas.get(position).devName.length() > 0 && !datas.get(position).content.contains(datas.get(position).devName) ? datas.get(position).devName + "," : "")
                + datas.get(position).content;

        // For device name D and content "opened" the row shows "D,opened". When the content
        // already contains D, or the name is null or empty, the content is shown as it is.
        dataHolder.contentTv.setText(content);
        return convertView;
    }

    private class ViewHolder {
        View icon;
        TextView dateTV;
        TextView timeTv;
        TextView contentTv;
        TextView nameTv;
    }
}
