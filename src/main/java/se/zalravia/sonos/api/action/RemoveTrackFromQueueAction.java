package se.zalravia.sonos.api.action;

import java.util.List;

public class RemoveTrackFromQueueAction extends AVTransportAction {

	private int mPosition;

	public RemoveTrackFromQueueAction(String adress, int position) {
		super(adress);
		mPosition = position;
	}

	@Override
	public String getAction() {
		return "RemoveTrackFromQueue";
	}

	@Override
	public List<Argument> getArguments() {
		List<Argument> arguments = super.getArguments();
		// The object id is the queue id plus the position, for example position 3 gives "Q:0/3".
		// UpdateID is always 0.
		arguments.add(new Argument("ObjectID", "Q:0/" + mPosition));
		arguments.add(new Argument("UpdateID", "0"));
		return arguments;
	}

}
