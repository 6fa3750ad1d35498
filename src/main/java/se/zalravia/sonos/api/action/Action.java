/*
 * Describes one SOAP call, read by ActionService.execute and ActionTask.buildPost to build the
 * POST.
 */
package se.zalravia.sonos.api.action;

import java.util.List;

public interface Action {

	public String getAdress();

	public String getServiceType();

	public String getControlUrl();

	public String getAction();

	public List<Argument> getArguments();
}
