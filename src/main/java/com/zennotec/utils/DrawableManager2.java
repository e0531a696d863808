/*
 * Downloads an image over HTTP and shows it in an ImageZoomView. fetchDrawableOnThread stores the
 * type and widgets in fields, sets a placeholder and runs fetchDrawable on an AsyncTask worker,
 * whose bitmap is posted to a Handler that updates the view. The type and widgets are read again
 * later on both threads, so overlapping calls on one instance share them.
 */
package com.zennotec.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.ZoomControls;

import com.zennotec.wb.R;
import com.zennotec.zoom.ImageZoomView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DrawableManager2 {
    
	private ProgressBar progressBar;
	private ZoomControls zoomControls;
	
    /**
     * Zero until fetchDrawableOnThread sets it; it selects the placeholder, the save path and the
     * handler branch.
     */
    private int imgtype = 0;
    
    //get bitmap！
    public Bitmap fetchDrawable(String urlString) {
    	Bitmap bitmap = null;
        try {
        	InputStream is = fetch(urlString);
        	// Non-profile images are saved under the URL's last path segment, e.g. ".../img/a.jpg"
        	// gives "a.jpg", then decoded from that file.
        	if ( imgtype != Constant.downloadimgtype_profileimg){
        		String filename;
        		if (imgtype == Constant.downloadimgtype_attachesimg) {
        			filename = FileUtils.writeTempJPEGFile(is, urlString.substring(urlString.lastIndexOf("/")+1, urlString.length()));
        		} else {
        			filename = FileUtils.writeJPEGFile(is, urlString.substring(urlString.lastIndexOf("/")+1, urlString.length()));
        		}
        		Log.i("DrawableManager:", filename);
        		bitmap = BitmapFactory.decodeFile(filename);
        	}else{
        		bitmap = BitmapFactory.decodeStream(is);
        	}
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }
        // Null when fetch or the file write throws, as both catches are empty, or when decoding
        // fails.
        return bitmap;
    }
    
    //use asynctask and handler to get bitmap
    public void fetchDrawableOnThread(final String urlString, final ImageZoomView imageView, int type, ProgressBar mprogressBar, ZoomControls mzoomControls){
    	imgtype = type;
    	this.progressBar = mprogressBar;
    	this.zoomControls = mzoomControls;
    	if (type == Constant.downloadimgtype_profileimg){
    		imageView.setImageResource(R.drawable.defaultimage);
    	}else if (Constant.downloadimgtype_attachesimg == type){
    		
    	}else{
    		imageView.setImageBitmap(null);
    	}
    	
    	
        // Created on the calling thread, so handleMessage runs on that thread's looper; views are
        // only touched there.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
            	if (imgtype == Constant.downloadimgtype_profileimg){
            		Bitmap bitmap = ImageUtils.getRoundedCornerBitmap((Bitmap) message.obj);
            		imageView.setImageBitmap(bitmap);
            	}else {
            		Bitmap bitmap = (Bitmap) message.obj;
            		
                	imageView.setImageBitmap(bitmap);
                	// Only non-profile types use the widgets, so they may be null for the profile
                	// type.
                	progressBar.setVisibility(ProgressBar.GONE);
                	zoomControls.setVisibility(ZoomControls.VISIBLE);
            	}
            }
        };
        // The URL comes from the captured urlString; the "" passed to execute is ignored.
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
            	Bitmap bitmap = fetchDrawable(urlString);
            	Message message = handler.obtainMessage(1, bitmap);
                handler.sendMessage(message);
                return null;
            }
        }.execute("");
    }
    

    private InputStream fetch(String url) throws MalformedURLException, IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        Log.i("download geturl ", url);
        HttpGet request = new HttpGet(url);
        HttpResponse response = httpClient.execute(request);
        return response.getEntity().getContent();
    }
}
