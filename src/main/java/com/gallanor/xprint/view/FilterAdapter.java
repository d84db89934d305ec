/*
 * Shows a list of filter previews, each with the bitmap and title of a FilterImageItem, and
 * highlights one selected position. Tapping an image moves the selection, rebinds every row and
 * passes the position to the listener from setOnItemClickListener. The item list is stored without
 * copying, so the caller's later changes appear on the next bind. The context is held weakly, and
 * view creation and binding assume it is still alive. recycleAllBitmaps frees the item bitmaps,
 * after which the rows should not be bound again.
 */
package com.gallanor.xprint.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallanor.xprint.R;
import com.gallanor.xprint.widget.filter.FilterImageItem;

import java.lang.ref.WeakReference;
import java.util.List;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder>{

    /**
     * This starts at 0, so the first filter is highlighted before any tap.
     */
    private int selectPosition = 0;
    /**
     * get() returns null once the context has been collected.
     */
    private WeakReference<Context> mContext;
    private List<FilterImageItem> mDatas;
    private ItemClickListener mItemClickListener;

    public int getSelectPosition() {
        return selectPosition;
    }

    public FilterAdapter(Context context, List<FilterImageItem> mDatas) {
        this.mContext = new WeakReference<>(context);
        this.mDatas = mDatas;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext.get()).inflate(R.layout.item_edit_photo_filter,parent,false);
        FilterViewHolder vh = new FilterViewHolder(v,mItemClickListener);
        vh.mImg= (ImageView) v.findViewById(R.id.item_filter_img);
        vh.mTxt = (TextView) v.findViewById(R.id.item_filter_name);
        return vh;
    }

    /**
     * The tap handler reads this field when the tap happens, so a listener set after binding still
     * receives taps.
     */
    public void setOnItemClickListener(ItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {

        // The highlight is drawn on the image's parent: the selected row gets the
        // edit_photo_menu_selected color and every other row gets black.
        if (holder.mImg.getParent() != null){

            View parent = ((View) holder.mImg.getParent());
            if (position == selectPosition)
                parent.setBackground(mContext.get().getResources().getDrawable(R.color.edit_photo_menu_selected));
            else
                parent.setBackground(mContext.get().getResources().getDrawable(android.R.color.black));
        }

        holder.mImg.setImageBitmap(mDatas.get(position).getBitmap());
        holder.mTxt.setText(mDatas.get(position).getTitle());
        holder.setPosition(position);

        holder.mImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, with the selection at 0, a tap on row 3 sets this to 3, and the
                // full refresh turns row 0 black and highlights row 3.
                selectPosition = position;
                FilterAdapter.this.notifyDataSetChanged();
                // The listener always receives null as its view argument.
                if (mItemClickListener!=null)
                    mItemClickListener.onItemClick(null,position);
            }
        });
    }

    public void recycleAllBitmaps(){
        for (FilterImageItem item : mDatas){
            Bitmap bitmap = item.getBitmap();
            // The isRecycled check skips bitmaps that are already freed, so calling this method
            // again is harmless.
            if (bitmap!=null&&!bitmap.isRecycled()){
                bitmap.recycle();
                bitmap.recycle();
            }
        }
    }

    public class FilterViewHolder extends RecyclerView.ViewHolder {
        private ItemClickListener mListener;
        ImageView mImg;
        TextView mTxt;
        private int positon =  0;

        public FilterViewHolder(View itemView,ItemClickListener mListener) {
            super(itemView);
            this.mListener = mListener;
        }

        public void setPosition(int position){
            this.positon =  position;
        }

    }

    /**
     * This adapter always passes null for the view argument, so implementations should rely only
     * on the position.
     */
    public interface ItemClickListener {
        void onItemClick(View view,int position);
    }
}
