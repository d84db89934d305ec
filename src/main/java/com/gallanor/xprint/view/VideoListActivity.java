/*
 * Shows the device's videos grouped by creation month, newest month first, each month as a header
 * text followed by a grid of thumbnails. On the first resume the video loader is asked for the
 * list. Its callback groups the items into mVideos and sends a message to mHandle, whose handler
 * marks loading as finished and builds the views. Tapping a thumbnail checks that the file still
 * exists and lasts at least 3000 ms before opening VideoClipActivity with its path. A guide
 * overlay on the title is shown only while a shared-preferences flag is unset, and onDestroy
 * detaches the handler and the loader listener.
 */
package com.gallanor.xprint.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.blog.www.guideview.Guide;
import com.blog.www.guideview.GuideBuilder;
import com.bumptech.glide.Glide;
import com.gallanor.printer.model.VideoInfo;
import com.gallanor.printer.presenter.VideoLoader;
import com.gallanor.xprint.R;
import com.gallanor.xprint.utils.LogMessageList;
import com.gallanor.xprint.widget.FullyGridLayoutManager;
import com.gallanor.xprint.widget.MessageDialog;
import com.gallanor.xprint.widget.OnClicks;
import com.gallanor.xprint.widget.SingleDialog;
import com.gallanor.xprint.widget.component.TitleComponent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class VideoListActivity extends BaseView {
    private static final String PACKAGE_URL_SCHEME = "package:";
    private static final int REQUEST_READ_EXTERNAL_STORAGE_CODE = 1;
    public static final String TAG = "VideoListFragment";
    @BindView(R.id.video_list_group)
    public LinearLayout mContentGroup;
    private VideoLoader.OnLoadingFinishedtListener mOnLoadingFinishedListener;
    // Newest month first
    private Comparator<String> mComparator = new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
            return o2.compareTo(o1);
        }
    };
    /**
     * Maps each month key to the videos created in that month. The loader callback fills it,
     * initViews and ThumbAdapter read it, and it is cleared on every resume and on destroy.
     */
    private TreeMap<String, LinkedList<VideoInfo>> mVideos
            = new TreeMap<String, LinkedList<VideoInfo>>(mComparator);
    private final int MESSAGE_VIDEO_LOADED = 1;
    /**
     * Set only by the handler. Once it is true, later resumes call initViews instead of asking the
     * loader again.
     */
    private boolean mLoadVideoFinished = false;
    /**
     * Created on the activity's thread, so the loader's message is handled there and view building
     * stays on that thread, whichever thread the loader calls back on.
     */
    private Handler mHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == MESSAGE_VIDEO_LOADED) {
                mLoadVideoFinished = true;
                initViews();
            }
        }
    };

    private Guide guide;

    @BindView(R.id.guide_title)
    public View guideTitle;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_list);
        ButterKnife.bind(this);
        // The flag stays false until the guide has run once. It is written inside the posted
        // runnable, so it is set only after showGuideViewTitle has been called.
        final  SharedPreferences sp = getSharedPreferences("Gallanor", Context.MODE_PRIVATE);
        boolean isShowed = sp.getBoolean("GLIDE_VIDEO_LIST", false);
        if (!isShowed) {
            // Posting to guideTitle delays the guide until the view is attached and laid out, so
            // the overlay has a measured target to highlight.
            guideTitle.post(new Runnable() {
                @Override
                public void run() {
                    showGuideViewTitle(guideTitle);
                    sp.edit().putBoolean("GLIDE_VIDEO_LIST", true).apply();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Groups are cleared on every resume. The first time, loadVideos refills them
        // asynchronously; on later resumes initViews runs with whatever the map holds at that
        // point.
        mVideos.clear();
        if (!mLoadVideoFinished) {
            loadVideos();
        } else {
            initViews();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops Glide's in-memory cache, which holds the decoded thumbnails, whenever the list
        // leaves the foreground.
        Glide.get(getApplicationContext()).clearMemory();
    }

    @OnClick(R.id.tittle_bar_back_img)
    public void returnBack() {
        finish();
    }

    private void initViews() {
        Log.d(TAG, "begin init Views");
        Log.e("this is begin","begin init views");

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;

        int thumbWidth = getResources().getDimensionPixelSize(R.dimen.video_list_thumb_width);
        int thumbMarginLeft = getResources().getDimensionPixelSize(R.dimen.video_list_thumb_margin_left);
        // Integer division already rounds down, giving how many thumbnail-plus-margin cells fit
        // across the screen. For example, a 1080 px screen with 300 px thumbnails and 30 px
        // margins gives 1080 / 330 = 3 columns.
        int columnCount = (int) Math.floor(screenWidth / (thumbMarginLeft + thumbWidth));

        // Each month adds one header and one grid to mContentGroup, in map order, newest first.
        // Existing children are not removed.
        for(String key : mVideos.keySet()) {
            TextView tv = new TextView(this);
            tv.setText(key);

            tv.setTextColor(getResources().getColor(R.color.user_center_item_small_text));
            // The size is given in dp as 36 divided by density, which comes to 36 physical pixels
            // on any screen. For example, density 3 gives 12 dp, which is 36 px.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 36 / dm.density);

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.topMargin = getResources().getDimensionPixelSize(R.dimen.video_list_date_text_margin_top);
            llp.leftMargin = getResources().getDimensionPixelSize(R.dimen.video_list_date_text_margin_left);
            llp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.video_list_date_text_margin_bottom);
            mContentGroup.addView(tv, llp);

            RecyclerView gw = new RecyclerView(this);
            LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each month's grid gets its own layout manager and its own adapter bound to that
            // month's key, all sharing the same column count.
            FullyGridLayoutManager fullyGridLayoutManager = new FullyGridLayoutManager(this, columnCount);
            gw.setLayoutManager(fullyGridLayoutManager);

            ThumbAdapter adapter  = new ThumbAdapter(key);
            gw.setAdapter(adapter);
            // Adds thumbMarginLeft before every cell, matching the per-cell width that columnCount
            // was computed from.
            gw.addItemDecoration(new ThumbItemDecorator(thumbMarginLeft));
            mContentGroup.addView(gw, llp1);
        }
        mContentGroup.invalidate();
        Log.d(TAG, "finish init Views");
    }
    private void loadVideos() {
        // The listener is kept in a field so that onDestroy can null it after asking the loader to
        // clear its reference.
        mOnLoadingFinishedListener = new VideoLoader.OnLoadingFinishedtListener() {
            @Override
            public void onLoaded(List<VideoInfo> list) {
                // On a null or empty result no message is sent, so mLoadVideoFinished stays false
                // and the next resume asks the loader again.
                if(list == null || list.size() == 0) {
                    return;
                }
                // Reverses the loader's list in place before grouping, so within each month the
                // videos appear in the reverse of the order the loader returned.
                Collections.reverse(list);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM", Locale.CHINA);
                // Group videos by month of creation
                for(int index = 0; index < list.size(); ++index) {
                    // getCrearedOn is multiplied by 1000, so it is treated as seconds since the
                    // epoch. The date is formatted in the device's default time zone to form the
                    // month key.
                    Date date = new Date(list.get(index).getCrearedOn() * 1000L);
                    String createdOn = sdf.format(date);
                    // The first video of a month creates that month's list, and later ones are
                    // appended, keeping the reversed order.
                    if(mVideos.containsKey(createdOn)) {
                        mVideos.get(createdOn).add(list.get(index));
                    } else {
                        LinkedList<VideoInfo> videos = new LinkedList<>();
                        videos.add(list.get(index));
                        mVideos.put(createdOn, videos);
                    }
                }
                // initViews is not called directly here; the message hands the work to mHandle.
                mHandle.sendEmptyMessage(MESSAGE_VIDEO_LOADED);
            }
        };
        VideoLoader.getInstance().loadVideos(getApplicationContext(), mOnLoadingFinishedListener);
    }

    /**
     * The positive button opens VideoClipActivity with the path and also finishes this screen. The
     * negative button only dismisses the dialog, leaving the user on the list.
     */
    private void showConfirmDilago(final String filePath) {
        final MessageDialog messageDialog = new MessageDialog(VideoListActivity.this);
        messageDialog.setTitle("提示");
        messageDialog.setMessage("视频短于3s，会影响AR照片的效果");
        messageDialog.setPositiveOnclickListener("继续使用", new MessageDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                messageDialog.dismiss();
                Intent intent = new Intent(VideoListActivity.this, VideoClipActivity.class);
                intent.putExtra("videoFilePath", filePath);
                VideoListActivity.this.startActivity(intent);
                VideoListActivity.this.finish();
            }
        });
        messageDialog.setNegativeOnclickListener("重新选择", new MessageDialog.onNegativeOnclickListener() {
            @Override
            public void onNegativeClick() {
                messageDialog.dismiss();
            }
        });
        messageDialog.show();
    }
    /**
     * A non-cancelable, single-button dialog whose button only dismisses it, so the user stays on
     * the list to pick another video.
     */
    private void showAlertDialog(String msg) {
        final SingleDialog singleDialog = new SingleDialog(VideoListActivity.this);
        singleDialog.setCancelable(false);
        singleDialog.setTitle("提示");
        singleDialog.setMessage(msg);
        singleDialog.setPositiveOnclickListener("重新选择", new SingleDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                singleDialog.dismiss();
            }
        });
        singleDialog.show();
    }

    /**
     * Adapter over one month's list, looked up once in the constructor. The no-argument
     * constructor leaves videos null, and getItemCount then reports zero items.
     */
    class ThumbAdapter extends RecyclerView.Adapter<ThumbAdapter.ThumbViewHolder> {
        private List<VideoInfo> videos;

        public ThumbAdapter(String key) {
            videos = mVideos.get(key);
        }

        public ThumbAdapter() {
        }

        @Override
        public void onBindViewHolder(ThumbViewHolder holder, int position) {
            final VideoInfo videoInfo = videos.get(position);
            String formatedDuration = null;
            // Duration is in milliseconds, truncated to whole seconds. Seconds (and minutes after
            // the hour) are zero-padded: 65 s shows "1:05", 3600 s shows "1:00:00".
            long duration = videoInfo.getDuration() / 1000;
            if (duration >= 3600) {
                long hour = duration / 3600;
                long minute = (duration - hour * 3600) / 60;
                formatedDuration = String.format("%s:%02d:%02d", hour, minute, duration % 60);
            } else {
                formatedDuration = String.format("%s:%02d", duration / 60, duration % 60);
            }
            holder.durationText.setText(formatedDuration);
            // The checks run in order: a missing file is reported first, then a duration under
            // 3000 ms. Only an existing file of at least 3 s opens VideoClipActivity, and this
            // screen stays open behind it.
            holder.albumItem.setOnClickListener(new OnClicks(VideoListActivity.this, "TAP_EVENT_HTVideoClip_videoSelect") {
                @Override
                public void signClick(View v) {
                    String filePath = videoInfo.getFilePath();

                    if (!new File(filePath).exists()) {
                        showAlertDialog("改视频已不存在");
                    } else if (videoInfo.getDuration() < 3000) {
                        showAlertDialog("所选视频时长小于3秒，会影响AR效果");
                    } else {
                        Intent intent = new Intent(VideoListActivity.this, VideoClipActivity.class);
                        intent.putExtra("videoFilePath", filePath);
                        VideoListActivity.this.startActivity(intent);
                    }
                }
            });
            Glide.with(VideoListActivity.this)
                    .load("file://"+videoInfo.getFilePath())
                    .placeholder(R.mipmap.xp_photolist_none)
                    .error(R.mipmap.xp_photolist_none)
                    .into(holder.albumItem);
        }

        @Override
        public ThumbViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ThumbViewHolder(LayoutInflater.from(VideoListActivity.this).inflate(R.layout.layout_video_thumb, parent, false));
        }

        @Override
        public int getItemCount() {
            return videos == null ? 0 : videos.size();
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
    }

    /**
     * Every item gets only a left offset; the top, right and bottom offsets are zero.
     */
    class ThumbItemDecorator extends RecyclerView.ItemDecoration {
        private int mMarginLeft = 0;
        public ThumbItemDecorator(int marginLeft) {
            mMarginLeft = marginLeft;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(mMarginLeft, 0, 0, 0);
        }
    }


    /**
     * Builds an overlay that dims the screen at alpha 192 of 255 around v, with no corner radius
     * or padding on the highlight, and shows it with the title component's text.
     */
    private void showGuideViewTitle(View v) {
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(v)
                .setAlpha(192)
                .setHighTargetCorner(0)
                .setHighTargetPadding(0)
                .setOverlayTarget(false)
                .setOutsideTouchable(false);
        builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {

            }

            // On dismissal, a log entry is recorded with the guide event id and the current time
            // in seconds, and passed to LogMessageList.bindPrinter.
            @Override
            public void onDismiss() {
                LogMessageList.LogList logList = new LogMessageList.LogList();
                logList.event_id = "TAP_EVENT_ARVC_guide";
                logList.create_time = System.currentTimeMillis() / 1000;
                LogMessageList.bindPrinter(logList, VideoListActivity.this);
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
        // Pending messages are removed first, so a load result that arrives late cannot rebuild
        // views on a destroyed activity.
        if(mHandle != null) {
            mHandle.removeCallbacksAndMessages(null);
            mHandle = null;
        }
        // Asks the loader singleton to drop its listener reference, then drops this activity's own
        // references to the listener, the map and the comparator.
        VideoLoader.getInstance().clearListenterReference();
        mOnLoadingFinishedListener = null;
        mVideos.clear();
        mVideos = null;
        mComparator = null;
    }
}
