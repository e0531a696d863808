/*
 * Downloads an image from a URL on a background task and shows it in an ImageView, with handling
 * that depends on an integer image type. fetchDrawable does the work off the UI thread. Profile
 * images are decoded straight from the HTTP stream, map images are loaded through ImageUtils, and
 * other images are first written to a JPEG file and then decoded from it. Each
 * fetchDrawableOnThread call stores the type in a shared field and creates a Handler that receives
 * the finished bitmap and updates the view.
 */
package com.zennotec.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zennotec.wb.R;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DrawableManager {
	/**
	 * Shared by every call on this instance; the handlers read it when the result arrives, not
	 * when the request was made, so a later call with another type changes how an earlier pending
	 * image is shown.
	 */
	private int imgtype = 0;
	private ProgressBar mprogressBar;
	
	/**
	 * Returns the decoded bitmap, or null when the download fails or any step throws.
	 */
	public Bitmap fetchDrawable(String urlString) {
		try{		
			
			// Map images skip the stream, file and decoding steps below and come entirely from
			// ImageUtils.
			if(imgtype == Constant.downloadimgtype_mapinfo){
				return ImageUtils.getBitMap(urlString);
			}
			
			InputStream is = fetch(urlString);
			if(null==is){
				return null;
			}
			String filepath = null;
			Bitmap bitmap = null;
			
			// Profile images are decoded in memory and never written to disk.
			if(imgtype==Constant.downloadimgtype_profileimg){
				bitmap = BitmapFactory.decodeStream(is);
			}else {
				if(imgtype==Constant.downloadimgtype_attachesimg){
			    	  // The file is named after the text after the last slash, so ".../img/a.jpg"
			    	  // is written as "a.jpg" and URLs sharing that last part share a file.
			    	  filepath = FileUtils.writeTempJPEGFile(is,
			    		urlString.substring(urlString.lastIndexOf("/") + 1,
						urlString.length()));	
				}else if(imgtype==Constant.downloadimgtype_mapinfo){
						filepath = FileUtils.writeJPEGFile(is, System.currentTimeMillis()+"");		
				}
				else{
			    	  filepath = FileUtils.writeJPEGFile(is,
			    		urlString.substring(urlString.lastIndexOf("/") + 1,
						urlString.length()));
				    }
				  bitmap = BitmapFactory.decodeFile(filepath);
				}
			is.close();
			return bitmap;
		} catch (Exception ex) {
			Log.i("", String.valueOf(ex.getMessage()));
			return null;
		}
	}
	
	public void fetchDrawableOnThread(final String urlString,
			final ImageView imageView,int imagetype) 
	{
		imgtype = imagetype;
		// Profile images show the default avatar while loading; other types keep whatever the view
		// already shows.
		if (imagetype == Constant.downloadimgtype_profileimg) 
			imageView.setImageResource(R.drawable.defaultimage);
		// A Handler created with no Looper argument binds to the calling thread's Looper, so this
		// method must be called from a thread that has one, normally the UI thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) 
			{
				if(imgtype == Constant.downloadimgtype_profileimg)
				{
					// Profile results are rounded and shown with no check for a failed download.
					Bitmap nBitmap = ImageUtils.getRoundedCornerBitmap((Bitmap) message.obj);
					imageView.setImageBitmap(nBitmap);
				}
				else
				{
					imageView.setVisibility(View.VISIBLE);
					Bitmap bmp = (Bitmap)message.obj;
					//判断是否加载完成，如果完成则显示，否则显示默认'加载错误'图片
					if(null != bmp){
						if(imgtype == Constant.downloadimgtype_mapinfo){
							int w = bmp.getWidth();
							
							// Keeps rows 40 to 169 at full width. A bitmap shorter than 170 px
							// is kept whole, since createBitmap would throw.
							Bitmap tBitmap = bmp.getHeight() < 170 ? bmp : Bitmap.createBitmap(bmp, 0, 40, w, 130);
							
							bmp= ImageUtils.getRoundedCornerBitmap(tBitmap);
						}
						imageView.setImageBitmap(bmp);
					}
					else
					{
						// A failed map image hides the view completely; other failed types keep
						// the view and show the load-failure background.
						if(imgtype == Constant.downloadimgtype_mapinfo){
							imageView.setImageBitmap(null);
							imageView.setVisibility(View.GONE);
						}
						else
						{
						imageView.setImageBitmap(null);
						imageView.setBackgroundResource(R.drawable.pic_loading_fail);
						}
					}
				}
			}
		};

		try 
		{
			// doInBackground runs off the UI thread and only sends the result to the handler,
			// which applies it on the handler's thread.
			new AsyncTask<String, Integer, String>() {
				protected String doInBackground(String... params) {
					Bitmap bmp = fetchDrawable(urlString);
					//将bmp放入Message
					Message message = handler.obtainMessage(1, bmp);
					handler.sendMessage(message);
					return null;
				}
			}.execute("");
		} catch (Exception e) {
		}
	}
	
	
	
	/**
	 * Adds a progress bar that the handler hides once a non-profile image arrives, and enables the
	 * view only when the bitmap loaded.
	 */
	public void fetchDrawableOnThread(final String urlString,
			final ImageView imageView,int imagetype,final ProgressBar watingBar) 
	{
		
		imgtype = imagetype;
		mprogressBar = watingBar;
		// Attachment images keep their current content while loading; other non-profile types show
		// the loading image.
		if (imagetype == Constant.downloadimgtype_profileimg) 
			imageView.setImageResource(R.drawable.defaultimage);
		else if(Constant.downloadimgtype_attachesimg!=imagetype)
			imageView.setImageResource(R.drawable.loading);
		final Handler handler = new Handler() 
		{
			@Override
			public void handleMessage(Message message) {
				if(imgtype == Constant.downloadimgtype_profileimg)
				{
					Bitmap nBitmap = ImageUtils.getRoundedCornerBitmap((Bitmap) message.obj);
					imageView.setImageBitmap(nBitmap);
				}
				else
				{
					// The bar is stored in a field, so with a shared instance the most recent
					// call's bar is the one hidden.
					if(null != mprogressBar){
						mprogressBar.setVisibility(View.GONE);
					}
					
					imageView.setVisibility(View.VISIBLE);
					Bitmap bmp = (Bitmap)message.obj;
					//判断是否加载完成，如果完成则显示，否则显示默认'加载错误'图片
					if(null != bmp){
						imageView.setImageBitmap(bmp);
						imageView.setEnabled(true);
					}
					else
					{
						imageView.setImageBitmap(null);
						imageView.setBackgroundResource(R.drawable.pic_loading_fail);
						// Disabling the view stops it responding to input after a failed load.
						imageView.setEnabled(false);
					}
				}
			}
		};
		try {
			new AsyncTask<String, Integer, String>()
			{
				protected String doInBackground(String... params) {
					Bitmap bmp = fetchDrawable(urlString);
					//将bmp放入Message
					Message message = handler.obtainMessage(1, bmp);
					handler.sendMessage(message);
					return null;		
				}
			}.execute("");
		} catch (Exception e) {
		}
	}
	

	/**
	 * Returns the response body stream whatever the HTTP status, or null on a network error; the
	 * caller must close it.
	 */
	private InputStream fetch(String urlString)
	{	
		try {
			DefaultHttpClient httpClient=new DefaultHttpClient();
			
	        HttpGet request = new HttpGet(urlString);
	        HttpResponse response = httpClient.execute(request);
	       
	        return response.getEntity().getContent();//获取到HttpEntity，然后再调度它的getContent()方法，得到InputStream
	        
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
