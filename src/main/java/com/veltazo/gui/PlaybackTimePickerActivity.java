/*
 * Lets the user pick a playback date and time, then starts NvrPlaybackActivity. The pickers start
 * from the last pick stored by PlaybackPreferenceHandler. On confirmation the new pick is saved
 * through that handler, and the device-info array from the incoming intent is passed on unchanged.
 * The pickers themselves carry no time to the next activity.
 */
package com.veltazo.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.jvc.nvrmobile.R;
import com.veltazo.widget.PlaybackPreferenceHandler;

import java.util.Calendar;

public class PlaybackTimePickerActivity extends Activity {
	/**
	 * Replaced by the intent's array in getBundleInfo.
	 */
	private String[] infos = { null, null, null, null, null, null, null, null,
			null, null };

	private DatePicker playbackDatePicker = null;
	private TimePicker playbackTimePicker = null;

	// for shared preferences
	private PlaybackPreferenceHandler preferenceHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playback_time_picker);
		// The preference handler and the pickers must exist before restorePickedTime, which reads
		// the one and writes into the other.
		preferenceHandler = new PlaybackPreferenceHandler(this);
		getBundleInfo();
		initUI();
		restorePickedTime();

	}

	/**
	 * Splits the stored milliseconds into calendar fields in the default time zone. Calendar
	 * months are 0-based, like DatePicker's, so they pass straight through.
	 */
	private void restorePickedTime() {
		long pickedTimeInMillis = preferenceHandler
				.getPlaybackPickedDateTime();
		Calendar pickedTime = Calendar.getInstance();
		pickedTime.setTimeInMillis(pickedTimeInMillis);
		playbackDatePicker.updateDate(pickedTime.get(Calendar.YEAR),
				pickedTime.get(Calendar.MONTH),
				pickedTime.get(Calendar.DAY_OF_MONTH));
		playbackTimePicker.setCurrentHour(pickedTime
				.get(Calendar.HOUR_OF_DAY));
		playbackTimePicker.setCurrentMinute(pickedTime
				.get(Calendar.MINUTE));
	}

	private void getBundleInfo() {
		Bundle bundle = this.getIntent().getExtras();
		infos = bundle.getStringArray(getString(R.string.device_info));
		Log.d("PlaybackTimePickActivity", "(getBundleInfo)Record URL: "+infos[3]);
	}
	
	private void initUI() {
		playbackDatePicker = (DatePicker) findViewById(R.id.playback_datePicker);
		playbackTimePicker = (TimePicker) findViewById(R.id.playback_timePicker);
		playbackTimePicker.setIs24HourView(true);

	}

	/**
	 * Clears focus first, so a value still being typed into a picker field is committed before the
	 * pickers are read.
	 */
	public void finishPickingTime(View v) {
		clearPickerFocus();
		launchNvrPlaybackActivity();
		finish();
	}

	private void clearPickerFocus() {
		playbackDatePicker.clearFocus();
		playbackTimePicker.clearFocus();
	}

	private void launchNvrPlaybackActivity() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		Calendar pickedTime = getDateFromPickers(playbackDatePicker,
				playbackTimePicker);
		Log.d("PlaybackTimePickActivity", "(launchNvrPlaybackActivity)Record URL: "+infos[3]);
		bundle.putStringArray(getString(R.string.device_info), infos);
		preferenceHandler.setPlaybackPickedDateTime(pickedTime
				.getTimeInMillis());
		intent.putExtras(bundle);
		intent.setClass(this, NvrPlaybackActivity.class);

		startActivity(intent);
	}

	/**
	 * Seconds are set to 0, but milliseconds keep whatever getInstance gave. Two picks of the same
	 * minute can therefore store slightly different values. Hours come from the 24-hour view, so
	 * they run 0–23.
	 */
	private Calendar getDateFromPickers(final DatePicker datePicker,
			final TimePicker timePicker) {
		final int year = datePicker.getYear();
		final int month = datePicker.getMonth();
		final int day = datePicker.getDayOfMonth();
		final int hour = timePicker.getCurrentHour();
		final int minute = timePicker.getCurrentMinute();

		Calendar pickedTime = Calendar.getInstance();
		pickedTime.set(year, month, day, hour, minute, 0);
		return pickedTime;
	}
}
