/*
 * Shows an image read from a file path passed in the starting intent, lets the user rotate it a
 * quarter turn either way, and on confirm writes it as a PNG into Constant.phototempDir, hands
 * that path to the MyApp application object and closes. The bitmap in bmpOrg is shared by every
 * handler: onCreate fills it, the rotate listeners replace it, and the confirm listener and the
 * back key detach it from the view and recycle it. postfilename tracks the path of the image
 * currently held. onActivityResult can also refill bmpOrg, either from temp.png in that directory
 * or from a returned thumbnail.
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

public class PicDeal extends HttpActivity {
	private String SD_CARD_TEMP_DIR;
	private ImageButton picselect,leftroute,rightroute;
    private ImageView image_sendphoto;
    private Uri originalUri;
    private String postfilename="";
    private Bitmap bmpOrg = null;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.picdeal);
    	findViewsById();
        setListener();
        // The extra is a plain file system path, which decodeFile below reads directly.
        postfilename = this.getIntent().getExtras().getString("sendimagefilename");
        // Posting runs the decode on the main thread after onCreate returns, once the layout and
        // views exist; decodeFile loads the image at full resolution.
        Handler handler = new Handler();
        handler.post(new Runnable(){
			@Override
			public void run() {
               bmpOrg = BitmapFactory.decodeFile(postfilename);          
               image_sendphoto.setImageBitmap(bmpOrg);
			}
        });
    }
    
    private void findViewsById() {
    	picselect = (ImageButton) findViewById(R.id.picselect);
    	leftroute = (ImageButton) findViewById(R.id.leftroute);
    	rightroute = (ImageButton) findViewById(R.id.rightroute);
    	image_sendphoto = (ImageView) findViewById(R.id.picview_img);
    }
    
    private void setListener() {
    	picselect.setOnClickListener(picselect_Listener);
    	leftroute.setOnClickListener(leftroute_Listener);
    	rightroute.setOnClickListener(rightroute_Listener);
    }
    private android.view.View.OnClickListener picselect_Listener = new OnClickListener() {
        public void onClick(View v) {
	        try{
	        	// The result always goes to xtemp.png in the temp directory, overwriting any
	        	// earlier file there, so from here postfilename names the saved copy rather than
	        	// the source image.
	        	postfilename = Constant.phototempDir+"xtemp.png";
	            File tofile = new File(postfilename);
		        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tofile));
		        // PNG is lossless, so the compressor ignores the quality value 50.
		        bmpOrg.compress(Bitmap.CompressFormat.PNG, 50, bos);
		        bos.close();
		        // The view is detached before recycling so it never tries to draw a recycled
		        // bitmap.
		        image_sendphoto.setImageBitmap(null);
		        if (bmpOrg != null && !bmpOrg.isRecycled()) {
		        	bmpOrg.recycle();
                    System.gc();
		        	bmpOrg = null;
		        }
		        if(postfilename != null && !"".equals(postfilename)){
		    		MyApp appdata = (MyApp)getApplicationContext();
		    		// The saved path is handed over through the application object rather than as
		    		// an activity result.
		    		appdata.setPostfilename(postfilename);
		    		finish();
		    	}

	        }catch (Exception e){
	        	// A failure, such as a write error, is only printed, and the activity then stays
	        	// open.
	        	e.printStackTrace();
	        }
        }
    };

    private android.view.View.OnClickListener leftroute_Listener = new OnClickListener() {
        public void onClick(View v) {
	        if (bmpOrg == null)
	        	return;
	        int w = bmpOrg.getWidth();
	        int h = bmpOrg.getHeight();
	        Matrix mtx = new Matrix();
	        // A negative angle turns counterclockwise, and the new bitmap swaps its dimensions, so
	        // a 640x480 image becomes 480x640; the final true filters the resampled pixels.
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
     * parents first; the file itself is not created here.
     */
    public static File getSubFileOrDir(String tail,String filename) {
        String SDPATH =getPath(tail);
        File maindir = new File(SDPATH);
        maindir.mkdirs();//建立文件夹
        String realPath = maindir.getAbsolutePath()+"/"+filename;
        return new File(realPath);
     }

    /**
     * Makes sure a temp.png file exists and returns its file Uri, or null if creation throws; the
     * file starts empty, which lets onActivityResult detect a written capture by its length.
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
        // On back, the view is cleared and the bitmap released before the key goes on to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {        	
        	image_sendphoto.setImageBitmap(null);
            if (bmpOrg != null && !bmpOrg.isRecycled()) {
            	bmpOrg.recycle();
            	bmpOrg = null;
				System.gc();
            }	            	
        }
        return super.onKeyDown(keyCode, event);
	}
	
    /**
     * Reads the MediaStore DATA column, which holds a file path, from the first row that the
     * content Uri yields.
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
    	// Any result other than RESULT_OK, such as a cancelled capture, closes this screen.
    	if ( resultCode != RESULT_OK) {
           this.finish(); 
           return ;
        }
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap cameraBitmap = null;
        try {
        	File tempFile = getSubFileOrDir(null,"temp.png");
            // A non-empty temp.png means the camera wrote the full picture there, while a
            // zero-length file created by getTempImageBuffer fails this test.
            if (tempFile.exists() && tempFile.length() > 0) {
            	Options options = new Options();
            	// Decodes at half width and height, a quarter of the pixels: a 3264x2448 photo
            	// loads as 1632x1224.
            	options.inSampleSize = 2;
            	bmpOrg = BitmapFactory.decodeFile(Constant.phototempDir+"temp.png", options);
            	image_sendphoto.setImageBitmap(bmpOrg);
        		postfilename = Constant.phototempDir+"temp.png";
            } else {
            	// Otherwise only the small thumbnail returned under the "data" extra is used, and
            	// it is saved to xtemp.png so that postfilename names a real file.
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
        	// Errors are shown briefly as a toast that holds the exception text.
        	Toast.makeText(this,"e:"+e,Toast.LENGTH_SHORT).show();
        }
    }
}
