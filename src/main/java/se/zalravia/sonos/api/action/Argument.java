package se.zalravia.sonos.api.action;

/**
 * One named argument of an action. Actions list their arguments in the order the request sends
 * them.
 */
public class Argument {

	private final String mName;
	private final String mValue;

	public Argument(String name, String value) {
		mName = name;
		mValue = value;
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}

}
