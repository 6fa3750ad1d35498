/*
 * One received SSDP datagram with its sender's address and port; the data-only constructor leaves
 * the address null and the port 0.
 */
package se.zalravia.sonos.api.ssdp;

public class SSDPResult {

	private String		mAdress;
	private int			mPort;

	private final byte[]	mData;

	public SSDPResult(final byte[] data) {
		mData = data;
	}

	public SSDPResult(final byte[] data, final String adress, final int port) {
		mData = data;
		mAdress = adress;
		mPort = port;
	}

	public String getAdress() {
		return mAdress;
	}

	public int getPort() {
		return mPort;
	}

	public byte[] getData() {
		return mData;
	}

}
