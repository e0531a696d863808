/*
 * AsyncTask that turns a profile image key into its bytes. It checks the shared in-memory map
 * first, then the database when a DBAdapter was given, then the network; it stores the result back
 * in the map and hands it to the Handler. doInBackground picks loadImageFromUrlDBX when dbAdapter
 * is set and loadImageFromUrlX otherwise, and every loader prefixes
 * StringUtils.DOWNLAODPROFILE_IMG_URLSUFFIX to the key to build the request URL. A failed load
 * yields null, which is still cached and sent.
 */
package com.zennotec.utils;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zennotec.db.DBAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MyAsyncTask extends AsyncTask<String, Integer, byte[]> {
	
	private DBAdapter dbAdapter = null;
	
	/**
	 * Owned by the caller and written from the worker thread; a key mapped to null counts as a
	 * miss.
	 */
	private HashMap<String, byte[]> imageCache;
	
    private Handler handler;
    
    public MyAsyncTask(DBAdapter db, HashMap<String, byte[]> cache , Handler hd) {
    	dbAdapter = db;
    	imageCache = cache;
    	handler = hd;
    }
    
    /**
     * Leaves dbAdapter null, so lookups go straight to the network.
     */
    public MyAsyncTask(HashMap<String, byte[]> cache , Handler hd) {
    	imageCache = cache;
    	handler = hd;
    }
    
    /**
     * Network-only loader, reading byte by byte; any exception is printed and null returned.
     */
    public byte[] loadImageFromUrl(String url) {
    	byte[] imageBytes = null;
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			String geturl = StringUtils.DOWNLAODPROFILE_IMG_URLSUFFIX+url;
			HttpGet request = new HttpGet(geturl);
			request.setHeader("referer", "http://t.163.com");
			HttpResponse response = httpClient.execute(request);
			InputStream input =  response.getEntity().getContent();
			
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			int ch;
			while ((ch = input.read()) != -1) {
				bytestream.write(ch);
			}
			imageBytes = bytestream.toByteArray();
			bytestream.close();
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imageBytes;
	}

	@Override
	protected byte[] doInBackground(String... params) {
		byte[] imageData;
		// A key holding null, such as an earlier failed load, triggers a new load; the result is
		// stored even if null, so it is retried next time.
		if(imageCache.containsKey(params[0])){
			imageData = imageCache.get(params[0]);
			if(imageData == null){
				if (dbAdapter != null) {
					imageData = loadImageFromUrlDBX(params[0]);
				} else {
					imageData = loadImageFromUrlX(params[0]);
				}
				
				//再次放入HashMap
				imageCache.put(params[0], imageData);
			}
		}else{
			
			if (dbAdapter != null) {
				imageData = loadImageFromUrlDBX(params[0]);
			} else {
				imageData = loadImageFromUrlX(params[0]);
			}
			imageCache.put(params[0], imageData);
		}
		
		
		// Sent with what 0 before returning, so the handler gets the bytes, possibly null, on its
		// own thread; onPostExecute is not overridden.
		Message message = handler.obtainMessage(0, imageData);
		handler.sendMessage(message);
        
		
		return imageData;
	}
    
	
	/**
	 * Looks up the key with getXUserData and reads the blob and id from the first row only. It
	 * falls back to HTTP and saves the bytes with insertOrUpdateXUser; with no row, id stays ""
	 * for that save.
	 */
	public byte[] loadImageFromUrlDB(String url) {
		byte[] imageData = null;
		try {
			byte[] dbImageData = null;
			
			
			Cursor cursor = dbAdapter.getXUserData(url);
			String id = "";
			if(cursor!=null && cursor.moveToFirst()) {
				dbImageData = cursor.getBlob(cursor.getColumnIndex("data_profile_image_url"));		
				id = cursor.getString(cursor.getColumnIndex("id"));
			}
			if (cursor != null) {
				cursor.close();
			}
			
			if (dbImageData == null) {
					DefaultHttpClient httpClient = new DefaultHttpClient();
					String geturl = StringUtils.DOWNLAODPROFILE_IMG_URLSUFFIX+url;
					HttpGet request = new HttpGet(geturl);
					request.setHeader("referer", "http://t.news.example");
					
					HttpResponse response;
					response = httpClient.execute(request);
					InputStream input =  response.getEntity().getContent();
					
					ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
					int ch;
					while ((ch = input.read()) != -1) {
						bytestream.write(ch);
					}
					imageData = bytestream.toByteArray();
					dbAdapter.insertOrUpdateXUser(id, url, imageData);
					bytestream.close();
					
					input.close();
			}else{
				imageData = dbImageData;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imageData;
	}
	
	
	/**
	 * Like loadImageFromUrl, but logs the URL, request and response; never touches the database.
	 */
	public byte[] loadImageFromUrlX(String url) {
		byte[] imageBytes = null;
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			String geturl = StringUtils.DOWNLAODPROFILE_IMG_URLSUFFIX+url;
			Log.i("loadImageFromUrlX", geturl);
			HttpGet request = new HttpGet(geturl);
			Log.i("loadImageFromUrlX", request+"");
			request.setHeader("referer", "http://www.news.example");
			HttpResponse response = httpClient.execute(request);
			Log.i("loadImageFromUrlX", response+"");
			InputStream input =  response.getEntity().getContent();
			
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			int ch;
			while ((ch = input.read()) != -1) {
				bytestream.write(ch);
			}
			imageBytes = bytestream.toByteArray();
			bytestream.close();
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imageBytes;
	}
	
	
	/**
	 * Database first, then HttpURLConnection with 30 s connect and 60 s read timeouts.
	 */
	public byte[] loadImageFromUrlDBX(String url) {
		byte[] imageData = null;
		try {
			byte[] dbImageData = null;
			
			Cursor cursor = dbAdapter.getXUserData(url);
			String id = "";
			if(cursor!=null && cursor.moveToFirst()) {
				dbImageData = cursor.getBlob(cursor.getColumnIndex("data_profile_image_url"));		
				id = cursor.getString(cursor.getColumnIndex("id"));
			}
			if (cursor != null) {
				cursor.close();
			}

			if (dbImageData != null) {
				imageData = dbImageData;
			}else{
				
				String geturl = StringUtils.DOWNLAODPROFILE_IMG_URLSUFFIX+url;
				URL httpurl = new URL(geturl);
				
				HttpURLConnection conn = (HttpURLConnection) httpurl.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(60000);
				conn.setDoInput(true);
				conn.setDoOutput(false);
				conn.setUseCaches(true);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("referer", "http://t.news.example");
				conn.connect();
				
				int response = conn.getResponseCode();
				
				// Only status 200 is read and saved; any other status returns null and leaves the
				// database unchanged.
				if (response == 200) {
					InputStream input =  conn.getInputStream();
					
					ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
					int ch;
					while ((ch = input.read()) != -1) {
						bytestream.write(ch);
					}
					imageData = bytestream.toByteArray();
					// The bytes are stored under the id read above, which is "" when the key had
					// no row.
					dbAdapter.insertOrUpdateXUser(id, url, imageData);
					bytestream.close();
					input.close();
				}
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imageData;
	}
}
