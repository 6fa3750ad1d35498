/*
 * Builds SetRelativeVolume requests whose arguments go InstanceID 0 from the base, then Channel
 * Master, then the signed step as text.
 */
package se.zalravia.sonos.api.action;

import java.util.List;

/**
 * Steps the Master volume by the adjustment, negative to lower it.
 */
public class SetRelativeVolumeAction extends RenderingControlAction {

	private int mAdjustment;

	public SetRelativeVolumeAction(String adress, int adjustment) {
		super(adress);
		mAdjustment = adjustment;
	}

	@Override
	public String getAction() {
		return "SetRelativeVolume";
	}

	@Override
	public List<Argument> getArguments() {
		List<Argument> args = super.getArguments();
		args.add(new Argument("Channel", "Master"));
		// An adjustment of -5 is sent as the text -5; no range check is made here.
		args.add(new Argument("Adjustment", String.valueOf(mAdjustment)));
		return args;
	}

}
