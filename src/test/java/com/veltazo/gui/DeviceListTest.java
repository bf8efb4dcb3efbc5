package com.veltazo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.jvc.nvrmobile.R;
import com.veltazo.AppTest;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class DeviceListTest extends AppTest {
	/**
	 * The intent that started the editor, kept so returnResult can pair the result with it.
	 */
	private Intent request;

	/** Starts the editor that the list asked for last. */
	private VSDeviceActivity startEditor(VSListActivity list) {
		request = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(VSDeviceActivity.class, request).setup().get();
	}

	private static String row(VSListActivity list, int i) {
		// Adapter items are the maps the list was built from; "Name" and "Host Name/IP" are the
		// title keys of its two text columns.
		Map<?, ?> data = (Map<?, ?>) list.getListView().getItemAtPosition(i);
		return data.get("Name") + " " + data.get("Host Name/IP");
	}

	/** Types text into the editor row's dialog and presses OK. */
	private static void enter(VSDeviceActivity editor, int row, String text) {
		ListView rows = editor.getListView();
		// Each editor row opens a text dialog. Rows 0 and 3 fill indexes 0 and 3 of the saved
		// array, and row 7 sets the password.
		shadowOf(rows).performItemClick(row);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void listsDevicesSavedInAnEarlierRun() {
		VSListActivity list = launchList(nvr("Shop"), camera("Door", "Primary", PASSWORD));

		assertEquals("NVR Mobile", list.getTitle().toString());
		assertEquals(2, list.getListView().getCount());
		assertEquals("Shop 127.0.0.1", row(list, 0));
		assertEquals("Door 127.0.0.1", row(list, 1));
	}

	@Test
	public void addedDeviceAppearsAndSurvivesRestart() {
		VSListActivity list = launchList();
		list.findViewById(R.id.device_list_add).performClick();
		VSDeviceActivity editor = startEditor(list);

		enter(editor, 0, "Office");
		// The list later shows this host exactly as typed, leading zeros included.
		enter(editor, 3, "192.168.001.010");
		enter(editor, 7, "pw");
		press(editor.findViewById(R.id.input_dvr_info_add_button));
		assertTrue(editor.isFinishing());
		String[] saved = shadowOf(editor).getResultIntent().getStringArrayExtra("device_info");
		// Index 7 shows one asterisk per password character, and index 9 keeps the password
		// itself.
		assertEquals("**", saved[7]);
		assertEquals("pw", saved[9]);
		returnResult(list, request, editor);

		assertEquals("Office 192.168.001.010", row(list, 0));
		// A new activity reads the devices back, so this checks what writeBack stored.
		VSListActivity restarted = Robolectric.buildActivity(VSListActivity.class).setup().get();
		assertEquals(1, restarted.getListView().getCount());
		assertEquals("Office 192.168.001.010", row(restarted, 0));
	}

	@Test
	public void changingTheTypeLoadsThatTypesDefaults() {
		VSListActivity list = launchList();
		list.findViewById(R.id.device_list_add).performClick();
		VSDeviceActivity editor = startEditor(list);
		enter(editor, 0, "Door");
		// Row 1 is the device type. Choosing the IP camera radio replaces the type and model with
		// that type's defaults.
		shadowOf(editor.getListView()).performItemClick(1);
		AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
		((RadioGroup) shadowOf(types).getView().findViewById(R.id.input_info_radioGroup_brand)).check(R.id.input_info_radio_select_ipcam);
		types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		enter(editor, 3, "10.0.0.5");
		enter(editor, 7, "pw");
		press(editor.findViewById(R.id.input_dvr_info_add_button));

		String[] saved = shadowOf(editor).getResultIntent().getStringArrayExtra("device_info");
		assertEquals("Door Messoa IP Camera NCB858", saved[0] + " " + saved[1] + " " + saved[2]);
	}

	@Test
	public void emptyFieldShowsMessageAndSavesNothing() {
		VSListActivity list = launchList();
		list.findViewById(R.id.device_list_add).performClick();
		VSDeviceActivity editor = startEditor(list);
		enter(editor, 0, "Office");

		// Host and password are still empty, so saving is refused.
		press(editor.findViewById(R.id.input_dvr_info_add_button));

		assertEquals("Empty field", dialogMessage());
		assertFalse(editor.isFinishing());
		// The shared static record gained no device.
		assertEquals(0, VSListActivity.devicesRecord.getDeviceCount());
	}

	@Test
	public void editingNameShowsNewName() {
		VSListActivity list = launchList(nvr("Shop"));
		// Calls the listener directly; its code uses only the position, so the null view is not
		// touched.
		list.getListView().getOnItemLongClickListener().onItemLongClick(list.getListView(), null, 0, 0);
		VSDeviceActivity editor = startEditor(list);

		press(editor.findViewById(R.id.input_dvr_info_add_button)); // view mode -> edit mode
		enter(editor, 0, "Warehouse");
		press(editor.findViewById(R.id.input_dvr_info_add_button));
		returnResult(list, request, editor);

		assertEquals("Warehouse 127.0.0.1", row(list, 0));
		assertEquals("Warehouse 127.0.0.1", row(Robolectric.buildActivity(VSListActivity.class).setup().get(), 0));
	}

	@Test
	public void deletingTwoOfThreeLeavesTheThird() {
		VSListActivity list = launchList(nvr("A"), nvr("B"), nvr("C"));
		list.findViewById(R.id.device_list_delete).performClick();
		// Marks rows 0 and 2. During selection, taps start no activity.
		shadowOf(list.getListView()).performItemClick(0);
		shadowOf(list.getListView()).performItemClick(2);
		assertTrue(shadowOf(list).getNextStartedActivity() == null);

		// The second press removes the marked rows and saves the record.
		list.findViewById(R.id.device_list_delete).performClick();

		assertEquals(1, list.getListView().getCount());
		assertEquals("B 127.0.0.1", row(list, 0));
		assertEquals(1, Robolectric.buildActivity(VSListActivity.class).setup().get().getListView().getCount());
	}

	@Test
	public void leavingSelectionClearsTheMarks() {
		VSListActivity list = launchList(nvr("A"), nvr("B"));
		list.findViewById(R.id.device_list_delete).performClick();
		shadowOf(list.getListView()).performItemClick(0);
		// Back leaves selection and clears the mark, so entering again and pressing at once
		// deletes nothing.
		list.onBackPressed();

		list.findViewById(R.id.device_list_delete).performClick();
		list.findViewById(R.id.device_list_delete).performClick();

		assertEquals(2, list.getListView().getCount());
	}

	@Test
	public void deviceThatDoesNotAnswerShowsError() throws Exception {
		String[] gone = nvr("Gone");
		// Stopped before launch so that the reachability check fails. It is started again so that
		// the @After stop still has a running device.
		device.stop();
		VSListActivity list = launchList(gone);

		// A dialog shows instead of an activity, so openRow returns null.
		assertNull(openRow(list, 0));
		assertEquals("Device not available: 127.0.0.1", dialogMessage());
		device.start();
	}

	@Test
	public void liveViewResultsEndInTheirDialogs() {
		VSListActivity list = launchList(nvr("Shop"));
		Intent request = openRow(list, 0);
		// The first entry takes the errorCode path; each of the others sets one boolean flag.
		String[][] results = { { "errorCode", "Connection failed.\nConnection refused." },
				{ "isAuthERROR", "Login failed: check the user and password." },
				{ "isRtspStream1ERROR", "The primary stream is off on this camera." },
				{ "isRtspStream2ERROR", "The secondary stream is off on this camera." },
				{ "isRtspStream3ERROR", "The third stream is off on this camera." } };
		for (String[] result : results) {
			Intent data = new Intent();
			if (result[0].equals("errorCode")) {
				data.putExtra("errorCode", -998);
			} else {
				data.putExtra(result[0], true);
			}
			// Every result answers the same open request, and the latest dialog is the one
			// checked.
			shadowOf(list).receiveResult(request, Activity.RESULT_OK, data);
			assertEquals(result[1], dialogMessage());
		}
	}
}
