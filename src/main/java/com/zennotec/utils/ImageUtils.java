package com.zennotec.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Not in the first commit; written from its callers.
 * Bitmap helpers: decoding, rounded corners, download by URL, shrinking a picture for upload.
 */
public class ImageUtils {
	
	private static final String TAG = "ImageUtils";
	/** Longest side of a picture shrunk by convert_to_small_img. */
	private static final int SMALL_IMG_MAX_SIDE = 800;
	
	/**
	 * Decodes image bytes; null when the bytes are null, empty or not an image.
	 */
	public static Bitmap Bytes2Bimap(byte[] b) {
		if (b == null || b.length == 0) {
			return null;
		}
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}
	
	/**
	 * A copy of the bitmap with rounded corners (radius an eighth of the shorter side); null for
	 * null.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, w, h);
		RectF rectF = new RectF(rect);
		float roundPx = Math.min(w, h) / 8f;
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
	
	/**
	 * Decodes image bytes and rounds the corners; null when the bytes are not an image.
	 */
	public static Bitmap getRoundedCornerBitmap(byte[] b) {
		return getRoundedCornerBitmap(Bytes2Bimap(b));
	}
	
	/**
	 * The drawable drawn into a bitmap with rounded corners; null for null or a drawable without
	 * a size.
	 */
	public static Bitmap getRoundedCornerBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return getRoundedCornerBitmap(((BitmapDrawable) drawable).getBitmap());
		}
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		if (w <= 0 || h <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return getRoundedCornerBitmap(bitmap);
	}
	
	/**
	 * Downloads and decodes the image at url with HttpURLConnection (characters java.net.URI
	 * refuses, like the static map's "%|", are escaped first). null on a non-2xx answer, a body
	 * that is not an image, or any network error.
	 */
	public static Bitmap getBitMap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(HttpUtils.escapeUrl(url)).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(60000);
			conn.setDoInput(true);
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				Log.i(TAG, url + " answered " + code);
				return null;
			}
			InputStream is = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (Exception e) {
			Log.i(TAG, url + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	/**
	 * Reads the picture at srcPath, shrunk (by powers of two) until its longer side is at most
	 * 800 px, and writes it to destPath as a JPEG of the given quality (0-100, the photopix
	 * setting). Returns the written bitmap (the caller's bmpOrg cannot be set from here); throws
	 * IOException when there is no picture or the file cannot be written.
	 */
	public static Bitmap convert_to_small_img(String srcPath, String destPath, Bitmap bmpOrg, int quality) throws IOException {
		Bitmap small = null;
		if (srcPath != null) {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(srcPath, bounds);
			int side = Math.max(bounds.outWidth, bounds.outHeight);
			int sample = 1;
			while (side / sample > SMALL_IMG_MAX_SIDE) {
				sample *= 2;
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			small = BitmapFactory.decodeFile(srcPath, opts);
		}
		if (small == null) {
			throw new IOException("no picture at " + srcPath);
		}
		File dest = new File(destPath);
		if (dest.getParentFile() != null) {
			dest.getParentFile().mkdirs();
		}
		FileOutputStream out = new FileOutputStream(dest);
		try {
			if (!small.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
				throw new IOException("cannot write " + destPath);
			}
			out.flush();
		} finally {
			out.close();
		}
		return small;
	}
}
