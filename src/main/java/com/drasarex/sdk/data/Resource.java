package com.drasarex.sdk.data;

/**
 * A resource bound to a target. sourceType 12 is a list of objects, 3 is the default video.
 * sourceMd5 changes whenever the resource changes.
 */
public class Resource {
    private int sourceType;
    private String sourceMd5;
    private Data data;

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceMd5() {
        return sourceMd5;
    }

    public void setSourceMd5(String sourceMd5) {
        this.sourceMd5 = sourceMd5;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * objects for type 12, content (the video URL) for type 3.
     */
    public static class Data {
        private Item[] objects;
        private String content;

        public Item[] getObjects() {
            return objects;
        }

        public void setObjects(Item[] objects) {
            this.objects = objects;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }
}
