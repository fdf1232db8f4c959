package com.galbeto.whatsup.facechat.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays one raw sound resource, used for the incoming call ring. MediaPlayer.create gives null when
 * the sound cannot be opened; play and stop then do nothing.
 */
public class RingtonePlayer {

    private static final String TAG = "mk_";

    private MediaPlayer mediaPlayer;

    public RingtonePlayer(Context context, int resId) {
        mediaPlayer = MediaPlayer.create(context, resId);
        if (mediaPlayer == null) {
            Log.d(TAG, "ringtone could not be opened : " + resId);
        }
    }

    public void play(boolean looping) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setLooping(looping);
        mediaPlayer.start();
    }

    /**
     * Stops and releases the player; later calls do nothing.
     */
    public void stop() {
        if (mediaPlayer == null) {
            return;
        }
        try {
            mediaPlayer.stop();
        } catch (IllegalStateException e) {
            Log.e(TAG, "ringtone stop error", e);
        }
        mediaPlayer.release();
        mediaPlayer = null;
    }
}
