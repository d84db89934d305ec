package com.drasarex.sdk.data;

/**
 * The current md5s of a target's resources and its tracing flag, as getResourceMD5 returns them.
 */
public class TargetProperty {
    private String[] resourcemd5;
    private int isTracing;

    public String[] getResourcemd5() {
        return resourcemd5;
    }

    public void setResourcemd5(String[] resourcemd5) {
        this.resourcemd5 = resourcemd5;
    }

    public int getIsTracing() {
        return isTracing;
    }

    public void setIsTracing(int isTracing) {
        this.isTracing = isTracing;
    }
}
