/*
 * Tests NVRTable, XMLParser and Widget helpers directly against the fixture's HTTP and RTSP ports,
 * with no screen involved. The table is built from host, HTTP port, RTSP port, user and password.
 * parseXML reads device_info.xml, and parseStreamResolution reads the resolution list, which needs
 * a valid login.
 */
package com.veltazo.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.veltazo.AppTest;
import com.veltazo.widget.Widget;
import com.veltazo.xmlparser.XMLParser;

import java.util.Calendar;

import org.junit.Test;
import org.w3c.dom.Element;

public class NVRTableTest extends AppTest {

	private NVRTable table(String password) {
		return new NVRTable("127.0.0.1", "" + device.httpPort(), "" + device.rtspPort(), "admin", password);
	}

	@Test
	public void readsChannelsUrlsAndResolutionsFromTheDevice() {
		NVRTable table = table(PASSWORD);
		assertTrue(table.isAddressAvailable());
		assertTrue(table.parseXML());
		assertTrue(table.parseStreamResolution());

		// Main streams end in /0 and sub streams in /1. The resolutions come back as Rects of the
		// device's 1280x720 and 704x480 settings.
		assertEquals(8, table.getChanCount());
		String rtsp = "rtsp://127.0.0.1:" + device.rtspPort() + "/";
		assertEquals(rtsp + "ch01/0", table.getRtspURL(1, true));
		assertEquals(rtsp + "ch01/1", table.getRtspURL(1, false));
		assertEquals(new Rect(0, 0, 1280, 720), table.getChannelResolution(7, true));
		assertEquals(new Rect(0, 0, 704, 480), table.getChannelResolution(7, false));
	}

	@Test
	public void wrongLoginReadsNoResolutions() {
		NVRTable table = table("wrong");
		assertTrue(table.parseXML());
		// With a wrong login the device answers 401, so no resolutions are read and the main
		// stream falls back to 1920x1080.
		assertFalse(table.parseStreamResolution());
		assertEquals(new Rect(0, 0, 1920, 1080), table.getChannelResolution(0, true));
	}

	@Test
	public void playbackUrlCoversOneBufferFromThePickedTime() {
		NVRTable table = table(PASSWORD);
		table.parseXML();
		Calendar picked = Calendar.getInstance();
		// 23:58 plus one four-minute buffer crosses midnight, so the end 20270101000200 rolls over
		// the day, month and year.
		picked.set(2026, Calendar.DECEMBER, 31, 23, 58, 0);

		assertEquals("rtsp://127.0.0.1:" + device.rtspPort() + "/ch02/1/20261231235800-20270101000200.3gp",
				table.getRtspPlaybackUrl(2, false, picked));
	}

	@Test
	public void nvrIsAvailableOnlyWhenItIdentifiesItself() throws Exception {
		assertTrue(Widget.isNVRAvailable("127.0.0.1", "" + device.httpPort()));

		// Without the identification block the device no longer counts as an NVR. With the device
		// stopped, both the check and parseXML fail, and the device is started again at the end.
		device.identified = false;
		assertFalse(Widget.isNVRAvailable("127.0.0.1", "" + device.httpPort()));

		int port = device.httpPort();
		device.stop();
		assertFalse(Widget.isNVRAvailable("127.0.0.1", "" + port));
		assertFalse(table(PASSWORD).parseXML());
		device.start();
	}

	@Test
	public void parserAnswersNullWhereCallersExpectIt() {
		XMLParser parser = new XMLParser();
		assertNull(parser.getXmlFromUrl("http://127.0.0.1:" + device.httpPort() + "/missing.xml"));
		assertNull(parser.getDomElement(null));
		// Unclosed XML gives null. getValue's index counts from 1, so 3 is past the two URI
		// entries and gives null.
		assertNull(parser.getDomElement("<CH_INFO><ID>1</ID>"));

		Element e = parser.getDomElement("<CH_INFO><URI>a</URI><URI>b</URI></CH_INFO>").getDocumentElement();
		assertEquals("a", parser.getValue(e, "URI"));
		assertEquals("b", parser.getValue(e, "URI", 2));
		assertNull(parser.getValue(e, "URI", 3));
		assertNull(parser.getValue(e, "PTZ"));
		assertNull(parser.getValue(null, "MODEL_NAME"));
	}

	@Test
	public void hostIsNormalised() {
		// Commas become dots and leading zeros in each number are dropped, while a host name is
		// left as it is.
		assertEquals("192.168.1.129", Widget.getIPFormat("192,168,1,129"));
		assertEquals("192.168.1.1", Widget.getIPFormat("192.168.001.001"));
		assertEquals("nvr.example", Widget.getIPFormat("nvr.example"));
	}
}
