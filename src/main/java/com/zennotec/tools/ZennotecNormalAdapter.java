package com.zennotec.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zennotec.utils.AsyncImageLoader;
import com.zennotec.utils.ImageUtils;
import com.zennotec.utils.StringUtils;
import com.zennotec.wb.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter that binds rows from maps of values to TextViews and ImageViews. Image strings are
 * loaded as URLs through AsyncImageLoader.
 */
public class ZennotecNormalAdapter extends SimpleAdapter {
	private float textsize = 16;
	private int[] mTo;
	private String[] mFrom;
	private ArrayList<? extends HashMap<String, ?>> mData;
	private int mResource;
	private LayoutInflater mInflater;
	private ListView mlistView;
	private HashMap<String, byte[]> mimageCache;
	private AsyncImageLoader asyncImageLoader;

	public float getTextsize() {
		return textsize;
	}

	public void setTextsize(float textsize) {
		this.textsize = textsize;
	}

	/**
	 * from and to are paired by index. listView is kept so that the image callback can find a row
	 * by its URL tag.
	 */
	public ZennotecNormalAdapter(Context context,
			ArrayList<? extends HashMap<String, ?>> data, int resource,
			String[] from, int[] to, ListView listView,
			HashMap<String, byte[]> imageCache,
			AsyncImageLoader imageLoader) {
		super(context, data, resource, from, to);
		mData = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mlistView = listView;
		mimageCache = imageCache;
		asyncImageLoader = imageLoader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, mResource);
	}

	/**
	 * Caches the views for the ids in mTo in the row's tag, in mTo order, so recycled rows skip
	 * findViewById.
	 */
	private View createViewFromResource(int position, View convertView,
			ViewGroup parent, int resource) {
		View v;
		if (convertView == null) {
			v = mInflater.inflate(resource, null);

			final int[] to = mTo;
			final int count = to.length;
			final ArrayList<View> holder = new ArrayList<View>();

			for (int i = 0; i < count; i++) {
				final View vv = v.findViewById(to[i]);
				holder.add(vv);
			}
			v.setTag(holder);

		} else {
			v = convertView;
		}

		bindView(position, v);

		return v;
	}

	private void bindView(int position, View view) {
		final HashMap dataSet = mData.get(position);
		if (dataSet == null) {
			return;
		}

		@SuppressWarnings("unchecked")
		final ArrayList<View> holder = (ArrayList<View>) view.getTag();

		// The loop runs over mFrom, but the holder has mTo.length entries. So from must not be
		// longer than to.
		final int count = mFrom.length;

		for (int i = 0; holder != null && i < count; i++) {
			final View v = holder.get(i);
			if (v != null) {
				final Object data = dataSet.get(mFrom[i]);
				String text = data == null ? "" : data.toString();
				if (text == null) {
					text = "";
				}
				if (v instanceof TextView) {
					// Empty, whitespace-only or "null" text hides the view. Otherwise VISIBLE is
					// restored, since the row may be a recycled one that was hidden.
					if (text == null || "".equals(text.trim())
							|| "null".equals(text.trim())) {
						((TextView) v).setVisibility(View.GONE);
						continue;
					} else {
						((TextView) v).setVisibility(View.VISIBLE);
					}
					setViewText((TextView) v, text);
				} else if (v instanceof ImageView) {
					// Integer means a resource id, byte[] means encoded image data, and Drawable
					// is rounded. Any other value is used as an image URL.
					if (data instanceof Integer) {
						((ImageView) v).setVisibility(View.VISIBLE);
						setViewImage((ImageView) v, (Integer) data);
					} else if (data instanceof byte[]) {
						((ImageView) v).setVisibility(View.VISIBLE);
						setViewImage((ImageView) v, (byte[]) data);
					} else if (data instanceof Drawable) {
						((ImageView) v).setVisibility(View.VISIBLE);
						setViewImage((ImageView) v, (Drawable) data);
					} else {
						// A missing value becomes "" above, so the image is hidden.
						if (text == null || "".equals(text.trim())) {
							((ImageView) v).setVisibility(View.GONE);
							continue;
						}
						((ImageView) v).setVisibility(View.VISIBLE);
						setViewImage((ImageView) v, text);
					}
				} else {
					Log.i("ADAPTER", v.getClass().getName()
							+ " is not a "
							+ " view that can be bounds by this SimpleAdapter");
				}
			}
		}
	}

	/**
	 * Called by bindView() to set the text for a TextView.
	 * 
	 * @param v
	 *            TextView that is to receive the text
	 * @param text
	 *            the text to be set for the TextView
	 */
	public void setViewText(TextView v, String text) {
		// setTextSize(float) is in sp. The text is HTML-decoded and then set as HTML.
		v.setTextSize(this.getTextsize());
		StringUtils.setTextHtml(v, StringUtils.decodeHtml(text));
	}

	/**
	 * Called by bindView() to set the image for an ImageView from a resource
	 * id.
	 * 
	 * @param v
	 *            ImageView that is to receive the image
	 * @param value
	 *            the resource id of the image
	 */
	public void setViewImage(ImageView v, int value) {
		v.setImageResource(value);
	}

	/**
	 * Called by bindView() to set the image for an ImageView from image bytes.
	 * 
	 * @param v
	 *            ImageView that is to receive the image
	 * @param value
	 *            the image data
	 */
	public void setViewImage(ImageView v, byte[] value) {
		Bitmap bmpOrg = null;
		// Bytes that decode to null show the default image instead.
		if ((bmpOrg = ImageUtils.Bytes2Bimap(value)) == null) {
			v.setImageResource(R.drawable.defaultimage);
			return;
		}
		v.setImageBitmap(bmpOrg);
	}

	/**
	 * Called by bindView() to set the image for an ImageView from a drawable.
	 * 
	 * @param v
	 *            ImageView that is to receive the image
	 * @param drawable
	 *            the drawable to be shown with rounded corners
	 */
	public void setViewImage(ImageView v, Drawable drawable) {

		Bitmap bmpOrg = null;
		if ((bmpOrg = ImageUtils.getRoundedCornerBitmap(drawable)) == null) {
			v.setImageResource(R.drawable.defaultimage);
			return;
		}
		v.setImageBitmap(bmpOrg);
	}

	public void setVisible() {

		this.notifyDataSetChanged();

	}

	public void setViewImage(ImageView imageView, String imageURL) {
		// 用图片地址标记该视图，回调时据此查找
		imageView.setTag(imageURL);

		byte[] cachedImage = null;

		// A null result means the image is not ready yet. The callback then fills whichever view
		// still carries this URL.
		if ((cachedImage = asyncImageLoader.loadImage(imageURL,
				new com.zennotec.utils.AsyncImageLoader.ImageCallback() {
					public void imageLoaded(byte[] imageData,
							String imageUrl) {// 图片加载完成后调用此函数
						ImageView imageViewByTag = (ImageView) mlistView
								.findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
							try {
								Bitmap bmpOrg = ImageUtils
										.Bytes2Bimap(imageData);
								imageViewByTag.setImageBitmap(bmpOrg);
							} catch (Exception e) {
							}
						}
						// Refreshes the whole list, whether or not a matching view was found.
						ZennotecNormalAdapter.this.setVisible();
					}
				})) == null) {

			imageView.setImageResource(R.drawable.defaultimage);

			return;
		} else {
			try {
				Bitmap bmpOrg = ImageUtils.Bytes2Bimap(cachedImage);
				imageView.setImageBitmap(bmpOrg);
			} catch (Exception e) {
			}
		}

	}
}
