/*
 * Sends Pause with only the inherited InstanceID argument.
 */
package se.zalravia.sonos.api.action;

public final class PauseAction extends AVTransportAction {

	public PauseAction(String adress) {
		super(adress);
	}

	@Override
	public String getAction() {
		return "Pause";
	}

}
