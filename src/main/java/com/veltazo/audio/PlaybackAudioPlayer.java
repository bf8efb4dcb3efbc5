/*
 * Plays the audio of a recorded playback stream through the native playback calls. The constructor
 * sets up native playback audio for a channel and builds an 8000 Hz mono 16-bit streaming
 * AudioTrack. open starts a maximum-priority thread that copies native PCM buffers into the track
 * until close or delete set the volatile isStop flag. delete also frees the native side, waits up
 * to a second for the thread and releases the track.
 */
package com.veltazo.audio;

import selvetix.android.jni.NativeCalls;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class PlaybackAudioPlayer {
    private AudioTrack audioTrack = null;
    private int sampleRate = 8000;
    public static final String TAG = "VS/PlaybackAudioPlayer";
    private Thread playThread;

    private int minBufferSize;
    Context context;

    //constructor
    public PlaybackAudioPlayer(Context con, int cid, int multiChannel) {
        // multiChannel is passed on unchanged as the native stereo argument; native playback audio
        // is set up here, and open later opens it at the sample rate.
        NativeCalls.initPlaybackAudio(cid, multiChannel);
        isStop = false;

        this.context = con;
        minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
                AudioTrack.MODE_STREAM);
    }

    public void open(int cid) {
        NativeCalls.openPlaybackAudio(cid, sampleRate);
        isStop = false;

        audioTrack.flush();
        audioTrack.play();

        playThread = new Thread(playRunnable);
        playThread.setPriority(Thread.MAX_PRIORITY);
        playThread.start();
    }

    public void setID(int cid) {
        NativeCalls.setPlaybackID(cid);
        audioTrack.flush();
        Log.e(TAG, "setID end");
    }

    public void close() {
        NativeCalls.closePlaybackAudio();
        isStop = true;
    }

    public void delete() {
        NativeCalls.closePlaybackAudio();
        isStop = true;

        NativeCalls.deletePlaybackAudio();
        // The play thread writes to the track until it sees isStop; it gets a second to end first.
        try {
            if (playThread != null)
                playThread.join(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        audioTrack.release();
    }

    private volatile boolean isStop = false;
    Runnable playRunnable = new Runnable() {

        @Override
        public void run() {
            while (!isStop) {
                byte[] byteArray = NativeCalls.playPlaybackSound();
                // Checked again after the blocking fetch so that a buffer arriving after close or
                // delete is dropped rather than written to a track that may be about to be
                // released.
                if (isStop)
                    break;
                if (byteArray != null) {
                    audioTrack.write(byteArray, 0, byteArray.length);
                    System.gc();
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.e(TAG, "end play sound runnable");
            isStop = false;
            audioTrack.flush();
            // The track is also stopped here; open calls play again, so the same track can be
            // reused after close.
            audioTrack.stop();
        }
    };
}
