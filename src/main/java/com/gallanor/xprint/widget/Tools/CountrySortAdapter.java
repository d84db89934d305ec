/*
 * Feeds CountrySortModel rows to an Android list view and maps rows to sections keyed by the first
 * character of each row's sortLetters. getView inflates or reuses a row, then calls
 * getSectionForPosition and getPositionForSection together so that a letter header shows only on
 * the first row of each letter group. Headers appear once per letter only when the list is already
 * grouped by sortLetters, for example after sorting with CountryComparator. updateListView swaps
 * in a new list and redraws the view.
 */
package com.gallanor.xprint.widget.Tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.gallanor.xprint.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountrySortAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * 国家列表
     */
    private List<CountrySortModel> mList = null;

    LayoutInflater mInflater;

    /**
     * 上下文
     */
    private Context mContext;

    /**
     * A null list is replaced by an empty one, so getCount and the section lookups never
     * dereference null.
     */
    public CountrySortAdapter(Context mContext, List<CountrySortModel> mList) {
        this.mContext = mContext;
        if (mList == null) {
            this.mList = new ArrayList<CountrySortModel>();
        } else {
            this.mList = mList;
        }
    }

    public int getCount() {
        return this.mList.size();
    }

    public Object getItem(int position) {
        return this.mList.get(position);
    }

    public long getItemId(int position) {

        return position;
    }


    public View getView(final int position, View view, ViewGroup arg2) {
        ViewHolder holder;
        CountrySortModel mContact = mList.get(position);
        // A new row is inflated, and its TextViews cached in a ViewHolder tag, only when the list
        // view passes no recycled view. Otherwise the cached holder is reused without further view
        // lookups.
        if (view == null) {
            holder = new ViewHolder();

            view = LayoutInflater.from(this.mContext).inflate(
                    R.layout.coogame_country_item, null);
            holder.country_sortName = (TextView) view
                    .findViewById(R.id.country_catalog);
            holder.country_name = (TextView) view
                    .findViewById(R.id.country_name);
            holder.country_number = (TextView) view
                    .findViewById(R.id.country_number);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // A header shows only when this row is the first row whose sortLetters start with this
        // character. For rows A, A, B the headers fall on positions 0 and 2 and stay hidden on
        // position 1.
        int section = this.getSectionForPosition(position);
        if (position == this.getPositionForSection(section)) {
            holder.country_sortName.setVisibility(View.VISIBLE);
            holder.country_sortName.setText(mContact.sortLetters);
        } else {
            holder.country_sortName.setVisibility(View.GONE);
        }




        holder.country_name.setText(this.mList.get(position).countryName);
        // The stored number has no "+", so it is added here for display; the number 86 shows as
        // "+86".
        holder.country_number.setText("+"+this.mList.get(position).countryNumber);
        return view;

    }

    public static class ViewHolder {
        public TextView country_sortName;
        public TextView country_name;
        public TextView country_number;
    }

    /**
     * Replaces the whole backing list rather than copying into it, and a null argument becomes an
     * empty list. notifyDataSetChanged makes the list view call getCount and getView again.
     */
    public void updateListView(List<CountrySortModel> list) {
        if (list == null) {
            this.mList = new ArrayList<CountrySortModel>();
        } else {
            this.mList = list;
        }
        notifyDataSetChanged();
    }

    public Object[] getSections() {
        return null;
    }


    /**
     * The '*' section always maps to row 0. Any other section is found by a linear scan for the
     * first row whose upper-cased first character equals it. The result is -1 when no row matches.
     */
    public int getPositionForSection(int section) {
        if (section == '*') {
            return 0;
        } else {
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

    public int getSectionForPosition(int position) {
        // The section is the raw char code of the first sort letter; "A" gives 65.
        return mList.get(position).sortLetters.charAt(0);
    }

}
