/*
 * Native video calls are answered from static maps keyed by channel number, so state lasts across
 * tests until reset is called. connection and connectionPlayback store the code from describe, and
 * only a stored 200 yields the decode size or makes renderSreaming count frames; deAlloc and
 * dePlaybackAlloc drop a channel's entries. Zoom multiplies a key's scale by afsize over bfsize
 * and adds offsets, with playback channel n kept at -1 - n so it never clashes with a live
 * channel. Playback keeps one status and position for all channels: playbackStart zeroes both
 * position and clock, and the other playback calls first run advance, so 60000 ms of play adds
 * 0.25 of the four-minute clip, capped at 1.
 */
package selvetix.android.jni;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the app's native video library (libffmpeg, liblive555, libselvetix: RTSP client,
 * decoders, OpenGL renderer, audio), which can't be had here. A Robolectric shadow of NativeCalls,
 * listed in robolectric.properties, with per-channel state: a connection sends an RTSP DESCRIBE to
 * the host and port and answers the device's status code (-998 when refused, -999 when nothing
 * readable comes back); a connected channel reports a frame size, counts rendered frames, fills a
 * snapshot with one colour; audio gives PCM silence at its real rate while open; playback keeps a
 * status and a play position that advances (on Android's clock) while playing.
 */
@Implements(NativeCalls.class)
public class ShadowNativeCalls {
	public static final int FRAME_WIDTH = 1280;
	public static final int FRAME_HEIGHT = 720;
	public static final int SNAPSHOT_COLOR = Color.rgb(40, 90, 160);
	public static final long CLIP_MSEC = 4 * 60 * 1000L;
	private static final int STATUS_STOPPED = 0;
	private static final int STATUS_PAUSED = 1;
	private static final int STATUS_PLAYING = 2;
	private static final int AUDIO_BYTES = 320; // 20 ms of 8 kHz mono 16 bit

	public static final Map<Integer, Integer> liveCodes = new ConcurrentHashMap<>();
	public static final Map<Integer, Integer> playbackCodes = new ConcurrentHashMap<>();
	private static final Map<Integer, Integer> renderedFrames = new ConcurrentHashMap<>();
	/** scale, x, y of each live channel; playback channels are stored at -1 - channel */
	public static final Map<Integer, float[]> zoom = new ConcurrentHashMap<>();
	public static volatile boolean audioOpen, playbackAudioOpen;
	private static volatile int playbackStatus = STATUS_STOPPED;
	private static float playPosition;
	private static long playClock;

	/** Forgets all channels, as a new process would. */
	public static void reset() {
		liveCodes.clear();
		playbackCodes.clear();
		renderedFrames.clear();
		zoom.clear();
		audioOpen = false;
		playbackAudioOpen = false;
		playbackStatus = STATUS_STOPPED;
		playPosition = 0f;
	}

	static int describe(String ip, String port, String url) {
		int portNumber;
		try {
			portNumber = Integer.parseInt(port);
		} catch (NumberFormatException e) {
			return -997;
		}
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(ip, portNumber), 3000);
			socket.setSoTimeout(3000);
			OutputStream out = socket.getOutputStream();
			out.write(("DESCRIBE " + url + " RTSP/1.0\r\nCSeq: 1\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
			return Integer.parseInt(status.split(" ")[1]);
		} catch (ConnectException e) {
			return -998;
		} catch (Exception e) {
			return -999;
		}
	}

	@Implementation
	protected static int connection(int channelNumber, String ip, String port, String url, int rotate) {
		int code = describe(ip, port, url);
		liveCodes.put(channelNumber, code);
		return code;
	}

	@Implementation
	protected static int connectionPlayback(int channelNumber, String ip, String port, String url) {
		int code = describe(ip, port, url);
		playbackCodes.put(channelNumber, code);
		return code;
	}

	private static boolean isConnected(Map<Integer, Integer> codes, int channelNumber) {
		Integer code = codes.get(channelNumber);
		return code != null && code == 200;
	}

	@Implementation
	protected static int getDecodeWidth(int channelNumber) {
		return isConnected(liveCodes, channelNumber) ? FRAME_WIDTH : -1;
	}

	@Implementation
	protected static int getDecodeHeight(int channelNumber) {
		return isConnected(liveCodes, channelNumber) ? FRAME_HEIGHT : -1;
	}

	@Implementation
	protected static int getPbDecodeWidth(int channelNumber) {
		return isConnected(playbackCodes, channelNumber) ? FRAME_WIDTH : -1;
	}

	@Implementation
	protected static int getPbDecodeHeight(int channelNumber) {
		return isConnected(playbackCodes, channelNumber) ? FRAME_HEIGHT : -1;
	}

	@Implementation
	protected static int renderSreaming(int channelNumber, int msec) {
		if (!isConnected(liveCodes, channelNumber)) {
			return 0;
		}
		return renderedFrames.merge(channelNumber, 1, Integer::sum);
	}

	@Implementation
	protected static void drawBitmap(Bitmap bitmap, int channelNumber) {
		bitmap.eraseColor(SNAPSHOT_COLOR);
	}

	@Implementation
	protected static void deAlloc(int channelNumber) {
		liveCodes.remove(channelNumber);
		renderedFrames.remove(channelNumber);
		zoom.remove(channelNumber);
	}

	@Implementation
	protected static void dePlaybackAlloc(int channelNumber) {
		playbackCodes.remove(channelNumber);
		zoom.remove(-1 - channelNumber);
	}

	private static float[] zoomOf(int key) {
		return zoom.computeIfAbsent(key, k -> new float[] { 1f, 0f, 0f });
	}

	@Implementation
	protected static void setScale(int id, float bfsize, float afsize) {
		zoomOf(id)[0] *= afsize / bfsize;
	}

	@Implementation
	protected static void setCoordinate(int id, float nx, float ny) {
		float[] z = zoomOf(id);
		z[1] += nx;
		z[2] += ny;
	}

	@Implementation
	protected static void setPlaybackScale(int id, float bfsize, float afsize) {
		setScale(-1 - id, bfsize, afsize);
	}

	@Implementation
	protected static void setPlaybackCoordinate(int id, float nx, float ny) {
		setCoordinate(-1 - id, nx, ny);
	}

	// audio

	@Implementation
	protected static void openAudio(int channelNumber, int samplingRate) {
		audioOpen = true;
	}

	@Implementation
	protected static void closeAudio() {
		audioOpen = false;
	}

	@Implementation
	protected static void deleteAudio() {
		audioOpen = false;
	}

	@Implementation
	protected static void openPlaybackAudio(int channelNumber, int samplingRate) {
		playbackAudioOpen = true;
	}

	@Implementation
	protected static void closePlaybackAudio() {
		playbackAudioOpen = false;
	}

	@Implementation
	protected static void deletePlaybackAudio() {
		playbackAudioOpen = false;
	}

	private static byte[] silence(boolean isOpen) {
		if (!isOpen) {
			return null;
		}
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			return null;
		}
		return new byte[AUDIO_BYTES];
	}

	@Implementation
	protected static byte[] playSound() {
		return silence(audioOpen);
	}

	@Implementation
	protected static byte[] playPlaybackSound() {
		return silence(playbackAudioOpen);
	}

	// playback

	private static synchronized void advance() {
		long now = SystemClock.uptimeMillis();
		if (playbackStatus == STATUS_PLAYING) {
			playPosition = Math.min(1f, playPosition + (float) (now - playClock) / CLIP_MSEC);
		}
		playClock = now;
	}

	@Implementation
	protected static synchronized int playbackStart(int channelNumber) {
		playPosition = 0f;
		playClock = SystemClock.uptimeMillis();
		playbackStatus = STATUS_PLAYING;
		return 0;
	}

	@Implementation
	protected static synchronized int playbackStop() {
		advance();
		playbackStatus = STATUS_STOPPED;
		return 0;
	}

	@Implementation
	protected static synchronized void playbackAction(int action) {
		advance();
		if (playbackStatus != STATUS_STOPPED) {
			playbackStatus = action == 1 ? STATUS_PLAYING : STATUS_PAUSED;
		}
	}

	@Implementation
	protected static synchronized float getPlaybackPlayProgress() {
		advance();
		return playPosition;
	}

	@Implementation
	protected static synchronized void setPlaybackPlayProgress(float ratio) {
		advance();
		playPosition = ratio;
	}

}
