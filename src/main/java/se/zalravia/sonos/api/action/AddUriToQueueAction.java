/*
 * Adds a URI and its metadata to the queue through AVTransport AddURIToQueue. The arguments come
 * after InstanceID in the order added, with fixed zeros for the first track number and
 * enqueue-as-next.
 */
package se.zalravia.sonos.api.action;

import java.util.List;

public class AddUriToQueueAction extends AVTransportAction {

	private String mMeta;
	private String mUri;

	public AddUriToQueueAction(String adress, String uri, String meta) {
		super(adress);
		mUri = uri;
		mMeta = meta;
	}

	@Override
	public String getAction() {
		return "AddURIToQueue";
	}

	@Override
	public List<Argument> getArguments() {
		List<Argument> args = super.getArguments();
		args.add(new Argument("EnqueuedURI", mUri));
		args.add(new Argument("EnqueuedURIMetaData", mMeta));
		args.add(new Argument("DesiredFirstTrackNumberEnqueued", "0"));
		args.add(new Argument("EnqueueAsNext", "0"));
		return args;
	}

}
