package se.zalravia.sonos.api.event;

/**
 * What a UPnP event subscription needs: where the events are sent, which player sends them, for how
 * long, and the player's event path.
 */
public interface SubscriptionRequest {

	String getCallbackAdress();

	int getCallbackPort();

	String getTargetAdress();

	/**
	 * @return the requested subscription time in seconds
	 */
	int getTimeout();

	String getEventUrl();

}
