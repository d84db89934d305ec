/*
 * Lets the user pick one frame from a trimmed span of a local video and hands it on to
 * PhotoPreviewActivity. Once write permission is held, init checks the file, sets up FFmpeg, sizes
 * the video view and starts FFmpeg extracting thumbnails, whose progress lines feed the frame
 * strip's adapter. An ExoPlayer is built in onResume and released in onPause, on back, before
 * moving to the preview and in onDestroy. Dragging over the strip moves an indicator and seeks
 * that player inside the span. Pressing next captures the TextureView's current frame to a file
 * and passes its path, the video paths and a portrait flag in the intent.
 */
package com.gallanor.xprint.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.blog.www.guideview.Guide;
import com.blog.www.guideview.GuideBuilder;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.gallanor.printer.model.VideoInfo;
import com.gallanor.printer.util.ExtractVideoInfoUtil;
import com.gallanor.printer.util.PictureUtils;
import com.gallanor.printer.video_compress.FFmpegCommandExecuteListener;
import com.gallanor.printer.video_compress.FFmpegCommander;
import com.gallanor.printer.video_compress.InitListener;
import com.gallanor.xprint.R;
import com.gallanor.xprint.utils.LogMessageList;
import com.gallanor.xprint.utils.LogUtil;
import com.gallanor.xprint.widget.NoDoubleClickListener;
import com.gallanor.xprint.widget.Permissions;
import com.gallanor.xprint.widget.component.DownLeftComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class FrameSelectActivityV2 extends BaseView {
    public static final String TAG = "PhotoPreviewFragment";

    @BindView(R.id.select_frame_scroller)
    public RecyclerView mFramesRecyclerView;
    private VideoEditAdapter mVideoEditAdapter;
    @BindView(R.id.select_frame_selecting_indicator)
    public ImageView mSelectedIndicator;

    @BindView(R.id.select_frame_video_view)
    public TextureView mVideoView;
    /**
     * Pixel size given to the video view by initPlay; initEditVideo divides by the height to give
     * each thumbnail slice the same aspect ratio, so initPlay must run first.
     */
    private int mDisplayedVideoWidth;
    private int mDisplayedVideoHeight;

    private FFmpegCommander mFFmpegCommander;
    private ExtractVideoInfoUtil mExtractVideoInfoUtil;
    private SimpleExoPlayer mMediaPlayer;

    /**
     * Trim bounds in milliseconds from the launching intent, -1 when an extra is absent; thumbnail
     * extraction and drag seeking are both based on them.
     */
    private long mFinishPosition;
    private long mStartPosition;
    /**
     * End minus start, set by initData and again in onResume; it is a boxed Long that the strip's
     * touch handler unboxes, so it has to be set before the first drag.
     */
    private Long mDurationOfVideoInMs;

    /**
     * Path of the video being shown; initEditVideo may replace it with a timestamp-named copy, and
     * later playback and the next screen then use that copy.
     */
    private String mUncompressedVideoFilePath;
    private String mCompressedVideoPath;
    /**
     * Timestamp shared by the FFmpeg extraction call and the progress listener, which rebuilds
     * each thumbnail's file name from it.
     */
    private String mPhotoFilePrefix;
    /**
     * Set by getBitmap; null means the capture was not saved, and switchToPhotoPreviewPage stops
     * there.
     */
    private String mFilePathForSelectedFrame;

    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    /**
     * Last position sought by dragging, starting at the trim start.
     */
    private long mCurrentPosition = 0;

    /**
     * Created with no looper argument during construction on the main thread, so messages are
     * handled there; a message with what 0 appends its VideoInfo to the strip adapter, and nothing
     * happens once onDestroy has nulled the adapter.
     */
    private Handler mUIHandler = new Handler(){
        @Override
        public void handleMessage(Message message) {
            if (message.what == 0)
            {
                if (mVideoEditAdapter != null)
                    mVideoEditAdapter.addItemVideoInfo((VideoInfo)message.obj);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_frame_v2);
        ButterKnife.bind(this);

        TextView tv= (TextView) findViewById(R.id.tittle_bar_tittle);
        tv.setText("选择视频帧");
        TextView tv1= (TextView) findViewById(R.id.tittle_bar_subscription);
        tv1.setText("3/4");

        mUncompressedVideoFilePath = getIntent().getStringExtra("UNCOMPRESSED_VIDEO_FILE_PATH");
        mCompressedVideoPath = getIntent().getStringExtra("COMPRESSED_VIDEO_FILE_PATH");
        mStartPosition = getIntent().getLongExtra("START_FRAME_POSITION", -1);
        mFinishPosition = getIntent().getLongExtra("END_FRAME_POSITION", -1);
        mCurrentPosition = mStartPosition;

        if (Permissions.getWritePermission(FrameSelectActivityV2.this)) {
            init();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 110 and only its first result are checked. A grant runs init; a denial
        // for which shouldShowRequestPermissionRationale is false shows the restart prompt,
        // otherwise the permission check is made again and init runs if it passes.
        if (requestCode == 110) {
            if (grantResults.length != 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    init();
                } else {
                    boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                    if (!shouldShowRequestPermissionRationale) {
                        Permissions.showRestartPermision(this);
                    } else {
                        if (Permissions.getWritePermission(FrameSelectActivityV2.this)) {
                            init();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning with request code 120 repeats the permission check, running init if it now
        // passes.
        if (requestCode == 120) {
            if (Permissions.getWritePermission(FrameSelectActivityV2.this)) {
                init();
            }
        }
    }

    /**
     * Expects the intent fields to be set; when the video file is missing it shows a toast and
     * finishes the activity before any setup.
     */
    private void init() {
        if (!new File(mUncompressedVideoFilePath).exists()) {
            showToast("视频文件不存在", 2);
            finish();
            return;
        }
        // initPlay and switchToPhotoPreviewPage read the video's size and rotation from this.
        mExtractVideoInfoUtil = new ExtractVideoInfoUtil(mUncompressedVideoFilePath);

        // Dragging over the frame strip moves the indicator and seeks the player to the matching position
        mFramesRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning true on ACTION_DOWN lets the later move and up events of the same
                // gesture reach this listener; other actions return false.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE: {
                        int screenWidth = getResources().getDisplayMetrics().widthPixels;
                        // The indicator's left edge follows the finger, clamped to the range 0 to
                        // screen width minus the indicator's own width.
                        int indicatorLeft = Math.max(0, Math.min((int) event.getX(), screenWidth - mSelectedIndicator.getWidth()));
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mSelectedIndicator.getLayoutParams();
                        layoutParams.leftMargin = indicatorLeft;
                        mSelectedIndicator.setLayoutParams(layoutParams);
                        // Maps the left edge linearly onto the span: with start 2000 ms, duration
                        // 6000 ms, strip width 1000 px and left edge 250 px the player seeks to
                        // 2000 + 6000*250/1000 = 3500 ms. The duration is a Long, so the product
                        // is computed in long arithmetic.
                        mCurrentPosition = mStartPosition
                                + mDurationOfVideoInMs * indicatorLeft / mFramesRecyclerView.getWidth();
                        if (mMediaPlayer != null) {
                            mMediaPlayer.seekTo((int) mCurrentPosition);
                        }
                        return true;
                    }
                    default:
                        return false;
                }
            }
        });

        findViewById(R.id.tittle_bar_back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FrameSelectActivityV2.this.finish();
            }
        });

        findViewById(R.id.tittle_bar_menu).setOnClickListener(new NoDoubleClickListener(this, "TAP_EVENT_HTVideoFrame_next") {
            @Override
            public void onNoDoubleClick(View view) {
                FrameSelectActivityV2.this.switchToPhotoPreviewPage();
            }
        });

        if (!new File(mUncompressedVideoFilePath).exists()) {
            throw new RuntimeException("视频文件不存在");
        }

        // Order matters: initData creates the FFmpeg commander and the duration, initPlay fixes
        // the displayed video size, and initEditVideo needs both for slice size and extraction.
        initData();
        initPlay();
        initEditVideo();

        // The guide appears only while the stored flag is false, and the flag is written right
        // after it is shown; post delays the call until the strip has been laid out so the guide
        // can find its position.
        final SharedPreferences sharedPreferences = getSharedPreferences("Gallanor", MODE_PRIVATE);
        if (!sharedPreferences.getBoolean("GLIDE_FRAME_SELECT", false)) {
            mFramesRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    showGuideView(mFramesRecyclerView);
                    sharedPreferences.edit().putBoolean("GLIDE_FRAME_SELECT", true).apply();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new player is built on each resume because onPause releases the previous one; the
        // duration is recomputed here too.
        mDurationOfVideoInMs = mFinishPosition - mStartPosition;
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);

        mMediaPlayer = ExoPlayerFactory.newSimpleInstance(this,trackSelector);
        mMediaPlayer.getVideoComponent().setVideoTextureView(mVideoView);
        MediaSource videoSource = buildMediaSource(Uri.fromFile(new File(mUncompressedVideoFilePath)));

        // Seeking to the trim start before prepare makes playback open at that position rather
        // than at the beginning of the file.
        mMediaPlayer.seekTo(mStartPosition);
        mMediaPlayer.prepare(videoSource);
    }

    @Override
    protected void onPause() {
        // Releasing here frees the player's resources while in the background; onResume builds the
        // next one.
        super.onPause();
        if (mMediaPlayer != null){
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Saves the TextureView's current frame under a timestamped name in the thumbnail directory.
     * The path field is cleared when nothing is written.
     */
    public void  getBitmap(TextureView textureView){
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String imageFileName = timeStamp + ".jpg";
        mFilePathForSelectedFrame = PictureUtils.getSaveEditThumbnailDir(this) + File.separator + imageFileName;
        // A null bitmap means no frame could be read from the view, so the path is cleared and
        // nothing is written.
        Bitmap bitmap = textureView.getBitmap();
        if (bitmap==null)
        {
            LogUtil.LogD("bitmap is null");
            mFilePathForSelectedFrame = null;
            return;
        }
        File file = new File(mFilePathForSelectedFrame);
        try {
            OutputStream os = new FileOutputStream(file);
            // A false return from compress also clears the path, though the stream is still
            // flushed and closed afterwards.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 90, os))
                mFilePathForSelectedFrame = null;
            os.flush();
            os.close();
        } catch (FileNotFoundException e) {
            mFilePathForSelectedFrame = null;
            e.printStackTrace();
        } catch (IOException e) {
            mFilePathForSelectedFrame = null;
            Log.e(TAG , "IOException");
            e.printStackTrace();
        }
        // The bitmap is only needed for writing, so it is recycled whether or not the write
        // succeeded.
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
    }

    private void switchToPhotoPreviewPage(){
        // The frame is captured while the player still draws to the view; on failure a toast is
        // shown and the user stays here with playback untouched.
        getBitmap(mVideoView);
        if (mFilePathForSelectedFrame == null) {
            showToast("截图保存失败", 2);
            return;
        }
        // The player is released before the preview starts, so the later onPause finds it null and
        // does nothing.
        releaseMediaPlayer();

        Intent photoPreviewIntent = new Intent(FrameSelectActivityV2.this, PhotoPreviewActivity.class);
        photoPreviewIntent.putExtra("UNCOMPRESSED_VIDEO_FILE_PATH", mUncompressedVideoFilePath);
        photoPreviewIntent.putExtra("PHOTO_FILE_PATH", mFilePathForSelectedFrame);
        photoPreviewIntent.putExtra("COMPRESSED_VIDEO_FILE_PATH", mCompressedVideoPath);

        int rotation = mExtractVideoInfoUtil.getVideoDegree();
        int trueWidth = Integer.valueOf(mExtractVideoInfoUtil.getVideoWidth());
        int trueHeight = Integer.valueOf(mExtractVideoInfoUtil.getVideoHeight());

        // Portrait means taller than wide at rotation 0 or 180, or wider than tall at rotation 90
        // or 270. Example: 1080x1920 at 0, or 1920x1080 at 90.
        boolean isVideoPortrait = (trueHeight > trueWidth && (rotation == 0 || rotation == 180)) ||
                (trueHeight < trueWidth && (rotation == 90 || rotation == 270));

        photoPreviewIntent.putExtra("IS_PORTRAIT_VIDEO", isVideoPortrait);
        startActivity(photoPreviewIntent);
    }

    /**
     * The null check lets back, the move to the preview and onPause each call release without
     * releasing the same player twice.
     */
    private void releaseMediaPlayer(){
        if (mMediaPlayer != null){
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back releases the player before super runs its default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            releaseMediaPlayer();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Picks a source type from the URI with Util.inferContentType; a file URI whose extension is
     * not a streaming manifest one falls to TYPE_OTHER and is read by the extractor source. The
     * first factory, without a bandwidth meter, loads SmoothStreaming and DASH manifests; the
     * second, with a fresh meter, loads chunks and HLS or extractor data. Any other type throws
     * IllegalStateException.
     */
    private MediaSource buildMediaSource(Uri uri){

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, getString(R.string.app_name)));

        DefaultDataSourceFactory mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this,
                getString(R.string.app_name)), new DefaultBandwidthMeter());

        int type = Util.inferContentType(uri);

        switch (type){

            case C.TYPE_SS:
                return new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory), dataSourceFactory)
                        .createMediaSource(uri);
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(mediaDataSourceFactory), dataSourceFactory)
                        .createMediaSource(uri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ExtractorMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * Creates the FFmpeg commander and the trim duration. If a load failure is reported before
     * initEditVideo runs, the commander is already null there and the strip is set up without
     * extracting thumbnails.
     */
    private void initData() {
        if ((new File(mUncompressedVideoFilePath)).exists() == false){
           throw new RuntimeException("视频文件不存在");
        }else{
            mFFmpegCommander = new FFmpegCommander(getApplicationContext());
            mFFmpegCommander.init(new InitListener() {
                @Override
                public void onLoadSuccess() {
                }

                @Override
                public void onLoadFail(String message) {
                    mFFmpegCommander = null;
                }
            });
            mDurationOfVideoInMs = mFinishPosition - mStartPosition;
        }
    }

    /**
     * Sizes the video view to keep the video's aspect ratio inside the space left after the title
     * bar and the bottom panel, then centres it.
     */
    private void initPlay() {
        int rotation = mExtractVideoInfoUtil.getVideoDegree();
        int trueWidth = Integer.valueOf(mExtractVideoInfoUtil.getVideoWidth());
        int trueHeight = Integer.valueOf(mExtractVideoInfoUtil.getVideoHeight());

        DisplayMetrics phoneMetrics = this.getResources().getDisplayMetrics();
        int phoneHeight = phoneMetrics.heightPixels;
        int phoneWidth = phoneMetrics.widthPixels;

        int usefulScreenHeight =
                phoneHeight - getResources().getDimensionPixelSize(R.dimen.tittle_bar_tottal_height) - getResources().getDimensionPixelSize(R.dimen.edit_video_bg_height);
        int usefulScreenWidth =
                phoneWidth - 2 * getResources().getDimensionPixelSize(R.dimen.edit_video_video_view_margin_left);

        // Taken from the height before the rotation swap below.
        int leastOfScreenHeightAndVideoHeight = Math.min(usefulScreenHeight, trueHeight);

        // Rotations 0 and 180 swap, so afterwards trueWidth holds the vertical extent as displayed.
        if (rotation == 0 || rotation == 180){
            int tempValue = trueHeight;
            trueHeight = trueWidth;
            trueWidth = tempValue;
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mVideoView.getLayoutParams();

        // All four branches apply the same rule, so the size depends only on whether trueWidth
        // exceeds trueHeight after the swap. Example: a 1080x1920 clip at rotation 0 becomes
        // trueWidth 1920, trueHeight 1080, so the height fills usefulScreenHeight (say 1400) and
        // the width is 1400*1080/1920 = 787; a 1920x1080 clip at 0 becomes 1080 and 1920, so the
        // width takes phoneWidth (say 1080) and the height is 1080*1080/1920 = 607.
        if (trueWidth > leastOfScreenHeightAndVideoHeight && trueHeight > usefulScreenWidth) {
            if (trueWidth > trueHeight) {
                layoutParams.height = usefulScreenHeight;
                layoutParams.width = usefulScreenHeight * trueHeight / trueWidth;
            } else {
                layoutParams.width = phoneWidth;
                layoutParams.height = phoneWidth * trueWidth / trueHeight;
            }
        } else if (trueWidth <= leastOfScreenHeightAndVideoHeight && trueHeight > usefulScreenWidth) {
            if (trueWidth > trueHeight) {
                layoutParams.height = usefulScreenHeight;
                layoutParams.width = usefulScreenHeight * trueHeight / trueWidth;
            } else {
                layoutParams.width = phoneWidth;
                layoutParams.height = phoneWidth * trueWidth / trueHeight;
            }
        } else if (trueWidth > leastOfScreenHeightAndVideoHeight && trueHeight <= usefulScreenWidth) {
            if (trueWidth > trueHeight) {
                layoutParams.height = usefulScreenHeight;
                layoutParams.width = usefulScreenHeight * trueHeight / trueWidth;
            } else {
                layoutParams.width = phoneWidth;
                layoutParams.height = phoneWidth * trueWidth / trueHeight;
            }
        } else if (trueWidth <= leastOfScreenHeightAndVideoHeight && trueHeight <= usefulScreenWidth) {
            if (trueWidth > trueHeight) {
                layoutParams.height = usefulScreenHeight;
                layoutParams.width = usefulScreenHeight * trueHeight / trueWidth;
            } else {
                layoutParams.width = phoneWidth;
                layoutParams.height = phoneWidth * trueWidth / trueHeight;
            }
        }
        // Kept for initEditVideo, which derives the thumbnail slice width from them.
        mDisplayedVideoHeight = layoutParams.height;
        mDisplayedVideoWidth = layoutParams.width;
        layoutParams.gravity = Gravity.CENTER;
        mVideoView.setLayoutParams(layoutParams);
    }

    /**
     * Builds the thumbnail strip and starts FFmpeg filling it. Slices share the displayed video's
     * aspect ratio, and enough are requested to cover the strip: for a 787x1400 view and 100 px
     * slices each slice is 787*100/1400 = 56 px wide, and 1000 px of strip needs ceil(1000/56) =
     * 18 frames.
     */
    private void initEditVideo() {
        int sliceHeight = getResources().getDimensionPixelSize(R.dimen.edit_video_trimmer_innner_frame_height);
        int sliceWidth = mDisplayedVideoWidth * sliceHeight / mDisplayedVideoHeight;

        int marginLeftOfBarStrip = getResources().getDimensionPixelSize(R.dimen.frame_select_photo_group_margin_left);
        int marginRightOfBarStrip = getResources().getDimensionPixelSize(R.dimen.frame_select_photo_group_margin_right);

        DisplayMetrics phoneMetrics = this.getResources().getDisplayMetrics();
        int screenWidth = phoneMetrics.widthPixels;

        int videoFrameQuantity = (int)Math.ceil(((float)(screenWidth - marginLeftOfBarStrip - marginRightOfBarStrip) / (float)sliceWidth));

        mVideoEditAdapter = new VideoEditAdapter(getApplicationContext(), sliceWidth, sliceHeight);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mFramesRecyclerView.setLayoutManager(layoutManager);
        // The adapter is attached before extraction starts so frames can be appended as progress
        // lines arrive; with no commander the strip stays empty.
        mFramesRecyclerView.setAdapter(mVideoEditAdapter);

        if (mFFmpegCommander == null) return;

        // A path containing a space is first copied to a timestamped name in the thumbnail
        // directory and the field is pointed at the copy; if copying fails, no thumbnails are
        // extracted.
        if (mUncompressedVideoFilePath.contains(" ")) {
            String preprocessedFilePath = preProcessOfVideoFile(mUncompressedVideoFilePath);
            if (preprocessedFilePath == null) return;
            mUncompressedVideoFilePath = preprocessedFilePath;
        }

        mPhotoFilePrefix = String.valueOf(System.currentTimeMillis());
        // The progress listener expects the output in this directory named with this prefix
        // followed by _001.jpg, _002.jpg and so on.
        mFFmpegCommander.extraMultiFrames(mUncompressedVideoFilePath, PictureUtils.getSaveEditThumbnailDir(FrameSelectActivityV2.this),
                mPhotoFilePrefix, mStartPosition, mFinishPosition,
                videoFrameQuantity, sliceWidth, sliceHeight, fFmpegCommandExecuteListener);
    }

    /**
     * Copies the file in 4 KB chunks to a name built from the current time and the original suffix
     * and returns the new path, or logs and returns null on IOException. The finally block closes
     * both streams quietly, which also covers a failure partway through the copy.
     */
    private String preProcessOfVideoFile(String uncompressedVideoFilePath) {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            inputStream = new FileInputStream(uncompressedVideoFilePath);
            String fileSuffix = uncompressedVideoFilePath.substring(uncompressedVideoFilePath.lastIndexOf(".") + 1);
            String preprocessedFilePath = PictureUtils.getSaveEditThumbnailDir(FrameSelectActivityV2.this) + File.separator
                    + String.format("%d.%s", System.currentTimeMillis(), fileSuffix);

            fileOutputStream = new FileOutputStream(preprocessedFilePath);
            byte[] buffer = new byte[1024 * 4];

            int readCount;
            while (-1 != (readCount = inputStream.read(buffer))){
                fileOutputStream.write(buffer, 0, readCount);
            }
            inputStream.close();
            fileOutputStream.close();
            return preprocessedFilePath;
        } catch (IOException e) {
            LogUtil.LogD("error happens when replace the white space in the name of video file:" + e.getMessage());
        } finally {
            PictureUtils.closeQuietly(inputStream);
            PictureUtils.closeQuietly(fileOutputStream);
        }
        return null;
    }

    /**
     * Turns FFmpeg progress lines into strip items: the number between frame= and fps= is taken as
     * the count of thumbnails written so far, and each index added since the last line becomes a
     * VideoInfo pointing at its expected file.
     */
    private FFmpegCommandExecuteListener fFmpegCommandExecuteListener = new FFmpegCommandExecuteListener() {
        @Override
        public void onExecSuccess(String message) {
            LogUtil.LogE("extract frames finish at:" + System.currentTimeMillis());
        }

        @Override
        public void onExecFail(String message) {
            LogUtil.LogE("extract frames fail:" + message);
        }

        @Override
        public void onExecProgress(String message) {
            /**
             frame=31 fps=31 q=32.0 size=     256kB time=00:00:01.24 bitrate=1665.3kbits/s speed=1.22x
             */
            LogUtil.LogE("extract frames progress:" + System.currentTimeMillis() + "++" + message);
            if (TextUtils.isEmpty(message)) return;
            // Lines lacking both markers, lines where fps= does not come after frame=, and text
            // between them other than digits are all ignored.
            if (!(message.contains("fps=") || message.contains("frame="))) return;

            int fpsIndex = message.indexOf("fps=");
            int prefixIndex = message.indexOf("frame=") + "frame=".length();

            if (fpsIndex <= prefixIndex) return;

            String regex = "[0-9]{1,}";
            Pattern pattern = Pattern.compile(regex);
            String indexOfFrameStr = message.substring(prefixIndex, fpsIndex).trim();

            if (TextUtils.isEmpty(indexOfFrameStr)) return;
            if(!pattern.matcher(indexOfFrameStr).matches()) return;

            int indexOFrame = Integer.valueOf(indexOfFrameStr);
            // Counts not above the last one seen add nothing, so repeated lines produce no
            // duplicates. Example: with the last index at 0, frame=31 adds indices 1 to 31.
            if (indexOFrame <= mIndexOfLastFetchedFrame) return;

            List<VideoInfo> infoListOfNewFrames = new LinkedList<>();
            for (int index = mIndexOfLastFetchedFrame + 1; index <= indexOFrame; ++index) {
                String prefix = PictureUtils.getSaveEditThumbnailDir(FrameSelectActivityV2.this)
                        + File.separator + mPhotoFilePrefix + "_";

                // Zero-pads to three digits: 7 gives _007, 42 gives _042, and 123 stays _123.
                String fileName = index < 10? prefix + "00" + index :
                        index < 100? prefix + "0" + index : prefix + index;

                fileName += ".jpg";

                LogUtil.LogE("file path for frame:" + fileName);

                VideoInfo info = new VideoInfo();
                info.setFilePath(fileName);
                infoListOfNewFrames.add(info);

                if (mVideoEditAdapter != null){
                    mVideoEditAdapter.addItemVideoInfo(info);
                }
            }
            // Recorded only after the loop, so the next line resumes from the following index.
            mIndexOfLastFetchedFrame = indexOFrame;
        }
    };
    /**
     * Highest frame index already added to the strip; starting at 0 makes the first expected file
     * _001.
     */
    private int mIndexOfLastFetchedFrame = 0;

    /**
     * Shows an overlay highlighting the strip with rounded corners over a background dimmed at
     * alpha 192 of 255; dismissing it records the guide event through getlog.
     */
    private void showGuideView(View view) {
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(view)
                .setAlpha(192)
                .setHighTargetCorner(40)
                .setHighTargetPadding(0)
                .setOverlayTarget(false)
                .setOutsideTouchable(false);
        builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {
            }

            @Override
            public void onDismiss() {
                getlog();
            }
        });
        builder.addComponent(new DownLeftComponent("在这里,拖动截图选框\n选择您喜欢的截图"));
        guide = builder.createGuide();
        guide.setShouldCheckLocInWindow(false);
        guide.show(this);
    }

    private Guide guide;
    @Override
    protected void onDestroy() {
        // Drops references and releases any player still held at this point.
        super.onDestroy();
        mExtractVideoInfoUtil = null;
        mVideoEditAdapter = null;
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * 上报“引导”埋点
     */
    private  void  getlog(){
        LogMessageList.LogList l =new LogMessageList.LogList();
        l.event_id="TAP_EVENT_ARVC_guide";
        // create_time is in whole seconds.
        l.create_time= (System.currentTimeMillis() / 1000);
        LogMessageList.addLogMessage(l, FrameSelectActivityV2.this);
    }
}
