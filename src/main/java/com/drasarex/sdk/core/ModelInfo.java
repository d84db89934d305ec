package com.drasarex.sdk.core;

/**
 * A model of the gallery, filled in place by native getModelInfo: the size of its target image,
 * the name it was added under and its index in the gallery.
 */
public class ModelInfo {
    public int width;
    public int height;
    public String name;
    public int id;

    public ModelInfo() {
    }
}
