/*
 * Lists IC card entries in a RecyclerView, showing a name, a validity period and a delete button
 * in each row. The adapter reads the caller's list directly for its count and for every bind.
 * Deleting is left to the OnDelete callback, which receives the tapped row's position.
 */
package com.common.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.common.R;
import com.common.bean.IcBean;

import java.util.ArrayList;

public class IcConfigAdp extends RecyclerView.Adapter<IcConfigAdp.DataHolder> {
    private final String TAG = IcConfigAdp.class.getSimpleName();
    private Context context = null;
    private ArrayList<IcBean> icBeans = null;
    private OnDelete onDelete = null;

    public IcConfigAdp(Context context, ArrayList<IcBean> icBeans, OnDelete onDelete) {
        this.context = context;
        this.icBeans = icBeans;
        this.onDelete = onDelete;
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, so no rows are bound and get is never called on it.
        if( icBeans != null ) {
            return icBeans.size();
        }
        else {
            return 0;
        }
    }

    @NonNull
    @Override
    public DataHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_ic_config, null);
        return new DataHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DataHolder holder, int position) {
        holder.nameTV.setText(icBeans.get(position).getName());
        // The permanent string is shown only when getIsPermanent returns 1. Every other value
        // shows the range as " start\n-end", for example " S\n-E".
        if( icBeans.get(position).getIsPermanent() == 1 ) {
            holder.activeTimeTV.setText( context.getString(R.string.permanent) );
        }
        else {
            holder.activeTimeTV.setText(" " +  icBeans.get(position).getStartTime() + "\n-" +  icBeans.get(position).getEndTime());
        }

        // The divider under the row is hidden only for the last position. Two items hide it at
        // position 1, since 1 + 1 == 2, and every other row sets it visible again for recycled
        // holders.
        if( icBeans.size() == position + 1 ) {
            holder.lineView.setVisibility(View.GONE);
        }
        else {
            holder.lineView.setVisibility(View.VISIBLE);
        }

        // The click handler checks onDelete at tap time, so a null callback leaves the button
        // inert.
        holder.deletBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( onDelete != null ) {
                    onDelete.delete(position);
                }
            }
        });
    }

    public class DataHolder extends RecyclerView.ViewHolder {
        private TextView nameTV;
        private TextView activeTimeTV;
        private View lineView;
        private Button deletBtn;
        public DataHolder(@NonNull View itemView) {
            super(itemView);
            nameTV = itemView.findViewById(R.id.tv_top);
            activeTimeTV = itemView.findViewById(R.id.tv_bottom);
            deletBtn = itemView.findViewById(R.id.btn_delete);
            lineView = itemView.findViewById(R.id.view_line);
        }
    }

    public interface OnDelete {
        void delete(int position);
    }
}
