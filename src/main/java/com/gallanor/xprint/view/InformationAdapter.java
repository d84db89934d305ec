/*
 * Binds each InformationData to a row of the message list: it formats the time, sets title and
 * content, and dims the row when its status is "read". Row clicks are forwarded, with the row's
 * adapter position, to an OnItemClickInterface set by the hosting activity.
 */
package com.gallanor.xprint.view;

import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.gallanor.xprint.R;
import com.gallanor.xprint.utils.InformationData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class InformationAdapter extends BaseQuickAdapter<InformationData,BaseViewHolder> {
    private OnItemClickInterface onItemClickInterface;
    /**
     * Month, day and 24-hour time in the device's default locale and time zone; one instance
     * serves all rows of this adapter.
     */
    SimpleDateFormat simpleDateFormat=new SimpleDateFormat("MM月dd日  HH:mm");
    public interface OnItemClickInterface{
        void onItemClick(View v,int position);
    }
    public InformationAdapter(@LayoutRes int layoutResId, @Nullable List<InformationData> data) {
        super(layoutResId, data);
    }
    public void setOnItemClickInterface(OnItemClickInterface onItemClickInterface) {
        this.onItemClickInterface = onItemClickInterface;
    }
    @Override
    protected void convert(final BaseViewHolder helper, InformationData item) {
        // item.time holds seconds, so it is scaled to milliseconds, e.g. 1500000000 becomes
        // 1500000000000.
        Date date = new Date(item.time * 1000);
        Log.e("this is date",item.time+"--"+simpleDateFormat.format(date));
        helper.setText(R.id.tv_time,simpleDateFormat.format(date));
        helper.setText(R.id.tv_title,item.title);
        helper.setText(R.id.tv_content,item.content);
        if (item.status.equals("read")) {
            helper.getView(R.id.tv_title).setAlpha(0.5f);
            helper.getView(R.id.tv_content).setAlpha(0.5f);
            helper.getView(R.id.tv_time).setAlpha(0.5f);
        }else {
            helper.getView(R.id.tv_title).setAlpha(1f);
            helper.getView(R.id.tv_content).setAlpha(1f);
            helper.getView(R.id.tv_time).setAlpha(1f);
        }
        helper.getView(R.id.relative_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickInterface!=null){
                    // Only the visible row is dimmed here; item.status keeps its value, so the
                    // next bind sets the alpha from status again.
                    onItemClickInterface.onItemClick(v,helper.getAdapterPosition());
                    helper.getView(R.id.tv_title).setAlpha(0.5f);
                    helper.getView(R.id.tv_content).setAlpha(0.5f);
                    helper.getView(R.id.tv_time).setAlpha(0.5f);
                }
            }
        });
    }
}
