package com.veltazo.controllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.jvc.nvrmobile.R;
import com.veltazo.AppTest;
import com.veltazo.gui.NVRActivity;
import com.veltazo.widget.PlaybackPreferenceHandler;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import selvetix.android.jni.ShadowNativeCalls;

public class PtzTest extends AppTest {
	private PlaybackPreferenceHandler preferences;

	@Before
	public void onSecondChannel() {
		preferences = new PlaybackPreferenceHandler(RuntimeEnvironment.getApplication());
		preferences.setPlaybackCutCount(1);
		// Channel 1, so every expected command begins with ch=1.
		preferences.setPlaybackCurrentChannel(1);
	}

	private NVRActivity openNvr(int streams) {
		NVRActivity nvr = open(NVRActivity.class, nvr("Shop"));
		waitFor(() -> ShadowNativeCalls.liveCodes.size() == streams && nvr.findViewById(R.id.dvr_ptz_button).isEnabled());
		return nvr;
	}

	/** Touches the view with action and waits until the device has recorded count commands. */
	private void send(View view, int action, int count) {
		touch(view, action);
		// Waiting for each count before the next touch keeps the recorded list in the order the
		// commands were sent.
		waitFor(() -> device.ptzCommands.size() == count);
	}

	@Test
	public void panelSendsCommandsForTheChannelWithTheKey() {
		NVRActivity nvr = openNvr(1);
		touch(nvr.findViewById(R.id.dvr_ptz_button), MotionEvent.ACTION_DOWN);
		assertEquals(View.VISIBLE, nvr.findViewById(R.id.dvr_ptz_control).getVisibility());

		int[] buttons = { R.id.ptz_overlay_Right, R.id.ptz_overlay_ZoomIN, R.id.ptz_overlay_ZoomOut };
		for (int i = 0; i < buttons.length; i++) {
			// Each button sends a start on down and a stop on up. After button i the device holds
			// 2i+1 commands, then 2i+2.
			send(nvr.findViewById(buttons[i]), MotionEvent.ACTION_DOWN, 2 * i + 1);
			send(nvr.findViewById(buttons[i]), MotionEvent.ACTION_UP, 2 * i + 2);
		}
		// The positive button goes to preset 3 and the negative button stores it, bringing the
		// totals to 7 and then 8.
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
			touch(nvr.findViewById(R.id.fnf), MotionEvent.ACTION_UP);
			AlertDialog preset = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) shadowOf(preset).getView()).setText("3");
			preset.getButton(which).performClick();
			waitFor(() -> device.ptzCommands.size() == (which == DialogInterface.BUTTON_POSITIVE ? 7 : 8));
		}
		assertEquals(Arrays.asList("ch=1&cmd=right&action=start", "ch=1&cmd=right&action=stop",
				"ch=1&cmd=zoom_in&action=start", "ch=1&cmd=zoom_in&action=stop",
				"ch=1&cmd=zoom_out&action=start", "ch=1&cmd=zoom_out&action=stop",
				"ch=1&cmd=go&preset_id=3&action=start", "ch=1&cmd=set&preset_id=3&action=start"), device.ptzCommands);

		String[] wrong = nvr("Shop");
		// Index 9 of the device array is the password.
		wrong[9] = "wrong";
		((PTZControl) nvr.findViewById(R.id.dvr_ptz_control)).setDeviceInfo(wrong, 1);
		send(nvr.findViewById(R.id.ptz_overlay_Up), MotionEvent.ACTION_DOWN, 9);
		assertEquals("refused", device.ptzCommands.get(8));
	}

	@Test
	public void aBriefTapSendsItsStartAndItsStop() {
		NVRActivity nvr = openNvr(1);
		touch(nvr.findViewById(R.id.dvr_ptz_button), MotionEvent.ACTION_DOWN);
		View left = nvr.findViewById(R.id.ptz_overlay_Left);
		// Both touches are dispatched without idling between them, so start and stop may reach the
		// device in either order; the set comparison allows that.
		left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		waitFor(() -> device.ptzCommands.size() == 2);
		assertEquals(new HashSet<>(Arrays.asList("ch=1&cmd=left&action=start", "ch=1&cmd=left&action=stop")),
				new HashSet<>(device.ptzCommands));
	}

	@Test
	public void fourCutHidesThePanelAndIgnoresItsButton() {
		preferences.setPlaybackCutCount(4);
		preferences.setPlaybackCurrentCutGroup(0);
		preferences.setPlaybackViewTarget(1);
		// Four live streams are expected for the first cut group before the button is tried.
		NVRActivity nvr = openNvr(4);
		touch(nvr.findViewById(R.id.dvr_ptz_button), MotionEvent.ACTION_DOWN);
		assertEquals(View.INVISIBLE, nvr.findViewById(R.id.dvr_ptz_control).getVisibility());
	}
}
