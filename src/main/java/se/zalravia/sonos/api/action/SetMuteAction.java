/*
 * Builds SetMute requests; getArguments appends Channel and then DesiredMute after InstanceID 0,
 * and because the base returns a fresh list on each call, repeated calls never pile up arguments.
 */
package se.zalravia.sonos.api.action;

import java.util.List;

/**
 * Mutes (1) or unmutes (0) the Master channel.
 */
public class SetMuteAction extends RenderingControlAction {

	private boolean mMute;

	public SetMuteAction(String adress, boolean mute) {
		super(adress);
		mMute = mute;
	}

	@Override
	public String getAction() {
		return "SetMute";
	}

	@Override
	public List<Argument> getArguments() {
		List<Argument> args = super.getArguments();
		args.add(new Argument("Channel", "Master"));
		args.add(new Argument("DesiredMute", mMute ? "1" : "0"));
		return args;
	}

}
