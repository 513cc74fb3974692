/*
 * Lists password entries in a RecyclerView, each row showing a name, a validity period and a
 * delete button. The caller's list is kept as given, and its size and elements drive every bind.
 * Removal is left to the OnDelete callback, which receives the tapped row's position, and a null
 * callback makes the delete buttons do nothing.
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
import com.common.bean.PsdBean;

import java.util.ArrayList;

public class PsdConfigAdp extends RecyclerView.Adapter<PsdConfigAdp.DataHolder> {
    private final String TAG = PsdConfigAdp.class.getSimpleName();
    private Context context = null;
    private ArrayList<PsdBean> psdBeans = null;
    private OnDelete onDelete = null;

    public PsdConfigAdp(Context context, ArrayList<PsdBean> psdBeans, OnDelete onDelete) {
        this.context = context;
        this.psdBeans = psdBeans;
        this.onDelete = onDelete;
    }

    @Override
    public int getItemCount() {
        // With no list the adapter reports zero rows, so onBindViewHolder never runs against null.
        if( psdBeans != null ) {
            return psdBeans.size();
        }
        else {
            return 0;
        }
    }

    @NonNull
    @Override
    public DataHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_psd_config, null);
        return new DataHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DataHolder holder, int position) {
        holder.nameTV.setText(psdBeans.get(position).getName());
        // Only 1 selects the permanent string. Otherwise the start and end are shown as "
        // start\n-end", for example " S\n-E".
        if( psdBeans.get(position).getIsPermanent() == 1 ) {
            holder.activeTimeTV.setText( context.getString(R.string.permanent) );
        }
        else {
            holder.activeTimeTV.setText(" " +  psdBeans.get(position).getStartTime() + "\n-" +  psdBeans.get(position).getEndTime());
        }

        // The last row hides its divider. With 4 items that is position 3, because 3 + 1 == 4, and
        // the other rows reset it to VISIBLE since holders are reused.
        if( psdBeans.size() == position + 1 ) {
            holder.lineView.setVisibility(View.GONE);
        }
        else {
            holder.lineView.setVisibility(View.VISIBLE);
        }

        holder.deletBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback gets the position captured when this row was bound.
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
