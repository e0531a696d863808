/*
 * Three updateColumn overloads set one key on the JSONObject stored under "one_timeline" in
 * timeline rows. The row is chosen by list index, by matching the JSON "id", or given directly.
 * The object is changed in place, so others holding it see the change.
 */
package com.zennotec.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NeteaseJson {
	
	// columnname xxx='xxxx' columnvalue = xxxx
	public static boolean updateColumn(ArrayList<HashMap<String, Object>> data, int index, String column, Object _value) {
		boolean rst = false;
		if(data == null)
			return rst;
		
		// index must be within the list; an out-of-range index throws.
		HashMap<String, Object> map = data.get(index);
		if(map != null) {
			JSONObject jsonobject = (JSONObject)map.get("one_timeline");
			try {
				// A JSONException, such as one for a NaN number, leaves the result false; a null
				// value removes the key.
				jsonobject.put(column, _value);
				map.put("one_timeline", jsonobject);
				rst = true;
			} catch (JSONException e) {
				Log.e("NeteaseJson", e.toString());
			}
		}
		
		return rst;
	}
	
	// columnname xxx='xxxx' columnvalue = xxxx
	public static HashMap<String, Object> updateColumn(ArrayList<HashMap<String, Object>> data, String microblogid, String column, Object _value) {
		HashMap<String, Object> rst = null;
		if(data == null)
			return rst;
		
		int size = data.size();
		// Returns the first row whose id equals microblogid; a row without "id" stops the search
		// with null, even when a later row matches.
		for(int i = 0; i<size; i++) {
			try {
			HashMap<String, Object> map = data.get(i);
			
			JSONObject jsonobject = (JSONObject)map.get("one_timeline");
			{
				String id = jsonobject.getString("id");
				if(id!=null && id.equals(microblogid)) {
					jsonobject.put(column, _value);
					map.put("one_timeline", jsonobject);
					rst = map;
					break;
				}
			}

			} catch (JSONException e) {
				Log.e("NeteaseJson", e.toString());
				break;
			}
			
		}
		return rst;
	}
	
	// columnname xxx='xxxx' columnvalue = xxxx
	public static boolean updateColumn(HashMap<String, Object> map, String column, Object _value) {
		boolean rst = false;
		
		if(map != null) {
			JSONObject jsonobject = (JSONObject)map.get("one_timeline");
			try {
				jsonobject.put(column, _value);
				map.put("one_timeline", jsonobject);
				rst = true;
			} catch (JSONException e) {
				Log.e("NeteaseJson", e.toString());
			}
		}
		
		return rst;
	}
}
