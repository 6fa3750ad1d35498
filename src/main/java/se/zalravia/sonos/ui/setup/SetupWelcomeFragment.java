/*
 * First setup step: a welcome screen whose button moves the SetupActivity host on to discovery.
 * onAttach rejects any other host, which keeps the cast in onClick valid.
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
 * 
 * Welcome fragment.
 * 
 */
public final class SetupWelcomeFragment extends Fragment implements
		View.OnClickListener {

	/**
	 * Takes no arguments, so no bundle is attached.
	 */
	protected static SetupWelcomeFragment newInstance() {
		return new SetupWelcomeFragment();
	}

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
		return inflater.inflate(R.layout.fragment_setup_welcome, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		View button = view.findViewById(R.id.button1);
		button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		SetupActivity activity = (SetupActivity) getActivity();
		// With a null address the connect fragment sets no backup address and relies on discovery
		// alone.
		activity.setActiveFragment(SetupConnectFragment.newInstance(null),
				false);
	}
}
