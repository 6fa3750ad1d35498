/*
 * A spinner adapter over its own copy of a player list that shows each player's topology name,
 * both in the closed spinner and in its dropdown. setPlayers swaps the whole list and sends a
 * single change notification.
 */
package se.zalravia.sonos.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.zalravia.sonos.R;
import se.zalravia.sonos.api.model.SonosPlayer;

/**
 * Shows one row per player with its room name.
 */
public class PlayerSpinnerAdapter extends ArrayAdapter<SonosPlayer> {

	public PlayerSpinnerAdapter(Context context, List<SonosPlayer> players) {
		// A copy, so clearing it in setPlayers leaves the caller's list as it is.
		super(context, R.layout.spinner_item, new ArrayList<SonosPlayer>(players));
		setDropDownViewResource(R.layout.spinner_item_dropdown);
	}

	public void setPlayers(List<SonosPlayer> players) {
		// Turning notify-on-change off keeps clear and addAll from each firing a refresh, so
		// observers see one change once the new list is complete; ArrayAdapter's
		// notifyDataSetChanged turns it back on.
		setNotifyOnChange(false);
		clear();
		addAll(players);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return setName(position, super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return setName(position, super.getDropDownView(position, convertView, parent));
	}

	/**
	 * The view is cast straight to TextView, so both spinner_item layouts need a TextView root;
	 * the text ArrayAdapter already put there is replaced by the room name.
	 */
	private View setName(int position, View view) {
		((TextView) view).setText(getItem(position).topology.getName());
		return view;
	}
}
