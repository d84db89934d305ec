package com.gallanor.xprint.host;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Stands in for the phone's download provider when the app queries DownloadManager: the rows of
 * the queued requests with every column the app reads, sizes as int or long (Robolectric's own
 * cursor gives only the status as int). Registered in robolectric.properties; Phone.runDownloads
 * does the downloading.
 */
@Implements(DownloadManager.class)
public class PhoneDownloadManager extends ShadowDownloadManager {

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        Cursor all = super.query(query);
        MatrixCursor rows = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI});
        while (all.moveToNext()) {
            long id = all.getLong(all.getColumnIndex(DownloadManager.COLUMN_ID));
            ShadowRequest r = Shadow.extract(getRequest(id));
            rows.addRow(new Object[]{id, r.getStatus(), r.getBytesSoFar(), r.getTotalSize(), r.getUri(), r.getDestination()});
        }
        all.close();
        return rows;
    }
}
