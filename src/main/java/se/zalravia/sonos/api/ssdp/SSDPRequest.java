/*
 * Builds the bytes of an SSDP M-SEARCH discovery message. The search target type chooses the ST
 * header line, and the value fills it in for the UUID and URN types.
 */
package se.zalravia.sonos.api.ssdp;

public class SSDPRequest {
	public static final int	UPNP_ROOTDEVICE	= 0;
	public static final int	UUID			= 1;
	public static final int	SCHEME			= 2;

	private final String	CRLF			= "\r\n";

	private final int		mType;
	private final String	mValue;

	public SSDPRequest(final int type, final String value) {
		// The root-device search needs no value, so null is accepted only for that type.
		if (type != UPNP_ROOTDEVICE && value == null) {
			throw new IllegalArgumentException("Value can't be null");
		}
		mType = type;
		mValue = value;
	}

	public int getType() {
		return mType;
	}

	public String getValue() {
		return mValue;
	}

	public byte[] getRequest() {
		String request = "M-SEARCH * HTTP/1.1" + CRLF + "HOST: 239.255.255.250:1900" + CRLF + "MAN: \"ssdp:discover\"" + CRLF
				+ "MX: 2" + CRLF;

		// A type outside the three constants adds no ST line; the message then ends with the MX
		// header followed by a blank line.
		switch (mType) {
			case UPNP_ROOTDEVICE:
				request += "ST: upnp:rootdevice";
				break;

			case UUID:
				request += "ST: uuid:" + mValue;
				break;

			case SCHEME:
				request += "ST: urn:" + mValue;
				break;
		}
		request += CRLF;
		// getBytes without an argument uses the platform default charset, and the message is plain
		// ASCII.
		return request.getBytes();
	}

}
