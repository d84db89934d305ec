package com.gallanor.xprint.widget.ucrop.model;

/**
 * The EXIF orientation tag of a loaded photo.
 */
public class ExifInfo {

    private int mExifOrientation;

    public ExifInfo(int exifOrientation) {
        mExifOrientation = exifOrientation;
    }

    public int getExifOrientation() {
        return mExifOrientation;
    }
}
