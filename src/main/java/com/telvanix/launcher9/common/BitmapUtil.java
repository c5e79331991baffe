package com.telvanix.launcher9.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

	// Rotates the bitmap by the specified degree. If a new bitmap is created,
	// the original bitmap is recycled.
	public static Bitmap rotate(Bitmap b, int degrees, Matrix m) {
		if (degrees != 0 && b != null) {
			if (m == null) {
				m = new Matrix();
			}
			// createBitmap sizes the result to the rotated bounds, so 90 and 270 degrees swap
			// width and height.
			m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
			try {
				Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
				// createBitmap can hand back the same object, and recycling it then would destroy
				// the result.
				if (b != b2) {
					b.recycle();
					b = b2;
				}
			} catch (OutOfMemoryError ex) {
				// We have no memory to rotate. Return the original bitmap.
				Log.e("BitmapUtil", "Got oom exception ", ex);
			}
		}

		return b;
	} //rotate

	// Chooses a sample size from the smallest wanted side length and the largest wanted pixel count
	private static int calculateInSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double outWidth = options.outWidth;
		double outHeight = options.outHeight;

		int lowerBound;
		if (maxNumOfPixels == -1) {
			lowerBound = 1;
		} else {
			lowerBound = (int) Math.ceil(Math.sqrt(outWidth * outHeight / maxNumOfPixels));
		}

		int upperBound;
		if (minSideLength == -1) {
			upperBound = 128;
		} else {
			upperBound = (int) Math.min(Math.floor(outWidth / minSideLength), Math.floor(outHeight / minSideLength));
		}

		int result = lowerBound;
		if (upperBound >= lowerBound) {
			if (maxNumOfPixels == -1 && minSideLength == -1) {
				result = 1;
			} else if (minSideLength != -1) {
				result = upperBound;
			}
		}

		return result;
	} //calculateInSampleSize

	/**
	 * Center-crops src to newWidth x newHeight. m must be non-null whenever scaling is needed,
	 * because it is used without a check.
	 */
	public static Bitmap cropCenter(Matrix m, Bitmap src, int newWidth, int newHeight, boolean autoScale,
	boolean recycleSource) {
		// Source Rect
		int xOffset = src.getWidth() - newWidth;
		int yOffset = src.getHeight() - newHeight;
		Bitmap newBitmap;
		// Without auto scaling, a source smaller than the destination in either dimension
		// is centered on a blank bitmap instead of being scaled
		if (autoScale == false && (xOffset < 0 || yOffset < 0)) {
			newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(newBitmap);
			int sx = Math.max(0, (xOffset / 2));
			int sy = Math.max(0, (yOffset / 2));
			Rect src_rect = new Rect(sx, sy, Math.min(newWidth, src.getWidth()) + sx, Math.min(newHeight, src.getHeight())
					+ sy);
			int dx = (newWidth - src_rect.width()) / 2;
			int dy = (newHeight - src_rect.height()) / 2;
			Rect dst_rect = new Rect(dx, dy, newWidth - dx, newHeight - dy);
			canvas.drawBitmap(src, src_rect, dst_rect, null);

			if (recycleSource == true) {
				src.recycle();
			}
		} else {
			// Scale to cover the destination, then crop the center
			float sx = src.getWidth();
			float sy = src.getHeight();
			float sourceProportion = sx / sy;

			float fx = newWidth;
			float fy = newHeight;
			float destProportion = fx / fy;
			// Scales by the relatively shorter side so the result covers the destination on both
			// axes. E.g. 1000x800 into 900x900 scales by 900/800 = 1.125.
			if (sourceProportion > destProportion) {
				float scale = fy / sy;
				// Scales from 0.9 to 1.0 skip the extra copy and are left for the crop to trim.
				if (scale < 0.9F || scale > 1.0F) {
					m.setScale(scale, scale);
				} else {
					m = null;
				}
			} else {
				float scale = fx / sx;
				if (scale < 0.9F || scale > 1.0F) {
					m.setScale(scale, scale);
				} else {
					m = null;
				}
			}

			Bitmap scaledBitmap;
			if (m != null) {
				scaledBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
			} else {
				scaledBitmap = src;
			}

			if (recycleSource && scaledBitmap != src) src.recycle();

			// Half the excess is cut from each side, e.g. 1125 wide into 900 starts at x 112.
			xOffset = Math.max(0, scaledBitmap.getWidth() - newWidth);
			yOffset = Math.max(0, scaledBitmap.getHeight() - newHeight);
			newBitmap = Bitmap.createBitmap(scaledBitmap, xOffset / 2, yOffset / 2, newWidth, newHeight);
			// The intermediate is recycled only if it is not the result, and src only if
			// recycleSource allows it.
			if (newBitmap != scaledBitmap && (recycleSource || scaledBitmap != src)) {
				scaledBitmap.recycle();
			}
		}

		return newBitmap;
	} //cropCenter

	// Returns a scaled down image decoded from the file, rotated according to
	// its EXIF orientation.
	public static Bitmap decodeFileOriented(int requestedSize, int requestedSizeShort, String filePath,
	BitmapFactory.Options opts) {
		Bitmap b = null;
		try {
			if (opts == null) {
				opts = new BitmapFactory.Options();
			}

			int orientation = ExifInterface.ORIENTATION_NORMAL;
			try {
				ExifInterface exif = new ExifInterface(filePath);
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			} catch (IOException ex) {
			}

			// Decode image size
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, opts);

			// If we couldn't decode the image, return a null bitmap. The caller can choose to
			// use a default photo if desired.
			if (opts.mCancel || opts.outWidth == -1 || opts.outHeight == -1) {
				return null;
			}
			//Orientations which are landscape should swap the output dimensions
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				int temp = opts.outWidth;
				opts.outWidth = opts.outHeight;
				opts.outHeight = temp;
			}

			opts.inSampleSize = calculateInSampleSize(opts, requestedSize, requestedSizeShort);
			opts.inJustDecodeBounds = false;
			// b may be null here; rotate returns null unchanged.
			b = BitmapFactory.decodeFile(filePath, opts);

			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				b = BitmapUtil.rotate(b, 90, null);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				b = BitmapUtil.rotate(b, 180, null);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				b = BitmapUtil.rotate(b, 270, null);
			}
		} catch (java.lang.OutOfMemoryError ex) {
			// We have no memory to decode the image. Return a null bitmap. The caller can
			// choose to use a default photo if desired.
			Log.e("BitmapUtil", "Got oom exception ", ex);
		}
		return b;
	}

	/**
	 * Expects opts to already hold the image bounds, since the stream is read only once here.
	 */
	public static Bitmap decodeStreamSampled(int requestedSize, int requestedSizeShort, InputStream opener,
	BitmapFactory.Options opts) {
		Bitmap b = null;
		try {
			if (opts == null) {
				opts = new BitmapFactory.Options();
			}

			opts.inSampleSize = calculateInSampleSize(opts, requestedSize, requestedSizeShort);
			opts.inJustDecodeBounds = false;
			b = BitmapFactory.decodeStream(opener, null, opts);
		} catch (java.lang.OutOfMemoryError ex) {
			// We have no memory to decode the image. Return a null bitmap. The caller can
			// choose to use a default photo if desired.
			Log.e("BitmapUtil", "Got oom exception ", ex);
		}

		return b;
	} //decodeStreamSampled
}
