/*
 * Feeds a RecyclerView with one card per ARItem, plus one trailing card that holds a load-more
 * button. getItemCount counts that extra slot, and getItemViewType marks the position right after
 * the data as TYPE_ADD. onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * wires its click to the registered MoreLoadListener. CardAdapterHelper is called for every
 * created and bound view. setDatas, addAll and clear change the list and send the matching
 * RecyclerView notifications.
 */
package com.drasarex.sdk.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.drasarex.sdk.R;
import com.drasarex.sdk.data.ARItem;
import com.drasarex.sdk.view.CardImageView;

import java.util.ArrayList;
import java.util.List;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.MyViewHolder> {

    public static final int TYPE_DATA = 1;
    public static final int TYPE_ADD = 2;

    /**
     * Never reassigned: setDatas copies into it, and getDataList hands out this same live list.
     */
    private List<ARItem> mList = new ArrayList<>();
    private MoreLoadListener mClickListener;//布局的点击事件
    private Context mContext;
    private CardAdapterHelper mCardAdapterHelper = new CardAdapterHelper();

    public CardAdapter(Context context) {
        mContext = context;
    }

    /**
     * 点击事件回调
     *
     * @param clickListener
     */
    public void setOnItemClickListener(MoreLoadListener clickListener) {
        mClickListener = clickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MyViewHolder viewHolder = null;
        // Any view type other than the two constants leaves the holder null.
        if (viewType == TYPE_ADD) {
            View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ar_item_card_more, parent, false);
            mCardAdapterHelper.onCreateViewHolder(parent, inflatedView);
            viewHolder = new MyViewHolder(inflatedView, viewType);
        } else if (viewType == TYPE_DATA) {
            View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ar_item_card, parent, false);
            mCardAdapterHelper.onCreateViewHolder(parent, inflatedView);
            viewHolder = new MyViewHolder(inflatedView, viewType);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // The helper gets the full count, including the load-more card.
        mCardAdapterHelper.onBindViewHolder(holder.itemView, position, getItemCount());
        if (holder.type == TYPE_ADD) {
            holder.mMoreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickListener != null) {
                        mClickListener.onMoreBtn(v);
                    }
                }
            });
        }else if (holder.type == TYPE_DATA) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickListener != null) {
                        // Reports the position captured at bind time, which is also the item's
                        // index in mList.
                        mClickListener.onItemClick(position);
                    }
                }
            });
            // Loads the item's image into the card through Glide, using the context given to the
            // constructor.
            Glide.with(mContext).load((Object) mList.get(position).getImage()).into(holder.mItemImg);
            holder.mItemTv.setText(mList.get(position).getName());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with three items, positions 0 to 2 are data and position 3 is the load-more
        // card.
        if (position == getDataCount()) {
            return TYPE_ADD;
        }
        return TYPE_DATA;
    }

    public void setDatas(List<ARItem> datas) {
        mList.clear();
        // datas must not be null, since List.addAll throws on a null argument.
        mList.addAll(datas);
        notifyDataSetChanged();
    }

    private int getDataCount() {
        return mList != null ? mList.size() : 0;
    }

    public List<ARItem> getDataList() {
        return mList;
    }

    public void addAll(List<ARItem> datas) {
        int start = mList.size();
        // addAll returns false for an empty list, so nothing is notified. New rows start at the
        // old load-more position: with three items, adding two reports positions 3 and 4, and the
        // load-more card moves to 5.
        if (mList.addAll(datas)) {
            notifyItemRangeInserted(start, datas.size());
        }
    }

    public void clear() {
        mList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One extra slot for the load-more card, so an empty list still shows one item.
        return mList.size() + 1;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public int type;
        public CardImageView mItemImg;
        public TextView mItemTv;
        public Button mMoreBtn;

        public MyViewHolder(View imageView, int viewType) {
            super(imageView);
            // type records which layout was inflated, so onBindViewHolder can branch on the holder
            // alone.
            switch (viewType) {
                case TYPE_DATA:
                    this.itemView = imageView;
                    type = TYPE_DATA;
                    mItemImg = imageView.findViewById(R.id.card_img);
                    mItemTv = imageView.findViewById(R.id.card_tv);
                    break;
                case TYPE_ADD:
                    this.itemView = imageView;
                    type = TYPE_ADD;
                    mMoreBtn = imageView.findViewById(R.id.more_btn);
                    break;
            }
        }
    }

    /**
     * 点击事件回调接口
     */
    public interface MoreLoadListener {
        /**
         * 点击布局回调
         */
        void onItemClick(int position);

        /**
         * 点击加载更多回调
         */
        void onMoreBtn(View view);
    }

}
