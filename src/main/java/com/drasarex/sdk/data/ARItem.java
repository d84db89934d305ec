package com.drasarex.sdk.data;

/**
 * An entry of the AR list shown in the gallery: its name, its cover image URL and its resources.
 */
public class ARItem {
    private String name;
    private String image;
    private Resource[] resources;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Resource[] getResources() {
        return resources;
    }

    public void setResources(Resource[] resources) {
        this.resources = resources;
    }
}
