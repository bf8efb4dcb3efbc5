/*
 * Reuses VideoView's connection, rendering and touch handling for a recorded clip by overriding
 * each native hook with its playback counterpart under the same mID. It also keeps the last
 * rectangle it applied, so layout calls with an unchanged place are skipped. Saved snapshots are
 * named with the picked recording time.
 */
package com.veltazo.view;

import selvetix.android.jni.NativeCalls;

import android.content.Context;
import android.graphics.Rect;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import java.util.Calendar;

/**
 * One recorded video: VideoView on the native library's playback calls.
 */
public class PlaybackVideoView extends VideoView {
	private Calendar pickedVideoDate;
	/**
	 * Null until the first call, and Rect.equals(null) is false, so the first setVideoLocation
	 * always applies.
	 */
	private Rect location = null;

	public PlaybackVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPickedVideoDate(Calendar pickedVideoDate) {
		this.pickedVideoDate = pickedVideoDate;
	}

	/**
	 * Moves the video only when the place changed, or when forced.
	 */
	public void setVideoLocation(int x, int y, int width, int height, boolean force) {
		// Rect takes right and bottom edges, so x 10 with width 320 gives right 330.
		Rect newLocation = new Rect(x, y, x + width, y + height);
		if (force || !newLocation.equals(location)) {
			location = newLocation;
			setVideoLocation(x, y, width, height);
		}
	}

	/**
	 * Saves the frame on screen, as the camera button does.
	 */
	public void screenShot() {
		drawBitmap(false);
	}

	public void reRenderOpenGL(int msec) {
		// Delays the redraw by msec through the view's message queue.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				reRenderOpenGL();
			}
		}, msec);
	}

	/**
	 * The channel, then the recording's picked time.
	 */
	@Override
	protected String channelName() {
		// pickedVideoDate must be set before a snapshot is taken. The suffix holds year, month,
		// day, hour and minute.
		return super.channelName() + "_" + DateFormat.format("yyMMddkkmm", pickedVideoDate);
	}

	@Override
	public void deAlloc() {
		NativeCalls.dePlaybackAlloc(mID);
	}

	@Override
	protected int connect(String ip, String port, String urlWithAccount) {
		// Resets the native playback state for this id before each connection.
		NativeCalls.initPlaybackVariable(mID);
		return NativeCalls.connectionPlayback(mID, ip, port, urlWithAccount);
	}

	@Override
	protected void initOpenGL() {
		NativeCalls.initPlaybackOpenGLes(mID);
	}

	@Override
	protected void initFrameStorage(int width, int height) {
		NativeCalls.initPlaybackFrameStorage(mID, width, height);
	}

	@Override
	protected int render(int msec) {
		NativeCalls.playbackDisplay(mID, msec);
		// The playback display returns no count, so getDecodeCount always reads 0 for this view.
		return 0;
	}

	@Override
	protected int decodeWidth() {
		return NativeCalls.getPbDecodeWidth(mID);
	}

	@Override
	protected int decodeHeight() {
		return NativeCalls.getPbDecodeHeight(mID);
	}

	@Override
	protected void setScale(float before, float after) {
		NativeCalls.setPlaybackScale(mID, before, after);
	}

	@Override
	protected void setCoordinate(float nx, float ny) {
		NativeCalls.setPlaybackCoordinate(mID, nx, ny);
	}
}
