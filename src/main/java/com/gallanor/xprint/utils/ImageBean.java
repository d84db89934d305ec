/*
 * A plain holder with no logic, where each field is set and read only through its own setter and
 * getter. Nothing keeps imageCounts equal to the size of imageItems, or topImagePath among their
 * paths.
 */
package com.gallanor.xprint.utils;

import com.gallanor.printer.model.ImageItem;

import java.util.ArrayList;

/**
 * One album (folder) of the gallery: its name, photo count, cover photo and photos.
 */
public class ImageBean {
    private String folderName;
    private int imageCounts;
    private String topImagePath;
    private ArrayList<ImageItem> imageItems;

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public int getImageCounts() {
        return imageCounts;
    }

    public void setImageCounts(int imageCounts) {
        this.imageCounts = imageCounts;
    }

    public String getTopImagePath() {
        return topImagePath;
    }

    public void setTopImagePath(String topImagePath) {
        this.topImagePath = topImagePath;
    }

    public ArrayList<ImageItem> getImageItems() {
        return imageItems;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getImageItems.
     */
    public void setImageItems(ArrayList<ImageItem> imageItems) {
        this.imageItems = imageItems;
    }
}
