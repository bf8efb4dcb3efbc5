package com.veltazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.veltazo.gui.VSListActivity;
import com.veltazo.model.DevicesRecord;
import com.veltazo.standin.StandInDevice;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import selvetix.android.jni.ShadowNativeCalls;

/**
 * Starts the stand-in device for each test and drives the app from its device list.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final String PASSWORD = "secret";
	protected StandInDevice device;
	/** The controller of the activity that open() started last. */
	protected ActivityController<? extends Activity> opened;

	@Before
	public void startDevice() throws Exception {
		ShadowNativeCalls.reset();
		device = new StandInDevice(0, "admin", PASSWORD, 8).start();
	}

	@After
	public void stopDevice() throws Exception {
		device.stop();
	}

	protected String[] nvr(String name) {
		return new String[] { name, "NVR", "NDR891", "127.0.0.1", "" + device.httpPort(), "" + device.rtspPort(),
				"admin", "******", "Primary", PASSWORD };
	}

	protected String[] camera(String name, String stream, String password) {
		return new String[] { name, "Messoa IP Camera", "NCB858", "127.0.0.1", "" + device.httpPort(), "554",
				"admin", "******", stream, password };
	}

	/** Saves the devices as an earlier run would have, then starts the app's launcher. */
	protected VSListActivity launchList(String[]... devices) {
		DevicesRecord record = new DevicesRecord(RuntimeEnvironment.getApplication());
		for (String[] d : devices) {
			record.addDevice(d);
		}
		record.writeBack();
		return Robolectric.buildActivity(VSListActivity.class).setup().get();
	}

	/** Taps a row and waits for the activity that it starts, or null when a dialog shows. */
	protected Intent openRow(VSListActivity list, int row) {
		shadowOf(list.getListView()).performItemClick(row);
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null);
		return shadowOf(list).getNextStartedActivity();
	}

	/** Opens row 0 of a new list in the activity that it starts. */
	protected <T extends Activity> T open(Class<T> type, String[] device) {
		ActivityController<T> controller = Robolectric.buildActivity(type, openRow(launchList(device), 0)).setup();
		opened = controller;
		return controller.get();
	}

	/** Hands an activity's result back to the list that started it with request. */
	protected static void returnResult(VSListActivity list, Intent request, Activity child) {
		shadowOf(list).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	protected static String dialogMessage() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/** Waits until the device was asked for these streams, the native side holds exactly as many
	 * channels (live or playback codes) and control is enabled. */
	protected void waitForStreams(Map<Integer, Integer> codes, View control, String... paths) {
		waitFor(() -> {
			for (String path : paths) {
				if (device.rtspUrls.stream().noneMatch(url -> url.endsWith(path))) {
					return false;
				}
			}
			return codes.size() == paths.length && control.isEnabled();
		});
	}

	/** The one snapshot in the photo folder. */
	protected static File onlyPhoto() {
		File[] photos = new File(Environment.getExternalStorageDirectory(), "NVR Mobile").listFiles();
		assertEquals(1, photos.length);
		assertTrue(photos[0].length() > 0);
		return photos[0];
	}

	/** Waits out a slow login, runs the UI thread on and checks that no stream was asked for. */
	protected void assertNoStreamStarts() throws InterruptedException {
		Thread.sleep(1500);
		idle();
		Thread.sleep(500); // a stream started by the UI thread has asked the device by now
		assertTrue(device.rtspUrls.toString(), device.rtspUrls.isEmpty());
	}

	/** The AudioTrack of the activity's audio player. */
	protected static AudioTrack audioTrack(Activity activity) {
		return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "audioPlayer"), "audioTrack");
	}

	protected static void touch(View view, int action) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		idle();
	}

	protected static void press(View view) {
		touch(view, MotionEvent.ACTION_DOWN);
		touch(view, MotionEvent.ACTION_UP);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Runs the UI thread on, 50 ms of its clock at a time, until condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		idle();
	}
}
