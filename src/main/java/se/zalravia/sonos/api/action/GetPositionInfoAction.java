/*
 * Requests GetPositionInfo, sending only the inherited InstanceID argument.
 */
package se.zalravia.sonos.api.action;

public class GetPositionInfoAction extends AVTransportAction {

	public GetPositionInfoAction(String adress) {
		super(adress);
	}

	@Override
	public String getAction() {
		return "GetPositionInfo";
	}

}
