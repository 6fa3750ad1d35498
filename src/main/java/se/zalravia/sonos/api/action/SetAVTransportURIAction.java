/*
 * Builds SetAVTransportURI requests that point the transport at the queue named by the player id,
 * appending two arguments after the base ones.
 */
package se.zalravia.sonos.api.action;

import java.util.List;

/**
 * Points the player's transport back at its own queue, with empty metadata.
 */
public class SetAVTransportURIAction extends AVTransportAction {

	private String mPlayerId;

	public SetAVTransportURIAction(String adress, String playerId) {
		super(adress);
		mPlayerId = playerId;
	}

	@Override
	public String getAction() {
		return "SetAVTransportURI";
	}

	@Override
	public List<Argument> getArguments() {
		List<Argument> args = super.getArguments();
		// A player id of abc gives x-rincon-queue:abc#0.
		args.add(new Argument("CurrentURI", "x-rincon-queue:" + mPlayerId + "#0"));
		args.add(new Argument("CurrentURIMetaData", ""));
		return args;
	}

}
