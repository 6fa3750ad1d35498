/*
 * Sends Next with only the inherited InstanceID argument.
 */
package se.zalravia.sonos.api.action;

public class NextAction extends AVTransportAction {

	public NextAction(String adress) {
		super(adress);
	}

	@Override
	public String getAction() {
		return "Next";
	}

}
