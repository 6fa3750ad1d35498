/*
 * Browses the direct children of object "FV:2" from index 0, asking for title, resource, creator,
 * artist, album and album art fields. It builds its own list, so no InstanceID is sent.
 */
package se.zalravia.sonos.api.action;

import java.util.ArrayList;
import java.util.List;

public class GetFavouritesAction extends ContentDirectoryAction {

	public GetFavouritesAction(String adress) {
		super(adress);
	}

	@Override
	public String getAction() {
		return "Browse";
	}

	@Override
	public List<Argument> getArguments() {
		List<Argument> args = new ArrayList<Argument>();
		args.add(new Argument("ObjectID", "FV:2"));
		args.add(new Argument("BrowseFlag", "BrowseDirectChildren"));
		args.add(new Argument("Filter", "dc:title,res,dc:creator,upnp:artist,upnp:album,upnp:albumArtURI"));
		args.add(new Argument("StartingIndex", "0"));
		args.add(new Argument("RequestedCount", "0"));
		args.add(new Argument("SortCriteria", " "));
		return args;
	}

}
