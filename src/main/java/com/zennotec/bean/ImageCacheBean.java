package com.zennotec.bean;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Not in the first commit; written from its caller (FileUtils).
 * The image cache (URL to image bytes) as FileUtils serializes it.
 */
public class ImageCacheBean implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private HashMap<String, byte[]> data;
	
	public HashMap<String, byte[]> getData() {
		return data;
	}
	
	public void setData(HashMap<String, byte[]> data) {
		this.data = data;
	}
}
