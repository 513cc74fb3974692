/*
 * Lists fingerprint or vein entries in a RecyclerView, one row each with an icon, the entry's
 * name, its validity period and a delete button. The isVein flag is fixed at construction and
 * picks the icon for every row. The caller's list is kept by reference and read on each bind. A
 * delete tap only reports the bound position to OnDelete, which may be null, in which case taps do
 * nothing.
 */
package com.common.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.common.R;
import com.common.bean.FingerPrintBean;

import java.util.ArrayList;

public class FingerPrintConfigAdp extends RecyclerView.Adapter<FingerPrintConfigAdp.DataHolder> {
    private final String TAG = FingerPrintConfigAdp.class.getSimpleName();
    private Context context = null;
    private ArrayList<FingerPrintBean> FingerPrintBeans = null;
    private OnDelete onDelete = null;
    /**
     * Set once in the constructor and applied on every bind: true uses the vein icon, false the
     * fingerprint icon.
     */
    private boolean isVein;

    public FingerPrintConfigAdp(Context context, ArrayList<FingerPrintBean> FingerPrintBeans, OnDelete onDelete,boolean isVein) {
        this.context = context;
        this.FingerPrintBeans = FingerPrintBeans;
        this.onDelete = onDelete;
        this.isVein=isVein;
    }

    @Override
    public int getItemCount() {
        if( FingerPrintBeans != null ) {
            return FingerPrintBeans.size();
        }
        else {
            return 0;
        }
    }

    @NonNull
    @Override
    public DataHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_finger_print_config, null);
        return new DataHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DataHolder holder, int position) {
        holder.nameTV.setText(FingerPrintBeans.get(position).getName());
        // The background is set on every bind, so rows never depend on the icon a recycled holder
        // showed before.
        if(isVein){
            holder.view.setBackgroundResource(R.mipmap.vein_config);
        }else{
            holder.view.setBackgroundResource(R.mipmap.fp_icon);
        }
        // A value of exactly 1 shows the permanent string. Otherwise the text is " start\n-end",
        // so start S and end E display as " S" over "-E".
        if( FingerPrintBeans.get(position).getIsPermanent() == 1 ) {
            holder.activeTimeTV.setText( context.getString(R.string.permanent) );
        }
        else {
            holder.activeTimeTV.setText(" " +  FingerPrintBeans.get(position).getStartTime() + "\n-" +  FingerPrintBeans.get(position).getEndTime());
        }

        // Only the final row drops its divider. With 5 items, position 4 matches because 4 + 1 ==
        // 5.
        if( FingerPrintBeans.size() == position + 1 ) {
            holder.lineView.setVisibility(View.GONE);
        }
        else {
            holder.lineView.setVisibility(View.VISIBLE);
        }

        // A new listener replaces the old one on each bind and reports the position this row was
        // bound with.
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
        private ImageView view;
        private TextView nameTV;
        private TextView activeTimeTV;
        private View lineView;
        private Button deletBtn;
        public DataHolder(@NonNull View itemView) {
            super(itemView);
            nameTV = itemView.findViewById(R.id.tv_top);
            activeTimeTV = itemView.findViewById(R.id.tv_bottom);
            deletBtn = itemView.findViewById(R.id.btn_delete);
            view = itemView.findViewById(R.id.view);
            lineView = itemView.findViewById(R.id.view_line);
        }
    }

    public interface OnDelete {
        void delete(int position);
    }
}
