package com.drasarex.sdk.data;

/**
 * A recognition record: the target id, whether the target is tracked (1) or shown fixed (0),
 * and its resources.
 */
public class Instance {
    private String target_id;
    private int isTracing;
    private Resource[] resources;

    public String getTarget_id() {
        return target_id;
    }

    public void setTarget_id(String target_id) {
        this.target_id = target_id;
    }

    public int getIsTracing() {
        return isTracing;
    }

    public void setIsTracing(int isTracing) {
        this.isTracing = isTracing;
    }

    public Resource[] getResources() {
        return resources;
    }

    public void setResources(Resource[] resources) {
        this.resources = resources;
    }
}
