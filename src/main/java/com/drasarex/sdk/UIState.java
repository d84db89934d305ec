package com.drasarex.sdk;

/**
 * States of the AR view: scanning, the gallery of AR items, and the shot and share steps of each.
 */
public enum UIState {
    SCAN,
    SCAN_TRACKGING,
    SCAN_RECOGNIZED_NOTRACKING,
    SCAN_SHOT,
    SCAN_NOTRACKING_SHOT,
    SCAN_SHARE,
    SCAN_NOTRACKING_SHARE,
    GALLERY,
    GALLERY_ITEM,
    GALLERY_ITEM_SHOT,
    GALLERY_SHARE
}
