package com.gallanor.xprint.widget.ucrop.model;

/**
 * The EXIF orientation tag of a loaded photo and the rotation in degrees it stands for.
 */
public class ExifInfo {

    private int mExifOrientation;
    private int mExifDegrees;

    public ExifInfo(int exifOrientation, int exifDegrees) {
        mExifOrientation = exifOrientation;
        mExifDegrees = exifDegrees;
    }

    public int getExifOrientation() {
        return mExifOrientation;
    }

    public int getExifDegrees() {
        return mExifDegrees;
    }
}
