package com.gallanor.printer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a video's size, rotation, length and bit rate from the file itself with ffprobe. The
 * constructor throws a RuntimeException when the file has no readable video stream.
 */
public class ExtractVideoInfoUtil {
    private int mWidth;
    private int mHeight;
    private int mDegree;
    private String mLength = "";
    private String mBitRate = "";

    private String mVideoPath;

    public ExtractVideoInfoUtil(String videoPath) {
        mVideoPath = videoPath;
        String json;
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                    "-show_entries", "stream=width,height:stream_tags=rotate:stream_side_data=rotation:format=duration,bit_rate",
                    "-of", "json", videoPath).start();
            json = read(process.getInputStream());
            String error = read(process.getErrorStream());
            if (process.waitFor() != 0) {
                throw new RuntimeException("ffprobe failed: " + error);
            }
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
        try {
            JSONObject info = new JSONObject(json);
            JSONArray streams = info.optJSONArray("streams");
            if (streams == null || streams.length() == 0) {
                throw new RuntimeException("no video stream in " + videoPath);
            }
            JSONObject stream = streams.getJSONObject(0);
            mWidth = stream.getInt("width");
            mHeight = stream.getInt("height");
            JSONObject tags = stream.optJSONObject("tags");
            JSONArray sideData = stream.optJSONArray("side_data_list");
            if (tags != null && tags.has("rotate")) {
                mDegree = tags.getInt("rotate");
            } else if (sideData != null && sideData.length() > 0 && sideData.getJSONObject(0).has("rotation")) {
                // A display matrix rotation of -90 is what the rotate tag writes as 90.
                mDegree = ((-sideData.getJSONObject(0).getInt("rotation")) % 360 + 360) % 360;
            }
            JSONObject format = info.optJSONObject("format");
            if (format != null) {
                if (format.has("duration")) {
                    mLength = String.valueOf(Math.round(format.getDouble("duration") * 1000));
                }
                mBitRate = format.optString("bit_rate", "");
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    public int getVideoWidth() {
        return mWidth;
    }

    public int getVideoHeight() {
        return mHeight;
    }

    public int getVideoDegree() {
        return mDegree;
    }

    /** Milliseconds as text, empty when unknown. */
    public String getVideoLength() {
        return mLength;
    }

    /** Bits per second as text, empty when unknown. */
    public String getBitRate() {
        return mBitRate;
    }

    /**
     * The frame at timeMs milliseconds, decoded with ffmpeg, or null when there is none. option is
     * MediaMetadataRetriever's: OPTION_CLOSEST (3) decodes up to the exact time, the others take
     * the key frame the seek lands on.
     */
    public Bitmap extractFrame(long timeMs, int option) {
        try {
            Process process = new ProcessBuilder("ffmpeg", "-v", "quiet",
                    option == 3 ? "-accurate_seek" : "-noaccurate_seek", "-ss", String.format(java.util.Locale.US, "%.3f", timeMs / 1000.0),
                    "-i", mVideoPath, "-frames:v", "1", "-f", "image2pipe", "-vcodec", "png", "-").start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            if (process.waitFor() != 0 || out.size() == 0) {
                return null;
            }
            return BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }
}
