/*
 * Decodes large image files into bitmaps while keeping memory use down. openImage retries the
 * decode with a growing sample size after each out-of-memory error. getResizedBitmap first reads
 * the image bounds, then decodes with a power-of-two sample size chosen near a target dimension,
 * and caps the result at 2048 pixels. getScaledAndRotatedBitmap reads the EXIF orientation and
 * loads the pixels, downsampled or at full size. It then draws them scaled and turned into a new
 * bitmap that covers the target size.
 */
package com.calravio.pickit.common;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class LargeImageOpener {
	/**
	 * This is the upper bound on the inSampleSize values that openImage tries.
	 */
	private int maxSampleSize = 16;   

	public LargeImageOpener(Context context) {
	}

	public int getMaxSampleSize() {
		return maxSampleSize;
	}

	public void setMaxSampleSize(int maxSampleSize) {
		this.maxSampleSize = maxSampleSize;
	}

	/**
	 * Starts at sample size 2 and adds 1 after each OutOfMemoryError, up to maxSampleSize. With
	 * the default of 16, that is at most 15 attempts, at sizes 2 to 16. If every attempt runs out
	 * of memory, bitmap stays null. Any other exception returns null at once.
	 */
	public Bitmap openImage(Uri uri) {
		Bitmap bitmap = null;
		boolean oomOccurred = true;
		int inSampleSize = 2;
		while (oomOccurred && inSampleSize <= maxSampleSize) {
			try {
				oomOccurred = false;
				bitmap = openSampledImage(uri, inSampleSize);
			} catch (OutOfMemoryError e) {
				oomOccurred = true;
				inSampleSize++;
			} catch (Exception e) {
				return null;
			}
		}

		return bitmap;
	}

	private Bitmap openSampledImage(Uri uri, int inSampleSize)
			throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		return openImageWithOptions(uri, options);
	}

	private Bitmap openImageWithOptions(Uri uri, BitmapFactory.Options options)
			throws Exception {
		return BitmapFactory.decodeFile(uri.getPath(), options);
	}

	public static Bitmap getResizedBitmap(Context context, File imageFile, int minDimension) {
		return getResizedBitmap(context, Uri.fromFile(imageFile), minDimension);
	}
	
	
	/**
	 * The content resolver is tried first. A raw file path is the fallback, and null is returned
	 * if neither can be opened.
	 */
	public static Bitmap getResizedBitmap(Context context, Uri imageURI, int minDimension) {
		InputStream in;
		try {
			in = context.getContentResolver().openInputStream(imageURI);
		} catch (Exception e) {
			try {
				in = new FileInputStream(imageURI.getPath());
			} catch (FileNotFoundException e1) {
				return null;
			}
		} 

		// Decode image size
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeStream(in, new Rect(), options);

		// A size of -1 means the header could not be decoded.
		if (options.outWidth == -1 || options.outHeight == -1) {
			try {
				in.close();
			} catch (Exception e) {
			}
			return null;
		}
		
		// The bounds decode has consumed the stream, so the stream is closed and reopened for the
		// pixel decode, with the same fallback.
		try {
			in.close();
			in = context.getContentResolver().openInputStream(imageURI);
		} catch (Exception e) {
			try {
				in = new FileInputStream(imageURI.getPath());
			} catch (FileNotFoundException e1) {
				return null;
			}
		}		

		// Rescale Image if required
		Rect rect = new Rect();
		BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
		int sampleSize = 1;
		// The sample size is 2 raised to round(log2(longest side / minDimension)). Example: a
		// 4000x3000 image with minDimension 1000 gives 1000 / 4000 = 0.25. Then log(0.25) /
		// log(0.5) = 2, so the sample size is 4 and the decode is about 1000x750. A longest side
		// of 3000 gives log2(3) ≈ 1.58, which rounds to 2, so the result falls below minDimension.
		// An image no larger than minDimension keeps sample size 1.
		if (options.outHeight > minDimension || options.outWidth > minDimension) {
			sampleSize = (int) Math.pow(2d, (int) Math.round(Math.log(minDimension 
					/ (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
		}
		Log.d("test", "Rescaling " + sampleSize + " (" + options.outWidth + "," + options.outHeight + ")" + "(" + minDimension + ")");
		decodingOptions.inSampleSize = sampleSize;
		decodingOptions.inScaled = true;
		Bitmap rescaledBitmap = BitmapFactory.decodeStream(in, rect,
				decodingOptions);
		try {
			in.close();
		} catch (Exception e) {
		}

		// This is a second cap: a bitmap still larger than 2048 on either side is scaled so its
		// longer side is 2048. Example: 3000x2000 gives the factor 2048 / 3000 ≈ 0.683, which
		// yields 2048x1365. If scaling throws, the error is printed and the unscaled bitmap is
		// returned.
		if (rescaledBitmap.getWidth()>2048 || rescaledBitmap.getHeight()>2048) {
			try {
				float scalefactor =  2048f/(rescaledBitmap.getWidth() > rescaledBitmap.getHeight() ? rescaledBitmap.getWidth() : rescaledBitmap.getHeight());
				int tmpwidth = (int)(rescaledBitmap.getWidth() * scalefactor); 
				int tmpheight = (int)(rescaledBitmap.getHeight() * scalefactor);
				Bitmap tmp = Bitmap.createScaledBitmap(rescaledBitmap, tmpwidth, tmpheight, true); 
				// The original is recycled only after the scaled copy exists.
				rescaledBitmap.recycle();
				rescaledBitmap = tmp;
			} 
			catch (Exception e) { e.printStackTrace();}
			catch (Error e) { e.printStackTrace();} 
		}
		
		return rescaledBitmap;
	}
	
	/**
	 * Looks up the MediaStore DATA column through the activity's managed query. Any exception
	 * falls back to the URI's own path. That covers a context that is not an Activity, a missing
	 * column or an empty cursor.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = ((Activity)context).managedQuery(contentUri, proj, null, null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} catch (Exception e) {
			return contentUri.getPath();
		}
	}
	
	/**
	 * Decodes the file at the URI's path at full resolution and returns null when the file is
	 * missing. OutOfMemoryError is not caught here, so it reaches the caller.
	 */
	public static Bitmap getBitmap(Context context, Uri imageUri) {
		Bitmap b = null;
		
		try {
			FileInputStream fis = new FileInputStream(imageUri.getPath());
			try {
				b = BitmapFactory.decodeStream(fis);
			} finally {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		
		
		return b;
	}
	
	/**
	 * Returns a new bitmap scaled by the larger of the two target ratios, so it covers targetWidth
	 * x targetHeight, and drawn turned by the file's EXIF orientation. The resolved picturePath is
	 * used only to read EXIF. The pixels are always loaded from imageUri.
	 */
	public static Bitmap getScaledAndRotatedBitmap(Context context, Uri imageUri, 
			int targetWidth, int targetHeight, boolean downsample) {
		Bitmap scaledBitmap = null;
		Bitmap rotatedBitmap = null;
		
		String picturePath = "";
		try {
			picturePath = getRealPathFromURI(context, imageUri);
		} catch (Exception e) {
			picturePath = imageUri.getPath();
		}
		
		// The orientation stays 0 when the tag is missing or unreadable, so the image is not
		// turned.
		int orientation = 0;
		try {
			ExifInterface exif = new ExifInterface(picturePath);
			String orientationStr = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			orientation = Integer.parseInt(orientationStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		int rotation = 0;

		// Values 3 and 4 map to 180 degrees, 5 and 6 to 90, and 7 and 8 to -90. Any other value
		// means no turn. The mirrored variants get the same turn as their neighbours and are not
		// flipped.
		switch (orientation) {
			case 3:
				rotation = 180;
				break;
	
			case 4:
				rotation = 180;
				break;
			case 5:
				rotation = 90;
				break;
	
			case 6:
				rotation = 90;
				break;
	
			case 7:
				rotation = -90;
				break;
	
			case 8:
				rotation = -90;
				break;
		}

		// With downsample set, the image is decoded near the larger target side. Otherwise it is
		// decoded at full size, and an OutOfMemoryError falls back to the downsampled decode.
		if (rotation != 0) {
			try {
				if (downsample) {
					rotatedBitmap = getResizedBitmap(context, imageUri, targetWidth > targetHeight ? targetWidth : targetHeight);
				}  else {
					rotatedBitmap = getBitmap(context, imageUri);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				
				rotatedBitmap = getResizedBitmap(context, imageUri, targetWidth > targetHeight ? targetWidth : targetHeight);
			}
		} else {
			try {
				if (downsample) {
					rotatedBitmap = getResizedBitmap(context, imageUri, targetWidth > targetHeight ? targetWidth : targetHeight);
				}  else {
					rotatedBitmap = getBitmap(context, imageUri);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				
				rotatedBitmap = getResizedBitmap(context, imageUri, targetWidth > targetHeight ? targetWidth : targetHeight);
			}
		}
		
		if (rotatedBitmap == null) {
			return null;
		}
		float xScale = ((float) targetWidth)/rotatedBitmap.getWidth();
		float yScale = ((float) targetHeight)/rotatedBitmap.getHeight();
		
		// orientations above 4 swap width and height, so swap the scale factors
		if (orientation>4)
		{
			xScale = ((float) targetWidth)/rotatedBitmap.getHeight();
			yScale = ((float) targetHeight)/rotatedBitmap.getWidth(); 
		}		
		
		// Example: a stored 4000x3000 image with orientation 6 and a 1000x1500 target gives xScale
		// = 1000 / 3000 ≈ 0.333 and yScale = 1500 / 4000 = 0.375. The scale is 0.375, so mdWidth =
		// 3000 * 0.375 = 1125 and mdHeight = 4000 * 0.375 = 1500. The result covers the target.
		float scale = (xScale > yScale ? xScale : yScale);
		
		int mdWidth = (int) ((float) rotatedBitmap.getWidth() * scale  + 0.5); 
		int mdHeight = (int) ((float) rotatedBitmap.getHeight() * scale + 0.5);
		
		// orientations above 4 swap width and height of the result
		if (orientation>4)
		{
			mdWidth = (int) ((float) rotatedBitmap.getHeight() * scale  + 0.5);
			mdHeight = (int) ((float) rotatedBitmap.getWidth() * scale + 0.5);
		}

		// ARGB_8888 keeps full quality. RGB_565 halves memory when downsampling but has no alpha
		// channel.
		if (!downsample) {
			scaledBitmap = Bitmap.createBitmap(mdWidth, mdHeight, Bitmap.Config.ARGB_8888);
		} else {
			scaledBitmap = Bitmap.createBitmap(mdWidth, mdHeight, Bitmap.Config.RGB_565);
		}
		Canvas canvas = new Canvas(scaledBitmap);

		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
		paint.setDither(false);

		Matrix matrix = new Matrix();

		matrix.reset();
		matrix.setScale(scale, scale);

		// A rotation about the origin moves the image out of the canvas, so it is shifted back.
		// Example: a 90-degree turn maps (x, y) to (-y, x), which puts the content at x from
		// -mdWidth to 0, so a shift by mdWidth brings it in. A 180-degree turn needs shifts on
		// both axes. A -90-degree turn needs a shift by mdHeight.
		if (rotation != 0) {
			matrix.postRotate(rotation, 0, 0);
			if (rotation > 0) {
				if (rotation >= 180) {
					matrix.postTranslate(mdWidth, mdHeight);
				} else {
					matrix.postTranslate(mdWidth, 0);
				}
			} else {
				matrix.postTranslate(0, mdHeight);
			}
		}

		canvas.drawBitmap(rotatedBitmap, matrix, paint);
		
		// The source is recycled here, and only the newly drawn bitmap is returned.
		rotatedBitmap.recycle();

		return scaledBitmap;
	}


}
