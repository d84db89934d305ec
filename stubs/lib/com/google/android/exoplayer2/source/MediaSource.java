// Stand-in for ExoPlayer 2.x's MediaSource: the media a player loads, here just its Uri.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public class MediaSource {
    private final Uri uri;

    public MediaSource(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
