/*
 * Feeds a ListView with PhoneSortModel rows grouped by the first character of sortLetters, each
 * row showing a name, a number and a switch. getView asks getSectionForPosition and
 * getPositionForSection whether a row is the first of its group, and shows the catalog header only
 * there, so the list is expected to arrive sorted by sortLetters. Switch changes go, with the row
 * position, to the ItemOnClickListener set through setmItemOnClickListener. updateListView swaps
 * the whole list and redraws.
 */
package com.gallanor.xprint.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.gallanor.xprint.R;
import com.gallanor.xprint.widget.SwitchView;
import com.gallanor.xprint.widget.Tools.PhoneSortModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShareGroupPermissionAdapter extends BaseAdapter implements
        SectionIndexer {
    /**
     * Never null: the constructor and updateListView both put an empty list in place of null. A
     * non-null list is held by reference, so the caller's later changes show after a redraw.
     */
    private List<PhoneSortModel> mList;
    private Context mContext;
    LayoutInflater mInflater;
    private ItemOnClickListener mItemOnClickListener;

    public void setmItemOnClickListener(ItemOnClickListener mItemOnClickListener) {
        this.mItemOnClickListener = mItemOnClickListener;
    }

    public ShareGroupPermissionAdapter(Context mContext, List<PhoneSortModel> mList) {
        this.mContext = mContext;
        if (mList == null) {
            this.mList = new ArrayList<PhoneSortModel>();
        } else {
            this.mList = mList;
        }
    }

    @Override
    public int getCount() {
        return this.mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup arg2) {
        final PhoneSortModel mContent = mList.get(position);

        ViewHolder viewHolder;
        // Inflates and looks up the four child views only for a new row; a recycled row reuses the
        // ViewHolder kept in its tag.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(
                    R.layout.share_group_item,
                    null);
            viewHolder.phone_catalog = (TextView) view
                    .findViewById(R.id.phone_catalog);
            viewHolder.phone_name = (TextView) view
                    .findViewById(R.id.tv_name);
            viewHolder.phone_number = (TextView) view
                    .findViewById(R.id.tv_phone);
            viewHolder.switchview = (SwitchView) view.findViewById(R.id.switchview);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // The header shows only where this row is the first whose sortLetters starts with the same
        // character. For sortLetters A, B, B, rows 0 and 1 show headers and row 2 hides it.
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section)) {
            viewHolder.phone_catalog.setVisibility(View.VISIBLE);
            viewHolder.phone_catalog.setText(mContent.sortLetters);
        } else {
            viewHolder.phone_catalog.setVisibility(View.GONE);
        }
        viewHolder.phone_name.setText(this.mList.get(position).phoneName);
        viewHolder.phone_number.setText(this.mList.get(position).phoneNumber);
        // The switch state on bind comes only from phoneStatus; the toggle handlers below do not
        // write it back, so a change survives a rebind only if the listener updates the model.
        if( mList.get(position).phoneStatus) {
            viewHolder.switchview.setOpened(true);
        }else{
            viewHolder.switchview.setOpened(false);
        }
        // Set again on every bind because a recycled row would otherwise report the position of
        // the row it showed before.
        viewHolder.switchview
                .setOnStateChangedListener(new SwitchView.OnStateChangedListener() {

                    @Override
                    public void toggleToOn(SwitchView view) {
                        view.setOpened(true);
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

    public static class ViewHolder {
        public TextView phone_catalog;
        public TextView phone_name;
        public TextView phone_number;
        public SwitchView switchview;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int section) {
        // '#' maps to row 0 without a search, so a '#' group shows its header only when it starts
        // the list.
        if (section == '#') {
            return 0;
        } else {
            // Linear scan for the first row whose upper-cased first character equals section. It
            // returns -1 when none matches, and sortLetters must be non-empty because charAt(0) is
            // read.
            for (int i = 0; i < getCount(); i++) {
                String sortStr = mList.get(i).sortLetters;
                char firstChar = sortStr.toUpperCase(Locale.CHINESE).charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // The first character of sortLetters as an int, not upper-cased, unlike the comparison in
        // getPositionForSection.
        return mList.get(position).sortLetters.charAt(0);
    }

    public void updateListView(List<PhoneSortModel> list) {
        if (list == null) {
            this.mList = new ArrayList<PhoneSortModel>();
        } else {
            this.mList = list;
        }
        notifyDataSetChanged();
    }

    /**
     * item的一般监听事件
     */
    public interface ItemOnClickListener {
        void itemOnClickListener(View view, int position);

        void itemCancelOnClickListener(View view, int position);
    }

}
