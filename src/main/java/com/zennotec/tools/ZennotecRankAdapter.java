/*
 * Binds rows of string-keyed maps to a ranking list layout, pairing each key in the from array
 * with the view id at the same index in the to array. getView inflates the layout only when no
 * recycled view is given and caches the child views as the view's tag. bindView then fills each
 * child: TextViews get text, and values ending in ".zyprank" become a rank number on a badge
 * background. ImageViews get a resource, bytes, a drawable or a URL. URL images come from the
 * AsyncImageLoader passed in; a late load updates the view still tagged with that URL and triggers
 * a rebind.
 */
package com.zennotec.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zennotec.utils.AsyncImageLoader;
import com.zennotec.utils.ImageUtils;
import com.zennotec.wb.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;

public class ZennotecRankAdapter extends SimpleAdapter {
	private int[] mTo;
	private String[] mFrom;
	private ArrayList<? extends HashMap<String, ?>> mData;
	private int mResource;
	private LayoutInflater mInflater;
	private ListView mlistView;
	private HashMap<String, byte[]> mimageCache;
	private AsyncImageLoader asyncImageLoader;
	private Thread worker;
	private BlockingQueue requests;

	public ZennotecRankAdapter(Context context,
			ArrayList<? extends HashMap<String, ?>> data, int resource,
			String[] from, int[] to, ListView listView,
			HashMap<String, byte[]> imageCache, AsyncImageLoader imageLoader) {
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

		// The loop runs over the keys, so each index must also exist in the holder list, which has
		// one slot per id in mTo.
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
					// 排名文本以 ".zyprank" 结尾，去掉后缀并按名次设置背景
					if (text != null && text.endsWith(".zyprank")) {
						// The suffix is cut at its first occurrence, and the rest must parse as an
						// int: "2.zyprank" becomes "2" and gets ranktop, while "12.zyprank"
						// becomes "12" and gets rankdown; a non-numeric prefix makes parseInt
						// throw a NumberFormatException out of getView.
						text = text.substring(0, text.indexOf(".zyprank"));
						// Ranks 1 to 3 get ranktop, the others rankdown.
						if (4 > Integer.parseInt(text)) {
							((TextView) v).setBackgroundResource(R.drawable.ranktop);
							((TextView) v).setGravity(Gravity.CENTER);
						} else {
							((TextView) v).setBackgroundResource(R.drawable.rankdown);
							((TextView) v).setGravity(Gravity.CENTER);
						}
					}
					// No setViewText is declared in this class, so SimpleAdapter's version sets
					// the text as is; blank values are not hidden here, and the view's visibility
					// is never changed.
					setViewText((TextView) v, text);
				} else if (v instanceof ImageView) {
					// Resource ids are set without touching visibility, while drawables and bytes
					// force the view visible.
					if (data instanceof Integer)
						setViewImage((ImageView) v, (Integer) data);
					else {
						if (data instanceof Drawable) {
							((ImageView) v).setVisibility(View.VISIBLE);
							setViewImage((ImageView) v, (Drawable) data);
						} else if (data instanceof byte[]) {
							((ImageView) v).setVisibility(View.VISIBLE);
							setViewImage((ImageView) v, (byte[]) data);
						} else {
							// An empty URL clears the image and its tag, and leaves the visibility
							// unchanged.
							if (text == null || "".equals(text.trim())) {
								((ImageView) v).setTag(null);
								((ImageView) v).setImageDrawable(null);
								// Clearing the tag also keeps a pending load for an earlier URL
								// from finding this view through findViewWithTag.
								continue;
							}
							setViewImage((ImageView) v, text);
						}
					}
				} else {
					Log.i("ADAPTER", v.getClass().getName()
							+ " is not a "
							+ " view that can be bounds by this SimpleAdapter");
				}
			}
		}
	}

	public void setViewImage(ImageView v, int value) {
		v.setImageResource(value);
	}

	public void setViewImage(ImageView v, Drawable value) {
		Bitmap bmpOrg = null;
		if ((bmpOrg = ImageUtils.getRoundedCornerBitmap(value)) == null) {
			v.setImageResource(R.drawable.defaultimage);
			return;
		}
		v.setImageBitmap(bmpOrg);
	}

	public void setViewImage(ImageView v, byte[] value) {
		Bitmap bmpOrg = null;
		if ((bmpOrg = ImageUtils.Bytes2Bimap(value)) == null) {
			v.setImageResource(R.drawable.defaultimage);
			return;
		}
		v.setImageBitmap(bmpOrg);
	}

	public void setVisible() {

		this.notifyDataSetChanged();

	}

	public void setViewImage(ImageView imageView, String imageURL) {
		// The URL tag lets the load callback find this view through findViewWithTag, and only
		// while it still shows that URL.
		imageView.setTag(imageURL);

		byte[] cachedImage = null;

		// Cached bytes come back at once and are shown directly; a null return leaves the default
		// image until the callback delivers the data.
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
						// The rebind runs after every completed load, whether or not a tagged view
						// was found.
						ZennotecRankAdapter.this.setVisible();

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
