/*
 * Base flow for app widget configuration screens. onCreate marks the result as canceled, reads the
 * widget id, and starts SetupActivity first if no players are stored. Once players exist, either
 * at once or after setup returns RESULT_OK, onPostSetup calls the subclass's onSetup and starts a
 * SonosPlayerLoader. Settings go through a WidgetConfiguration that is created on first use for
 * the widget id.
 */
package se.zalravia.sonos.ui.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

import se.zalravia.sonos.R;
import se.zalravia.sonos.api.model.SonosPlayer;
import se.zalravia.sonos.provider.SonosContract;
import se.zalravia.sonos.provider.SonosPlayerLoader;
import se.zalravia.sonos.ui.setup.SetupActivity;
import se.zalravia.sonos.widget.WidgetConfiguration;

public abstract class BaseConfigurationActivity extends FragmentActivity
		implements LoaderManager.LoaderCallbacks<List<SonosPlayer>> {

	public static final int REQUEST_SETUP = 0x1235;

	protected int mAppWidgetId;
	private WidgetConfiguration mConfig;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, so that leaving before a subclass sets another result reports the
		// configuration as canceled.
		setResult(RESULT_CANCELED);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		if (!havePlayers()) {
			Intent launch = new Intent(this, SetupActivity.class);
			startActivityForResult(launch, REQUEST_SETUP);
		} else {
			onPostSetup();
		}
	}

	protected void onPostSetup() {
		onSetup();
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SETUP) {
			if (resultCode == RESULT_OK) {
				onPostSetup();
			} else {
				// Setup did not complete, so there are no players to configure, and the activity
				// closes with the canceled result.
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public Loader<List<SonosPlayer>> onCreateLoader(int id, Bundle args) {
		return new SonosPlayerLoader(this);
	}

	@Override
	public void onLoaderReset(Loader<List<SonosPlayer>> loader) {
	}

	/**
	 * Created on first use with mAppWidgetId, so call it only after onCreate has read the id;
	 * later calls return the same instance.
	 */
	public WidgetConfiguration getConfiguration() {
		if (mConfig == null) {
			mConfig = WidgetConfiguration.obtainConfig(this, mAppWidgetId);
		}

		return mConfig;
	}

	/**
	 * Checks if we have any players
	 * 
	 * @return True if any players are stored
	 */
	public boolean havePlayers() {
		// Checks for players on any network, unlike the setup check that filters by SSID; a single
		// row is enough.
		Cursor players = getContentResolver().query(SonosContract.Players.CONTENT_URI,
				new String[] { "_id" }, null, null, null);
		try {
			return players.moveToFirst();
		} finally {
			players.close();
		}
	}

	public void setupHeader(int viewId, int stringId) {
		View header = findViewById(viewId);
		TextView headerText = (TextView) header.findViewById(R.id.textView1);
		headerText.setText(stringId);
	}

	public void setupCompoundButton(int viewId, int stringId, String config) {
		View button = findViewById(viewId);
		TextView buttonText = (TextView) button.findViewById(R.id.textView1);
		buttonText.setText(stringId);

		CompoundButton checkbox = (CompoundButton) button
				.findViewById(R.id.CheckBox1);
		// The box is checked before its listener is attached, so setting the starting state does
		// not flip the stored value.
		checkbox.setChecked(getConfiguration().getBoolean(config));
		checkbox.setOnCheckedChangeListener(new OnCompundConfigCheckedChangeListener(
				config));
	}

	public abstract void onSetup();

	public void onCheckedConfigChanged(String key, boolean isChecked) {
	};

	public class OnCompundConfigCheckedChangeListener implements
			CompoundButton.OnCheckedChangeListener {
		private String mKey;

		public OnCompundConfigCheckedChangeListener(String aKey) {
			mKey = aKey;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The stored value is flipped, not set to isChecked, so the box and the configuration
			// must start out equal, as setupCompoundButton ensures.
			getConfiguration().flipBoolean(mKey);
			onCheckedConfigChanged(mKey, isChecked);
		}
	}
}
