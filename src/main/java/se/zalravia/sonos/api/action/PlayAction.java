/*
 * Sends Play, adding Speed "1" after the inherited InstanceID in the argument list.
 */
package se.zalravia.sonos.api.action;

import java.util.List;

public final class PlayAction extends AVTransportAction {

	public PlayAction(String adress) {
		super(adress);
	}

	@Override
	public String getAction() {
		return "Play";
	}

	@Override
	public List<Argument> getArguments() {
		List<Argument> args = super.getArguments();
		args.add(new Argument("Speed", "1"));
		return args;
	}

}
