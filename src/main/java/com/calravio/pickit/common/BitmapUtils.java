package com.calravio.pickit.common;

import android.content.Context;
import android.graphics.Bitmap;

public class BitmapUtils {
	/**
	 * Returns a mutable copy of the bitmap and recycles the original; a mutable bitmap is returned
	 * as it is.
	 */
	public static Bitmap convertToMutable(Context context, Bitmap bitmap) {
		if (bitmap.isMutable())
			return bitmap;
		Bitmap mutable = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		bitmap.recycle();
		return mutable;
	}
}
