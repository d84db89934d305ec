/*
 * Reads every video row the MediaStore external video provider returns and copies its path, MIME
 * type, title, duration, date added and size into a list of VideoInfo objects. The single shared
 * instance keeps the Context from the call that created it; later getInstance calls return that
 * instance and do not store their own context.
 */
package com.gallanor.printer.presenter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.gallanor.printer.model.VideoInfo;

import java.util.ArrayList;
import java.util.List;

public class VideoPresenter {
    /**
     * Created lazily by getInstance; null until the first call.
     */
    public static VideoPresenter instance;
    private Context mContext;

    public static VideoPresenter getInstance(Context context) {
        if (instance == null) {
            synchronized (VideoPresenter.class) {
                instance = new VideoPresenter();
                instance.mContext = context;
            }
        }
        return instance;
    }

    private VideoPresenter() {
    }

    /**
     * Builds a new list on each call, so callers get a snapshot of the provider at query time; a
     * provider with no rows gives an empty list.
     */
    public List<VideoInfo> getAllVideos() {
        List<VideoInfo> vList = new ArrayList<VideoInfo>();
        String[] mediaColumns = {//files
                MediaStore.Video.Media.DATA,//地址=file path+file name
                MediaStore.Video.Media._ID,//id
                MediaStore.Video.Media.TITLE,//title

                MediaStore.Video.Media.MIME_TYPE,//文件类型
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATE_ADDED,
        };
        // No selection, arguments or sort order, so all external video rows come back in the
        // provider's default order.
        Cursor cursor = mContext
                .getContentResolver()
                .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        mediaColumns,
                        null,
                        null,
                        null);

        if (cursor.moveToFirst()) {
            do {
                VideoInfo info = new VideoInfo();
                String data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));// 返回文件的绝对路径
                info.setFilePath(data);
                info.setMimeType(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)));
                info.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)));
                // MediaStore reports duration in milliseconds; it is read here as an int.
                info.setDuration(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)));
                // DATE_ADDED is seconds since the epoch, kept as a long.
                info.setCrearedOn(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)));
                info.setSize(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)));
                cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDither = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                vList.add(info);
            } while (cursor.moveToNext());
        }
        // Closed after the loop so the provider's resources are released once all rows are copied.
        cursor.close();
        return vList;
    }


}
