/*
 * Robolectric tests of the NVR playback screen, reached as a user would: live view, then the
 * record-type switch, then the time picker set to 10:30, then NvrPlaybackActivity built from the
 * intent the picker starts. The @Before step stores one cut, channel 1, view target 1 and audio
 * off. Tests check the clip paths the device is asked for, the saved preferences, how the progress
 * bar moves, photo names and the way back to live view. openPlayback keeps the picker's intent so
 * that a test can open the picker a second time.
 */
package com.veltazo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.jvc.nvrmobile.R;
import com.veltazo.AppTest;
import com.veltazo.standin.StandInDevice;
import com.veltazo.widget.PlaybackPreferenceHandler;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import selvetix.android.jni.ShadowNativeCalls;

public class PlaybackTest extends AppTest {
	/**
	 * Each clip name is a start and an end four minutes apart. NEXT_CLIP starts where CLIP ends,
	 * the span that should load after CLIP.
	 */
	private static final String CLIP = "20261201103000-20261201103400.3gp";
	private static final String NEXT_CLIP = "20261201103400-20261201103800.3gp";

	private PlaybackPreferenceHandler preferences;
	private Intent pickerIntent;

	@Before
	public void oneCutOnSecondChannel() {
		preferences = new PlaybackPreferenceHandler(RuntimeEnvironment.getApplication());
		preferences.setPlaybackCutCount(1);
		preferences.setPlaybackCurrentChannel(1);
		preferences.setPlaybackCurrentCutGroup(0);
		preferences.setPlaybackViewTarget(1);
		preferences.setPlaybackAudioOn(false);
	}

	private void waitForPlayback(NvrPlaybackActivity playback, String... paths) {
		// Playback waits on playbackCodes rather than liveCodes, with the playback zoom button as
		// its readiness sign.
		waitForStreams(ShadowNativeCalls.playbackCodes, playback.findViewById(R.id.dvr_playback_zoom_button), paths);
	}

	/** From the device list through live view and the time picker to playback of Dec 1, 10:30. */
	private NvrPlaybackActivity openPlayback() {
		NVRActivity live = open(NVRActivity.class, nvr("Shop"));
		// The live screen must have its one stream and an enabled zoom before the switch is
		// touched. The switch finishes the live screen at once.
		waitFor(() -> ShadowNativeCalls.liveCodes.size() == 1 && live.findViewById(R.id.dvr_zoom_button).isEnabled());
		touch(live.findViewById(R.id.record_type_switch), MotionEvent.ACTION_DOWN);
		assertTrue(live.isFinishing());

		pickerIntent = shadowOf(live).getNextStartedActivity();
		PlaybackTimePickerActivity picker = Robolectric.buildActivity(PlaybackTimePickerActivity.class, pickerIntent).setup().get();
		((DatePicker) picker.findViewById(R.id.playback_datePicker)).updateDate(2026, Calendar.DECEMBER, 1);
		TimePicker time = (TimePicker) picker.findViewById(R.id.playback_timePicker);
		time.setHour(10);
		time.setMinute(30);
		// The third view in the first row of the picker's column is the one clicked to confirm the
		// chosen time.
		ViewGroup column = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) column.getChildAt(0)).getChildAt(2).performClick();

		NvrPlaybackActivity playback = Robolectric.buildActivity(NvrPlaybackActivity.class,
				shadowOf(picker).getNextStartedActivity()).setup().get();
		// Channel 1 in one cut gives the first URI, and the four-minute clip starts at the picked
		// 10:30.
		waitForPlayback(playback, "/ch01/0/" + CLIP);
		return playback;
	}

	private void switchTo(NvrPlaybackActivity playback, int id, String... paths) {
		device.rtspUrls.clear();
		touch(playback.findViewById(id), MotionEvent.ACTION_DOWN);
		waitForPlayback(playback, paths);
	}

	@Test
	public void pickerReopensOnTheTimePickedLast() {
		openPlayback();
		PlaybackTimePickerActivity picker = Robolectric.buildActivity(PlaybackTimePickerActivity.class, pickerIntent).setup().get();
		DatePicker date = (DatePicker) picker.findViewById(R.id.playback_datePicker);
		TimePicker time = (TimePicker) picker.findViewById(R.id.playback_timePicker);
		// DatePicker months count from 0, so December reads 11. The string shows the second picker
		// opened at the time picked before.
		assertEquals("2026-11-1 10:30", date.getYear() + "-" + date.getMonth() + "-" + date.getDayOfMonth() + " "
				+ time.getHour() + ":" + time.getMinute());
	}

	@Test
	public void videoIsCentredInItsArea() {
		NvrPlaybackActivity playback = openPlayback();
		View area = playback.findViewById(R.id.nvr_playback_division_view);
		View video = ((ViewGroup) area).getChildAt(0);
		int w = ShadowNativeCalls.FRAME_WIDTH, h = ShadowNativeCalls.FRAME_HEIGHT;
		// Waits until the video has the frame's shape: width*h and height*w differ by less than w,
		// which is under one pixel of height.
		waitFor(() -> video.getWidth() > 0 && Math.abs(video.getWidth() * h - video.getHeight() * w) < w); // frame's shape

		LinearLayout.LayoutParams place = (LinearLayout.LayoutParams) video.getLayoutParams();
		// An equal margin on each side, within 1 px, means the video is centred.
		assertEquals(area.getWidth(), 2 * place.leftMargin + place.width, 1);
		assertEquals(area.getHeight(), 2 * place.topMargin + place.height, 1);
	}

	@Test
	public void channelButtonSwitchesChannel() {
		NvrPlaybackActivity playback = openPlayback();
		AudioTrack track = audioTrack(playback);
		// Button 06 selects channel index 5, and the clip stays the same.
		switchTo(playback, R.id.dvr_playback_channel_06_button, "/ch05/0/" + CLIP);
		assertEquals(5, preferences.getPlaybackCurrentChannel());
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState()); // the old player is released
	}

	@Test
	public void fourCutPlaysTheGroupFromTheSameTimeAndTheLastGroupWhatItHas() throws Exception {
		device.stop();
		device = new StandInDevice(0, "admin", PASSWORD, 6).start();
		NvrPlaybackActivity playback = openPlayback();
		// Switching to four cut keeps the picked time, so all four streams ask for the same CLIP.
		switchTo(playback, R.id.dvr_playback_channel_four_cut_image_button,
				"/ch00/1/" + CLIP, "/ch01/1/" + CLIP, "/ch02/1/" + CLIP, "/ch03/1/" + CLIP);
		// On this 6-channel device, channel 06 in four cut opens group 1, which holds only
		// channels 4 and 5.
		switchTo(playback, R.id.dvr_playback_channel_06_button, "/ch04/1/" + CLIP, "/ch05/1/" + CLIP); // of 6 channels
		ViewGroup bottom = (ViewGroup) ((ViewGroup) playback.findViewById(R.id.nvr_playback_division_view)).getChildAt(1);
		// After the touch the view target reads 0.
		touch(bottom.getChildAt(1), MotionEvent.ACTION_UP); // an empty tile
		assertEquals(0, preferences.getPlaybackViewTarget());
	}

	@Test
	public void pauseHoldsThePositionPlayMovesItAndSeekingSetsIt() {
		NvrPlaybackActivity playback = openPlayback();
		View playPause = playback.findViewById(R.id.playback_play_pause);
		SeekBar progress = (SeekBar) playback.findViewById(R.id.playback_progress);

		playPause.performClick();
		// 1 s of looper time lets the pause take effect before the position is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		float paused = progress.getProgress();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
		assertEquals(paused, progress.getProgress(), 0f);

		playPause.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
		// 24 s of a 240-second clip moved the bar 100 units, about 0.24 s per unit, with a 3-unit
		// tolerance.
		assertEquals(paused + 100, progress.getProgress(), 3f);

		// The listener is called directly with fromUser true, as a drag would call it.
		shadowOf(progress).getOnSeekBarChangeListener().onProgressChanged(progress, 500, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // one refresh, at most 2 units of play later
		assertEquals(500, progress.getProgress(), 3f);
	}

	@Test
	public void endOfClipLoadsTheNextOne() {
		NvrPlaybackActivity playback = openPlayback();
		SeekBar progress = (SeekBar) playback.findViewById(R.id.playback_progress);
		device.rtspUrls.clear();
		// 999 is at the end of the bar, so the next four-minute clip is requested and the saved
		// time moves to minute 34, that clip's start.
		shadowOf(progress).getOnSeekBarChangeListener().onProgressChanged(progress, 999, true);

		waitForPlayback(playback, "/ch01/0/" + NEXT_CLIP);
		Calendar picked = Calendar.getInstance();
		picked.setTimeInMillis(preferences.getPlaybackPickedDateTime());
		assertEquals(34, picked.get(Calendar.MINUTE));

		playback.finish();
		// After finish(), playNextFilm must notice the screen is closing. Idling then lets its
		// task end and clear the flag.
		playback.playNextFilm(); // cancelled, as the screen is closing
		idle();
		assertFalse(NvrPlaybackActivity.isExecutingPlayNextFilmTask);
	}

	@Test
	public void cameraButtonSavesJpeg() {
		NvrPlaybackActivity playback = openPlayback();
		press(playback.findViewById(R.id.dvr_playback_camera_button));

		// The photo name ends with the channel and the picked start, given as two-digit year,
		// month, day, hour and minute.
		assertTrue(onlyPhoto().getName().endsWith("_ch01_2612011030.jpg"));
	}

	@Test
	public void liveButtonGoesBackToLiveView() {
		NvrPlaybackActivity playback = openPlayback();
		View liveButton = playback.findViewById(R.id.playback_record_type_switch);
		// Touching the live button finishes playback and starts NVRActivity with the same
		// device_info, whose element 0 is the name.
		assertTrue(liveButton.isShown());
		touch(liveButton, MotionEvent.ACTION_DOWN);

		waitFor(playback::isFinishing);
		Intent live = shadowOf(playback).getNextStartedActivity();
		assertEquals(NVRActivity.class.getName(), live.getComponent().getClassName());
		assertEquals("Shop", live.getStringArrayExtra("device_info")[0]);
	}
}
