/*
 * Robolectric tests of the single-camera screen (MessoaActivity) and of MessoaTable, both run
 * against the `device` fixture inherited from AppTest. Most tests open the screen and wait until
 * the native live call records a code for slot 0. The failure tests open it from a list screen
 * instead and read the dialog message the list shows once the camera screen finishes. Device
 * fields such as codecs and httpDelayMsec are set before the screen is built, because the screen
 * reads the device while it starts.
 */
package com.veltazo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.MotionEvent;

import com.jvc.nvrmobile.R;
import com.veltazo.AppTest;
import com.veltazo.model.MessoaTable;
import com.veltazo.widget.Widget;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import selvetix.android.jni.ShadowNativeCalls;

public class MessoaTest extends AppTest {

	/**
	 * Returns only after the first live stream has answered, so asserts on device.rtspUrls and
	 * liveCodes see that first attempt.
	 */
	private MessoaActivity openCamera(String stream) {
		MessoaActivity camera = open(MessoaActivity.class, camera("Door", stream, PASSWORD));
		waitFor(() -> ShadowNativeCalls.liveCodes.containsKey(0));
		return camera;
	}

	/** Opens the camera from a new list and hands its result back; the list's dialog message. */
	private String failingCamera(String stream, String password) {
		VSListActivity list = launchList(camera("Door", stream, password));
		Intent request = openRow(list, 0);
		MessoaActivity camera = Robolectric.buildActivity(MessoaActivity.class, request).setup().get();
		// The camera screen finishes by itself on a failed login or an off stream. Its result then
		// goes back to the list for this request, and only then does the list show the message
		// returned at the end.
		waitFor(camera::isFinishing);
		returnResult(list, request, camera);
		return dialogMessage();
	}

	@Test
	public void playsTheChosenStreamAtThePortTheCameraReports() {
		// codecs[1] is the second stream. The "(640x480)" detail must be ignored, and the /mpeg4
		// path asserted below shows the stream is still read as MPEG4.
		device.codecs[1] = "MPEG4(640x480)";
		MessoaActivity camera = openCamera("Secondary");

		assertEquals("NVR Mobile / Door", camera.getTitle().toString());
		// With "Secondary" and MPEG4, the port is cameraRtspPort(2), which the device lists as
		// MPEG4_2. The url carries the login, which the device needs before its RTSP port answers
		// 200.
		assertEquals("rtsp://admin:" + PASSWORD + "@127.0.0.1:" + device.cameraRtspPort(2) + "/mpeg4",
				device.rtspUrls.get(0));
		assertEquals(200, (int) ShadowNativeCalls.liveCodes.get(0));
	}

	@Test
	public void soundZoomAndCameraButtonsWork() {
		MessoaActivity camera = openCamera("Primary");
		// These buttons act on ACTION_DOWN, so one down event is a press. The zoom button toggles,
		// so its second touch turns zoom off again.
		touch(camera.findViewById(R.id.messoa_sound_button), MotionEvent.ACTION_DOWN);
		assertTrue(ShadowNativeCalls.audioOpen);
		touch(camera.findViewById(R.id.messoa_zoom_button), MotionEvent.ACTION_DOWN);
		assertTrue(Widget.isZoomable());
		touch(camera.findViewById(R.id.messoa_zoom_button), MotionEvent.ACTION_DOWN);
		assertFalse(Widget.isZoomable());

		press(camera.findViewById(R.id.messoa_camera_button));
		// The name ends with the codec of the primary stream, which is codecs[0] and H264 unless a
		// test changes it.
		assertTrue(onlyPhoto().getName().endsWith("_h264.jpg"));
	}

	/** Opens the camera from a new list while the camera answers its login slowly. */
	private ActivityController<MessoaActivity> openWhileLoggingIn() {
		Intent request = openRow(launchList(camera("Door", "Primary", PASSWORD)), 0);
		// The delay is set only after the list row is opened, so each HTTP answer the camera
		// screen waits for while it starts takes 500 ms.
		device.httpDelayMsec = 500;
		return Robolectric.buildActivity(MessoaActivity.class, request).setup();
	}

	@Test
	public void buttonsTouchesAndTurningDuringLoginDoNoHarm() {
		ActivityController<MessoaActivity> controller = openWhileLoggingIn();
		MessoaActivity camera = controller.get();
		touch(camera.findViewById(R.id.messoa_videoview), MotionEvent.ACTION_DOWN);
		press(camera.findViewById(R.id.messoa_camera_button));
		touch(camera.findViewById(R.id.messoa_zoom_button), MotionEvent.ACTION_DOWN);
		touch(camera.findViewById(R.id.messoa_zoom_button), MotionEvent.ACTION_DOWN); // on and off, or off and on
		Configuration turned = new Configuration(camera.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned);

		// The test passes if the stream still starts after all of the input above arrived during
		// login.
		waitFor(() -> ShadowNativeCalls.liveCodes.containsKey(0));
	}

	@Test
	public void leavingDuringLoginStartsNoStream() throws Exception {
		// The screen is taken down before the slow login answers, so any stream started afterwards
		// would come from a screen that is already gone.
		openWhileLoggingIn().pause().stop().destroy();
		assertNoStreamStarts();
	}

	@Test
	public void wrongPasswordEndsInTheLoginDialog() {
		assertEquals("Login failed: check the user and password.", failingCamera("Primary", "wrong"));
	}

	@Test
	public void streamThatIsOffEndsInItsDialog() {
		// Turning the third stream OFF makes the screen end, and the list shows the message for
		// that stream.
		device.codecs[2] = "OFF";
		assertEquals("The third stream is off on this camera.", failingCamera("Third", PASSWORD));
	}

	@Test
	public void tableReadsCodecsWithAndWithoutDetailsPortsAndOffStreams() {
		// These three codecs are expected to give types 1, 0 and -1. The MPEG4 first stream maps
		// to cameraRtspPort(1) (MPEG4_1), and the H264 second stream maps to cameraRtspPort(4)
		// (H264_2).
		device.codecs[0] = "MPEG4";
		device.codecs[1] = "H264(704x480)";
		device.codecs[2] = "OFF";
		String[] info = camera("Door", "Third", PASSWORD);
		MessoaTable table = new MessoaTable(RuntimeEnvironment.getApplication(), info);
		assertTrue(table.init());

		assertEquals(1, table.getCodecType(0));
		assertEquals(0, table.getCodecType(1));
		assertEquals(-1, table.getCodecType(2));
		assertEquals("rtsp://127.0.0.1:" + device.cameraRtspPort(1) + "/mpeg4", table.getPath(0));
		assertEquals("rtsp://127.0.0.1:" + device.cameraRtspPort(4) + "/h264", table.getPath(1));
		// The OFF stream gets an empty path. Because "Third" is the stream chosen, isRtspPathWell
		// answers false.
		assertEquals("", table.getPath(2));
		assertFalse(table.isRtspPathWell());

		// init reads the device again, so a table built from changed info must answer false rather
		// than reuse anything read before.
		info[9] = "wrong";
		assertFalse(new MessoaTable(RuntimeEnvironment.getApplication(), info).init());
	}
}
