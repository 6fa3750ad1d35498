/*
 * Supplies PlayerWidget instances to the shared save and restore logic.
 */
package se.zalravia.sonos.widget.player;

import se.zalravia.sonos.widget.AbsWidgetProvider;

public class PlayerWidgetProvider extends AbsWidgetProvider<PlayerWidget> {
	
	@Override
	public PlayerWidget newWidget(int widgetId, String player) {
		return new PlayerWidget(widgetId, player);
	}
}
