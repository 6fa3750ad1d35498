/*
 * Sends BecomeCoordinatorOfStandaloneGroup with only the inherited InstanceID argument.
 */
package se.zalravia.sonos.api.action;

public class BecomeCoordinatorAction extends AVTransportAction {

	public BecomeCoordinatorAction(String adress) {
		super(adress);
	}

	@Override
	public String getAction() {
		return "BecomeCoordinatorOfStandaloneGroup";
	}

}
