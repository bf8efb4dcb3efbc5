/*
 * Shows live video from a networked video recorder in a one-tile or a four-tile layout, with
 * channel, PTZ, sound, zoom, snapshot and playback controls. onCreate reads device info from the
 * launching intent and parses the device's channel table on a background thread. It then hops back
 * to the UI thread to restore the saved layout and open one RTSP VideoView per tile. The layout,
 * channel, group and selected tile are kept in fields and mirrored into PlaybackPreferenceHandler
 * so the next launch restores them. A one-second timer refits each video to its decoded size and
 * finishes the screen with errorCode 1000 when a stream's decode counter stalls. Controls are
 * disabled while views are rebuilt, and polling runnables re-enable them once every VideoView
 * reports it is set up.
 */
package com.veltazo.gui;

import selvetix.android.jni.NativeCalls;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jvc.nvrmobile.R;
import com.veltazo.audio.AudioPlayer;
import com.veltazo.controllers.PTZControl;
import com.veltazo.interfaces.IResponseHandler;
import com.veltazo.model.NVRTable;
import com.veltazo.view.VideoView;
import com.veltazo.widget.PlaybackPreferenceHandler;
import com.veltazo.widget.Widget;

import java.util.ArrayList;

/**
 * setResponseCode and authError are the public entry points through which per-stream status
 * reaches this screen; both take pos -1 for the single tile or a tile index 0..3 in the four-tile
 * view.
 */
public class NVRActivity extends Activity implements IResponseHandler {
	public final String	TAG					= "VS/NVRActivity";

	/**
	 * Prefixes the dialog text that authError shows for response codes 404, 503 and -999, which
	 * leave the screen open.
	 */
	public final String RTSP_FAILED = "RTSP connection denied.";
	private LinearLayout cutLayout;
	/**
	 * The four tile containers built by initFourCutLayout, in the order left-top, right-top,
	 * left-bottom, right-bottom; tile i shows channel fourCutGroup * 4 + i.
	 */
	private ArrayList<LinearLayout> cutSubViews = null;
	private RelativeLayout channelLayout;
	private ArrayList<Button> numberButtons = null;
	private ArrayList<ImageButton> functions = null;
	private ArrayList<VideoView> videoViews = null;
	private PTZControl thePTZControl = null;
	/**
	 * Block of four channels shown in the four-tile view; group 2 covers channels 8 to 11.
	 * One-tile mode always resets it to 0.
	 */
	private int fourCutGroup;
	/**
	 * Selected tile (0..3) in the four-tile view; it gets the highlight rectangle, the audio and
	 * the snapshot.
	 */
	private int videoViewTarget;
	private TextView bottomMarginLayout;
	private LinearLayout topMarginLayout;
	private RelativeLayout channelCutLayout;
	/**
	 * Replaced in onCreate by the intent's array, which is read at indices 0, 3, 4, 5, 6 and 8,
	 * with its last entry used as the password.
	 */
	private String[] infos = {null, null, null, null, null, null, null, null, null, null};
	/**
	 * Last response code per channel, -1 until reported; indexed by currentChan for the single
	 * tile and by fourCutGroup * 4 + pos for a tile. authError skips a code equal to the stored
	 * one.
	 */
	private int[] responseCodes = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	// user info
	private String user;
	private String password;
	private int currentChan; // current channel
	private AudioPlayer audioPlayer = null; // audio player
	/**
	 * In one-tile mode, selects the main stream and mainResolutionList instead of the sub stream;
	 * the four-tile view always uses the sub stream.
	 */
	private boolean isBigSizeImage = false; // true:big size image//false:small size
											// image
	private boolean isSoundOpen = false;
	
	/**
	 * Created on the UI thread in the field initializer, so runnables posted here run on the main
	 * thread; the parse thread uses it to get back there.
	 */
	private Handler mHandler = new Handler();
	
	private Button recordTypeSwitchButton = null;
	
	private PlaybackPreferenceHandler preferenceHandler = null;
	
	/**
	 * Stores the code in the channel's slot; for example, group 1 with pos 2 writes slot 6. It
	 * then posts initAudio so the audio player is rebuilt on the main thread after every reported
	 * code.
	 */
	public void setResponseCode(int responseCode, int pos)
	{
		if(pos == -1)
			responseCodes[currentChan] = responseCode;
		else 
		{
			responseCodes[fourCutGroup * 4 + pos] = responseCode;
			
		}
		mHandler.post(new Runnable() {
			public void run()
			{
				initAudio();
			}
		});		
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferenceHandler = new PlaybackPreferenceHandler(this);
		Bundle bundle = this.getIntent().getExtras();
		// Expects the extras to hold the device info array under the R.string.device_info key; the
		// whole screen is built from it.
		infos = bundle
				.getStringArray(this.getString(R.string.device_info));
		int nSize = infos.length;
		user = infos[6];
		// The password is taken from the last entry, so the array may be longer than the indices
		// read here.
		password = infos[nSize - 1];
		nvrTable = new NVRTable(infos[3], infos[4], infos[5], infos[6],
				infos[nSize - 1]);
		setContentView( R.layout.nvr_view);
		
		// Native state is reset before any VideoView is created.
		NativeCalls.initVariable(0);
		
		numberButtons = new ArrayList<Button>();
		videoViews = new ArrayList<VideoView>();
		String primary = this.getResources().getString(R.string.DL_Primary);
		// set big size image
		isBigSizeImage = infos[8].equals(primary);

		this.setTitle(VSListActivity.appPrefix + " / "	+ infos[0]);
		
		// default resolutions until the decoder reports real ones
		Rect rcTempMain = new Rect(0,0, 1920, 1080);
		Rect rcTempSec = new Rect(0,0, 640, 360);
		
		// Fills the 64 per-channel slots with defaults; all main slots share one Rect and all sub
		// slots share another, which is fine because later updates assign new Rects instead of
		// changing these.
		for(int i = 0; i < 64; i++) {
			mainResolutionList[i] = rcTempMain;
			secResolutionList[i] = rcTempSec;	
			mDecodeCount[i] = 0;
			mDecodeCheck[i] = 0;
		}
		
		// The table is parsed off the UI thread; a failed parse calls finish() but still posts the
		// runnable below, which is why that runnable checks isFinishing first.
		Thread thread = new Thread( new Runnable() {
			@Override
			public void run() {
				if(nvrTable.parseXML() == false)
					finish();
				
				mHandler.post(new Runnable(){

					@Override
					public void run(){
						// A failed parse, or a user who left meanwhile, has finished the activity.
						if (isFinishing())
							return;
						// restore the saved cut layout
						if(nvrTable.getChanCount() > 0)
						{
							currentChan = preferenceHandler.getPlaybackCurrentChannel();
							fourCutGroup = preferenceHandler.getPlaybackCurrentCutGroup();
							videoViewTarget = preferenceHandler.getPlaybackViewTarget();
							
							// Only saved cut counts of 1 and 4 build a layout; any other value
							// builds none.
							cutCount = preferenceHandler.getPlaybackCutCount();

							if(1 == cutCount)
								initOneCut(true);
							else if(4 == cutCount)
								initFourCut(true);							
						}						
						Widget.setZoomable(false);
						resetLayout();
					}
				});
			}	
		});

		thread.start();
		
		// The timer starts before parsing ends; until views exist its loops run over an empty list
		// and do nothing.
		mCheckResHandler.postDelayed(timerRun, 1000);
	}

	// init
	private void init()
	{
		initUI();
		initNumberButtons();
		initFunction();
	}

	/**
	 * Deletes any previous player before creating a new one, then reopens sound if it was on: tile
	 * 0 in one-tile mode, the selected tile in four-tile mode.
	 */
	private void initAudio() {

		if(audioPlayer != null) 
		{
			audioPlayer.delete();			
		}
		
		audioPlayer = new AudioPlayer(this);
		if(isSoundOpen)
		{
			if (cutCount == 1)
				openAudio(0);
			else
				openAudio(videoViewTarget);
			
			if (soundFunc != null)
				soundFunc.setBackgroundResource(R.drawable.background_number_button_s);
		}	
	}

	private int cutCount;
	/**
	 * b is true when the controls must be found and wired first (first build or a switch from four
	 * tiles), and false when only the channel changes. The controls stay disabled until
	 * oneChanPending sees the view set up, checked first after 500 ms.
	 */
	private void initOneCut(boolean b)
	{
		// One-cut always resets the group to 0; the channel comes from currentChan.
		fourCutGroup = 0;
		preferenceHandler.setPlaybackCurrentCutGroup(fourCutGroup);
		if (b)
		{
			init();
			setViews(false);
		}
		createOneCutView();		
		mHandler.postDelayed(oneChanPending, 500);
	}

	/**
	 * Same pattern as initOneCut; fourChanPending first checks after 1000 ms.
	 */
	private void initFourCut(boolean b)
	{
		if (b)
		{
			init();
			setViews(false);
		}
		createFourCutView(videoViewTarget, fourCutGroup);
		mHandler.postDelayed(fourChanPending, 1000);
	}

	private NVRTable nvrTable;

	/**
	 * From API 15 on, only the layout is redone and the existing GL views are re-rendered. Older
	 * versions rebuild the whole content view, carrying over the sound on/off state that is read
	 * from the button tag before teardown.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(TAG, this.getString(R.string.onConfigurationChanged));
		super.onConfigurationChanged(newConfig);
		if (VSListActivity.sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		{
			resetLayout();
			
			for (VideoView vv : videoViews)
			{
				vv.reRenderOpenGL();
			}
		}
		else
		{
			boolean tag = false;
			if ((Boolean) soundFunc.getTag(R.id.tag_isenable))
				tag = true;
			else
				tag = false;
			// Controls are disabled and the old views and audio are released before setContentView
			// replaces the hierarchy they belong to.
			setViews(false);
			deleteVideoViews();
			closeAudio();
			setContentView(R.layout.nvr_view);
			if (cutCount == 4)
				initFourCut(true);
			else
				initOneCut(true);
			// re-set layout
			resetLayout();
			if (tag)
			{
				soundFunc.setTag(R.id.tag_isenable, Boolean.valueOf(true));
				soundFunc.setBackgroundResource(R.drawable.background_number_button_s);
				openAudio(cutCount == 4 ? videoViewTarget : 0);
			}
		}
		// The layout size changes with rotation, so the video is fitted again once the new layout
		// reaches the display width.
		observeCutLayout();
	}

	/**
	 * Waits for a layout pass in which cutLayout is as wide as the display, then removes itself
	 * and fits the videos. While the widths differ, the listener stays attached and checks every
	 * pass.
	 */
	private void observeCutLayout() {
		ViewTreeObserver observer = cutLayout.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Log.i(TAG, String.format("cutLayout changed: width=%d, height=%d",
						cutLayout.getWidth(), cutLayout.getHeight()));
				int width  = getWindowManager().getDefaultDisplay().getWidth();

				// resize the video once the layout fills the display width
				if ( width == cutLayout.getWidth() ) {
					cutLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					resetVideoDispSize();
				}
			}
		});
	}

	/**
	 * For each view, asks the native decoder for the decoded size, where -1 means it is not known
	 * yet, and stores it in the channel's slot. One-tile mode uses the currentChan slot of the
	 * main or sub list; four-tile mode uses sub slot fourCutGroup * 4 + i, where i follows list
	 * order. It then fits the view to the stored size.
	 */
	private void resetVideoDispSize()
	{
		int i = 0;
		for(VideoView vv: videoViews) 
		{
			if (cutCount != 4)
			{
				int mDecodeWidth = NativeCalls.getDecodeWidth(vv.mID);
				int mDecodeHeight = NativeCalls.getDecodeHeight(vv.mID);

				if(mDecodeWidth != -1 && mDecodeHeight != -1)
				{
					Rect rcVideo = new Rect(0,0,mDecodeWidth, mDecodeHeight);
					if(isBigSizeImage)
						mainResolutionList[currentChan] = rcVideo;
					else 
						secResolutionList[currentChan] = rcVideo;
				}
					
				if(isBigSizeImage) 
					tuneVideoDispSize(vv, mainResolutionList[currentChan], false);
				else 
					tuneVideoDispSize(vv, secResolutionList[currentChan], false);
			}
			else 
			{
				int mDecodeWidth = NativeCalls.getDecodeWidth(vv.mID);
				int mDecodeHeight = NativeCalls.getDecodeHeight(vv.mID);

				if(mDecodeWidth != -1 && mDecodeHeight != -1)
				{
					Rect rcVideo = new Rect(0,0,mDecodeWidth, mDecodeHeight);
					// the 4CH view always uses the sub stream
					secResolutionList[fourCutGroup * 4  + i] = rcVideo;
				}
					
				tuneVideoDispSize(vv, secResolutionList[fourCutGroup * 4  + i], true);
				
				i++;
			}
		}
	}
	
	/**
	 * Number of consecutive unchanged one-second ticks allowed. Counting 1, 2, 3, 4, the fourth
	 * unchanged tick exceeds it, so a stall is reported after about four seconds.
	 */
	private final int CHECK_TIMEOUT = 3;
	/**
	 * Last decode count seen per channel.
	 */
	private int mDecodeCount[] = new int[64];
	/**
	 * Stall counter per channel; -1 marks a stall already reported, so it cannot grow again until
	 * the count changes and resets it to 0.
	 */
	private int mDecodeCheck[] = new int[64];
	/**
	 * A count of 0 also resets the counter, so a stream that has never decoded a frame is never
	 * reported as stalled.
	 */
	private void checkDataIn()
	{
		int i = 0;
		for(VideoView vv: videoViews) 
		{
			int nLastDecode;
			if(cutCount == 1)
			{
				nLastDecode = vv.getDecodeCount();
				if(nLastDecode != mDecodeCount[currentChan] || nLastDecode == 0)
					mDecodeCheck[currentChan] = 0;
				else if(mDecodeCheck[currentChan] >= 0)
					mDecodeCheck[currentChan] ++;
	
				mDecodeCount[currentChan] = nLastDecode;
				if(mDecodeCheck[currentChan] > CHECK_TIMEOUT)
				{
					// Reports errorCode 1000 as the result after one second; on API 10 and lower,
					// finish waits a further second.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							Bundle bundle = new Bundle();
							bundle.putInt("errorCode", 1000);
							Intent intent = new Intent();
							intent.putExtras(bundle);
							setResult(RESULT_OK, intent);
							if(VSListActivity.sdkVersion <= Build.VERSION_CODES.GINGERBREAD_MR1)
							{
								mHandler.postDelayed(new Runnable() {
					                public void run() {
										finish();
					                }
					            }, 1000);
							} 
							else 
							{
								finish();
							}
						}
					}, 1000);
					mDecodeCheck[currentChan] = -1;
				}
			}
			else if(cutCount == 4)
			{
				nLastDecode = vv.getDecodeCount();
				if(nLastDecode != mDecodeCount[fourCutGroup * 4  + i] || nLastDecode == 0)
					mDecodeCheck[fourCutGroup * 4  + i] = 0;
				else if(mDecodeCheck[fourCutGroup * 4  + i] >= 0)
					mDecodeCheck[fourCutGroup * 4  + i] ++;
	
				mDecodeCount[fourCutGroup * 4  + i] = nLastDecode;
	
				if(mDecodeCheck[fourCutGroup * 4  + i] > CHECK_TIMEOUT)
				{
					mHandler.postDelayed(new Runnable() {
						public void run() {
							Bundle bundle = new Bundle();
							bundle.putInt("errorCode", 1000);
							Intent intent = new Intent();
							intent.putExtras(bundle);
							setResult(RESULT_OK, intent);
							if(VSListActivity.sdkVersion <= Build.VERSION_CODES.GINGERBREAD_MR1)
							{
								mHandler.postDelayed(new Runnable() {
					                public void run() {
										finish();
					                }
					            }, 1000);
							} 
							else 
							{
								finish();
							}
						}
					}, 1000);
					mDecodeCheck[fourCutGroup * 4  + i] = -1;
				}
			}
			i++;
		}
	}
	
	private Handler mCheckResHandler = new Handler();
	/**
	 * Reposts itself every 1000 ms until onDestroy removes it, so each tick refits the video and
	 * checks for stalled streams.
	 */
	private final Runnable timerRun = new Runnable() {
		public void run() {
			resetVideoDispSize();
			checkDataIn();
			mCheckResHandler.postDelayed(this, 1000);
		}
	};
	
	/**
	 * Per-channel decoded size of the main stream, filled from the native decoder by
	 * resetVideoDispSize.
	 */
	private Rect[] mainResolutionList = new Rect[64];  //default 1920x1080
	private Rect[] secResolutionList = new Rect[64];   //default 640x360
	
	/**
	 * Ignores a report whose pos does not match the current mode (pos -1 in four-tile mode, or a
	 * tile index in one-tile mode) and a code equal to the one stored for that channel. Other
	 * codes except 404, 503 and -999 end the screen and return the code as the result.
	 */
	public void authError(int errorCode, int pos) 	
	{
		if(!((pos == -1 && cutCount == 4) || (pos >= 0 && cutCount == 1)) 
				&& !(pos == -1 && responseCodes[currentChan] == errorCode) 
				&& !(pos >= 0 && responseCodes[fourCutGroup * 4 + pos] == errorCode))
		{			
			if (errorCode != 404 && errorCode != 503 && errorCode != -999) {
				
				Bundle bundle = new Bundle();
				bundle.putInt("errorCode", errorCode);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
	
				{
					if(VSListActivity.sdkVersion <= Build.VERSION_CODES.GINGERBREAD_MR1)
					{
						mHandler.postDelayed(new Runnable() {
			                public void run() {
								finish();
			                }
			            }, 500);
					} 
					else 
					{
						finish();
					}
				}
			}
			else
			{
				// errorMSG is a field read by the delayed runnables, so a second call within 100
				// ms replaces the text both dialogs show.
				errorMSG = RTSP_FAILED + "\n" + Widget.getResponse(errorCode);
				
				if (cutCount == 1) {
					mHandler.postDelayed(new Runnable() {
						public void run() {
							Widget.createErrorDialog(NVRActivity.this, errorMSG).show();
						}
					}, 100);
					
				} else if (cutCount == 4) {
					mHandler.postDelayed(new Runnable() {
						public void run() {
							// The number shown is one-based; group 1, pos 2 shows Channel 7.
							int i = pos + 1 + fourCutGroup * 4;
							Widget.createErrorDialog(NVRActivity.this, errorMSG
									+ "\n(Channel " + i + ")").show();
						}
					}, 100);
				}
			}
		}
	}

	/**
	 * index is the tile position (always 0 in one-tile mode) and is passed to setDataSource. The
	 * view is added to videoViews before it is placed, so list order matches tile order.
	 */
	private void createVideoView(String location, int index, Rect videoRes) 
	{

		VideoView vv = new VideoView(this, null);

		boolean isHighQty = true;
		vv.setDataSource(location, user, password, index, isHighQty);
		videoViews.add(vv);
		if (cutCount == 1) 
		{
			cutLayout.addView(vv);
			tuneVideoDispSize(vv, videoRes, false);
		}
		else if (cutCount == 4) 
		{
			LinearLayout r = cutSubViews.get(index);
			r.addView(vv);
			tuneVideoDispSize(vv, videoRes, true);
		}
	}

	/**
	 * Letterboxes the video inside the layout, or inside a quarter of it for four tiles. Example:
	 * a 2000x1000 area and 1920x1080 video give aspects 2.0 > 1.78, so the width is 1777 and x is
	 * 111. A 1080x1500 area gives a height of 607 and y of 446.
	 */
	private void tuneVideoDispSize(VideoView videoView, Rect videoRes, boolean is4Cut) 
	{
		
		// A zero size would divide by zero when the aspect is computed.
		if(videoRes.width() == 0 || videoRes.height() == 0)
		{
			// video resolution not known yet
			return;
		}
		
		int cutWidth = cutLayout.getWidth();
		if(is4Cut)
			cutWidth /= 2;
		
		int cutHeight = cutLayout.getHeight();
		if(is4Cut)
			cutHeight /= 2;
		
		// The layout is not measured yet; observeCutLayout and the timer fit the video again
		// later.
		if (cutWidth == 0 || cutHeight == 0) {
			Log.e(TAG, String.format("cut layout size: %d, %d", cutWidth, cutHeight));
			return;
		}

		int dispX = 0, dispY = 0;
		int dispWidth  = cutWidth;
		int dispHeight = cutHeight;

		//calculate video size
		float disAspect = (float) cutWidth / cutHeight;
		float vdoAspect = (float) videoRes.width() / (float) videoRes.height();

		if ( disAspect > vdoAspect ) {
			dispWidth = (int) ( cutHeight * vdoAspect );
			dispX     = ( cutWidth - dispWidth ) / 2;
		} else {
			dispHeight = (int) ( cutWidth / vdoAspect );
			dispY      = ( cutHeight - dispHeight ) / 2;
		}

		videoView.setVideoLocation(dispX, dispY, dispWidth, dispHeight);
		Log.i(TAG, String.format("tune video size: %d, %d -> %d, %d, %d, %d",
				cutWidth, cutHeight,
				dispX, dispY,
				dispWidth, dispHeight));
	}

	/**
	 * Frees each view's native resources with deAlloc before dropping the list, then empties the
	 * tile containers (four-tile mode only) and the main layout.
	 */
	private void deleteVideoViews() {
		for (VideoView v : videoViews) {
			v.deAlloc();
		}
		videoViews.clear();
		if (cutCount == 4) {
			for (LinearLayout l : cutSubViews) {
				l.removeAllViews();
			}
		}
		if (cutLayout != null) // null when the screen is left before its layout is built
			cutLayout.removeAllViews();
		
		System.gc();
	}

	/**
	 * Clears the previous layout's children, then re-finds every view, because setContentView may
	 * have replaced the hierarchy.
	 */
	private void initUI() {
		if (cutLayout != null)
			cutLayout.removeAllViews();
		cutLayout = (LinearLayout) findViewById(R.id.nvr_division_view);
		cutLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				if (cutCount == 1) {
					((LinearLayout) v).getChildAt(0).onTouchEvent(event);
					result = true;
				}
				return result;
			}
		});
		observeCutLayout();
		channelLayout = (RelativeLayout) findViewById(R.id.nvr_channel_selection);
		thePTZControl = (PTZControl) findViewById(R.id.dvr_ptz_control);
		bottomMarginLayout = (TextView) findViewById(R.id.nvr_bottomMarginText);
		topMarginLayout = (LinearLayout) findViewById(R.id.nvr_topMarginLayout);
		channelCutLayout = (RelativeLayout) findViewById(R.id.nvr_channelCut_layout);
		
		initRecordTypeSwitchButton();
	}
	
	private void initRecordTypeSwitchButton() {
		
		// On touch down, opens PlaybackTimePickerActivity with the same device info, then releases
		// the video and finishes this screen; returning false leaves the event unconsumed.
		recordTypeSwitchButton = (Button) findViewById(R.id.record_type_switch);
		recordTypeSwitchButton.setText(R.string.record_type_switch_playback);
		recordTypeSwitchButton.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				
				if(event.getAction() == MotionEvent.ACTION_DOWN) 
				{
					Log.d(TAG, "recordTypeSwitchButton onTouch");
					
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putStringArray(	getString(R.string.device_info),	infos );
					intent.putExtras(bundle);
					intent.setClass(NVRActivity.this,	PlaybackTimePickerActivity.class);
					NVRActivity.this.startActivity(intent);
					deleteVideoViews();
					finish();
				}
				
				return false;
			}
			
		});
		
		String support_playback = getString(R.string.is_support_playback);		
		// The button is made visible unless the is_support_playback string is "false" in any case;
		// otherwise it keeps its visibility from the layout.
		boolean is_support_playback = !support_playback.equalsIgnoreCase("false");
		if(is_support_playback) {
			recordTypeSwitchButton.setVisibility(Button.VISIBLE);
		}
	}

	/**
	 * Portrait (width < height) gives the margins weight 10 and puts the channel and cut buttons
	 * in the top margin; landscape gives them weight 1 and puts the buttons in the channel panel.
	 */
	private void resetLayout()
	{
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		Log.e(TAG, "width: " + width + " height: " + height);

		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 0, 1);
		LinearLayout.LayoutParams params10 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 0, 10);
		// A view can have only one parent, so it is removed from both possible parents before
		// being added to one.
		channelLayout.removeView(channelCutLayout);
		topMarginLayout.removeView(channelCutLayout);
		if (width < height) {
			topMarginLayout.setLayoutParams(params10);
			bottomMarginLayout.setLayoutParams(params10);
			topMarginLayout.addView(channelCutLayout);
		} else {
			topMarginLayout.setLayoutParams(params1);
			bottomMarginLayout.setLayoutParams(params1);
			channelLayout.addView(channelCutLayout);
		}
	}

	/**
	 * Relies on the button ids being consecutive from dvr_channel_01_button; button i gets tag i,
	 * which the listeners read as its channel number.
	 */
	private void initNumberButtons() {
		numberButtons.clear();
		int buttonId = R.id.dvr_channel_01_button;
		for (int i = 0; i < nvrTable.getChanCount(); ++i, ++buttonId) {
			// get a resource of a button in main screen
			Button numberButton = (Button) findViewById(buttonId);
			// initialize
			numberButton.setBackgroundResource(R.drawable.background_number_button_n);
			// set a listener when the button touched
			numberButton.setOnTouchListener(numbersTouchListener);
			// enable the button
			numberButton.setEnabled(true);
			// index
			numberButton.setTag(Integer.valueOf(i));
			// add to a array
			numberButtons.add(numberButton);
		}
	}

	/**
	 * In one-tile mode, a different channel rebuilds the single view. In four-tile mode, only a
	 * channel outside the current group switches groups and resets the selected tile to 0; for
	 * example, tapping channel 6 from group 0 shows channels 4 to 7.
	 */
	OnTouchListener numbersTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				int select = (Integer) v.getTag();
				if (cutCount == 1)
				{
					if (select != currentChan)
					{
						setViews(false);
						deleteVideoViews();
						currentChan = select;
						preferenceHandler.setPlaybackCurrentChannel(currentChan);
						if(thePTZControl != null)
						{
							thePTZControl.setDeviceInfo(infos, currentChan);
						}
						initOneCut(false);
						if (audioPlayer != null)
							audioPlayer.setID(0);
					}
				}
				else if (cutCount == 4
						&& select != fourCutGroup * 4
						&& select != fourCutGroup * 4 + 1 
						&& select != fourCutGroup * 4 + 2
						&& select != fourCutGroup * 4 + 3)
				{
					setViews(false);
					fourCutGroup = select / 4;
					preferenceHandler.setPlaybackCurrentCutGroup(fourCutGroup);
					deleteVideoViews();
					videoViewTarget = 0;
					preferenceHandler.setPlaybackViewTarget(videoViewTarget);
					initFourCut(false);
					if (audioPlayer != null)
						audioPlayer.setID(0);
				}
				// Marks the channel panel as open after any tap, because the buttons can only be
				// tapped while it is shown.
				channelFunc.setBackgroundResource(R.drawable.background_number_button_s);
				channelFunc.setTag(R.id.tag_isenable, Boolean.valueOf(true));
				
			}
			return true;
		}
	};

	/**
	 * Enables or disables every control together; it is called with false before a rebuild and
	 * with true by the pending runnables. It needs initFunction to have run first.
	 */
	private void setViews(boolean b) 
	{
		for (ImageButton ib : functions)
			ib.setEnabled(b);
		for (Button b1 : numberButtons)
			b1.setEnabled(b);
		oneCutFunc.setEnabled(b);
		fourCutFunc.setEnabled(b);
		cutLayout.setEnabled(b);
	}

	// audio close
	private void closeAudio() {
		// The tag_isenable tag holds each function button's on/off state for the listeners; a
		// black background shows off, and the highlight drawable shows on.
		audioPlayer.close();
		soundFunc.setTag(R.id.tag_isenable, Boolean.valueOf(false));
		soundFunc.setBackgroundColor(Color.BLACK);
		isSoundOpen = false;
	}

	// audio open
	private void openAudio(int id) {
		// id is the tile position: 0 in one-tile mode, videoViewTarget in four-tile mode.
		audioPlayer.open(id);
		soundFunc.setBackgroundResource(R.drawable.background_number_button_s);
		soundFunc.setTag(R.id.tag_isenable, Boolean.valueOf(true));
		isSoundOpen = true;
	}

	// close channel
	private void closeChannelFunc() {
		// Turns off the channel button's highlight and fades out and hides the channel panel, then
		// records the off state in the tag.
		channelFunc.setBackgroundColor(Color.BLACK);
		channelLayout.startAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out));
		channelLayout.setVisibility(View.GONE);
		channelFunc.setTag(R.id.tag_isenable, Boolean.valueOf(false));
	}

	// open channel
	private void openChannelFunc() {
		// bringToFront keeps the panel drawn above the video views.
		channelFunc.setBackgroundResource(R.drawable.background_number_button_s);
		channelLayout.startAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));
		channelLayout.setVisibility(View.VISIBLE);
		channelFunc.setTag(R.id.tag_isenable, Boolean.valueOf(true));
		channelLayout.bringToFront();
		channelLayout.invalidate();
	}

	// close PTZ
	private void closePTZFunc() {
		// Turns off the PTZ button and hides the PTZ control with a fade.
		thePTZFunc.setBackgroundColor(Color.BLACK);
		thePTZFunc.setTag(R.id.tag_isenable, Boolean.valueOf(false));
		thePTZControl.setVisibility(View.GONE);
		thePTZControl.startAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out));
	}

	// open PTZ
	private void openPTZFunc() {
		// Passes the current channel every time the control opens, so it follows channel switches
		// made while it was closed.
		thePTZFunc.setBackgroundResource(R.drawable.background_number_button_s);
		thePTZFunc.setTag(R.id.tag_isenable, Boolean.valueOf(true));
		thePTZControl.setVisibility(View.VISIBLE);
		thePTZControl.startAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));
		thePTZControl.bringToFront();
		thePTZControl.setDeviceInfo(infos, currentChan);
		thePTZControl.invalidate();
	}

	/**
	 * Collects the five function buttons into functions and sets each to off. The channel panel
	 * and the PTZ control close each other, and PTZ works only in one-tile mode.
	 */
	private void initFunction() {
		channelFunc = (ImageButton) findViewById(R.id.dvr_channel_button);
		thePTZFunc = (ImageButton) findViewById(R.id.dvr_ptz_button);
		soundFunc = (ImageButton) findViewById(R.id.dvr_sound_button);
		zoomFunc = (ImageButton) findViewById(R.id.dvr_zoom_button);
		cameraFunc = (ImageButton) findViewById(R.id.dvr_camera_button);
		functions = new ArrayList<ImageButton>();
		functions.add(channelFunc);
		functions.add(thePTZFunc);
		functions.add(soundFunc);
		functions.add(zoomFunc);
		functions.add(cameraFunc);
		for (ImageButton ib : functions) {
			ib.setTag(R.id.tag_isenable, Boolean.valueOf(false));
			ib.setBackgroundColor(Color.BLACK);
		}

		Widget.setZoomable(false);

		channelFunc.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setViews(false);
					if ((Boolean) v.getTag(R.id.tag_isenable))
						closeChannelFunc();
					else {
						if ((Boolean) thePTZFunc.getTag(R.id.tag_isenable)) {
							closePTZFunc();
						}
						openChannelFunc();
					}
					setViews(true);
				}
				return true;
			}
		});


		thePTZFunc.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (cutCount == 1) {
						setViews(false);
						if ((Boolean) v.getTag(R.id.tag_isenable))
							closePTZFunc();
						else {
							if ((Boolean) channelFunc
									.getTag(R.id.tag_isenable))
								closeChannelFunc();
							openPTZFunc();
						}
						setViews(true);
					}
				}
				return true;
			}
		});

		soundFunc.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setViews(false);
					if (cutCount == 1) {
						if ((Boolean) v.getTag(R.id.tag_isenable)) {
							closeAudio();
						} else {
							openAudio(0);
						}
					} else if (cutCount == 4) {
						if ((Boolean) v.getTag(R.id.tag_isenable)) {
							closeAudio();
						} else {
							openAudio(videoViewTarget);
						}
					}
					setViews(true);
				}
				return true;
			}
		});

		zoomFunc.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setViews(false);
					if (cutCount == 1) {
						if (Widget.isZoomable()) {
							// Turning zoom off resets the GL view so a zoomed picture returns to
							// its normal size.
							videoViews.get(0).resetOpenGL();
							v.setBackgroundColor(Color.BLACK);
							Widget.setZoomable(false);
						} else {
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
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// The highlight shows on press; the snapshot is taken on release. One-tile
					// mode uses the main or sub size, while four-tile mode always uses the sub
					// stream.
					v.setBackgroundResource(R.drawable.background_number_button_s);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					setViews(false);
					if (cutCount == 1)
						videoViews.get(0).drawBitmap(isBigSizeImage);
					else
						videoViews.get(videoViewTarget).drawBitmap(false);
					cameraFunc.setBackgroundColor(Color.BLACK);
					setViews(true);
				}
				return true;
			}
		});

		oneCutFunc = (ImageButton) findViewById(R.id.dvr_channel_one_cut_image_button);
		oneCutFunc.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (cutCount == 1) {
					} else if (cutCount == 4) {
						setViews(false);

						boolean tag = false;
						if (channelLayout.isShown())
							tag = true;
						else
							tag = false;

						deleteVideoViews();
						// The selected tile becomes the single channel; group 2 with tile 1 gives
						// channel 9.
						currentChan = fourCutGroup * 4 + videoViewTarget;

						preferenceHandler.setPlaybackCurrentChannel(currentChan);

						initOneCut(true);

						if (tag)
						{
							channelFunc
							.setBackgroundResource(R.drawable.background_number_button_s);
							channelFunc.setTag(R.id.tag_isenable, Boolean
									.valueOf(true));
						}
						if (isSoundOpen)
						{
							// The single view is tile 0, so the open audio is moved there.
							audioPlayer.setID(0);
							soundFunc.setBackgroundResource(R.drawable.background_number_button_s);
						}
					}
				}
				// Returns false so the touch is not consumed and default handling continues.
				return false;
			}
		});

		fourCutFunc = (ImageButton) findViewById(R.id.dvr_channel_four_cut_image_button);
		fourCutFunc.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (cutCount == 4) {

					} else {
						setViews(false);
						// Splits the channel into group and tile; channel 9 gives group 2, tile 1,
						// so the four-tile view opens with that channel selected.
						int target = currentChan % 4;
						int group = currentChan / 4;
						boolean tag = false;

						if (channelLayout.isShown())
							tag = true;
						else
							tag = false;
						
						deleteVideoViews();
						videoViewTarget = target;
						fourCutGroup = group;
						preferenceHandler.setPlaybackViewTarget(videoViewTarget);
						preferenceHandler.setPlaybackCurrentCutGroup(fourCutGroup);
						initFourCut(true);
						if (tag) {
							channelFunc
									.setBackgroundResource(R.drawable.background_number_button_s);
							channelFunc.setTag(R.id.tag_isenable, Boolean
									.valueOf(true));
						}
						if (isSoundOpen)
							soundFunc.setBackgroundResource(R.drawable.background_number_button_s);
					}
				}
				return false;
			}
		});

	}

	private ImageButton thePTZFunc;
	private ImageButton channelFunc;
	private ImageButton soundFunc;
	private ImageButton zoomFunc;
	private ImageButton cameraFunc;

	private ImageButton oneCutFunc;
	private ImageButton fourCutFunc;

	// one cut view
	private void createOneCutView()
	{
		// Clears all channel highlights, switches to one-tile mode, saves that, highlights
		// currentChan and opens tile 0 on the main or sub stream URL. Zoom is turned off because a
		// new view starts unzoomed.
		for (Button button : numberButtons)
			button.setBackgroundResource(R.drawable.background_number_button_n);

		fourCutFunc.setBackgroundColor(Color.BLACK);
		oneCutFunc.setBackgroundResource(R.drawable.background_number_button_s);
		cutCount = 1;
		preferenceHandler.setPlaybackCutCount(cutCount);
		// selected channel
		numberButtons.get(currentChan).setBackgroundResource(R.drawable.background_number_button_s);
		Log.d(TAG,nvrTable.getRtspURL(currentChan, isBigSizeImage));
		if(isBigSizeImage) 			
			createVideoView(nvrTable.getRtspURL(currentChan, isBigSizeImage),	0, mainResolutionList[currentChan]);
		else 
			createVideoView(nvrTable.getRtspURL(currentChan, isBigSizeImage),	0, secResolutionList[currentChan]);

		zoomFunc.setImageDrawable(this.getResources().getDrawable(R.drawable.zoom_n));
		if(Widget.isZoomable())
		{
			zoomFunc.setBackgroundColor(Color.BLACK);
			Widget.setZoomable(false);
		}
		thePTZFunc.setImageDrawable(this.getResources().getDrawable(R.drawable.ptz_n));
	}

	/**
	 * Switches to four-tile mode and builds the 2x2 grid, then opens a sub-stream view for each
	 * channel in the group and highlights its button. It selects the target tile, and turns off
	 * zoom and PTZ, which one-tile mode alone supports.
	 */
	private void createFourCutView(int target, int group)
	{	
		for(Button b: numberButtons)
			b.setBackgroundResource(R.drawable.background_number_button_n);

		oneCutFunc.setBackgroundColor(Color.BLACK);
		fourCutFunc.setBackgroundResource(R.drawable.background_number_button_s);

		cutCount = 4;
		preferenceHandler.setPlaybackCutCount(cutCount);
		initFourCutLayout();

		for(int i = 0; i < cutCount; i++) {
			
			// The last group may hold fewer than four channels; its other tiles stay empty.
			if (fourCutGroup * 4 + i < numberButtons.size()) {
				// A button's tag equals its list index, so channel is fourCutGroup * 4 + i.
				int channel = (Integer) numberButtons.get(fourCutGroup * 4 + i).getTag();
				numberButtons.get(channel).setBackgroundResource(R.drawable.background_number_button_s);	
				createVideoView(nvrTable.getRtspURL(channel, false),i, secResolutionList[channel]);
			}
		}

		for(VideoView vv : videoViews)
			vv.setRectangle(false);

		videoViews.get(target).setRectangle(true);

		zoomFunc.setBackgroundColor(Color.BLACK);
		zoomFunc.setImageDrawable(this.getResources().getDrawable(R.drawable.zoom_d));
		Widget.setZoomable(false);

		thePTZFunc.setTag(R.id.tag_isenable, Boolean.valueOf(false));
		thePTZFunc.setBackgroundColor(Color.BLACK);
		thePTZFunc.setImageDrawable(this.getResources().getDrawable(R.drawable.ptz_d));
		thePTZControl.setVisibility(View.INVISIBLE);
	}

	/**
	 * Ignored unless in four-tile mode and a different tile; it moves the highlight, saves the
	 * selection and moves open audio to that tile.
	 */
	private void fourCutTouchEvent(int index)
	{
		if (cutCount == 4	&& videoViewTarget != index)
		{
			Log.e(TAG, "touch " + index);
			videoViewTarget = index;
			preferenceHandler.setPlaybackViewTarget(videoViewTarget);
			for (VideoView view : videoViews)
				view.setRectangle(false);
			videoViews.get(index).setRectangle(true);
			if(isSoundOpen)
				audioPlayer.setID(videoViewTarget);

		}
	}

	/**
	 * Builds two weighted rows of two weighted cells each, so the cells split the layout evenly;
	 * the LayoutParams objects are shared between the cells.
	 */
	private void initFourCutLayout()
	{
		LinearLayout.LayoutParams paramsHorizontal = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
		LinearLayout.LayoutParams paramsVertical = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 0, 1.0f);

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


		// add a sub view when four cut division


		cutSubViews = new ArrayList<LinearLayout>();
		cutSubViews.add(leftTop);
		cutSubViews.add(rightTop);
		cutSubViews.add(leftBottom);
		cutSubViews.add(rightBottom);

		OnTouchListener touchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acts only on release and only on a cell that holds a video: it forwards the
				// event to the video, then selects the cell by its tag_position. It always
				// consumes the touch.
				if (event.getAction() == MotionEvent.ACTION_UP && ((ViewGroup) v).getChildCount() > 0) {
					((ViewGroup) v).getChildAt(0).onTouchEvent(event);
					NVRActivity.this.fourCutTouchEvent((Integer) v.getTag(R.id.tag_position));
				}
				return true;
			}
		};

		for (int i = 0; i < 4; ++i) {
			cutSubViews.get(i).setTag(R.id.tag_position, Integer.valueOf(i));
			cutSubViews.get(i).setOnTouchListener(touchListener);
		}
	}

	private String errorMSG = null;

	// waits until all four video views are set up, then enables the controls
	Runnable fourChanPending = new Runnable() {
		// Checks every 100 ms; with an empty list it enables the controls at once.
		public void run() {
			for (int i = 0; i < videoViews.size(); i++) {
				if (videoViews.get(i).isSetUp() == false) {
					mHandler.postDelayed(this, 100);
					return;
				}
			}
			setViews(true);
		}
	};

	// waits until the single video view is set up, then enables the controls
	Runnable oneChanPending = new Runnable() {
		public void run() {
			// It looks again every 100 ms. It also ends if the list is replaced or emptied, so it
			// can end before a new view is set up.
			if (videoViews != null
					&& videoViews.size() == 1
					&& videoViews.get(0).isSetUp() == false) {
				mHandler.postDelayed(this, 100);
				return;
			}
			setViews(true);
		}
	};

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Runs Widget.GarbageCollector one second after the activity returns.
		mHandler.postDelayed(Widget.GarbageCollector, 1000);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing ends the screen, so each return goes through a fresh launch and the saved
		// preferences.
		finish();
	}

	@Override
	public void onStop() {
		super.onStop();
		finish();
	}

	@Override
	protected void onDestroy() {
		// The timer is stopped first so no tick runs against views that are about to be freed; the
		// video views and then the audio player are released after it.
		mCheckResHandler.removeCallbacks(timerRun);
		super.onDestroy();
		deleteVideoViews();
		if (audioPlayer != null)
			audioPlayer.delete();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
