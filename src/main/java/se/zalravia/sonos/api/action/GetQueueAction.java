/*
 * Browses the direct children of object "Q:0" from index 0, with single-space filter and sort
 * criteria. RemoveTrackFromQueueAction addresses entries of this object as "Q:0/" plus the
 * position.
 */
package se.zalravia.sonos.api.action;

import java.util.ArrayList;
import java.util.List;

public class GetQueueAction extends ContentDirectoryAction {

	public GetQueueAction(String adress) {
		super(adress);
	}

	@Override
	public String getAction() {
		return "Browse";
	}

	@Override
	public List<Argument> getArguments() {
		List<Argument> args = new ArrayList<Argument>();
		args.add(new Argument("ObjectID", "Q:0"));
		args.add(new Argument("BrowseFlag", "BrowseDirectChildren"));
		args.add(new Argument("Filter", " "));
		args.add(new Argument("StartingIndex", "0"));
		args.add(new Argument("RequestedCount", "0"));
		args.add(new Argument("SortCriteria", " "));
		return args;
	}

}
