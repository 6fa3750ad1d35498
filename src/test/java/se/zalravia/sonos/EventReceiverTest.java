package se.zalravia.sonos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.zalravia.sonos.api.event.EventReceiver;
import se.zalravia.sonos.api.event.EventSubscriber;
import se.zalravia.sonos.api.event.subscription.AVTransportSubscription;
import se.zalravia.sonos.provider.SonosContract.Players;

/**
 * The three kinds of event EventReceiver stores, sent as HTTP NOTIFY from 127.0.0.9, and a
 * subscription that nothing answers.
 */
@RunWith(RobolectricTestRunner.class)
public class EventReceiverTest {

	private static String notify(int port, String element, String value) throws IOException {
		// The value is XML-escaped because it becomes the text of the property element, so the
		// receiver has to unescape it before parsing the inner document.
		String xml = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		byte[] body = ("<?xml version=\"1.0\"?><e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property><" + element + ">"
				+ xml + "</" + element + "></e:property></e:propertyset>").getBytes(StandardCharsets.UTF_8);
		try (Socket socket = new Socket()) {
			socket.bind(new InetSocketAddress("127.0.0.9", 0));
			socket.connect(new InetSocketAddress("127.0.0.1", port), 3000);
			socket.setSoTimeout(5000);
			OutputStream out = socket.getOutputStream();
			// CONTENT-LENGTH is the byte length of the UTF-8 body, not its character count.
			out.write(("NOTIFY / HTTP/1.1\r\nHOST: 127.0.0.1:" + port + "\r\nCONTENT-TYPE: text/xml\r\nNT: upnp:event\r\nNTS: upnp:propchange\r\n"
					+ "SID: uuid:s1\r\nSEQ: 0\r\nCONTENT-LENGTH: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(body);
			out.flush();
			InputStream in = socket.getInputStream();
			StringBuilder status = new StringBuilder();
			// Reads up to the first carriage return or the end of the stream, which gives the
			// status line, for example "HTTP/1.1 200 OK".
			for (int b; (b = in.read()) != -1 && b != '\r';) {
				status.append((char) b);
			}
			return status.toString();
		}
	}

	/**
	 * Set by the test before get is called.
	 */
	private Context app;

	private String get(String uuid, String column) {
		// A null uuid queries every player, so the result is one comma-joined value per row, in
		// ssid then _id order.
		return ProviderTest.get(app, uuid == null ? Players.CONTENT_URI : Players.buildPlayerUri(uuid), column, null);
	}

	@Test
	public void storesTopologyTransportAndMasterVolume() throws Exception {
		StandInHousehold household = new StandInHousehold();
		app = household.app;
		// R8 is stored first, but afterwards only R9, R10 and R11 remain, so the topology event
		// removes players it does not list.
		ProviderTest.insert(app, "R8", "Attic", "127.0.0.8", "R8");
		EventReceiver receiver = new EventReceiver(app);
		receiver.start();
		try {
			int port = receiver.getReceivingPort();
			assertEquals("HTTP/1.1 200 OK", notify(port, "ZoneGroupState", "<ZoneGroups><ZoneGroup Coordinator=\"R9\" ID=\"R9:1\">"
					+ "<ZoneGroupMember UUID=\"R9\" Location=\"http://127.0.0.9:1400/xml/d.xml\" ZoneName=\"Den\""
					+ " Icon=\"x-rincon-roomicon:living\"/><ZoneGroupMember UUID=\"R10\" Location=\"http://127.0.0.10:1400/xml/d.xml\""
					+ " ZoneName=\"Hall\" Icon=\"x-rincon-roomicon:hallway\"/><ZoneGroupMember UUID=\"R11\""
					+ " Location=\"http://127.0.0.11:1400/xml/d.xml\" ZoneName=\"Bridge\" Invisible=\"1\"/></ZoneGroup></ZoneGroups>"));
			household.await(() -> get(null, Players.UUID).equals("R9,R10,R11"));
			assertEquals("Den,Hall,Bridge", get(null, Players.NAME));
			assertEquals("127.0.0.9,127.0.0.10,127.0.0.11", get(null, Players.ADRESS));
			// Every member gets the group's coordinator, R9; Invisible="1" is stored as 1, and a
			// missing Invisible attribute as 0.
			assertEquals("R9,R9,R9", get(null, Players.COORDINATOR));
			assertEquals("0,0,1", get(null, Players.INVISIBLE));
			assertEquals("\"StandInHome\"", get("R10", Players.SSID));

			String meta = "<DIDL-Lite><item><dc:title>Tom &amp; Jerry</dc:title><dc:creator>The Testers</dc:creator></item></DIDL-Lite>";
			// The metadata is escaped once more because it sits in a val attribute, so its &amp;
			// travels as &amp;amp;; the Unknown element has to be skipped without failing.
			notify(port, "LastChange", "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\">"
					+ "<TransportState val=\"PLAYING\"/><CurrentPlayMode val=\"SHUFFLE\"/><NumberOfTracks val=\"3\"/>"
					+ "<CurrentTrackMetaData val=\"" + meta.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "\"/>"
					+ "<Unknown val=\"x\"/></InstanceID></Event>");
			household.await(() -> get(null, Players.TRANSPORT_STATE).startsWith("PLAYING"));
			assertEquals("SHUFFLE", get("R9", Players.PLAY_MODE));
			assertEquals("3", get("R9", Players.TRACK_COUNT));
			// the member follows its coordinator's track
			assertEquals(meta.replace("&amp;", "&"), get("R10", Players.CURRENT_TRACK_METADATA));
			// The event came from R9's address, and all three rows now show its state, R11
			// included.
			assertEquals("PLAYING,PLAYING,PLAYING", get(null, Players.TRANSPORT_STATE));

			// Only the Master channel is kept: the LF volume of 100 is dropped and R9 gets 33.
			notify(port, "LastChange", "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/RCS/\"><InstanceID val=\"0\">"
					+ "<Volume channel=\"Master\" val=\"33\"/><Volume channel=\"LF\" val=\"100\"/><Mute channel=\"Master\" val=\"1\"/>"
					+ "</InstanceID></Event>");
			household.await(() -> get("R9", Players.VOLUME).equals("33"));
			assertEquals("1", get("R9", Players.MUTE));
			// Volume is not copied to group members; R10's null column comes out of get as the
			// text null.
			assertEquals("null", get("R10", Players.VOLUME));
		} finally {
			// Stopping in finally frees the receiver's port even when an assertion fails.
			receiver.stop();
		}
	}

	@Test
	public void refusedSubscription() throws Exception {
		try {
			new EventSubscriber().subscribe(new AVTransportSubscription("127.0.0.1", 1234, "127.0.0.9"), null);
			// Reaching this line means subscribe returned without throwing an IOException.
			fail("subscribed where nothing listens");
		} catch (IOException refused) {
			// nothing listens on 127.0.0.9:1400
		}
	}
}
