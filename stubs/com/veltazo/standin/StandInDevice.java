package com.veltazo.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the devices that the app talks to, an NVR and an IP camera, which can't be had here:
 * one HTTP server on 127.0.0.1 that answers what the app asks, in the formats its parsers read, and
 * RTSP ports that answer a DESCRIBE with a status line (no media). Port, login, channel count,
 * resolutions and camera codecs are settings; PTZ commands ("refused" for a wrong key) and RTSP urls asked for
 * are kept.
 *
 * NVR: /device_info.xml (no login), /param.cgi?action=list&group=Image and /ptz.cgi (key is the
 * md5 of user:password:ptz.cgi). Camera: /cgi-bin/admin/param.cgi, 401 without a valid Basic login;
 * group=Video.Codec and group=Network.RTSP answer the codecs and the six RTSP ports.
 */
public class StandInDevice {
	public final String user;
	public final String password;
	public final int channels;
	/** Answer device_info.xml without the AS_DEVICE_IDENTIFICATION block. */
	public volatile boolean identified = true;
	public volatile String mainResolution = "1280x720";
	public volatile String subResolution = "704x480";
	/** How long each HTTP or RTSP answer waits, as a slow device or stream would. */
	public volatile long httpDelayMsec = 0, rtspDelayMsec = 0;
	/** The camera's three streams: OFF, H264, MPEG4 or MJPEG, maybe followed by "(...)". */
	public final String[] codecs = { "H264", "MPEG4", "MJPEG" };
	public final List<String> ptzCommands = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> rtspUrls = Collections.synchronizedList(new ArrayList<String>());

	private final int httpPortSetting;
	private HttpServer http;
	/** [0] the NVR's RTSP port, [1..6] the camera's: MJPEG1, MPEG4 1, MPEG4 2, MJPEG3, H264 2, H264 1 */
	private final ServerSocket[] rtsp = new ServerSocket[7];

	public StandInDevice(int httpPort, String user, String password, int channels) {
		this.httpPortSetting = httpPort;
		this.user = user;
		this.password = password;
		this.channels = channels;
	}

	public StandInDevice start() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(loopback, httpPortSetting), 0);
		http.createContext("/device_info.xml", e -> answer(e, e.getRequestURI().getPath().equals("/device_info.xml") ? 200 : 404, deviceInfo()));
		http.createContext("/param.cgi", e -> {
			boolean isLoggedIn = isLoggedIn(e);
			answer(e, isLoggedIn ? 200 : 401, isLoggedIn ? imageParams() : "");
		});
		http.createContext("/ptz.cgi", this::ptz);
		http.createContext("/cgi-bin/admin/param.cgi", this::cameraParams);
		http.start();
		for (int i = 0; i < rtsp.length; i++) {
			final ServerSocket server = new ServerSocket(0, 50, loopback);
			rtsp[i] = server;
			Thread thread = new Thread(() -> acceptRtsp(server));
			thread.setDaemon(true);
			thread.start();
		}
		return this;
	}

	public void stop() throws IOException {
		http.stop(0);
		for (ServerSocket server : rtsp) {
			server.close();
		}
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int rtspPort() {
		return rtsp[0].getLocalPort();
	}

	/** The camera's RTSP port i, in MessoaTable's order. */
	public int cameraRtspPort(int i) {
		return rtsp[i + 1].getLocalPort();
	}

	private String deviceInfo() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DEVICE_INFO>\n");
		if (identified) {
			xml.append("<AS_DEVICE_IDENTIFICATION><MODEL_NAME>NDR891</MODEL_NAME><FW_VERSION>1.0</FW_VERSION>")
					.append("<PRODUCT_CODE>NVR</PRODUCT_CODE><MODEL_CODE>891</MODEL_CODE><TOTAL_CHANNEL>")
					.append(channels).append("</TOTAL_CHANNEL></AS_DEVICE_IDENTIFICATION>\n");
		}
		for (int ch = 0; ch < channels; ch++) {
			String name = String.format("ch%02d", ch); // as the playback urls name them
			xml.append("<CH_INFO><ID>").append(ch).append("</ID><TYPE>IPCAM</TYPE><STREAM_NUM>2</STREAM_NUM>")
					.append("<URI>").append(name).append("/0</URI><URI>").append(name).append("/1</URI><PTZ>1</PTZ></CH_INFO>\n");
		}
		return xml.append("</DEVICE_INFO>\n").toString();
	}

	private String imageParams() {
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < channels; i++) {
			lines.append("Image.I").append(i).append(".Stream0.Resolution=").append(mainResolution).append('\n');
			lines.append("Image.I").append(i).append(".Stream1.Resolution=").append(subResolution).append('\n');
		}
		return lines.toString();
	}

	private void ptz(HttpExchange e) throws IOException {
		String query = e.getRequestURI().getRawQuery();
		String key = md5(user + ":" + password + ":ptz.cgi");
		if (query == null || !query.startsWith("key=" + key + "&")) {
			ptzCommands.add("refused");
			answer(e, 403, "");
			return;
		}
		// ch=..&cmd=..&action=.. (a preset command carries its preset_id inside)
		ptzCommands.add(query.substring(query.indexOf("&ch=") + 1, query.indexOf("&speed=")));
		answer(e, 200, "OK\n");
	}

	private void cameraParams(HttpExchange e) throws IOException {
		if (!isLoggedIn(e)) {
			answer(e, 401, "");
			return;
		}
		String query = String.valueOf(e.getRequestURI().getQuery());
		if (query.endsWith("group=Video.Codec")) {
			answer(e, 200, "Video.Codec=" + String.join("@", codecs) + "\n");
		} else if (query.endsWith("group=Network.RTSP")) {
			String[] names = { "MJPEG1", "MPEG4_1", "MPEG4_2", "MJPEG3", "H264_2", "H264_1" };
			StringBuilder lines = new StringBuilder();
			for (int i = 0; i < names.length; i++) {
				lines.append("RTSP.").append(names[i]).append(".Port=").append(cameraRtspPort(i)).append('\n');
			}
			answer(e, 200, lines.append("RTSP.Enabled=yes\n").toString());
		} else {
			answer(e, 200, "");
		}
	}

	private boolean isLoggedIn(HttpExchange e) {
		String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		return expected.equals(e.getRequestHeaders().getFirst("Authorization"));
	}

	private void answer(HttpExchange e, int code, String body) throws IOException {
		try {
			Thread.sleep(httpDelayMsec);
		} catch (InterruptedException interrupted) {
			throw new IOException(interrupted);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		e.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = e.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Answers each DESCRIBE: 200 for the device's login in the url, else 401. */
	private void acceptRtsp(ServerSocket server) {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				String request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
				String url = request == null ? "" : request.split(" ")[1];
				rtspUrls.add(url);
				boolean ok = url.startsWith("rtsp://" + user + ":" + password + "@");
				Thread.sleep(rtspDelayMsec);
				socket.getOutputStream().write(((ok ? "RTSP/1.0 200 OK" : "RTSP/1.0 401 Unauthorized") + "\r\nCSeq: 1\r\n\r\n")
						.getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				// closed, or a client that sent nothing
			}
		}
	}

	public static String md5(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, hash));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
