/*
 * Lets the user pick one frame from a trimmed range of a video and passes that frame on to the
 * photo preview screen. onCreate reads the file paths and the start and end positions from the
 * intent. initData then sets the range length, initPlay loads and sizes the VideoView, and
 * initEditVideo starts a worker whose messages reach the horizontal thumbnail strip through
 * mUIHandler. Dragging across the strip moves the indicator and maps its x offset to a time in the
 * range, which is kept in mCurrentPosition and shown by seeking the video. The menu button saves
 * the frame at that time as a JPEG and opens the preview with its path and an orientation flag.
 */
package com.gallanor.xprint.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.blog.www.guideview.Guide;
import com.blog.www.guideview.GuideBuilder;
import com.gallanor.printer.model.VideoInfo;
import com.gallanor.printer.util.ExtractFrameWorker;
import com.gallanor.printer.util.ExtractVideoInfoUtil;
import com.gallanor.printer.util.PictureUtils;
import com.gallanor.xprint.R;
import com.gallanor.xprint.utils.LogUtil;
import com.gallanor.xprint.widget.LoadingDialog;
import com.gallanor.xprint.widget.component.DownLeftComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FrameSelectActvitiy extends BaseView {


    /**
     * Horizontal strip of thumbnails filled by mVideoEditAdapter; touches on it drive the frame
     * selection.
     */
    @BindView(R.id.select_frame_scroller)
    public RecyclerView mFramesRecyclerView;

    /**
     * Moved along the strip by changing its left margin; its layout params are cast to
     * FrameLayout.LayoutParams, so its parent must be a FrameLayout.
     */
    @BindView(R.id.select_frame_selecting_indicator)
    public ImageView mSelectedIndicator;

    //it plays the video and shows the frame selected by the user
    @BindView(R.id.select_frame_video_view)
    public VideoView mVideoView;


    /**
     * Created in onCreate only after the file check passes; the handler drops messages while it is
     * still null.
     */
    private VideoEditAdapter mVideoEditAdapter;

    // The path of uncompressed video file, it is used to extract the frame user selected
    private String mUncompressedVideoFilePath;
    //the path of compressed video file
    private String mCompressedVideoPath;

    public static final String TAG = "PhotoPreviewFragment";


    /**
     * Starts at mStartPosition and changes on every move or up event; saveSelectedFrame extracts
     * at this time, not at the VideoView's reported position.
     */
    private long mCurrentPosition = 0;//the position of mVideoView currently being played
    //the start position of the selectable range
    private long mStartPosition;
    //the end position of the selectable range
    private long mFinishPosition;


    // for edit video
    private Handler mUIHandler;
    /**
     * Started by initEditVideo with mUIHandler, whose what-0 messages carry thumbnails for the
     * strip.
     */
    private ExtractFrameWorker mExtractFrameWorkThread;


    /**
     * Length of the selectable range (mFinishPosition minus mStartPosition), set in initData and
     * used to scale touch offsets to times.
     */
    private Long mDurationOfVideoInMs;


    /**
     * To extract the frame which can be set as the preview photo of this video
     */
    private ExtractVideoInfoUtil mExtractVideoInfoUtil;
    //the path of photo file selected by the user
    private String mFilePathForSelectedFrame;

    /**
     * X of the previous touch event, updated on every event the strip receives.
     */
    private float mLastTouchX;
    private final int TOUCH_MODE_MOVE = 1;
    private final int TOUCH_MODE_NONE = 2;

    private LoadingDialog loadingDialog;

    /**
     * The handler is built in the constructor so it already exists when initEditVideo hands it to
     * the worker.
     */
    public FrameSelectActvitiy() {

        mUIHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message code 0 carries one VideoInfo in obj, which is appended to the strip;
                // messages that arrive before the adapter exists are ignored.
                if (msg.what == 0 && mVideoEditAdapter != null) {
                    VideoInfo videoInfo = (VideoInfo) msg.obj;
                    mVideoEditAdapter.addItemVideoInfo(videoInfo);
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_frame);

        // Must run before any bound field is used; it fills the three @BindView fields from the
        // layout just set.
        ButterKnife.bind(this);

        ((TextView) findViewById(R.id.tittle_bar_tittle)).setText("选择视频帧");
        ((TextView) findViewById(R.id.tittle_bar_subscription)).setText("3/4");
        mUncompressedVideoFilePath = getIntent().getStringExtra("UNCOMPRESSED_VIDEO_FILE_PATH");

        mCompressedVideoPath = getIntent().getStringExtra("COMPRESSED_VIDEO_FILE_PATH");


        // Both default to -1 when the extra is absent, which gives a range length of 0 in
        // initData.
        mStartPosition = getIntent().getLongExtra("START_FRAME_POSITION", -1);
        mFinishPosition = getIntent().getLongExtra("END_FRAME_POSITION", -1);
        // Selection begins at the start of the range, so saving without dragging takes the first
        // frame of the range.
        mCurrentPosition = mStartPosition;

        // A missing source ends the activity at once; the return stops the rest of onCreate from
        // building views for a finishing activity.
        if (!new File(mUncompressedVideoFilePath).exists()) {
            showToast("视频文件不存在", Toast.LENGTH_LONG);
            finish();
            return;
        }

        mExtractVideoInfoUtil = new ExtractVideoInfoUtil(mUncompressedVideoFilePath);
        int extractH = getResources().getDimensionPixelSize(R.dimen.edit_video_trimmer_innner_frame_height);
        int extractW = getResources().getDimensionPixelSize(R.dimen.frame_select_indicator_width);
        // Thumbnail cells use the indicator width and the trimmer frame height, so one cell lines
        // up with the indicator.
        mVideoEditAdapter = new VideoEditAdapter(this, extractW, extractH);


        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mFramesRecyclerView.setLayoutManager(llm);
        mFramesRecyclerView.setAdapter(mVideoEditAdapter);
        mFramesRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int dx = (int) (event.getX() - mLastTouchX);
                mLastTouchX = event.getX();
                boolean ret = false;
                // Down is only claimed so that the move and up events that follow reach this
                // listener; those place the indicator.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ret = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:


                        int screenWidth = getResources().getDisplayMetrics().widthPixels;
                        ret = true;
                        // Uses the absolute touch x within the strip, so the indicator jumps to
                        // the finger rather than following the drag distance.
                        int position = (int) event.getX();


                        // Keeps the indicator fully on screen: for a 1080 px screen and a 60 px
                        // indicator, x 1100 becomes 1020 and x -5 becomes 0.
                        position = Math.max(0, Math.min(position, screenWidth - mSelectedIndicator.getWidth()));

                        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) mSelectedIndicator.getLayoutParams();
                        flp.leftMargin = position;
                        mSelectedIndicator.setLayoutParams(flp);


                        // Maps the offset linearly onto the range. With start 2000 ms, a 6000 ms
                        // range, a 1000 px strip and offset 250, the time is 2000 + 6000 * 250 /
                        // 1000 = 3500 ms. The multiplication happens in long before the division,
                        // so the fraction is not lost to integer division.
                        mCurrentPosition = mStartPosition + mDurationOfVideoInMs * position / mFramesRecyclerView.getWidth();
                        mVideoView.seekTo((int) mCurrentPosition);
                        break;
                }
                // True for down, move and up consumes the event, so the strip does not also handle
                // those touches itself.
                return ret;
            }
        });


        findViewById(R.id.tittle_bar_back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.tittle_bar_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToPhotoEditPage();
            }
        });

        // Order matters: initData sets the range length that the touch mapping divides by,
        // initPlay reads sizes from mExtractVideoInfoUtil, and initEditVideo then starts thumbnail
        // extraction.
        initData();
        initPlay();
        initEditVideo();

        // The guide appears once per install: the flag is written after the first display and
        // checked on every later create.
        final SharedPreferences sp = getSharedPreferences("Gallanor", MODE_PRIVATE);
        boolean isShowed = sp.getBoolean("GLIDE_FRAME_SELECT", false);

        if(!isShowed) {
            // Posting defers the guide until after the strip has been laid out, so the highlight
            // has a position and size to use.
            mFramesRecyclerView.post(new Runnable() {
                @Override
                public void run() {

                    showGuideView(mFramesRecyclerView);
                    sp.edit().putBoolean("GLIDE_FRAME_SELECT", true).apply();
                }
            });
        }

    }


    /**
     * The frame is saved first so that the path put into the intent already points at a written
     * file.
     */
    private void switchToPhotoEditPage() {
        saveSelectedFrame();
        Intent intent = new Intent(this, PhotoPreviewActivity.class);
        intent.putExtra("UNCOMPRESSED_VIDEO_FILE_PATH", mUncompressedVideoFilePath);
        intent.putExtra("PHOTO_FILE_PATH", mFilePathForSelectedFrame);
        intent.putExtra("COMPRESSED_VIDEO_FILE_PATH", mCompressedVideoPath);
        int degree = mExtractVideoInfoUtil.getVideoDegree();
        int videoWidth = mExtractVideoInfoUtil.getVideoWidth();
        int videoHeight = mExtractVideoInfoUtil.getVideoHeight();
        // Portrait means taller with a 0 or 180 degree rotation, or wider with a 90 or 270 degree
        // rotation. For example, 1920x1080 at 90 gives true.
        intent.putExtra("IS_PORTRAIT_VIDEO", (videoHeight > videoWidth && (degree == 0 || degree == 180)) || (videoHeight < videoWidth && (degree == 90 || degree == 270)) ? true : false);
        startActivity(intent);


    }

    /**
     * Copy the video file into the thumbnail directory under a timestamp-based name.
     * Returns the path of the copy, or null if copying failed.
     */

    private String preProcessOfVideoFile() {
        String outputFilePath = null;
        InputStream is = null;
        try {
            is = new FileInputStream(mUncompressedVideoFilePath);
            // The extension is whatever follows the last dot; with no dot, lastIndexOf gives -1
            // and substring(0) returns the whole path.
            String filePostFix = mUncompressedVideoFilePath.substring(mUncompressedVideoFilePath.lastIndexOf(".") + 1);
            // Names the copy by the current milliseconds plus the source extension, so a source
            // ending in .mp4 gives a file such as <millis>.mp4 in the thumbnail directory.
            outputFilePath = PictureUtils.getSaveEditThumbnailDir(this) + File.separator + String.format("%d.%s", System.currentTimeMillis(), filePostFix);
            FileOutputStream os = new FileOutputStream(outputFilePath);
            byte[] buffer = new byte[4096];
            int bytesRead;
            // Copies in 4096-byte chunks until read returns -1 at the end of the file.
            while (-1 != (bytesRead = is.read(buffer))) {
                os.write(buffer, 0, bytesRead);
            }

            is.close();
            os.close();
            return outputFilePath;

        } catch (IOException e) {
            LogUtil.LogD("error happens when replace the white space in the name of video file:" + e.getMessage());
            return null;
        }
    }

    /**
     * Extracts the frame at mCurrentPosition, writes it as a JPEG named by the current
     * milliseconds into the thumbnail directory, and records the full path for
     * switchToPhotoEditPage.
     */
    private void saveSelectedFrame() {
        String tmpFileName = System.currentTimeMillis() + ".jpg";
        LogUtil.LogD("video current position:" + mVideoView.getCurrentPosition() + " and mCurrentPosition:" + mCurrentPosition);
        mFilePathForSelectedFrame = PictureUtils.getSaveEditThumbnailDir(this)
                + File.separator + tmpFileName;
        // Uses the stored selection time rather than the VideoView position logged above.
        Bitmap bitmap = mExtractVideoInfoUtil.extractFrame(mCurrentPosition, 0);
        PictureUtils.saveImageToSDForEdit(bitmap, PictureUtils.getSaveEditThumbnailDir(this), tmpFileName);
        // Recycling frees the pixel memory once the image is written, so the bitmap must not be
        // used after this line.
        bitmap.recycle();


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initData() {

        if (!new File(mUncompressedVideoFilePath).exists()) {
            throw new RuntimeException("视频文件不存在");
        }

        mExtractVideoInfoUtil = new ExtractVideoInfoUtil(mUncompressedVideoFilePath);
        // For start 2000 ms and end 8000 ms this gives 6000 ms.
        mDurationOfVideoInMs = mFinishPosition - mStartPosition;
    }

    private void initPlay() {
        // Seeks to the range start before preparation; the prepared listener seeks again to the
        // current selection.
        mVideoView.setVideoPath(mUncompressedVideoFilePath);
        mVideoView.seekTo((int) mStartPosition);

        mVideoView.setOnPreparedListener((new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // scale the mVideoView when necessary
                int videoWidth = mExtractVideoInfoUtil.getVideoWidth();
                int videoHeight = mExtractVideoInfoUtil.getVideoHeight();

                int degree = mExtractVideoInfoUtil.getVideoDegree();
                LogUtil.LogD("video orientaion degree:" + degree);
                LogUtil.LogD("from mediaPlayer frame height:" + videoHeight + " frame width" + videoWidth);
                LogUtil.LogD("from extractor frame height:" + mExtractVideoInfoUtil.getVideoHeight() + " frame width:" + mExtractVideoInfoUtil.getVideoWidth());
                float videoAspectRatio = videoWidth / (float) videoHeight;

                //the maximum height and width to make adjustment
                int screenWidth;
                int screenHeight;
                DisplayMetrics dm = getResources().getDisplayMetrics();
                screenHeight = dm.heightPixels;
                screenWidth = dm.widthPixels;

                //the height, width of zone on the screen where the video is played
                int maxAvailableVideoZoneHeight;
                int maxAvailableVideoZoneWidth;

                int tittleBarHeight = getResources().getDimensionPixelSize(R.dimen.tittle_bar_tottal_height);
                int editZoneHeight = getResources().getDimensionPixelSize(R.dimen.edit_video_bg_height);
                // Height left after the title bar and the edit area, capped at the video's own
                // height.
                maxAvailableVideoZoneHeight = Math.min(screenHeight - tittleBarHeight - editZoneHeight, videoHeight);

                int availableMargin = getResources().getDimensionPixelSize(R.dimen.edit_video_video_view_margin_left) * 2;
                maxAvailableVideoZoneWidth = screenWidth - availableMargin;


                // Unlike the zone height, this is not capped by the video size; every branch below
                // sizes the view from it or from the screen width.
                int windowMaxHeight = screenHeight - tittleBarHeight - editZoneHeight;//the height of view for edit video
                int windowMaxWidth = screenWidth;


                LogUtil.LogD("maxAvailableVideoZoneHeight:" + maxAvailableVideoZoneHeight + " maxAvailableVideoZoneWidth:" + maxAvailableVideoZoneWidth);

                //exchange the height and width when the video is rotated
                if (degree == 90 || degree == 270) {
                    int tmp = videoHeight;
                    videoHeight = videoWidth;
                    videoWidth = tmp;
                }

                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mVideoView.getLayoutParams();

                // All four branches size the view the same way: a taller video fills
                // windowMaxHeight and its width follows the aspect ratio, otherwise it fills the
                // screen width. A displayed 1080x1920 video with windowMaxHeight 1200 gets a view
                // 1200 * 1080 / 1920 = 675 wide and 1200 tall.
                if (videoHeight <= maxAvailableVideoZoneHeight && videoWidth <= maxAvailableVideoZoneWidth) {
                    float heightScaleRatio = maxAvailableVideoZoneHeight / (float) videoHeight;
                    float widthScaleRatio = maxAvailableVideoZoneWidth / (float) videoWidth;

                    float scaleRatio = Math.min(heightScaleRatio, widthScaleRatio);

                    if (videoHeight > videoWidth) {
                        lp.height = windowMaxHeight;
                        lp.width = windowMaxHeight * videoWidth / videoHeight;
                    } else {
                        lp.width = windowMaxWidth;
                        lp.height = windowMaxWidth * videoHeight / videoWidth;
                    }
                } else if (videoHeight <= maxAvailableVideoZoneHeight && videoWidth > maxAvailableVideoZoneWidth) {

                    if (videoHeight > videoWidth) {
                        lp.height = windowMaxHeight;
                        lp.width = windowMaxHeight * videoWidth / videoHeight;
                    } else {
                        lp.width = windowMaxWidth;
                        lp.height = windowMaxWidth * videoHeight / videoWidth;
                    }

                } else if (videoHeight > maxAvailableVideoZoneHeight && videoWidth <= maxAvailableVideoZoneWidth) {

                    if (videoHeight > videoWidth) {
                        lp.height = windowMaxHeight;
                        lp.width = windowMaxHeight * videoWidth / videoHeight;
                    } else {
                        lp.width = windowMaxWidth;
                        lp.height = windowMaxWidth * videoHeight / videoWidth;
                    }
                } else {
                    float heightScaleRatio = videoHeight / (float) maxAvailableVideoZoneHeight;
                    float widthScaleRatio = videoWidth / (float) maxAvailableVideoZoneWidth;
                    float scaleRatio = Math.max(heightScaleRatio, widthScaleRatio);

                    if (videoHeight > videoWidth) {
                        lp.height = windowMaxHeight;
                        lp.width = windowMaxHeight * videoWidth / videoHeight;
                    } else {
                        lp.width = windowMaxWidth;
                        lp.height = windowMaxWidth * videoHeight / videoWidth;
                    }
                }

                LogUtil.LogD("final width:" + lp.width + " final height:" + lp.height);
                // The gravity field comes from LinearLayout.LayoutParams, matching the cast above.
                lp.gravity = Gravity.CENTER;
                mVideoView.setLayoutParams(lp);
                // Start, seek, then pause leaves the view still on the selected frame instead of
                // playing.
                mVideoView.start();
                mVideoView.seekTo((int) mCurrentPosition);
                mVideoView.pause();

            }
        }));

        // Requests playback right away; once prepared, the listener above pauses on the selected
        // frame.
        mVideoView.start();

    }

    private void initEditVideo() {
        int frameWidth = getResources().getDimensionPixelSize(R.dimen.frame_select_indicator_width);
        int frameHeight = getResources().getDimensionPixelSize(R.dimen.edit_video_trimmer_innner_frame_height);

        int marginLeft = getResources().getDimensionPixelSize(R.dimen.frame_select_photo_group_margin_left);
        int marginRight = getResources().getDimensionPixelSize(R.dimen.frame_select_photo_group_margin_right);

        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Enough thumbnails to cover the strip width, rounded up: a 1080 px screen with 30 px
        // margins on each side and 100 px frames gives ceil(1020 / 100) = 11.
        int thumbnailsCount = (int) Math.ceil((screenWidth - marginLeft - marginRight) * 1.0f / frameWidth);

        // Passes the range, the thumbnail count and mUIHandler to the worker; its what-0 messages
        // fill the strip through the adapter.
        mExtractFrameWorkThread = new ExtractFrameWorker(frameWidth, frameHeight, mUIHandler,
                mUncompressedVideoFilePath, PictureUtils.getSaveEditThumbnailDir(this),
                mStartPosition, mFinishPosition,
                thumbnailsCount,
                0);
        mExtractFrameWorkThread.startExtractFrame();
    }


    /**
     * show guide view
     * @param view the view to highlight
     */
    private Guide guide;
    /**
     * Dims everything except the target at overlay alpha 192 of 255, with corners of radius 40
     * around the highlight and one text component attached.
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
            }
        });
        builder.addComponent(new DownLeftComponent("在这里,拖动截图选框\n选择您喜欢的截图"));
        guide = builder.createGuide();
        guide.setShouldCheckLocInWindow(false);
        guide.show(this);
    }
}
