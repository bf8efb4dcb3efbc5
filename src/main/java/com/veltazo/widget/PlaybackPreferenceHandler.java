/*
 * Keeps the playback selections (picked time, channel, cut count and group, view target and audio
 * flag) in static fields, so every handler instance reads and writes the same values for the life
 * of the process. The constructor also opens a private SharedPreferences file named after the app
 * label. Each getter returns the last value set, except the picked time, which falls back to the
 * current time when none has been set.
 */
package com.veltazo.widget;

import android.content.Context;
import android.content.SharedPreferences;

import com.jvc.nvrmobile.R;

public class PlaybackPreferenceHandler
{    
    public static final String TAG = "widget/PlaybackPreferenceHandler";
    public static final String PLAYBACK_PICKED_DATE_TIME_KEY = "playback picked date time key";
    public static final String PLAYBACK_AUDIO_ON_KEY = "playback audio on key";
    
    
    /**
     * -1 marks "no time picked"; the first read replaces it with the current time, and later reads
     * return that same instant.
     */
    private static long         pickedDateTime   = -1;
    private static int          currentChannel   = 0;
    /**
     * Starts at 1 while the other indices start at 0.
     */
    private static int          currentCutCount  = 1;
    private static int          currentCutGroup  = 0;
    private static int          currentViewTarget= 0;
    private static boolean      playbackAudioIsOn= false;
    
    /**
     * Unlike the static playback values, the context and preferences belong to each instance.
     */
    private Context             mContext         = null;
    private SharedPreferences   preferences      = null;
    
    
    
    public PlaybackPreferenceHandler(Context context)
    {
        this.mContext = context;
        initPreferences();
    }
    
    
    
    private void initPreferences()
    {
        // preferences starts null and is only assigned here, so a freshly constructed handler
        // always opens the file.
        if ( preferences == null )
        {
            // The file name is the app_name string resource, so a different label, for example in
            // another locale, opens a different preferences file.
            preferences = mContext.getSharedPreferences( getApplicationName(), Context.MODE_PRIVATE );
        }
    }
    
    
    
    private String getApplicationName()
    {
        return mContext.getString( R.string.app_name );
    }
    
    
    
    public void setPlaybackPickedDateTime( long pickedDateTime )
    {
        // The field is static, so a value set through one instance is seen by all others.
        this.pickedDateTime = pickedDateTime;
    }
    
    
    
    /**
     * Returns the picked playback time; defaults to the current time if none was set.
     */
    public long getPlaybackPickedDateTime()
    {
        // If nothing was set, the time is fixed at the first read: a read at t=1000 ms stores
        // 1000, and a read at t=5000 ms still returns 1000.
        if ( -1 == pickedDateTime )
        {
            pickedDateTime = System.currentTimeMillis();
        }
        return pickedDateTime;
    }
    
    
    
    public void setPlaybackCurrentCutGroup( int cutGroup )
    {
        this.currentCutGroup = cutGroup;
    }
    
    
    
    public int getPlaybackCurrentCutGroup()
    {
        return this.currentCutGroup;
    }
    


    public void setPlaybackViewTarget( int target )
    {
        this.currentViewTarget = target;
    }



    public int getPlaybackViewTarget()
    {
        return this.currentViewTarget;
    }


    
    public void setPlaybackCurrentChannel( int channel )
    {
        this.currentChannel = channel;
    }
    
    
    
    public int getPlaybackCurrentChannel()
    {
        return this.currentChannel;
    }
    


    public void setPlaybackCutCount( int currentCutCount )
    {
        this.currentCutCount = currentCutCount;
    }
    


    public int getPlaybackCutCount()
    {
        return this.currentCutCount;
    }
    

    
    public void setPlaybackAudioOn( boolean isAudioOn )
    {
        playbackAudioIsOn = isAudioOn;
    }
    
    
    
    
    public boolean isPlaybackAudioOn()
    {
        return playbackAudioIsOn;
    }
}
