/*
 * Builds SetCrossfadeMode requests: the flag fixed at construction is sent as CrossfadeMode after
 * the base class's arguments, so every getArguments call yields the same value.
 */
package se.zalravia.sonos.api.action;

import java.util.List;

/**
 * Turns crossfade on (1) or off (0).
 */
public class SetCrossfadeAction extends AVTransportAction {

	private boolean mCrossfade;

	public SetCrossfadeAction(String adress, boolean crossfade) {
		super(adress);
		mCrossfade = crossfade;
	}

	@Override
	public String getAction() {
		return "SetCrossfadeMode";
	}

	@Override
	public List<Argument> getArguments() {
		List<Argument> args = super.getArguments();
		args.add(new Argument("CrossfadeMode", mCrossfade ? "1" : "0"));
		return args;
	}

}
