/*
 * Plays back recorded video from a network video recorder in either a single view or a two-by-two
 * grid of four channels. onCreate reads a device-info string array from the launching intent and
 * builds an NVRTable from it. It parses the table on a worker thread, then builds the saved layout
 * on the UI thread and starts native playback. Switching layout, switching channel, asking for the
 * next film and leaving for the live view all run an AsyncTask: deleteVideoViews tears playback
 * down in the background, then initOneCut or initFourCut rebuilds it. Channel, grid position, cut
 * group, cut count and audio state are kept in PlaybackPreferenceHandler, so each rebuild reads
 * them back. A one-second timer re-fits every view to the decode size that NativeCalls reports.
 */
package com.veltazo.gui;

import selvetix.android.jni.NativeCalls;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jvc.nvrmobile.R;
import com.veltazo.audio.PlaybackAudioPlayer;
import com.veltazo.controllers.PTZControl;
import com.veltazo.controllers.PlaybackController;
import com.veltazo.interfaces.IResponseHandler;
import com.veltazo.model.NVRTable;
import com.veltazo.view.PlaybackVideoView;
import com.veltazo.widget.PlaybackPreferenceHandler;
import com.veltazo.widget.Widget;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Also takes response codes and authentication errors through setResponseCode and authError, which
 * may be called off the UI thread because both post their view work to mHandler.
 */
public class NvrPlaybackActivity extends Activity implements IResponseHandler {

	public final String TAG = "VS/NvrPlaybackActivity";

	/**
	 * The three controller states cycle CHANNEL, then PLAYBACK, then NONE, then back to CHANNEL,
	 * through setNextBottomControllerStatus.
	 */
	private static int CONTROLLER_STATUS_CHANNEL = 1;
	private static int CONTROLLER_STATUS_PLAYBACK = 2;
	private static int CONTROLLER_STATUS_NONE = 3;

	/**
	 * currentChannel is the zero-based absolute channel and videoViewTarget is the grid position 0
	 * to 3. fourCutGroup is the block of four channels, so currentChannel equals fourCutGroup * 4
	 * + videoViewTarget; channel 6 is group 1, position 2.
	 */
	private int currentChannel;
	private int videoViewTarget;
	private int fourCutGroup;

	/**
	 * Only 1 and 4 are acted on; any other value leaves the layout branches throughout the class
	 * inert.
	 */
	private int cutCount;

	private LinearLayout topMarginLayout;
	private LinearLayout cutLayout;
	private LinearLayout bottomMarginLayout;
	private String user;
	private String password;

	private RelativeLayout channelLayout;
	private RelativeLayout channelCutLayout;
	private ArrayList<Button> numberButtons;

	private ImageButton oneCutFunc;
	private ImageButton fourCutFunc;
	private ImageButton channelFunc;
	private ImageButton thePTZFunc;
	private ImageButton soundFunc;
	private ImageButton zoomFunc;
	private ImageButton cameraFunc;
	private ArrayList<ImageButton> functions;
	private CopyOnWriteArrayList<PlaybackVideoView> videoViews;

	private PTZControl thePTZControl;
	private NVRTable nvrTable;
	/**
	 * Replaced in onCreate by the array from the intent extras; entries are read by position only.
	 */
	private String infos[] = { null, null, null, null, null, null, null, null,
			null, null };
	/**
	 * Sixteen slots indexed by absolute channel, -1 until a code is recorded; authError compares
	 * against them so that a code already stored for a channel shows no second dialog.
	 */
	private int[] responseCodes = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1 };

	private PlaybackAudioPlayer audioPlayer = null;
	/**
	 * Compared with cutCount on each resetVideoDispSize pass to detect that the layout changed
	 * since the previous timer tick.
	 */
	private int lastCutCount = 1;
	/**
	 * True when infos[8] equals the DL_Primary string; it picks the main-resolution table in
	 * single view and is passed to getRtspPlaybackUrl and drawBitmap.
	 */
	private boolean isBigSizeImage = false;
	private boolean isSoundOpen = false;
	private Handler mHandler = new Handler();

	/**
	 * A channel of -1 means a single-view report and is stored at currentChannel; otherwise
	 * channel is a grid position mapped to an absolute slot, so group 1 with position 2 stores at
	 * slot 6. The audio player is then rebuilt on the UI thread.
	 */
	public void setResponseCode(final int responseCode, int channel) {
		if (channel == -1) {
			responseCodes[currentChannel] = responseCode;
		} else {
			responseCodes[fourCutGroup * 4 + channel] = responseCode;
		}

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				initAudio();
			}
		});
	}

	private Button recordTypeSwitchButton = null;
	private Calendar pickedTime = null;
	private PlaybackController playbackController = null;
	private PlaybackPreferenceHandler preferenceHandler = null;
	/**
	 * Starting in PLAYBACK makes the first setBottomController call show the playback controller.
	 */
	private int controllerStatus = CONTROLLER_STATUS_PLAYBACK;
	private ProgressDialog progressDialog = null;

	/**
	 * Last known decode size per channel for the main stream, seeded in onCreate with 1920x1080.
	 */
	private Rect[] mainResolutionList = new Rect[64];
	/**
	 * Last known decode size per channel for the secondary stream, seeded in onCreate with
	 * 640x360; four-cut views always use this table.
	 */
	private Rect[] secResolutionList = new Rect[64];

	/**
	 * When set, the next resetVideoDispSize pass passes force to setVideoLocation; the pass clears
	 * it again inside its per-view loop.
	 */
	public boolean isForce = false;

	private int[] mDecodeCount = new int[64];
	private int[] mDecodeCheck = new int[64];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferenceHandler = new PlaybackPreferenceHandler(this);
		Bundle bundle = getIntent().getExtras();
		// Position 6 supplies the user, the last position the password, and positions 3 to 5 go to
		// NVRTable with them.
		infos = bundle.getStringArray(getString(R.string.device_info));
		// Needs preferenceHandler, which is created just above.
		getPickedTime();
		int nSize = infos.length;

		user = infos[6];
		password = infos[nSize - 1];
		nvrTable = new NVRTable(infos[3], infos[4], infos[5], infos[6],
				infos[nSize - 1]);
		Log.d(TAG, "(onCreate)Record URL: " + infos[3]);

		setContentView(R.layout.nvr_playback_view);

		NativeCalls.initVariable(0);

		numberButtons = new ArrayList<Button>();
		// Tasks clear the list in the background while the timer walks it on the UI thread.
		videoViews = new CopyOnWriteArrayList<PlaybackVideoView>();
		getCurrentChannelFromPreference();
		String primary = getResources().getString(R.string.DL_Primary);
		// Decides stream size for the whole session; it also selects which resolution table single
		// view reads.
		isBigSizeImage = infos[8].equals(primary);
		setTitle(VSListActivity.appPrefix + " / " + infos[0]);

		// One Rect instance fills all 64 slots; slots are later replaced with new Rects rather
		// than mutated.
		Rect rcTempMain = new Rect(0, 0, 1920, 1080);
		Rect rcTempSec = new Rect(0, 0, 640, 360);

		for (int i = 0; i < 64; i++) {
			mainResolutionList[i] = rcTempMain;
			secResolutionList[i] = rcTempSec;
			mDecodeCount[i] = 0;
			mDecodeCheck[i] = 0;
		}

		// Parsing runs off the UI thread. If the table cannot be parsed the activity finishes; a
		// failed resolution parse only logs and playback still proceeds.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				if (!nvrTable.parseXML()) {
					Log.e(TAG, "!nvrTable.parseXML()");
					finish();
				} else {
					if (!nvrTable.parseStreamResolution()) {
						Log.e(TAG, "parseStreamResolution failed!");
					}

					// View building must run on the UI thread, and the isFinishing check covers
					// the activity closing while parsing was under way.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (isFinishing())
								return;
							// With no channels nothing is built, but zoom is still turned off and
							// the layout is still arranged for the current orientation.
							if (nvrTable.getChanCount() > 0) {
								cutCount = preferenceHandler
										.getPlaybackCutCount();
								if (1 == cutCount) {
									initOneCut(true);
								} else if (4 == cutCount) {
									initFourCut(true);
								}
							}
							Widget.setZoomable(false);
							resetLayout();
						}
					});
				}
			}
		});
		thread.start();

		// The first re-fit runs two seconds after creation, then timerRun reposts itself every
		// second until onDestroy removes it.
		mCheckResHandler.postDelayed(timerRun, 2000);
	}

	private Handler mCheckResHandler = new Handler();

	/**
	 * Returns the field itself, so changes made by a caller show up here.
	 */
	public String[] getPassedInfo() {
		return infos;
	}

	private final Runnable timerRun = new Runnable() {
		public void run() {
			resetVideoDispSize();
			mCheckResHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * Static, so the guard is shared by every instance of this activity.
	 */
	public static boolean isExecutingPlayNextFilmTask = false;

	/**
	 * Ignored while a next-film task is running; PlayNextFilmTask sets the flag in onPreExecute
	 * and clears it when it ends.
	 */
	public void playNextFilm() {
		if (!isExecutingPlayNextFilmTask) {
			new PlayNextFilmTask().execute();
		}
	}

	/**
	 * Turns the saved millisecond value into a Calendar; every playback URL built afterwards uses
	 * this time.
	 */
	private void getPickedTime() {
		long savedTime = preferenceHandler.getPlaybackPickedDateTime();
		pickedTime = Calendar.getInstance();
		pickedTime.setTimeInMillis(savedTime);
	}

	/**
	 * Init
	 */
	private void init() {
		initUI();
		initNumberButtons();
		initFunction();
	}

	/**
	 * Single view always resets the cut group to 0 and saves it. On the first build controls are
	 * disabled until oneChanPending sees the view set up. Native playback starts only after the
	 * view exists.
	 */
	private void initOneCut(boolean isNeedInit) {
		fourCutGroup = 0;
		preferenceHandler.setPlaybackCurrentCutGroup(fourCutGroup);
		if (isNeedInit) {
			init();
			setViews(false);
		}
		createOneCutView();
		mHandler.postDelayed(oneChanPending, 500);
		startPlayback();
	}

	/**
	 * Reloads channel, target and group from preferences so the grid shows the saved block with
	 * the saved view highlighted; polling for readiness starts after 1000 ms.
	 */
	private void initFourCut(boolean isNeedInit) {
		if (isNeedInit) {
			init();
			setViews(false);
		}
		getCurrentChannelFromPreference();
		createFourCutView(videoViewTarget, fourCutGroup);
		mHandler.postDelayed(fourChanPending, 1000);
		startPlayback();
	}

	/**
	 * Each call starts a new thread, so the native start never blocks the UI thread.
	 */
	private void startPlayback() {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				NativeCalls.playbackStart(isMultiChannel());
			}
		})).start();
	}

	/**
	 * Maps cut count to the integer flag used by the native start call and the audio player: 0 for
	 * single view, 1 otherwise.
	 */
	private int isMultiChannel() {
		return (1 == cutCount) ? 0 : 1;
	}

	/*
	 * This method will be called when you rotate the screen.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(TAG, getString(R.string.onConfigurationChanged));
		super.onConfigurationChanged(newConfig);
		resetLayout();
		for (PlaybackVideoView view : videoViews) {
			view.reRenderOpenGL(1000);
		}
		observeCutLayout();
	}

	/**
	 * The listener stays registered until cutLayout is as wide as the display, then removes itself
	 * and re-fits the views; every other layout pass only logs the size.
	 */
	private void observeCutLayout() {
		ViewTreeObserver observer = cutLayout.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Log.i(TAG, String.format("cutLayout changed: width=%d, height=%d",
						cutLayout.getWidth(), cutLayout.getHeight()));
				int width = getWindowManager().getDefaultDisplay().getWidth();

				if (width == cutLayout.getWidth()) {
					cutLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					resetVideoDispSize();
				}
			}
		});
	}

	/**
	 * For each view, asks the native layer for its decode size; -1 means not known yet and keeps
	 * the stored size. A changed size or a layout change since the last tick forces the view to be
	 * repositioned, then tuneVideoDispSize fits it.
	 */
	private void resetVideoDispSize() {
		/* Check if screen changed */
		boolean bChangeView = false;
		// The first pass after a switch between one and four cuts sees a difference and forces
		// every view.
		if (lastCutCount == cutCount) {
			bChangeView = false;
		} else {
			bChangeView = true;
		}
		lastCutCount = cutCount;
		int i = 0;
		for (PlaybackVideoView vv : videoViews) {
			boolean bForce;
			if (cutCount == 4) {
				// Four-cut views are matched to slots by their order in videoViews, which
				// createFourCutView fills in grid order.
				bForce = bChangeView | isForce;

				int mDecodeWidth = NativeCalls.getPbDecodeWidth(vv.mID);
				int mDecodeHeight = NativeCalls.getPbDecodeHeight(vv.mID);

				if (mDecodeWidth != -1 && mDecodeHeight != -1) {
					Rect rcVideo = new Rect(0, 0, mDecodeWidth, mDecodeHeight);
					// Slot is group times four plus position: the third view (i = 2) in group 1
					// uses slot 6.
					Rect rcTemp = secResolutionList[fourCutGroup * 4 + i];
					if (rcTemp.width() != mDecodeWidth
							|| rcTemp.height() != mDecodeHeight) {
						bForce = true;
					}
					secResolutionList[fourCutGroup * 4 + i] = rcVideo;
				}

				tuneVideoDispSize(vv,
						secResolutionList[fourCutGroup * 4 + i],
						true, bForce);
				i++;
			} else {
				bForce = bChangeView | isForce;

				int mDecodeWidth = NativeCalls.getPbDecodeWidth(vv.mID);
				int mDecodeHeight = NativeCalls.getPbDecodeHeight(vv.mID);

				if (mDecodeWidth != -1 && mDecodeHeight != -1) {
					Rect rcVideo = new Rect(0, 0, mDecodeWidth, mDecodeHeight);

					if (isBigSizeImage) {
						Rect rcTemp = mainResolutionList[currentChannel];
						if (rcTemp.width() != mDecodeWidth
								|| rcTemp.height() != mDecodeHeight) {
							bForce = true;
						}
						mainResolutionList[currentChannel] = rcVideo;
					} else {
						Rect rcTemp = secResolutionList[currentChannel];
						if (rcTemp.width() != mDecodeWidth
								|| rcTemp.height() != mDecodeHeight) {
							bForce = true;
						}
						secResolutionList[currentChannel] = rcVideo;
					}
				}

				if (isBigSizeImage) {
					tuneVideoDispSize(vv, mainResolutionList[currentChannel],
							false, bForce);
				} else {
					tuneVideoDispSize(vv, secResolutionList[currentChannel],
							false, bForce);
				}
			}

			// Cleared after each view, so only the view handled first in a pass receives a forced
			// isForce.
			isForce = false;
		}
	}

	private String errorMSG = null;
	public final String RTSP_FAILED = "RTSP connection denied.";

	/**
	 * Reports with id -1 come from single view and are dropped in four-cut; reports with id 0 or
	 * more are grid positions and are dropped in single view. A code equal to the one already
	 * stored for that channel is also dropped. The dialog is posted 100 ms later on the UI
	 * handler.
	 */
	public void authError(final int errorCode, final int id) {
		if (id == -1 && cutCount == 4) {
			return;
		}
		if (id >= 0 && cutCount == 1) {
			return;
		}
		if (id == -1 && responseCodes[currentChannel] == errorCode) {
			return;
		}
		if (id >= 0 && responseCodes[fourCutGroup * 4 + id] == errorCode) {
			return;
		}

		Log.e(TAG, "authError errorCode: " + errorCode + " id: " + id);
		// Kept in a field, so a second error arriving within 100 ms replaces the text the first
		// posted dialog will show.
		errorMSG = RTSP_FAILED + "\n" + Widget.getResponse(errorCode);
		if (cutCount == 1) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Widget.createErrorDialog(NvrPlaybackActivity.this, errorMSG)
							.show();
				}
			}, 100);
		} else if (cutCount == 4) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Shows a one-based channel number: position 2 in group 1 is channel 7.
					int index = id + 1 + fourCutGroup * 4;
					Widget.createErrorDialog(NvrPlaybackActivity.this, errorMSG
							+ "\n(Channel " + index + ")").show();
				}
			}, 100);
		}
	}

	/**
	 * index is the grid position and is 0 in single view. The view joins videoViews before it is
	 * laid out, so list order follows creation order; four-cut needs cutSubViews from
	 * initFourCutLayout first.
	 */
	private void createVideoView(String location, int index, Rect videoRes) {
		PlaybackVideoView vv = new PlaybackVideoView(this, null);

		boolean isHighQty = true;

		vv.setPickedVideoDate(pickedTime);
		vv.setDataSource(location, user, password, index, isHighQty);

		videoViews.add(vv);
		if (cutCount == 1) {
			cutLayout.addView(vv);
			tuneVideoDispSize(vv, videoRes, false, false);
		} else if (cutCount == 4) {
			LinearLayout r = cutSubViews.get(index);
			r.addView(vv);
			tuneVideoDispSize(vv, videoRes, true, false);
		}
	}

	/**
	 * Fits the video into the cell while keeping its aspect ratio, centring it with bars on two
	 * sides. A 1200x500 cell with 1920x1080 video gives width 888 at x 156. An 800x800 cell gives
	 * height 450 at y 175.
	 */
	private void tuneVideoDispSize(PlaybackVideoView videoView, Rect videoRes,
			boolean is4Cut, boolean bForce) {

		// A zero-sized resolution would divide by zero in the aspect ratio, so it leaves the view
		// as it is.
		if (videoRes.width() == 0 || videoRes.height() == 0) {
			return;
		}

		// In four-cut each cell is half the layout in each direction.
		int cutWidth = (is4Cut) ? (cutLayout.getWidth() / 2) : (cutLayout
				.getWidth());
		int cutHeight = (is4Cut) ? (cutLayout.getHeight() / 2) : (cutLayout
				.getHeight());
		// Before the first measure the layout is 0x0; the view is left alone and the timer tries
		// again a second later.
		if (cutWidth == 0 || cutHeight == 0) {
			Log.e(TAG, String.format("cut layout size: %d, %d", cutWidth,
					cutHeight));
			return;
		}

		int dispX = 0;
		int dispY = 0;
		int dispWidth = cutWidth;
		int dispHeight = cutHeight;
		float disAspect = (float) cutWidth / (float) cutHeight;
		float vdoAspect = (float) videoRes.width()
				/ (float) videoRes.height();

		// A wider cell than video means full height and reduced width; otherwise full width and
		// reduced height.
		if (disAspect > vdoAspect) {
			dispWidth = (int) ((float) cutHeight * vdoAspect);
			dispX = (cutWidth - dispWidth) / 2;
		} else {
			dispHeight = (int) ((float) cutWidth / vdoAspect);
			dispY = (cutHeight - dispHeight) / 2;
		}
		videoView.setVideoLocation(dispX, dispY, dispWidth, dispHeight,
				bForce);
	}

	/**
	 * Called from background tasks and from onDestroy. It stops native playback, deallocates each
	 * view and clears the list on the calling thread. Removing views from layouts is posted to the
	 * UI thread, since views may only change there. The CopyOnWriteArrayList lets the timer
	 * iterate while the list is cleared.
	 */
	public void deleteVideoViews() {
		NativeCalls.playbackStop();
		/* GL thread deAlloc */
		for (PlaybackVideoView v : videoViews) {
			v.deAlloc();
		}
		videoViews.clear();

		/* UI thread UI releated recycling */
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				/* Remove videoViews in subViews */
				if (cutCount == 4) {
					for (LinearLayout l : cutSubViews) {
						l.removeAllViews();
					}
				}
				/* Remove videoViews */
				if (cutLayout != null) {
					cutLayout.removeAllViews();
				}
			}
		});

		System.gc();
	}

	/**
	 * On a rebuild the old children are removed before the layout is looked up again.
	 */
	private void initUI() {
		if (cutLayout != null) {
			cutLayout.removeAllViews();
		}
		cutLayout = (LinearLayout) findViewById(R.id.nvr_playback_division_view);
		cutLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// In single view, touches on the layout go to its only child; in four-cut it
				// returns false so the cell listeners set in initFourCutLayout handle them.
				if (cutCount == 1) {
					((LinearLayout) v).getChildAt(0).onTouchEvent(event);
					return true;
				}
				return false;
			}
		});
		// Re-fits the views once the layout has its full width.
		observeCutLayout();
		channelLayout = (RelativeLayout) findViewById(R.id.nvr_playback_channel_selection);
		thePTZControl = (PTZControl) findViewById(R.id.dvr_playback_ptz_control);
		bottomMarginLayout = (LinearLayout) findViewById(R.id.nvr_playback_bottomMarginText);
		topMarginLayout = (LinearLayout) findViewById(R.id.nvr_playback_topMarginLayout);
		channelCutLayout = (RelativeLayout) findViewById(R.id.nvr_playback_channelCut_layout);

		playbackStatusLayout = (LinearLayout) findViewById(R.id.playback_status_layout);
		playbackController = (PlaybackController) findViewById(R.id.playback_controller);
	}

	/**
	 * Portrait puts the channel panel in the top margin with weights 15 and 10; landscape puts it
	 * into the channel selection layout with weights of 1. It is first removed from both parents,
	 * since addView rejects a view that still has a parent.
	 */
	private void resetLayout() {
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();

		Log.e(TAG, "width: " + width + " height: " + height);

		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
		LinearLayout.LayoutParams params10 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 10);
		LinearLayout.LayoutParams params15 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 15);

		// Removing from a parent that does not hold the view is harmless, so both calls run every
		// time.
		channelLayout.removeView(channelCutLayout);
		topMarginLayout.removeView(channelCutLayout);

		if (width < height) {
			topMarginLayout.setLayoutParams(params15);
			bottomMarginLayout.setLayoutParams(params10);
			topMarginLayout.addView(channelCutLayout);
		} else {
			topMarginLayout.setLayoutParams(params1);
			bottomMarginLayout.setLayoutParams(params1);
			channelLayout.addView(channelCutLayout);
		}
	}

	private void initNumberButtons() {

		numberButtons.clear();
		// Relies on the generated button ids being consecutive from the first channel button; each
		// tag holds the zero-based channel index that the touch listener and createFourCutView
		// read.
		int buttonId = R.id.dvr_playback_channel_01_button;
		for (int i = 0; i < nvrTable.getChanCount(); i++, buttonId++) {
			Button numberButton = (Button) findViewById(buttonId);
			numberButton.setBackgroundResource(R.drawable.background_number_button_n);
			numberButton.setOnTouchListener(numbersTouchListener);
			numberButton.setEnabled(true);
			numberButton.setTag(i);
			numberButtons.add(numberButton);
		}
	}

	private LinearLayout playbackStatusLayout;

	/**
	 * Enables or disables every function, channel and cut button together, then reapplies the
	 * bottom panel for the current controller state.
	 */
	private void setViews(boolean valid) {
		for (ImageButton ib : functions) {
			ib.setEnabled(valid);
		}
		for (Button b : numberButtons) {
			b.setEnabled(valid);
		}
		oneCutFunc.setEnabled(valid);
		fourCutFunc.setEnabled(valid);
		cutLayout.setEnabled(valid);

		setBottomController();
	}

	private void setBottomController() {

		if (CONTROLLER_STATUS_CHANNEL == controllerStatus) {
			// The tag is set to a Boolean in initFunction, so the cast never sees null after
			// setup.
			if ((Boolean) thePTZFunc.getTag(R.id.tag_isenable)) {
				closePTZFunc();
			}
			showChannelFunc();
		} else if (CONTROLLER_STATUS_NONE == controllerStatus) {
			closePlaybackControllerAndChannelFunc();
		} else {
			showPlaybackController();
		}

	}

	/**
	 * Advances CHANNEL to PLAYBACK, NONE to CHANNEL, and anything else (PLAYBACK) to NONE.
	 */
	private void setNextBottomControllerStatus() {
		if (CONTROLLER_STATUS_CHANNEL == controllerStatus) {
			controllerStatus = CONTROLLER_STATUS_PLAYBACK;
		} else if (CONTROLLER_STATUS_NONE == controllerStatus) {
			controllerStatus = CONTROLLER_STATUS_CHANNEL;
		} else {
			controllerStatus = CONTROLLER_STATUS_NONE;
		}
	}

	/**
	 * The saved flag lets initAudio restore the same state after the next rebuild.
	 */
	private void closeAudio() {
		audioPlayer.close();
		soundFunc.setTag(R.id.tag_isenable, false);
		soundFunc.setBackgroundColor(Color.BLACK);
		isSoundOpen = false;
		preferenceHandler.setPlaybackAudioOn(isSoundOpen);
	}

	private void openAudio(int id) {
		audioPlayer.open(id);
		soundFunc.setBackgroundResource(R.drawable.background_number_button_s);
		soundFunc.setTag(R.id.tag_isenable, true);

		isSoundOpen = true;
		preferenceHandler.setPlaybackAudioOn(isSoundOpen);
	}

	/**
	 * Replaces any existing player with one for the current channel and cut mode, and reopens
	 * audio if the preference says it was on.
	 */
	private void initAudio() {
		if (audioPlayer != null) {
			audioPlayer.delete();
		}
		getCurrentChannelFromPreference();
		audioPlayer = new PlaybackAudioPlayer(this, currentChannel,
				isMultiChannel());

		isSoundOpen = preferenceHandler.isPlaybackAudioOn();
		if (isSoundOpen) {
			audioPlayer.open(currentChannel);
			// initAudio can run from setResponseCode before initFunction has looked up the button.
			if (soundFunc != null) {
				soundFunc
						.setBackgroundResource(R.drawable.background_number_button_s);
			}
		}
	}

	/**
	 * Acts on press only. Single view rebuilds on a different channel. Four-cut moves to another
	 * group only when the tapped channel is outside the shown block: tapping 9 while group 0 is
	 * shown selects group 2 with position 0, so current channel 8.
	 */
	View.OnTouchListener numbersTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				int select = (Integer) v.getTag();
				if (cutCount == 1) {
					if (select != currentChannel) {
						setCurrentChannel(select);
						new ChangeChannelTask().execute();
					}
				} else if (cutCount == 4) {
					// A tap inside the current block changes nothing but the channel button
					// highlight.
					if (select != fourCutGroup * 4
							&& select != fourCutGroup * 4 + 1
							&& select != fourCutGroup * 4 + 2
							&& select != fourCutGroup * 4 + 3) {
						setCurrentChannel(0, select / 4);
						new ChangeChannelTask().execute();
					}
				}

				channelFunc
						.setBackgroundResource(R.drawable.background_number_button_s);
				channelFunc.setTag(R.id.tag_isenable, true);

			}
			return true;
		}

	};

	/**
	 * State NONE hides both the channel panel and the playback status bar.
	 */
	private void closePlaybackControllerAndChannelFunc() {
		channelFunc.setBackgroundColor(Color.BLACK);
		channelLayout.setVisibility(View.GONE);
		playbackStatusLayout.setVisibility(View.GONE);
	}

	private void showPlaybackController() {
		channelFunc
				.setBackgroundResource(R.drawable.background_number_button_s);
		channelLayout.setVisibility(View.GONE);
		playbackStatusLayout.setVisibility(View.VISIBLE);
	}

	private void showChannelFunc() {
		channelFunc
				.setBackgroundResource(R.drawable.background_number_button_s);
		channelLayout.setVisibility(View.VISIBLE);
		playbackStatusLayout.setVisibility(View.GONE);

		channelLayout.bringToFront();
		channelLayout.invalidate();

	}

	/**
	 * Hides the PTZ control with a fade and clears its enabled tag so later checks see it closed.
	 */
	private void closePTZFunc() {
		thePTZFunc.setBackgroundColor(Color.BLACK);
		thePTZFunc.setTag(R.id.tag_isenable, false);
		thePTZControl.setVisibility(View.GONE);
		thePTZControl.startAnimation(AnimationUtils.loadAnimation(
				NvrPlaybackActivity.this, android.R.anim.fade_out));
	}

	/**
	 * Every function button starts with tag false and a black background, and PTZ stays disabled.
	 * Each touch handler disables all controls while it works and enables them again afterwards.
	 */
	private void initFunction() {
		channelFunc = (ImageButton) findViewById(R.id.dvr_playback_channel_button);
		thePTZFunc = (ImageButton) findViewById(R.id.dvr_playback_ptz_button);
		soundFunc = (ImageButton) findViewById(R.id.dvr_playback_sound_button);
		zoomFunc = (ImageButton) findViewById(R.id.dvr_playback_zoom_button);
		cameraFunc = (ImageButton) findViewById(R.id.dvr_playback_camera_button);

		functions = new ArrayList<ImageButton>();
		functions.add(channelFunc);
		functions.add(thePTZFunc);
		functions.add(soundFunc);
		functions.add(zoomFunc);
		functions.add(cameraFunc);

		for (ImageButton ib : functions) {
			ib.setTag(R.id.tag_isenable, false);
			ib.setBackgroundColor(Color.BLACK);
		}
		Widget.setZoomable(false);
		channelFunc.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setViews(false);

					// Each press of the channel button moves the bottom panel to its next state.
					setNextBottomControllerStatus();
					setBottomController();

					setViews(true);

				}
				return true;
			}
		});
		thePTZFunc.setEnabled(false);
		soundFunc.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setViews(false);

					if (cutCount == 1) {
						if ((Boolean) v.getTag(R.id.tag_isenable)) {
							closeAudio();
						} else {
							openAudio(currentChannel);
						}

					} else if (cutCount == 4) {
						if ((Boolean) v.getTag(R.id.tag_isenable)) {
							closeAudio();
						} else {
							openAudio(currentChannel);
						}
					}

					setViews(true);

				}
				return true;
			}
		});

		zoomFunc.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setViews(false);

					if (cutCount == 1) {
						// Zoom works only in single view: turning it on takes a screenshot of the
						// view first, and turning it off resets its OpenGL state.
						if (Widget.isZoomable()) {
							videoViews.get(0).resetOpenGL();
							v.setBackgroundColor(Color.BLACK);
							Widget.setZoomable(false);
						} else {
							videoViews.get(0).screenShot();
							v.setBackgroundResource(R.drawable.background_number_button_s);
							Widget.setZoomable(true);
						}
					}

					setViews(true);
				}
				return true;
			}
		});

		cameraFunc.setDrawingCacheEnabled(false);
		cameraFunc.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.background_number_button_s);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					setViews(false);

					if (cutCount == 1) {
						videoViews.get(0).drawBitmap(isBigSizeImage);
					} else {
						// In four-cut the highlighted grid view is captured, always with false for
						// the size flag.
						videoViews.get(videoViewTarget).drawBitmap(false);
					}
					// Asks the media scanner to index the external storage root so the new picture
					// can be found.
					scanSD();
					cameraFunc.setBackgroundColor(Color.BLACK);

					setViews(true);

				}
				return true;
			}
		});

		oneCutFunc = (ImageButton) findViewById(R.id.dvr_playback_channel_one_cut_image_button);
		oneCutFunc.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (cutCount != 1) {
						if (cutCount == 4) {
							new ChangeCutTask().execute();
						}
					}
				}
				// Returning false leaves the event to the button's own handling.
				return false;
			}
		});

		fourCutFunc = (ImageButton) findViewById(R.id.dvr_playback_channel_four_cut_image_button);
		fourCutFunc.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (cutCount != 4) {
						new ChangeCutTask().execute();
					}
				}
				return false;
			}
		});

		initRecordTypeSwitchButton();
	}

	/**
	 * Tears down playback in the background, then opens NVRActivity with the same device info,
	 * turns the saved audio flag off and finishes this activity.
	 */
	private void initRecordTypeSwitchButton() {
		recordTypeSwitchButton = (Button) findViewById(R.id.playback_record_type_switch);
		recordTypeSwitchButton.setText(R.string.record_type_switch_live);
		recordTypeSwitchButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					new AsyncTask<String, Void, Boolean>() {
						@Override
						protected void onPreExecute() {
							showProgressDialog();
						}

						@Override
						protected Boolean doInBackground(String... params) {
							deleteVideoViews();
							// onPostExecute ignores the result, so null is enough here.
							return null;
						}

						@Override
						protected void onPostExecute(Boolean success) {
							hideProgressDialog();
							Log.d(TAG, "recordTypeSwitchButton onTouch");
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putStringArray(
									getString(R.string.device_info), infos);

							Log.d(TAG,
									"(recordTypeSwitchButton)Record URL: "
											+ infos[3]);

							intent.putExtras(bundle);
							intent.setClass(NvrPlaybackActivity.this,
									NVRActivity.class);
							startActivity(intent);

							isSoundOpen = false;
							preferenceHandler.setPlaybackAudioOn(isSoundOpen);

							finish();
						}
					}.execute();
				}
				return false;
			}
		});
	}

	private void scanSD() {
		MediaScannerConnection.scanFile(this,
				new String[] { Environment.getExternalStorageDirectory().toString() },
				null, new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						Log.i("ExternalStorage", "Scanned " + path + ":");
						Log.i("ExternalStorage", "-> uri=" + uri);
					}
				});
	}

	/**
	 * The four grid cells in order left-top, right-top, left-bottom, right-bottom, so each list
	 * index equals the grid position.
	 */
	private ArrayList<LinearLayout> cutSubViews;

	/* Waits until every video view is set up, then re-enables the controls */
	Runnable fourChanPending = new Runnable() {
		@Override
		public void run() {
			for (int i = 0; i < videoViews.size(); i++) {
				if (!videoViews.get(i).isSetUp()) {
					// Checks again every 100 ms; with an empty list the controls are enabled at
					// once.
					mHandler.postDelayed(this, 100);
					return;
				}
			}
			setViews(true);
		}
	};

	/**
	 * Waits only while exactly one view exists and is not set up; in every other case the controls
	 * are enabled at once.
	 */
	Runnable oneChanPending = new Runnable() {
		@Override
		public void run() {
			if (videoViews != null && videoViews.size() == 1
					&& !videoViews.get(0).isSetUp()) {
				mHandler.postDelayed(this, 100);
				return;
			}
			setViews(true);
		}
	};

	/**
	 * Highlights only the current channel button, which needs currentChannel to be less than the
	 * number of buttons. It then builds the single view from the table's URL for the picked time
	 * and turns zoom off.
	 */
	private void createOneCutView() {
		for (Button b : numberButtons) {
			b.setBackgroundResource(R.drawable.background_number_button_n);
		}
		fourCutFunc.setBackgroundColor(Color.BLACK);
		oneCutFunc.setBackgroundResource(R.drawable.background_number_button_s);
		cutCount = 1;
		preferenceHandler.setPlaybackCutCount(cutCount);
		numberButtons.get(currentChannel).setBackgroundResource(
				R.drawable.background_number_button_s);
		if (isBigSizeImage) {
			createVideoView(nvrTable.getRtspPlaybackUrl(currentChannel,
					isBigSizeImage, pickedTime), 0,
					mainResolutionList[currentChannel]);
		} else {
			createVideoView(nvrTable.getRtspPlaybackUrl(currentChannel,
					isBigSizeImage, pickedTime), 0,
					secResolutionList[currentChannel]);
		}
		zoomFunc.setImageDrawable(getResources().getDrawable(R.drawable.zoom_n));
		if (Widget.isZoomable()) {
			zoomFunc.setBackgroundColor(Color.BLACK);
			Widget.setZoomable(false);
		}
		thePTZFunc.setImageDrawable(getResources()
				.getDrawable(R.drawable.ptz_d));
	}

	/**
	 * Builds the grid, then one view for each channel of the group that exists. With 6 channels
	 * and group 1 only channels 4 and 5 get views, at positions 0 and 1.
	 */
	private void createFourCutView(int target, int group) {
		for (Button b : numberButtons) {
			b.setBackgroundResource(R.drawable.background_number_button_n);
		}
		oneCutFunc.setBackgroundColor(Color.BLACK);
		fourCutFunc
				.setBackgroundResource(R.drawable.background_number_button_s);
		cutCount = 4;
		preferenceHandler.setPlaybackCutCount(cutCount);
		initFourCutLayout();
		for (int i = 0; i < cutCount; i++) {

			// Skips positions past the last channel, so the list may hold fewer than four views.
			if (fourCutGroup * 4 + i < numberButtons.size()) {
				int channel = (Integer) numberButtons.get(fourCutGroup * 4 + i)
						.getTag();
				numberButtons.get(channel).setBackgroundResource(
						R.drawable.background_number_button_s);
				createVideoView(nvrTable.getRtspPlaybackUrl(channel, false,
						pickedTime), i, secResolutionList[channel]);
			}
		}
		for (PlaybackVideoView vv : videoViews) {
			vv.setRectangle(false);
		}
		// target must index a created view, so it must be below the number of channels in the
		// group.
		videoViews.get(target).setRectangle(true);
		zoomFunc.setBackgroundColor(Color.BLACK);
		zoomFunc.setImageDrawable(getResources().getDrawable(R.drawable.zoom_d));
		Widget.setZoomable(false);

		thePTZFunc.setTag(R.id.tag_isenable, false);
		thePTZFunc.setBackgroundColor(Color.BLACK);
		thePTZFunc.setImageDrawable(getResources()
				.getDrawable(R.drawable.ptz_d));
		thePTZControl.setVisibility(View.INVISIBLE);
	}

	/**
	 * A tap on another cell keeps the group, makes that cell the current channel, moves the
	 * highlight rectangle and switches audio to it.
	 */
	private void fourCutTouchEvent(int index) {
		if (cutCount == 4) {
			if (videoViewTarget != index) {
				Log.e(TAG, "touch " + index);

				setCurrentChannel(index, fourCutGroup);
				for (PlaybackVideoView view : videoViews) {
					view.setRectangle(false);
				}
				videoViews.get(index).setRectangle(true);
				audioPlayer.setID(currentChannel);
			}
		}
	}

	private void initFourCutLayout() {
		// The two LayoutParams objects are each shared by several views; every cell gets equal
		// weight and every row equal weight.
		LinearLayout.LayoutParams paramsHorizontal = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
		LinearLayout.LayoutParams paramsVertical = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				0, 1);

		LinearLayout top = new LinearLayout(this);
		LinearLayout bottom = new LinearLayout(this);
		top.setOrientation(LinearLayout.HORIZONTAL);
		bottom.setOrientation(LinearLayout.HORIZONTAL);
		top.setLayoutParams(paramsVertical);
		bottom.setLayoutParams(paramsVertical);

		LinearLayout leftTop = new LinearLayout(this);
		LinearLayout rightTop = new LinearLayout(this);
		LinearLayout leftBottom = new LinearLayout(this);
		LinearLayout rightBottom = new LinearLayout(this);
		leftTop.setLayoutParams(paramsHorizontal);
		rightTop.setLayoutParams(paramsHorizontal);
		leftBottom.setLayoutParams(paramsHorizontal);
		rightBottom.setLayoutParams(paramsHorizontal);

		top.addView(leftTop);
		top.addView(rightTop);
		bottom.addView(leftBottom);
		bottom.addView(rightBottom);

		cutLayout.addView(top);
		cutLayout.addView(bottom);

		cutSubViews = new ArrayList<LinearLayout>();
		cutSubViews.add(leftTop);
		cutSubViews.add(rightTop);
		cutSubViews.add(leftBottom);
		cutSubViews.add(rightBottom);

		View.OnTouchListener touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only a release on a cell that holds a video view is handled; the event goes to
				// the view and then selects that cell's position.
				if (event.getAction() == MotionEvent.ACTION_UP && ((ViewGroup) v).getChildCount() > 0) {
					((ViewGroup) v).getChildAt(0).onTouchEvent(event);
					fourCutTouchEvent((Integer) v.getTag(R.id.tag_position));
				}
				return true;
			}

		};

		// The position tag is what fourCutTouchEvent receives.
		for (int i = 0; i < 4; i++) {
			cutSubViews.get(i).setTag(R.id.tag_position, i);
			cutSubViews.get(i).setOnTouchListener(touchListener);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Posts the shared collector from Widget to run one second after restart.
		mHandler.postDelayed(Widget.GarbageCollector, 1000);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the foreground ends the activity, so playback never continues in the background.
		finish();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Audio is saved as off, so the next playback session starts muted.
		preferenceHandler.setPlaybackAudioOn(false);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Stops the timer first, so no re-fit runs against views being torn down.
		mCheckResHandler.removeCallbacks(timerRun);
		super.onDestroy();
		Log.i(TAG, getString(R.string.onDestroy));
		// Runs on the UI thread here, unlike the tasks that call it in the background.
		deleteVideoViews();
		if (audioPlayer != null) {
			audioPlayer.delete();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Sets state from a grid position and group: position 1 in group 2 gives channel 9. The result
	 * is saved at once.
	 */
	private void setCurrentChannel(int viewTarget, int fourCutGroup) {
		currentChannel = fourCutGroup * 4 + viewTarget;
		videoViewTarget = viewTarget;
		this.fourCutGroup = fourCutGroup;
		setCurrentChannelToPreference();
	}

	/**
	 * Splits an absolute channel: channel 6 gives position 2 and group 1. The result is saved at
	 * once.
	 */
	private void setCurrentChannel(int currentChannel) {
		this.currentChannel = currentChannel;
		videoViewTarget = currentChannel % 4;
		fourCutGroup = currentChannel / 4;
		setCurrentChannelToPreference();
	}

	/**
	 * Restores all three channel values together from preferences.
	 */
	private void getCurrentChannelFromPreference() {
		currentChannel = preferenceHandler.getPlaybackCurrentChannel();
		videoViewTarget = preferenceHandler.getPlaybackViewTarget();
		fourCutGroup = preferenceHandler.getPlaybackCurrentCutGroup();
	}

	private void setCurrentChannelToPreference() {
		preferenceHandler.setPlaybackCurrentChannel(currentChannel);
		preferenceHandler.setPlaybackViewTarget(videoViewTarget);
		preferenceHandler.setPlaybackCurrentCutGroup(fourCutGroup);
	}

	/**
	 * Reuses a dialog that is still held; otherwise builds a non-cancelable one.
	 */
	private void showProgressDialog() {
		String dialogTitle = "Please wait";
		String dialogMessage = "Stoping connection";

		if (progressDialog == null) {
			progressDialog = new ProgressDialog(NvrPlaybackActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setTitle(dialogTitle);
			progressDialog.setMessage(dialogMessage);
		}

		progressDialog.show();
	}

	/**
	 * Drops the reference after dismissing, so the next show builds a new dialog.
	 */
	private void hideProgressDialog() {
		if (null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * The static flag stops playNextFilm from starting a second task while one is running. It is
	 * cleared in onPostExecute, or in onCancelled when the task is cancelled.
	 */
	private class PlayNextFilmTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			isExecutingPlayNextFilmTask = true;
			Log.e(TAG, "PlayNextFilmTask onPreExecute()");
			// When the activity is closing the task cancels itself, and onCancelled clears the
			// flag.
			if (!isFinishing()) {
				showProgressDialog();
			} else {
				Log.e(TAG,
						"######################isFinishing!!!");
				this.cancel(true);
			}
		}

		@Override
		protected Boolean doInBackground(String... args) {
			try {
				deleteVideoViews();
				// Waits 1.5 seconds after teardown before onPostExecute rebuilds.
				Thread.sleep(1500);
				return true;
			} catch (ConcurrentModificationException e) {
				Log.e(TAG,
						"NvrPlaybackActivity ConcurrentModificationException error: ",
						e);
				this.cancel(true);
				return false;
			} catch (Exception e) {
				Log.e(TAG, "ConnectionStoper error: ", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			isExecutingPlayNextFilmTask = false;
			if (!success) {
				Log.e(TAG,
						"NvrPlaybackActivity PlayNextFilmTask onPostExecute()==false");
				hideProgressDialog();
			} else {
				// The rebuild uses whatever time is saved in preferences at this point, together
				// with the saved cut count.
				getPickedTime();
				playbackController.setEnabled(false);
				cutCount = preferenceHandler.getPlaybackCutCount();
				if (1 == cutCount) {
					initOneCut(false);
				} else if (4 == cutCount) {
					initFourCut(false);
				}

				try {
					// The controller stays disabled through this one-second pause, which runs on
					// the UI thread.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				playbackController.setEnabled(true);
				hideProgressDialog();
			}
		}

		@Override
		protected void onCancelled() {
			isExecutingPlayNextFilmTask = false;
			hideProgressDialog();
		}
	}

	/**
	 * Switches to the other layout: cutCount still holds the old value after teardown, so 4 leads
	 * to single view and 1 to the grid. It restores the channel button highlight if the channel
	 * panel was visible when the task began.
	 */
	private class ChangeCutTask extends AsyncTask<String, Void, Boolean> {
		private boolean isChannelSelectViewShown = false;

		@Override
		protected void onPreExecute() {
			showProgressDialog();
			setViews(false);

			if (channelLayout.isShown()) {
				isChannelSelectViewShown = true;
			}
		}

		@Override
		protected Boolean doInBackground(String... args) {
			try {
				deleteVideoViews();
				Thread.sleep(1500);
				return true;
			} catch (Exception e) {
				Log.e(TAG, "ConnectionStoper error: ", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			getCurrentChannelFromPreference();
			if (cutCount == 4) {
				initOneCut(false);
			} else if (cutCount == 1) {
				initFourCut(false);
			}

			if (isChannelSelectViewShown) {
				channelFunc
						.setBackgroundResource(R.drawable.background_number_button_s);
				channelFunc.setTag(R.id.tag_isenable, true);
			}
			hideProgressDialog();
		}
	}

	/**
	 * The touch listener has already saved the new channel before this runs, so the rebuild keeps
	 * the same layout and reads the new channel.
	 */
	private class ChangeChannelTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			showProgressDialog();
			setViews(false);
		}

		@Override
		protected Boolean doInBackground(String... args) {
			try {
				deleteVideoViews();
				Thread.sleep(1500);
				return true;
			} catch (Exception e) {
				Log.e(TAG, "ConnectionStoper error: ", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (cutCount == 1) {
				initOneCut(false);
			} else if (cutCount == 4) {
				initFourCut(false);
			}

			hideProgressDialog();
		}
	}
}
