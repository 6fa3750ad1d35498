package se.zalravia.sonos.api.action;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for RenderingControl actions. All share one service type and control path, and every
 * argument list starts with InstanceID 0.
 */
public abstract class RenderingControlAction implements Action {

	private final String mAdress;

	public RenderingControlAction(String adress) {
		mAdress = adress;
	}

	@Override
	public final String getAdress() {
		return mAdress;
	}

	@Override
	public final String getServiceType() {
		return "urn:schemas-upnp-org:service:RenderingControl:1";
	}

	@Override
	public final String getControlUrl() {
		return "/MediaRenderer/RenderingControl/Control";
	}

	/**
	 * Returns a new list on each call so subclasses can append after InstanceID.
	 */
	@Override
	public List<Argument> getArguments() {
		List<Argument> args = new ArrayList<Argument>();
		args.add(new Argument("InstanceID", "0"));
		return args;
	}

}
