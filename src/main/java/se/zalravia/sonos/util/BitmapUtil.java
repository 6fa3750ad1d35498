/*
 * Bitmap helpers that shrink images to a target size and mask them to rounded corners. The stream
 * and file versions read every byte into memory and first decode only the bounds. Large images are
 * subsampled with inSampleSize and then passed to the Bitmap version, which scales them exactly
 * while keeping the aspect ratio.
 */
package se.zalravia.sonos.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {
	/**
	 * Fits the image inside xScale by yScale while keeping its aspect ratio: the side with the
	 * larger ratio is set to its target. Example: 200x100 into 50x50 gives ratios 4 and 2, so the
	 * width becomes 50 and the height round(50/2)=25. When a new bitmap is returned, the source is
	 * recycled and must not be used again.
	 */
	public static Bitmap scale(Bitmap bitmap, int xScale, int yScale) {
		float xRatio = (float) bitmap.getWidth() / xScale;
		float yRatio = (float) bitmap.getHeight() / yScale;
		float ratio = (float)bitmap.getWidth() / bitmap.getHeight();
		
		int xResult;
		int yResult;
		if(xRatio < yRatio) {
			xResult = Math.round(yScale * ratio);
			yResult = yScale;
		} else {
			xResult = xScale;
			yResult = Math.round(xScale / ratio);
		}
		
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, xResult, yResult, true);
		if(scaledBitmap != bitmap) {
			bitmap.recycle();
		}
		return scaledBitmap;
	}
	
	public static Bitmap scale(InputStream is, int width, int height) throws IOException {
		// subsample and scale the bitmap if it is at least twice the required size

		// the stream can be read only once, so it is read into memory and decoded from there
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		int len;
		while ((len = is.read(b)) != -1) {
			buffer.write(b, 0, len);
		}
		byte[] data = buffer.toByteArray();

		// decode just the bounds of the bitmap
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, o);

		int outWidth = o.outWidth;
		int outHeight = o.outHeight;
		Bitmap bitmap;

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		// Integer division, so width and height must not be zero. The smaller ratio is used so
		// neither side drops below its target. Example: 1000x600 for 200x200 gives min(5,3)=3.
		int scale = Math.max(1, Math.min(outWidth / width, outHeight / height));
		// Only images at least twice the target in both directions are subsampled and rescaled.
		// Any other image is decoded at full size with no scaling.
		if (scale > 1) {
			o2.inSampleSize = scale;
			o2.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap unscaled = BitmapFactory
					.decodeByteArray(data, 0, data.length, o2);

			bitmap = scale(unscaled, width, height);
		} else
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		return bitmap;
	}
	
	/**
	 * As scale(InputStream, int, int), for the file's contents.
	 */
	public static Bitmap scale(File file, int width, int height) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			return scale(in, width, height);
		} finally {
			in.close();
		}
	}
	
	/**
	 * Draws an opaque rounded rectangle, then draws the source with SRC_IN so only pixels inside
	 * that shape remain. cornerDips is used directly as a pixel radius, and the source bitmap is
	 * left as it is.
	 */
	public static Bitmap roundCorners(Bitmap bitmap, int cornerDips) {
    	Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = cornerDips;
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

}
