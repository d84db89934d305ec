// Stand-in for gpuimage 1.x's GPUImage. gpuimage renders through OpenGL ES, which a desktop JVM
// does not have, so this renderer is plain: "applying" a filter yields a copy of the image.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

public class GPUImage {
    private GPUImageFilter mFilter;
    private Bitmap mCurrentBitmap;

    public interface ResponseListener<T> {
        void response(T item);
    }

    public GPUImage(Context context) {
        mFilter = new GPUImageFilter();
    }

    public void setImage(Bitmap bitmap) {
        mCurrentBitmap = bitmap;
    }

    public void setFilter(GPUImageFilter filter) {
        mFilter = filter;
    }

    public void deleteImage() {
        mCurrentBitmap = null;
    }

    public Bitmap getBitmapWithFilterApplied() {
        return render(mCurrentBitmap);
    }

    /** Renders the bitmap with each filter in turn, handing each result to the listener before returning. */
    public static void getBitmapForMultipleFilters(Bitmap bitmap, List<GPUImageFilter> filters,
                                                   ResponseListener<Bitmap> listener) {
        for (GPUImageFilter filter : filters) {
            listener.response(render(bitmap));
        }
    }

    private static Bitmap render(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
