/*
 * Immutable address, name and coordinator values of a player, taken unchanged from database
 * columns by PlayerLoader.
 */
package se.zalravia.sonos.api.model;

public class Topology {

	private final String	mAdress;
	private final String	mName;
	private final String	mCoordinator;

	public Topology(final String adress, final String name, final String coordinator) {
		mAdress = adress;
		mName = name;
		mCoordinator = coordinator;
	}

	public String getAdress() {
		return mAdress;
	}

	public String getName() {
		return mName;
	}

	public String getCoordinator() {
		return mCoordinator;
	}

}
