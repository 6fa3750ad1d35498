/*
 * Shows the setup screen reached when players were found; onViewCreated wires button1 to this
 * fragment, and a click sets RESULT_OK on the hosting activity and finishes it.
 */
package se.zalravia.sonos.ui.setup;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.zalravia.sonos.R;

/**
 * Fragment for connected to a network with sonos players
 * 
 */
public class SetupConnectedFragment extends Fragment implements View.OnClickListener {

	protected static SetupConnectedFragment newInstance() {
		return new SetupConnectedFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the layout's root params are ignored and the fragment
		// manager adds the view to the container itself.
		return inflater.inflate(R.layout.fragment_setup_connected, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		View button = view.findViewById(R.id.button1);
		button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// OK lets the configuration that started setup go on.
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
	}
}
