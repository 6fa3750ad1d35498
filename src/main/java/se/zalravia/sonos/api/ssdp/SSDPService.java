/*
 * Sends SSDP requests and collects datagram replies over UDP. sendAndRecive sends from an
 * ephemeral-port socket and then listens on that same socket for replies until the timeout or the
 * max count is reached. recive only listens, on a socket bound to the given local port. send fires
 * a single request on a short-lived socket. Each socket is opened per call and closed before the
 * method returns.
 */
package se.zalravia.sonos.api.ssdp;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class SSDPService {

	public static int	NO_MAX			= -1;
	public static int	NO_TIMEOUT		= -1;

	public static int	SIZE_512		= 512;

	/**
	 * Binds to the given local port, so that port is used both for binding and as the packet port
	 * in the inner loop.
	 */
	public ArrayList<SSDPResult> recive(final String target, final int port, final int max, final int size, final int timeout) throws IOException {
		final DatagramSocket socket = getSocket(timeout, port);
		try {
			return recive(socket, target, port, max, size);
		} finally {
			socket.close();
		}

	}

	public void send(final SSDPRequest request, final String ssdpAddress, final int ssdpPort) throws IOException {
		final DatagramPacket sendPackge = getPackage(request, ssdpAddress, ssdpPort);

		// The socket is bound to an ephemeral port and closed right after sending, so replies to
		// this request are not read.
		send(sendPackge, getSocket(100), true);
	}

	public ArrayList<SSDPResult> sendAndRecive(	final SSDPRequest request, final String target, final int port, final int max,
												final int size, final int timeout) throws IOException {
		// Checked before any socket is opened, so bad arguments cannot leave a socket behind.
		if (request == null || target == null || port < 0) {
			throw new IllegalArgumentException("Invalid value");
		}
		final DatagramPacket sendPackage = getPackage(request, target, port);
		final DatagramSocket socket = getSocket(timeout);

		try {
			// The false flag keeps the socket open, because the replies arrive on the port it sent
			// from.
			send(sendPackage, socket, false);
			return recive(socket, target, port, max, size);
		} finally {
			socket.close();
		}
	}

	/**
	 * Standard SSDP multicast group and port; SSDPRequest writes the same pair into its HOST
	 * header.
	 */
	public static String	SDDP_ADDRESS	= "239.255.255.250";
	public static int		SDDP_PORT		= 1900;

	private DatagramPacket getPackage(final SSDPRequest ssdp, final String target, final int port) throws UnknownHostException {
		final byte[] data = ssdp.getRequest();
		final InetAddress group = InetAddress.getByName(target);
		return new DatagramPacket(data, data.length, group, port);
	}

	private DatagramSocket getSocket(final int timeout) throws SocketException {
		return getSocket(timeout, 0);
	}

	private DatagramSocket getSocket(final int timeout, final int port) throws SocketException {
		final DatagramSocket socket = new DatagramSocket(port);
		// A timeout of zero or less, such as NO_TIMEOUT, leaves the socket blocking with no limit,
		// so receiving only stops when max is reached.
		if (timeout > 0) {
			socket.setSoTimeout(timeout);
		}
		socket.setReuseAddress(true);
		return socket;
	}

	private ArrayList<SSDPResult> recive(	final DatagramSocket socket, final String target, final int port, final int max, final int size)
																																		throws IOException {
		final ArrayList<SSDPResult> result = new ArrayList<SSDPResult>();
		int count = 0;
		InetAddress group = null;

		if (target != null) {
			group = InetAddress.getByName(target);
		}

		while (true) {
			// A new buffer is needed for each packet because SSDPResult keeps the array; it holds
			// the full size bytes, not only the received length.
			final byte[] data = new byte[size];
			final DatagramPacket incoming = new DatagramPacket(data, data.length, group, port);
			try {
				socket.receive(incoming);
			} catch (final InterruptedIOException e) {
				return result;
			}
			result.add(new SSDPResult(incoming.getData(), incoming.getAddress().getHostAddress(), incoming.getPort()));
			count++;
			// With NO_MAX the loop only ends on timeout. With max 3, it stops right after the
			// third packet without waiting for the timeout.
			if (max != NO_MAX && count >= max) {
				break;
			}
		}
		return result;
	}

	private void send(final DatagramPacket data, final DatagramSocket socket, final boolean close) throws IOException {
		try {
			socket.send(data);
		} finally {
			// Closes the socket only when asked, so the caller can keep it open to receive
			// replies.
			if (close) {
				socket.close();
			}
		}
	}
}
