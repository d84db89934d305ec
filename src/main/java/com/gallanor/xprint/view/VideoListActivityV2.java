/*
 * Lets the user choose a video from the device, shown as a four-column grid of thumbnails grouped
 * under year.month headers, newest month first. onCreate builds the adapter and grid, and on the
 * first visit shows a one-time guide overlay. Once the write permission is held, loadVideos asks
 * VideoLoader for the videos. Its callback groups the playable ones into mVideos and sends
 * MESSAGE_VIDEO_LOADED to mHandle, which refreshes the adapter. The adapter reads sections and
 * items straight from mVideos by their place in its key order. Tapping a video of 3 seconds or
 * more opens VideoClipActivity, and coming back reloads or refreshes the grid.
 */
package com.gallanor.xprint.view;

import android.content.Intent;
import android.content.SharedPreferences;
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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.blog.www.guideview.Guide;
import com.blog.www.guideview.GuideBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.gallanor.printer.model.VideoInfo;
import com.gallanor.printer.presenter.VideoLoader;
import com.gallanor.xprint.R;
import com.gallanor.xprint.utils.LogMessageList;
import com.gallanor.xprint.utils.LogUtil;
import com.gallanor.xprint.widget.NoDoubleClickListener;
import com.gallanor.xprint.widget.Permissions;
import com.gallanor.xprint.widget.SingleDialog;
import com.gallanor.xprint.widget.component.TitleComponent;
import com.gallanor.xprint.widget.sectioned_recyclerview.HeaderViewHolder;
import com.gallanor.xprint.widget.sectioned_recyclerview.SectionedRecyclerViewAdapter;
import com.gallanor.xprint.widget.sectioned_recyclerview.SectionedSpanSizeLookup;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class VideoListActivityV2 extends BaseView {

    public static final String TAG = "VideoListFragment";

    private static final int REQUEST_READ_EXTERNAL_STORAGE_CODE = 1;

    /**
     * 0XA is 10. It is the request code that onActivityResult matches when VideoClipActivity
     * returns.
     */
    private static final int INTENT_VIDEO_CLIP_CODE = 0XA;

    @BindView(R.id.guide_title)
    public View guideTitle;
    @BindView(R.id.video_list_group)
    public LinearLayout mContentGroup;
    @BindView(R.id.video_recycler_view)
    public RecyclerView mRecyclerView;
    private static final String PACKAGE_URL_SCHEME = "package:";
    private ThumbSectionedRecyclerViewAdatper mAdapter;
    private Guide guide;
    private VideoLoader.OnLoadingFinishedtListener mOnLoadingFinishedListener;

    // Newest month first
    private Comparator<String> mComparator = new Comparator<String> () {
        public int compare(String o1, String o2) {
            return o2.compareTo(o1);
        }
    };

    /**
     * Keys are "yyyy.MM" strings with zero-padded months, so reverse string order is also reverse
     * time order.
     */
    private TreeMap<String, LinkedList<VideoInfo>> mVideos = new TreeMap<>(mComparator);

    private final int MESSAGE_VIDEO_LOADED = 1;
    /**
     * Becomes true once the first load message is handled. onActivityResult uses it to choose
     * between reloading and only refreshing.
     */
    private boolean mLoadVideoFinished = false;
    /**
     * This handler belongs to the thread that builds the activity, so the adapter refresh runs
     * there and not on the thread that delivers the load callback.
     */
    private Handler mHandle= new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MESSAGE_VIDEO_LOADED) {
                mLoadVideoFinished = true;
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable final Bundle savedInstantState) {
        super.onCreate(savedInstantState);

        setContentView(R.layout.video_list);
        ButterKnife.bind(this);
        final SharedPreferences sp = getSharedPreferences("Gallanor", MODE_PRIVATE);
        // False until the guide has been shown once. The flag is written only after
        // showGuideViewTitle runs.
        boolean isFirst = sp.getBoolean("GLIDE_VIDEO_LIST", false);
        if (!isFirst) {
            // post waits until guideTitle has been laid out, so the guide can find where its
            // target is.
            guideTitle.post(new Runnable() {
                @Override
                public void run() {
                    showGuideViewTitle(guideTitle);
                    sp.edit().putBoolean("GLIDE_VIDEO_LIST", true).apply();
                }
            });
        }

        mAdapter = new ThumbSectionedRecyclerViewAdatper();
        mRecyclerView.setAdapter(mAdapter);
        // Four columns. SectionedSpanSizeLookup takes the span size of each row from the sectioned
        // adapter.
        GridLayoutManager layoutManager= new GridLayoutManager(this, 4);
        layoutManager.setSpanSizeLookup(new SectionedSpanSizeLookup(mAdapter, layoutManager));
        mRecyclerView.addItemDecoration(new ThumbItemDecorator(0));
        mRecyclerView.setLayoutManager(layoutManager);

        // Without the permission nothing loads here. Loading happens later, from the permission
        // result (code 110) or from onActivityResult with code 120.
        if (Permissions.getWritePermission(this)) {
            getVideoList();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array is ignored, so nothing loads in that case.
        if (requestCode == 110 && grantResults.length != 0){
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {//权限通过
                getVideoList();
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])){//永久拒绝
                Permissions.showRestartPermision(this);
            } else if (Permissions.getWritePermission(this)){
                getVideoList();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 120 checks the permission again and loads the videos if it is now held.
        if (requestCode == 120){
            if (Permissions.getWritePermission(this)) {
                getVideoList();
            }
        } else if (requestCode == INTENT_VIDEO_CLIP_CODE) {
            //如果没有加载完成则走handler通知
            if (!mLoadVideoFinished) {
                // Cleared first because the load callback appends to existing month lists; without
                // this, a reload would duplicate every video.
                mVideos.clear();
                loadVideos();
            }
            else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void getVideoList() {
            // Same clearing as above, for the same reason.
            mVideos.clear();
            loadVideos();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frees Glide's in-memory thumbnail cache while the screen is not shown.
        Glide.get(getApplicationContext()).clearMemory();
    }

    @OnClick(R.id.tittle_bar_back_img)
    public void returnBack() {
        finish();
    }

    private void loadVideos() {
        mOnLoadingFinishedListener = new VideoLoader.OnLoadingFinishedtListener() {
            @Override
            public void onLoaded(List<VideoInfo> videoInfos) {
                // An empty result sends no message, so mLoadVideoFinished stays false and the grid
                // is not refreshed.
                if(videoInfos == null || videoInfos.size() == 0) {
                    return;
                }
                // Reversed before grouping, so inside each month the videos come out in the
                // opposite order to what the loader gave.
                Collections.reverse(videoInfos);
                // A fixed locale keeps the month key format the same on every device setting.
                SimpleDateFormat albumYearMonthSdf = new SimpleDateFormat("yyyy.MM", Locale.CHINA);
                // mVideos is null after onDestroy; a callback that arrives later returns here.
                if (mVideos == null) {
                    return;
                }
                for (int i = 0; i < videoInfos.size(); i++) {
                    // The creation time is treated as seconds and scaled to milliseconds with a
                    // long multiplier. Videos from the same year and month share one key.
                    String key = albumYearMonthSdf.format(new Date(videoInfos.get(i).getCrearedOn() * 1000L));
                    // Zero-duration videos are skipped, whether or not their month is already
                    // present.
                    if (mVideos.containsKey(key)) {
                        //视频时长为0，则不可播放，舍弃
                        if (videoInfos.get(i).getDuration() != 0) {
                            mVideos.get(key).add(videoInfos.get(i));
                        }

                    } else if (videoInfos.get(i).getDuration() != 0) {
                        LinkedList<VideoInfo> list = new LinkedList<>();
                        list.add(videoInfos.get(i));
                        mVideos.put(key, list);
                    }
                }
                // One message is sent per callback, after every video has been grouped.
                mHandle.sendEmptyMessage(MESSAGE_VIDEO_LOADED);
            }
        };
        VideoLoader.getInstance().loadVideos(getApplicationContext(), mOnLoadingFinishedListener);

    }

    class ThumbSectionedRecyclerViewAdatper extends SectionedRecyclerViewAdapter<HeaderViewHolder, ThumbViewHolder, HeaderViewHolder> {

        @Override
        protected int getSectionCount() {
            // One section per month key.
            return mVideos.keySet().size();
        }

        @Override
        protected int getItemCountForSection(int section) {
            // toArray returns the keys in comparator order, so section 0 is the newest month. The
            // array is rebuilt on every call.
            Object[] sectionNamaes = mVideos.keySet().toArray();
            // An empty map gives 0 items instead of indexing an empty array.
            if (sectionNamaes != null && sectionNamaes.length > 0) {
                return mVideos.get((sectionNamaes[section])).size();
            }
            return 0;
        }

        @Override
        protected boolean hasFooterInSection(int section) {
            return false;
        }

        @Override
        protected HeaderViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater().inflate(R.layout.layout_videos_section_header,parent, false);
            // The header holder writes its text into the view with id title_text.
            return new HeaderViewHolder(itemView, R.id.title_text);
        }

        @Override
        protected HeaderViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        protected ThumbViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            return new ThumbViewHolder(LayoutInflater.from(VideoListActivityV2.this).inflate(R.layout.layout_video_thumb, parent, false));
        }

        @Override
        protected void onBindSectionHeaderViewHolder(HeaderViewHolder holder, int section) {
            Object[] sectionNamaes = mVideos.keySet().toArray();
            if (sectionNamaes != null && sectionNamaes.length > 0) {

                final String month = (String) sectionNamaes[section];
                holder.render(month);
            }
        }

        @Override
        protected void onBindSectionFooterViewHolder(HeaderViewHolder holder, int section) {

        }

        @Override
        protected void onBindItemViewHolder(ThumbViewHolder holder, int section, int position) {
            // Uses the same key-order mapping as the counts above; position counts within the
            // section.
            final VideoInfo videoInfo = mVideos.get(mVideos.keySet().toArray()[section]).get(position);
            // Duration in ms is turned into whole seconds, with seconds (and minutes after the
            // hour) zero-padded: 3,725,000 ms gives "1:02:05". Exactly 3600 s shows as "1:00:00".
            long duration = videoInfo.getDuration() / 1000;
            String durationStr;
            if (duration >= 60 * 60) {
                long hour = duration / (60 * 60);
                long min = (duration - hour * 60 * 60) / 60;
                durationStr = String.format("%s:%02d:%02d", hour, min, duration % 60);
            }
            else {
                // Under an hour: 125,000 ms is 125 s, which shows as "2:05".
                durationStr = String.format("%s:%02d", duration / 60, duration % 60);
            }
            holder.durationText.setText(durationStr);
            DisplayMetrics outMetrics = getResources().getDisplayMetrics();
            int widthPixels = outMetrics.widthPixels;

            // Each thumbnail is a square a quarter of the screen wide, matching the four grid
            // columns. The same size is passed to Glide's override so the decoded image matches.
            int size = widthPixels / 4;
            // The cast requires the image's parent in layout_video_thumb to be a FrameLayout.
            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams)holder.albumItem.getLayoutParams();
            param.width = size;
            param.height = size;
            holder.albumItem.setLayoutParams(param);

            holder.albumItem.setOnClickListener(new NoDoubleClickListener(VideoListActivityV2.this, "TAP_EVENT_HTVideoClip_videoSelect") {

                @Override
                public void onNoDoubleClick(View view) {
                    final String videoFilePath = videoInfo.getFilePath();
                    File videoFile = new File(videoFilePath);
                    // The file may have been removed since the list was loaded.
                    if (!videoFile.exists()) {
                        showAlertDialog("该视频已不存在");
                        return;
                    }
                    // Anything under 3000 ms only shows a warning. Exactly 3000 ms or more opens
                    // the clip screen.
                    if (videoInfo.getDuration() < 3000) {
                        showAlertDialog("所选视频时长小于3秒，会影响AR效果");
                    }
                    else {
                        Intent intent = new Intent(VideoListActivityV2.this, VideoClipActivity.class);
                        intent.putExtra("videoFilePath", videoFilePath);
                        // The result comes back to onActivityResult under INTENT_VIDEO_CLIP_CODE.
                        startActivityForResult(intent, INTENT_VIDEO_CLIP_CODE);
                    }
                }
            });

            // Fall back to the video itself when the thumbnail is missing
            String thumbPath = videoInfo.getThumb();
            String displayPath = TextUtils.isEmpty(videoInfo.getThumb()) ? videoInfo.getFilePath()
                    : videoInfo.getThumb();
            try {
                // Applies only when the path came from the thumbnail and that file is gone. Any
                // exception from the check also falls back to the video file.
                if(!TextUtils.isEmpty(displayPath) && displayPath.equals(thumbPath) && !(new File(displayPath)).exists()){
                    displayPath = videoInfo.getFilePath();
                }
            } catch (Exception e) {
                LogUtil.LogD("error happen when create thumb file:" + thumbPath);
                displayPath = videoInfo.getFilePath();
            }

            DrawableTypeRequest<String> request = Glide.with(VideoListActivityV2.this).load("file://" + displayPath);
            request.override(size, size)
                    .placeholder(R.mipmap.xp_photolist_none).error(R.mipmap.xp_photolist_none)
                    .into(holder.albumItem);
        }

    }

    private void showAlertDialog(String message) {
        final SingleDialog singleDialog = new SingleDialog(this);
        // Not cancelable, so only the positive button closes the dialog.
        singleDialog.setCancelable(false);
        singleDialog.setTitle("提示");
        singleDialog.setMessage(message);
        singleDialog.setPositiveOnclickListener("重新选择", new SingleDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                singleDialog.dismiss();
            }
        });
        // Showing a dialog on an activity that is finishing or destroyed can fail, so it is
        // skipped then.
        if (!isFinishing() && !isDestroyed()) {
            singleDialog.show();
        }
    }

    class ThumbViewHolder extends RecyclerView.ViewHolder {
        ImageView albumItem;
        TextView durationText;

        public ThumbViewHolder(View itemView) {
            super(itemView);
            albumItem = (ImageView) itemView.findViewById(R.id.video_thumb_item_img);
            durationText = (TextView) itemView.findViewById(R.id.video_thumb_item_duration);
        }
    }

    class ThumbItemDecorator extends RecyclerView.ItemDecoration {

        private int mMarginLeft = 0;
        public ThumbItemDecorator(int marginLeft) {
            mMarginLeft = marginLeft;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only a left offset is applied. This screen passes 0, so thumbnails sit edge to edge.
            outRect.set(mMarginLeft, 0, 0, 0);
        }
    }

    private void showGuideViewTitle(View targetView) {
        GuideBuilder builder = new GuideBuilder();

        builder.setTargetView(targetView)
                .setAlpha(192)
                .setHighTargetCorner(0)
                .setHighTargetPadding(0)
                .setOverlayTarget(false)
                .setOutsideTouchable(false);
        builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {

            }

            @Override
            public void onDismiss() {
                // Closing the guide logs an event whose creation time is in seconds.
                LogMessageList.LogList logList = new LogMessageList.LogList();
                logList.event_id = "TAP_EVENT_ARVC_guide";
                logList.create_time = System.currentTimeMillis()/1000;
                LogMessageList.addLogMessage(logList, VideoListActivityV2.this);
            }
        });
        builder.addComponent(new TitleComponent("请选择一段视频\n作为扫描AR照片时播放的视频", 1));
        guide = builder.createGuide();
        guide.setShouldCheckLocInWindow(false);
        guide.show(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandle != null) {
            // Drops any pending load message, so the adapter is not refreshed after the screen is
            // gone.
            mHandle.removeCallbacksAndMessages(null);
            mHandle = null;
        }
        // Releases the listener held by the shared VideoLoader, so it no longer reaches this
        // activity.
        VideoLoader.getInstance().clearListenterReference();
        mOnLoadingFinishedListener = null;
        mVideos.clear();
        // A load callback that arrives later sees null and returns early.
        mVideos = null;

        mComparator = null;
    }
}
