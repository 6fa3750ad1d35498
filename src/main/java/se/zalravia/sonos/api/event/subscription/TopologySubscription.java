/*
 * Subscription request for zone group topology events; only the event path differs from the other
 * subscription classes.
 */
package se.zalravia.sonos.api.event.subscription;

public class TopologySubscription extends AbstractSubscription {

	public TopologySubscription(final String callbackAdress, final int callbackPort, final String targetAdress) {
		super(callbackAdress, callbackPort, targetAdress);
	}

	@Override
	public final String getEventUrl() {
		return "/ZoneGroupTopology/Event";
	}

}
