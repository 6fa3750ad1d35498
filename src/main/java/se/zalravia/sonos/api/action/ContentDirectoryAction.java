/*
 * Base for ContentDirectory actions: it fixes the address and, unlike the AVTransport base, leaves
 * service type and control path overridable; subclasses supply the action name and the full
 * argument list.
 */
package se.zalravia.sonos.api.action;

public abstract class ContentDirectoryAction implements Action {

	private final String mAdress;

	public ContentDirectoryAction(String adress) {
		mAdress = adress;
	}

	@Override
	public final String getAdress() {
		return mAdress;
	}

	@Override
	public String getServiceType() {
		return "urn:schemas-upnp-org:service:ContentDirectory:1";
	}

	@Override
	public String getControlUrl() {
		return "/MediaServer/ContentDirectory/Control";
	}

}
