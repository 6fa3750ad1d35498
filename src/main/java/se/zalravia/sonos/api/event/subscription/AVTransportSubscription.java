/*
 * Subscription request for a player's AVTransport events, reusing the shared callback and target
 * fields and adding the fixed event path.
 */
package se.zalravia.sonos.api.event.subscription;

public class AVTransportSubscription extends AbstractSubscription {

	public AVTransportSubscription(final String callbackAdress, final int callbackPort, final String targetAdress) {
		super(callbackAdress, callbackPort, targetAdress);
	}

	@Override
	public final String getEventUrl() {
		return "/MediaRenderer/AVTransport/Event";
	}

}
