/*
 * Queries a camera over HTTP with Basic authentication for the codec of each stream and six RTSP
 * ports, then builds one RTSP URL per stream. init must return true before getPath, getCodecType
 * or isRtspPathWell give meaningful results, since they read codecTypes and rtspPaths that init
 * fills. The constructor only stores settings and does no network work.
 */
package com.veltazo.model;

import android.content.Context;
import android.util.Base64;

import com.jvc.nvrmobile.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MessoaTable {
	public static final String TAG = "VS/MessoaTable";
	public static final String RTSP_URL_MJPEG_1 = "rtsp://host:port[0]/mjpeg";
	public static final String RTSP_URL_MPEG4_1 = "rtsp://host:port[1]/mpeg4";
	public static final String RTSP_URL_MPEG4_2 = "rtsp://host:port[2]/mpeg4";
	public static final String RTSP_URL_MJPEG_3 = "rtsp://host:port[3]/mjpeg";
	public static final String RTSP_URL_H264_2 = "rtsp://host:port[4]/h264";
	public static final String RTSP_URL_H264_1 = "rtsp://host:port[5]/h264";

	private final int H264_ID = 0;
	private final int MPEG4_ID = 1;
	private final int MJPEG_ID = 2;

	private String name, brand, model, host, user, password, stream;
	private Context context;
	private int httpPort;

	private String[] codecTypes;
	/**
	 * Port slots as read by initRTSPPATH: 0 MJPEG and 1 MPEG4 for the primary stream, 2 MPEG4 and
	 * 4 H264 for the secondary, 3 MJPEG for the third, 5 H264 for the primary; -1 until init
	 * succeeds.
	 */
	private int[] rtspPorts = { -1, -1, -1, -1, -1, -1 };
	/**
	 * One path each for the primary, secondary and third stream; "" marks a stream that is OFF,
	 * null a codec not handled for that stream.
	 */
	private String[] rtspPaths = { null, null, null };

	/**
	 * Reads fixed positions 0, 1, 2, 3, 4, 6, 8 and 9; infos[4] must parse as an int or
	 * NumberFormatException is thrown.
	 */
	public MessoaTable(Context context, String[] infos) {
		this.context = context;

		name = infos[0];
		brand = infos[1];
		model = infos[2];
		host = infos[3];
		httpPort = Integer.parseInt(infos[4]);
		user = infos[6];
		stream = infos[8];
		password = infos[9];
	}

	public boolean init() {
		boolean wellDone = false;
		// The && short-circuits, so the port request is skipped when the codec request fails, and
		// paths are built only when both succeed.
		if (initCodec() && initRTSPPort()) {
			initRTSPPATH();
			wellDone = true;
		}
		return wellDone;
	}

	/**
	 * A stream value other than the three names returns true; a null or empty path for the chosen
	 * stream returns false.
	 */
	public boolean isRtspPathWell() {
		boolean isGood = true;
		if (stream.equals("Primary")) {
			isGood = rtspPaths[0] != null && !rtspPaths[0].equals("");
		} else if (stream.equals("Secondary")) {
			isGood = rtspPaths[1] != null && !rtspPaths[1].equals("");
		}else if (stream.equals("Third")){
			isGood = rtspPaths[2] != null && !rtspPaths[2].equals("");
		}
		return isGood;
	}

	private boolean initCodec() {
		boolean wellDone = false;
		String url = getURL(context.getString(R.string.url_codec));
		String response = getResponse(url, user, password);
		if(response != null) {
			// Skips as many characters as the codecPrefix string has without checking that they
			// match it.
			int index = context.getString(R.string.codecPrefix).length();
			String subbed = response.substring(index);
			codecTypes = subbed.split("@");
			
			for(int i = 0; i < codecTypes.length; i++){
				if(codecTypes[i].contains("(") && codecTypes[i].contains(")")) {
					int end = codecTypes[i].indexOf('(');
					// Drops a parenthesized suffix: a prefix followed by "H264(x)@MPEG4@OFF" gives
					// H264, MPEG4, OFF.
					codecTypes[i] = codecTypes[i].substring(0, end);
				}
			}
			wellDone = true;
		}
		return wellDone;
	}

	private boolean initRTSPPort() {
		boolean wellDone = false;
		String url = getURL(context.getString(R.string.url_rtsp_port));
		String response = getResponse(url, user, password);
		if (response != null) {
			// Each port is the text after an '=' up to "RTSP": "a=554RTSPb=8554RTSP..." gives 554
			// then 8554; fewer than seven pieces or a missing "RTSP" throws.
			String[] portString = response.split("=");
			for (int i = 0; i < 6; i++) {
				int end = portString[i + 1].indexOf("RTSP");
				rtspPorts[i] = Integer.parseInt(portString[i + 1].substring(0, end));
			}
			wellDone = true;
		}
		return wellDone;
	}
	
	/**
	 * Needs at least three codec entries; the secondary stream accepts only H264 or MPEG4 and the
	 * third only MJPEG.
	 */
	private void initRTSPPATH() {
		if (codecTypes[0].equals("OFF")) {
			rtspPaths[0] = "";
		}else if (codecTypes[0].equals("H264")) {
			rtspPaths[0] = "rtsp://" + host + ":" + rtspPorts[5] + "/h264";
		} else if (codecTypes[0].equals("MPEG4")) {
			rtspPaths[0] = "rtsp://" + host + ":" + rtspPorts[1] + "/mpeg4";
		} else if (codecTypes[0].equals("MJPEG")) {
			rtspPaths[0] = "rtsp://" + host + ":" + rtspPorts[0] + "/mjpeg";
		}
		
		if (codecTypes[1].equals("OFF")) {
			rtspPaths[1] = "";
		}else if (codecTypes[1].equals("H264")) {
			rtspPaths[1] = "rtsp://" + host + ":" + rtspPorts[4] + "/h264";
		} else if (codecTypes[1].equals("MPEG4")) {
			rtspPaths[1] = "rtsp://" + host + ":" + rtspPorts[2] + "/mpeg4";
		}
		
		if (codecTypes[2].equals("OFF")) {
			rtspPaths[2] = "";
		}else if (codecTypes[2].equals("MJPEG")) {
			rtspPaths[2] = "rtsp://" + host + ":" + rtspPorts[3] + "/mjpeg";
		}
	}
	
	/**
	 * order is 0, 1 or 2, matching the stream slots of rtspPaths.
	 */
	public String getPath(int order){
		return rtspPaths[order];
	}

	/**
	 * Lines are joined with no separator, and any exception gives null, which both init steps
	 * treat as failure; only a 2 s connect timeout is set.
	 */
	private String getResponse(String url, String user, String password) {
		StringBuilder sb = new StringBuilder();
		String user_pass = user + ":" + password;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(context.getString(R.string.get));
			String authString = "Basic " + Base64.encodeToString(user_pass.getBytes("UTF-8"), Base64.NO_WRAP);
			connection.setRequestProperty("Authorization", authString);
			connection.setConnectTimeout(2000);
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			String line;
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			in.close();
			connection.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return sb.toString();
	}

	private String getURL(String addressPath) {
		return context.getString(R.string.http) + host + ":" + httpPort + addressPath;
	}

	/**
	 * Returns -1 for OFF or any unrecognized codec name.
	 */
	public int getCodecType(int channelId) {
		if (codecTypes[channelId].equals("H264")) {
			return H264_ID;
		} else if (codecTypes[channelId].equals("MPEG4")) {
			return MPEG4_ID;
		} else if (codecTypes[channelId].equals("MJPEG")) {
			return MJPEG_ID;
		}
		return -1;
	}
}
