/*
 * Describes a network video recorder reached by IP, HTTP port and credentials: it fetches a device
 * XML that lists the channels, fetches an image parameter list for per-channel resolutions, and
 * composes live and playback RTSP URLs. parseXML must run first, since it sets chanCount and the
 * per-channel URI entries that the URL getters and parseStreamResolution read. Resolutions fall
 * back to 1920x1080 for main and 640x360 for sub streams when no value is found. All network calls
 * block the calling thread.
 */
package com.veltazo.model;

import android.graphics.Rect;
import android.util.Log;
import android.webkit.URLUtil;

import com.veltazo.xmlparser.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NVRTable {
	public static final String TAG = "VS/NVRTable";

	static final String KEY_ID = "ID";
	static final String KEY_TYPE = "TYPE";
	static final String STREAM_NUM = "STREAM_NUM";
	static final String KEY_URI1 = "URI1";
	static final String KEY_URI2 = "URI2";
	static final String KEY_PTZ = "PTZ";
	static final String KEY_CH_INFO = "CH_INFO";
	static final String KEY_URI = "URI";

	/**
	 * Length of each playback request: the end time is the picked time plus this many minutes.
	 */
	public static final int RECORD_BUFFER_LENGTH = 4; // in minute

	/**
	 * Replaced with a new map for each channel in parseXML, so stored entries never share one map.
	 */
	private HashMap<String, String> map;

	private String IP_Address = null;
	private String Http_Port = null;
	private String Rtsp_Port = null;
	private String Account = null;
	private String Password = null;

	public String getDvrIP() {
		return IP_Address;
	}

	public String getAccount() {
		return Account;
	}

	public String getPassword() {
		return Password;
	}

	private String Device_URL = null;
	private String Image_URL = null;
	private String Connection_URL_With_Account = null;
	private String Connection_URL = null;
	private String XML_Content = null;
	private XMLParser parser = new XMLParser();
	private Document doc = null;
	private ArrayList<HashMap<String, String>> menuItems = new ArrayList<HashMap<String, String>>();
	private ArrayList<Rect> mainResolutionList = new ArrayList<Rect>();
	private ArrayList<Rect> secResolutionList = new ArrayList<Rect>();
	private int chanCount = 0;

	public NVRTable() {

	}

	public NVRTable(String ip_addr) {

	}

	/**
	 * URLs are built once here; Rtsp_Port is never set by this constructor and stays null.
	 */
	public NVRTable(String ipAddr, String httpPort, String account, String password) {
		IP_Address = ipAddr;
		Http_Port = httpPort;
		Account = account;
		Password = password;
		Device_URL = "http://" + ipAddr + ":" + httpPort + "/device_info.xml";
		Image_URL = "http://" + ipAddr + ":" + httpPort + "/param.cgi?action=list&group=Image";
		Connection_URL = "rtsp://" + IP_Address;
		Connection_URL_With_Account = "rtsp://" + Account + ":" + Password + "@" + IP_Address + "/";
	}

	public NVRTable(String ipAddr, String httpPort, String rtspPort, String account, String password) {
		IP_Address = ipAddr;
		Account = account;
		Password = password;
		Http_Port = httpPort;
		Rtsp_Port = rtspPort;
		Device_URL = "http://" + ipAddr + ":" + httpPort + "/device_info.xml";
		Image_URL = "http://" + ipAddr + ":" + httpPort + "/param.cgi?action=list&group=Image";
		Connection_URL = "rtsp://" + IP_Address;
		Connection_URL_With_Account = "rtsp://" + Account + ":" + Password + "@" + IP_Address + "/";
	}

	public int getChanCount() {
		return chanCount;
	}

	/**
	 * Appends URI2 straight after the host, with no port or slash in between.
	 */
	public String getRtspURL(int id) {
		return Connection_URL + menuItems.get(id).get(KEY_URI2);
	}

	public String getRtspURL(int id, boolean bigSize) {
		String rtspUrl = "";
		if (bigSize)
			rtspUrl = Connection_URL + ":" + Rtsp_Port + "/" + menuItems.get(id).get(KEY_URI1);
		else
			rtspUrl = Connection_URL + ":" + Rtsp_Port + "/" + menuItems.get(id).get(KEY_URI2);

		Log.d(TAG, "RtspURL: " + rtspUrl);
		return rtspUrl;
	}

	/**
	 * Path is ch plus the two-digit channel, /0/ for the main or /1/ for the sub stream, then
	 * start and end stamps; channel 3 main gives /ch03/0/start-end.3gp with end four minutes after
	 * start.
	 */
	public String getRtspPlaybackUrl(int channelId, boolean isBigSize, Calendar pickedTime) {
		Calendar endTime = getRecordEndTime(pickedTime);
		String playbackUrl;
		if (isBigSize)
			playbackUrl = Connection_URL + ":" + Rtsp_Port + "/ch" + getTwoDigitDecimal(channelId) + "/0/" + dateToString(pickedTime) + "-"
					+ dateToString(endTime) + ".3gp";
		else
			playbackUrl = Connection_URL + ":" + Rtsp_Port + "/ch" + getTwoDigitDecimal(channelId) + "/1/" + dateToString(pickedTime) + "-"
					+ dateToString(endTime) + ".3gp";

		Log.d(TAG, "playbackUrl: " + playbackUrl);

		return playbackUrl;
	}

	private Calendar getRecordEndTime(Calendar pickedTime) {
		// Works on a copy so the caller's Calendar is not shifted by the add.
		Calendar endTime = Calendar.getInstance();
		endTime.setTimeInMillis(pickedTime.getTimeInMillis());
		endTime.add(Calendar.MINUTE, RECORD_BUFFER_LENGTH);
		return endTime;
	}

	/**
	 * Builds a yyyyMMddHHmmss stamp; Calendar months count from 0, hence the +1.
	 */
	private String dateToString(Calendar pickedTime) {
		String formedDateString = "";
		formedDateString = formedDateString + pickedTime.get(Calendar.YEAR);
		formedDateString = formedDateString + getTwoDigitDecimal(pickedTime.get(Calendar.MONTH) + 1);
		formedDateString = formedDateString + getTwoDigitDecimal(pickedTime.get(Calendar.DAY_OF_MONTH));
		formedDateString = formedDateString + getTwoDigitDecimal(pickedTime.get(Calendar.HOUR_OF_DAY));
		formedDateString = formedDateString + getTwoDigitDecimal(pickedTime.get(Calendar.MINUTE));
		formedDateString = formedDateString + getTwoDigitDecimal(pickedTime.get(Calendar.SECOND));
		return formedDateString;
	}

	/**
	 * Pads to at least two digits: 7 gives "07", 12 gives "12" and 123 gives "123".
	 */
	private String getTwoDigitDecimal(int decimalValue) {
		DecimalFormat twoDigitFormat = new DecimalFormat("00");
		return twoDigitFormat.format(new Double(decimalValue));
	}

	/**
	 * Returns false only when the XML cannot be turned into a Document; menuItems is not cleared,
	 * so a second call appends a further set of entries.
	 */
	public boolean parseXML() {
		boolean isSuccessful = true;
		XML_Content = parser.getXmlFromUrl(Device_URL);
		doc = parser.getDomElement(XML_Content);

		if (doc == null)
		{

			isSuccessful = false;
		} else {
			NodeList nl = doc.getElementsByTagName(KEY_CH_INFO);
			chanCount = nl.getLength();

			for (int i = 0; i < nl.getLength(); i++) {
				// creating new HashMap
				map = new HashMap<String, String>();
				Element e = (Element) nl.item(i);

				// adding each child node to HashMap key => value
				map.put(KEY_ID, parser.getValue(e, KEY_ID));
				map.put(KEY_TYPE, parser.getValue(e, KEY_TYPE));
				map.put(STREAM_NUM, parser.getValue(e, STREAM_NUM));

				// URI1 and URI2 are the URI values the parser returns for index 1 and 2, used as
				// main and sub stream paths.
				map.put(KEY_URI1, parser.getValue(e, KEY_URI, 1));
				map.put(KEY_URI2, parser.getValue(e, KEY_URI, 2));
				map.put(KEY_PTZ, parser.getValue(e, KEY_PTZ));

				// adding HashList to ArrayList
				menuItems.add(map);
			}
		}
		return isSuccessful;
	}

	/**
	 * Returns false only when the first fetch yields nothing; otherwise it returns true, using
	 * defaults for any channel whose values are not found. Loops over getChanCount, so parseXML
	 * must run first.
	 */
	public boolean parseStreamResolution() {
		String attr1 = "";
		String responseString = null;
		Log.i(TAG, "parseStreamResolution: " + Image_URL);

		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpGet httpGet = new HttpGet(Image_URL);
			httpGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(Account, Password), "UTF-8", false));
			HttpResponse response = httpclient.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				responseString = out.toString();
			} else {
				Log.e(TAG, "response error code: " + statusLine.getStatusCode());
				// Closes the connection.
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		httpclient.getConnectionManager().shutdown();
		if (responseString == null || responseString.equals("")) {
			return false;
		}

		for (int i = 0; i < getChanCount(); i++) {
			// This is Main Stream resolution
			int w1 = 1920, h1 = 1080, endIndex1 = -1, endIndex2 = -1;
			// Expects lines such as "Image.I0.Stream0.Resolution=1280x720\n": width is the text
			// between '=' and 'x', height the text up to the newline, giving 1280 and 720.
			attr1 = String.format("Image.I%d.Stream0.Resolution=", i);
			int startIdx = responseString.indexOf(attr1);

			if (startIdx != -1) {
				startIdx += attr1.length();
				endIndex1 = responseString.indexOf('x', startIdx);
				endIndex2 = responseString.indexOf('\n', startIdx);
				if (endIndex1 != -1 && endIndex2 != -1) {
					w1 = Integer.valueOf(responseString.substring(startIdx, endIndex1));
					h1 = Integer.valueOf(responseString.substring(endIndex1 + 1, endIndex2));
				}
			} else {
				// Fetch the parameter list again and retry
				attr1 = String.format("%s.I%d.Stream0", Image_URL, i);
				try {
					HttpGet httpGet = new HttpGet(Image_URL);
					httpGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(Account, Password), "UTF-8", false));
					HttpResponse response = httpclient.execute(httpGet);
					StatusLine statusLine = response.getStatusLine();
					if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						response.getEntity().writeTo(out);
						out.close();
						responseString = out.toString();
					} else {
						Log.e(TAG, "response error code: " + statusLine.getStatusCode());
						// Closes the connection.
						response.getEntity().getContent().close();
						throw new IOException(statusLine.getReasonPhrase());
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				attr1 = String.format("Image.I%d.Stream0.Resolution=", i);
				startIdx = responseString.indexOf(attr1);
				if (startIdx != -1) {
					startIdx += attr1.length();
					endIndex1 = responseString.indexOf('x', startIdx);
					endIndex2 = responseString.indexOf('\n', startIdx);
					if (endIndex1 != -1 && endIndex2 != -1) {
						w1 = Integer.valueOf(responseString.substring(startIdx, endIndex1));
						h1 = Integer.valueOf(responseString.substring(endIndex1 + 1, endIndex2));
					}
				}
			}

			// One Rect per channel in channel order, so list index equals channel index; lists are
			// not cleared on repeated calls.
			mainResolutionList.add(new Rect(0, 0, w1, h1));

			// This is Sub Stream resolution
			int w2 = 640, h2 = 360;
			endIndex1 = -1;
			endIndex2 = -1;
			attr1 = String.format("Image.I%d.Stream1.Resolution=", i);
			int startIdx2 = responseString.indexOf(attr1);

			if (startIdx2 != -1) {
				startIdx2 += attr1.length();
				endIndex1 = responseString.indexOf('x', startIdx2);
				endIndex2 = responseString.indexOf('\n', startIdx2);

				if (endIndex1 != -1 && endIndex2 != -1) {
					w2 = Integer.valueOf(responseString.substring(startIdx2, endIndex1));
					h2 = Integer.valueOf(responseString.substring(endIndex1 + 1, endIndex2));
				}
			} else {
				// Fetch the parameter list again and retry
				attr1 = String.format("%s.I%d.Stream1", Image_URL, i);
				try {
					HttpGet httpGet = new HttpGet(Image_URL);
					httpGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(Account, Password), "UTF-8", false));
					HttpResponse response = httpclient.execute(httpGet);
					StatusLine statusLine = response.getStatusLine();
					if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						response.getEntity().writeTo(out);
						out.close();
						responseString = out.toString();
					} else {
						Log.e(TAG, "response error code: " + statusLine.getStatusCode());
						// Closes the connection.
						response.getEntity().getContent().close();
						throw new IOException(statusLine.getReasonPhrase());
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				attr1 = String.format("Image.I%d.Stream1.Resolution=", i);
				startIdx2 = responseString.indexOf(attr1);
				if (startIdx2 != -1) {
					startIdx2 += attr1.length();
					endIndex1 = responseString.indexOf('x', startIdx2);
					endIndex2 = responseString.indexOf('\n', startIdx2);
					if (endIndex1 != -1 && endIndex2 != -1) {
						w2 = Integer.valueOf(responseString.substring(startIdx2, endIndex1));
						h2 = Integer.valueOf(responseString.substring(endIndex1 + 1, endIndex2));
					}
				}
			}

			secResolutionList.add(new Rect(0, 0, w2, h2));
		}
		return true;
	}

	/**
	 * An id past the end of the list returns 1920x1080 even for the sub stream.
	 */
	public Rect getChannelResolution(int id, boolean bigSize) {
		Rect resolution = new Rect(0, 0, 1920, 1080);
		if (bigSize) {
			if (mainResolutionList.size() > id)
				resolution = mainResolutionList.get(id);
		} else {
			if (secResolutionList.size() > id)
				resolution = secResolutionList.get(id);
		}
		return resolution;
	}

	/**
	 * An out-of-range id is ignored, and the given Rect is returned in both cases.
	 */
	public Rect setChannelResolution(int id, boolean bigSize, Rect resolution) {
		if (bigSize) {
			if (mainResolutionList.size() > id)
				mainResolutionList.set(id, resolution);
		} else {
			if (secResolutionList.size() > id)
				secResolutionList.set(id, resolution);
		}
		return resolution;
	}

	/**
	 * Only HTTP 200 counts as available; a non-http URL, a 1 s connect timeout, a 30 s read
	 * timeout or any IO error yields false.
	 */
	public boolean isAddressAvailable() {
		boolean isAvailable = false;

		try {
			URL url = new URL(Device_URL);
			if (URLUtil.isHttpUrl(Device_URL)) {

				HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
				urlc.setRequestProperty("User-agent", "IE/6.0");
				urlc.setConnectTimeout(1000);
				urlc.setReadTimeout(30000);
				urlc.connect();

				if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK)
					isAvailable = true;
				urlc.disconnect();
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return isAvailable;
	}

}
