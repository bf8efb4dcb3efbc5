/*
 * A GLSurfaceView that is its own renderer. setDataSource starts a thread that connects through
 * the protected native hooks, sets isSetUp and posts the code to report. The GL thread then calls
 * onSurfaceCreated, onSurfaceChanged and onDrawFrame, which set up native GL and frame storage and
 * render each frame, with an optional orange border. When zoom is on, touches become native scale
 * and offset calls; they are also summed here so resetOpenGL can undo them. Every native call goes
 * through an overridable method keyed by mID, and PlaybackVideoView replaces each one.
 */
package com.veltazo.view;

import selvetix.android.jni.NativeCalls;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.jvc.nvrmobile.R;
import com.veltazo.gui.MessoaActivity;
import com.veltazo.interfaces.IResponseHandler;
import com.veltazo.widget.Widget;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * One live video: connects to the RTSP url off the UI thread and renders the decoded frames
 * through the native library. The connection's result goes to the activity: an IResponseHandler
 * gets the code with -1 for the one-cut view or the tile index (the parent's tag_position) in
 * four-cut; MessoaActivity gets authError("isAuthERROR") when it failed.
 */
public class VideoView extends GLSurfaceView implements GLSurfaceView.Renderer {
	public static final String TAG = "VS/VideoView";
	public static final int RTSP_OK = 200;
	private static final int RENDER_MSEC = 40;
	/**
	 * Width in pixels of each border strip of the selected-tile frame.
	 */
	private static final int FRAME_LINE = 4;

	/**
	 * The native slot of this view. Every native call passes it, and setDataSource sets it from
	 * index.
	 */
	public int mID;

	protected String url;
	/**
	 * Bound to the looper of the thread that builds the view, so report runs on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Volatile because the connect thread writes it and other threads read it.
	 */
	private volatile boolean isSetUp = false;
	/**
	 * Written by onDrawFrame on the GL thread.
	 */
	private volatile int decodeCount = 0;
	private volatile boolean isRectangle = false;

	private float lastX, lastY, lastDistance;
	private float scale = 1f, offsetX = 0f, offsetY = 0f;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The GLES 2.0 context must be requested before setRenderer.
		setEGLContextClientVersion(2);
		setRenderer(this);
	}

	public void setDataSource(String url, String user, String password, boolean isHighQty) {
		setDataSource(url, user, password, 0, isHighQty);
	}

	public void setDataSource(final String url, String user, String password, int index, boolean isHighQty) {
		mID = index;
		this.url = url;
		final Uri uri = Uri.parse(url);
		final String urlWithAccount = "rtsp://" + user + ":" + password + "@" + url.substring("rtsp://".length());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Uri.getPort returns -1 when the url names no port; 554 is the RTSP default.
				int port = uri.getPort() == -1 ? 554 : uri.getPort();
				final int code = connect(uri.getHost(), String.valueOf(port), urlWithAccount);
				// Set once connect returns, whatever the code. So isSetUp means the attempt has
				// finished, not that it succeeded.
				isSetUp = true;
				handler.post(new Runnable() {
					@Override
					public void run() {
						report(code);
					}
				});
			}
		}).start();
	}

	private void report(int code) {
		Context context = getContext();
		if (context instanceof IResponseHandler) {
			// The tile index comes from the parent's tag_position tag. With no parent or no tag,
			// the code is reported with -1.
			Object tile = getParent() == null ? null : ((View) getParent()).getTag(R.id.tag_position);
			int pos = tile == null ? -1 : (Integer) tile;
			IResponseHandler responseHandler = (IResponseHandler) context;
			// A failed code goes to authError and then setResponseCode; a success goes only to
			// setResponseCode.
			if (code != RTSP_OK) {
				responseHandler.authError(code, pos);
			}
			responseHandler.setResponseCode(code, pos);
		} else if (context instanceof MessoaActivity && code != RTSP_OK) {
			((MessoaActivity) context).authError("isAuthERROR");
		}
	}

	public boolean isSetUp() {
		return isSetUp;
	}

	public int getDecodeCount() {
		return decodeCount;
	}

	public void setVideoLocation(int x, int y, int width, int height) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.setMargins(x, y, 0, 0);
		setLayoutParams(params);
	}

	/**
	 * Draws a frame around the video, for the selected tile of four-cut.
	 */
	public void setRectangle(boolean isRectangle) {
		this.isRectangle = isRectangle;
		requestRender();
	}

	/**
	 * Saves the current frame as a JPEG in the photo folder, named by time and channel.
	 */
	public void drawBitmap(boolean isBigSizeImage) {
		int width = decodeWidth();
		int height = decodeHeight();
		// createBitmap throws on a zero or negative size, so no snapshot is made until the native
		// side reports a positive one.
		if (width <= 0 || height <= 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		NativeCalls.drawBitmap(bitmap, mID);
		Widget.createImageFile(getContext(), channelName(), bitmap, isBigSizeImage, width, height);
	}

	/**
	 * The first segment of the stream's path, such as "ch01".
	 */
	protected String channelName() {
		String path = Uri.parse(url).getPath();
		// For the path /ch01/media, split gives "", "ch01" and "media". Index 1 skips the empty
		// piece that a leading slash leaves.
		return path.split("/")[path.startsWith("/") ? 1 : 0];
	}

	/**
	 * Zoom off: scale and position back to normal.
	 */
	public void resetOpenGL() {
		// Tells the native side to scale from the current factor back to 1, then moves the view by
		// the negative of the summed offset.
		setScale(scale, 1f);
		setCoordinate(-offsetX, -offsetY);
		scale = 1f;
		offsetX = 0f;
		offsetY = 0f;
		requestRender();
	}

	public void reRenderOpenGL() {
		requestRender();
	}

	public void deAlloc() {
		NativeCalls.deAlloc(mID);
	}

	/**
	 * While zoom is on, a pinch scales the video and a drag moves it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the touch to other views while zoom is off.
		if (!Widget.isZoomable()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// When a second finger lands, its distance becomes the base for the next scale step.
			lastDistance = distance(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() > 1) {
				float distance = distance(event);
				setScale(lastDistance, distance);
				// The local factor is the product of all steps. Fingers moving from 100 to 150 px
				// apart multiply it by 1.5.
				scale *= distance / lastDistance;
				lastDistance = distance;
			} else {
				// The drag is sent as a fraction of the view size: 50 px on a 500 px wide view
				// gives 0.1.
				float nx = (event.getX() - lastX) / getWidth();
				float ny = (event.getY() - lastY) / getHeight();
				setCoordinate(nx, ny);
				offsetX += nx;
				offsetY += ny;
				lastX = event.getX();
				lastY = event.getY();
			}
			break;
		}
		return true;
	}

	private static float distance(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		initOpenGL();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		// Runs again on each surface size change, so the native frame storage follows the new
		// size.
		initFrameStorage(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Runs on the GL thread. The border is drawn after render so it covers the video's edges.
		decodeCount = render(RENDER_MSEC);
		if (isRectangle) {
			int w = getWidth(), h = getHeight();
			// Scissoring limits each glClear to one edge strip, so the four clears paint the frame
			// and leave the inside untouched.
			GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
			GLES20.glClearColor(1f, 0.6f, 0f, 1f);
			int[][] edges = { { 0, 0, w, FRAME_LINE }, { 0, h - FRAME_LINE, w, FRAME_LINE },
					{ 0, 0, FRAME_LINE, h }, { w - FRAME_LINE, 0, FRAME_LINE, h } };
			for (int[] edge : edges) {
				GLES20.glScissor(edge[0], edge[1], edge[2], edge[3]);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			}
			// Turned off again so scissoring does not clip the next frame's render.
			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
		}
	}

	// The native calls of live view; PlaybackVideoView makes the playback ones.

	protected int connect(String ip, String port, String urlWithAccount) {
		return NativeCalls.connection(mID, ip, port, urlWithAccount, 0);
	}

	protected void initOpenGL() {
		NativeCalls.initOpenGLes(mID);
	}

	protected void initFrameStorage(int width, int height) {
		NativeCalls.initFrameStorage(mID, width, height);
	}

	protected int render(int msec) {
		return NativeCalls.renderSreaming(mID, msec);
	}

	protected int decodeWidth() {
		return NativeCalls.getDecodeWidth(mID);
	}

	protected int decodeHeight() {
		return NativeCalls.getDecodeHeight(mID);
	}

	protected void setScale(float before, float after) {
		NativeCalls.setScale(mID, before, after);
	}

	protected void setCoordinate(float nx, float ny) {
		NativeCalls.setCoordinate(mID, nx, ny);
	}
}
