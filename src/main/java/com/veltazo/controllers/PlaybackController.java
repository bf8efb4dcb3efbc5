/*
 * A play/pause button and a seek bar that steer the native playback engine through NativeCalls.
 * Each tap flips a local isPlaying flag and sends ACTION_PLAY or ACTION_PAUSE. A drag on the seek
 * bar sends the position as a fraction of the bar's max. While the view is attached, a runnable
 * polls the native progress every 500 ms and shows it on the bar. On the first poll that reads 1
 * or more, it moves the stored picked time forward and asks the NvrPlaybackActivity that is the
 * view's context to load the next clip.
 */
package com.veltazo.controllers;

import selvetix.android.jni.NativeCalls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.jvc.nvrmobile.R;
import com.veltazo.gui.NvrPlaybackActivity;
import com.veltazo.model.NVRTable;
import com.veltazo.widget.PlaybackPreferenceHandler;

/**
 * Play, pause and the play position of the recorded clip. When the clip has played to its end,
 * the picked time moves on by one clip and NvrPlaybackActivity loads the next one.
 */
public class PlaybackController extends LinearLayout {
	public static final String TAG = "VS/PlaybackController";
	public static final int ACTION_PAUSE = 0;
	public static final int ACTION_PLAY = 1;
	private static final int REFRESH_MSEC = 500;

	private Button playPauseButton;
	private SeekBar progressBar;
	/**
	 * Starts true, so the first tap sends ACTION_PAUSE and shows the play label.
	 */
	private boolean isPlaying = true;
	/**
	 * A latch: while progress stays at 1 over several polls, playNextFilm runs only once. The
	 * latch clears as soon as a poll reads below 1 again.
	 */
	private boolean isEndReached = false;

	public PlaybackController(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.playback_controller, this, true);
		playPauseButton = (Button) findViewById(R.id.playback_play_pause);
		progressBar = (SeekBar) findViewById(R.id.playback_progress);

		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isPlaying = !isPlaying;
				NativeCalls.playbackAction(isPlaying ? ACTION_PLAY : ACTION_PAUSE);
				playPauseButton.setText(isPlaying ? R.string.pause : R.string.play);
			}
		});

		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags are sent. setProgress in the refresh runnable also fires this
				// callback, with fromUser false, and those calls must not go back to the native
				// side. For example, progress 250 on a max of 1000 sends 0.25.
				if (fromUser) {
					NativeCalls.setPlaybackPlayProgress((float) progress / seekBar.getMax());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			float progress = NativeCalls.getPlaybackPlayProgress();
			// Scales the 0..1 fraction to the bar's range, truncating toward zero.
			progressBar.setProgress((int) (progress * progressBar.getMax()));
			if (progress < 1f) {
				isEndReached = false;
			} else if (!isEndReached) {
				isEndReached = true;
				playNextFilm();
			}
			// The runnable reschedules itself, so polling goes on until onDetachedFromWindow
			// removes it.
			postDelayed(this, REFRESH_MSEC);
		}
	};

	private void playNextFilm() {
		PlaybackPreferenceHandler preferenceHandler = new PlaybackPreferenceHandler(getContext());
		// Adds RECORD_BUFFER_LENGTH minutes in milliseconds. With a length of 5, that is 300000
		// ms. The 1000L turns the product into a long before it is added to the stored time.
		preferenceHandler.setPlaybackPickedDateTime(preferenceHandler.getPlaybackPickedDateTime()
				+ NVRTable.RECORD_BUFFER_LENGTH * 60 * 1000L);
		((NvrPlaybackActivity) getContext()).playNextFilm();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(refresh);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removing the pending runnable stops the polling loop that onAttachedToWindow started.
		removeCallbacks(refresh);
		super.onDetachedFromWindow();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		playPauseButton.setEnabled(enabled);
		progressBar.setEnabled(enabled);
	}
}
