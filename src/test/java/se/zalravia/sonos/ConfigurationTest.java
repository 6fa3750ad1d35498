/*
 * Robolectric tests that drive the player widget configuration screens through their own views,
 * the way a launcher would open them. open starts an activity with a configure intent and waits
 * until the spinner has an adapter and the preview holds a rendered widget, since both are filled
 * after setup returns. preview, check and pick reach into the rendered widget, the option includes
 * and the colour dialog. The widget tests then check how the preview follows each choice, the
 * result handed back to the launcher, the widget object created and the JSON state the provider
 * saves. The last test checks that the activity removes every content observer it registered.
 */
package se.zalravia.sonos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import se.zalravia.sonos.app.AppWidgetApplication;
import se.zalravia.sonos.provider.SonosContract;
import se.zalravia.sonos.ui.ColorPickerDialog;
import se.zalravia.sonos.ui.widget.player.LargePlayerConfigurationActivity;
import se.zalravia.sonos.ui.widget.player.PlayerConfigurationActivity;
import se.zalravia.sonos.util.CellDimensions;
import se.zalravia.sonos.widget.AbsWidget;
import se.zalravia.sonos.widget.player.LargePlayerWidget;
import se.zalravia.sonos.widget.player.LargePlayerWidgetProvider;
import se.zalravia.sonos.widget.player.PlayerWidget;
import se.zalravia.sonos.widget.player.PlayerWidgetProvider;

/**
 * Configuring the small and the large widget with players already stored.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

	/**
	 * Each test sets this first, before any helper runs; open and pick wait through it.
	 */
	private StandInHousehold mHousehold;

	private <A extends PlayerConfigurationActivity> A open(Class<A> type, int appWidgetId) throws Exception {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
		Spinner spinner = (Spinner) controller.get().findViewById(R.id.spinner1);
		// The spinner adapter and the preview child arrive after setup returns, so the test waits
		// for both before anything reads them.
		mHousehold.await(() -> spinner.getAdapter() != null && ((ViewGroup) controller.get().findViewById(R.id.preview)).getChildCount() > 0);
		return controller.get();
	}

	private static View preview(Activity activity, int id) {
		// The rendered widget is the preview container's first child, and the lookup runs only
		// inside it, so a view elsewhere in the activity with the same id is never found.
		return ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0).findViewById(id);
	}

	private static void check(Activity activity, int include) {
		// Each option is an included layout with its own CheckBox1, so the include id selects
		// which checkbox is clicked.
		activity.findViewById(include).findViewById(R.id.CheckBox1).performClick();
	}

	/** Opens a colour dialog from its swatch, picks the colour and presses the dialog's home. */
	private int pick(PlayerConfigurationActivity activity, int swatch, String tag, int colour) throws Exception {
		activity.findViewById(swatch).performClick();
		// The dialog fragment is added after the swatch click returns, so the test waits until it
		// can be found by its tag.
		mHousehold.await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
		ColorPickerDialog dialog = (ColorPickerDialog) activity.getSupportFragmentManager().findFragmentByTag(tag);
		ColorPicker picker = (ColorPicker) dialog.getDialog().findViewById(R.id.colorPicker1);
		picker.setColor(colour);
		// The colour is read back from the picker and returned, so callers compare against what
		// the picker holds rather than the argument passed in.
		int picked = picker.getColor();
		dialog.getDialog().findViewById(R.id.home).performClick();
		// Waiting until the fragment is gone makes sure the dismissal has gone through before the
		// caller checks the swatch and preview colours.
		mHousehold.await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) == null);
		return picked;
	}

	private static int saved(AppWidgetApplication app, Class<?> provider) {
		// Length of the provider's stored state string, which is 0 while nothing is saved; the
		// tests use it as the sign that the save has happened.
		return app.getSharedPreferences(provider.getName(), 0).getString("state", "").length();
	}

	@Test
	public void configureSmallWidget() throws Exception {
		mHousehold = new StandInHousehold();
		AppWidgetApplication app = (AppWidgetApplication) mHousehold.app;
		ProviderTest.insert(app, "K", "Kitchen", "127.0.0.2", "K");
		// Bedroom has uuid B and Kitchen as its coordinator.
		ProviderTest.insert(app, "B", "Bedroom", "127.0.0.3", "K");
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(PlayerWidgetProvider.class, R.layout.widget_small);

		PlayerConfigurationActivity activity = open(PlayerConfigurationActivity.class, id);
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinner1);
		assertEquals(2, spinner.getAdapter().getCount());
		// Bedroom, inserted second, is shown selected at start, and position 1 later turns out to
		// be Kitchen.
		assertEquals("Bedroom", ((TextView) spinner.getSelectedView()).getText().toString());
		// Album art and name start hidden, and each checkbox makes one of them visible.
		assertEquals(View.GONE, preview(activity, R.id.albumArt).getVisibility());
		assertEquals(View.GONE, preview(activity, R.id.title).getVisibility());
		check(activity, R.id.includeAlbum);
		check(activity, R.id.includeName);
		assertEquals(View.VISIBLE, preview(activity, R.id.albumArt).getVisibility());
		assertEquals(View.VISIBLE, preview(activity, R.id.title).getVisibility());
		assertEquals("Bedroom", ((TextView) preview(activity, R.id.title)).getText().toString());

		spinner.setSelection(1);
		// The preview title is redrawn after the selection changes, so this waits for it rather
		// than asserting at once.
		mHousehold.await(() -> "Kitchen".equals(((TextView) preview(activity, R.id.title)).getText().toString()));

		int colour = pick(activity, R.id.view1, "dialog_background", 0x800000FF);
		assertEquals(colour, ((ColorDrawable) preview(activity, R.id.background).getBackground()).getColor());
		assertEquals(colour, ((ColorDrawable) activity.findViewById(R.id.view1).getBackground()).getColor());
		int content = pick(activity, R.id.view2, "dialog_content", 0xFF00FF00);
		assertEquals(content, ((TextView) preview(activity, R.id.title)).getCurrentTextColor());
		assertEquals(content, ((ColorDrawable) activity.findViewById(R.id.view2).getBackground()).getColor());
		// Picking the content colour must leave the background swatch unchanged.
		assertEquals(colour, ((ColorDrawable) activity.findViewById(R.id.view1).getBackground()).getColor());

		activity.findViewById(R.id.home).performClick();
		assertTrue(activity.isFinishing());
		// A configure activity hands the widget id back with RESULT_OK, which the launcher needs
		// before it places the widget.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		AbsWidget widget = app.getWidgetById(id);
		assertEquals(PlayerWidget.class, widget.getClass());
		// The widget keeps the chosen player's uuid, K, not its room name.
		assertEquals("K", widget.getPlayer());
		mHousehold.await(() -> saved(app, PlayerWidgetProvider.class) > 0);
		// The saved state is a JSON array with one widget id and player uuid entry per widget.
		assertEquals("[{\"widget\":" + id + ",\"player\":\"K\"}]", app.getSharedPreferences(PlayerWidgetProvider.class.getName(), 0).getString("state", ""));

		// reopened, it edits the placed widget
		PlayerConfigurationActivity again = open(PlayerConfigurationActivity.class, id);
		// On reopening, the saved player is selected again: position 1 is Kitchen.
		mHousehold.await(() -> ((Spinner) again.findViewById(R.id.spinner1)).getSelectedItemPosition() == 1);
		assertEquals("Kitchen", ((TextView) preview(again, R.id.title)).getText().toString());
		assertEquals(colour, ((ColorDrawable) again.findViewById(R.id.view1).getBackground()).getColor());
		again.findViewById(R.id.home).performClick();
		// Closing again with the same settings keeps the existing widget object instead of
		// replacing it.
		assertSame(widget, app.getWidgetById(id));
	}

	@Test
	public void configureLargeWidget() throws Exception {
		mHousehold = new StandInHousehold();
		AppWidgetApplication app = (AppWidgetApplication) mHousehold.app;
		ProviderTest.insert(app, "K", "Kitchen", "127.0.0.2", "K");
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(LargePlayerWidgetProvider.class, R.layout.widget_large);

		LargePlayerConfigurationActivity activity = open(LargePlayerConfigurationActivity.class, id);
		Resources res = activity.getResources();
		// With the 70 × n − 30 rule, pager_widget_min_width has to convert to between 181 and 250
		// dp to give four cells, since (181 + 99) / 70 = 4 and (180 + 99) / 70 = 3; a height of 0
		// is passed because only the width is used.
		int width = CellDimensions.getLauncherCellDimensions(res, res.getDimensionPixelSize(R.dimen.pager_widget_min_width), 0)[0];
		assertEquals(4 * res.getDimensionPixelSize(R.dimen.preview_cell_width), width);
		assertEquals(width, ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0).getLayoutParams().width);
		// Unlike the small widget's options, which start hidden, the divider starts visible and
		// its checkbox hides it.
		assertEquals(View.VISIBLE, preview(activity, R.id.divider).getVisibility());
		check(activity, R.id.includeDivider);
		assertEquals(View.GONE, preview(activity, R.id.divider).getVisibility());

		activity.findViewById(R.id.home).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(LargePlayerWidget.class, app.getWidgetById(id).getClass());
		mHousehold.await(() -> saved(app, LargePlayerWidgetProvider.class) > 0);
		assertEquals("[{\"widget\":" + id + ",\"player\":\"K\"}]", app.getSharedPreferences(LargePlayerWidgetProvider.class.getName(), 0).getString("state", ""));
	}

	@Test
	public void closedConfigurationStopsWatchingPlayers() throws Exception {
		mHousehold = new StandInHousehold();
		AppWidgetApplication app = (AppWidgetApplication) mHousehold.app;
		ProviderTest.insert(app, "K", "Kitchen", "127.0.0.2", "K");
		// The observer count before the activity exists, which it must return to once the activity
		// is destroyed.
		int watchers = shadowOf(app.getContentResolver()).getContentObservers(SonosContract.Players.CONTENT_URI).size();
		// Widget id 5 is never created here; the lifecycle run only needs some id in the intent.
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5);
		// Going through pause, stop, restart and back to resume before destroy checks that
		// registrations added on each start are removed again.
		Robolectric.buildActivity(PlayerConfigurationActivity.class, intent).setup().pause().stop().restart().start().resume()
				.pause().stop().destroy();
		assertEquals(watchers, shadowOf(app.getContentResolver()).getContentObservers(SonosContract.Players.CONTENT_URI).size());
	}
}
