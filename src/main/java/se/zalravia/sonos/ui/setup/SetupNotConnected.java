/*
 * Setup step shown when no players were found. The user types an address, and the button restarts
 * discovery with it by swapping in a new SetupConnectFragment. onAttach makes sure the host is a
 * SetupActivity, so the click handler can cast it.
 */
package se.zalravia.sonos.ui.setup;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import se.zalravia.sonos.R;

/**
 * Fragment for not connected to network with sonos players
 * 
 */
public class SetupNotConnected extends Fragment implements View.OnClickListener {

	protected static SetupNotConnected newInstance() {
		return new SetupNotConnected();
	}

	private EditText mAdressField;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (!(activity instanceof SetupActivity)) {
			throw new ClassCastException(
					"Activity must extends from SetupActivity");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_setup_not_connected, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mAdressField = (EditText) view.findViewById(R.id.editText1);

		View button = view.findViewById(R.id.button1);
		button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The text is passed on even when empty; the connect fragment uses it as a backup address
		// only if it is non-empty.
		String adress = mAdressField.getText().toString();
		SetupActivity activity = (SetupActivity) getActivity();
		activity.setActiveFragment(SetupConnectFragment.newInstance(adress),
				false);
	}
}
