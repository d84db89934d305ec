/*
 * Answers media store queries from an in-memory SQLite copy that is built fresh on each call by
 * scanning one folder. Unlike the platform's provider, its _id values are just the scan order, so
 * they can shift when files are added.
 */
package com.gallanor.xprint.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Stands in for the phone's media store (ContentProvider authority "media"): lists the images and
 * videos found under one folder (and its subfolders) with the MediaStore columns the app reads:
 * content://media/external/images/media, .../video/media and .../video/thumbnails (a first frame
 * made with the ffmpeg program when it is installed). Each query scans the folder again, so
 * files added later (a camera shot) show up.
 */
public class MediaStoreProvider extends ContentProvider {

    private File mFolder;

    /** Registers the media store over the given folder and returns it. */
    public static MediaStoreProvider register(File folder) {
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        provider.mFolder = folder;
        return provider;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Tables are chosen by a substring of the path alone. A single-item URI such as
        // .../images/media/5 still lists the whole table, where Android returns only that row, and
        // any path containing /thumbnails reads the video thumbnail table.
        String table = uri.getPath().contains("/thumbnails") ? "thumbnails"
                : uri.getPath().contains("/video/") ? "video" : "images";
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
                    + " mime_type TEXT, _size INTEGER, width INTEGER, height INTEGER, bucket_id TEXT,"
                    + " bucket_display_name TEXT, date_added INTEGER, date_modified INTEGER)");
            db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
                    + " mime_type TEXT, _size INTEGER, duration INTEGER, bucket_id TEXT,"
                    + " bucket_display_name TEXT, date_added INTEGER, date_modified INTEGER)");
            db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, video_id INTEGER, kind INTEGER)");
            scan(db, mFolder, table.equals("thumbnails"));
            Cursor rows = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
            MatrixCursor result = new MatrixCursor(rows.getColumnNames());
            while (rows.moveToNext()) {
                Object[] row = new Object[rows.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    int type = rows.getType(i);
                    row[i] = type == Cursor.FIELD_TYPE_INTEGER ? rows.getLong(i)
                            : type == Cursor.FIELD_TYPE_NULL ? null : rows.getString(i);
                }
                result.addRow(row);
            }
            rows.close();
            return result;
        } finally {
            db.close();
        }
    }

    private void scan(SQLiteDatabase db, File dir, boolean withThumbnails) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                scan(db, file, withThumbnails);
                continue;
            }
            String name = file.getName();
            String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
            // Only these five extensions are listed; the platform indexes many more image and
            // video types.
            String mime = ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg" : ext.equals("png") ? "image/png"
                    : ext.equals("mp4") ? "video/mp4" : ext.equals("3gp") ? "video/3gpp" : null;
            if (mime == null) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("_data", file.getAbsolutePath());
            values.put("_display_name", name);
            values.put("title", name.substring(0, name.lastIndexOf('.')));
            values.put("mime_type", mime);
            values.put("_size", file.length());
            values.put("bucket_id", String.valueOf(dir.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode()));
            values.put("bucket_display_name", dir.getName());
            // date_added here is the file's modification time, not the time the file entered the
            // index.
            values.put("date_added", file.lastModified() / 1000);
            values.put("date_modified", file.lastModified() / 1000);
            if (mime.startsWith("image/")) {
                int[] size = imageSize(file);
                values.put("width", size[0]);
                values.put("height", size[1]);
                db.insert("images", null, values);
            } else {
                values.put("duration", mp4DurationMs(file));
                long id = db.insert("video", null, values);
                File thumb = withThumbnails ? thumbnail(file) : null;
                if (thumb != null) {
                    ContentValues t = new ContentValues();
                    t.put("_data", thumb.getAbsolutePath());
                    t.put("video_id", id);
                    t.put("kind", 1);
                    db.insert("thumbnails", null, t);
                }
            }
        }
    }

    private static int[] imageSize(File file) {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            java.util.Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (readers.hasNext()) {
                ImageReader reader = readers.next();
                reader.setInput(in);
                return new int[]{reader.getWidth(0), reader.getHeight(0)};
            }
        } catch (IOException e) {
            // not an image: no size
        }
        return new int[]{0, 0};
    }

    /** The movie length from the MP4 "mvhd" box (timescale and duration), in ms; 0 if not found. */
    private static long mp4DurationMs(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] data = new byte[(int) Math.min(in.length(), 4 << 20)];
            in.readFully(data);
            for (int i = 4; i + 32 < data.length; i++) {
                if (data[i] == 'm' && data[i + 1] == 'v' && data[i + 2] == 'h' && data[i + 3] == 'd') {
                    java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(data, i + 4, data.length - i - 4);
                    int version = b.get() & 0xff;
                    b.position(b.position() + 3 + (version == 1 ? 16 : 8));
                    long timescale = b.getInt() & 0xffffffffL;
                    long duration = version == 1 ? b.getLong() : b.getInt() & 0xffffffffL;
                    return timescale == 0 ? 0 : duration * 1000 / timescale;
                }
            }
        } catch (IOException e) {
            // unreadable: no duration
        }
        return 0;
    }

    /** A first-frame JPEG beside the system temp dir, made once per video by ffmpeg. */
    private static File thumbnail(File video) {
        File thumb = new File(System.getProperty("java.io.tmpdir"), "media-thumbs" + File.separator
                + Math.abs(video.getAbsolutePath().hashCode()) + "_" + video.lastModified() + ".jpg");
        if (!thumb.exists()) {
            thumb.getParentFile().mkdirs();
            try {
                new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-i", video.getAbsolutePath(),
                        "-frames:v", "1", "-vf", "scale=240:-2", thumb.getAbsolutePath())
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
            } catch (IOException | InterruptedException e) {
                return null;
            }
        }
        return thumb.exists() ? thumb : null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts, deletes and updates all throw in this stub, whereas the platform media store
        // accepts them.
        throw new UnsupportedOperationException("the media store stand-in only lists files");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the media store stand-in only lists files");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the media store stand-in only lists files");
    }
}
