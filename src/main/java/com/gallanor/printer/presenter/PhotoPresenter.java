package com.gallanor.printer.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.gallanor.printer.model.ImageItem;

import java.util.LinkedList;
import java.util.List;

/**
 * Singleton that keeps the context passed on the first getInstance call.
 */
public class PhotoPresenter {
    public static PhotoPresenter instance = null;

    private Context mContext;
    private LoadBucketListener mLoadListener;
    private List<ImageItem> imageLists;
    private final int MSG_LOAD_ALBUM_FINISHED = 1;

    public static final String INTENT_PHOTOPREVIEW = "PRINT_PHOTO_REVIEW";

    public static final String EXTRA_PHOTO_FILE_PATH = "PHOTO_FILE_PATH";
    //extras for print AR photo
    public static final String ACTION_PRINT_AR_PHOTO = "com.gallanor.printer.view.PRINT_AR_PHOTO";
    //if the frame comes from an AR video frame
    public static final String EXTRA_ENTER_AS_VIDEO_FRAME = "EnterAsVideoFrame";
    public static final String EXTRA_CURRENT_FRAME_POSITION = "CURRENT_FRAME_POSITION";
    public static final String EXTRA_UNCOMPRESSED_AR_VIDEO_FILE_PATH = "UNCOMPRESSED_VIDEO_FILE_PATH";
    public static final String EXTRA_COMPRESSED_AR_VIDEO_FILE_PATH = "COMPRESSED_VIDEO_FILE_PATH";
    public static final String EXTRA_START_FRAME_POSITION = "START_FRAME_POSITION";
    public static final String EXTRA_END_FRAME_POSITION = "END_FRAME_POSITION";
    //when the frame was grabbed from an AR video, we will need its size of utilities
    public static final String EXTRA_VIDEO_WIDTH = "VIDEO_WIDTH";
    public static final String EXTRA_VIDEO_HEIGHT = "VIDEO_HEIGHT";
    //when grabbed frames, maybe it's only part of the original video, we need to inform the core
    //whether this is a portrait one
    public static final String EXTRA_IS_VIDEO_PORTRAINT = "IS_PORTRAIT_VIDEO";

    /**
     * The no-argument Handler binds to the looper of the thread that creates the presenter, so the
     * finished callback is delivered on that thread.
     */
    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (MSG_LOAD_ALBUM_FINISHED == msg.what) {
                if (mLoadListener != null) {
                    mLoadListener.onLoadBucketFinished(imageLists);
                }
            }
        }
    };

    private PhotoPresenter() {
    }

    /**
     * Starts a fresh load; results arrive only through the listener and the return value is always
     * null.
     */
    public List<ImageItem> getImageList(@Nullable LoadBucketListener listener) {
        if (imageLists != null) {
            // Cleared before reloading so the previous results are not shown while the new load
            // runs.
            imageLists.clear();
        }
        mLoadListener = listener;
        loadImage();

        return null;
    }

    /**
     * Later calls ignore their context argument and return the first instance.
     */
    public static PhotoPresenter getInstance(Context context){
        if (instance == null) {
            synchronized (PhotoPresenter.class) {
                instance = new PhotoPresenter();
                instance.mContext = context;
            }
        }
        return instance;
    }

    private void loadImage() {
        // A new ImageProvider is needed per call because each AsyncTask runs only once.
        ImageProvider.getInstance().loadImageBucketList(mContext, new ImageProvider.OnLoadedBucketListListener() {
            @Override
            public void onLoaded(List<ImageItem> imageItems) {
                synchronized (PhotoPresenter.class) {
                    if (imageLists == null) {
                        imageLists = new LinkedList<>();
                    }
                    // Copies the items into the presenter's own list.
                    imageLists.clear();
                    imageLists.addAll(imageItems);
                    // The callback is routed through loadHandler rather than called directly.
                    loadHandler.sendEmptyMessage(MSG_LOAD_ALBUM_FINISHED);
                    Log.d("PhotoPresenter", "Load Album finished");
                }
            }
        });
    }

    public interface LoadBucketListener{
        void onLoadBucketFinished(List<ImageItem> imageItems);
    }
}
