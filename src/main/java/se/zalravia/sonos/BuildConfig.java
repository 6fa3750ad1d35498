package se.zalravia.sonos;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
