package com.zennotec.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Not in the first commit; written from its caller (FileUtils).
 * A user's cached timeline rows as FileUtils serializes them.
 */
public class TimeLineDataBean implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private ArrayList<HashMap<String, Object>> data;
	
	public ArrayList<HashMap<String, Object>> getData() {
		return data;
	}
	
	public void setData(ArrayList<HashMap<String, Object>> data) {
		this.data = data;
	}
}
