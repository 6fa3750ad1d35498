/*
 * Immutable creator, title, URI and album art values of the current track; any of them can be null
 * when the metadata lacks that tag.
 */
package se.zalravia.sonos.api.model;

public class Track {

	private final String	mCreator;
	private final String	mTitle;
	private final String	mUri;
	private final String	mAlbumArt;

	public Track(final String creator, final String title, final String uri, final String album) {
		mCreator = creator;
		mTitle = title;
		mUri = uri;
		mAlbumArt = album;
	}

	public String getCreator() {
		return mCreator;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getUri() {
		return mUri;
	}

	public String getAlbumArt() {
		return mAlbumArt;
	}

}
