/*
 * Stand-in for a small household of Sonos players, run on this machine for the app's tests and
 * start, since real players are devices the project can't have. It is not a rebuilt player: each
 * player lives on its own loopback address (127.0.0.2, 127.0.0.3, ...), answers SSDP searches on
 * 127.0.0.1, serves UPnP event subscriptions and SOAP control on port 1400, keeps a plain state
 * (transport, queue, volume, group) that the actions change, and sends NOTIFYs from its own
 * address. It only ever binds or connects to 127.0.0.0/8.
 *
 * Start: java stubs/players/standin/StandInPlayers.java [--ssdp-port N] 127.0.0.2:Kitchen 127.0.0.3:Bedroom:127.0.0.2
 * (each argument address:room[:coordinator address]; runs until killed).
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import javax.imageio.ImageIO;

public class StandInPlayers {

	private static final String		ZONE_PLAYER		= "urn:schemas-upnp-org:device:ZonePlayer:1";
	private static final String		TOPOLOGY_EVENT	= "/ZoneGroupTopology/Event";
	private static final String		AV_EVENT		= "/MediaRenderer/AVTransport/Event";
	private static final String		RC_EVENT		= "/MediaRenderer/RenderingControl/Event";
	private static final String		AV_CONTROL		= "/MediaRenderer/AVTransport/Control";
	private static final String		RC_CONTROL		= "/MediaRenderer/RenderingControl/Control";
	private static final String		CD_CONTROL		= "/MediaServer/ContentDirectory/Control";
	private static final String		DIDL_OPEN		= "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
			+ " xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">";
	private static final String		ENVELOPE_OPEN	= "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";
	private static final Pattern	ARGUMENT		= Pattern.compile("<(\\w+)>([^<]*)</\\1>|<(\\w+)/>");
	/** Title, creator, album and duration of the songs the initial queues are made from. */
	private static final String[][]	SONGS			= { { "Morning Song", "The Testers", "First Light", "0:03:20" },
			{ "Evening Tune", "Stub Orchestra", "Late Hours", "0:04:05" }, { "Rainy Day", "Dry & Wet", "Grey Skies", "0:02:48" },
			{ "Night Drive", "Loopback Band", "Local Roads", "0:05:12" } };

	private final Map<String, Player>	mPlayers	= new LinkedHashMap<String, Player>();
	private final List<String>			mLog		= new ArrayList<String>();
	private final List<Thread>			mThreads	= new ArrayList<Thread>();
	private final ExecutorService		mSender		= Executors.newSingleThreadExecutor(StandInPlayers::daemon);
	private DatagramSocket				mSsdpSocket;
	private volatile boolean			mStopped;

	/** One queue entry; without album art of its own it gets this player's /getaa URI for its track URI. */
	private record Track(String uri, String title, String creator, String album, String duration, String albumArt) {
		Track {
			albumArt = albumArt != null ? albumArt : "/getaa?s=1&u=" + URLEncoder.encode(uri, StandardCharsets.UTF_8);
		}
	}

	private static class Subscription {
		Player	mPlayer;
		String	mSid, mPath, mCallback;
		int		mSeq;
	}

	private static class Player {
		String						mAdress, mRoom, mUuid, mCoordinator;
		ServerSocket				mServer;
		volatile Socket				mClient;
		String						mTransportState	= "STOPPED", mPlayMode = "NORMAL", mTransportUri, mTransportMeta = "";
		int							mCrossfade, mVolume = 20, mMute, mCurrentTrack = 1;
		final List<Track>			mQueue			= new ArrayList<Track>();
		final List<Subscription>	mSubscriptions	= new ArrayList<Subscription>();
	}

	private static class Response {
		int							mStatus		= 200;
		String						mType		= "text/xml; charset=\"utf-8\"";
		byte[]						mBody		= new byte[0];
		final Map<String, String>	mHeaders	= new LinkedHashMap<String, String>();
		/** Subscriptions that get a NOTIFY once the response is written. */
		final List<Subscription>	mNotify		= new ArrayList<Subscription>();
	}

	public static void main(final String[] args) throws Exception {
		final boolean port = args.length > 1 && args[0].equals("--ssdp-port");
		start(port ? Integer.parseInt(args[1]) : 1900, Arrays.copyOfRange(args, port ? 2 : 0, args.length));
		new CountDownLatch(1).await();
	}

	public static StandInPlayers start(final int ssdpPort, final String... players) throws IOException {
		final StandInPlayers standIn = new StandInPlayers();
		try {
			standIn.open(ssdpPort, players);
		} catch (IOException | RuntimeException e) {
			standIn.stop();
			throw e;
		}
		return standIn;
	}

	private void open(final int ssdpPort, final String... players) throws IOException {
		for (final String spec : players) {
			final String[] parts = spec.split(":", 3);
			final InetAddress adress = InetAddress.getByName(parts[0]);
			if (parts.length < 2 || !adress.isLoopbackAddress()) {
				throw new IllegalArgumentException("Expected 127.x.x.x:room[:coordinator address], got " + spec);
			}
			final Player player = new Player();
			player.mAdress = adress.getHostAddress();
			player.mRoom = parts[1];
			player.mUuid = String.format("RINCON_0000000000%02X01400", adress.getAddress()[3] & 0xff);
			player.mCoordinator = parts.length > 2 ? parts[2] : player.mAdress;
			player.mTransportUri = "x-rincon-queue:" + player.mUuid + "#0";
			for (int i = 0; i < 3; i++) {
				// Each player's queue starts one song further on, so players can be told apart.
				final String[] song = SONGS[(mPlayers.size() + i) % SONGS.length];
				final String uri = "x-file-cifs://127.0.0.1/music/" + song[0].toLowerCase().replace(' ', '-') + ".mp3";
				player.mQueue.add(new Track(uri, song[0], song[1], song[2], song[3], null));
			}
			mPlayers.put(player.mAdress, player);
		}
		if (mPlayers.values().stream().anyMatch(player -> !mPlayers.containsKey(player.mCoordinator))) {
			throw new IllegalArgumentException("A coordinator that is not one of " + Arrays.toString(players));
		}
		mSsdpSocket = new DatagramSocket(null);
		mSsdpSocket.setReuseAddress(true);
		mSsdpSocket.bind(new InetSocketAddress("127.0.0.1", ssdpPort));
		for (final Player player : mPlayers.values()) {
			player.mServer = new ServerSocket();
			player.mServer.setReuseAddress(true);
			player.mServer.bind(new InetSocketAddress(player.mAdress, 1400));
			mThreads.add(daemon(() -> serveHttp(player)));
		}
		mThreads.add(daemon(this::serveSsdp));
		mThreads.forEach(Thread::start);
	}

	private static Thread daemon(final Runnable runnable) {
		final Thread thread = new Thread(runnable, "standin-players");
		thread.setDaemon(true);
		return thread;
	}

	public int getSsdpPort() {
		return mSsdpSocket.getLocalPort();
	}

	public String getUuid(final String adress) {
		final Player player = mPlayers.get(adress);
		return player == null ? null : player.mUuid;
	}

	public boolean awaitLog(final String part, final long millis) throws InterruptedException {
		final long end = System.currentTimeMillis() + millis;
		synchronized (mLog) {
			while (mLog.stream().noneMatch(line -> line.contains(part))) {
				final long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return false;
				}
				mLog.wait(left);
			}
			return true;
		}
	}

	public void stop() {
		mStopped = true;
		close(mSsdpSocket);
		for (final Player player : mPlayers.values()) {
			close(player.mServer);
			close(player.mClient);
		}
		mSender.shutdownNow();
		try {
			for (final Thread thread : mThreads) {
				thread.join(5000);
			}
			mSender.awaitTermination(5, TimeUnit.SECONDS);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void close(final Closeable socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (final IOException e) {
		}
	}

	private void log(final String line) {
		synchronized (mLog) {
			System.out.println(line);
			mLog.add(line);
			mLog.notifyAll();
		}
	}

	private void serveSsdp() {
		final byte[] buffer = new byte[2048];
		while (!mStopped) {
			try {
				final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				mSsdpSocket.receive(packet);
				final String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
				final Matcher st = Pattern.compile("(?im)^ST:(.*)$").matcher(text);
				if (!text.startsWith("M-SEARCH") || !packet.getAddress().isLoopbackAddress() || !st.find()) {
					continue;
				}
				final String target = st.group(1).trim();
				log("127.0.0.1:" + getSsdpPort() + " M-SEARCH " + target + " from " + packet.getAddress().getHostAddress() + ":" + packet.getPort());
				// Replies go out at once, with no random delay up to the MX value that UPnP
				// devices honour. For ZonePlayer or ssdp:all each player sends just one reply,
				// with the ZonePlayer type. A real device answers ssdp:all with one reply for the
				// root device, its UUID, each device type and each service.
				for (final Player player : target.equals(ZONE_PLAYER) || target.equals("ssdp:all") ? mPlayers.values() : List.<Player> of()) {
					final byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age = 1800\r\nEXT:\r\nLOCATION: http://" + player.mAdress
							+ ":1400/xml/device_description.xml\r\nSERVER: Linux UPnP/1.0 Sonos/0\r\nST: " + ZONE_PLAYER + "\r\nUSN: uuid:"
							+ player.mUuid + "::" + ZONE_PLAYER + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
					mSsdpSocket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), packet.getPort()));
				}
			} catch (final IOException e) {
				if (!mStopped) {
					log("127.0.0.1:" + getSsdpPort() + " SSDP error: " + e);
				}
			}
		}
	}

	private void serveHttp(final Player player) {
		while (!mStopped) {
			try (Socket client = player.mServer.accept()) {
				player.mClient = client;
				client.setSoTimeout(10000);
				handle(player, client);
			} catch (final IOException | RuntimeException e) {
				if (!mStopped) {
					log(player.mAdress + " HTTP error: " + e);
				}
			}
		}
	}

	private static String readLine(final InputStream in) throws IOException {
		final ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
	}

	private void handle(final Player player, final Socket client) throws IOException {
		final InputStream in = new BufferedInputStream(client.getInputStream());
		final String requestLine = readLine(in);
		if (requestLine == null) {
			return;
		}
		final String[] request = requestLine.split(" ");
		final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		String line;
		while ((line = readLine(in)) != null && line.indexOf(':') > 0) {
			headers.put(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
		}
		final String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0"))), StandardCharsets.UTF_8);
		final String method = request[0];
		final String path = request.length > 1 ? request[1] : "/";
		final String from = " from " + client.getInetAddress().getHostAddress();
		final Response response = new Response();
		if (method.equals("POST") && Set.of(AV_CONTROL, RC_CONTROL, CD_CONTROL).contains(path)) {
			final String soapAction = headers.getOrDefault("SOAPAction", "").replace("\"", "");
			final String action = soapAction.substring(soapAction.indexOf('#') + 1);
			final Map<String, String> args = new LinkedHashMap<String, String>();
			final Matcher matcher = ARGUMENT.matcher(body);
			while (matcher.find()) {
				args.put(matcher.group(1) != null ? matcher.group(1) : matcher.group(3), matcher.group(1) != null ? unescape(matcher.group(2)) : "");
			}
			log(player.mAdress + " POST " + action + " " + args + from);
			control(player, path, action, args, response);
		} else if (method.equals("SUBSCRIBE") || method.equals("UNSUBSCRIBE")) {
			final boolean renew = method.equals("SUBSCRIBE") && !headers.containsKey("CALLBACK") && headers.containsKey("SID");
			log(player.mAdress + " " + method + " " + path + from + (renew ? " renew" : ""));
			subscribe(player, method, path, headers, response);
		} else {
			log(player.mAdress + " " + method + " " + path + from);
			if (method.equals("GET") && path.startsWith("/getaa?")) {
				albumArt(path, response);
			} else if (method.equals("GET") && path.equals("/xml/device_description.xml")) {
				// This description carries only deviceType, roomName and UDN. It has no
				// specVersion, serviceList or embedded devices, which a real UPnP device
				// description lists.
				response.mBody = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><deviceType>"
						+ ZONE_PLAYER + "</deviceType><roomName>" + escape(player.mRoom) + "</roomName><UDN>uuid:" + player.mUuid
						+ "</UDN></device></root>").getBytes(StandardCharsets.UTF_8);
			} else {
				response.mStatus = 404;
			}
		}
		final StringBuilder head = new StringBuilder("HTTP/1.1 " + response.mStatus + " " + (response.mStatus == 200 ? "OK"
				: response.mStatus == 404 ? "Not Found" : response.mStatus == 412 ? "Precondition Failed" : "Internal Server Error") + "\r\n");
		response.mHeaders.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
		if (response.mBody.length > 0) {
			head.append("Content-Type: ").append(response.mType).append("\r\n");
		}
		head.append("Content-Length: ").append(response.mBody.length).append("\r\nConnection: close\r\n\r\n");
		final OutputStream out = client.getOutputStream();
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(response.mBody);
		out.flush();
		synchronized (this) {
			response.mNotify.forEach(this::queueNotify);
		}
	}

	/** A 64x64 PNG of one colour, taken from the track URI in the u parameter, so each track has its own. */
	private static void albumArt(final String path, final Response response) throws IOException {
		final Matcher uri = Pattern.compile("[?&]u=([^&]*)").matcher(path);
		final String key = uri.find() ? URLDecoder.decode(uri.group(1), StandardCharsets.UTF_8) : path;
		final BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 64 * 64; i++) {
			// The image is one flat colour taken from the hash of the track URI, not real cover
			// art. The same URI always gives the same colour.
			image.setRGB(i % 64, i / 64, key.hashCode() * 0x9E3779B1 >>> 8);
		}
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		response.mType = "image/png";
		response.mBody = png.toByteArray();
	}

	private synchronized void subscribe(final Player player, final String method, final String path, final Map<String, String> headers,
			final Response response) {
		if (!Set.of(TOPOLOGY_EVENT, AV_EVENT, RC_EVENT).contains(path)) {
			response.mStatus = 404;
			return;
		}
		Subscription subscription = null;
		for (final Subscription known : player.mSubscriptions) {
			if (known.mSid.equals(headers.get("SID")) && known.mPath.equals(path)) {
				subscription = known;
			}
		}
		final Matcher callback = Pattern.compile("<([^>]+)>").matcher(headers.getOrDefault("CALLBACK", ""));
		// The NT header is never checked here. UPnP requires NT: upnp:event on a new subscription
		// and answers 412 without it.
		if (method.equals("SUBSCRIBE") && subscription == null && !headers.containsKey("SID") && callback.find()) {
			subscription = new Subscription();
			subscription.mPlayer = player;
			subscription.mSid = "uuid:" + UUID.randomUUID();
			subscription.mPath = path;
			subscription.mCallback = callback.group(1);
			player.mSubscriptions.add(subscription);
			response.mNotify.add(subscription);
		} else if (subscription == null || headers.containsKey("CALLBACK")) {
			response.mStatus = 412;
			return;
		} else if (method.equals("UNSUBSCRIBE")) {
			player.mSubscriptions.remove(subscription);
			return;
		}
		response.mHeaders.put("SID", subscription.mSid);
		// The granted timeout is always 300 seconds, whatever TIMEOUT was asked for. Nothing here
		// ever expires a subscription, so one that is never renewed keeps getting NOTIFYs until
		// UNSUBSCRIBE.
		response.mHeaders.put("TIMEOUT", "Second-300");
	}

	private static void notifyService(final Response response, final Player player, final String path) {
		player.mSubscriptions.stream().filter(subscription -> subscription.mPath.equals(path)).forEach(response.mNotify::add);
	}

	/** Builds the NOTIFY under the lock, so SEQ and state are taken in order, and hands it to the sender thread. */
	private void queueNotify(final Subscription subscription) {
		final Player player = subscription.mPlayer;
		if (!player.mSubscriptions.contains(subscription) || mSender.isShutdown()) {
			return;
		}
		final String name;
		final String value;
		if (subscription.mPath.equals(TOPOLOGY_EVENT)) {
			name = "ZoneGroupState";
			value = zoneGroupState();
		} else if (subscription.mPath.equals(AV_EVENT)) {
			name = "LastChange AVTransport";
			value = avTransportEvent(player);
		} else {
			name = "LastChange RenderingControl";
			value = "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/RCS/\"><InstanceID val=\"0\"><Volume channel=\"Master\" val=\"" + player.mVolume
					+ "\"/><Volume channel=\"LF\" val=\"100\"/><Volume channel=\"RF\" val=\"100\"/><Mute channel=\"Master\" val=\"" + player.mMute
					+ "\"/></InstanceID></Event>";
		}
		final String element = name.split(" ")[0];
		final byte[] body = ("<?xml version=\"1.0\"?><e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property><" + element + ">"
				+ escape(value) + "</" + element + "></e:property></e:propertyset>").getBytes(StandardCharsets.UTF_8);
		final String head = "\r\nCONTENT-TYPE: text/xml; charset=\"utf-8\"\r\nNT: upnp:event\r\nNTS: upnp:propchange\r\nSID: " + subscription.mSid
				+ "\r\nSEQ: " + subscription.mSeq++ + "\r\nCONTENT-LENGTH: " + body.length + "\r\nConnection: close\r\n\r\n";
		final String callback = subscription.mCallback;
		mSender.execute(() -> sendNotify(player.mAdress, name, callback, head, body));
	}

	private void sendNotify(final String adress, final String name, final String callback, final String head, final byte[] body) {
		try (Socket socket = new Socket()) {
			final URI uri = new URI(callback);
			final InetAddress target = InetAddress.getByName(uri.getHost());
			if (!target.isLoopbackAddress()) {
				throw new IOException("callback not on 127.0.0.0/8");
			}
			final int port = uri.getPort() < 0 ? 80 : uri.getPort();
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(adress, 0));
			socket.connect(new InetSocketAddress(target, port), 3000);
			socket.setSoTimeout(5000);
			final String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
			final OutputStream out = socket.getOutputStream();
			out.write(("NOTIFY " + path + " HTTP/1.1\r\nHOST: " + uri.getHost() + ":" + port + head).getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
			out.flush();
			final String status = readLine(socket.getInputStream());
			if (status == null || !status.matches("HTTP/1\\.[01] 2\\d\\d.*")) {
				throw new IOException("answered " + status);
			}
			log(adress + " NOTIFY " + name + " to " + callback);
		} catch (final Exception e) {
			log(adress + " lost NOTIFY " + name + " for " + callback + ": " + e.getMessage());
		}
	}

	/** Every group of the household, coordinator first, in the order the players were given. */
	private String zoneGroupState() {
		final StringBuilder xml = new StringBuilder("<ZoneGroups>");
		for (final Player coordinator : mPlayers.values()) {
			if (coordinator.mCoordinator.equals(coordinator.mAdress)) {
				xml.append("<ZoneGroup Coordinator=\"").append(coordinator.mUuid).append("\" ID=\"").append(coordinator.mUuid).append(":1\">");
				final List<Player> members = mPlayers.values().stream().filter(member -> member.mCoordinator.equals(coordinator.mAdress))
						.sorted(Comparator.comparing(member -> member != coordinator)).toList();
				for (final Player member : members) {
					xml.append("<ZoneGroupMember UUID=\"").append(member.mUuid).append("\" Location=\"http://").append(member.mAdress)
							.append(":1400/xml/device_description.xml\" ZoneName=\"").append(escape(member.mRoom)).append("\" Icon=\"")
							.append(escape("x-rincon-roomicon:" + member.mRoom.toLowerCase().replace(" ", ""))).append("\"/>");
				}
				xml.append("</ZoneGroup>");
			}
		}
		return xml.append("</ZoneGroups>").toString();
	}

	private static String avTransportEvent(final Player player) {
		final Track track = current(player);
		return "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\"><TransportState val=\"" + player.mTransportState
				+ "\"/><CurrentPlayMode val=\"" + escape(player.mPlayMode) + "\"/><CurrentCrossfadeMode val=\"" + player.mCrossfade
				+ "\"/><NumberOfTracks val=\"" + player.mQueue.size() + "\"/><CurrentTrack val=\"" + player.mCurrentTrack
				+ "\"/><CurrentTrackURI val=\"" + (track == null ? "" : escape(track.uri())) + "\"/><CurrentTrackDuration val=\""
				+ (track == null ? "" : track.duration()) + "\"/><CurrentTrackMetaData val=\""
				+ (track == null ? "" : escape(DIDL_OPEN + item("Q:0/" + player.mCurrentTrack, "Q:0", track) + "</DIDL-Lite>"))
				+ "\"/><EnqueuedTransportURIMetaData val=\"" + escape(player.mTransportMeta) + "\"/></InstanceID></Event>";
	}

	private static Track current(final Player player) {
		final int index = player.mCurrentTrack - 1;
		return index >= 0 && index < player.mQueue.size() ? player.mQueue.get(index) : null;
	}

	private static String item(final String id, final String parent, final Track track) {
		return "<item id=\"" + id + "\" parentID=\"" + parent + "\" restricted=\"true\"><res protocolInfo=\"http-get:*:audio/mpeg:*\" duration=\""
				+ track.duration() + "\">" + escape(track.uri()) + "</res><upnp:albumArtURI>" + escape(track.albumArt())
				+ "</upnp:albumArtURI><dc:title>" + escape(track.title()) + "</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
				+ "<dc:creator>" + escape(track.creator()) + "</dc:creator><upnp:album>" + escape(track.album()) + "</upnp:album></item>";
	}

	/** The unescaped text of the first element with this tag in the DIDL-Lite, or the fallback. */
	private static String didlValue(final String didl, final String tag, final String fallback) {
		final Matcher matcher = Pattern.compile("<" + tag + "(?:\\s[^>]*)?>([^<]*)</" + tag + ">").matcher(didl);
		return matcher.find() ? unescape(matcher.group(1)) : fallback;
	}

	private static String escape(final String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	private static String unescape(final String value) {
		return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	/** Applies one SOAP action to the player and writes the reply; state changes mark the service's subscribers for a NOTIFY. */
	private synchronized void control(final Player player, final String path, final String action, final Map<String, String> args,
			final Response response) {
		final String service = path.equals(AV_CONTROL) ? "AVTransport" : path.equals(RC_CONTROL) ? "RenderingControl" : "ContentDirectory";
		final Map<String, String> out = new LinkedHashMap<String, String>();
		String changed = path.equals(AV_CONTROL) ? AV_EVENT : RC_EVENT;
		try {
			switch (service + "#" + action) {
				case "AVTransport#Play" -> player.mTransportState = "PLAYING";
				case "AVTransport#Pause" -> player.mTransportState = "PAUSED_PLAYBACK";
				case "AVTransport#Next" -> player.mCurrentTrack = Math.min(player.mCurrentTrack + 1, player.mQueue.size());
				case "AVTransport#Previous" -> player.mCurrentTrack = Math.max(player.mCurrentTrack - 1, Math.min(1, player.mQueue.size()));
				case "AVTransport#SetPlayMode" -> player.mPlayMode = required(args, "NewPlayMode");
				case "AVTransport#SetCrossfadeMode" -> player.mCrossfade = flag(required(args, "CrossfadeMode"));
				case "AVTransport#SetAVTransportURI" -> {
					// Only the URI and its metadata are stored. Playback is not switched to the
					// new source. A x-rincon: URI, which on a real player joins that player's
					// group, leaves the topology as it was.
					player.mTransportUri = required(args, "CurrentURI");
					player.mTransportMeta = args.getOrDefault("CurrentURIMetaData", "");
				}
				case "AVTransport#AddURIToQueue" -> {
					final String uri = required(args, "EnqueuedURI");
					final String meta = args.getOrDefault("EnqueuedURIMetaData", "");
					final Matcher duration = Pattern.compile("duration=\"([^\"]*)\"").matcher(meta);
					// The new track is always appended at the end of the queue, and any requested
					// insert position is ignored. Without metadata the title falls back to the
					// URI, and the duration to 0:03:00.
					player.mQueue.add(new Track(uri, didlValue(meta, "dc:title", uri), didlValue(meta, "dc:creator", ""), didlValue(meta,
							"upnp:album", ""), duration.find() ? duration.group(1) : "0:03:00", didlValue(meta, "upnp:albumArtURI", null)));
					player.mCurrentTrack = Math.max(player.mCurrentTrack, 1);
					out.put("FirstTrackNumberEnqueued", String.valueOf(player.mQueue.size()));
					out.put("NumTracksAdded", "1");
					out.put("NewQueueLength", String.valueOf(player.mQueue.size()));
				}
				case "AVTransport#RemoveTrackFromQueue" -> {
					final String objectId = required(args, "ObjectID");
					if (!objectId.startsWith("Q:0/")) {
						throw new IllegalArgumentException("No such object " + objectId);
					}
					final int number = Integer.parseInt(objectId.substring(4));
					player.mQueue.remove(number - 1);
					if (number < player.mCurrentTrack || player.mCurrentTrack > player.mQueue.size()) {
						player.mCurrentTrack--;
					}
				}
				case "AVTransport#GetPositionInfo" -> {
					final Track track = current(player);
					out.put("Track", String.valueOf(track == null ? 0 : player.mCurrentTrack));
					out.put("TrackDuration", track == null ? "0:00:00" : track.duration());
					out.put("TrackMetaData", track == null ? "" : DIDL_OPEN + item("Q:0/" + player.mCurrentTrack, "Q:0", track) + "</DIDL-Lite>");
					out.put("TrackURI", track == null ? "" : track.uri());
					// The position never moves. RelTime stays 0:00:00 even while PLAYING, and
					// nothing here advances to the next track by itself.
					out.put("RelTime", "0:00:00");
					out.put("AbsTime", "NOT_IMPLEMENTED");
					out.put("RelCount", "2147483647");
					out.put("AbsCount", "2147483647");
					changed = null;
				}
				case "AVTransport#BecomeCoordinatorOfStandaloneGroup" -> {
					// The members it coordinated stay together under the first of them.
					String successor = null;
					for (final Player member : mPlayers.values()) {
						if (member != player && member.mCoordinator.equals(player.mAdress)) {
							successor = successor == null ? member.mAdress : successor;
							member.mCoordinator = successor;
						}
					}
					player.mCoordinator = player.mAdress;
					mPlayers.values().forEach(any -> notifyService(response, any, TOPOLOGY_EVENT));
					changed = null;
				}
				// InstanceID and Channel are ignored, so every volume or mute change acts on the
				// one Master value. The LF and RF values in the event are fixed at 100.
				case "RenderingControl#SetVolume" -> player.mVolume = Math.max(0, Math.min(100, Integer.parseInt(required(args, "DesiredVolume"))));
				case "RenderingControl#SetRelativeVolume" -> {
					player.mVolume = Math.max(0, Math.min(100, player.mVolume + Integer.parseInt(required(args, "Adjustment"))));
					out.put("NewVolume", String.valueOf(player.mVolume));
				}
				case "RenderingControl#SetMute" -> player.mMute = flag(required(args, "DesiredMute"));
				case "ContentDirectory#Browse" -> {
					// Browse ignores BrowseFlag, Filter, StartingIndex and RequestedCount and
					// always returns every child at once. UpdateID stays 1 however often the queue
					// changes. Any object other than Q:0 or FV:2 gives fault 402, not the
					// ContentDirectory "no such object" error.
					browse(player, required(args, "ObjectID"), out);
					changed = null;
				}
				default -> {
					// Unknown actions give UPnP error 401 (Invalid Action), as real devices do.
					// The fault has no errorDescription.
					fault(response, 401);
					return;
				}
			}
		} catch (final IllegalArgumentException | IndexOutOfBoundsException e) {
			fault(response, 402);
			return;
		}
		final StringBuilder xml = new StringBuilder(ENVELOPE_OPEN + "<u:" + action + "Response xmlns:u=\"urn:schemas-upnp-org:service:" + service
				+ ":1\">");
		out.forEach((name, value) -> xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>'));
		response.mBody = xml.append("</u:").append(action).append("Response></s:Body></s:Envelope>").toString().getBytes(StandardCharsets.UTF_8);
		if (changed != null) {
			notifyService(response, player, changed);
		}
	}

	private static String required(final Map<String, String> args, final String name) {
		return Optional.ofNullable(args.get(name)).orElseThrow(() -> new IllegalArgumentException("Missing " + name));
	}

	private static int flag(final String value) {
		return value.equals("1") || value.equalsIgnoreCase("true") ? 1 : 0;
	}

	/** Browse of the queue (Q:0) or of the two favourites (FV:2), as DIDL-Lite items. */
	private static void browse(final Player player, final String objectId, final Map<String, String> out) {
		final List<Track> tracks = new ArrayList<Track>();
		if (objectId.equals("Q:0")) {
			tracks.addAll(player.mQueue);
		} else if (objectId.equals("FV:2")) {
			tracks.add(new Track("x-file-cifs://127.0.0.1/music/favourite-song.mp3", "Favourite Song", "The Testers", "Best Of", "0:03:33", null));
			tracks.add(new Track("x-file-cifs://127.0.0.1/music/sunday-tune.mp3", "Sunday Tune", "Stub Orchestra", "Weekend", "0:04:10", null));
		} else {
			throw new IllegalArgumentException(objectId);
		}
		final StringBuilder didl = new StringBuilder(DIDL_OPEN);
		for (int i = 0; i < tracks.size(); i++) {
			didl.append(item(objectId + "/" + (i + 1), objectId, tracks.get(i)));
		}
		out.put("Result", didl.append("</DIDL-Lite>").toString());
		out.put("NumberReturned", String.valueOf(tracks.size()));
		out.put("TotalMatches", String.valueOf(tracks.size()));
		out.put("UpdateID", "1");
	}

	private static void fault(final Response response, final int code) {
		response.mStatus = 500;
		response.mBody = (ENVELOPE_OPEN + "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
				+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode></UPnPError></detail></s:Fault>"
				+ "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
	}
}
