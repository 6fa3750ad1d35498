package se.zalravia.sonos.widget;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored settings of one widget, kept in SharedPreferences of its own. Writes are committed
 * at once, since the widget is often redrawn from them right after.
 */
public class WidgetConfiguration {

	private final SharedPreferences mPreferences;

	private WidgetConfiguration(SharedPreferences preferences) {
		mPreferences = preferences;
	}

	public static WidgetConfiguration obtainConfig(Context context, int appWidgetId) {
		return new WidgetConfiguration(context.getSharedPreferences(
				WidgetConfiguration.class.getName() + "_" + appWidgetId, Context.MODE_PRIVATE));
	}

	/**
	 * False while unset.
	 */
	public boolean getBoolean(String key) {
		return mPreferences.getBoolean(key, false);
	}

	/**
	 * Stores the opposite of the current value.
	 */
	public void flipBoolean(String key) {
		mPreferences.edit().putBoolean(key, !getBoolean(key)).commit();
	}

	/**
	 * -1 while unset.
	 */
	public int getInt(String key) {
		return mPreferences.getInt(key, -1);
	}

	public void setInt(String key, int value) {
		mPreferences.edit().putInt(key, value).commit();
	}

}
