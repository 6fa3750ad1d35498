/*
 * Sends Previous with only the inherited InstanceID argument.
 */
package se.zalravia.sonos.api.action;

public final class PreviousAction extends AVTransportAction {

	public PreviousAction(String adress) {
		super(adress);
	}

	@Override
	public String getAction() {
		return "Previous";
	}

}
