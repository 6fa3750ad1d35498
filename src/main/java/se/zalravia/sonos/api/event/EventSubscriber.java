package se.zalravia.sonos.api.event;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Sends UPnP SUBSCRIBE requests to port 1400 of a player.
 */
public class EventSubscriber {

	private static final int	TIMEOUT	= 10 * 1000;

	/**
	 * The HTTP method UPnP uses to subscribe to and renew events.
	 */
	private static final class HttpSubscribe extends HttpRequestBase {
		@Override
		public String getMethod() {
			return "SUBSCRIBE";
		}
	}

	/**
	 * Subscribes to the request's events, or renews the subscription sid.
	 * 
	 * @param request
	 *            the player, event path, callback and timeout
	 * @param sid
	 *            null for a new subscription, otherwise the SID of the subscription to renew
	 * @return the SID of the player's reply
	 * @throws IOException
	 *             if the player can't be reached or answers other than 200
	 */
	public String subscribe(final SubscriptionRequest request, final String sid) throws IOException {
		final HttpSubscribe subscribe = new HttpSubscribe();
		try {
			subscribe.setURI(new URI("http://" + request.getTargetAdress() + ":1400" + request.getEventUrl()));
		} catch (final URISyntaxException e) {
			throw new IOException(e);
		}
		if (sid == null) {
			subscribe.setHeader("CALLBACK", "<http://" + request.getCallbackAdress() + ":" + request.getCallbackPort() + "/>");
			subscribe.setHeader("NT", "upnp:event");
		} else {
			subscribe.setHeader("SID", sid);
		}
		subscribe.setHeader("TIMEOUT", "Second-" + request.getTimeout());

		final HttpClient httpClient = new DefaultHttpClient();
		final HttpParams httpParameters = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
		try {
			final HttpResponse response = httpClient.execute(subscribe);
			final int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				throw new IOException("SUBSCRIBE " + subscribe.getURI() + " answered " + status);
			}
			final Header header = response.getFirstHeader("SID");
			if (header == null) {
				throw new IOException("SUBSCRIBE " + subscribe.getURI() + " answered without SID");
			}
			return header.getValue();
		} finally {
			// Closes the connection; the reply carries no body worth reading.
			httpClient.getConnectionManager().shutdown();
		}
	}

}
