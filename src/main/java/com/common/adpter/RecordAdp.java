/*
 * Shows lock log entries as two-line rows, with the entry's time on top and a localized
 * description below. onBindViewHolder picks the description in two steps. First it branches on the
 * record category (0, 1 or 2), then on the numeric type code inside that category, and appends the
 * user name in brackets where one applies. For some codes the wording depends on the lock's
 * feature bits, so the same code can read as finger vein or fingerprint. Category 2 rows swap the
 * icon for a warning image. The holder keeps the layout's own icon drawable so every bind can
 * restore it on a recycled view.
 */
package com.common.adpter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.common.R;
import com.common.bean.LockDevice;
import com.common.bean.RecordBean;
import com.common.config.ConstantValue;

import java.util.ArrayList;

public class RecordAdp extends RecyclerView.Adapter<RecordAdp.RecordHoler>{
    private Context context;
    private ArrayList<RecordBean> records;
    /**
     * Must be non-null whenever the list contains codes that consult the feature bits (category 0
     * type 2, category 1 types 19, 20 and 28, category 2 type 34), because onBindViewHolder calls
     * getFeature() on it without a check.
     */
    private LockDevice lockDevice=null;

    public RecordAdp(Context context, ArrayList<RecordBean> records,LockDevice lockDevice){
        this.context = context;
        this.records = records;
        this.lockDevice=lockDevice;
    }

    @Override
    public RecordHoler onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(context).inflate(R.layout.item_record,null);
        return new RecordHoler(view);
    }

    @Override
    public void onBindViewHolder(RecordHoler holer, int position) {
        // Any category or type code not matched below leaves str as first set here, and it is
        // still written at the end. So a recycled row never keeps text from its previous record.
        String str = "" ;
        holer.topTV.setText(records.get(position).getTime());
        // The default icon is restored before branching because the category 2 branch replaces it.
        // Without this reset, a holder that once showed a warning would keep the warning icon when
        // rebound to an unlock or operation row.
        holer.icon.setBackground(holer.iconBg);
        Context mContext=context;
        // feature bit 0x40: finger vein, bit 0x20: fingerprint
        if(records.get(position).getRecordType()==0) {
            // Category 0 uses type codes 1 to 12. Codes 4 and 7 to 12 show only the fixed string
            // with no bracketed name, and codes 8, 9 and 10 all map to the same offline-password
            // string.
            if(records.get(position).getType()==1){
                str = mContext.getString(R.string.str_unlock_record_type_ic_card)+"["+records.get(position).getName()+"]";
            }else if(records.get(position).getType()==2) {
                // The vein mask is tested before the fingerprint mask, so a lock with both bits
                // set gets the vein wording. A lock with neither bit set falls through both tests
                // and leaves str unchanged. The same order is used for codes 19, 20, 28 and 34.
                if((lockDevice.getFeature() & ConstantValue.FEATURE_VEIN_MASK) != 0){
                    str=mContext.getString(R.string.finger_vein_unlocking)+"["+records.get(position).getName()+"]";
                }else if((lockDevice.getFeature() & ConstantValue.FEATURE_FP_MASK) != 0) {
                    str = mContext.getString(R.string.str_unlock_record_type_finger_print) + "[" + records.get(position).getName() + "]";
                }
            }else if(records.get(position).getType()==3) {
                str = mContext.getString(R.string.str_unlock_record_type_psd)+"["+records.get(position).getName()+"]";
            }else if(records.get(position).getType()==4) {
                str = mContext.getString(R.string.str_unlock_record_type_admin);
            }else if(records.get(position).getType()==5) {
                str = mContext.getString(R.string.str_unlock_record_type_face)+"["+records.get(position).getName()+"]";
            }else if(records.get(position).getType()==6) {
                str = mContext.getString(R.string.str_unlock_record_type_iris)+"["+records.get(position).getName()+"]";
            }else if(records.get(position).getType()==7) {
                str = mContext.getString(R.string.str_unlock_record_indoor);
            }else if(records.get(position).getType()==8) {
                str = mContext.getString(R.string.str_unlock_record_offline_psd);
            }else if(records.get(position).getType()==9) {
                str = mContext.getString(R.string.str_unlock_record_offline_psd);
            }else if(records.get(position).getType()==10) {
                str = mContext.getString(R.string.str_unlock_record_offline_psd);
            }else if(records.get(position).getType()==11) {
                str = mContext.getString(R.string.str_unlock_record_comp_psd);
            }else if(records.get(position).getType()==12) {
                str = mContext.getString(R.string.remote_unlock);
            }
        }else if(records.get(position).getRecordType()==1){
            // Category 1 uses codes 17 to 31. From 17 to 26, odd codes are additions and even
            // codes are deletions, paired by credential kind (17/18, 19/20, 21/22, 23/24, 25/26).
            // Codes 27 to 31 are clear-all operations and carry no name.
            if(records.get(position).getType()==17){
                str = mContext.getString(R.string.str_opt_add_ic)+"["+records.get(position).getName()+"]";
            }else if(records.get(position).getType()==18){
                str = mContext.getString(R.string.str_opt_del_ic)+"["+records.get(position).getName()+"]";
            }else if(records.get(position).getType()==19){
                if((lockDevice.getFeature() & ConstantValue.FEATURE_VEIN_MASK) != 0){
                    str = mContext.getString(R.string.str_opt_add_feature)+"["+records.get(position).getName()+"]";
                }else if((lockDevice.getFeature() & ConstantValue.FEATURE_FP_MASK) != 0) {
                    str = mContext.getString(R.string.str_opt_add_finger)+"["+records.get(position).getName()+"]";
                }
            }else if(records.get(position).getType()==20){
                if((lockDevice.getFeature() & ConstantValue.FEATURE_VEIN_MASK) != 0){
                    str = mContext.getString(R.string.str_opt_del_feature)+"["+records.get(position).getName()+"]";
                }else if((lockDevice.getFeature() & ConstantValue.FEATURE_FP_MASK) != 0) {
                    str = mContext.getString(R.string.str_opt_del_finger)+"["+records.get(position).getName()+"]";
                }
            }else if(records.get(position).getType()==21){
                str = mContext.getString(R.string.str_opt_add_psd)+"["+records.get(position).getName()+"]";
            }else if(records.get(position).getType()==22) {
                str = mContext.getString(R.string.str_opt_del_psd)+"["+records.get(position).getName()+"]";
            }else if(records.get(position).getType()==23) {
                str = mContext.getString(R.string.str_opt_add_face)+"["+records.get(position).getName()+"]";
            }else if(records.get(position).getType()==24) {
                str = mContext.getString(R.string.str_opt_del_face)+"["+records.get(position).getName()+"]";
            }else if(records.get(position).getType()==25) {
                str = mContext.getString(R.string.str_opt_add_iris)+"["+records.get(position).getName()+"]";
            }else if(records.get(position).getType()==26) {
                str = mContext.getString(R.string.str_opt_del_iris)+"["+records.get(position).getName()+"]";
            }else if(records.get(position).getType()==27) {
                str = mContext.getString(R.string.str_opt_del_all_ic);
            }else if(records.get(position).getType()==28) {
                if((lockDevice.getFeature() & ConstantValue.FEATURE_VEIN_MASK) != 0){
                    str = mContext.getString(R.string.str_opt_del_all_feature);
                }else if((lockDevice.getFeature() & ConstantValue.FEATURE_FP_MASK) != 0) {
                    str = mContext.getString(R.string.str_opt_del_all_finger);
                }
            }else if(records.get(position).getType()==29) {
                str = mContext.getString(R.string.str_opt_del_all_psd);
            }else if(records.get(position).getType()==30) {
                str = mContext.getString(R.string.str_opt_del_all_face);
            }else if(records.get(position).getType()==31) {
                str = mContext.getString(R.string.str_opt_del_all_iris);
            }
        }else if(records.get(position).getRecordType()==2){
            // Only warning rows set the warning icon background.
            holer.icon.setBackgroundResource(R.mipmap.msg_warning);
            // Warning codes run from 33 to 39. 36 and 37 appear out of numeric order, but each is
            // compared for equality, so the order of the tests has no effect. Any other code
            // leaves the text unchanged while the warning icon is still applied.
            if(records.get(position).getType()==33){
                str = mContext.getString(R.string.str_warn_ic);
            }else if(records.get(position).getType()==34){
                if((lockDevice.getFeature() & ConstantValue.FEATURE_VEIN_MASK) != 0){
                    str = mContext.getString(R.string.str_warn_feature);
                }else if((lockDevice.getFeature() & ConstantValue.FEATURE_FP_MASK) != 0) {
                    str = mContext.getString(R.string.str_warn_finger);
                }
            }else if(records.get(position).getType()==35){
                str = mContext.getString(R.string.str_warn_psd);
            }else if(records.get(position).getType()==37){
                str = mContext.getString(R.string.str_warn_face);
            }else if(records.get(position).getType()==36){
                str = mContext.getString(R.string.str_warn_iris);
            }else if(records.get(position).getType()==38){
                str = mContext.getString(R.string.str_warn_pick);
            }else if(records.get(position).getType()==39){
                str = mContext.getString(R.string.str_warn_low_power);
            }
        }
        holer.bottomTV.setText(str);
    }

    @Override
    public int getItemCount() {
        // A null list is reported as zero rows, so onBindViewHolder is never called and never
        // dereferences it.
        return records!=null?records.size():0;
    }

    public class RecordHoler extends RecyclerView.ViewHolder{
        private View icon;
        private Drawable iconBg;
        private TextView topTV;
        private TextView bottomTV;
        public RecordHoler(View view) {
            super(view);
            icon=view.findViewById(R.id.view);
            iconBg=icon.getBackground();
            topTV=(TextView)view.findViewById(R.id.tv_top);
            bottomTV=(TextView)view.findViewById(R.id.tv_bottom);
        }
    }
}
