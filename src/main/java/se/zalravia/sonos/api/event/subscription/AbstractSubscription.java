/*
 * Base for event subscription requests that stores callback address, callback port and target
 * address; subclasses supply only the event path through getEventUrl.
 */
package se.zalravia.sonos.api.event.subscription;

import se.zalravia.sonos.api.event.SubscriptionRequest;

public abstract class AbstractSubscription implements SubscriptionRequest {

	final String	callbackAdress;
	final int		callbackPort;
	final String	targetAdress;

	protected AbstractSubscription(final String callbackAdress, final int callbackPort, final String targetAdress) {
		this.callbackAdress = callbackAdress;
		this.callbackPort = callbackPort;
		this.targetAdress = targetAdress;
	}

	@Override
	public String getCallbackAdress() {
		return callbackAdress;
	}

	@Override
	public int getCallbackPort() {
		return callbackPort;
	}

	@Override
	public String getTargetAdress() {
		return targetAdress;
	}

	/**
	 * Final, so every subscription kind requests the same timeout of 300.
	 */
	@Override
	public final int getTimeout() {
		return 300;
	}

}
