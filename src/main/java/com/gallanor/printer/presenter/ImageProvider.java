/*
 * Loads the device's images from the media store on a background thread and hands them to a
 * listener on the UI thread. loadImageBucketList keeps a weak context and the listener, then
 * starts the task. doInBackground fills mImageItemList, newest-modified first, keeping only rows
 * whose path has a dot, whose file exists and whose sides are both at least 240 pixels.
 * onPostExecute then passes that same list object to the listener. An AsyncTask instance can run
 * only once, so each load needs a new instance from getInstance.
 */
package com.gallanor.printer.presenter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import com.gallanor.printer.model.ImageItem;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class ImageProvider extends AsyncTask<Object, Object, Integer> {
    private static final String PACKAGE_URL_SCHEME = "package:";
    private static ImageProvider mImageProvider;
    private List<ImageItem> mImageItemList = new ArrayList<>();
    private static final int REQUEST_READ_EXTERNAL_STORAGE_CODE = 1;
    private String[] accetablePhotoFileExt = {"jpg,png,jpeg"};
    private WeakReference<Context> mContext;
    private OnLoadedBucketListListener onLoadedBucketListListener;
    /**
     * Each call builds a new task and overwrites the static field, so every load starts from an
     * empty list.
     */
    public static ImageProvider getInstance() {
        mImageProvider = new ImageProvider();
        return mImageProvider;
    }

    public List<ImageItem> getImageItemList() {
        return mImageItemList;
    }

    /**
     * load the image list from local store in the background and hold it in local cache
     */
    public void loadImageBucketList(Context context, @Nullable OnLoadedBucketListListener listener) {
        mContext = new WeakReference<>(context);
        onLoadedBucketListListener = listener;
        // The context goes to doInBackground as its first argument; calling this twice on one
        // instance makes AsyncTask throw.
        execute(context);
    }

    /**
     * True only once at least one image has passed the filters, so an empty media store or one
     * with only small images still reads as not loaded.
     */
    public boolean hasLoadBucketList() {
        return mImageItemList.size() != 0;
    }

    /**
     * build the image list, get the image item information from DB
     * @param context
     */
    private void buildImageBucketList(Context context) {
        // Sorting by DATE_MODIFIED descending puts the most recently changed images first in the
        // list.
        String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " desc";
        String[] columns = new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.SIZE,
                MediaStore.Images.ImageColumns.WIDTH,
                MediaStore.Images.ImageColumns.HEIGHT,
        };

        ContentResolver resolver = context.getContentResolver();
        Cursor cursorBuckets = resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns,
                null,
                null,
                sortOrder);
        try {
        if (cursorBuckets.moveToFirst()) {
            // Indexes are resolved once, by position in the columns array, so this array and the
            // index lookups must stay in the same order.
            int id_index = cursorBuckets.getColumnIndexOrThrow(columns[0]);
            int dataIndex = cursorBuckets.getColumnIndexOrThrow(columns[1]);
            int BUCKET_id_index = cursorBuckets.getColumnIndexOrThrow(columns[2]);
            int BUCKET_name_index = cursorBuckets.getColumnIndexOrThrow(columns[3]);
            int size_index = cursorBuckets.getColumnIndexOrThrow(columns[4]);
            int width_index = cursorBuckets.getColumnIndexOrThrow(columns[5]);
            int height_index = cursorBuckets.getColumnIndexOrThrow(columns[6]);
            do {
                 String imageID = cursorBuckets.getString(id_index);
                 String imagePath = cursorBuckets.getString(dataIndex);
                 // ignore the file has no ext part
                 if (!imagePath.contains(".")) {
                     continue;
                 }
                 File bucketFile = new File(imagePath);
                 if (!bucketFile.exists()) {
                     continue;
                 }
                 String bucketID = cursorBuckets.getString(BUCKET_id_index);
                 String bucketName = cursorBuckets.getString(BUCKET_name_index);
                 long imageSize = cursorBuckets.getLong(size_index);
                 int imageWidth = cursorBuckets.getInt(width_index);
                 int imageHeight = cursorBuckets.getInt(height_index);
                 // skip images that are too small
                 if (imageWidth < 240 || imageHeight < 240) {
                     continue;
                 }
                 ImageItem imageItem = new ImageItem();
                 imageItem.setImageId(imageID);
                 imageItem.setImagePath(imagePath);
                 imageItem.setSize(imageSize);
                 imageItem.setWidth(imageWidth);
                 imageItem.setHeight(imageHeight);
                 mImageItemList.add(imageItem);
            }while (cursorBuckets.moveToNext());
        }
        } finally {
            // Closing in finally releases the cursor even when a column lookup throws.
            cursorBuckets.close();
        }
    }

    @Override
    protected Integer doInBackground(Object... objects) {
        Context context = (Context) objects[0];
        buildImageBucketList(context);
        return 0;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        // Runs on the UI thread; the listener receives the task's own list, not a copy.
        if (onLoadedBucketListListener !=null) {
            onLoadedBucketListListener.onLoaded(mImageItemList);
        }
    }

    public interface OnLoadedBucketListListener {
        void onLoaded(List<ImageItem> imageItems);
    }

}
