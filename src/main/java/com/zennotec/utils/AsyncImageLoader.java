/*
 * Downloads images on a worker thread owned by each instance and keeps the bytes in a map shared
 * with callers. loadImage answers from that map, keyed by StringUtils.getRealImgUrl of the URL, or
 * queues a request that carries a Handler made on the calling thread. The worker takes requests
 * off the queue, downloads each one, stores non-null results in the map and sends the bytes to
 * that Handler, which passes them to the caller's ImageCallback. Every map access here locks on
 * the map itself.
 */
package com.zennotec.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zennotec.bean.ImageRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncImageLoader implements Runnable {
	
	private static final String ACTIVITY_TAG = "AsyncImageLoader";
	private static AsyncImageLoader instance = null;
	private HashMap<String,byte[]> imageCache;
	private MyQueue requests;
	private Thread worker;
	
	/**
	 * Not synchronized; the first call's cache map is kept, and the arguments of later calls are
	 * ignored.
	 */
	public static AsyncImageLoader getInstance(Context context, HashMap<String,byte[]> imageCache) {
		if (instance == null) {
			instance = new AsyncImageLoader(context,imageCache);
		}
		return instance;
	}
	
	/**
	 * Each constructor call starts its own worker thread, whose loop has no exit.
	 */
	public AsyncImageLoader(Context context, HashMap<String,byte[]> imageCache) {
	
		this.imageCache = imageCache;
		requests = new MyQueue();
		
		worker = new Thread(this);
		
		worker.start();
	}
	
	public AsyncImageLoader(HashMap<String,byte[]> imageCache) {
		this.imageCache = imageCache;
		requests = new MyQueue();
		worker = new Thread(this);
		worker.start();
	}
	
	public byte[] loadImage(final String imageUrl,final ImageCallback imageCallback) {
		
		synchronized (imageCache) {
			if (imageCache.containsKey(StringUtils.getRealImgUrl(imageUrl))) {
				byte[] imageData=imageCache.get(StringUtils.getRealImgUrl(imageUrl));
				if (imageData != null) {
					Log.i(ACTIVITY_TAG, "use imageCache["+imageCache.size()+"]");
					return imageData;
				}
			}
		}
		
		if(imageUrl==null)
		{
			return null;
		}
		
		// Created without a Looper argument, so it binds to the calling thread's Looper; loadImage
		// must run on a thread that has one, such as the UI thread.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message message) {
				// The what field is not checked, so a failed download reaches the callback as null
				// bytes.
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
	 * Prepends StringUtils.DOWNLAODPROFILE_IMG_URLSUFFIX and reads the body one byte at a time;
	 * any exception gives null, since imageBytes is set only after a full read.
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
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);		
		
		while(true) {
			Handler handler = null;
			try {
				// An empty queue is polled once a second, so a new request can wait up to a second
				// before its download starts.
				if (requests.isEmpty()) {
					Thread.sleep(1000);
					continue;
				}
				
				ImageRequest ir = (ImageRequest)requests.get(0);
				requests.remove(0);
				if (ir != null) 
				{
					String imgurl = ir.getImageUrl();
					handler = ir.getHandler();
					Log.v(ACTIVITY_TAG, requests.size()+"---"+StringUtils.getRealImgUrl( imgurl));
					byte[] rst= loadImageFromUrl(imgurl);
					// Failed downloads are not cached, so a later loadImage for the same URL
					// queues another attempt.
					if(rst!=null){
					synchronized (imageCache) { imageCache.put(StringUtils.getRealImgUrl(imgurl) , rst); }
					}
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
