package com.zennotec.bean;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Not in the first commit; written from its caller (FileUtils).
 * The root-reply statuses (status id to JSON text) as FileUtils serializes them.
 */
public class RootRelpyTimeLineDataBean implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private HashMap<String, Object> data;
	
	public HashMap<String, Object> getData() {
		return data;
	}
	
	public void setData(HashMap<String, Object> data) {
		this.data = data;
	}
}
