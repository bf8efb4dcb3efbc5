package com.veltazo.xmlparser;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Fetches and reads the XML documents that the NVR serves.
 */
public class XMLParser {
	public static final String TAG = "VS/XMLParser";

	/**
	 * The body of an HTTP GET of url, or null when the request fails.
	 */
	public String getXmlFromUrl(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(3000);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "getXmlFromUrl: " + e);
			return null;
		}
	}

	/**
	 * The parsed document, or null when xml is null or not well-formed.
	 */
	public Document getDomElement(String xml) {
		if (xml == null) {
			return null;
		}
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			Log.e(TAG, "getDomElement: " + e);
			return null;
		}
	}

	/**
	 * The text of the first element named tag inside item, or null when there is none.
	 */
	public String getValue(Element item, String tag) {
		return getValue(item, tag, 1);
	}

	/**
	 * The text of the n-th element named tag inside item, counting from 1, or null when there is
	 * none.
	 */
	public String getValue(Element item, String tag, int n) {
		if (item == null) {
			return null;
		}
		NodeList nodes = item.getElementsByTagName(tag);
		if (n < 1 || nodes.getLength() < n) {
			return null;
		}
		return nodes.item(n - 1).getTextContent();
	}
}
