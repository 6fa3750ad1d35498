/*
 * Builds SetPlayMode requests; the mode string is not checked here and is appended as NewPlayMode
 * after the base class's arguments.
 */
package se.zalravia.sonos.api.action;

import java.util.List;

/**
 * Sets the play mode, sent as given.
 */
public class SetPlayModeAction extends AVTransportAction {

	private String mMode;

	public SetPlayModeAction(String adress, String mode) {
		super(adress);
		mMode = mode;
	}

	@Override
	public String getAction() {
		return "SetPlayMode";
	}

	@Override
	public List<Argument> getArguments() {
		List<Argument> args = super.getArguments();
		args.add(new Argument("NewPlayMode", mMode));
		return args;
	}

}
