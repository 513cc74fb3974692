/*
 * Lists incoming share requests as one sentence per row, built from two fixed strings, the
 * requester's contact and a closing string. The row click only reports the position to a listener,
 * which decides what to do with the request.
 */
package com.common.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.common.R;
import com.common.bean.ShareReqBean;

import java.util.ArrayList;

public class ShareReqAdp extends RecyclerView.Adapter<ShareReqAdp.DataHolder> {
    private final String TAG = ShareReqAdp.class.getSimpleName();
    private Context context;
    private ArrayList<ShareReqBean> datas = null;


    public ShareReqAdp(Context context, ArrayList<ShareReqBean> datas) {
        this.context = context;
        this.datas = datas;
    }

    /**
     * Only the reference is replaced and no notify call is made here, so the caller has to trigger
     * a refresh for the list to redraw.
     */
    public void setDatas(ArrayList<ShareReqBean> datas) {
        this.datas = datas;
    }

    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public DataHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_share_reqlist, null);
        return new DataHolder(view);
    }

    @Override
    public void onBindViewHolder(final DataHolder holder, final int position) {
        String str = context.getString(R.string.come) + context.getString(R.string.user) + " ";
        // The mobile number is preferred over the email. A value that is null, empty or the
        // literal text "null" counts as absent. For example, a mobile of "null" with a non-empty
        // email shows the email. When both are absent, the sentence has only the two spaces
        // between its fixed parts.
        if (datas.get(position).mobile != null && datas.get(position).mobile.length() > 0 && !"null".equals(datas.get(position).mobile)) {
            str += datas.get(position).mobile;
        } else if (datas.get(position).email != null && datas.get(position).email.length() > 0 && !"null".equals(datas.get(position).email)) {
            str += datas.get(position).email;
        }
        str += (" " + context.getString(R.string.share_info_end));
        holder.tv.setText(str);
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Reports the position captured when this row was last bound, not a value
                    // looked up at click time.
                    listener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return datas != null ? datas.size() : 0;
    }

    public class DataHolder extends RecyclerView.ViewHolder {
        public TextView tv;
        public RelativeLayout item;

        public DataHolder(View itemview) {
            super(itemview);
            tv = (TextView) itemview.findViewById(R.id.tv);
            item = (RelativeLayout) itemview.findViewById(R.id.rl_item);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
