/*
 * Configures the large player widget by reusing the player configuration flow. It creates a
 * LargePlayerWidget, inflates the large layout, and adds a divider toggle after the parent's
 * setup. The preview takes its width from the pager widget's minimum size.
 */
package se.zalravia.sonos.ui.widget.player;

import android.content.res.Resources;
import android.view.ViewGroup;

import se.zalravia.sonos.R;
import se.zalravia.sonos.util.CellDimensions;
import se.zalravia.sonos.widget.player.LargePlayerWidget;
import se.zalravia.sonos.widget.player.PlayerWidget;

public class LargePlayerConfigurationActivity extends PlayerConfigurationActivity {
	@Override
	public PlayerWidget newWidget(int appWidgetId, String uuid) {
		return new LargePlayerWidget(appWidgetId, uuid);
	}

	@Override
	public void onSetup() {
		super.onSetup();
		setupCompoundButton(R.id.includeDivider, R.string.setup_divider_sum, "divider");
	}
	@Override
	protected void setSetupView() {
		setContentView(R.layout.activity_config_large);
	}
	@Override
	protected int[] getPreviewSize() {
		final Resources resources = getResources();
		final int minWidth = resources.getDimensionPixelSize(R.dimen.pager_widget_min_width);
		final int minHeight = resources.getDimensionPixelSize(R.dimen.pager_widget_min_height);
		int[] size = CellDimensions.getLauncherCellDimensions(resources, minWidth, minHeight);
		// The preview keeps the launcher-cell width, but its height wraps the content instead of
		// using the computed cell height.
		size[1] = ViewGroup.LayoutParams.WRAP_CONTENT;
		return size;		
	}
}
