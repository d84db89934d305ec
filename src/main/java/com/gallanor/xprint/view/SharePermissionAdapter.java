/*
 * Binds a ShareData list to rows of nick name, phone and a switch that is on when shared is true.
 * The list is held by reference, so the owner changes rows by editing that list and calling
 * notifyDataSetChanged. Either switch direction leaves the switch off and passes the row position
 * to the ItemOnClickListener set through setmItemOnClickListener. Turning it on calls
 * itemOnClickListener, and turning it off calls itemCancelOnClickListener.
 */
package com.gallanor.xprint.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gallanor.xprint.R;
import com.gallanor.xprint.utils.ShareData;
import com.gallanor.xprint.widget.SwitchView;

import java.util.List;

public class SharePermissionAdapter extends BaseAdapter {

    private Context context;
    private List<ShareData> hashMaps;
    private ItemOnClickListener mItemOnClickListener;

    public void setmItemOnClickListener(ItemOnClickListener mItemOnClickListener) {
        this.mItemOnClickListener = mItemOnClickListener;
    }


    public SharePermissionAdapter(Context context,List<ShareData> list){
        this.context = context;
        // The list must not be null, since getCount reads its size on every call.
        this.hashMaps = list;
    }

    @Override
    public int getCount() {
        return hashMaps.size();
    }

    @Override
    public Object getItem(int position) {
        return hashMaps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        // Views are inflated only for new rows; recycled rows reuse the ViewHolder in their tag.
        if (view == null){
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.sharelist_item,null);
            viewHolder.switchview = (SwitchView) view.findViewById(R.id.switchview);
            viewHolder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            viewHolder.tv_phone = (TextView) view.findViewById(R.id.tv_phone);
            view.setTag(viewHolder);

        }else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.tv_name.setText(hashMaps.get(position).nick_name);
        viewHolder.tv_phone.setText(hashMaps.get(position).phone);
        if (hashMaps.get(position).shared ){
            viewHolder.switchview.setOpened(true);
        }else {
            viewHolder.switchview.setOpened(false);
        }
        // Set again on every bind so a recycled row reports its current position, not the one it
        // showed before.
        viewHolder.switchview.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                // The switch is set back off here; the owner decides whether it shows on by
                // changing shared and redrawing.
                view.setOpened(false);
                if (null != mItemOnClickListener) {
                    mItemOnClickListener.itemOnClickListener(view, position);
                }
            }

            @Override
            public void toggleToOff(SwitchView view) {
                view.setOpened(false);
                if (null != mItemOnClickListener) {
                    mItemOnClickListener.itemCancelOnClickListener(view, position);
                }
            }
        });
        return view;
    }

    class ViewHolder{
        SwitchView switchview;
        TextView tv_name;
        TextView tv_phone;
    }

    /**
     * item的一般监听事件
     */
    public interface ItemOnClickListener {
        void itemOnClickListener(View view, int position);

        void itemCancelOnClickListener(View view, int position);
    }
}
