package com.zennotec.bean;

import android.os.Handler;

/**
 * Not in the first commit; written from its callers (AsyncImageLoader, AsyncImageXDBLoader, MyQueue).
 * One queued image download: the URL and the handler that receives the bytes.
 */
public class ImageRequest {
	private String imageUrl;
	private Handler handler;
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
