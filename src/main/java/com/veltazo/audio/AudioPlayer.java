/*
 * Plays live audio for one channel. The constructor builds an 8000 Hz mono 16-bit streaming
 * AudioTrack. open starts the native audio source and a thread that copies its PCM buffers into
 * the track, and close or delete end that thread through the shared volatile isStop flag. delete
 * also frees the native side and releases the track, so nothing may follow it.
 */
package com.veltazo.audio;

import selvetix.android.jni.NativeCalls;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class AudioPlayer {
    private AudioTrack audioTrack = null;
    private int sampleRate = 8000;
    public static final String TAG = "VS/AudioPlayer";
    private Thread playThread;
    private int minBufferSize;
    Context context;

    public AudioPlayer(Context con) {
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
        NativeCalls.openAudio(cid, sampleRate);
        // Cleared before the thread starts so its loop runs; each open starts a new thread, and
        // playThread keeps only the newest one.
        isStop = false;

        audioTrack.flush();
        audioTrack.play();

        playThread = new Thread(playRunnable);
        playThread.start();
    }

    public void setID(int cid) {
        NativeCalls.setID(cid);
        audioTrack.flush();
    }

    public void close() {
        NativeCalls.closeAudio();
        // Only signals the loop, which ends after its current fetch or sleep; the track is not
        // released, so a later open can reuse it.
        isStop = true;
    }

    public void delete() {
        NativeCalls.closeAudio();
        isStop = true;
        NativeCalls.deleteAudio();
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
            // A null buffer means nothing is ready, so the loop sleeps 10 ms, which at 8000
            // samples of 2 bytes a second is about 160 bytes of audio.
            while (!isStop) {
                byte[] byteArray = NativeCalls.playSound();
                if (byteArray != null) {
                    Log.e(TAG, "In Java: byteArray length = " + byteArray.length);
                    audioTrack.write(byteArray, 0, byteArray.length);
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.e(TAG, "end play sound runnable");
            // On exit the flag is cleared for the next open and any unplayed data in the track is
            // dropped.
            isStop = false;
            audioTrack.flush();
        }
    };
}
