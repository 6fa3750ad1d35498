/*
 * Settings screen that wraps the preference list in a custom layout with a close view and a help
 * entry. The overridden setContentView puts any layout inside the contentPanel of
 * activity_launcher. The home view in that wrapper finishes the activity, and the pref_help
 * preference opens a help dialog.
 */
package se.zalravia.sonos.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;

import se.zalravia.sonos.R;

public class LauncherActivity extends PreferenceActivity {

	private View mHomeClose;
	private final View.OnClickListener mHomeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	private Preference.OnPreferenceClickListener mHelpClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			onDisplayHelp();
			return true;
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// R.id.home belongs to the wrapper layout, so this lookup depends on super.onCreate having
		// set the content view through the override below.
		mHomeClose = findViewById(R.id.home);
		mHomeClose.setOnClickListener(mHomeClickListener);

		addPreferencesFromResource(R.xml.preferences);

		findPreference("pref_help").setOnPreferenceClickListener(
				mHelpClickListener);
	}

	@Override
	public void setContentView(int layoutResID) {
		View v = View.inflate(this, R.layout.activity_launcher, null);
		ViewGroup group = (ViewGroup) v.findViewById(R.id.contentPanel);
		View.inflate(this, layoutResID, group);
		super.setContentView(v);
	}

	public void onDisplayHelp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_help);
		// The help message is formatted with the app name as its argument.
		builder.setMessage(getString(R.string.dialog_message_help,
				getString(R.string.app_name)));
		builder.setNegativeButton(android.R.string.ok, null);
		builder.show();
	}
}
