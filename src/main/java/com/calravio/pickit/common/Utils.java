/*
 * Static helpers for an Android photo app. They cover stream and file copying, text and byte
 * reading, unpacking bundled zip assets into the cache directory on a background thread, angle
 * math for rotation gestures, view sizing and touch feedback, media-store lookups, HTTP fetches,
 * SHA-1 hashing and toasts. The only shared state is one process-wide bitmap and the Uri it was
 * decoded from. getSharedBitmap loads that bitmap lazily, reuses it while the same Uri is
 * requested and recycles it when a different Uri arrives; recycleSharedBitmap releases it. Many
 * methods swallow exceptions and return null, a default or nothing, so callers must check results.
 */
package com.calravio.pickit.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calravio.ppvp.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {


    /**
     * Owned by getSharedBitmap and recycleSharedBitmap. Another caller recycling it is tolerated,
     * because getSharedBitmap checks isRecycled before reuse.
     */
    public static Bitmap sharedBitmap = null; // used to share a bitmap between activities (when it's too big to put in Intent)
    /**
     * Key for sharedBitmap. recycleSharedBitmap does not clear it, so a later getSharedBitmap with
     * a null Uri decodes the same image again.
     */
    public static Uri sharedBitmapUri; // used to share a bitmap between activities (when it's too big to put in Intent)


    /**
     * Returns 1, the EXIF value for normal orientation, when the file can't be read or the tag is
     * absent. In that case getAttribute yields null and parseInt throws NumberFormatException,
     * which is caught here.
     */
    public static int getOrientation(String path)
    {
        int orientation = 1;

        try
        {
            ExifInterface ei = new ExifInterface(path);
            orientation = Integer.parseInt(ei.getAttribute(ExifInterface.TAG_ORIENTATION));
        }
        catch (Exception e)
        {

        }

        return orientation;
    }

    /**
     * Formats month and day only, both zero-padded: the fifth of March gives "03-05". Locale.UK
     * keeps the digits the same whatever the device locale is.
     */
    public static String dateToMonthYearString(Date date)
    {
        return new SimpleDateFormat("MM-dd", Locale.UK).format(date);
    }

    /**
     * Month first, then day, then a four-digit year, joined by hyphens.
     */
    public static String dateToDayMonthYearToString(Date date)
    {
        return new SimpleDateFormat("MM-dd-yyyy", Locale.UK).format(date);
    }

    /**
     * 96 px is the fallback when the API level is below Honeycomb or the theme doesn't resolve
     * actionBarSize. Otherwise the theme's dimension is converted to pixels for this display.
     */
    public static int getActionBarSize(Context context)
    {
        TypedValue typedValue = new TypedValue();

        int actionBarHeight = 96;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
        }

        return actionBarHeight;
    }

    /**
     * Copies in 1 KB chunks until read returns -1. Neither stream is closed, so the caller keeps
     * ownership of both.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Copies the whole source from position 0 through the channels in one transferTo call. Unlike
     * the stream overload, it then closes both streams.
     */
    public static void copyFile(FileInputStream fis, FileOutputStream fos) throws IOException
    {
        FileChannel src = fis.getChannel();
        FileChannel dst = fos.getChannel();
        src.transferTo(0, src.size(), dst);
        fis.close();
        fos.close();
    }

    /**
     * Both streams opened here are closed by the channel overload.
     */
    public static void copyFile(File source, File destination) throws IOException
    {
        copyFile(new FileInputStream(source), new FileOutputStream(destination));
    }

    public static byte[] readFile(String filePath) throws IOException
    {
        return readFile(new File(filePath));
    }

    public static byte[] readFile(File file) throws IOException
    {
        return readFile(new BufferedInputStream(new FileInputStream(file)));
    }

    /**
     * Reads one byte at a time for as long as available() reports more than zero, then closes the
     * stream. It suits sources whose whole length is available without blocking, such as local
     * files.
     */
    public static byte[] readFile(InputStream is) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        while(is.available() > 0)
        {
            bos.write(is.read());
        }

        is.close();
        return bos.toByteArray();
    }

    /**
     * Always the same name inside the cache directory, so each new preview overwrites the previous
     * one.
     */
    public static String getTempPreviewFilePath(Context context)
    {
        return context.getCacheDir() + "/" + Constants.PREVIEW_FILE_NAME;
    }

    /**
     * Like the preview path, this is a fixed cache location that each collage overwrites.
     */
    public static String getTempCollageFilePath(Context context)
    {
        return context.getCacheDir() + "/" + Constants.COLLAGE_FILE_NAME;
    }

    /**
     * Depth first: the contents go before the directory itself, because File.delete does nothing
     * to a non-empty directory. A plain file passed in is simply deleted.
     */
    public static void deleteDirectoryRecursive(File directoryToBeDeleted)
    {
        if (directoryToBeDeleted.isDirectory())
        {
            File[] files = directoryToBeDeleted.listFiles();

            for (File child : files)
            {
                if (child.isDirectory())
                {
                    deleteDirectoryRecursive(child);
                }
                else
                {
                    child.delete();
                }
            }
        }

        directoryToBeDeleted.delete();
    }

    /**
     * Keeps an existing unpack if it was made by the current app version.
     */
    public static void unpackZipToCache(Context context, String zipName)
    {
        unpackZipToCache(context, zipName, false);
    }

    /**
     * Unpacks assets/zipName.zip into cacheDir/zipName. A marker file named after the app's
     * versionName with a ".ver" suffix records a finished unpack for that version. If the marker
     * exists and overwrite is false, nothing happens. If it is missing, the folder is stale or
     * half-written and is deleted and redone. If overwrite is true, the folder is always deleted
     * and redone. Extraction runs on a new thread, so the files may not exist yet when this
     * returns.
     */
    public static void unpackZipToCache(final Context context, final String zipName, final boolean overwrite)
    {
        boolean unpack = true;

        try
        {
            final File assetsDir = new File(context.getCacheDir() + File.separator + zipName);
            // A failure here, or while deleting, falls to the outer catch, and nothing is
            // unpacked.
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            if (assetsDir.exists())
            {
                if (!overwrite)
                {
                    File versionFile = new File(assetsDir.getAbsolutePath() + File.separator + pInfo.versionName + ".ver");

                    if (versionFile.exists())
                    {
                        unpack = false;
                    }
                    else
                    {
                        deleteDirectoryRecursive(assetsDir);
                    }
                }
                else
                {
                    deleteDirectoryRecursive(assetsDir);
                }
            }

            if (unpack)
            {
                // The calling thread is not blocked by the asset read and extraction. No callback
                // reports completion.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            InputStream inputStream = context.getAssets().open(zipName + ".zip");
                            unpackZipToCache(context, inputStream, assetsDir.getAbsolutePath());

                            // Written only after every entry has been extracted, so an interrupted
                            // unpack leaves no marker and is redone on the next call. Only the
                            // file's existence matters; its content is a single zero byte.
                            File versionFile = new File(assetsDir.getAbsolutePath() + File.separator + pInfo.versionName + ".ver");
                            FileOutputStream fos = new FileOutputStream(versionFile);
                            fos.write(0);
                            fos.close();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes each file entry to destinationPath plus the entry name, creating parent folders
     * first. Directory entries are skipped, because mkdirs already covers them. Closing the
     * ZipInputStream at the end also closes the stream passed in.
     */
    public static void unpackZipToCache(Context context, InputStream zipFileInputStream, String destinationPath) throws Exception
    {
        ZipInputStream zin = new ZipInputStream(zipFileInputStream);

        ZipEntry ze = null;
        while ((ze = zin.getNextEntry()) != null)
        {
            if (!ze.isDirectory())
            {
                byte[] buffer = new byte[1024];
                int count;

                File unzipFile = new File(destinationPath + File.separator + ze.getName());
                unzipFile.getParentFile().mkdirs();

                Log.d("test", "ZIP ENTRY: " + unzipFile.getAbsolutePath());

                FileOutputStream fos = new FileOutputStream(unzipFile);

                while ((count = zin.read(buffer, 0, buffer.length)) != -1)
                {
                    fos.write(buffer, 0, count);
                }
                fos.close();
            }

            zin.closeEntry();
        }
        zin.close();
    }

    /**
     * Get angle of the line from the fixed point to the moving point in degrees
     *
     * @param fixedPoint  fixed point
     * @param movingPoint moving point
     * @return the angle in degrees
     */
    public static double angleBetweenLinesInDegrees(Point fixedPoint, Point movingPoint)
    {
        // Screen y grows downward, so positive angles turn clockwise on screen. atan2 keeps the
        // result in -180..180: fixed (0,0) and moving (0,10) give atan2(10,0) = 90 degrees.
        double dx = movingPoint.x - fixedPoint.x;
        double dy = movingPoint.y - fixedPoint.y;

        return Math.toDegrees(Math.atan2(dy, dx));
    }

    /**
     * Uses the platform default charset. A "\n" is appended after every line, including the last,
     * so "a\r\nb" comes back as "a\nb\n". The stream is closed here.
     */
    public static String getStringFromStream(InputStream is) throws Exception
    {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuilder sb = new StringBuilder();

        while ((line = br.readLine()) != null)
        {
            sb.append(line);
            sb.append("\n");
        }

        br.close();
        return sb.toString();
    }

    /**
     * Reads the whole file as text through getStringFromStream, which appends a newline after each
     * line.
     */
    public static String getStringFromFile(String filePath) throws Exception
    {
        File file = new File(filePath);
        InputStream is = new FileInputStream(file);
        String result = getStringFromStream(is);
        is.close();
        return result;
    }

    /**
     * The difference is not wrapped. A pointer moving from 170 to -170 degrees gives -340, though
     * the turn on screen is 20 degrees.
     */
    public static double calcRotationAngleInDegrees(Point fixedPoint, Point movingPointFirstPos, Point movingPointNextPos)
    {
        double angle1 = angleBetweenLinesInDegrees(fixedPoint, movingPointFirstPos); // Get angle between first pointer and anchor in degrees
        double angle2 = angleBetweenLinesInDegrees(fixedPoint, movingPointNextPos); // Get angle between pointer2 and anchor in degrees
        return angle2 - angle1;
    }

    /**
     * Builds a matrix that maps a square icon preview onto a size x size2 rectangle
     */
    public static Matrix setMatrixScaling(Context context, int size, int size2)
    {
        Matrix result = new Matrix();
        int targetHeight = Math.round(70 / context.getResources().getDisplayMetrics().density); // need bitmaps to be scaled down if screen has 1,5x..2x.. density

        RectF inRect = new RectF(0, 0, size, size2);
        RectF outRect = new RectF(0, 0, targetHeight, targetHeight);
        // Maps a targetHeight square onto the size by size2 rectangle, centered and keeping
        // aspect. On a density-2 screen, targetHeight is 35, so with size = size2 = 70 the matrix
        // scales by 2.
        result.setRectToRect(outRect, inRect, Matrix.ScaleToFit.CENTER);

        return result;
    }

    /**
     * Sizes a view to the visible window frame minus the bars and margin. The result keeps width
     * equal to height times ratio. Without fitParent, the full available width is used and height
     * follows from it. With fitParent, whichever side binds first wins. Example with 1000 x 1500
     * available: ratio 0.5 gives width 750 and height 1500, while ratio 2 gives width 1000 and
     * height 500.
     */
    public static void resizeViewAccodingToOrientation(Activity activity, View view, boolean fitParent, float ratio, int topBarHeight, int bottomBarHeight, int margin)
    {
        Rect rect = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        int displayWidth = rect.right - rect.left;
        int displayHeight = rect.bottom - rect.top;

        int availableWidth = displayWidth - margin;
        int availableHeight = displayHeight - (topBarHeight + bottomBarHeight + margin);

        // This is the width a view with the full available height would need, not a height.
        int newHeight = (int) Math.ceil(availableHeight * ratio);

        if (!fitParent)
        {
            availableHeight = (int) Math.ceil(availableWidth / ratio);
        }
        else
        {
            if (newHeight > availableWidth)
            {
                availableHeight = (int) Math.ceil(availableWidth / ratio);
            }
            else
            {
                availableWidth = newHeight;
            }
        }

        Log.d("test", "resizeImageViewAccodingToImage: " + availableWidth + ", " + availableHeight + ", " + displayWidth + ", " + displayHeight + ", " + ratio);

        // Only LinearLayout and RelativeLayout params are resized. Any other params type is left
        // alone, though the padding is still cleared.
        if (view != null)
        {
            if (view.getLayoutParams() instanceof LinearLayout.LayoutParams)
            {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                params.width = availableWidth;
                params.height = availableHeight;

                view.setLayoutParams(params);
            }
            else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams)
            {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                params.width = availableWidth;
                params.height = availableHeight;

                view.setLayoutParams(params);
            }

            view.setPadding(0, 0, 0, 0);
        }
    }


    /**
     * A null bitmapUri keeps the current image. The same Uri returns the cached bitmap, and a
     * different Uri recycles the old bitmap before decoding. Decoding scales to the print size, so
     * any failure, including running out of memory, leaves null as the result.
     */
    public static Bitmap getSharedBitmap(Context context, Uri bitmapUri)
    {
        // A bitmap recycled elsewhere is dropped so that it is decoded again, not handed out
        // unusable.
        if (sharedBitmap != null && sharedBitmap.isRecycled())
        {
            Log.d("test", "getSharedBitmap bitmap was recycled");
            sharedBitmap = null;
        }

        if (bitmapUri != null)
        {
            if (sharedBitmapUri != null && bitmapUri.equals(sharedBitmapUri))
            {
                Log.d("test", "getSharedBitmap reusing same bitmap");
            } else
            {
                if (sharedBitmap != null)
                {
                    Log.d("test", "getSharedBitmap recycling current bitmap");
                    sharedBitmap.recycle();
                    sharedBitmap = null;
                }
            }

            // Set even when decoding below fails, so a later call with a null Uri retries the same
            // image.
            sharedBitmapUri = bitmapUri;
        }

        if (sharedBitmap == null && sharedBitmapUri != null)
        {
            try
            {
                sharedBitmap = LargeImageOpener.getScaledAndRotatedBitmap(context, sharedBitmapUri, Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT, false);

                Log.d("test", "Shared bitmap size: " + sharedBitmap.getWidth() + ", " + sharedBitmap.getHeight() + ", " + Constants.PRINT_WIDTH + ", " + Constants.PRINT_HEIGHT);
                sharedBitmap = BitmapUtils.convertToMutable(context, sharedBitmap);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                sharedBitmap = null;
            }
            catch (Error e)
            {
                e.printStackTrace();
                sharedBitmap = null;
            }
        }

        return sharedBitmap;
    }

    /**
     * Frees the pixel memory but keeps sharedBitmapUri, so the next getSharedBitmap reloads the
     * same image on demand.
     */
    public static void recycleSharedBitmap()
    {
        if (sharedBitmap != null && !sharedBitmap.isRecycled())
        {
            Log.d("test", "getSharedBitmap bitmap was recycled");
            sharedBitmap.recycle();
            sharedBitmap = null;
        }
    }

    /**
     * Replaces any touch listener already on the view. It shows the push background on press and
     * restores the pull background on release or cancel.
     */
    public static void setPushPullBackgroundResourceForView(final View targetView, final int pullBackgroundResourceID, final int pushBackgroundResourceID)
    {
        targetView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        targetView.setBackgroundResource(pushBackgroundResourceID);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        targetView.setBackgroundResource(pullBackgroundResourceID);
                        break;
                    case MotionEvent.ACTION_UP:
                        targetView.setBackgroundResource(pullBackgroundResourceID);
                        break;
                }

                // Returning false leaves the event unconsumed, so the view's own click handling
                // still runs.
                return false;
            }
        });
    }

    /**
     * Before Honeycomb, a rotate animation from and to the same angle about the view's center
     * stands in for setRotation. That changes only what is drawn; layout and touch bounds stay
     * unrotated.
     */
    public static void setViewRotation(View targetView, float newRotation)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            targetView.setRotation(newRotation);
        }
        else
        {
            RotateAnimation rotateAnim = new RotateAnimation(newRotation, newRotation, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            rotateAnim.setFillAfter(true); // Needed to keep the result of the animation
            targetView.setAnimation(rotateAnim);
        }
    }

    /**
     * Get the file path of the gallery picture with the given id
     */
    public static String getUriFromImageID(Context context, long id)
    {
        // Returns the DATA column, a file path, for the media row with this id. The result is null
        // when no row matches or any exception is thrown, including a null cursor from the query.
        String result = null;

        try
        {
            ContentResolver cr = context.getContentResolver();
            String[] pfilePathColumn = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,};
            String pfilePath = null;
            Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pfilePathColumn, MediaStore.MediaColumns._ID + "=?", new String[]{String.valueOf(id)}, null);

            if (cursor.moveToNext())
            {
                pfilePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            }

            cursor.close();

            result = pfilePath;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * OK just dismisses the dialog. The settings button opens the system Wi-Fi network picker by
     * its intent action string.
     */
    public static void showLollipopAlert(final Context context)
    {
        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.cannot_connect))
                .setMessage(context.getResources().getString(R.string.lollipop_problem))
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // do nothing
                    }
                })
                .setPositiveButton(R.string.settings_title, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
                        context.startActivity(intent);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Returns null when the asset is missing or can't be decoded. Catching Error covers running
     * out of memory on large images.
     */
    public static Bitmap getBitmapFromAssets(final Context context,final String fileName)
    {
        Bitmap bitmap = null;

        try
        {
            InputStream is = context.getAssets().open(fileName);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (Error e)
        {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Sends a plain GET and returns the body only on status 200, with a newline after each line.
     * Any other status or any exception gives null.
     */
    public static String getStringFromUrl(String url)
    {
        String result = null;

        try
        {
            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            con.setRequestMethod("GET");
            // The second getResponseCode call reuses the status already read, so no new request is
            // sent.
            System.out.println("Response Code: " + con.getResponseCode());

            if (con.getResponseCode() == 200)
            {
                InputStream is = con.getInputStream();
                result = getStringFromStream(is);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads the whole 200 response body into memory in 1 KB chunks. Other statuses and any
     * exception give null.
     */
    public static byte[] getDataFromUrl(String url)
    {
        byte[] result = null;

        try
        {
            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            con.setRequestMethod("GET");
            System.out.println("Response Code: " + con.getResponseCode());

            if (con.getResponseCode() == 200)
            {
                InputStream is = con.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                int bytesRead = 0;
                byte buff[] = new byte[1024];

                while ((bytesRead = bis.read(buff)) >= 0)
                {
                    byteStream.write(buff, 0, bytesRead);
                }

                result = byteStream.toByteArray();
                bis.close();
                con.disconnect();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Null when the asset is missing or unreadable; otherwise the text with a newline after each
     * line.
     */
    public static String getStringFromAssetFile(Context context, String assetFileName)
    {
        String result = null;

        try
        {
            InputStream is = context.getAssets().open(assetFileName);
            result = getStringFromStream(is);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Hands the Uri to whichever app handles ACTION_VIEW. startActivity throws
     * ActivityNotFoundException if none exists.
     */
    public static void goToUrl(Activity activity, String url)
    {
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        activity.startActivity(launchBrowser);
    }

    /**
     * @param s String to hash
     * @return SHA1 of input string
     */
    public static String makeSHA1Hash(String s)
    {
        // Gives 40 lowercase hex characters. If SHA1 or UTF-8 is unavailable, it falls back to a
        // different format, shown below.
        String result = "";

        try
        {
            MessageDigest md;
            md = MessageDigest.getInstance("SHA1");
            byte[] sha1hash;
            md.reset();
            md.update(s.getBytes("UTF-8"));
            sha1hash = md.digest();

            // two lowercase hex digits per byte, treating each byte as unsigned
            for (int i = 0; i < sha1hash.length; i++)
            {
                // Byte -1 gives 0xFF + 0x100 = 0x1FF, so "1ff" loses its first digit and becomes
                // "ff". Byte 10 gives 0x10A, which becomes "0a".
                int b = (0xFF & ((int) sha1hash[i])) + 0x100;
                result += Integer.toString(b, 16).substring(1);
            }
        }
        catch (Exception e)
        {
            // The fallback is String.hashCode in decimal, which may be negative and is far shorter
            // than a SHA-1 string.
            result = "" + s.hashCode();
        }

        return result;
    }

    public static boolean isInternetAvailable(final String url)
    {
        // A one-element array, because the anonymous class can capture only final locals but must
        // still report a value. join makes the worker's write visible here.
        final boolean[] result =
                {false};

        try
        {
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        String address = InetAddress.getByName(url).toString();

                        if (!address.equals(""))
                        {
                            result[0] = true;
                        }
                    } catch (Exception e)
                    {
                    }
                }
            });
            thread.start();
            thread.join();
        }
        catch (Exception ex)
        {
        }

        return result[0];
    }

    /**
     * duration is the interval between re-shows, not the total time. The timer runs for 9 seconds,
     * so duration 2000 calls show at about 0, 2, 4, 6 and 8 seconds and again at finish.
     */
    public static void showToastForDuration(Context context, String message, int duration)
    {
        final Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();

        new CountDownTimer(9000, duration)
        {
            public void onTick(long millisUntilFinished)
            {
                toast.show();
            }

            public void onFinish()
            {
                toast.show();
            }
        }.start();
    }
}
