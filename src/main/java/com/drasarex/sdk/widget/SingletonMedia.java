package com.drasarex.sdk.widget;

import android.media.MediaPlayer;
import android.view.Surface;

import com.drasarex.sdk.data.Item;
import com.drasarex.sdk.utils.LogUtil;

import java.io.IOException;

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

    /**
     * Plays the item's content (through the proxy) on the shared player, on the given surface
     * (null for sound only), starting once it is prepared.
     */
    public void play(Item item, Surface surface) {
        MediaPlayer player = getMediaPlayer();
        try {
            player.reset();
            if (surface != null) {
                player.setSurface(surface);
            }
            player.setDataSource(SingletonProxy.getInstance().getProxyUrl(item.getContent()));
            player.setLooping(item.isLoopPlay());
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            player.prepareAsync();
        } catch (IOException | IllegalStateException e) {
            LogUtil.Loge("media " + item.getContent() + ": " + e);
        }
    }
}
