/*
 * A plain holder of one object's kind, content and placement, read through its getters. Every
 * field starts at the Java default except the three scales. No setter validates its input, so
 * empty, negative or unknown values pass through as given.
 */
package com.drasarex.sdk.data;

/**
 * One object shown on a target: its type ("video", "image", "text", "link", "3d", "music",
 * "default_video"), its content (a download URL, or the text itself), and its place relative to
 * the target. Parsed by fastjson through the setters.
 */
public class Item {
    private String type;
    /**
     * Stored separately from content; nothing here derives one from the other.
     */
    private String fileName;
    private String content;
    private String color;
    private int size;
    /**
     * False unless the record sets it.
     */
    private boolean loopPlay;
    /**
     * Default 1 so that a record without scale values keeps the object at its own size instead of
     * zero.
     */
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    /**
     * Default 0 when the record leaves them out.
     */
    private float rotationX, rotationY, rotationZ;
    /**
     * Default 0 when the record leaves them out.
     */
    private float positionX, positionY, positionZ;

    /**
     * The no-argument constructor lets a reflection-based parser create the object before calling
     * the setters.
     */
    public Item() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isLoopPlay() {
        return loopPlay;
    }

    public void setLoopPlay(boolean loopPlay) {
        this.loopPlay = loopPlay;
    }

    public float getScaleX() {
        return scaleX;
    }

    /**
     * No range check: a zero or negative scale is kept as given.
     */
    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public float getScaleZ() {
        return scaleZ;
    }

    public void setScaleZ(float scaleZ) {
        this.scaleZ = scaleZ;
    }

    public float getRotationX() {
        return rotationX;
    }

    public void setRotationX(float rotationX) {
        this.rotationX = rotationX;
    }

    public float getRotationY() {
        return rotationY;
    }

    public void setRotationY(float rotationY) {
        this.rotationY = rotationY;
    }

    public float getRotationZ() {
        return rotationZ;
    }

    public void setRotationZ(float rotationZ) {
        this.rotationZ = rotationZ;
    }

    public float getPositionX() {
        return positionX;
    }

    public void setPositionX(float positionX) {
        this.positionX = positionX;
    }

    public float getPositionY() {
        return positionY;
    }

    public void setPositionY(float positionY) {
        this.positionY = positionY;
    }

    public float getPositionZ() {
        return positionZ;
    }

    /**
     * Stored without a range check.
     */
    public void setPositionZ(float positionZ) {
        this.positionZ = positionZ;
    }
}
