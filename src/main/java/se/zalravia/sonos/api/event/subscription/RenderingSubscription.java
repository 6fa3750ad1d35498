/*
 * Subscription request for a player's RenderingControl events; only the event path differs from
 * the other subscription classes.
 */
package se.zalravia.sonos.api.event.subscription;

public class RenderingSubscription extends AbstractSubscription {

	public RenderingSubscription(final String callbackAdress, final int callbackPort, final String targetAdress) {
		super(callbackAdress, callbackPort, targetAdress);
	}

	@Override
	public final String getEventUrl() {
		return "/MediaRenderer/RenderingControl/Event";
	}

}
