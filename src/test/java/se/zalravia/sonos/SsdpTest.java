package se.zalravia.sonos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

import se.zalravia.sonos.api.ssdp.SSDPRequest;
import se.zalravia.sonos.api.ssdp.SSDPResult;
import se.zalravia.sonos.api.ssdp.SSDPService;
import se.zalravia.sonos.api.ssdp.SonosPlayer;

/**
 * The SSDP search as sent by SSDPService to a socket of this test on 127.0.0.9, and the player
 * parsed from the reply it receives.
 */
public class SsdpTest {

	@Test
	public void searchBytesAndReplyParsing() throws Exception {
		final String head = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\n";
		assertTrue(new String(new SSDPRequest(SSDPRequest.UPNP_ROOTDEVICE, null).getRequest()).startsWith(head + "ST: upnp:rootdevice\r\n"));
		assertTrue(new String(new SSDPRequest(SSDPRequest.UUID, "RINCON_1").getRequest()).startsWith(head + "ST: uuid:RINCON_1\r\n"));

		try (DatagramSocket player = new DatagramSocket(new InetSocketAddress("127.0.0.9", 0))) {
			player.setSoTimeout(5000);
			// A one-element array lets the thread hand back the request it received, or the
			// exception it caught.
			final String[] request = new String[1];
			Thread answer = new Thread(() -> {
				try {
					DatagramPacket in = new DatagramPacket(new byte[1024], 1024);
					player.receive(in);
					request[0] = new String(in.getData(), 0, in.getLength(), StandardCharsets.US_ASCII);
					byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age = 1800\r\nEXT:\r\n"
							+ "LOCATION: http://127.0.0.9:1400/xml/device_description.xml\r\nST: urn:schemas-upnp-org:device:ZonePlayer:1\r\n"
							+ "USN: uuid:RINCON_9::urn:schemas-upnp-org:device:ZonePlayer:1\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
					// The reply goes back to the sender address of the received packet, so it
					// reaches the service's socket.
					player.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
				} catch (Exception e) {
					request[0] = e.toString();
				}
			});
			answer.start();
			List<SSDPResult> results = new SSDPService().sendAndRecive(new SSDPRequest(SSDPRequest.SCHEME,
					"schemas-upnp-org:device:ZonePlayer:1"), "127.0.0.9", player.getLocalPort(), 1, SSDPService.SIZE_512, 5000);
			// Joining before the assertions makes sure request[0] has been written.
			answer.join();
			// The request text is the failure message, so an exception caught by the thread shows
			// up in the report.
			assertTrue(request[0], request[0].startsWith(head + "ST: urn:schemas-upnp-org:device:ZonePlayer:1\r\n"));
			assertEquals(1, results.size());
			assertEquals("127.0.0.9", results.get(0).getAdress());

			// the reply is read from the whole 512 byte buffer, as DiscoveryTask does
			SonosPlayer found = new SonosPlayer(new String(results.get(0).getData()));
			assertEquals("http://127.0.0.9:1400/xml/device_description.xml", found.getLocationURL());
			assertEquals("127.0.0.9", found.getAdress());
			// Header values lose the space after the colon: EXT gives an empty string, and spaces
			// inside a value stay.
			assertEquals("uuid:RINCON_9::urn:schemas-upnp-org:device:ZonePlayer:1", found.getField("USN"));
			assertEquals("", found.getField("EXT"));
			assertEquals("max-age = 1800", found.getField("CACHE-CONTROL"));
		}
		// No address is found when the header is not spelled LOCATION in capitals, or when its
		// value is not an http url.
		assertNull(new SonosPlayer("HTTP/1.1 200 OK\r\nLocation: http://127.0.0.9:1400/\r\n").getAdress());
		assertNull(new SonosPlayer("HTTP/1.1 200 OK\r\nLOCATION: 127.0.0.9\r\n").getAdress());
	}
}
