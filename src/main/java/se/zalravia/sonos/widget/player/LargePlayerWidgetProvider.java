/*
 * Supplies LargePlayerWidget instances to the shared save and restore logic.
 */
package se.zalravia.sonos.widget.player;

import se.zalravia.sonos.widget.AbsWidgetProvider;

public class LargePlayerWidgetProvider extends AbsWidgetProvider<LargePlayerWidget> {
	
	@Override
	public LargePlayerWidget newWidget(int widgetId, String player) {
		return new LargePlayerWidget(widgetId, player);
	}
}
