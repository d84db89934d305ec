/*
 * Serializable photo or video item with time, month, yuar, owner and media fields, whose equality
 * depends on photoUrl alone.
 */
package com.gallanor.xprint.utils;

import java.io.Serializable;

public class ItemPhotoList implements Serializable {
    public long time;
    public int month;
    public int yuar;
    public String userId;
    public String type;
    public String photoId;
    public String photoUrl;
    public String videoId;
    public String videoUrl;

    @Override
    public boolean equals(Object obj) {
        if(obj == null) return false;
        if(!(obj instanceof ItemPhotoList)) return false;
        ItemPhotoList  itemPhotoList=(ItemPhotoList)obj;

        // Two items whose photoUrl are both null compare equal, whatever their other fields hold.
        return itemPhotoList.photoUrl == null ? this.photoUrl == null : itemPhotoList.photoUrl.equals(this.photoUrl);
    }
}
