// Stand-in for ExoPlayer 2.x's DefaultDashChunkSource, whose factory DashMediaSource takes.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public final class DefaultDashChunkSource {
    private DefaultDashChunkSource() {
    }

    public static final class Factory {
        public Factory(DefaultDataSourceFactory dataSourceFactory) {
        }
    }
}
