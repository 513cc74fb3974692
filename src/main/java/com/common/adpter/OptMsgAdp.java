/*
 * Shows operation records as a list, each row with an icon chosen by type, the content, an
 * optional user line and the time. getView inflates a row only when there is no view to recycle
 * and otherwise takes its ViewHolder from the tag. The data list is fixed at construction and read
 * by position on each call.
 */
package com.common.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.common.R;
import com.common.bean.OptMsgBean;

import java.util.ArrayList;

public class OptMsgAdp extends BaseAdapter {
    private Context context = null;
    private ArrayList<OptMsgBean> datas = null;

    public OptMsgAdp(Context context, ArrayList<OptMsgBean> optMsgBeans) {
        this.context = context;
        datas = optMsgBeans;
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
        if (datas != null) {
            return position;
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder dataHolder = null;
        if (convertView == null) {
            // Holder views are looked up once per inflated row and kept in the tag for later
            // recycling.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_opt_msg, null);
            dataHolder = new ViewHolder();
            dataHolder.icon = convertView.findViewById(R.id.view);
            dataHolder.topTv = convertView.findViewById(R.id.tv_top);
            dataHolder.bottomTv = convertView.findViewById(R.id.tv_bottom);
            dataHolder.timeTv = convertView.findViewById(R.id.tv_time);
            convertView.setTag(dataHolder);
        } else {
            dataHolder = (ViewHolder) convertView.getTag();
        }

        int type = datas.get(position).type;
        // Type 8 gets the lock icon and every other value except 9 gets the unlock icon. Type 9
        // clears the icon background.
        switch (type) {
            case 8:
                dataHolder.icon.setBackgroundResource(R.mipmap.msg_lock);
                break;
            case 9:
                // Resource id 0 removes the background, so a recycled row does not keep the icon
                // of its previous type.
                dataHolder.icon.setBackgroundResource(0);
                break;
            default:
                dataHolder.icon.setBackgroundResource(R.mipmap.msg_unlock);
                break;
        }
        // The user line is shown only for a non-null, non-empty user. Otherwise it is set to GONE,
        // so the row closes up instead of keeping an empty gap or text from a recycled row.
        if (datas.get(position).user != null && datas.get(position).user.length() > 0) {
            dataHolder.bottomTv.setVisibility(View.VISIBLE);
            dataHolder.bottomTv.setText(datas.get(position).user);
        } else {
            dataHolder.bottomTv.setVisibility(View.GONE);
        }
        dataHolder.topTv.setText(datas.get(position).content);
        dataHolder.timeTv.setText(datas.get(position).time);

        return convertView;
    }

    private class ViewHolder {
        View icon;
        TextView topTv;
        TextView bottomTv;
        TextView timeTv;
    }
}
