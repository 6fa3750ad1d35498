package se.zalravia.sonos.ui.setup;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.zalravia.sonos.R;
import se.zalravia.sonos.api.DiscoveryTask;
import se.zalravia.sonos.net.NetworkHelper;
import se.zalravia.sonos.provider.SonosContract;

/**
 * The progress bar connector
 * 
 */
public class SetupConnectFragment extends Fragment {

	/**
	 * Creates an instance and provides the adress string to 'onStart()'
	 * 
	 * @param aAdress
	 *            The static adress or null
	 */
	public static SetupConnectFragment newInstance(String aAdress) {

		Bundle arguments = new Bundle();
		// Null is stored when there is no address. onStart treats null and empty text alike.
		arguments.putString("adress", aAdress);

		SetupConnectFragment instance = new SetupConnectFragment();
		instance.setArguments(arguments);

		return instance;
	}

	private DiscoveryTask mTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_setup_connect, null);
	}

	@Override
	public void onStart() {
		super.onStart();
		String adress = getArguments().getString("adress");

		// A new task is built on every onStart, so coming back to this fragment runs discovery
		// again.
		mTask = new DiscoveryTask(getActivity()) {
			@Override
			protected void onPostExecute(Integer newPlayers) {
				super.onPostExecute(newPlayers);
				// The screen switch happens after the base class has handled the result.
				onDiscoveryCompleted(newPlayers);
			};
		};

		if (!TextUtils.isEmpty(adress)) {
			mTask.setBackupAdress(adress);
		}

		mTask.execute();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mTask != null) {
			// Called with false, so work already in progress is not interrupted.
			mTask.cancel(false);
		}
	}

	/**
	 * Callback from {@link DiscoveryTask} when discovery has finished, replaces
	 * the fragment
	 * 
	 * @param aAmountOfChanges
	 *            The amount of changed sonos players on the network
	 */
	public void onDiscoveryCompleted(int aAmountOfChanges) {
		// Zero or negative changes still count as connected when visible players for this SSID are
		// already stored. For example, 0 changes with 2 stored players shows the connected screen.
		if (aAmountOfChanges <= 0 && !havePlayersOnNetwork()) {
			SetupActivity act = (SetupActivity) getActivity();
			act.setActiveFragment(SetupNotConnected.newInstance(), false);
		} else {
			SetupActivity act = (SetupActivity) getActivity();
			act.setActiveFragment(SetupConnectedFragment.newInstance(), false);
		}
	}

	/**
	 * Only players on the current SSID with invisible=0 count. The cursor is closed in finally,
	 * even on return.
	 */
	protected boolean havePlayersOnNetwork() {
		// filter the players on the current SSID and see if we have any
		NetworkHelper helper = new NetworkHelper(getActivity());
		String ssid = helper.getNetworkSSID();

		Cursor cursor = getActivity().getContentResolver().query(
				SonosContract.Players.CONTENT_URI, new String[] { "_id" },
				"ssid=? AND invisible=0",
				new String[] { ssid }, null);
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}
}
