// Stand-in for ExoPlayer 2.x's TrackSelector.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
