/*
 * Opens the camera as soon as the screen starts, shows the captured photo, and lets the user
 * rotate it a quarter turn either way or take it again; on confirm it writes the photo as a PNG
 * into Constant.phototempDir, passes that path to the MyApp application object and closes. Each
 * capture asks the camera to write into temp.png in that directory, and onActivityResult then
 * loads that file at half size or, if it is empty, falls back to the thumbnail in the result. The
 * shared bitmap in bmpOrg is filled by onActivityResult, replaced by each rotation, and recycled
 * by the confirm listener or the back key. Cancelling the camera closes the screen.
 */
package com.zennotec.wb;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.zennotec.utils.Constant;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PicView extends HttpActivity {
	private String SD_CARD_TEMP_DIR;
	private ImageButton picselect,picagain,leftroute,rightroute;
    private ImageView image_sendphoto;
    private Uri originalUri;
    private String postfilename="";
    private Bitmap bmpOrg = null;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.picview);
    	findViewsById();
        setListener();
        Handler handler = new Handler();
        // Posted so the camera is launched after onCreate returns and the layout is in place.
        handler.post(new Runnable(){

			@Override
			public void run() {
	        	Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");	
	        	// The camera is told to write the full-size picture into temp.png through the Uri
	        	// from getTempImageBuffer.
	        	intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempImageBuffer()); 	 	
	        	// onActivityResult does not check request code 1, so captures started here and
	        	// from the retake button take the same path.
	        	startActivityForResult(intent, 1);
			}
        	
        });
    }
    
    private void findViewsById() {
    	picselect = (ImageButton) findViewById(R.id.picselect);
    	picagain = (ImageButton) findViewById(R.id.picagain);
    	leftroute = (ImageButton) findViewById(R.id.leftroute);
    	rightroute = (ImageButton) findViewById(R.id.rightroute);
    	image_sendphoto = (ImageView) findViewById(R.id.picview_img);
    }
    
    private void setListener() {
    	picselect.setOnClickListener(picselect_Listener);
    	picagain.setOnClickListener(picagain_Listener);
    	leftroute.setOnClickListener(leftroute_Listener);
    	rightroute.setOnClickListener(rightroute_Listener);
    }
    private android.view.View.OnClickListener picselect_Listener = new OnClickListener() {
        public void onClick(View v) {
	        try{
	        	// The confirmed image always goes to xtemp.png in the temp directory, overwriting
	        	// any earlier copy.
	        	postfilename = Constant.phototempDir+"xtemp.png";
	            File tofile = new File(postfilename);
		        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tofile));
		        // The quality comes from set_photopix, but PNG is lossless, so the compressor
		        // ignores it.
		        bmpOrg.compress(Bitmap.CompressFormat.PNG, new Integer(set_photopix), bos);
		        bos.close();
		        // The view is detached before recycling so it never draws a recycled bitmap.
		        image_sendphoto.setImageBitmap(null);
		        bmpOrg.recycle();
		        System.gc();
		        bmpOrg = null;
		        if(postfilename != null && !"".equals(postfilename)){
		    		MyApp appdata = (MyApp)getApplicationContext();
		    		// The saved path is passed on through the application object rather than as an
		    		// activity result.
		    		appdata.setPostfilename(postfilename);
		    		finish();
		    	}

	        }catch (Exception e){
	        	// A failure is only printed, and the screen then stays open.
	        	e.printStackTrace();
	        }
        }
    };
    /**
     * Starts another capture with the same temp.png target; its result replaces bmpOrg in
     * onActivityResult.
     */
    private android.view.View.OnClickListener picagain_Listener = new OnClickListener() {
        public void onClick(View v) {
        	Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        	intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempImageBuffer()); 	 	
        	startActivityForResult(intent, 1);	
        	
        }
    };

    private android.view.View.OnClickListener leftroute_Listener = new OnClickListener() {
        public void onClick(View v) {
	        if (bmpOrg == null)
	        	return;
	        int w = bmpOrg.getWidth();
	        int h = bmpOrg.getHeight();
	        Matrix mtx = new Matrix();
	        // A counterclockwise quarter turn; the new bitmap swaps its dimensions, so 640x480
	        // becomes 480x640, and filtering smooths the resampled pixels.
	        mtx.setRotate(-90);
	        bmpOrg = Bitmap.createBitmap(bmpOrg,0,0,w,h,mtx,true);
	        image_sendphoto.setImageBitmap(bmpOrg);
        }
    };
    
    private android.view.View.OnClickListener rightroute_Listener = new OnClickListener() {
        public void onClick(View v) {
	        if (bmpOrg == null)
	        	return;
	        int w = bmpOrg.getWidth();
	        int h = bmpOrg.getHeight();
	        Matrix mtx = new Matrix();
	        // Same as the left rotation but with +90, a clockwise quarter turn.
	        mtx.setRotate(90);
	        bmpOrg = Bitmap.createBitmap(bmpOrg,0,0,w,h,mtx,true);
	        image_sendphoto.setImageBitmap(bmpOrg);
        }
    };
    
    public static  String getPath(String tail) {
		return Constant.phototempDir;
	}
    /**
     * Builds a File for filename inside Constant.phototempDir, creating that directory and any
     * parents first without creating the file itself.
     */
    public static File getSubFileOrDir(String tail,String filename) {
        String SDPATH =getPath(tail);
        File maindir = new File(SDPATH);
        maindir.mkdirs();//建立文件夹
        String realPath = maindir.getAbsolutePath()+"/"+filename;
        return new File(realPath);
     }

    /**
     * Makes sure temp.png exists and returns its file Uri, or null when creation throws; a freshly
     * created file is empty, which onActivityResult uses to tell whether the camera wrote to it.
     */
    private Uri getTempImageBuffer() {
    	Uri uri = null; 	
    	try{
    		File tempFile = getSubFileOrDir(null,"temp.png");
    		if( !tempFile.exists()) { 
            	tempFile.createNewFile();
            }
           uri = Uri.fromFile(tempFile); 
    	}
    	catch (IOException e) {
        	Log.e("PicView Error", e.toString());
          }
          return uri; 
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On back, the view is cleared and the bitmap released before the key is passed to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {        	
        	image_sendphoto.setImageBitmap(null);
            if (bmpOrg != null) {
            	bmpOrg.recycle();
                System.gc();
                bmpOrg = null;
            }	            	
        }
        return super.onKeyDown(keyCode, event);
	}
	
    /**
     * Returns the MediaStore DATA column, a file path, from the first row that the content Uri
     * yields.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String rst = cursor.getString(column_index);
        cursor.close();
        return rst;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A cancelled or failed capture closes the screen instead of showing an empty view.
    	if ( resultCode != RESULT_OK) {
           this.finish(); 
           return ;
        }
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap cameraBitmap = null;
        try {
        	File tempFile = getSubFileOrDir(null,"temp.png");
            // A non-empty temp.png holds the full picture written by the camera, while the
            // zero-length placeholder fails this check.
            if (tempFile.exists() && tempFile.length() > 0) {
            	Options options = new Options();
            	// Loads at half width and height, a quarter of the pixels: a 3264x2448 photo
            	// becomes 1632x1224.
            	options.inSampleSize = 2;
            	bmpOrg = BitmapFactory.decodeFile(Constant.phototempDir+"temp.png", options);
            	image_sendphoto.setImageBitmap(bmpOrg);
        		postfilename = Constant.phototempDir+"temp.png";
            } else {
            	// Fallback: the camera returned only a small thumbnail under the "data" extra,
            	// which is saved to xtemp.png so that postfilename names a real file.
            	cameraBitmap = (Bitmap) data.getExtras().get("data"); 
            	bmpOrg = cameraBitmap;
            	image_sendphoto.setImageBitmap(cameraBitmap);
            	
		        postfilename = Constant.phototempDir+"xtemp.png";
		        File tofile = new File(postfilename);
		        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tofile));
		        cameraBitmap.compress(Bitmap.CompressFormat.PNG, new Integer(set_photopix), bos);
		        bos.close();   		
            }
        }
        catch(Exception e) { 
        	// Any error is shown briefly as a toast that holds the exception text.
        	Toast.makeText(this,"e:"+e,Toast.LENGTH_SHORT).show();
        }
    }
}
