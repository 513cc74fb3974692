/*
 * Lists face entries in a RecyclerView, one row per entry, showing its name, its validity period
 * and a delete button. The adapter keeps the caller's list itself, so row count, binding and the
 * delete position all refer to that list as it is now. A delete tap only passes the row position
 * to the OnDelete callback, and the adapter removes nothing on its own.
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
import com.common.bean.FaceBean;

import java.util.ArrayList;

public class FaceConfigAdp extends RecyclerView.Adapter<FaceConfigAdp.DataHolder> {
    private final String TAG = FaceConfigAdp.class.getSimpleName();
    private Context context = null;
    private ArrayList<FaceBean> faceBeans = null;
    private OnDelete onDelete = null;

    public FaceConfigAdp(Context context, ArrayList<FaceBean> faceBeans, OnDelete onDelete) {
        this.context = context;
        this.faceBeans = faceBeans;
        this.onDelete = onDelete;
    }

    @Override
    public int getItemCount() {
        if( faceBeans != null ) {
            return faceBeans.size();
        }
        else {
            return 0;
        }
    }

    @NonNull
    @Override
    public DataHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against parent with attachToRoot false applies the row layout's own size
        // params and leaves RecyclerView to add the view.
        View view = LayoutInflater.from(context).inflate(R.layout.item_face_config, parent, false);
        return new DataHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DataHolder holder, int position) {
        holder.nameTV.setText(faceBeans.get(position).getName());
        // Only the value 1 counts as permanent. Any other value shows a space, the start, a line
        // break and a dash before the end, so start S and end E give " S\n-E".
        if( faceBeans.get(position).getIsPermanent() == 1 ) {
            holder.activeTimeTV.setText( context.getString(R.string.permanent) );
        }
        else {
            holder.activeTimeTV.setText(" " +  faceBeans.get(position).getStartTime() + "\n-" +  faceBeans.get(position).getEndTime());
        }

        // The divider is hidden on the last row only. With 3 items, position 2 gives 2 + 1 == 3.
        // It is set back to VISIBLE otherwise because a recycled holder keeps its earlier
        // visibility.
        if( faceBeans.size() == position + 1 ) {
            holder.lineView.setVisibility(View.GONE);
        }
        else {
            holder.lineView.setVisibility(View.VISIBLE);
        }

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
