/*
 * Queries the media store for videos on a background thread and turns each row whose file exists
 * into a VideoInfo with path, MIME type, title, duration, creation time, size and thumbnail path.
 * loadVideos either answers at once from the cached list or starts the task. onPostExecute marks
 * the load finished, sorts by creation time and reports the list. clearListenterReference detaches
 * the caller, so a later onPostExecute skips both the sort and the callback.
 */
package com.gallanor.printer.presenter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.gallanor.printer.model.VideoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoLoader extends AsyncTask<Object, Object, Integer> {

    private static VideoLoader sInstance;
    private List<VideoInfo> mVideoList = new ArrayList<>();
    private boolean mLoadFinished = false;
    private OnLoadingFinishedtListener onLoadingFinishedListener;


    public static VideoLoader getInstance() {
        sInstance = new VideoLoader();
        return sInstance;
    }

    public VideoLoader(){

    }

    public void loadVideos(Context context, @Nullable OnLoadingFinishedtListener listener) {
        onLoadingFinishedListener = listener;
        // Three cases: cached entries are reported at once, a first request starts the task, and a
        // finished load that found nothing reports the empty list without querying again.
        if(mVideoList.size() > 0) {
            onLoadingFinishedListener.onLoaded(mVideoList);
        }else if(!mLoadFinished) {
            this.execute(context);
        } else {
            onLoadingFinishedListener.onLoaded(mVideoList);
        }
    }

    /**
     * Titles order the query, but the list the listener sees is re-sorted by creation time in
     * onPostExecute.
     */
    private void _loadVideos(Context context) {

        String sortOrder = MediaStore.Video.Media.TITLE;
        String[] videoColumns = new String[] {
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATE_ADDED,
        };

        String[] videoThumbColumns = new String[] {
                MediaStore.Video.Thumbnails.DATA,
                MediaStore.Video.Thumbnails.VIDEO_ID,
        };

        ContentResolver resolver = context.getContentResolver();
        Cursor cursorVideos = resolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                videoColumns,
                null,
                null,
                sortOrder);

        // ContentResolver.query can return null; the list then stays empty, and onPostExecute
        // still reports it.
        if (cursorVideos == null) {
            return;
        }

        try {
        if (cursorVideos.moveToFirst()) {
            // continue inside this do-while goes to moveToNext, so rows with no usable path or
            // missing files are skipped without stopping the loop.
            do {
                VideoInfo info = new VideoInfo();
                String path = cursorVideos.getString(cursorVideos.getColumnIndex(videoColumns[0]));
                if (TextUtils.isEmpty(path)) {
                    continue;
                }
                //remove leading file://
                Uri fileUri = Uri.parse(path);
                // For a file-scheme value getPath keeps only the path part; a plain absolute path
                // comes back unchanged.
                path = fileUri.getPath();
                if (TextUtils.isEmpty(path)) {
                    continue;
                }
                File bucketFile = new File(path);
                if (!bucketFile.exists()) {
                    continue;
                }
                Long videoID = cursorVideos.getLong(cursorVideos.getColumnIndexOrThrow(videoColumns[1]));
                info.setFilePath(path);
                info.setMimeType(cursorVideos.getString(cursorVideos.getColumnIndexOrThrow(videoColumns[3])));
                info.setTitle(cursorVideos.getString(cursorVideos.getColumnIndexOrThrow(videoColumns[2])));
                info.setDuration(cursorVideos.getInt(cursorVideos.getColumnIndexOrThrow(videoColumns[4])));
                info.setCrearedOn(cursorVideos.getLong(cursorVideos.getColumnIndexOrThrow(videoColumns[6])));
                info.setSize(cursorVideos.getLong(cursorVideos.getColumnIndexOrThrow(videoColumns[5])));
                // One thumbnail query per video, matched on the numeric id.
                String selection = MediaStore.Video.Thumbnails.VIDEO_ID + "=" + videoID;
                Cursor thumbsCursor = context.getContentResolver().query(
                        MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                        videoThumbColumns,
                        selection,
                        null, null);
                // A null thumbnail cursor drops the whole video from the list, while a cursor with
                // no rows keeps the video with no thumbnail set.
                if (thumbsCursor == null) {
                    continue;
                }
                if (thumbsCursor.moveToFirst()) {
                    String thumbPath = thumbsCursor.getString(thumbsCursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA));
                    Log.d("Cinnamon", "file path of  thumb for video:" + path + " is :" + thumbPath);
                    info.setThumb(thumbPath);
                }
                thumbsCursor.close();
                mVideoList.add(info);
            } while (cursorVideos.moveToNext());
        }
        } finally {
            cursorVideos.close();
        }
    }

    @Override
    protected Integer doInBackground(Object... objects) {
        Context context = (Context) objects[0];
        _loadVideos(context);
        return 0;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        mLoadFinished = true;
        if (onLoadingFinishedListener != null) {
            // compare returns a minus b, so the order is ascending by creation time; for values
            // 100 and 250 it yields -150 and the 100 entry comes first.
            Collections.sort(mVideoList, new VideoComparator());
            onLoadingFinishedListener.onLoaded(mVideoList);
        }
    }

    /**
     * After this, a load that is still running finishes without calling anyone.
     */
    public void clearListenterReference() {
        onLoadingFinishedListener = null;
    }

    public interface OnLoadingFinishedtListener {
        void onLoaded(List<VideoInfo> videoInfoList);
    }

    class VideoComparator implements Comparator<VideoInfo> {
        @Override
        public int compare(VideoInfo a, VideoInfo b) {
            return (int)(a.getCrearedOn() - b.getCrearedOn());
        }
    }
}
