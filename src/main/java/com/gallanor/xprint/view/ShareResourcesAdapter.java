/*
 * Backs a searchable list of share contacts, where each row shows a nickname, a phone number and a
 * switch for its shared flag. The inner filter matches the query as a substring of each entry's
 * phone or nickname. When the query is all digits but equals no stored phone, it also appends a
 * synthetic entry marked isNewData. Publishing results swaps the shown list, moves the query into
 * edit_message, informs the FilterListener and redraws, and getView then highlights the first
 * match in each row. Switch toggles are forwarded to ItemOnClickListener with the row position.
 */
package com.gallanor.xprint.view;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.gallanor.xprint.R;
import com.gallanor.xprint.utils.ShareData;
import com.gallanor.xprint.widget.SwitchView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShareResourcesAdapter extends BaseAdapter implements Filterable{

    /**
     * Rows currently shown; each publish replaces them with the filtered list, while the filter
     * keeps the list it was built from.
     */
    private List<ShareData> hashMaps = new ArrayList<>();

    private Context context;

    /**
     * Query used for highlighting in getView; when it is empty, rows are drawn as plain text.
     */
    private String edit_message = "";

    private String filter_message = "";

    /**
     * Built on the first getFilter call and then reused, so its source list is whatever hashMaps
     * held at that moment.
     */
    private MyFilter filter = null;

    private FilterListener listener = null;

    private ItemOnClickListener mItemOnClickListener;

    public void setmItemOnClickListener(ItemOnClickListener mItemOnClickListener) {
        this.mItemOnClickListener = mItemOnClickListener;
    }

    @Override
    public Filter getFilter() {
        if (filter==null) {
            filter = new MyFilter(hashMaps);
        }
        return filter;
    }

    class MyFilter extends Filter{
        private List<ShareData> original = new ArrayList<>();

        public MyFilter(List<ShareData> list) {
            // Source list for every filtering pass; it is never replaced, so narrowing and then
            // widening a query still searches all entries, not just the last results.
            this.original = list;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Stored so getView can highlight the query. It is kept during filtering and copied to
            // edit_message when results are published on the UI thread, where rows are drawn.
            filter_message = constraint.toString().trim();

            FilterResults results = new FilterResults();

            // An empty query returns the full source list unchanged. A query of only spaces is not
            // empty here but trims to an empty string, which every phone and nickname contains, so
            // all entries match.
            if (TextUtils.isEmpty(constraint)) {
                results.values = original;
                results.count = original.size();
            } else {
                List<ShareData> mList = new ArrayList<>();
                // Set when some phone equals the query exactly; that suppresses the synthetic
                // new-number entry below.
                boolean mark = false;
                for (ShareData shareData : original) {
                    if (shareData.phone.trim().equals(constraint.toString().trim())){
                        mark = true;
                    }
                    if (shareData.phone.trim().contains(constraint.toString().trim())){
                        mList.add(shareData);
                    }


                    // The contains check stops an entry that already matched on phone from being
                    // added a second time for its nickname.
                    if (shareData.nick_name.trim().contains(constraint.toString().trim())
                            && !mList.contains(shareData)){
                        mList.add(shareData);
                    }
                }

                // Example: with one entry whose phone is 13800001111, query 1380 matches it by
                // substring and, with no exact match, also gets a new-number entry for 1380; query
                // 13800001111 returns only the stored entry; query abc returns an empty list.
                if (mList.size()==0) {
                    if (isNumeric(constraint.toString().trim())){
                        // Clearing the highlight text makes the lone synthetic row draw without
                        // highlighting.
                        filter_message = "";
                        ShareData mShareData = new ShareData();
                        mShareData.phone = constraint.toString().trim();
                        mShareData.nick_name = "新号码";
                        mShareData.shared = false;
                        // isNewData marks the row as not coming from the source list, and shared
                        // false makes its switch draw as off.
                        mShareData.isNewData = true;
                        mList.add(mShareData);
                    }
                } else {
                    if (!mark) {
                        if (isNumeric(constraint.toString().trim())) {
                            ShareData mShareData = new ShareData();
                            mShareData.phone = constraint.toString().trim();
                            mShareData.nick_name = "新号码";
                            mShareData.shared = false;
                            mShareData.isNewData = true;
                            mList.add(mShareData);
                        }
                    }
                }
                results.values = mList;
                results.count = mList.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread, so the list swap, the new highlight text and the refresh all
            // take effect before rows are redrawn.
            hashMaps = (List<ShareData>) results.values;
            edit_message = filter_message;

            if (listener != null) {
                // The listener receives the same list object that the adapter now shows.
                listener.getFilterData(hashMaps);
            }
            notifyDataSetChanged();
        }
    }

    public interface FilterListener {
        void getFilterData(List<ShareData> list);
    }


    public ShareResourcesAdapter(Context context, List<ShareData> hashMaps, FilterListener listener) {
        this.context = context;
        this.hashMaps = hashMaps;
        this.listener = listener;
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
        // Ids are positions, so an entry's id changes whenever filtering removes or reorders rows.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView==null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.sharelist_item, null);

            holder.switchview = convertView.findViewById(R.id.switchview);
            holder.tv_name = convertView.findViewById(R.id.tv_name);
            holder.tv_phone = convertView.findViewById(R.id.tv_phone);
            holder.tv_number_phone = convertView.findViewById(R.id.tv_number_phone);

            // Storing the holder as the tag lets recycled rows skip the four findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Highlighting is applied only when the text contains the query, because
        // getTextMessageColor needs a match to split on.
        if (!TextUtils.isEmpty(edit_message)) {
            if (hashMaps.get(position).nick_name.contains(edit_message)) {
                holder.tv_name.setText(getTextMessageColor(hashMaps.get(position).nick_name));
            } else {
                holder.tv_name.setText(hashMaps.get(position).nick_name);
            }
        } else {
            holder.tv_name.setText(hashMaps.get(position).nick_name);
        }

        // Rows without a nickname show the phone in tv_number_phone instead of tv_phone. Both
        // visibilities are set on every bind because a recycled view may still carry the other
        // layout.
        if (TextUtils.isEmpty(hashMaps.get(position).nick_name)) {
            holder.tv_number_phone.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(edit_message)) {
                if (hashMaps.get(position).phone.contains(edit_message)) {
                    holder.tv_number_phone.setText(getTextMessageColor(hashMaps.get(position).phone));
                } else {
                    holder.tv_number_phone.setText(hashMaps.get(position).phone);
                }
            } else {
                holder.tv_number_phone.setText(hashMaps.get(position).phone);
            }
            holder.tv_phone.setVisibility(View.GONE);
        } else {
            holder.tv_number_phone.setVisibility(View.GONE);
            holder.tv_phone.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(edit_message)) {
                if (hashMaps.get(position).phone.contains(edit_message)) {
                    holder.tv_phone.setText(getTextMessageColor(hashMaps.get(position).phone));
                } else {
                    holder.tv_phone.setText(hashMaps.get(position).phone);
                }
            } else {
                holder.tv_phone.setText(hashMaps.get(position).phone);
            }

        }


        // Switch state is reset from the entry on every bind so a recycled view does not keep
        // another row's state.
        if (hashMaps.get(position).shared) {
            holder.switchview.setOpened(true);
        } else {
            holder.switchview.setOpened(false);
        }

        // A fresh listener is attached on every bind so the callback reports this row's position
        // rather than the one the recycled view showed last.
        holder.switchview.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                view.setOpened(true);
                if (mItemOnClickListener != null) {
                    mItemOnClickListener.itemOnClickListener(view, position);
                }
            }

            @Override
            public void toggleToOff(SwitchView view) {
                view.setOpened(false);
                if (mItemOnClickListener != null) {
                    mItemOnClickListener.itemCancelOnClickListener(view, position);
                }
            }
        });

        return convertView;
    }


    class ViewHolder {
        SwitchView switchview;
        TextView tv_name;
        TextView tv_phone;
        TextView tv_number_phone;
    }


    public interface ItemOnClickListener {
        /*************
         * 列表item 开关打开回调函数
         */
        void itemOnClickListener(View view, int position);
        /*************
         * 列表item 开关关闭回调函数
         */
        void itemCancelOnClickListener(View view, int position);
    }

    /**
     * 匹配字符高亮颜色
     * @param textStr 含有匹配字符的文本
     * @return 高亮后的文本
     */
    private Spanned getTextMessageColor(String textStr) {
        String textStrName, color, textEnd;
        // Splits at the first occurrence of the query. This needs textStr to contain edit_message,
        // otherwise indexOf gives -1 and substring throws. Example: textStr 13800001111 with query
        // 0000 gives end 3 and setY 7, so the result is 138, then 0000 in color, then 1111.
        int end = textStr.indexOf(edit_message);
        int setY = end + edit_message.length();
        textStrName = textStr.substring(0, end);
        color = textStr.substring(end, setY);
        textEnd = textStr.substring(setY, textStr.length());
        // Each piece is HTML-escaped before wrapping, so characters such as < or & in names show
        // literally instead of being parsed as markup.
        return Html.fromHtml(TextUtils.htmlEncode(textStrName) + "<font color=#8156FF>" + TextUtils.htmlEncode(color) + "</font>" + TextUtils.htmlEncode(textEnd));
    }

    /*
     * 是否为0-9的数字，true为数字，false为不是数字*/
    public static boolean  isNumeric(String str){
        // The star allows zero digits, so an empty string counts as numeric. Only ASCII 0 to 9 are
        // accepted, so signs, spaces or a plus prefix make it fail.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }

}
