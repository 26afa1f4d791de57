/*
 * Wraps one Android MediaPlayer in a process-wide singleton, so starting a station always ends the
 * one before it. play, stop and release each release the old player before dropping the reference
 * to it. play and stop tell RadioMain when listening starts and ends, so it can time the session.
 * release also clears the singleton, so the next getInstance builds a new StreamPlayer with no
 * player.
 */
package com.brasavan.radio.kazakhstan;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one radio stream at a time, shared by the whole process.
 */
public class StreamPlayer {

    private static StreamPlayer instance;

    private MediaPlayer mediaPlayer;

    public static synchronized StreamPlayer getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new StreamPlayer();
        }
        return instance;
    }

    /**
     * Stops what plays, then opens, prepares and starts the stream. Throws when the stream can't
     * be opened.
     */
    public void play(String url) throws IOException
    {
        // Stopping first releases the previous player and reports its play time before the new
        // player replaces the reference.
        stop();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setDataSource(url);
        // prepare blocks until the stream is ready. An IOException from setDataSource or prepare
        // leaves before start and markPlayStart, so a start time is marked only for a stream that
        // began.
        mediaPlayer.prepare();
        mediaPlayer.start();
        RadioMain.markPlayStart();
    }

    /**
     * Safe in any state, also when nothing plays or the last play failed.
     */
    public void stop()
    {
        if(mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // This runs on every stop, also when no player existed, so RadioMain must ignore a report
        // with nothing playing; RadioMainTest counts one report after two stops.
        RadioMain.reportPlayDuration();
    }

    /**
     * Starts the current stream again when it was playing and isn't now.
     */
    public void resume()
    {
        if(mediaPlayer != null && !mediaPlayer.isPlaying())
        {
            mediaPlayer.start();
        }
    }

    /**
     * Frees the MediaPlayer; the next getInstance gives a fresh player.
     */
    public void release()
    {
        if(mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Locks the same monitor as the static synchronized getInstance, so clearing can't
        // interleave with creation.
        synchronized(StreamPlayer.class)
        {
            // The identity check keeps a release on an older instance from clearing a newer
            // singleton.
            if(instance == this)
            {
                instance = null;
            }
        }
    }
}
