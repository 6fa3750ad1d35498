package se.zalravia.sonos.api.ssdp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

/**
 * Represents metadata describing a Sonos player, parsed from an SSDP reply.
 */
public class SonosPlayer {
	private static final String		LOCATION_FIELD	= "LOCATION";

	/** Header fields of the SSDP reply, keyed by field name. */
	final private Map<String, String>	metaData;

	public SonosPlayer(final String ssdpResponse) {
		this.metaData = initMetaData(ssdpResponse);
	}

	private Map<String, String> initMetaData(final String ssdpResponse) {
		final BufferedReader reader = new BufferedReader(new StringReader(ssdpResponse));
		// Keys are case-sensitive, so a reply header spelled "Location" is not found by
		// getLocationURL.
		final Map<String, String> fieldMap = new TreeMap<String, String>();

		try {
			while (true) {
				final String line = reader.readLine();
				if (line == null) {
					break;
				}
				// Splits at the first colon, so values such as URLs keep their own colons.
				final int separator = line.indexOf(':');
				if (separator < 0 || separator >= line.length()) {
					/* Line without a field separator is skipped */
				} else {
					final String fieldName = line.substring(0, separator);

					final String valueString = line.substring(separator + 1).trim();
					// A repeated field keeps its last value.
					fieldMap.put(fieldName, valueString);
				}

			}
		} catch (final IOException err) {
			throw new IllegalArgumentException("Failed to parse" + ssdpResponse, err);
		}

		return fieldMap;
	}

	public String getField(final String name) {
		return metaData.get(name);
	}

	/** @return the value of the LOCATION field of the reply */
	public String getLocationURL() {
		return getField(LOCATION_FIELD);
	}

	/** @return the host of the location URL, or null if it is missing or malformed. */
	public String getAdress() {
		String address = null;
		final String locationUrlString = getLocationURL();
		if (locationUrlString != null) {
			try {
				final URL locationURL = new URL(locationUrlString);
				address = locationURL.getHost();
			} catch (final MalformedURLException err) {
			}
		}
		return address;
	}

}
