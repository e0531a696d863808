/*
 * Binds rows of string-keyed maps to a list item layout, pairing each key in the from array with
 * the view id at the same index in the to array. getView inflates the layout only when no recycled
 * view is given and stores the child views as the view's tag. bindView then fills each child by
 * widget type: text for TextViews, images for ImageViews, a background tint for LinearLayouts and
 * visibility for RelativeLayouts. ImageViews take resource ids, bytes, drawables or URLs. URL
 * images come through the AsyncImageXDBLoader passed in; when one arrives late, the callback
 * updates the view still tagged with that URL and asks the list to rebind.
 */
package com.zennotec.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zennotec.db.DBAdapter;
import com.zennotec.utils.AsyncImageXDBLoader;
import com.zennotec.utils.ImageUtils;
import com.zennotec.utils.StringUtils;
import com.zennotec.wb.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ZennotecDBAdapter extends SimpleAdapter {
	private float textsize = 16;
	/**
	 * View ids filled for each row; index i pairs with key mFrom[i], and the holder list built in
	 * createViewFromResource follows the same order.
	 */
	private int[] mTo;
	private String[] mFrom;
	private ArrayList<? extends HashMap<String, ?>> mData;
	private int mResource;
	private LayoutInflater mInflater;
	private ListView mlistView;
	private HashMap<String, byte[]> mimagedataCache;
	private AsyncImageXDBLoader asyncImageXDBLoader;

	public float getTextsize() {
		return textsize;
	}

	public void setTextsize(float textsize) {
		this.textsize = textsize;
	}

	public ZennotecDBAdapter(Context context,
			ArrayList<? extends HashMap<String, ?>> data, int resource,
			String[] from, int[] to, ListView listView,
			HashMap<String, byte[]> imagedataCache, DBAdapter db,
			AsyncImageXDBLoader imageDBLoader) {
		super(context, data, resource, from, to);
		mData = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mlistView = listView;
		mimagedataCache = imagedataCache;
		this.asyncImageXDBLoader = imageDBLoader;
		// A cache color hint of 0 is transparent, so the list does not paint a solid color behind
		// rows while scrolling.
		mlistView.setCacheColorHint(0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, mResource);
	}

	private View createViewFromResource(int position, View convertView,
			ViewGroup parent, int resource) {
		View v;
		// Only a fresh view is inflated and scanned with findViewById; a recycled convertView
		// already carries its holder tag, so binding reuses those lookups.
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

		final int count = mTo.length;

		// Slot i of the holder is the view for mTo[i]; a null slot means the layout lacks that id,
		// and it is skipped.
		for (int i = 0; holder != null && i < count; i++) {
			final View v = holder.get(i);
			if (v != null) {
				final Object data = dataSet.get(mFrom[i]);
				String text = data == null ? "" : data.toString();
				if (text == null) {
					text = "";
				}
				// Visibility is set on every bind because a recycled row may have been hidden for
				// an earlier item; an empty, blank or literal "null" string hides the TextView.
				if (v instanceof TextView) {
					if (text == null || "".equals(text.trim())
							|| "null".equals(text.trim())) {
						((TextView) v).setVisibility(View.GONE);
						continue;
					} else {
						((TextView) v).setVisibility(View.VISIBLE);
					}
					setViewText((TextView) v, text);
				} else if (v instanceof ImageView) {
					// The value's type picks the image source: an Integer is a resource id, a
					// byte[] is decoded, a Drawable is rounded, and anything else is taken as a
					// URL string, with a blank URL hiding the view.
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
						if (text == null || "".equals(text.trim())) {
							((ImageView) v).setVisibility(View.GONE);
							continue;
						}
						((ImageView) v).setVisibility(View.VISIBLE);
						setViewImage((ImageView) v, text);
					}
				} else if (v instanceof LinearLayout) {// 如果当前列表被点击过，则设置元素颜色
					if (data != null) {
						if ("".equals(text.trim())) {// 当无信息时背景色无色
							((LinearLayout) v).setBackgroundColor(0xffffff);
						} else {// 有信息时背景色淡蓝
							((LinearLayout) v).setBackgroundColor(0xffe0f1fb);
						}
					}
				} else if (v instanceof RelativeLayout) {// 根据布尔值显示或隐藏元素
					if (data instanceof Boolean) {
						boolean isclicked = Boolean.parseBoolean(data
								.toString());
						if (isclicked) {
							((RelativeLayout) v).setVisibility(View.VISIBLE);
						} else {
							((RelativeLayout) v).setVisibility(View.GONE);
						}
					}
				} else {
					// Views of other types are left untouched and only logged.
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
		// The stored size is applied on each bind, so a change through setTextsize shows once the
		// list rebinds; the float overload reads it as scaled pixels.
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
		// Bytes that fail to decode fall back to the default image, so the view does not keep an
		// earlier row's picture.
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
		// Triggers a rebind of the visible rows; the image callback calls it so rows redraw after
		// a load finishes.
		this.notifyDataSetChanged();
	}

	public void setViewImage(ImageView imageView, String imageURL) {
		 // The URL tag records which image this view currently waits for; the callback finds views
		 // by this tag, so a recycled view that has moved on to another URL is not given the old
		 // image.
		 imageView.setTag(imageURL);
		 
		byte[] cachedImage = null;
		// A non-null return means the bytes are ready and are shown at once; null means loading
		// goes on in the background, and the default image stays until the callback runs.
		if ((cachedImage = asyncImageXDBLoader.loadImage(imageURL,
				new com.zennotec.utils.AsyncImageXDBLoader.ImageCallback() {
					public void imageLoaded(byte[] imageData,
							String imageUrl) {// 当后台线程加载完图片后调用以更新图片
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
						// The rebind runs after every completed load, whether or not a tagged view
						// was found.
						ZennotecDBAdapter.this.setVisible();
					}
				})) == null) {// 图片尚未加载，先显示默认图片
			imageView.setImageResource(R.drawable.defaultimage);
			return;
		} else {// 已有图片数据，直接显示
			try {
				Bitmap bmpOrg = ImageUtils.Bytes2Bimap(cachedImage);
				imageView.setImageBitmap(bmpOrg);
			} catch (Exception e) {
			}
		}

	}

}
