package se.zalravia.sonos.api.event;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import se.zalravia.sonos.database.ContentValuesMapper;
import se.zalravia.sonos.net.NetworkHelper;
import se.zalravia.sonos.provider.SonosContract;

/**
 * Listens on a free TCP port for the players' NOTIFY requests, answers each with 200 and stores
 * the topology, transport and rendering state they carry in the provider. Requests are handled one
 * at a time on the receiver's own thread.
 */
public class EventReceiver {

	private static final String				AVT_NAMESPACE	= "urn:schemas-upnp-org:metadata-1-0/AVT/";
	private static final String				RCS_NAMESPACE	= "urn:schemas-upnp-org:metadata-1-0/RCS/";

	/** A client that sends nothing for this long is dropped. */
	private static final int				READ_TIMEOUT	= 10 * 1000;

	private static final Map<String, String>	AVT_MAPPINGS	= new HashMap<String, String>();
	private static final Map<String, String>	RCS_MAPPINGS	= new HashMap<String, String>();

	static {
		AVT_MAPPINGS.put("TransportState", SonosContract.SonosColumns.TRANSPORT_STATE);
		AVT_MAPPINGS.put("CurrentPlayMode", SonosContract.SonosColumns.PLAY_MODE);
		AVT_MAPPINGS.put("CurrentCrossfadeMode", SonosContract.SonosColumns.CROSSFADE);
		AVT_MAPPINGS.put("NumberOfTracks", SonosContract.SonosColumns.TRACK_COUNT);
		AVT_MAPPINGS.put("CurrentTrack", SonosContract.SonosColumns.CURRENT_TRACK_NR);
		AVT_MAPPINGS.put("CurrentTrackURI", SonosContract.SonosColumns.CURRENT_TRACK_URI);
		AVT_MAPPINGS.put("CurrentTrackDuration", SonosContract.SonosColumns.CURRENT_TRACK_DURATION);
		AVT_MAPPINGS.put("CurrentTrackMetaData", SonosContract.SonosColumns.CURRENT_TRACK_METADATA);
		AVT_MAPPINGS.put("EnqueuedTransportURIMetaData", SonosContract.SonosColumns.ENQUEUED_TRANSPORT_METADATA);

		RCS_MAPPINGS.put("Volume", SonosContract.SonosColumns.VOLUME);
		RCS_MAPPINGS.put("Mute", SonosContract.SonosColumns.MUTE);
	}

	private final ContentResolver	mResolver;
	private final NetworkHelper		mHelper;
	private ServerSocket			mServerSocket;

	public EventReceiver(final Context context) {
		mResolver = context.getContentResolver();
		mHelper = new NetworkHelper(context);
	}

	/**
	 * Starts listening on a free port of all interfaces. Does nothing if already started.
	 */
	public synchronized void start() throws IOException {
		if (mServerSocket == null) {
			mServerSocket = new ServerSocket(0);
			new Thread(new Acceptor(mServerSocket), "SonosWidget:" + getClass().getSimpleName()).start();
		}
	}

	/**
	 * @return the port events are received on, or -1 when not started
	 */
	public synchronized int getReceivingPort() {
		return mServerSocket != null ? mServerSocket.getLocalPort() : -1;
	}

	/**
	 * Stops listening. Safe to call when not started; start() may be called again afterwards.
	 */
	public synchronized void stop() {
		if (mServerSocket != null) {
			try {
				mServerSocket.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
			mServerSocket = null;
		}
	}

	/**
	 * Accepts requests until its server socket is closed.
	 */
	private final class Acceptor implements Runnable {
		private final ServerSocket	mSocket;

		public Acceptor(final ServerSocket socket) {
			mSocket = socket;
		}

		@Override
		public void run() {
			while (true) {
				final Socket client;
				try {
					client = mSocket.accept();
				} catch (final IOException e) {
					// closed by stop()
					return;
				}
				try {
					handleRequest(client);
				} catch (final Exception e) {
					// A bad request is dropped
					e.printStackTrace();
				}
			}
		}
	}

	private void handleRequest(final Socket client) throws IOException, XmlPullParserException {
		final String adress = client.getInetAddress().getHostAddress();
		final String body;
		try {
			client.setSoTimeout(READ_TIMEOUT);
			final InputStream in = client.getInputStream();
			final String requestLine = readLine(in);
			if (requestLine == null || !requestLine.startsWith("NOTIFY ")) {
				return;
			}
			int length = -1;
			String line;
			while ((line = readLine(in)) != null && line.length() > 0) {
				final int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("CONTENT-LENGTH")) {
					length = Integer.parseInt(line.substring(colon + 1).trim());
				}
			}
			if (line == null || length < 0) {
				return;
			}
			final byte[] content = new byte[length];
			int read = 0;
			while (read < length) {
				final int count = in.read(content, read, length - read);
				if (count == -1) {
					return;
				}
				read += count;
			}
			body = new String(content, "UTF-8");

			final OutputStream out = client.getOutputStream();
			out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
			out.flush();
		} finally {
			client.close();
		}
		handleEvent(adress, body);
	}

	/**
	 * Reads one header line, without its line end.
	 * 
	 * @return the line, or null at the end of the stream
	 */
	private String readLine(final InputStream in) throws IOException {
		final ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			if (b == '\n') {
				return line.toString("US-ASCII").trim();
			}
			line.write(b);
		}
		return null;
	}

	private XmlPullParser newParser(final String xml) throws XmlPullParserException {
		final XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader(xml));
		return parser;
	}

	/**
	 * Stores the evented variables of a propertyset sent from adress.
	 */
	private void handleEvent(final String adress, final String propertyset) throws XmlPullParserException, IOException {
		final XmlPullParser parser = newParser(propertyset);
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				if ("ZoneGroupState".equals(parser.getName())) {
					storeTopology(parser.nextText());
				} else if ("LastChange".equals(parser.getName())) {
					storeLastChange(adress, parser.nextText());
				}
			}
			event = parser.next();
		}
	}

	/**
	 * Writes each ZoneGroupMember for the current network, inserting new players, then deletes this
	 * network's players the state no longer lists.
	 */
	private void storeTopology(final String zoneGroupState) throws XmlPullParserException, IOException {
		final List<ContentValues> players = new ArrayList<ContentValues>();
		final XmlPullParser parser = newParser(zoneGroupState);
		String coordinator = null;
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				if ("ZoneGroup".equals(parser.getName())) {
					coordinator = parser.getAttributeValue(null, "Coordinator");
				} else if ("ZoneGroupMember".equals(parser.getName())) {
					final String invisible = parser.getAttributeValue(null, "Invisible");
					final ContentValues values = new ContentValues();
					values.put(SonosContract.SonosColumns.UUID, parser.getAttributeValue(null, "UUID"));
					values.put(SonosContract.SonosColumns.ADRESS, Uri.parse(parser.getAttributeValue(null, "Location")).getHost());
					values.put(SonosContract.SonosColumns.NAME, parser.getAttributeValue(null, "ZoneName"));
					values.put(SonosContract.SonosColumns.ICON, parser.getAttributeValue(null, "Icon"));
					values.put(SonosContract.SonosColumns.INVISIBLE, invisible == null ? 0 : Integer.parseInt(invisible));
					values.put(SonosContract.SonosColumns.COORDINATOR, coordinator);
					players.add(values);
				}
			}
			event = parser.next();
		}
		if (players.isEmpty()) {
			return;
		}

		final String[] uuids = new String[players.size()];
		final StringBuilder selection = new StringBuilder(SonosContract.SonosColumns.UUID + " NOT IN (");
		for (int i = 0; i < uuids.length; i++) {
			uuids[i] = players.get(i).getAsString(SonosContract.SonosColumns.UUID);
			selection.append(i == 0 ? "?" : ",?");
			mResolver.update(SonosContract.addCallerIsTopologyParameter(SonosContract.Players.buildPlayerUri(uuids[i])), players.get(i), null,
					null);
		}
		// The provider appends the current ssid as the argument of "ssid=?".
		selection.append(") AND " + SonosContract.SonosColumns.SSID + "=?");
		mResolver.delete(SonosContract.addCallerIsTopologyParameter(SonosContract.Players.CONTENT_URI), selection.toString(), uuids);
	}

	/**
	 * Writes an AVTransport or RenderingControl LastChange to the players at adress on the current
	 * network.
	 */
	private void storeLastChange(final String adress, final String lastChange) throws XmlPullParserException, IOException {
		final ContentValues values = new ContentValues();
		ContentValuesMapper mapper = null;
		final XmlPullParser parser = newParser(lastChange);
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				if ("Event".equals(parser.getName())) {
					if (AVT_NAMESPACE.equals(parser.getNamespace())) {
						mapper = new ContentValuesMapper(AVT_MAPPINGS, values);
					} else if (RCS_NAMESPACE.equals(parser.getNamespace())) {
						mapper = new ContentValuesMapper(RCS_MAPPINGS, values);
					}
				} else if (mapper != null) {
					final String value = parser.getAttributeValue(null, "val");
					final String channel = parser.getAttributeValue(null, "channel");
					// Of the rendering values only the Master channel is kept
					if (value != null && (channel == null || "Master".equals(channel))) {
						mapper.mapValueForTag(parser.getName(), value);
					}
				}
			}
			event = parser.next();
		}
		if (values.size() > 0) {
			mResolver.update(SonosContract.Players.CONTENT_URI, values, SonosContract.SonosColumns.ADRESS + "=? AND "
					+ SonosContract.SonosColumns.SSID + "=?", new String[] { adress, mHelper.getNetworkSSID() });
		}
	}

}
