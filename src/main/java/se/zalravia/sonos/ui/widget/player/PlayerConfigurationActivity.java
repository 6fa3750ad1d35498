/*
 * Configuration screen for a player widget. When the loader delivers the players, it fills the
 * spinner, loads or creates the widget for mAppWidgetId, and shows a live preview by applying the
 * widget's RemoteViews inside a frame. Player selections, color picks and checked options each
 * change mWidget or its configuration, then rebuild that preview. Pressing home returns RESULT_OK
 * with the widget id. It then either refreshes an attached widget or attaches a new one and
 * broadcasts a save action. mPlayers is set only in onLoadFinished and mWidget only in loadWidget,
 * and the preview code reads both.
 */
package se.zalravia.sonos.ui.widget.player;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.larswerkman.holocolorpicker.ColorPicker;

import java.util.List;

import se.zalravia.sonos.R;
import se.zalravia.sonos.api.model.SonosPlayer;
import se.zalravia.sonos.app.AppWidgetApplication;
import se.zalravia.sonos.ui.ColorPickerDialog;
import se.zalravia.sonos.ui.widget.BaseConfigurationActivity;
import se.zalravia.sonos.util.CellDimensions;
import se.zalravia.sonos.view.PlayerSpinnerAdapter;
import se.zalravia.sonos.widget.WidgetConfiguration;
import se.zalravia.sonos.widget.player.PlayerWidget;

public class PlayerConfigurationActivity extends BaseConfigurationActivity implements AdapterView.OnItemSelectedListener, ColorPicker.OnColorChangedListener {
	private FrameLayout mAbsWidgetPreviewLayout;
	private View mBackgroundColorPreviewView;
	private View mContentColorPreviewView;
	private Spinner mSpinner;
	private List<SonosPlayer> mPlayers;
	private PlayerWidget mWidget;
	private View mHome;
	private final View.OnClickListener onHomeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onHomePressed();
		}
	};
	
	/**
	 * Opens the picker with the current background color. Its fragment tag is how onColorChanged
	 * later tells which color was being picked.
	 */
	private final View.OnClickListener mBackgroundColorClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ColorPickerDialog newFragment = ColorPickerDialog.newInstance(mWidget.getBackgroundColor(getConfiguration()),true);
			newFragment.show(getSupportFragmentManager(), "dialog_background");
		}
	};
	
	private final View.OnClickListener mContentColorClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ColorPickerDialog newFragment = ColorPickerDialog.newInstance(mWidget.getContentColor(getConfiguration()),false);
			newFragment.show(getSupportFragmentManager(), "dialog_content");
		}
	};
	
	/**
	 * Subclasses change the layout through setSetupView, so every view looked up here must exist
	 * in whichever layout that inflates.
	 */
	@Override
	public void onSetup() {
		setSetupView();
		mAbsWidgetPreviewLayout = (FrameLayout) findViewById(R.id.preview);
		mBackgroundColorPreviewView = findViewById(R.id.view1);
		mBackgroundColorPreviewView.setOnClickListener(mBackgroundColorClickListener);
		mContentColorPreviewView = findViewById(R.id.view2);
		mContentColorPreviewView.setOnClickListener(mContentColorClickListener);
		mSpinner = (Spinner) findViewById(R.id.spinner1);
		mSpinner.setOnItemSelectedListener(this);
		mHome = findViewById(R.id.home);
		mHome.setOnClickListener(onHomeClickListener);
		setupHeader(R.id.titleName, R.string.title_name);
		setupHeader(R.id.titleVisual, R.string.title_visual);
		setupHeader(R.id.titleAlbum, R.string.title_album);
		setupHeader(R.id.titleButtons, R.string.title_button);
		setupCompoundButton(R.id.includeAlbum, R.string.setup_album_sum, "album");
		setupCompoundButton(R.id.includeName, R.string.setup_name_sum, "name");
	}

	protected void setSetupView() {
		setContentView(R.layout.activity_config_small);
	}

	@Override
	public void onLoadFinished(Loader<List<SonosPlayer>> loader, List<SonosPlayer> players) {
		mPlayers = players;
		// With no players there is nothing to pick and loadWidget could not create a widget, so
		// the activity closes.
		if (mPlayers.size() == 0) {
			finish();
		} else {
			// The adapter is created only on the first load, and the widget is looked up only
			// then. Later loads just swap the adapter's player list.
			if (mSpinner.getAdapter() == null) {
				mSpinner.setAdapter(new PlayerSpinnerAdapter(this, players));
				// Runs after the adapter is set because it may move the spinner selection to the
				// saved player.
				loadWidget();
			} else {
				((PlayerSpinnerAdapter) mSpinner.getAdapter()).setPlayers(players);
			}
			refreshPreview();
		}
	}
	
	protected void onHomePressed() {
		final Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);
		AppWidgetApplication appWidgetApplication = (AppWidgetApplication) getApplication();
		// An attached widget only needs a redraw. A new one is attached first, and then the save
		// broadcast is sent.
		if(appWidgetApplication.isAttached(mWidget)) {
			appWidgetApplication.refreshWidget(mWidget);
		} else {
			appWidgetApplication.attachWidget(mWidget);
			sendBroadcast(new Intent("se.zalravia.sonos.ACTION_SAVE"));
		}
		finish();
	}
	
	protected void loadWidget() {
		// Reuses the widget the application already holds for this id. Otherwise a new widget is
		// bound to the first player, which exists because onLoadFinished calls this only with a
		// non-empty list.
		mWidget = (PlayerWidget) ((AppWidgetApplication) getApplication()).getWidgetById(mAppWidgetId);
		if (mWidget == null) {
			mWidget = newWidget(mAppWidgetId, mPlayers.get(0).uuid);
		} else {
			// Moves the spinner to the widget's saved player so both agree. If that player is no
			// longer listed, the selection is not changed here.
			for (int i = 0; i < mPlayers.size(); i++) {
				if (TextUtils.equals(mPlayers.get(i).uuid, mWidget.getPlayer())) {
					mSpinner.setSelection(i);
				}
			}
		}
	}

	/**
	 * Factory hook that subclasses override to create their own widget type.
	 */
	public PlayerWidget newWidget(int appWidgetId, String uuid) {
		return new PlayerWidget(mAppWidgetId, uuid);
	}

	protected void refreshPreview() {
		// Built from the RemoteViews the widget itself would show, applied locally with no parent.
		// The player passed in is null when the widget's uuid matches none of the loaded players.
		final View preview = mWidget.getRemoteViews(this, getPlayerForWidget()).apply(this, null);
		int[] size = getPreviewSize();
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
		preview.setLayoutParams(lp);
		// Clearing first leaves the frame with one child per refresh. The size comes from
		// getPreviewSize, whose height a subclass may set to WRAP_CONTENT.
		mAbsWidgetPreviewLayout.removeAllViews();
		mAbsWidgetPreviewLayout.addView(preview, size[0], size[1]);
		// The two swatches show the widget's current colors, read through the configuration for
		// its id.
		WidgetConfiguration config = WidgetConfiguration.obtainConfig(this, mWidget.getAppWidgetId());
		mBackgroundColorPreviewView.setBackgroundColor(mWidget.getBackgroundColor(config));
		mContentColorPreviewView.setBackgroundColor(mWidget.getContentColor(config));		
	}

	/**
	 * Returns {width, height} in pixels, from the small widget's minimum size mapped onto launcher
	 * cells. refreshPreview uses index 0 as width and index 1 as height.
	 */
	protected int[] getPreviewSize() {
		final Resources resources = getResources();
		final int minWidth = resources.getDimensionPixelSize(R.dimen.small_widget_min_width);
		final int minHeight = resources.getDimensionPixelSize(R.dimen.small_widget_min_height);
		return CellDimensions.getLauncherCellDimensions(resources, minWidth, minHeight);
	}

	/**
	 * Linear search by uuid. Returns null when no loaded player matches.
	 */
	protected SonosPlayer getPlayerForWidget() {
		for (SonosPlayer player : mPlayers) {
			if (TextUtils.equals(player.uuid, mWidget.getPlayer())) {
				return player;
			}
		}
		return null;
	}

	@Override
	public void onCheckedConfigChanged(String key, boolean state) {
		refreshPreview();
	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
		// position indexes mPlayers directly, which holds only while the adapter shows that same
		// list in the same order.
		mWidget.setPlayer(mPlayers.get(position).uuid);
		refreshPreview();
		// Only an already attached widget is saved here. A new one is saved when home is pressed.
		if(((AppWidgetApplication) getApplication()).isAttached(mWidget)) {
			sendBroadcast(new Intent("se.zalravia.sonos.ACTION_SAVE"));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapter) {
	}

	/**
	 * The open dialog's tag decides which color changes, and the background tag is checked first.
	 * If neither dialog is found, the color is ignored but the preview still refreshes.
	 */
	@Override
	public void onColorChanged(int color) {
		FragmentManager manager = getSupportFragmentManager();
		Fragment dialog = manager.findFragmentByTag("dialog_background");
		if (dialog != null) {
			mWidget.setBackgroundColor(getConfiguration(), color);
			((DialogFragment) dialog).dismiss();
		} else {
			dialog = manager.findFragmentByTag("dialog_content");
			if (dialog != null) {
				mWidget.setContentColor(getConfiguration(), color);
				((DialogFragment) dialog).dismiss();
			}
		}
		
		refreshPreview();
	}
}
