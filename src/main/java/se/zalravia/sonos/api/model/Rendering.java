/*
 * Immutable volume, mute and crossfade settings of a player, built by PlayerLoader from integer
 * database columns.
 */
package se.zalravia.sonos.api.model;

public class Rendering {

	private final int		mVolume;
	private final boolean	mIsMuted;
	private final boolean	mIsCrossfade;

	public Rendering(final int volume, final boolean isMuted, final boolean isCrossfade) {
		mVolume = volume;
		mIsMuted = isMuted;
		mIsCrossfade = isCrossfade;
	}

	public int getVolume() {
		return mVolume;
	}

	public boolean isMuted() {
		return mIsMuted;
	}

	public boolean isCrossfade() {
		return mIsCrossfade;
	}
}
