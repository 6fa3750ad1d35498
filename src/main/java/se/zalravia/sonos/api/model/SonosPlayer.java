/*
 * Mutable holder for one player's row, filled field by field in PlayerLoader.loadPlayer.
 */
package se.zalravia.sonos.api.model;

public class SonosPlayer {

	public String			uuid;
	public String			ssid;
	public String			transport;
	public int				icon;
	public String			playMode;
	public Rendering		rendering;
	public Topology			topology;
	public Track			track;
	public int				currentTrackNr;
	public int				queueSize;
}
