/*
 * Binds rows of a search result list from maps of column values, pairing each key in from with the
 * view id at the same index in to. Text views get the value as text, and in the one column named
 * by the tip column every literal match of the search keyword is colored red. Image views accept a
 * resource id, a Drawable, raw bytes or a URL. A URL image is taken from the shared
 * AsyncImageLoader: cached bytes show at once, otherwise a default image shows until the loader's
 * callback draws the row and refreshes the list.
 */
package com.zennotec.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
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
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZennotecSearchAdapter extends SimpleAdapter {

	private int mResource;
	private ArrayList<? extends HashMap<String, ?>> mData;
	private int[] mTo;
	private String[] mFrom;
	private LayoutInflater mInflater;
	
	/**
	 * Applied in sp to each bound text view on every bind, so a change shows after the next
	 * refresh.
	 */
	private float textsize=16;
	private HashMap<String,byte[]> mimageCache;
	private AsyncImageLoader asyncImageLoader = null;
	private ListView mlistView;
	private String mkeyword;
	private String mtipcolumn;
	
	public float getTextsize() {
		return textsize;
	}

	public void setTextsize(float textsize) {
		this.textsize = textsize;
	}

	/**
	 * The keyword loses its first '#' before matching, and a null tipcolumn turns highlighting
	 * off.
	 */
	public ZennotecSearchAdapter(Context context,
			ArrayList<? extends HashMap<String, ?>> data, int resource,
			String[] from, int[] to,ListView listView,String keyword,String tipcolumn,HashMap<String,byte[]> imageCache,AsyncImageLoader imageLoader) {
		
		super(context, data, resource, from, to);

		mData = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mlistView = listView;
		mimageCache = imageCache;
		asyncImageLoader=imageLoader;
		mkeyword=keyword;
		mtipcolumn=tipcolumn;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, mResource);
	}

	private View createViewFromResource(int position, View convertView,
			ViewGroup parent, int resource) {
		View v;
		// A new row is inflated once, and its child views are found once and kept in the tag in
		// mTo order, so recycled rows skip findViewById.
		if (convertView == null) {
			v = mInflater.inflate(resource, null);

			// cache the bound child views in the tag
			final int count = mTo.length;
			final ArrayList<View> list = new ArrayList<View>();
			for (int i = 0; i < count; i++) {
				list.add(v.findViewById(mTo[i]));
			}
			v.setTag(list);
		} else {
			v = convertView;
		}

		bindView(position, v);

		return v;
	}

	/**
	 * Entry i of the tag list is the view for key mFrom[i], so mFrom and mTo must line up index by
	 * index; a row without that tag list binds nothing.
	 */
	private void bindView(int position, View view) {
		final Map dataSet = mData.get(position);

		if (dataSet == null) {
			return;
		}

		final ArrayList<View> list = (ArrayList<View>) view.getTag();
		final int count = mFrom.length;

		for (int i = 0; list != null && i < count; i++) {

			final View v = list.get(i);
			if (v != null) {
				final Object data = dataSet.get(mFrom[i]);
				// A missing value binds as empty text, which clears a recycled text view and sends
				// image views to the clearing branch.
				String text = data == null ? "" : data.toString();
				if (text == null) {
					text = "";
				}

				if (v instanceof TextView) {
					
					if (mtipcolumn != null && mtipcolumn.equals(mFrom[i])) {
						String showinfo=text;
						
						// highlight every occurrence of the keyword
						String keyword=mkeyword.replaceFirst("#","");
						// Pattern.quote makes regex characters in the keyword literal. For keyword
						// "#rain" and text "rain and rainbow", the matches are 0..4 and 9..13, and
						// both ranges get a red span.
						Pattern p = Pattern.compile("(" + Pattern.quote(keyword) + ")");
						Matcher m = p.matcher(showinfo);
						ArrayList<String> valuelist=new ArrayList<String>();
				        while (m.find()) 
				        {
				        	String groupstr=m.group();
				        	int start=m.start();
				        	int end=start+groupstr.length();
				        	// Each match is kept as "start,end" with end exclusive, then split
				        	// back into numbers when the spans are set.
				        	valuelist.add(""+start+","+end);
				        }
				        
						SpannableStringBuilder style=new SpannableStringBuilder(showinfo); 
						for(int x=0;x<valuelist.size();x++)
						{
							String vx=valuelist.get(x);
						style.setSpan(new ForegroundColorSpan(Color.RED),new Integer(vx.split(",")[0]), new Integer(vx.split(",")[1]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
						}
						// The Spannable overload sets the styled text directly, so this column
						// skips the HTML decoding that the String overload applies.
						setViewText((TextView) v, style);
					} else {

						setViewText((TextView) v, text);
					}
					
				} else if (v instanceof ImageView) {

					if (data instanceof Integer) {
						setViewImage((ImageView) v, (Integer) data);
					} else if (data instanceof Drawable)
					{
						((ImageView) v).setVisibility(ImageView.VISIBLE);
						setViewImage((ImageView) v, (Drawable) data);
					} else if (data instanceof byte[])
					{
						((ImageView) v).setVisibility(ImageView.VISIBLE);
						setViewImage((ImageView) v, (byte[]) data);

					} else if (text != null && !"".equals(text.trim())) {
						setViewImage((ImageView) v, text);
					} else {
						((ImageView) v).setTag(null);
						((ImageView) v).setImageDrawable(null);
					}

				} else {
					Log.i("ADAPTER", v.getClass().getName()
							+ " is not a "
							+ " view that can be bounds by this SimpleAdapter");

				}
			}
		}
	}

	public void setViewText(TextView v, SpannableStringBuilder style) {

		v.setTextSize(this.getTextsize());
		v.setText(style);

	}
	
	@Override
	public void setViewText(TextView v, String text) {

		v.setTextSize(this.getTextsize());
		
		// All other text columns go through StringUtils.decodeHtml and StringUtils.setTextHtml
		// rather than plain setText.
		StringUtils.setTextHtml( v , StringUtils.decodeHtml(text));
	
	}
	
	/**
	 * The image callback calls this after each finished request, so visible rows are rebound and
	 * pick up the newly cached bytes.
	 */
	public void setVisible() {
		this.notifyDataSetChanged();
	}
	
	public void setViewImage(ImageView v, byte[] value) {
		Bitmap bmpOrg = ImageUtils.Bytes2Bimap(value);
		if (bmpOrg == null) {
			v.setImageResource(R.drawable.defaultimage);
		} else {
			v.setImageBitmap(bmpOrg);
		}
	}

	@Override
	public void setViewImage(ImageView v, int value) {
		v.setImageResource(value);
	}

	public void setViewImage(ImageView v, Drawable drawable) {

		Bitmap bmpOrg = ImageUtils.getRoundedCornerBitmap(drawable);
		if (bmpOrg == null) {
			v.setImageResource(R.drawable.defaultimage);
		} else {
			v.setImageBitmap(bmpOrg);
		}
	}

	@Override
	public void setViewImage(ImageView imageView, String imageUrl) {

		// The tag must be set before loading, because the callback finds the row by this URL; if
		// the row has since been rebound to another URL, the lookup returns null and the stale
		// image is dropped.
		imageView.setTag(imageUrl);
		// Returns cached bytes at once, or null after queuing a download; the callback later runs
		// on the thread that made this call.
		byte[] cachedImage = asyncImageLoader.loadImage(imageUrl,
				new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(byte[] imageData, String imageUrl) {
						ImageView imageViewByTag = (ImageView) mlistView
								.findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
							try {
								Bitmap bmpOrg = ImageUtils
										.Bytes2Bimap(imageData);
								imageViewByTag.setImageBitmap(bmpOrg);
							} catch (Exception e2) {
							}
						}
						// This runs even when the row was not found or decoding failed, so the
						// list refreshes once per finished request.
						setVisible();
					}
				});
		if (cachedImage == null) {
			imageView.setImageResource(R.drawable.defaultimage);
		} else {
			try {
				Bitmap bmpOrg = ImageUtils.Bytes2Bimap(cachedImage);
				imageView.setImageBitmap(bmpOrg);
			} catch (Exception e1) {
			}
		}
	}

	private class ViewHolder {
		ArrayList<View> list = null;

		public ViewHolder() {
			list = new ArrayList<View>();
			
		}
	}

}
