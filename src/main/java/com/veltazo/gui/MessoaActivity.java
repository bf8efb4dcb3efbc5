/*
 * Shows a live stream from one device and offers sound, zoom and snapshot buttons over it.
 * onCreate builds the button row first, then initParameters checks the device on a background
 * thread and posts initLayout back to the main thread, which creates the VideoView for the stream
 * chosen by infos[8]. Failures end the activity with a boolean result flag instead of a layout.
 * Each button keeps its on/off state in its R.id.tag_isenable tag. onConfigurationChanged either
 * re-lays out in place or rebuilds the whole screen.
 */
package com.veltazo.gui;

import selvetix.android.jni.NativeCalls;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jvc.nvrmobile.R;
import com.veltazo.audio.AudioPlayer;
import com.veltazo.model.MessoaTable;
import com.veltazo.view.VideoView;
import com.veltazo.widget.Widget;

import java.util.ArrayList;
import java.util.List;

public class MessoaActivity extends Activity {
	public final String TAG = "VS/MessoaActivity";

	/**
	 * Main-thread handler, used to move work from the check thread back onto the UI thread and to
	 * delay the garbage-collector task.
	 */
	private Handler mHandler;

	/**
	 * Device description from the intent; index 0 is the title, 2 the model, 6 and the last entry
	 * go to setDataSource, and 8 names the stream.
	 */
	private String[] infos;
	private RelativeLayout videoViewLayout;
	private VideoView videoView = null;
	private TextView topMarginText;
	private TextView bottomMarginText;

	private AudioPlayer audioPlayer;

	private MessoaTable messoaTable;
	/**
	 * Buttons in a fixed order: channel, PTZ, sound, zoom, camera. The listeners and the sound
	 * checks below depend on these indexes.
	 */
	private List<ImageButton> functions;

	private void initParameters() {
		mHandler = new Handler();

		infos = this.getIntent().getExtras()
				.getStringArray(getString(R.string.device_info));

		messoaTable = new MessoaTable(this, infos);
		audioPlayer = new AudioPlayer(this);

		setTitle(VSListActivity.appPrefix + " / " + infos[0]);

		// messoaTable.init() runs here, off the main thread, so onCreate can return at once; its
		// result decides between finishing and building the layout.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (!messoaTable.init()) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("isAuthERROR", true);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					setResult(Activity.RESULT_OK, intent);
					finish();
				} else if (!messoaTable.isRtspPathWell()) {
					// If infos[8] is none of the three names, the result bundle carries no flag.
					Bundle bundle = new Bundle();
					if (infos[8].equals("Primary"))
						bundle.putBoolean("isRtspStream1ERROR", true);
					else if (infos[8].equals("Secondary"))
						bundle.putBoolean("isRtspStream2ERROR", true);
					else if (infos[8].equals("Third")) {
						bundle.putBoolean("isRtspStream3ERROR", true);
					}
					Intent intent = new Intent();
					intent.putExtras(bundle);
					setResult(Activity.RESULT_OK, intent);
					finish();
				} else
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (!isFinishing())
								initLayout();
						}
					});
			}
		});
		thread.start();
	}

	private void initLayout() {
		videoView = new VideoView(this, null);

		getResources().getString(R.string.DL_Quality_High);
		// infos[8] picks stream 0, 1 or 2. The native codec is set first, then the path of that
		// same stream is given to the VideoView.
		boolean isHighQty = true;
		int nSize = infos.length;

		// Initial real time streaming parameter
		if (infos[8].equals("Primary")) {
			NativeCalls.initVariable(messoaTable.getCodecType(0));
			videoView.setDataSource(messoaTable.getPath(0),
					infos[6], infos[nSize - 1], isHighQty);
		} else if (infos[8].equals("Secondary")) {
			NativeCalls.initVariable(messoaTable.getCodecType(1));
			videoView.setDataSource(messoaTable.getPath(1),
					infos[6], infos[nSize - 1], isHighQty);
		} else if (infos[8].equals("Third")) {
			NativeCalls.initVariable(messoaTable.getCodecType(2));
			videoView.setDataSource(messoaTable.getPath(2),
					infos[6], infos[nSize - 1], isHighQty);
		}

		// For the two listed models the sound button gets another image, and its listener ignores
		// touches.
		if (infos[2].equals("NDF820")
				|| infos[2].equals("NCR870")) {
			functions.get(2).setImageDrawable(
					getResources().getDrawable(R.drawable.sound_d));
		}

		topMarginText = (TextView) findViewById(R.id.messoa_topMarginText);
		bottomMarginText = (TextView) findViewById(R.id.messoa_bottomMarginText);

		videoViewLayout.addView(videoView);
		// Zoom starts off with each new layout, which matches the zoom button's black, unselected
		// state.
		Widget.setZoomable(false);

		resetLayout();
	}

	private void initUI() {
		videoViewLayout = (RelativeLayout) findViewById(R.id.messoa_videoview);
		// Touches on the container go to its first child, the VideoView once it is added.
		// Returning true consumes them even while the container is empty.
		videoViewLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (((RelativeLayout) v).getChildCount() > 0)
					((RelativeLayout) v).getChildAt(0).onTouchEvent(event);
				return true;
			}
		});

		functions = new ArrayList<ImageButton>();
		functions.add((ImageButton) findViewById(R.id.messoa_channel_button));
		functions.add((ImageButton) findViewById(R.id.messoa_ptz_button));
		functions.add((ImageButton) findViewById(R.id.messoa_sound_button));
		functions.add((ImageButton) findViewById(R.id.messoa_zoom_button));
		functions.add((ImageButton) findViewById(R.id.messoa_camera_button));

		// Every toggle tag starts as false; the (Boolean) casts in the listeners rely on this
		// having run first.
		for (int i = 0; i < functions.size(); i++)
			functions.get(i).setTag(R.id.tag_isenable, false);
		functions.get(0).setEnabled(false);
		initEventHandler();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, getString(R.string.onCreate));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messoa_view);
		// initUI must come first, because the posted initLayout uses videoViewLayout and
		// functions.
		initUI();
		initParameters();
	}

	/**
	 * Both margin views get height 0 with a weight. In portrait, for example 720 by 1280, width is
	 * less than height, so each margin gets weight 10; in landscape each gets weight 1.
	 */
	private void resetLayout() {
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		Log.e(TAG, "width: " + width + " height: " + height);

		LinearLayout.LayoutParams params;
		if (width < height) {
			params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 0, 10);
			topMarginText.setLayoutParams(params);
			bottomMarginText.setLayoutParams(params);
		} else {
			params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
			topMarginText.setLayoutParams(params);
			bottomMarginText.setLayoutParams(params);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		Log.i(TAG, getString(R.string.onConfigurationChanged));
		super.onConfigurationChanged(config);
		// Before initLayout has run there is nothing to lay out; initLayout lays it out itself.
		if (videoView == null)
			return;
		// On newer platforms the view survives a rotation and only needs new margins and a redraw.
		// Older ones tear the screen down and rebuild it.
		if (VSListActivity.sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			resetLayout();
			videoView.reRenderOpenGL();
			return;
		}

		// The sound state is saved here because initUI resets every tag to false; the audio player
		// itself stays open across the rebuild.
		boolean isSoundOpenTag = false;
		if ((Boolean) functions.get(2).getTag(R.id.tag_isenable))
			isSoundOpenTag = true;

		videoView.deAlloc();
		videoViewLayout.removeAllViews();
		System.gc();

		setContentView(R.layout.messoa_view);
		initUI();
		initLayout();

		if (isSoundOpenTag) {
			functions.get(2).setTag(R.id.tag_isenable, true);
			functions.get(2).setBackgroundResource(
					R.drawable.background_number_button_s);
		}
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onRestart() {
		super.onRestart();
		mHandler.postDelayed(Widget.GarbageCollector, 1000);
	}

	protected void onPause() {
		Log.i(TAG, getString(R.string.onPause));
		super.onPause();
		finish();
	}

	protected void onStop() {
		super.onStop();
		finish();
	}

	protected void onDestroy() {
		Log.i(TAG, getString(R.string.onDestroy));
		super.onDestroy();

		// Each release is null-checked, since a failed check finishes the activity before
		// initLayout creates videoView.
		if (videoView != null)
			videoView.deAlloc();

		if (videoViewLayout != null)
			videoViewLayout.removeAllViews();

		if (audioPlayer != null)
			audioPlayer.delete();

		System.gc();
	}

	private void initEventHandler() {
		View.OnTouchListener soundFunction = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true here consumes the touch, so for these models the sound toggle
				// never changes.
				if (infos[2].equals("NDF820")
						|| infos[2].equals("NCR870"))
					return true;

				// Toggling happens only on ACTION_DOWN, so each press flips the state once. The
				// tag and background follow the audio player's state.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if ((Boolean) v.getTag(R.id.tag_isenable)) {
						audioPlayer.close();
						v.setBackgroundColor(Color.BLACK);
						v.setTag(R.id.tag_isenable, false);
					} else {
						audioPlayer.open(0);
						v.setBackgroundResource(R.drawable.background_number_button_s);
						v.setTag(R.id.tag_isenable, true);
					}
				}
				return true;
			}
		};
		functions.get(2).setOnTouchListener(soundFunction);

		View.OnTouchListener zoomFunction = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Zoom is a flag shared through Widget; turning it off also resets the OpenGL
					// view so a zoomed picture returns to normal.
					if (Widget.isZoomable()) {
						if (videoView != null)
							videoView.resetOpenGL();
						v.setBackgroundColor(Color.BLACK);
						Widget.setZoomable(false);
					} else {
						v.setBackgroundResource(R.drawable.background_number_button_s);
						Widget.setZoomable(true);
					}
				}
				return true;
			}
		};
		functions.get(3).setOnTouchListener(zoomFunction);

		View.OnTouchListener cameraFunction = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The button highlights on press, and the work runs on release: drawBitmap(true),
				// then a media scan.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					v.setBackgroundResource(R.drawable.background_number_button_s);
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (videoView != null)
						videoView.drawBitmap(true);
					scanSD();
					v.setBackgroundColor(Color.BLACK);
				}
				return true;
			}
		};
		functions.get(4).setOnTouchListener(cameraFunction);
	}

	/**
	 * Asks the media scanner to scan the external storage root; the callback only logs the path
	 * and URI.
	 */
	private void scanSD() {
		MediaScannerConnection.scanFile(this, new String[] { Environment
				.getExternalStorageDirectory().toString() }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						Log.i("ExternalStorage", "Scanned " + path + ":");
						Log.i("ExternalStorage", "-> uri=" + uri);
					}
				});
	}

	public boolean isZoomEnable() {
		return true;
	}

	/**
	 * Ends the activity the same way as the failed checks in initParameters, but the caller
	 * chooses the flag key.
	 */
	public void authError(String errorType) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(errorType, true);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
