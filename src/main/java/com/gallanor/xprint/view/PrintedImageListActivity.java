/*
 * Shows the user's printed-photo records as month sections, each a text header followed by a grid
 * of thumbnails. onCreate sets up the title bar and calls sendList, which fetches the records from
 * PrintPhotoList, groups them by month into mVideos and posts a message. The handler then calls
 * initViews, which builds one header and one RecyclerView with its own ThumbAdapter for each
 * month. Tapping a thumbnail records the month list and index in videos and
 * printedImageListPosition, then opens PrintedImagePreviewActivity for a result. A PRINTED_CODE
 * result clears the content group and repeats the whole load, and the permission callbacks retry
 * opening the preview.
 */
package com.gallanor.xprint.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.gallanor.xprint.R;
import com.gallanor.xprint.utils.ItemPhotoList;
import com.gallanor.xprint.utils.PrintPhotoList;
import com.gallanor.xprint.widget.NoDoubleClickListener;
import com.gallanor.xprint.widget.Permissions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class PrintedImageListActivity extends BaseView{

    private LinearLayout mContentGroup;

    /**
     * Flat record list from the last sendList call. It is reassigned there rather than filled,
     * then grouped by month into mVideos.
     */
    private List<ItemPhotoList> mImageInfoList = new LinkedList<>();
    private TextView tittleText;
    private ImageView tittle_bar_back_img;
    private RelativeLayout relative_printedphoto_zero;
    private final static int IMAGELIST_CODE = 1024;
    private final static int PRINTED_CODE_LIST = 2019;


    /**
     * Message code the handler checks before building the sections.
     */
    private final int MESSAGE_VIDEO_LOADED = 1;
    /**
     * Set to true once the handler has processed the loaded message.
     */
    private boolean mLoadVideoFinished = false;

    /**
     * Controls whether each bound thumbnail shows its checkbox; when false, binding also unchecks
     * it.
     */
    private boolean seleteItem = false;
    /**
     * Month list that intentPrintImagePreview reads the tapped record from. Each ThumbAdapter
     * constructor assigns it, and a thumbnail tap points it back at the tapped adapter's list.
     */
    private List<ItemPhotoList> videos;
    /**
     * Holds only the adapter built for the last month, because each loop iteration in initViews
     * overwrites it.
     */
    private ThumbAdapter adapter;

    // Sorts the month keys in descending order (newest first)
    private Comparator<String> mComparator = new Comparator<String>() {
        @Override
        public int compare(String key1, String key2) {
            // Keys are "yyyy.MM" strings whose fields are fixed-width and zero-padded, so string
            // order matches time order; swapping the arguments reverses that order.
            return key2.compareTo(key1);
        }
    };

    /**
     * Month key mapped to that month's records, kept in the order they appear in mImageInfoList.
     * The comparator sets the order in which initViews lays out the sections.
     */
    private TreeMap<String, LinkedList<ItemPhotoList>> mVideos = new TreeMap<>(mComparator);

    /**
     * Records toggled by the thumbnail checkboxes.
     */
    private  List<ItemPhotoList> positions = new ArrayList<>();

    /**
     * Index within videos of the tapped thumbnail; it stays -1 until the first tap.
     */
    private int printedImageListPosition = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printimagelist);

        mContentGroup = (LinearLayout) findViewById(R.id.video_list_group);
        tittleText = (TextView) findViewById(R.id.tittle_bar_tittle);
        tittle_bar_back_img = (ImageView)findViewById(R.id.tittle_bar_back_img);
        tittleText.setText("我打印的照片");
        tittle_bar_back_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        relative_printedphoto_zero = (RelativeLayout)findViewById(R.id.relative_printedphoto_zero);
        // The Handler is created on the main thread, so the message sendList posts is queued and
        // initViews runs only after onCreate returns.
        sendList();

    }

    private void initViews() {
        Log.d("Cinnamon","begin init Views");
        Log.e("this is begin","begin init views");
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidthPixel = dm.widthPixels;
        int thumbWidth = getResources().getDimensionPixelSize(R.dimen.video_list_thumb_width);

        int marginLeft = getResources().getDimensionPixelSize(R.dimen.video_list_thumb_margin_left);

        // Integer division already floors the result. For example, a 1080 px screen with a 300 px
        // thumb and a 20 px margin gives 1080 / 320 = 3 columns. Each column's budget includes the
        // left inset that ThumbItemDecorator adds.
        int columnCount = (int) Math.floor(screenWidthPixel / (thumbWidth + marginLeft));

        // Keys come out in comparator order, and each one appends a header and then a grid, so the
        // sections stack latest month first.
        Iterator<String> keyIterator =  mVideos.keySet().iterator();
        while (keyIterator.hasNext()) {
            String date = keyIterator.next();
            Log.e("Cinnamon","key :"+date);
            TextView tv = new TextView(this);
            tv.setText(date);
            tv.setTextColor(getResources().getColor(R.color.user_center_item_small_text));
            // Dividing by density cancels the dip scaling, so the text is always 36 physical
            // pixels; at density 3.0 that is 12 dip × 3 = 36 px.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,36f/dm.density);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);


            lp.topMargin = getResources().getDimensionPixelSize(R.dimen.video_list_date_text_margin_top);
            lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.video_list_date_text_margin_left);
            lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.video_list_date_text_margin_bottom);

            mContentGroup.addView(tv, lp);


            RecyclerView recyclerView = new RecyclerView(this);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

            // Each month gets its own RecyclerView and layout manager, added below its header with
            // full width and wrap-content height.
            final GridLayoutManager mgr = new GridLayoutManager(this, columnCount);
            recyclerView.setLayoutManager(mgr);
            // The constructor also assigns the shared videos field to this month's list.
            adapter = new ThumbAdapter(date);
            recyclerView.setAdapter(adapter);
            recyclerView.addItemDecoration(new ThumbItemDecorator(marginLeft));

            mContentGroup.addView(recyclerView, lp2);
        }
        mContentGroup.invalidate();
        Log.d("Cinnamon","finish init Views");


    }

    private Handler mHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only MESSAGE_VIDEO_LOADED builds the views; any other message only reaches super.
            if(msg.what == MESSAGE_VIDEO_LOADED) {
                mLoadVideoFinished = true;
                initViews();
            }
        }
    };
    private void sendList(){
        mImageInfoList.clear();
        // Clearing the groups keeps a reload after a deletion from mixing stale records into the
        // new sections.
        mVideos.clear();
        mImageInfoList = PrintPhotoList.getPrintedPhotoRecords();//获取打印过的照片数据
        Log.e("Cinnamon","size of printed photo:"+mImageInfoList.size());
        // With no records, the empty-state layout is shown and the method returns before posting
        // the message, so initViews never runs and no section is built.
        if(mImageInfoList.size() == 0){
            relative_printedphoto_zero.setVisibility(View.VISIBLE);
            return;
        }else{
            relative_printedphoto_zero.setVisibility(View.GONE);

        }
        // A fixed locale keeps the month keys independent of the device's default locale.
        SimpleDateFormat df = new SimpleDateFormat("yyyy.MM",Locale.CHINA);

        for(int i = 0; i < mImageInfoList.size(); i ++) {
            // The record's time is used as milliseconds since the epoch, which is what Date(long)
            // expects.
            String date = df.format(new Date(mImageInfoList.get(i).time));
            // The first record of a month creates that month's list, and later ones are appended,
            // so within a month the order follows mImageInfoList.
            if(mVideos.containsKey(date)) {
                mVideos.get(date).add(mImageInfoList.get(i));
            } else {
                LinkedList list = new LinkedList();
                list.add(mImageInfoList.get(i));
                mVideos.put(date, list);
            }
        }
        // Building the views is left to the handler instead of being done inline.
        mHandle.sendEmptyMessage(MESSAGE_VIDEO_LOADED);

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PRINTED_CODE_LIST matches the request code used by intentPrintImagePreview.
        if (requestCode == PRINTED_CODE_LIST){
                // A deletion in the preview triggers a full rebuild. Old headers and grids are
                // removed first so they are not duplicated.
                if (resultCode == PrintedImagePreviewActivity.PRINTED_CODE){
                    mContentGroup.removeAllViews();
                    sendList();
                }

        }else if (requestCode == 120){
            if(Permissions.getWritePermission(this)) {
                intentPrintImagePreview();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 110){
            // An interrupted permission request delivers empty arrays; in that case nothing
            // happens.
            if (grantResults.length == 0)return;
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                intentPrintImagePreview();
            }else {
                // After a denial, shouldShowRequestPermissionRationale returns false once the user
                // has chosen not to be asked again, so showRestartPermision is called instead of
                // asking again.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])){
                    Permissions.showRestartPermision(this);
                }else{
                    if (Permissions.getWritePermission(this)) {
                        intentPrintImagePreview();
                    }
                }
            }
        }
    }



    private void intentPrintImagePreview() {
        Intent intent = new Intent(PrintedImageListActivity.this,PrintedImagePreviewActivity.class);
        // Requires a thumbnail tap to have set videos and printedImageListPosition first; the
        // tapped record and its index are passed as extras.
        intent.putExtra("printimageobject",videos.get(printedImageListPosition));
        intent.putExtra("printimageposition",printedImageListPosition);
        // Started for a result with PRINTED_CODE_LIST, so a PRINTED_CODE reply triggers the
        // rebuild in onActivityResult.
        startActivityForResult(intent,PRINTED_CODE_LIST);
    }

    /**
     * Gives every grid cell a left inset of mMarginLeft and no other offset. This is the same
     * margin initViews counts in each column's width.
     */
    class ThumbItemDecorator
            extends RecyclerView.ItemDecoration {

        private int mMarginLeft = 0;

        public ThumbItemDecorator(int marginLeft) {
            mMarginLeft = marginLeft;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.set(mMarginLeft, 0, 0, 0);
        }
    }

    /**
     * Binds one month's records into thumbnail cells, showing the type flag and optional checkbox
     * and handling taps.
     */
    class ThumbAdapter extends RecyclerView.Adapter<ThumbAdapter.ThumbViewHolder> {

        // Photos of this adapter's month
        private List<ItemPhotoList> items;

        /**
         * Looks up the month's list in mVideos by its key and keeps it as items.
         */
        public  ThumbAdapter(String date) {
            videos = mVideos.get(date);
            items = videos;
            Log.e("Cinnamon","size of printed photos for key " +date + "is :"+videos.size());
        }

        /**
         * Leaves items null, so getItemCount reports 0.
         */
        public  ThumbAdapter() {

        }

        @Override
        public void onBindViewHolder(ThumbViewHolder holder, final int position) {
            final ItemPhotoList videoInfo = items.get(position);
            // Only records whose type is "ar" show the flag icon.
            if (videoInfo.type.equals("ar")){
                holder.iv_flag.setVisibility(View.VISIBLE);
            }else {
                holder.iv_flag.setVisibility(View.GONE);
            }
            if (seleteItem){
                holder.checkbox.setVisibility(View.VISIBLE);
            } else {
                // Unchecking here clears any checked state left on a recycled holder while
                // selection is hidden.
                holder.checkbox.setVisibility(View.GONE);
                holder.checkbox.setChecked(false);
            }
            // The listener is replaced on each bind so it captures this cell's record. It adds the
            // record to positions if it is absent; otherwise it removes entries with the same
            // time.
            holder.checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!positions.contains(videoInfo)) {
                        positions.add(videoInfo);
                    } else {
                        for(int i = 0; i < positions.size(); i++){
                            if(videoInfo.time == positions.get(i).time){
                                positions.remove(i);
                            }
                        }
                    }
                }
            });
            holder.albumItem.setOnClickListener(new NoDoubleClickListener(PrintedImageListActivity.this,"TAP_EVENT_PrintedImageVC_select") {
                @Override
                public void onNoDoubleClick(View v) {
                    // Each adapter's constructor overwrote videos, so it is pointed back at this
                    // adapter's month before intentPrintImagePreview reads from it.
                    videos = items;
                    printedImageListPosition = position;
                    // When getWritePermission returns false, the preview can open only through the
                    // permission callbacks above.
                    if(Permissions.getWritePermission(PrintedImageListActivity.this)) {
                        intentPrintImagePreview();
                    }
                }
            });
            int screenWidthPixel = getResources().getDisplayMetrics().widthPixels;
            Log.e("Cinnamon","begin to load file:"+videoInfo.photoUrl+" in " + position);
            // Decodes at a square of a quarter of the screen width, for example 270 × 270 px on a
            // 1080 px screen. The placeholder shows while loading and on error.
            Glide.with(PrintedImageListActivity.this)
                    .load(videoInfo.photoUrl)
                    .override(screenWidthPixel/4,screenWidthPixel/4)
                    .placeholder(R.mipmap.xp_photolist_none).error(R.mipmap.xp_photolist_none)
                    .into(holder.albumItem);
        }


        @Override
        public ThumbAdapter.ThumbViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ThumbViewHolder(LayoutInflater.from(
                    PrintedImageListActivity.this).inflate(R.layout.layout_printimage, parent, false));
        }

        @Override
        public int getItemCount() {
            // Returns 0 when items is null.
            return items == null ? 0 : items.size();
        }

        class ThumbViewHolder extends RecyclerView.ViewHolder {
            ImageView albumItem;
            TextView durationText;
            ImageView iv_flag;
            CheckBox checkbox;


            public ThumbViewHolder(View itemView) {
                super(itemView);
                albumItem = (ImageView) itemView.findViewById(R.id.video_thumb_item_img);
                durationText = (TextView) itemView.findViewById(R.id.video_thumb_item_duration);
                iv_flag = (ImageView) itemView.findViewById(R.id.iv_flag);
                checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);


            }
        }
    }
}
