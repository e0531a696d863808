/*
 * Queues image downloads for a background worker and keeps the bytes in a map shared with callers,
 * keyed by StringUtils.getRealImgUrl of the URL. A cache hit is returned at once. A miss queues a
 * request carrying a Handler made on the calling thread, and the worker later downloads the image,
 * caches a non-null result and sends the bytes to that Handler for the caller's ImageCallback.
 * getInstance keeps one shared instance; only the Context constructor sets up the queue and
 * worker.
 */
package com.zennotec.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zennotec.bean.ImageRequest;
import com.zennotec.db.DBAdapter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncImageXDBLoader implements Runnable {
	private DBAdapter dbAdapter = null;
	private HashMap<String,byte[]> mimagedataCache;
	private MyQueue requests;
	private Thread worker;
	
	/**
	 * Set by the first getInstance call; the adapter and cache passed by later calls are ignored.
	 */
	private static AsyncImageXDBLoader imageDBLoader = null;
	
	public static AsyncImageXDBLoader getInstance(Context context,
			DBAdapter dbAdapter, HashMap<String, byte[]> imagedataCache) {
		if (imageDBLoader == null) {
			imageDBLoader = new AsyncImageXDBLoader(context, dbAdapter,
					imagedataCache);
		}
		return imageDBLoader;
	}

	/**
	 * Starts a worker thread whose loop has no exit, so every instance built here keeps one
	 * running.
	 */
	public AsyncImageXDBLoader(Context context, DBAdapter dbAdapter,
			HashMap<String, byte[]> imagedataCache) {
		this.dbAdapter = dbAdapter;
		this.mimagedataCache = imagedataCache;
		requests = new MyQueue();

		worker = new Thread(this);

		worker.start();
	}
	
	/**
	 * Builds no queue and starts no worker, so loadImage needs an instance from the Context
	 * constructor.
	 */
	public AsyncImageXDBLoader(DBAdapter dbAdapter,
			HashMap<String, byte[]> imagedataCache) {
		this.dbAdapter = dbAdapter;
		this.mimagedataCache = imagedataCache;
	}
	
	public byte[] loadImage(final String imageUrl,
			final ImageCallback imageCallback) {
										
		// Two URLs that StringUtils.getRealImgUrl maps to the same key share one cache entry.
		synchronized (mimagedataCache) {
			if (mimagedataCache.containsKey(StringUtils.getRealImgUrl(imageUrl))) {
				byte[] imageData = mimagedataCache.get(StringUtils.getRealImgUrl(imageUrl));
				if (imageData != null) {
					Log.i("AsyncImageXDBLoader", "use mimagedataCache["+mimagedataCache.size()+"]");
					return imageData;
				}
			}
		}
		
		// A null URL still passes through the cache lookup above before null is returned here.
		if(imageUrl==null)
		{
			return null;
		}
		
		// Bound to the calling thread's Looper, so the callback runs on that thread, and the
		// caller must have a Looper.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded(( byte[])message.obj, imageUrl);
			}
		};
		
		ImageRequest ir = new ImageRequest();
		ir.setImageUrl(imageUrl);
		ir.setHandler(handler);
		requests.add(ir);
		
		return null;
	}
	
		public interface ImageCallback {
		public void imageLoaded(byte[] imageData, String imageUrl);
	}
	
		/**
		 * Prepends StringUtils.DOWNLAODPROFILE_IMG_URLSUFFIX and returns null on any exception,
		 * because imageBytes is assigned only after the whole body has been read.
		 */
		public byte[] loadImageFromUrl(String url) {
			byte[] imageBytes = null;

			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				String geturl = StringUtils.DOWNLAODPROFILE_IMG_URLSUFFIX + url;
				HttpGet request = new HttpGet(geturl);
				request.addHeader("referer", "http://t.newsportal.example");
				HttpResponse response = httpClient.execute(request);
				InputStream inputStream = response.getEntity().getContent();

				ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
				int ch;
				while ((ch = inputStream.read()) != -1) {
					bytestream.write(ch);
				}
				imageBytes = bytestream.toByteArray();

				bytestream.close();
				inputStream.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

			return imageBytes;
		}


		@Override
		public void run() {
			
			// Lower Android thread priority values are more favorable, so this runs one step ahead
			// of plain background priority.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND - 1);		
			
			while (true) {
				Handler handler = null;
				try {
					// An idle queue is checked once a second, which can delay a new request by up
					// to a second.
					if (requests.isEmpty()) {
						Thread.sleep(1000);
						continue;
					}

					ImageRequest ir = (ImageRequest) requests.get(0);
					requests.remove(0);
					if (ir != null) {
						String imgurl = ir.getImageUrl();
						handler = ir.getHandler();
						Log.v("AsyncImageXDBLoader", requests.size() + "---"+StringUtils.getRealImgUrl( imgurl));
						byte[] rst = loadImageFromUrl(imgurl);
						if (rst != null) {
							synchronized (mimagedataCache) { mimagedataCache.put(StringUtils.getRealImgUrl( imgurl), rst); }
						}
						// A null download result is still sent with what 0, and an exception sends
						// what 1 with null, so each taken request with a Handler gets one reply.
						Message message = handler.obtainMessage(0, rst);
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					if (handler != null) {
						Message message = new Message();
						message.what = 1;
						message.obj = null;
						handler.sendMessage(message);
					}
				}
			}
		}

	
}
