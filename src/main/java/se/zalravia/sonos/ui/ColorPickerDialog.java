/*
 * Shows a non-cancelable dialog with a color wheel, a saturation/value bar and an optional opacity
 * bar, starting from the color given to newInstance. The starting color and the opacity flag go
 * into the fragment arguments and are read back in onCreateDialog. The wheel is kept in mPicker so
 * the click handler can read the chosen color later. onAttach rejects any host activity that is
 * not a ColorPicker.OnColorChangedListener, which lets onClick cast the activity and pass it the
 * wheel's current color when the done view is pressed.
 */
package se.zalravia.sonos.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;

import se.zalravia.sonos.R;

/**
 * Color picker dialog for RGB values. Use {@link #newInstance(int, boolean)} to
 * create an instance of this dialog and always implement
 * {@link ColorPicker.OnColorChangedListener} to be notified when color has
 * changed.
 * 
 */
public class ColorPickerDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Set in onCreateDialog and read by onClick, so it is null until the dialog has been built.
	 */
	private ColorPicker mPicker;

	/**
	 * Creates an instance of this dialog with the correct argument bundle
	 * 
	 * @param aCurrentColor
	 *            Color
	 * @param aUseOpactityBar
	 *            Use opacity
	 */
	public static ColorPickerDialog newInstance(int aCurrentColor,
			boolean aUseOpactityBar) {
		Bundle args = new Bundle();
		// Kept in the arguments rather than in fields, so the values survive the fragment being
		// recreated.
		args.putInt("color", aCurrentColor);
		args.putBoolean("opacity", aUseOpactityBar);

		ColorPickerDialog dia = new ColorPickerDialog();
		dia.setArguments(args);

		return dia;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (!(activity instanceof ColorPicker.OnColorChangedListener)) {
			throw new ClassCastException(
					"Activity must implement OnColorChangedListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setCancelable(false);
		Bundle args = getArguments();

		View content = View.inflate(getActivity(),
				R.layout.fragment_dialog_color, null);
		TextView text = (TextView) content.findViewById(android.R.id.title);
		text.setText(R.string.dialog_title_color);
		View done = content.findViewById(R.id.home);
		done.setOnClickListener(this);

		mPicker = (ColorPicker) content.findViewById(R.id.colorPicker1);
		SVBar svBar = (SVBar) content.findViewById(R.id.sVBar1);
		OpacityBar opacityBar = (OpacityBar) content
				.findViewById(R.id.opacityBar1);

		// Without opacity the bar is removed from the layout, which needs the inflated root to be
		// a ViewGroup; with opacity the wheel is linked to the bar.
		if (args.getBoolean("opacity")) {
			mPicker.addOpacityBar(opacityBar);
		} else {
			((ViewGroup) content).removeView(opacityBar);
		}

		int oldColor = args.getInt("color");
		mPicker.addSVBar(svBar);
		// The old center color and the current color start equal, so the wheel first shows no
		// change between them.
		mPicker.setOldCenterColor(oldColor);
		mPicker.setColor(oldColor);

		builder.setView(content);

		return builder.create();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Done here because getDialog() returns the dialog only after onCreateDialog has built it.
		getDialog().setCanceledOnTouchOutside(false);
	}

	@Override
	public void onClick(View v) {
		((ColorPicker.OnColorChangedListener) getActivity())
				.onColorChanged(mPicker.getColor());
	}
}
