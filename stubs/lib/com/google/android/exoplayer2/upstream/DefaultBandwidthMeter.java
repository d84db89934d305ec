// Stand-in for ExoPlayer 2.x's DefaultBandwidthMeter; MediaPlayer measures nothing for the app.
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter {
}
