/*
 * Keeps, per provider class, the list of widget-id/player pairs in shared preferences and hands
 * restored widgets to the application object. A restore broadcast reads the stored JSON, builds
 * widgets through newWidget and attaches them to the application. A save broadcast or a deletion
 * asks the AppWidgetManager for the ids this provider owns, looks those widgets up in the
 * application and writes them back as JSON. The preferences file is named after the concrete
 * class, so each subclass keeps its own state.
 */
package se.zalravia.sonos.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.zalravia.sonos.app.AppWidgetApplication;

public abstract class AbsWidgetProvider<W extends AbsWidget> extends
		AppWidgetProvider {
	
	public static final String ACTION_RESTORE = "se.zalravia.sonos.ACTION_RESTORE";
	public static final String ACTION_SAVE = "se.zalravia.sonos.ACTION_SAVE";
	
	/**
	 * The custom actions are handled before delegating, so the standard update and delete
	 * broadcasts still reach AppWidgetProvider after any save or restore.
	 */
	public final void onReceive(Context context, Intent intent){
		final String action = intent.getAction();
		if(TextUtils.equals(action, ACTION_RESTORE)){
			onPostRestoreWidgetState(context.getApplicationContext());
		}else if(TextUtils.equals(action, ACTION_SAVE)){
			onPreSaveWidgetState(context.getApplicationContext());
		}
		super.onReceive(context, intent);
	}
	
	public final void onDeleted(Context context, int[] appWidgetIds) {
		AppWidgetApplication application = (AppWidgetApplication) context.getApplicationContext();
		// The deleted widgets are detached from the application before the remaining state is
		// written.
		application.detachWidgets(appWidgetIds);
		
		//Save state
		onPreSaveWidgetState(context);
	}
	
	protected final void onPostRestoreWidgetState(Context context){
		// The raw List cast is needed because List<W> is not a List<AbsWidget>. It is unchecked
		// but holds because every W extends AbsWidget.
		final List<AbsWidget> widgets = (List<AbsWidget>) (List) onRestoreWidgetState(context);
		final AppWidgetApplication application = (AppWidgetApplication) context.getApplicationContext();
		application.attachWidgets(widgets);
	}
	
	protected final void onPreSaveWidgetState(Context context){
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// Only ids registered for this concrete provider class are returned, so each subclass
		// saves just its own widgets.
		int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, getClass()));
		AppWidgetApplication application = (AppWidgetApplication) context.getApplicationContext();
		List<W> widgets = (List<W>) (List) application.getWidgets(appWidgetIds);
		onSaveWidgetState(context, widgets);
	}
	
	/**
	 * Writes an array such as [{"widget":5,"player":"X"}] and commits it synchronously. A
	 * JSONException skips the write, leaving the previously stored string in place.
	 */
	public void onSaveWidgetState(Context context, List<W> widgets) {
		try {
			JSONArray saveState = new JSONArray();
			for(W widget : widgets){
				JSONObject state = new JSONObject();
				state.accumulate("widget", widget.getAppWidgetId());
				state.accumulate("player", widget.getPlayer());
				saveState.put(state);
			}
			SharedPreferences pref = getPreference(context);
			pref.edit().putString("state", saveState.toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public List<W> onRestoreWidgetState(Context context){
		SharedPreferences pref = getPreference(context);
		List<W> result = new ArrayList<W>();
		try {
			// With no stored state the default "" is not a valid JSON array, so the constructor
			// throws and an empty list is returned. A bad entry stops the loop but keeps the
			// widgets already built.
			JSONArray savedState = new JSONArray(pref.getString("state",""));
			for(int i=0;i<savedState.length();i++){
				JSONObject state = savedState.getJSONObject(i);
				int id = state.getInt("widget");
				String player = state.getString("player");
				result.add(newWidget(id, player));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Factory that lets the shared restore code create the concrete widget type.
	 */
	public abstract W newWidget(int widgetId, String player);

	public SharedPreferences getPreference(Context context){
		return context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
	}
	
}
