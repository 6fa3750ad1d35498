/*
 * Builds SetVolume requests carrying an absolute level, in argument order InstanceID 0, Channel
 * Master, DesiredVolume.
 */
package se.zalravia.sonos.api.action;

import java.util.List;

/**
 * Sets the Master volume.
 */
public class SetVolumeAction extends RenderingControlAction {

	private int mVolume;

	public SetVolumeAction(String adress, int volume) {
		super(adress);
		mVolume = volume;
	}

	@Override
	public String getAction() {
		return "SetVolume";
	}

	@Override
	public List<Argument> getArguments() {
		List<Argument> args = super.getArguments();
		args.add(new Argument("Channel", "Master"));
		// The int is sent unclamped, so 30 becomes the text 30.
		args.add(new Argument("DesiredVolume", String.valueOf(mVolume)));
		return args;
	}

}
