package com.drasarex.sdk.widget;

import android.media.MediaPlayer;

/**
 * The one MediaPlayer that video and music widgets share, so only one plays at a time.
 */
public class SingletonMedia {
    private static SingletonMedia _instance = new SingletonMedia();
    private MediaPlayer mediaPlayer;

    public static SingletonMedia Instance() {
        return _instance;
    }

    public synchronized MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
        return mediaPlayer;
    }
}
