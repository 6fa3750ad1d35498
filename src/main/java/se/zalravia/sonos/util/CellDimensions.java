package se.zalravia.sonos.util;

import android.content.res.Resources;

import se.zalravia.sonos.R;

public class CellDimensions {

	/**
	 * Returns {width, height} in pixels of the launcher cells that a widget of the given minimum
	 * sizes (in pixels) covers. A widget of n cells needs at most 70 × n − 30 dp, so for example
	 * 110dp takes 2 cells and 250dp takes 4.
	 */
	public static int[] getLauncherCellDimensions(Resources resources, int minWidth, int minHeight) {
		final float density = resources.getDisplayMetrics().density;
		final int columns = getCellCount(Math.round(minWidth / density));
		final int rows = getCellCount(Math.round(minHeight / density));
		return new int[] {
				columns * resources.getDimensionPixelSize(R.dimen.preview_cell_width),
				rows * resources.getDimensionPixelSize(R.dimen.preview_cell_height) };
	}

	/**
	 * The smallest n with 70 × n − 30 at least the given size in dp.
	 */
	private static int getCellCount(int sizeDp) {
		return (sizeDp + 30 + 69) / 70;
	}

}
