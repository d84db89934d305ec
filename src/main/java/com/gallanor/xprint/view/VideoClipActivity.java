/*
 * Runs the screen where the user picks a 3 to 15 second part of a local video and then chooses
 * either a frame from that part or an album photo for the next page. onCreate reads the path and,
 * once write permission is available, initData checks the file and its length before
 * processRemainedStartTask builds the preview, sizes it and starts thumbnail extraction.
 * Extraction runs in time windows: extractFrames starts one, the progress callback adds thumbnails
 * to the strip as frames appear, and each success starts the next window. The seek bar and the
 * strip's scrolling together set leftProgress and rightProgress, which playback, the position
 * animation and the final clip in compressVideo all read.
 */
package com.gallanor.xprint.view;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blog.www.guideview.Guide;
import com.blog.www.guideview.GuideBuilder;
import com.gallanor.printer.model.VideoInfo;
import com.gallanor.printer.util.ExtractVideoInfoUtil;
import com.gallanor.printer.util.PictureUtils;
import com.gallanor.printer.video_compress.FFmpegCommandExecuteListener;
import com.gallanor.printer.video_compress.FFmpegCommander;
import com.gallanor.printer.video_compress.InitListener;
import com.gallanor.xprint.R;
import com.gallanor.xprint.utils.AppErrorRecordFacade;
import com.gallanor.xprint.utils.LogMessageList;
import com.gallanor.xprint.utils.LogUtil;
import com.gallanor.xprint.widget.CustomVideoView;
import com.gallanor.xprint.widget.LoadingDialog;
import com.gallanor.xprint.widget.NoDoubleClickListener;
import com.gallanor.xprint.widget.OnClicks;
import com.gallanor.xprint.widget.Permissions;
import com.gallanor.xprint.widget.RangeSeekBar;
import com.gallanor.xprint.widget.SingleDialog;
import com.gallanor.xprint.widget.component.DownLeftComponent;
import com.gallanor.xprint.widget.component.LeftDownComponent;
import com.gallanor.xprint.widget.component.MutiComponent;
import com.gallanor.xprint.widget.component.TitleComponent;
import com.gallanor.xprint.widget.component.UpLeftComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Formatter;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * <p>
 * desc:选取视频部分片段的界面
 * </>
 */
public class VideoClipActivity extends BaseView {
    public static final String TAG = "VideoClipActivity";
    /**
     * Intent extra key that onCreate reads to get the source video path.
     */
    public static final String BUNDLE_EXTRA_FILE_PATH = "videoFilePath";
    /**
     * Request code for the album list; onActivityResult treats a RESULT_OK with this code as a
     * chosen photo.
     */
    private final int REQUEST_SELECT_ALBUM_PHOTO = 1;
    /**
     * Used both for the runtime camera permission request and for the return from the system
     * settings page, so onRequestPermissionsResult and onActivityResult each have a branch for it.
     */
    private final int REQUEST_CAMERA_PERMISSION = 2;
    private CustomVideoView mVideoView;
    private ImageView mPlayView;
    private TextView mStartTimeText;
    private TextView mEndTimeText;
    private RecyclerView mRecyclerView;
    private RangeSeekBar mSeekBar;
    private VideoEditAdapter videoEditAdapter;
    private PopupWindow mPopupWindow;
    private TextView mMenuText;
    private ImageView mBackImg;
    /**
     * Video length in milliseconds from the metadata; initData finishes the screen unless it is
     * above zero, so later code can divide by it and split it into windows.
     */
    private long duration;
    public static final long MAX_CUT_DURATION = 15000L;//视频最多截取15秒
    public static final long MIN_CUT_DURATION = 3000L;//视频最小截取3秒
    /**
     * Selection start and end on the whole video's timeline in milliseconds, each equal to a seek
     * bar value plus scrollPos; with a seek bar minimum of 2000 and a scrollPos of 4000,
     * leftProgress is 6000.
     */
    private long leftProgress = 0;
    private long rightProgress = 0;
    /**
     * Position that videoStart resumes from; the tap handler stores the player position here
     * before pausing, and scrolling, left thumb moves and the end of the indicator animation reset
     * it to leftProgress.
     */
    private long mCurrentPlayProgress = 0;
    /**
     * Time offset in milliseconds from scrolling the thumbnail strip; it stays 0 for videos
     * shorter than 15 seconds because onScrolled returns early for them.
     */
    private long scrollPos = 0;
    /**
     * On-screen size of the preview in pixels, set by initVideoSize; initFrameInfo divides by the
     * height to get the thumbnail width, so initVideoSize must run first.
     */
    private int mDisplayedVideoWidth;
    private int mDisplayedVideoHeight;
    /**
     * Source video path from the intent; playback, metadata reads, frame extraction, clipping and
     * the next page all read it.
     */
    private String mSelectedVideoFilePath;
    private ImageView positionIcon;
    /**
     * Set by the popup choice; decides whether compressVideo waits for an album photo and which
     * activity gotoNextPage opens.
     */
    private boolean mSelectPhotoFromAlbum;

    //视频准备完成的回调
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    /**
     * Player handed over in onPrepared, kept only so onDestroy can release it.
     */
    private MediaPlayer mMediaPlayer;
    private OnClicks mMenuClickListner;

    /**
     * Clipping runs on a commander created anew in each compressVideo call; frame extraction uses
     * the one created in initData. Each is set to null when its library load fails, and
     * extractFrames does nothing while its commander is null.
     */
    private FFmpegCommander mFFmpegClipVideoCommand;
    private FFmpegCommander mFFmpegExtractFrameCommander;
    /**
     * Starts true so the first compressVideo always clips; a successful clip sets it false, and
     * scrolling or moving a thumb sets it back to true.
     */
    private boolean mClipPositionChanged = true;//剪切范围是否发生变化
    private FFmpegCommandExecuteListener mCompressListener;
    /**
     * Output of the last successful clip; compressVideo reuses it instead of clipping again while
     * the selection has not changed.
     */
    private String mClippedVideoFilePath = null;
    /**
     * Photo path returned by the album list; compressVideo only clips for the album route once
     * this is non-empty.
     */
    private String mSelectedAlbumPhotoFilePath;
    /**
     * Source of the duration, bitrate, frame size and rotation used across the screen; it exists
     * only after initData's checks pass.
     */
    private ExtractVideoInfoUtil mExtractVideoInfoUtil;
    /**
     * Thumbnail size in pixels: the height comes from a dimension and the width follows the
     * preview's aspect ratio; both go to the extractor and to the adapter.
     */
    private int extractW;
    private int extractH;
    private LoadingDialog loadingDialog;
    private PopupWindow.OnDismissListener onDismissListener;
    private View popupView;
    private View guideTitle;
    private View holdView;
    private Guide guide;
    /**
     * Overlay alpha given to each guide builder on this screen.
     */
    private int alpha = 192;
    /**
     * Moves the position indicator during playback; videoPause and videoStop cancel it and
     * onDestroy drops its listeners.
     */
    private ValueAnimator animator;
    /**
     * Highest frame number of the current window that already has an adapter item; reset to 0 when
     * a window finishes.
     */
    private int mIndexOfLastFetchedFrame = 0;
    /**
     * Index of the extraction window in progress; the window starts at this index times
     * MAX_EXTRACT_DURATION_EACH_STEP and the index is also part of every thumbnail file name.
     */
    private int mCurrentExtractStep = 0;
    /**
     * Length of one extraction window in milliseconds; a 150 s video is read as 0 to 60 s, 60 to
     * 120 s and 120 to 150 s, and initFrameInfo lowers the length to 15 s for high bitrate files.
     */
    private long MAX_EXTRACT_DURATION_EACH_STEP = 60000L;

    //提取进度回调
    private FFmpegCommandExecuteListener fFmpegCommandExecuteListener = new FFmpegCommandExecuteListener() {
        @Override
        public void onExecSuccess(String message) {
            LogUtil.LogD("extract frames finish at:" + System.currentTimeMillis());
            // The names built in onExecProgress assume each window's frames are numbered again
            // from 1, so the counter must go back to 0 before the next window starts.
            mIndexOfLastFetchedFrame = 0;//读取结果完毕后，从头开始
            mCurrentExtractStep++;//提取下一段视频的帧
            // onDestroy sets the commander to null, so no new window starts after the screen
            // closes.
            if (mFFmpegExtractFrameCommander == null) {
                return;
            }
            extractFrames();
        }

        @Override
        public void onExecFail(String message) {
            // A failure only logs; no further window is requested, so the strip keeps the
            // thumbnails already added.
            LogUtil.LogE("extract frames fail:" + message);
        }

        @Override
        public void onExecProgress(String log) {
            // Reads the frame counter out of a progress line: for "frame=   12 fps=3.1 ..." the
            // text between "frame=" and "fps=" trims to "12", and frames up to 12 get items.
            LogUtil.LogD("extract frames progress:" + System.currentTimeMillis() + "++" + log);
            if (TextUtils.isEmpty(log)) {
                return;
            }
            int start = 0;
            // Lines holding neither marker carry no frame count.
            if (!log.contains("fps=") && !log.contains("frame=")) {
                return;
            }
            start = log.indexOf("fps=");
            int end = log.indexOf("frame=") + "frame=".length();
            // Parses only when "fps=" comes after "frame="; when "fps=" is missing its index is -1
            // and nothing is parsed.
            if (start > end) {
                Pattern p = Pattern.compile("[0-9]{1,}");
                String indexString = log.substring(end, start).trim();
                // Only a plain digit string is accepted, so text such as "N/A" between the markers
                // is ignored.
                if (!TextUtils.isEmpty(indexString) && p.matcher(indexString).matches()) {
                    int currentIndex = Integer.valueOf(indexString);
                    // Adds only frames not yet listed: if the last count was 8 and the line
                    // reports 12, frames 9 to 12 get items.
                    if (currentIndex > mIndexOfLastFetchedFrame) {
                        List<VideoInfo> array = new LinkedList<>();
                        for (int index = mIndexOfLastFetchedFrame + 1; index <= currentIndex; index++) {
                            // The name is the thumbnail folder, the video's base name between the
                            // last separator and the last dot, the window index, an underscore and
                            // the padded frame number; for "/sd/clip.mp4", window 1 and frame 7
                            // this gives "clip1_007.jpg".
                            String outName = PictureUtils.getSaveEditThumbnailDir(VideoClipActivity.this) + File.separator + mSelectedVideoFilePath.substring(mSelectedVideoFilePath.lastIndexOf(File.separator) + 1, mSelectedVideoFilePath.lastIndexOf("."))
                                    + mCurrentExtractStep + "_";
                            // Pads to three digits: 7 becomes "007" and 42 becomes "042"; from 100
                            // on the number is used as is, so 1234 stays "1234".
                            if (index < 10) {
                                outName += "00" + index;
                            } else if (index < 100) {
                                outName += "0" + index;
                            } else {
                                outName += index;
                            }
                            outName += ".jpg";
                            LogUtil.LogE("file path for frame:" + outName);
                            VideoInfo vi = new VideoInfo();
                            vi.setFilePath(outName);
                            array.add(vi);
                            // The adapter is null after onDestroy, when late progress lines may
                            // still arrive.
                            if (videoEditAdapter != null) {
                                videoEditAdapter.addItemVideoInfo(vi);
                            }
                        }
                        mIndexOfLastFetchedFrame = currentIndex;
                    }
                }
            }
        }
    };

    @Override
    @Nullable
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_video);
        mSelectedVideoFilePath = getIntent().getStringExtra(BUNDLE_EXTRA_FILE_PATH);
        if (Permissions.getWritePermission(this)) {
            initData();
        }
    }

    /**
     * Creates the extraction commander first, then checks the file; each failed check shows a
     * message, records an error and finishes the screen. The checks run in order: the file exists,
     * its metadata reader can be built, the length string is non-empty and the length is above
     * zero. Only after all pass does the UI get built.
     */
    private void initData() {
        mFFmpegExtractFrameCommander = new FFmpegCommander(getApplicationContext());
        //初始化VideoCommand
        mFFmpegExtractFrameCommander.init(new InitListener() {
            @Override
            public void onLoadFail(String loadErrorMessage) {
                // With the commander gone extractFrames returns at once, so the strip stays empty
                // while the rest of the screen still works.
                mFFmpegExtractFrameCommander = null;
            }

            @Override
            public void onLoadSuccess() {
            }
        });
        if (!new File(mSelectedVideoFilePath).exists()) {
            showToast("视频文件不存在", 2);
            AppErrorRecordFacade.getInstance(getApplicationContext()).addInnerErrorLog("视频文件不存在:" + mSelectedVideoFilePath, "Gallanor");
            finish();
            return;
        }
        try {
            // A runtime exception from the metadata reader is handled like an unreadable file.
            mExtractVideoInfoUtil = new ExtractVideoInfoUtil(mSelectedVideoFilePath);
        } catch (RuntimeException ex) {
            showToast("视频文件不能解析", 2);
            AppErrorRecordFacade.getInstance(getApplicationContext()).addInnerErrorLog("视频文件不能解析:" + mSelectedVideoFilePath, "Gallanor");
            finish();
            return;
        }
        if (mExtractVideoInfoUtil == null) {
            showToast("视频文件不能解析", 2);
            AppErrorRecordFacade.getInstance(getApplicationContext()).addInnerErrorLog("视频文件不能解析:" + mSelectedVideoFilePath, "Gallanor");
            finish();
            return;
        }
        String dur = mExtractVideoInfoUtil.getVideoLength();
        if (TextUtils.isEmpty(dur)) {
            showToast("视频文件不能解析", 2);
            AppErrorRecordFacade.getInstance(getApplicationContext()).addInnerErrorLog("视频文件解析出错，时长为0：" + mSelectedVideoFilePath, "Gallanor");
            finish();
            return;
        }
        // The value is in milliseconds, the unit the 15000 ms limits and the player's seekTo use.
        duration = Long.valueOf(dur);
        LogUtil.LogD("duration of video:" + duration);
        if (duration <= 0) {
            AppErrorRecordFacade.getInstance(getApplicationContext()).addInnerErrorLog("视频文件解析出错，时长为0：" + mSelectedVideoFilePath, "Gallanor");
            showToast("视频文件不能解析", 2);
            finish();
            return;
        }
        processRemainedStartTask();
    }

    /**
     * 在成功获取相册权限和判断读取的文件时长不为0之后，处理切割页面的UI等
     */
    public void processRemainedStartTask() {
        // The order is required: initView finds the views the others use, and initVideoSize sets
        // the displayed size that initFrameInfo divides by, so frame extraction is started last.
        initView();
        initVideoView();
        initVideoSize();
        //启动提取视频帧命令
        initFrameInfo();
    }

    /**
     * request camera permission.
     */
    private void requestCameraPermisstion() {
        // Opens the album list at once when the camera permission is held; otherwise an
        // explanation dialog appears first and its button sends the request, whose result arrives
        // in onRequestPermissionsResult.
        int hasWriteContactsPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
            final SingleDialog singleDialog = new SingleDialog(this);
            singleDialog.setTitle("提示");
            singleDialog.setMessage(getResources().getString(R.string.feedback_camera_permission_message));
            singleDialog.setPositiveOnclickListener(getResources().getString(R.string.permission_ok), new SingleDialog.onPositiveOnclickListener() {
                @Override
                public void onPositiveClick() {
                    ActivityCompat.requestPermissions(VideoClipActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                    // Dialogs are shown and dismissed only while the activity is not finishing,
                    // since its window may already be going away.
                    if (!VideoClipActivity.this.isFinishing()) {
                        singleDialog.dismiss();
                    }
                }
            });
            if (!VideoClipActivity.this.isFinishing()) {
                singleDialog.show();
            }
            return;
        } else {
            gotoAlbumListPage();
        }
    }

    private void startSystemSettings() {
        // Opens this app's page in the system settings; using REQUEST_CAMERA_PERMISSION here makes
        // onActivityResult run the camera check again when the user comes back.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, REQUEST_CAMERA_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 110) {// 读写权限
            if (grantResults.length == 0) {
                // 取消
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initData();
            } else {
                //检查是否有跳转不在提示选项，有则跳转到权限页面
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    Permissions.showRestartPermision(this);
                } else {
                    // The rationale can still be shown here, so the write check runs again and
                    // initData only follows if it now passes.
                    if (Permissions.getWritePermission(this)) {
                        initData();
                    }
                }
            }
        } else if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length == 0) {
                // 取消
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                gotoAlbumListPage();
            } else {
                //检查是否有跳转不在提示选项，有则跳转到权限页面
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    final SingleDialog singleDialog = new SingleDialog(this);
                    singleDialog.setTitle(getResources().getString(R.string.feedback_camera_title_message));
                    singleDialog.setMessage(getResources().getString(R.string.feedback_camera_restart_permission_message));
                    singleDialog.setPositiveOnclickListener(getResources().getString(R.string.permission_move), new SingleDialog.onPositiveOnclickListener() {
                        @Override
                        public void onPositiveClick() {
                            startSystemSettings();
                            if (!VideoClipActivity.this.isFinishing()) {
                                singleDialog.dismiss();
                            }
                        }
                    });
                    if (!VideoClipActivity.this.isFinishing()) {
                        singleDialog.show();
                    }
                } else {
                    // Asking again brings back the explanation dialog, so this repeats until the
                    // user grants or picks "don't ask again".
                    requestCameraPermisstion();
                }
            }
        }
    }

    private void initView() {
        mVideoView = (CustomVideoView) findViewById(R.id.edit_video_video_view);
        positionIcon = (ImageView) findViewById(R.id.edit_video_position_indicator);
        mRecyclerView = (RecyclerView) findViewById(R.id.edit_video_recycler_view);
        // Horizontal list of thumbnails; onScrolled turns its scroll offset into a time offset.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        mRecyclerView.addOnScrollListener(mOnScrollListener);

        mPlayView = (ImageView) findViewById(R.id.edit_video_play);
        // Toggles playback; the current position is saved before pausing so the next tap resumes
        // there instead of at the selection start.
        findViewById(R.id.edit_video_video_group).setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_HTVideoClip_videoPreview") {
            @Override
            public void onNoDoubleClick(View v) {
                if (mVideoView.isPlaying()) {
                    mCurrentPlayProgress = mVideoView.getCurrentPosition();
                    videoPause();
                } else {
                    videoStart();
                }
            }
        });

        mStartTimeText = (TextView) findViewById(R.id.edit_video_start_time);
        mEndTimeText = (TextView) findViewById(R.id.edit_video_end_time);
        mSeekBar = (RangeSeekBar) findViewById(R.id.edit_video_seekbar);
        // Pauses the player and opens the choice between a frame of the clip and an album photo.
        mMenuClickListner = new NoDoubleClickListener(getApplicationContext(), "TAP_EVENT_HTVideoClip_next") {
            @Override
            public void onNoDoubleClick(View v) {
                mVideoView.pause();
                showChoosePopupWindow();

            }
        };

        mMenuText = (TextView) findViewById(R.id.tittle_bar_menu);
        mMenuText.setOnClickListener(mMenuClickListner);

        mBackImg = (ImageView) findViewById(R.id.tittle_bar_back_img);
        mBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        holdView = findViewById(R.id.place_holder);

        // First-run guide: the flag in the shared preferences is set right after the guide shows,
        // so the chain appears only while the flag is still false.
        final SharedPreferences sp = getSharedPreferences("Gallanor", Context.MODE_PRIVATE);
        Boolean isGuided = sp.getBoolean("GLIDE_VIDEO_CLIP", false);

        guideTitle = findViewById(R.id.guide_title);
        if (!isGuided) {
            // Posted through the seek bar so the guide runs later on the UI thread, after
            // initialisation has finished.
            mSeekBar.post(new Runnable() {
                @Override
                public void run() {
                    showGuideViewTitle(guideTitle);
                    sp.edit().putBoolean("GLIDE_VIDEO_CLIP", true).apply();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the choice popup and only leaves the screen when none is showing.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    private void gotoAlbumListPage() {
        Intent intent = new Intent(this, AlbumListActivity.class);
        // The album list is opened with "From_AR" set to true, and its result comes back under
        // REQUEST_SELECT_ALBUM_PHOTO.
        intent.putExtra("From_AR", true);
        startActivityForResult(intent, REQUEST_SELECT_ALBUM_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_ALBUM_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                mSelectedAlbumPhotoFilePath = data.getStringExtra("PHOTO_FILE_PATH");
                //与直接当前帧的截图后的处理一样
                compressVideo();
            } else {
                showToast("未选择任何图片", 2);
            }
        } else if (requestCode == 120) {
            if (Permissions.getWritePermission(this)) {
                initData();
            }
        } else if (requestCode == REQUEST_CAMERA_PERMISSION) {
            requestCameraPermisstion();
        }
    }

    /**
     * Builds a new full-screen popup on each call. The frame choice clips at once, while the album
     * choice goes through the camera check and the album list, and the clip happens when
     * onActivityResult gets a photo.
     */
    private void showChoosePopupWindow() {
        mPopupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupView = getLayoutInflater().inflate(R.layout.popup_window_choose_photo, null, false);
        popupView.findViewById(R.id.popup_bg_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
        popupView.findViewById(R.id.choose_photo_src_frame_group).setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_HTVideoClip_videoFrame") {
            @Override
            public void onNoDoubleClick(View v) {
                mSelectPhotoFromAlbum = false;
                compressVideo();
                mPopupWindow.dismiss();
            }
        });
        popupView.findViewById(R.id.choose_photo_src_album_group).setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_HTVideoClip_image") {
            @Override
            public void onNoDoubleClick(View v) {
                mSelectPhotoFromAlbum = true;
                requestCameraPermisstion();
                mPopupWindow.dismiss();
            }
        });
        popupView.findViewById(R.id.edit_video_popup_window_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
        mPopupWindow.setContentView(popupView);

        onDismissListener = new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        };

        mPopupWindow.setOnDismissListener(onDismissListener);

        final SharedPreferences sp = getSharedPreferences("Gallanor", Context.MODE_PRIVATE);
        Boolean isGuide = sp.getBoolean("GLIDE_VIDEO_POPUPWINDOW", false);
        // On the first opening the popup takes neither focus nor touches, so the guide overlay on
        // top gets them; the guide chain then replaces the popup content when it ends.
        if (!isGuide) {
            mPopupWindow.setFocusable(false);
            mPopupWindow.setTouchable(false);
            mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            showGuideViewTitle03(guideTitle);
            sp.edit().putBoolean("GLIDE_VIDEO_POPUPWINDOW", true).apply();
        } else {
            // On later openings the popup takes focus and touches so its buttons and the back key
            // reach it.
            mPopupWindow.setFocusable(true);
            mPopupWindow.setTouchable(true);
            mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }

    }

    /**
     * Turns scrolling of the thumbnail strip into a shift of the selected range.
     */
    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // For videos shorter than 15 seconds scrolling leaves the range alone, since the seek
            // bar already spans the whole video.
            if (duration < MAX_CUT_DURATION) {
                return;
            }
            int scrollX = getScrollXDistance();
            mClipPositionChanged = true;
            //当前滚动的位置
            int totalScrollWidth = getScreenWidth() - 2 * getResources().getDimensionPixelSize(R.dimen.edit_video_video_view_margin_left);
            scrollPos = (long) Math.floor(MAX_CUT_DURATION * scrollX / totalScrollWidth);//滚动对应的时间=15秒*滚动距离/编辑区域宽度
            leftProgress = mSeekBar.getMinlTimePosition() + scrollPos;
            mCurrentPlayProgress = leftProgress;
            rightProgress = mSeekBar.getMaxTimePosition() + scrollPos;

            mStartTimeText.setText(stringForTime((int) leftProgress));
            mEndTimeText.setText(stringForTime((int) rightProgress));

            mVideoView.seekTo((int) leftProgress);
        }
    };

    //更改选取时候的回调
    private RangeSeekBar.OnRangeSeekBarChangeListener mOnRangeSeekBarChangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, long minValue, long maxValue, int action, RangeSeekBar.Thumb pressedThumb) {
            leftProgress = minValue + scrollPos;
            rightProgress = maxValue + scrollPos;
            switch (action) {
                // Touching or releasing a thumb pauses playback and hides the indicator.
                case MotionEvent.ACTION_DOWN:
                    videoPause();
                    break;
                case MotionEvent.ACTION_UP:
                    videoPause();
                    break;
                case MotionEvent.ACTION_MOVE:
                    mClipPositionChanged = true;
                    // Only the left thumb seeks the preview, so the picture always shows the new
                    // start; moving the right thumb only updates the end time text.
                    if (pressedThumb == RangeSeekBar.Thumb.MIN) {//移动的是左边的，这时候就需要移动视频的播放进度
                        mCurrentPlayProgress = leftProgress;
                        mVideoView.seekTo((int) leftProgress);
                    }
                    mStartTimeText.setText(stringForTime((int) leftProgress));
                    mEndTimeText.setText(stringForTime((int) rightProgress));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 从视频中提取帧
     */
    private void initFrameInfo() {
        long mTimeLong = duration;
        extractH = getResources().getDimensionPixelSize(R.dimen.edit_video_trimmer_innner_frame_height);
        //宽度按照抓取到的图片比例
        extractW = extractH * mDisplayedVideoWidth / mDisplayedVideoHeight;

        leftProgress = 0;
        mCurrentPlayProgress = 0;
        int thumbnailsCount;
        int editAreaWith = getScreenWidth() - getResources().getDimensionPixelSize(R.dimen.edit_video_video_view_margin_left) * 2;
        // A short video must fill the edit area: with a 1000 px area and a width of 63 the count
        // is 15, the width becomes ceil(1000 / 15) = 67, and because 15 * 67 = 1005 exceeds the
        // area, each side margin shrinks by 2 px.
        if (mTimeLong <= MAX_CUT_DURATION) {
            //短视频：缩略图铺满编辑区域
            thumbnailsCount = (int) Math.floor(1.0f * editAreaWith / (extractW));
            //重新设置每张缩略图的大小，为能够占满屏幕做准备
            extractW = (int) Math.ceil(1.0f * editAreaWith / thumbnailsCount);
            if (extractW * thumbnailsCount > editAreaWith) {//若缩略图总宽度超出编辑区域，缩小左右边距
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) mRecyclerView.getLayoutParams();
                flp.leftMargin = flp.rightMargin = getResources().getDimensionPixelSize(R.dimen.edit_video_video_view_margin_left) - (extractW * thumbnailsCount - editAreaWith) / 2;
                mRecyclerView.setLayoutParams(flp);
            }
            // The whole short video is selectable, so the seek bar and the end both take the full
            // duration.
            rightProgress = duration;
            mSeekBar.setMinimalTimePosition(0);
            mSeekBar.setMaxTimePosition((int) duration);
        } else {
            // Longer videos show a 15 second span at a time: the 15 second scale, times the area
            // width, gives the strip's length; 40 s with a 1000 px area and a width of 63 gives
            // ceil(42.3) = 43 thumbnails.
            rightProgress = MAX_CUT_DURATION;
            thumbnailsCount = (int) Math.ceil(1.0f * duration * editAreaWith / (extractW * 15000.0f));
            mSeekBar.setMinimalTimePosition(0);
            mSeekBar.setMaxTimePosition(15000);
        }

        LogUtil.LogE("thumbnailsCount:" + thumbnailsCount);
        LogUtil.LogE("extractW2:" + extractW);
        LogUtil.LogE("editAreaWith:" + editAreaWith);


        // The adapter gets the final thumbnail size, so it must be created after the width
        // adjustment above.
        videoEditAdapter = new VideoEditAdapter(getApplicationContext(), extractW, extractH);
        mRecyclerView.setAdapter(videoEditAdapter);

        mSeekBar.setOnRangeSeekBarChangeListener(mOnRangeSeekBarChangeListener);

        videoEditAdapter = new VideoEditAdapter(getApplicationContext(), extractW, extractH);
        mRecyclerView.setAdapter(videoEditAdapter);

        //若视频比特率过高，缩短每段提取的时长
        String bitRate = mExtractVideoInfoUtil.getBitRate();
        // For high bitrate files each window covers 15 s instead of 60 s; this is set before the
        // first extractFrames, so every window has the same length.
        if(!TextUtils.isEmpty(bitRate) && Long.valueOf(bitRate)>FFmpegCommander.BIT_RATE_THRHOLD_FOR_VIDEO){
            MAX_EXTRACT_DURATION_EACH_STEP = MAX_CUT_DURATION;
        }
        //提取帧
        extractFrames();

        mStartTimeText.setText(stringForTime((int) leftProgress));
        mEndTimeText.setText(stringForTime((int) rightProgress));
    }

    /**
     * Asks the extractor for one window of frames, from step times the window length to the next
     * step or the duration, whichever comes first.
     */
    private void extractFrames() {
        if (mFFmpegExtractFrameCommander == null) {
            return;
        }
        // The copied path replaces mSelectedVideoFilePath for good. Later steps, the thumbnail
        // names in the progress callback, and the clip all use the copy after that.
        // preProcessOfVideoFile returns the original path when copying fails.
        if (mSelectedVideoFilePath.contains(" ")) {//若包含空格，则使用确保路径下无空格的源文件路径
            mSelectedVideoFilePath = preProcessOfVideoFile();
        }
        long step = mCurrentExtractStep * MAX_EXTRACT_DURATION_EACH_STEP;
        // A start at or past the end means every window is done, which ends the chain begun in
        // onExecSuccess.
        if (step >= duration) {//不在此区域
            return;
        }
        long start = step;
        long end = (mCurrentExtractStep + 1) * MAX_EXTRACT_DURATION_EACH_STEP;
        end = end < duration ? end : duration;
        long timeToExtract = end - start;
        if (timeToExtract == 0) {
            return;
        }
        int frameCount;
        int editAreaWith = getScreenWidth() - 2 * getResources().getDimensionPixelSize(R.dimen.edit_video_video_view_margin_left);
        // Uses the same pixels per 15 seconds as the seek bar so thumbnails line up with time: a
        // 60 s window with a 1000 px area and a width of 63 needs ceil(63.5) = 64 frames, and a 10
        // s last window needs 11.
        if (timeToExtract >= MAX_CUT_DURATION) {//本段时长 >= 15秒，按照比例提帧
            frameCount = (int) Math.ceil(1.0f * timeToExtract * editAreaWith / (extractW * 15000.0f));
        } else {//本段时长 < 15秒
            if (mCurrentExtractStep > 0) {
                //非首段，按照长视频的计算方式
                frameCount = (int) Math.ceil(1.0f * timeToExtract * editAreaWith / (extractW * 15000.0f));
            } else {
                //适用于较短视频
                int base = (int) Math.floor(1.0f * editAreaWith / (extractW));
                // Only the first window of a video shorter than 15 s reaches here. The thumbnail
                // width was already stretched in initFrameInfo. With a 1000 px area and extractW
                // 63: base = 15, and 15 * 63 < 1000, so 16 frames are requested.
                if (base * extractW < editAreaWith) {
                    base += 1;
                }
                frameCount = base;
            }
        }
        // The output prefix is the video's base name plus the window index; onExecProgress expects
        // the frames named as this prefix, an underscore and a padded number in the thumbnail
        // folder.
        String outName = mSelectedVideoFilePath.substring(mSelectedVideoFilePath.lastIndexOf(File.separator) + 1, mSelectedVideoFilePath.lastIndexOf("."));
        outName += mCurrentExtractStep;
        //在后台进行帧的提取
        mFFmpegExtractFrameCommander.extraMultiFrames(mSelectedVideoFilePath, PictureUtils.getSaveEditThumbnailDir(this), outName, start, end, frameCount, extractW, extractH, fFmpegCommandExecuteListener);

    }

    //提供处理不可预计错误的弹框提示
    private void showAlertDialog(String tips) {
        final SingleDialog singleDialog = new SingleDialog(this);
        singleDialog.setTitle("提示");
        singleDialog.setMessage(tips);
        singleDialog.setPositiveOnclickListener("OK", new SingleDialog.onPositiveOnclickListener() {
            @Override
            public void onPositiveClick() {
                if (!VideoClipActivity.this.isFinishing()) {
                    singleDialog.dismiss();
                }
            }
        });
        if (!VideoClipActivity.this.isFinishing()) {
            singleDialog.show();
        }
    }

    /**
     * 当源文件的存储路径中有空格时，ffmpeg命令在处理其时会产生不可预知的结果，所以将源文件复制到无空格的路径下
     *
     * @return 新生成的文件路径
     */
    private String preProcessOfVideoFile() {
        InputStream inStream = null;
        FileOutputStream fs = null;
        try {
            inStream = new FileInputStream(mSelectedVideoFilePath);
            // The extension is the text after the last dot: for "/a b/clip.mp4" it is "mp4", so
            // the copy is named like "<millis>.mp4".
            String extName = mSelectedVideoFilePath.substring(mSelectedVideoFilePath.lastIndexOf(".") + 1);
            final String tempFileFullPath = PictureUtils.getSaveEditThumbnailDir(this) + File.separator + String.format("%d.%s", System.currentTimeMillis(), extName);
            fs = new FileOutputStream(tempFileFullPath);
            byte[] buffer = new byte[1024 * 4];
            int byteread = 0;
            while (-1 != (byteread = inStream.read(buffer))) {
                fs.write(buffer, 0, byteread);
            }
            inStream.close();
            fs.close();
            return tempFileFullPath;
        } catch (IOException e) {
            LogUtil.LogD("error happens when replace the white space in the name of video file:" + e.getMessage());
        } finally {
            PictureUtils.closeQuietly(inStream);
            PictureUtils.closeQuietly(fs);
        }
        return mSelectedVideoFilePath;
    }

    /**
     * Reads the stored frame size, then either reuses the last clip or starts a new one. The album
     * route does nothing until a photo has been chosen; otherwise a loading dialog shows while a
     * new commander cuts leftProgress to rightProgress into the thumbnail folder. Success records
     * the clip and opens the next page; failure shows a message.
     */
    private void compressVideo() {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(mSelectedVideoFilePath);
        // These are the stored height and width, without any rotation applied; they are passed on
        // to the next page as they are.
        final int mVideoHeight = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        final int mVideoWidth = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //如果视频区间无变化，且已有剪切好的视频，那么直接跳转下一页面
        if (!TextUtils.isEmpty(mClippedVideoFilePath) && mClipPositionChanged == false) {
            gotoNextPage(mClippedVideoFilePath, mSelectedVideoFilePath, mVideoHeight, mVideoWidth);
            return;
        } else {
            //若选取相册图片，需已选中图片才进行剪切
            if ((mSelectPhotoFromAlbum && !TextUtils.isEmpty(mSelectedAlbumPhotoFilePath)) || !mSelectPhotoFromAlbum) {
                String videoFilePathGenerated = mSelectedVideoFilePath;
                if (mSelectedVideoFilePath.contains(" ")) {//若包含空格，则使用确保路径下无空格的源文件路径
                    videoFilePathGenerated = preProcessOfVideoFile();
                }

                mPlayView.setVisibility(View.INVISIBLE);
                loadingDialog = new LoadingDialog(this);
                loadingDialog.setMessage("视频处理中");
                if (!VideoClipActivity.this.isFinishing() && loadingDialog != null) {
                    loadingDialog.show();
                }
                // The clip goes to the thumbnail folder, named by the current time in milliseconds
                // and keeping the source's extension.
                final String currentOutputVideoPath = String.format("%s/%d.%s", PictureUtils.getSaveEditThumbnailDir(getApplicationContext()), System.currentTimeMillis(), mSelectedVideoFilePath.substring(mSelectedVideoFilePath.lastIndexOf(".") + 1));
                mCompressListener = new FFmpegCommandExecuteListener() {
                    @Override
                    public void onExecSuccess(String log) {
                        LogUtil.LogD("Cliped video finished at:" + System.currentTimeMillis());
                        // Stored before the next page opens, so returning and pressing next again
                        // with the same range skips the clip.
                        mClippedVideoFilePath = currentOutputVideoPath;
                        mClipPositionChanged = false;
                        if (loadingDialog != null && !VideoClipActivity.this.isFinishing()) {
                            loadingDialog.dismiss();
                        }
                        gotoNextPage(mClippedVideoFilePath, mSelectedVideoFilePath, mVideoHeight, mVideoWidth);
                    }

                    @Override
                    public void onExecFail(String message) {
                        if (loadingDialog != null && !VideoClipActivity.this.isFinishing()) {
                            loadingDialog.dismiss();
                        }
                        LogUtil.LogE("compress video fail:" + message);
                        showAlertDialog("视频压缩出错");
                    }

                    @Override
                    public void onExecProgress(String message) {
                        LogUtil.LogD("progress:" + message);
                    }
                };
                LogUtil.LogD("cliped video will stored at:" + currentOutputVideoPath);
                mFFmpegClipVideoCommand = new FFmpegCommander(getApplicationContext());
                // A final copy so the anonymous init listener can use the path chosen above.
                final String finalVideoFilePath = videoFilePathGenerated;
                mFFmpegClipVideoCommand.init(new InitListener() {
                    @Override
                    public void onLoadSuccess() {
                        // The start time and the length are passed in seconds with their
                        // milliseconds: a selection from 3500 to 14800 ms is sent as start "3.5"
                        // and length "11.3".
                        mFFmpegClipVideoCommand.compressVideo(finalVideoFilePath, currentOutputVideoPath, String.valueOf(leftProgress / 1000.0), String.valueOf((rightProgress - leftProgress) / 1000.0), mCompressListener);
                    }

                    @Override
                    public void onLoadFail(String loadErrorMessage) {
                        // On load failure the commander is dropped and no clip is made.
                        mFFmpegClipVideoCommand = null;
                    }
                });
            }
        }
    }

    /**
     * The frame route passes the stored size and the selected range in milliseconds so the next
     * page can pick a frame; the album route passes the photo path. Both get the clip path, the
     * source path and the orientation flag.
     */
    private void gotoNextPage(String compressedFilePath, String unCompressedFilePath, int height, int width) {
        Intent intent;
        if (!mSelectPhotoFromAlbum) {
            intent = new Intent(this, FrameSelectActivityV2.class);
            intent.putExtra("VIDEO_WIDTH", width);
            intent.putExtra("VIDEO_HEIGHT", height);
            intent.putExtra("START_FRAME_POSITION", leftProgress);
            intent.putExtra("END_FRAME_POSITION", rightProgress);
        } else {
            intent = new Intent(this, PhotoPreviewActivity.class);
            intent.putExtra("PHOTO_FILE_PATH", mSelectedAlbumPhotoFilePath);
        }
        //截取视频的方向
        int orien = mExtractVideoInfoUtil.getVideoDegree();
        int videoWidth = mExtractVideoInfoUtil.getVideoWidth();
        int videoHeight = mExtractVideoInfoUtil.getVideoHeight();
        // Portrait means the picture is taller than wide once rotation is applied: 1080 x 1920 at
        // 0 degrees or 1920 x 1080 at 90 degrees both give true.
        boolean isPortrait = (videoHeight > videoWidth && (orien == 0 || orien == 180)) || (videoHeight < videoWidth && (orien == 90 || orien == 270));

        intent.putExtra("COMPRESSED_VIDEO_FILE_PATH", compressedFilePath);
        intent.putExtra("UNCOMPRESSED_VIDEO_FILE_PATH", unCompressedFilePath);
        intent.putExtra("IS_PORTRAIT_VIDEO", isPortrait);
        startActivity(intent);
    }

    /**
     * Sizes the preview to fit the space under the title bar and above the edit panel, keeping the
     * video's on-screen aspect ratio, and records the result for initFrameInfo.
     */
    private void initVideoSize() {
        int width = mExtractVideoInfoUtil.getVideoWidth();
        int height = mExtractVideoInfoUtil.getVideoHeight();
        int orientation = mExtractVideoInfoUtil.getVideoDegree();
        //返回屏幕宽高
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenHeight = displayMetrics.heightPixels;
        int screenWidth = displayMetrics.widthPixels;
        // Height left for the preview: the screen height minus the title bar and the edit panel.
        int bottomTotallHeight = screenHeight - getResources().getDimensionPixelSize(R.dimen.tittle_bar_tottal_height) - getResources().getDimensionPixelSize(R.dimen.edit_video_bg_height);
        int videoViewHeight = Math.min(bottomTotallHeight, height);
        int videoViewWidth = screenWidth - 2 * getResources().getDimensionPixelSize(R.dimen.edit_video_video_view_margin_left);
        // Width and height are swapped when the rotation is 0 or 180. From here on, "width" is
        // compared against the view height and "height" against the view width.
        if (orientation == 0 || orientation == 180) {//角度为0时交换宽高
            int temp = width;
            width = height;
            height = temp;
        }

        // The four size cases below compute alike, so only whether width exceeds height decides
        // the result. For 1920 x 1080 at 0 degrees, after the swap width is 1080 and height 1920,
        // so on a 1080 px wide screen the view is 1080 wide and 1080 * 1080 / 1920 = 607 high. For
        // 1280 x 720 at 90 degrees the view takes the full available height.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
        if (width <= videoViewHeight && height <= videoViewWidth) {//若视频尺寸比屏幕尺寸小
            if (width > height) {
                lp.height = bottomTotallHeight;
                lp.width = bottomTotallHeight * height / width;
            } else {
                lp.width = screenWidth;
                lp.height = screenWidth * width / height;
            }
        } else if (width <= videoViewHeight && height > videoViewWidth){//若视频宽度比屏幕小，高度比屏幕大 一般不会出现吧
            if (width > height) {
                lp.height = bottomTotallHeight;
                lp.width = bottomTotallHeight * height / width;
            } else {
                lp.width = screenWidth;
                lp.height = screenWidth * width / height;
            }
        } else if (width > videoViewHeight && height <= videoViewWidth) {//若视频宽度比屏幕大，高度比屏幕小
            if (width > height) {
                lp.height = bottomTotallHeight;
                lp.width = bottomTotallHeight * height / width;
            } else {
                lp.width = screenWidth;
                lp.height = screenWidth * width / height;
            }
        } else {//若视频尺寸超过屏幕尺寸
            if (width > height) {
                lp.height = bottomTotallHeight;
                lp.width = bottomTotallHeight * height / width;
            } else {
                lp.width = screenWidth;
                lp.height = screenWidth * width / height;
            }
        }
        // initFrameInfo reads these to get the thumbnail aspect ratio.
        mDisplayedVideoHeight = lp.height;
        mDisplayedVideoWidth = lp.width;
        lp.gravity = Gravity.CENTER;
        mVideoView.setLayoutParams(lp);
        mPlayView.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the source into the preview and, once prepared, starts, seeks to the selection start
     * and pauses, so the first frame of the range is shown without playing on.
     */
    private void initVideoView() {
        mVideoView.setVideoPath(mSelectedVideoFilePath);
        mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mMediaPlayer = mp;
                //显示起始位置的画面后暂停
                mVideoView.start();
                mVideoView.seekTo((int) leftProgress);
                mVideoView.pause();
                mVideoView.invalidate();
                mPlayView.invalidate();
            }
        };

        mVideoView.setOnPreparedListener(mOnPreparedListener);
        mVideoView.seekTo((int) leftProgress);
    }

    private int getScreenWidth() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    /**
     * 水平滑动了多少px
     *
     * @return int px
     */
    private int getScrollXDistance() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int position = layoutManager.findFirstVisibleItemPosition();
        View firstVisibleChildView = layoutManager.findViewByPosition(position);
        int itemWidth = firstVisibleChildView.getWidth();
        return (position) * itemWidth - firstVisibleChildView.getLeft();
    }

    /**
     * Moves the indicator linearly from the current playback point to the right thumb, taking the
     * remaining time of the range; its end pauses the video, which is what stops playback at the
     * selection's end.
     */
    private void anim() {
        // A current position at or past the end would give a zero or negative animation length.
        if (rightProgress <= mCurrentPlayProgress) {
            LogUtil.LogD("error happens, the animation duration would be <=0");
            return;
        }
        if (positionIcon.getVisibility() == View.GONE) {
            positionIcon.setVisibility(View.VISIBLE);
        }
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) positionIcon.getLayoutParams();
        params.topMargin = 0;
        final int promptEdgeMarginLeft = getResources().getDimensionPixelSize(R.dimen.edit_video_trimmer_arraw_margin_left);
        final int promptEdgeMarginRight = getResources().getDimensionPixelSize(R.dimen.edit_video_trimmer_arraw_margin_right);
        final int promptIconWidth = getResources().getDimensionPixelSize(R.dimen.edit_video_trimmer_arraw_width);

        // The track runs from just right of the left thumb to just left of the right thumb,
        // allowing for the edge margins and half the icon width.
        final int src = (int) mSeekBar.getCenterPositionOfLeftThumb() + (promptEdgeMarginRight + promptIconWidth / 2);

        final int dst = (int) mSeekBar.getCenterPositionOfRightThumb() - (promptEdgeMarginLeft + promptIconWidth / 2);
        // Places the icon in proportion to the elapsed part of the range: with src 100, dst 900, a
        // range of 0 to 15000 and a current position of 7500, it starts at 500 and runs for 7500
        // ms.
        final int current = src + (int) ((mCurrentPlayProgress - leftProgress) * (dst - src) / (rightProgress - leftProgress));
        animator = ValueAnimator.ofInt(current, dst).setDuration(rightProgress - mCurrentPlayProgress);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int leftMargin = (Integer) animation.getAnimatedValue();
                params.leftMargin = leftMargin;
                positionIcon.setLayoutParams(params);
                // On reaching the end, the play position and the video go back to the selection
                // start, so the next play begins there.
                if (leftMargin == dst) {
                    //播放到达末尾，进度轴回到初始位置
                    mCurrentPlayProgress = leftProgress;
                    //从起点重新开始
                    mVideoView.seekTo((int) leftProgress);
                }
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                LogUtil.LogD("animation started");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                videoPause();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                LogUtil.LogD("animation canceled");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * Formats milliseconds as minutes and seconds, adding hours only when needed, and drops
     * leftover milliseconds: 65000 gives "01:05" and 3725000 gives "1:02:05".
     */
    public static String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        Formatter formatter = new Formatter();
        if (hours > 0) {
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return formatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Resumes from mCurrentPlayProgress rather than from wherever the player is, then hides the
     * play icon and starts the indicator animation for the rest of the range.
     */
    private void videoStart() {
        //设置videoview的进度
        mVideoView.seekTo((int) mCurrentPlayProgress);
        LogUtil.LogD("mCurrentPlayProgress: " + mCurrentPlayProgress + "& rightProgress:" + rightProgress + " & video's current position:" + mVideoView.getCurrentPosition());
        mVideoView.start();
        mPlayView.setVisibility(View.INVISIBLE);
        mPlayView.invalidate();
        positionIcon.setVisibility(View.VISIBLE);
        positionIcon.clearAnimation();
        anim();
    }

    /**
     * Does not record the position; callers that want to resume must set mCurrentPlayProgress
     * first, as the video tap handler does.
     */
    private void videoPause() {
        mPlayView.setVisibility(View.VISIBLE);
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
        positionIcon.setVisibility(View.GONE);
        positionIcon.clearAnimation();
        if (animator != null) {
            animator.cancel();
        }
    }

    /**
     * Like videoPause but stops playback entirely instead of pausing it.
     */
    private void videoStop() {
        mPlayView.setVisibility(View.VISIBLE);
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
        }
        positionIcon.setVisibility(View.GONE);
        positionIcon.clearAnimation();
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mVideoView != null) {
            mVideoView.seekTo((int) leftProgress);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null && mVideoView.isPlaying()) {
            videoPause();
        }
    }

    /**
     * Second step of the first-run guide: points at the seek bar and, when closed, moves on to the
     * strip hint.
     */
    private void showGuideViewCropp(View target) {
        GuideBuilder builder1 = new GuideBuilder();
        builder1.setTargetView(target)
                .setAlpha(alpha)
                .setHighTargetCorner(40)
                .setHighTargetPadding(0)
                .setOverlayTarget(false)
                .setOutsideTouchable(false);
        builder1.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {
            }

            @Override
            public void onDismiss() {
                getlog();
                showGuideView(mSeekBar);
            }
        });
        builder1.addComponent(new LeftDownComponent("拖动裁剪控件\n裁剪视频长度"));
        guide = builder1.createGuide();
        guide.setShouldCheckLocInWindow(false);
        guide.show(this);
    }

    /**
     * Third step: the hint about dragging the strip, again on the seek bar; closing it leads to
     * the play hint.
     */
    private void showGuideView(View target) {
        GuideBuilder builder1 = new GuideBuilder();
        builder1.setTargetView(target)
                .setAlpha(alpha)
                .setHighTargetCorner(40)
                .setHighTargetPadding(0)
                .setOverlayTarget(false)
                .setOutsideTouchable(false);
        builder1.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {
            }

            @Override
            public void onDismiss() {
                getlog();
                showGuideViewPlay(mPlayView);
            }
        });
        builder1.addComponent(new MutiComponent("拖动视频条\n可选取视频片段"));
        guide = builder1.createGuide();
        guide.setShouldCheckLocInWindow(false);
        guide.show(this);
    }

    /**
     * Last step of the first-run chain, shown on the play icon; closing it only records the guide
     * event.
     */
    private void showGuideViewPlay(View target) {
        GuideBuilder builder1 = new GuideBuilder();
        builder1.setTargetView(target)
                .setAlpha(alpha)
                .setHighTargetCorner(0)
                .setHighTargetGraphStyle(1)
                .setHighTargetPadding(0)
                .setOverlayTarget(false)
                .setOutsideTouchable(false);
        builder1.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {
            }

            @Override
            public void onDismiss() {
                getlog();
            }
        });
        builder1.addComponent(new UpLeftComponent("点击视频区域可播放或\n暂停播放裁剪部分的视频"));
        guide = builder1.createGuide();
        guide.setShouldCheckLocInWindow(false);
        guide.show(this);
    }

    /**
     * First step of the first-run chain, started from initView; closing it leads to the crop hint
     * on the seek bar.
     */
    private void showGuideViewTitle(View target) {
        GuideBuilder builder1 = new GuideBuilder();
        builder1.setTargetView(target)
                .setAlpha(alpha)
                .setHighTargetCorner(0)
                .setHighTargetPadding(0)
                .setOverlayTarget(false)
                .setOutsideTouchable(false);
        builder1.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {
            }

            @Override
            public void onDismiss() {
                getlog();
                showGuideViewCropp(mSeekBar);
            }
        });
        builder1.addComponent(new TitleComponent("选择这段视频中你最满意的\n3~15秒片段", 2));
        guide = builder1.createGuide();
        guide.setShouldCheckLocInWindow(false);
        guide.show(this);
    }

    /**
     * Second step of the popup guide, shown on the placeholder view while the popup is still
     * untouchable.
     */
    private void showGuideViewPopup(View target) {
        GuideBuilder builder3 = new GuideBuilder();
        builder3.setTargetView(target)
                .setAlpha(alpha)
                .setHighTargetCorner(30)
                .setHighTargetPadding(0)
                .setOverlayTarget(false)
                .setOutsideTouchable(false);

        builder3.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {

            }

            @Override
            public void onDismiss() {
                getlog();
                Log.e("this is getlog", "getlog");
                // Closes the untouchable popup and shows it again with rebuilt content that takes
                // focus and touches. Unlike the first popup, its album choice opens the album list
                // directly without the camera check, and its buttons use plain click listeners.
                mPopupWindow.dismiss();
                popupView = getLayoutInflater().inflate(R.layout.popup_window_choose_photo, null, false);
                popupView.findViewById(R.id.linear_color).setBackgroundColor(getResources().getColor(R.color.videoclip_popupwindow_color));//设置PopupWindow背景色
                popupView.findViewById(R.id.choose_photo_src_frame_group).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPopupWindow.dismiss();
                        mSelectPhotoFromAlbum = false;
                        compressVideo();
                    }
                });
                popupView.findViewById(R.id.choose_photo_src_album_group).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPopupWindow.dismiss();
                        mSelectPhotoFromAlbum = true;
                        Intent intent = new Intent(VideoClipActivity.this, AlbumListActivity.class);
                        intent.putExtra("From_AR", true);
                        startActivityForResult(intent, REQUEST_SELECT_ALBUM_PHOTO);
                    }
                });
                popupView.findViewById(R.id.edit_video_popup_window_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPopupWindow.dismiss();
                    }
                });
                mPopupWindow.setContentView(popupView);
                mPopupWindow.setFocusable(true);
                mPopupWindow.setTouchable(true);
                mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            }
        });
        builder3.addComponent(new DownLeftComponent("您可以从剪辑好的视频中选择一张截图\n或者从手机相册中选择一张照片"));
        guide = builder3.createGuide();
        guide.setShouldCheckLocInWindow(false);
        guide.show(this);
    }

    /**
     * First step of the popup guide, started from showChoosePopupWindow on its first opening;
     * closing it leads to showGuideViewPopup.
     */
    private void showGuideViewTitle03(View target) {
        GuideBuilder builder1 = new GuideBuilder();
        builder1.setTargetView(target)
                .setAlpha(alpha)
                .setHighTargetCorner(0)
                .setHighTargetPadding(0)
                .setOverlayTarget(false)
                .setOutsideTouchable(false);
        builder1.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {
            }

            @Override
            public void onDismiss() {
                getlog();
                showGuideViewPopup(holdView);
            }
        });
        builder1.addComponent(new TitleComponent("选择一张美美的图片\n作为打印出来的AR照片", 3));
        guide = builder1.createGuide();
        guide.setShouldCheckLocInWindow(false);
        guide.show(this);

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.LogD("onDestroy is invoked in VideoClipActivity");
        if (mFFmpegExtractFrameCommander != null) {
            mFFmpegExtractFrameCommander.stopCurrentCommand();
            mFFmpegExtractFrameCommander.finish();
        }
        mFFmpegExtractFrameCommander = null;
        if (mFFmpegClipVideoCommand != null) {
            mFFmpegClipVideoCommand.stopCurrentCommand();
            mFFmpegClipVideoCommand.finish();
        }
        mFFmpegClipVideoCommand = null;
        mCompressListener = null;
        mOnPreparedListener = null;
        if (mVideoView != null) {
            mVideoView.setOnPreparedListener(null);
            mVideoView = null;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = null;
        if (mFFmpegExtractFrameCommander != null) {
            mFFmpegExtractFrameCommander.stopCurrentCommand();
            mFFmpegExtractFrameCommander = null;
        }
        if (mSeekBar != null) {
            mSeekBar.setOnRangeSeekBarChangeListener(null);
        }
        mSeekBar = null;
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            mRecyclerView.removeOnScrollListener(mOnScrollListener);
        }
        mRecyclerView = null;
        mOnScrollListener = null;
        videoEditAdapter = null;
        mOnRangeSeekBarChangeListener = null;
        if (mMenuText != null) {
            mMenuText.setOnClickListener(null);
        }
        mMenuText = null;
        if (mBackImg != null) {
            mBackImg.setOnClickListener(null);
        }
        mBackImg = null;
        findViewById(R.id.edit_video_video_group).setOnClickListener(null);
        mMenuClickListner = null;
        if (mPopupWindow != null) {
            mPopupWindow.setOnDismissListener(null);
            mPopupWindow = null;
        }
        onDismissListener = null;
        if (animator != null) {
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            animator = null;
        }
    }

    /**
     * Records one guide event per dismissed guide step, with its creation time in whole seconds
     * since the epoch, through the shared event list.
     */
    private void getlog() {
        LogMessageList.LogList log = new LogMessageList.LogList();
        log.event_id = "TAP_EVENT_ARVC_guide";// 事件ID
        log.create_time = System.currentTimeMillis() / 1000;// 请求时间戳
        LogMessageList.addLogMessage(log, VideoClipActivity.this);

    }
}
