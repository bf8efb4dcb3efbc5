/*
 * Robolectric tests of the NVR live screen (NVRActivity) against the device fixture. The @Before
 * step stores one cut, channel 0, cut group 0 and view target 0, and tests change these before
 * opening the screen because the screen starts from them. Tests check which RTSP paths the device
 * is asked for, what the preferences hold afterwards, and how the zoom, sound, photo and failure
 * paths behave. switchTo clears device.rtspUrls before its touch, so waitForStreams matches only
 * the paths the switch asks for.
 */
package com.veltazo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jvc.nvrmobile.R;
import com.veltazo.AppTest;
import com.veltazo.standin.StandInDevice;
import com.veltazo.widget.PlaybackPreferenceHandler;
import com.veltazo.widget.Widget;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import selvetix.android.jni.ShadowNativeCalls;

public class NvrLiveTest extends AppTest {
	/**
	 * Uses the application context, so it reads and writes the same store the screen uses: values
	 * set before opening are seen by the screen, and values it saves can be read back.
	 */
	private PlaybackPreferenceHandler preferences;

	@Before
	public void oneCutOnFirstChannel() {
		preferences = new PlaybackPreferenceHandler(RuntimeEnvironment.getApplication());
		preferences.setPlaybackCutCount(1);
		preferences.setPlaybackCurrentChannel(0);
		preferences.setPlaybackCurrentCutGroup(0);
		preferences.setPlaybackViewTarget(0);
	}

	private NVRActivity openNvr(String... paths) {
		NVRActivity nvr = open(NVRActivity.class, nvr("Shop"));
		// The zoom button is passed in because the screen keeps it disabled until its streams have
		// answered, as the slow-stream test shows.
		waitForStreams(ShadowNativeCalls.liveCodes, nvr.findViewById(R.id.dvr_zoom_button), paths);
		return nvr;
	}

	private void switchTo(NVRActivity nvr, int id, String... paths) {
		device.rtspUrls.clear();
		touch(nvr.findViewById(id), MotionEvent.ACTION_DOWN);
		waitForStreams(ShadowNativeCalls.liveCodes, nvr.findViewById(R.id.dvr_zoom_button), paths);
	}

	@Test
	public void opensSavedChannelInOneCut() {
		preferences.setPlaybackCurrentChannel(2);
		// One cut plays the channel's first URI from device_info, ch02/0. Four cut uses the second
		// URI, /1.
		NVRActivity nvr = openNvr("/ch02/0");
		assertEquals("NVR Mobile / Shop", nvr.getTitle().toString());
	}

	@Test
	public void channelButtonSwitchesChannel() {
		NVRActivity nvr = openNvr("/ch00/0");
		AudioTrack track = audioTrack(nvr);
		// Button 04 selects channel index 3, so the path is /ch03/0 and the saved channel is 3.
		switchTo(nvr, R.id.dvr_channel_04_button, "/ch03/0");
		assertEquals(3, preferences.getPlaybackCurrentChannel());
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState()); // the old player is released
	}

	@Test
	public void slowStreamsLeaveTheScreenRunningWithControlsOff() {
		// Each DESCRIBE is answered 1 s late. After the first one arrives, 1 s of looper time
		// still leaves zoom disabled, and zoom only turns on once the answer is in.
		device.rtspDelayMsec = 1000;
		NVRActivity nvr = open(NVRActivity.class, nvr("Shop"));
		View zoom = nvr.findViewById(R.id.dvr_zoom_button);
		waitFor(() -> device.rtspUrls.size() == 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(zoom.isEnabled());
		waitFor(zoom::isEnabled);

		touch(nvr.findViewById(R.id.dvr_channel_four_cut_image_button), MotionEvent.ACTION_DOWN);
		// The urls are not cleared here, so a size of 2 means the four-cut switch has sent its
		// first request. 2 s later zoom must still be off while the other answers are pending.
		waitFor(() -> device.rtspUrls.size() == 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(zoom.isEnabled());
		waitForStreams(ShadowNativeCalls.liveCodes, zoom, "/ch00/1", "/ch01/1", "/ch02/1", "/ch03/1");
	}

	@Test
	public void lastGroupOfFourCutShowsTheChannelsItHas() throws Exception {
		device.stop();
		// A 6-channel device with four cut and group 1 gives channels 4 and 5 only. The bottom
		// row's second tile therefore has no channel, and touching it leaves view target 0.
		device = new StandInDevice(0, "admin", PASSWORD, 6).start();
		preferences.setPlaybackCutCount(4);
		preferences.setPlaybackCurrentCutGroup(1);
		NVRActivity nvr = openNvr("/ch04/1", "/ch05/1");
		ViewGroup bottom = (ViewGroup) ((ViewGroup) nvr.findViewById(R.id.nvr_division_view)).getChildAt(1);
		touch(bottom.getChildAt(1), MotionEvent.ACTION_UP); // an empty tile
		assertEquals(0, preferences.getPlaybackViewTarget());
	}

	@Test
	public void leavingWhileTheDeviceLoadsStartsNoStream() throws Exception {
		Intent request = openRow(launchList(nvr("Shop")), 0);
		// The delay comes after the list row is opened. The screen is then taken down while it is
		// still reading the device.
		device.httpDelayMsec = 1000;
		Robolectric.buildActivity(NVRActivity.class, request).setup().pause().stop().destroy();
		assertNoStreamStarts();
	}

	@Test
	public void deviceGoneWhenTheScreenOpensEndsIt() throws Exception {
		String[] shop = nvr("Shop");
		Intent request = openRow(launchList(shop), 0);
		// Port 0 takes a free port, which closes at the end of the try, so element 4 then names a
		// port nothing listens on. Only the request's copy is changed, after the list has used the
		// working one.
		try (ServerSocket closed = new ServerSocket(0)) {
			shop[4] = "" + closed.getLocalPort();
		}
		request.putExtra("device_info", shop);
		NVRActivity nvr = Robolectric.buildActivity(NVRActivity.class, request).setup().get();
		waitFor(nvr::isFinishing);
		// Sleeping and idling after the screen finishes lets late background work reach the main
		// looper, so any error it raises shows up in this test.
		Thread.sleep(200);
		idle();
	}

	@Test
	public void fourCutSelectedTileAndCutModeSurviveReopening() {
		preferences.setPlaybackCurrentChannel(5);
		NVRActivity nvr = openNvr("/ch05/0");
		// Channel 5 in four cut falls in group 1, channels 4 to 7. Touching the bottom right tile
		// selects channel 7, which must still be the choice after the screen is reopened.
		switchTo(nvr, R.id.dvr_channel_four_cut_image_button, "/ch04/1", "/ch05/1", "/ch06/1", "/ch07/1");
		ViewGroup division = (ViewGroup) nvr.findViewById(R.id.nvr_division_view);
		touch(((ViewGroup) division.getChildAt(1)).getChildAt(1), MotionEvent.ACTION_UP); // bottom right

		// `opened`, from AppTest, is taken down fully, so the reopened screen starts from the
		// saved preferences alone. The urls are cleared so openNvr matches only the new requests.
		opened.pause().stop().destroy();
		device.rtspUrls.clear();
		nvr = openNvr("/ch04/1", "/ch05/1", "/ch06/1", "/ch07/1");
		switchTo(nvr, R.id.dvr_channel_one_cut_image_button, "/ch07/0");
		assertEquals(7, preferences.getPlaybackCurrentChannel());
	}

	@Test
	public void cameraButtonSavesJpegNamedByTimeAndChannel() {
		NVRActivity nvr = openNvr("/ch00/0");
		press(nvr.findViewById(R.id.dvr_camera_button));

		String name = onlyPhoto().getName();
		// The expected name is six two-digit groups joined by dots, then _ch00.jpg.
		assertTrue(name, name.matches("\\d\\d(\\.\\d\\d){5}_ch00\\.jpg"));
	}

	@Test
	public void zoomTogglesAndResets() {
		NVRActivity nvr = openNvr("/ch00/0");
		View zoom = nvr.findViewById(R.id.dvr_zoom_button);
		View division = nvr.findViewById(R.id.nvr_division_view);
		touch(zoom, MotionEvent.ACTION_DOWN);
		assertTrue(Widget.isZoomable());

		// The drag moves 50 px across and 20 px down while zoom is on, which changes zoom[1].
		// Turning zoom off must reset zoom[0] to 1 and zoom[1] to 0.
		division.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		division.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 60, 30, 0));
		assertNotEquals(0f, ShadowNativeCalls.zoom.get(0)[1], 0f);

		touch(zoom, MotionEvent.ACTION_DOWN);
		assertFalse(Widget.isZoomable());
		assertEquals(0f, ShadowNativeCalls.zoom.get(0)[1], 1e-6f);
		assertEquals(1f, ShadowNativeCalls.zoom.get(0)[0], 1e-6f);
	}

	@Test
	public void soundOpensAndCloses() {
		NVRActivity nvr = openNvr("/ch00/0");
		touch(nvr.findViewById(R.id.dvr_sound_button), MotionEvent.ACTION_DOWN);
		assertTrue(ShadowNativeCalls.audioOpen);
		touch(nvr.findViewById(R.id.dvr_sound_button), MotionEvent.ACTION_DOWN);
		assertFalse(ShadowNativeCalls.audioOpen);
	}

	@Test
	public void refusedStreamEndsWithItsCodeInTheListDialog() throws Exception {
		String[] shop = nvr("Shop");
		// Here the list itself gets the closed port in element 5, so the screen fails to connect.
		// The list's dialog then carries the refusal's text under "Connection failed.".
		try (ServerSocket closed = new ServerSocket(0)) {
			shop[5] = "" + closed.getLocalPort();
		}
		VSListActivity list = launchList(shop);
		Intent request = openRow(list, 0);
		NVRActivity nvr = Robolectric.buildActivity(NVRActivity.class, request).setup().get();
		waitFor(nvr::isFinishing);

		returnResult(list, request, nvr);
		assertEquals("Connection failed.\nConnection refused.", dialogMessage());
	}
}
