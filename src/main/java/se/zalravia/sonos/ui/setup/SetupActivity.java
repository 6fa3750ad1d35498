package se.zalravia.sonos.ui.setup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import se.zalravia.sonos.R;

/**
 * Walks the user through finding the players: welcome, connect, then connected or not connected.
 * The result stays RESULT_CANCELED unless the connected screen is continued.
 */
public class SetupActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);

		// A restored activity keeps the fragment it had.
		if (savedInstanceState == null) {
			setActiveFragment(SetupWelcomeFragment.newInstance(), false);
		}
	}

	/**
	 * Replaces the fragment shown in the container.
	 */
	public void setActiveFragment(Fragment fragment, boolean addToBackStack) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragmentContainer, fragment);
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}
}
