package com.gallanor.printer.model;

import java.io.Serializable;

/**
 * One photo of the phone's gallery (or of the printed-photo list). Lists of it are written to a
 * file between the album and the photo-list screens, so it is Serializable.
 */
public class ImageItem implements Serializable {
    private String imageId;
    private String imagePath;
    private long size;
    private int width;
    private int height;
    private long lastModifyTimeStampt;

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setLastModifyTimeStampt(long lastModifyTimeStampt) {
        this.lastModifyTimeStampt = lastModifyTimeStampt;
    }
}
