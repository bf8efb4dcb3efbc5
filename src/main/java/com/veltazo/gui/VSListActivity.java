/*
 * Shows the devices of a static DevicesRecord and handles each tap according to the isSelecting
 * mode. Outside selection, a tap checks on a worker thread that the device answers, then starts
 * NVRActivity or MessoaActivity; a long press opens VSDeviceActivity in edit mode. Inside
 * selection, taps mark rows, a second Delete press removes and saves them, and Back leaves the
 * mode. Results of the add, edit and open activities come back to onActivityResult. That method
 * either shows error dialogs or saves the record and rebuilds the adapter.
 */
package com.veltazo.gui;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.jvc.nvrmobile.R;
import com.veltazo.model.DevicesRecord;
import com.veltazo.widget.Widget;

/**
 * The device list, where the app starts. A tap opens the device, a long press views and edits
 * it; Delete starts a selection in which taps mark rows, and a second press removes them.
 */
public class VSListActivity extends ListActivity {
	private final String TAG = "VS/VSListActivity";

	private static final int REQUEST_ADD = 1;
	private static final int REQUEST_EDIT = 2;
	private static final int REQUEST_OPEN = 3;

	/** The boolean extras that MessoaActivity finishes with, and their messages. */
	private static final String[] RESULT_ERRORS = { "isAuthERROR", "isRtspStream1ERROR",
			"isRtspStream2ERROR", "isRtspStream3ERROR" };
	/**
	 * Matched by index with RESULT_ERRORS, so both arrays must keep the same length and order.
	 */
	private static final int[] RESULT_MESSAGES = { R.string.isAuthERROR, R.string.isRtspStream1ERROR,
			R.string.isRtspStream2ERROR, R.string.isRtspStream3ERROR };

	/**
	 * Public statics set in onCreate; appPrefix and devicesRecord stay null until the first
	 * onCreate has run.
	 */
	public static String appPrefix;
	public static int sdkVersion = Build.VERSION.SDK_INT;
	public static boolean hasIPC = true;
	public static DevicesRecord devicesRecord;

	private boolean isSelecting = false;
	private Button deleteButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, getString(R.string.onCreate));
		setContentView(R.layout.device_list);

		appPrefix = getString(R.string.app_name);
		setTitle(appPrefix);
		// Each onCreate replaces the shared static record with a new one built on this activity.
		devicesRecord = new DevicesRecord(this);

		deleteButton = (Button) findViewById(R.id.device_list_delete);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// During selection the long press does nothing, but it still returns true so the
				// press is consumed.
				if (!isSelecting) {
					Intent intent = new Intent(VSListActivity.this, VSDeviceActivity.class);
					intent.putExtra("isEdit", true);
					intent.putExtra(getString(R.string.tag_key), position);
					startActivityForResult(intent, REQUEST_EDIT);
				}
				return true;
			}
		});
		refresh();
	}

	private void refresh() {
		String[] titles = getResources().getStringArray(R.array.device_tittles);
		// The adapter is rebuilt from the record on each call. titles[0] and titles[3] are the map
		// keys for the name and host columns, and "image" is the key for the icon.
		setListAdapter(new SimpleAdapter(this, devicesRecord.getNameHostDeviceMap(), R.layout.device_list_row,
				new String[] { "image", titles[0], titles[3] },
				new int[] { R.id.device_list_row_image, R.id.device_list_row_name, R.id.device_list_row_host }));
	}

	public void addDevice(View v) {
		startActivityForResult(new Intent(this, VSDeviceActivity.class), REQUEST_ADD);
	}

	public void deleteDevices(View v) {
		// The first press only enters selection. The second press deletes the marked rows, saves
		// the record and leaves selection.
		if (!isSelecting) {
			isSelecting = true;
			deleteButton.setText(R.string.remove_selected);
		} else {
			devicesRecord.removeSelectedDevices();
			devicesRecord.writeBack();
			leaveSelection();
		}
	}

	private void leaveSelection() {
		isSelecting = false;
		// Clears the marks, so a later selection starts with none.
		devicesRecord.deSelectedDevices();
		deleteButton.setText(R.string.delete_devices);
		refresh();
	}

	@Override
	public void onBackPressed() {
		if (isSelecting) {
			leaveSelection();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (isSelecting) {
			boolean isSelected = devicesRecord.setEditingSelect(position);
			// The returned flag picks the row colour: orange when true, transparent otherwise.
			v.setBackgroundColor(isSelected ? Color.parseColor("#ff9900") : Color.TRANSPARENT);
		} else {
			openDevice(position);
		}
	}

	/**
	 * Checks off the UI thread that the device answers, then opens its live view.
	 */
	private void openDevice(int position) {
		final String[] device = devicesRecord.getDevice(position);
		// Replaces the host in the same array that is checked below and passed to the opened
		// activity.
		device[3] = Widget.getIPFormat(device[3]);
		// Any type other than exactly "NVR" opens as a camera.
		final boolean isNVR = device[1].equals("NVR");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean isAvailable = isNVR ? Widget.isNVRAvailable(device[3], device[4])
						: Widget.isMessoaAvailable(device[3], device[4]);
				// Starting an activity and showing a dialog must happen on the UI thread, so the
				// result of the check is handed back here.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isAvailable) {
							Intent intent = new Intent(VSListActivity.this,
									isNVR ? NVRActivity.class : MessoaActivity.class);
							intent.putExtra(getString(R.string.device_info), device);
							startActivityForResult(intent, REQUEST_OPEN);
						} else {
							Widget.createErrorDialog(VSListActivity.this,
									getString(R.string.device_not_available, device[3])).show();
						}
					}
				});
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Open results never change the record, so they return before the save and refresh below.
		if (requestCode == REQUEST_OPEN) {
			if (data != null && data.getExtras() != null) {
				showResultError(data.getExtras());
			}
			return;
		}
		// A cancelled add and every edit result still reach writeBack and refresh, so the list
		// shows whatever the shared record now holds.
		if (requestCode == REQUEST_ADD && resultCode == RESULT_OK && data != null) {
			devicesRecord.addDevice(data.getStringArrayExtra(getString(R.string.device_info)));
		}
		devicesRecord.writeBack();
		refresh();
	}

	/**
	 * NVRActivity finishes with an errorCode; MessoaActivity with one true boolean that names the
	 * failure.
	 */
	private void showResultError(Bundle extras) {
		// When errorCode is present, the boolean flags are not read.
		if (extras.containsKey("errorCode")) {
			Widget.createErrorDialog(this, getString(R.string.connection_failed), extras.getInt("errorCode")).show();
			return;
		}
		// Each true flag opens its own dialog, so two true flags show two dialogs.
		for (int i = 0; i < RESULT_ERRORS.length; i++) {
			if (extras.getBoolean(RESULT_ERRORS[i])) {
				Widget.createErrorDialog(this, getString(RESULT_MESSAGES[i])).show();
			}
		}
	}
}
