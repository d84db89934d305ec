/*
 * Decides whether an image file should be treated as portrait. It checks the EXIF orientation tag
 * first. When the tag does not imply a quarter turn, it decodes only the pixel dimensions, without
 * loading the bitmap.
 */
package com.calravio.pickit.common;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
	/**
	 * By default, square images are reported as not portrait.
	 */
	public static boolean isPortraitImage(Context context, String imagePath) {
		return isPortraitImage(context, imagePath, false);
	}
	
	public static boolean isPortraitImage(Context context, String imagePath, boolean returnPortraitIfSquare) {
		boolean isPortrait = false;
		try {
			ExifInterface exif = new ExifInterface(imagePath);
			String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			// A missing orientation tag counts as undefined, so the dimensions are checked.
			int orientationNum = orientation == null ? ExifInterface.ORIENTATION_UNDEFINED : Integer.parseInt(orientation);
			// EXIF values 5 to 8 store the image turned a quarter turn. Those images count as
			// portrait without reading their dimensions.
			if (orientationNum > 4) {
				isPortrait = true;
			}
			if (orientationNum <= 4) {
				InputStream in;
				try {
					in = context.getContentResolver().openInputStream(Uri.fromFile(new File(imagePath)));
					// Decode image size
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(in, new Rect(), options);
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// A size of -1 means the header could not be decoded. isPortrait is still
					// false at this point, so false is returned.
					if (options.outWidth == -1 || options.outHeight == -1) {
						return isPortrait;
					}
					if (options.outWidth == options.outHeight) 
					{
						return returnPortraitIfSquare;
					}
					else if (options.outWidth < options.outHeight) {
						isPortrait = true;
					}
				} catch (FileNotFoundException e) {
					isPortrait = true;
					e.printStackTrace();
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return isPortrait;
	}

}
