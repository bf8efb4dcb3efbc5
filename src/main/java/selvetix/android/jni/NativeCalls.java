/*
 * Declares the Java side of the native video, playback and audio engine. Every method is static
 * native and bound to code in the libraries that the static block loads when the class is first
 * used. Calls take an integer channel number and fall into groups for live streams, recorded
 * playback and audio. The audio players in this program use only the audio init, open, close and
 * delete calls, the ID setters and the two sound-fetch calls.
 */
package selvetix.android.jni;

import android.graphics.Bitmap;

public class NativeCalls
{
    //internal
    public static native void initVariable(int channelNumber);
    /**
     * Also called by the live audio player when it switches channel, after which the player
     * flushes its track.
     */
    public static native void setID(int channelNumber);
    public static native void setCoordinate(int id, float nx, float ny);
    public static native void setScale(int id, float bfsize, float afsize);
    public static native void deAlloc(int channelNumber);
    public static native void initOpenGLes(int channelNumber);
    public static native void initFrameStorage(int channelNumber, int width, int height);
    public static native int getDecodeHeight(int channelNumber);
    public static native int getDecodeWidth(int channelNumber);
    public static native int renderSreaming(int channelNumber, int msec) ;
    public static native void showEmptyFrame(int channelNumber);
    public static native int connection(int channelNumber, String ip, String port, String url, int rotate);
    public static native void drawBitmap(Bitmap bitmap, int channelNumber);

    //playback
    public static native void initPlaybackVariable(int channelNumber);
    public static native void setPlaybackID(int channelNumber);
    public static native void setPlaybackCoordinate(int id, float nx, float ny);
    public static native void setPlaybackScale(int id, float bfsize, float afsize);
    public static native void dePlaybackAlloc(int channelNumber);
    public static native void initPlaybackOpenGLes(int channelNumber);
    public static native void initPlaybackFrameStorage(int channelNumber, int width, int height);
    public static native int connectionPlayback(int channelNumber, String ip, String port, String url);
    public static native void playbackDisplay(int channelNumber, int msec) ;
    public static native int getPbDecodeHeight(int channelNumber);
    public static native int getPbDecodeWidth(int channelNumber);
    public static native int playbackStart(int channelNumber);
    public static native int playbackStop();

    public static native int playPlaybackNextFrame(int channelNumber);
    /**
     * Returns a PCM buffer or null; the playback audio player writes each buffer into its 8000 Hz
     * mono 16-bit track and sleeps 10 ms on null.
     */
    public static native byte[] playPlaybackSound();

    public static native int getPlaybackStaus();
    public static native float getPlaybackReadProgress(int channelNumber);
    public static native float getPlaybackWriteProgress(int channelNumber);

    public static native float getPlaybackPlayProgress();
    public static native void setPlaybackPlayProgress(float ratio);



    //common
    public static native void playbackAction(int action);
    public static native void setPlaybackReadProgress(int channelNumber, float ratio);


    //audio
    public static native void initPlaybackAudio(int channelNumber, int stereo);
    public static native void openPlaybackAudio(int channelNumber, int samplingRate);
    public static native void closePlaybackAudio();
    public static native void deletePlaybackAudio();

    /**
     * samplingRate receives 8000 from the live player, the same rate at which its AudioTrack
     * plays.
     */
    public static native void openAudio(int channelNumber, int samplingRate);
    public static native void closeAudio();

    public static native void deleteAudio();

    public static native float getPlaybackDownloadProgress(int channelNumber);
    public static native float getSlowestPlaybackReadProgress();
    public static native float getSlowestPlaybackWriteProgress();


    public static native int playPlaybackNextIFrame(int channelNumber);
    public static native int playPlaybackPreviousIFrame(int channelNumber);

    /**
     * Live counterpart of playPlaybackSound; the live audio player polls it until its stop flag is
     * set.
     */
    public static native byte[] playSound();

    public static native int getAudioBuffer(int cid, byte[] buf, int len);
    public static native int getPlaybackAudioBuffer(int cid, byte[] buf, int len);

    static {
        // Loaded in this order while the class initialises. If any load throws, the class is left
        // unusable and later uses of it throw NoClassDefFoundError.
        System.loadLibrary("ffmpeg");

        System.loadLibrary("live555");

        System.loadLibrary("selvetix");
    }
}
