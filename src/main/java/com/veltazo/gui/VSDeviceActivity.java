/*
 * Shows one device record as a list of title/value rows and lets the user edit it through a dialog
 * per row. onCreate loads the row titles and a value array: the NVR defaults, or an existing
 * record from VSListActivity.devicesRecord. initUI wires the save button, and the adapter draws
 * each row from deviceTitles and value. In edit or add mode, tapping a row builds a dialog through
 * getInputDialog, either a radio-group chooser or a text field, and its OK handler writes into
 * value and refreshes the adapter. The save button first moves view mode to edit mode, then checks
 * the values and either updates the record in place or returns the new array to the caller.
 */
package com.veltazo.gui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jvc.nvrmobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VSDeviceActivity extends ListActivity {
	private final String TAG = "VS/VSDeviceActivity";

	/**
	 * One map per row, with the keys text, value and image. Its size is the adapter's row count,
	 * but getView takes the shown text from value, not from the "value" key.
	 */
	private List<Map<String, Object>> resourceNames;
	/**
	 * Current field values, indexed like deviceTitles. The dialogs write into it and the save
	 * button hands it on. Index 9 also keeps the unmasked password (see createEditText).
	 */
	private String[] value;
	private String[] defaultNVR;
	private String[] defaultMessoa;
	private String[] deviceTitles;

	private Button mSaveButton = null;

	/**
	 * Starts at -1. onCreate sets it to MODE_VIEW when the launching intent has extras and to
	 * MODE_ADD otherwise; the save button moves VIEW to EDIT.
	 */
	private int mMode = -1;
	/**
	 * Index in devicesRecord of the record being edited. It stays -1 unless the intent's isEdit
	 * flag is true.
	 */
	private int modifyPosition = -1;
	private final int MODE_VIEW = 1;
	private final int MODE_EDIT = 2;
	private final int MODE_ADD = 4;
	/**
	 * Maximum lengths applied through InputFilter to the Name and Host Name/IP text fields.
	 */
	private final int MAX_NAME_LENGTH = 20;
	private final int MAX_HOST_LENGTH = 64;

	private String[] multiLanguages;

	private InputDVRInfoAdapter mInputInfoAdapter = null;
	private Animation fadeIn = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, getString(R.string.onCreate));

		setContentView(R.layout.input_info);

		deviceTitles = getResources().getStringArray(R.array.device_tittles);
		// Default NVR
		value = getResources().getStringArray(R.array.device_defaultValues_NVR);
		defaultNVR = getResources().getStringArray(
				R.array.device_defaultValues_NVR);

		// initUI has to run before the bundle check, because the view-mode branch below relabels
		// mSaveButton, which initUI looks up.
		initUI();

		Bundle bundle = getIntent().getExtras();
		resourceNames = new ArrayList<Map<String, Object>>();

		if (bundle != null) {
			boolean isEdit = bundle.getBoolean("isEdit");

			if (isEdit) {
				// The record index arrives under the tag_key string; 0 is used when it is absent.
				modifyPosition = bundle.getInt(
						getString(R.string.tag_key),
						0);
				value = VSListActivity.devicesRecord.getDevice(modifyPosition);
			}

			multiLanguages = getResources().getStringArray(
					R.array.multi_Languages);

			// multi-language text of the save button in view mode
			String editButtonText = multiLanguages[1];
			mSaveButton.setText(editButtonText);

			// Any extras put the screen in view mode, even when isEdit is false and value keeps
			// the NVR defaults.
			mMode = MODE_VIEW;

		} else {

			mMode = MODE_ADD;
		}

		// The last title gets no row, so N titles give rows 0 to N-2. Each row starts with the
		// minimized expander icon.
		for (int i = 0; i < deviceTitles.length - 1; i++) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("text", deviceTitles[i]);
			data.put("value", value[i]);
			data.put("image", R.drawable.expander_ic_minimized);
			resourceNames.add(data);
		}

		mInputInfoAdapter = new InputDVRInfoAdapter(this);

		// Bind to our new adapter.
		setListAdapter(mInputInfoAdapter);

		// The second assignment in each branch wins. For an NVR, defaultNVR ends as the resource
		// defaults; for a Messoa camera, defaultMessoa ends as a copy of the loaded values.
		if (value[1].equals("NVR")) {
			defaultNVR = value.clone();
			defaultNVR = getResources().getStringArray(
					R.array.device_defaultValues_NVR);
		} else if (value[1].equals("Messoa IP Camera")) {
			defaultMessoa = getResources().getStringArray(
					R.array.device_defaultValues_Messoa);
			defaultMessoa = value.clone();
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, final int position,
			long id) {
		Log.i(TAG, "position: " + position);

		String title = deviceTitles[position];

		// With IPC support, the NVR model and the camera RTSP port are not editable
		if (!(VSListActivity.hasIPC
				&& (value[1].equals("NVR") ? title
						.equals("Model")
						: (value[1].equals("Messoa IP Camera") && title
								.equals("RTSP Port"))))) {
			// Rows can be edited only in edit or add mode; in view mode a tap does nothing.
			if ((mMode == MODE_EDIT) || (mMode == MODE_ADD)) {
				getInputDialog(position).show();
				super.onListItemClick(l, v, position, id);

			}
		}
	}

	/**
	 * Fills the builder with a single-line text field that is prefilled with value[position] and
	 * shaped by the row title. It also adds an OK handler that stores the entered text.
	 */
	private void createEditText(AlertDialog.Builder b, final int position) {
		Log.i(TAG, "createEditText, position = " + position);

		Resources res = getResources();

		String dashes = " --- ";
		String editLabel = res.getString(R.string.eDITButton);
		String title = dashes + editLabel + dashes;

		b.setTitle(title);

		final EditText editText = new EditText(this);
		editText.setSingleLine(true);
		editText.setText(value[position]);

		if (deviceTitles[position].equals("Name")) {
			InputFilter[] filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(MAX_NAME_LENGTH);
			editText.setFilters(filterArray);
		}

		// The password row is found by the title at index 7 of device_tittles. Its field starts
		// empty and shows the current displayed value only as a hint.
		String passwordTitle = res.getStringArray(R.array.device_tittles)[7];
		if (deviceTitles[position].equals(passwordTitle)) {
			editText.setText("");
			editText.setHint(value[position]);
			editText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			editText.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
		}

		if (deviceTitles[position]
				.equals("Host Name/IP")) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT);
			// This call replaces the previous input type, so the host field ends as plain text
			// with no suggestions.
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

			InputFilter[] filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(MAX_HOST_LENGTH);
			editText.setFilters(filterArray);
		}

		if (deviceTitles[position].equals("HTTP Port")
				|| deviceTitles[position]
						.equals("RTSP Port")) {
			// Port rows get a numeric keypad.
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		}

		b.setView(editText);
		b.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						value[position] = editText.getText().toString();
						// An empty password entry keeps the old password: value[9] is copied back
						// instead of storing an empty string.
						if (deviceTitles[position].equals(passwordTitle)) {
							if (editText.getText().toString().equals("")) {
								value[position] = value[9];
							}
						}
						
						Resources resources = getResources();
						multiLanguages = resources
								.getStringArray(R.array.multi_Languages);
						String multiLanguagePassword = multiLanguages[0];

						// Rows whose title is not multiLanguages[0] show the text as entered. For
						// the password row, the entry moves to value[9] and the row shows one
						// asterisk per character; for example, "abc" gives value[9] = "abc" and a
						// displayed "***".
						if (!(deviceTitles[position].equals(multiLanguagePassword))) {
							resourceNames.get(position).put("value",
									value[position]);
						} else {
							// keep the real password in value[9] and show it masked
							value[9] = value[position];
							value[position] = "";
							for (int i = 0; i < value[9].length(); i++) {
								value[position] = value[position] + "*";
							}
							resourceNames.get(position).put("value",
									value[position]);
						}
						mInputInfoAdapter.notifyDataSetChanged();
					}
				});
		editText.setSelection(editText.getText().length());
	}

	/**
	 * Fills the builder with a radio-group layout chosen by kind, preselects the button that
	 * matches value[position], and adds an OK handler that stores the checked button's label. An
	 * unknown kind returns before any view or button is set.
	 */
	private void createRadioGroup(final AlertDialog.Builder b,
			final int position, final String kind) {
		Resources res = getResources();

		String dashes = " --- ";
		String selectLabel = res.getString(R.string.sELECTButton);
		String title = dashes + selectLabel + dashes;

		b.setTitle(title);

		LayoutInflater inflater = LayoutInflater.from(this);

		// set specific RadioGroup kind
		View view;
		if (kind.equals("Type")) {
			view = inflater.inflate(R.layout.input_info_radio_brand, null);
		} else if (kind.equals("Model")) {
			view = inflater.inflate(R.layout.input_info_radio_model, null);
		} else if (kind.equals("Default Stream")) {
			// The Default Stream layout depends on the type: the stream2 layout for NVR, the
			// stream3 layout for anything else.
			if (value[1].equals("NVR")) {
				view = inflater.inflate(R.layout.input_info_radio_stream2, null);
			} else {
				view = inflater.inflate(R.layout.input_info_radio_stream3, null);
			}
		} else if (kind.equals("Image Quality")) {
			view = inflater.inflate(R.layout.input_info_radio_image_quality,
					null);
		} else {
			return;
		}

		final RadioGroup group;
		if (kind.equals("Type")) {
			RadioGroup rg = (RadioGroup) view
					.findViewById(R.id.input_info_radioGroup_brand);
			if (value[position].equals("Messoa IP Camera")) {
				rg.check(R.id.input_info_radio_select_ipcam);
			}
			group = rg;
		} else if (kind.equals("Model")) {
			final RadioGroup rg = (RadioGroup) view
					.findViewById(R.id.input_info_radioGroup_model);

			// A value that matches none of the listed models leaves the group with no preselected
			// button.
			if (value[position].equals("NDF820")) {
				rg.check(R.id.radio_select_NDF820);
			} else if (value[position].equals("NDF821")) {
				rg.check(R.id.radio_select_NDF821);
			} else if (value[position].equals("NDF831")) {
				rg.check(R.id.radio_select_NDF831);
			} else if (value[position].equals("NDR891")) {
				rg.check(R.id.radio_select_NDR891);
			} else if (value[position].equals("NCR870")) {
				rg.check(R.id.radio_select_NCR870);
			} else if (value[position].equals("NCC800")) {
				rg.check(R.id.radio_select_NCC800);
			} else if (value[position].equals("NCB855PRO")) {
				rg.check(R.id.radio_select_NCB855PRO);
			} else if (value[position].equals("NDF820PRO")) {
				rg.check(R.id.radio_select_NDF820PRO);
			} else if (value[position].equals("NDF821PRO")) {
				rg.check(R.id.radio_select_NDF821PRO);
			} else if (value[position].equals("NDF831PRO")) {
				rg.check(R.id.radio_select_NDF831PRO);
			} else if (value[position].equals("NDR891PRO")) {
				rg.check(R.id.radio_select_NDR891PRO);
			} else if (value[position].equals("NCR875PRO")) {
				rg.check(R.id.radio_select_NCR875PRO);
			} else if (value[position].equals("NCB858")) {
				rg.check(R.id.radio_select_NCB858);
			} else if (value[position].equals("NCR878")) {
				rg.check(R.id.radio_select_NCR878);
			}

			group = rg;
		} else if (kind.equals("Default Stream")) {
			RadioGroup rg = (RadioGroup) view
					.findViewById(R.id.input_info_radioGroup_stream);

			String primary = res.getString(R.string.DL_Primary);
			String secondary = res.getString(R.string.DL_Secondary);

			// The primary and secondary labels come from string resources, so a stored value
			// matches only in the current language; "Third" is compared literally.
			if (value[position].equals(primary)) {
				rg.check(R.id.radio_stream_primary);
			} else if (value[position].equals(secondary)) {
				rg.check(R.id.radio_stream_secondary);
			} else if (value[position].equals("Third")) {
				rg.check(R.id.radio_stream_third);
			}

			group = rg;
		} else if (kind.equals("Image Quality")) {
			RadioGroup rg = (RadioGroup) view
					.findViewById(R.id.input_info_radioGroup_image_quality);

			String low = res.getString(R.string.DL_Quality_Low);
			String high = res.getString(R.string.DL_Quality_High);

			if (value[position].equals(low)) {
				rg.check(R.id.radio_quality_low);
			} else if (value[position].equals(high)) {
				rg.check(R.id.radio_quality_high);
			}

			group = rg;
		} else {
			return;
		}

		b.setView(view);
		b.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The stored value is the checked button's visible text, so the
						// comparisons elsewhere (for example value[1] against "NVR") depend on
						// these labels.
						RadioButton rb = (RadioButton) view
								.findViewById(group.getCheckedRadioButtonId());
						String selectString = rb.getText().toString();

						// Changing the type replaces the whole value array with that type's
						// defaults and keeps only the name in value[0]. Picking the same type
						// changes nothing else.
						if (kind.equals("Type")
								&& (!selectString.equals(value[1]))) {
							String deviceName = value[0];

							if (selectString.equals("NVR")) {
								defaultNVR = getResources().getStringArray(R.array.device_defaultValues_NVR);
								value = defaultNVR.clone();
							} else if (selectString.equals("Messoa IP Camera")) {
								defaultMessoa = getResources().getStringArray(R.array.device_defaultValues_Messoa);
								value = defaultMessoa.clone();
							}
							value[0] = deviceName;
							// Row 2 is refreshed from the new defaults in resourceNames; getView
							// reads the other rows from value directly.
							resourceNames.get(2).put("value", value[2]);
						}
						value[position] = selectString;
						resourceNames.get(position).put("value", selectString);

						mInputInfoAdapter.notifyDataSetChanged();
					}
				});
	}

	/**
	 * Builds the dialog for one row but does not show it. Titles 1, 2, 8 and 9 of device_tittles
	 * get radio choices, and every other row gets a text field; Cancel only closes the dialog.
	 */
	private AlertDialog.Builder getInputDialog(final int position) {
		AlertDialog.Builder b;

		b = new AlertDialog.Builder(this);

		String[] titles = getResources().getStringArray(
				R.array.device_tittles);
		String typeTypeString = titles[1];
		String typeModelString = titles[2];
		String typeDefaultStream = titles[8];
		String typeImageQuality = titles[9];

		if (deviceTitles[position].equals(typeTypeString)) {

			createRadioGroup(b, position, "Type");
		}

		else if (deviceTitles[position].equals(typeModelString)) {

			createRadioGroup(b, position, "Model");

		}

		else if (deviceTitles[position].equals(typeDefaultStream)) {

			createRadioGroup(b, position, "Default Stream");
		}

		else if (deviceTitles[position].equals(typeImageQuality)) {

			createRadioGroup(b, position, "Image Quality");
		}

		else {
			createEditText(b, position);

		}
		b.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

					}
				});
		return b;
	}

	/**
	 * Sets the save button's add-mode label and its touch handler, and loads the fade-in animation
	 * used for the row icons.
	 */
	private void initUI() {
		multiLanguages = getResources().getStringArray(
				R.array.multi_Languages);
		String addButtonText = multiLanguages[2];

		mSaveButton = (Button) findViewById(R.id.input_dvr_info_add_button);
		mSaveButton.setText(addButtonText);

		mSaveButton
				.setOnTouchListener(new View.OnTouchListener() {

					public boolean onTouch(View v, MotionEvent event) {

						// Pressing highlights the button; the action runs when the finger is
						// released.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setBackgroundColor(Color.parseColor("#ff9900"));
						} else if (event.getAction() == MotionEvent.ACTION_UP) {

							// In view mode, a release only switches to edit mode, relabels the
							// button and redraws the rows so their icons appear.
							if (mMode == MODE_VIEW) {
								v.setBackgroundResource(R.drawable.background_item1);
								mMode = MODE_EDIT;
								String saveButtonText = multiLanguages[3];
								mSaveButton.setText(saveButtonText);

								mInputInfoAdapter.notifyDataSetChanged();
							} else if ((mMode == MODE_EDIT)
									|| (mMode == MODE_ADD)) {

								v.setBackgroundResource(R.drawable.background_item1);

								int i = 0;
								// Every row value must be non-empty before saving, and the first
								// empty one stops the save.
								for (i = 0; i < deviceTitles.length - 1; i++) {

									if (value[i].equals("")
											|| value[i].equals(null)) {
										Log.e(TAG, "yo");

										// An empty model on an NVR shows no alert, but the return
										// below still stops the save.
										if (!(i == 2 && value[1]
												.equals("NVR"))) {
											new AlertDialog.Builder(
													VSDeviceActivity.this)
													.setTitle(
															VSListActivity.appPrefix)
													.setMessage("Empty field")
													.setNegativeButton(
															android.R.string.ok,
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface arg0,
																		int arg1) {

																}
															}).show();
										}

										v.setBackgroundResource(R.drawable.background_item1);
										// Returning false leaves the touch unconsumed, so the
										// button's own touch handling still runs.
										return false;
									}
								}

								// Reached only after the loop found no empty value, so i is
								// deviceTitles.length - 1 here.
								if (i == deviceTitles.length - 1) {

									// Edit mode updates the stored record in place. Add mode hands
									// the array back to the caller in the result intent under the
									// device_info key. The activity finishes in either case, so an
									// edit with no record index saves nothing.
									if (mMode == MODE_EDIT
											&& modifyPosition != -1) {
										VSListActivity.devicesRecord
												.modifyDevice(modifyPosition,
														value);
									} else if (mMode == MODE_ADD) {
										Bundle bundle = new Bundle();
										bundle.putStringArray(
												getString(R.string.device_info),
												value);

										Intent intent = new Intent();
										intent.putExtras(bundle);

										setResult(RESULT_OK, intent);
									}

									finish();
								}
							}

						}
						return false;
					}
				});

		fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
	}

	/**
	 * Draws each row from deviceTitles and value and caches one ViewHolder per position.
	 */
	public class InputDVRInfoAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/**
		 * Sized for nine rows, so resourceNames must not grow past nine entries.
		 */
		private ViewHolder[] holders = { null, null, null, null, null, null,
				null, null, null };

		public InputDVRInfoAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return resourceNames.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are never looked up through the adapter; the activity reads value and
			// deviceTitles directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = new ViewHolder();
			// The first call for a position inflates a new row. Later calls reuse the cached
			// holder but rebind its views: below API 15 a fresh row is inflated, and otherwise the
			// recycled convertView is used.
			if (holders[position] == null) {
				convertView = mInflater.inflate(R.layout.input_info_row, null);
				holder.text = (TextView) convertView
						.findViewById(R.id.input_dvr_info_row_text);
				holder.value = (TextView) convertView
						.findViewById(R.id.input_dvr_info_row_value);
				holder.image = (ImageView) convertView
						.findViewById(R.id.input_dvr_info_row_image);

				holders[position] = holder;
			} else {

				holder = holders[position];
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					convertView = mInflater.inflate(R.layout.input_info_row,
							null);
				}
				holder.text = (TextView) convertView
						.findViewById(R.id.input_dvr_info_row_text);
				holder.value = (TextView) convertView
						.findViewById(R.id.input_dvr_info_row_value);
				holder.image = (ImageView) convertView
						.findViewById(R.id.input_dvr_info_row_image);

				holders[position] = holder;
			}

			holder.text.setText(deviceTitles[position]);
			holder.value.setText(value[position]);
			holder.image
					.setImageDrawable(getResources()
							.getDrawable(
									(Integer) resourceNames.get(position).get(
											"image")));

			// Expander icons fade in and are visible only while rows can be edited. View mode
			// hides them but keeps their space.
			if ((mMode == MODE_EDIT) || (mMode == MODE_ADD)) {
				holder.image.setEnabled(true);

				holder.image.startAnimation(fadeIn);
				holder.image.setVisibility(View.VISIBLE);
			} else if (mMode == MODE_VIEW) {
				holder.image.setEnabled(false);
				holder.image.setVisibility(View.INVISIBLE);
			}

			// Without IPC support, rows 1 and 2 are collapsed completely; every other row gets its
			// text and value shown again.
			if (!VSListActivity.hasIPC && (position == 1 || position == 2)) {

				holder.text.setVisibility(View.GONE);
				holder.value.setVisibility(View.GONE);
				holder.image.setVisibility(View.GONE);

			} else {
				holder.text.setVisibility(View.VISIBLE);
				holder.value.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

	}

	/**
	 * Holds the three views of one row so getView can fill them without searching the layout
	 * again.
	 */
	public final class ViewHolder {
		public TextView text;
		public TextView value;
		public ImageView image;
	}
}
