package com.drasarex.sdk.listener;

/**
 * Progress of a file download, in bytes; the total is -1 when the server does not send it.
 */
public interface DownloadListener {
    void onDownLoadStart(int length);

    void onDownLoadProgress(int downedLength, int totalLength);

    void onDownLoadComplete();
}
