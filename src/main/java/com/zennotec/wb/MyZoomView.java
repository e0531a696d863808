/*
 * Shows an image given by the "imgfilename" extra in a pan-and-zoom view. onCreate connects
 * ImageZoomView, ZoomState, BasicZoomControl and SimpleZoomListener, then passes the name, the
 * view, the progress bar and the hidden zoom controls to DrawableManager2 to fetch the image. The
 * zoom buttons double or halve the zoom and enable or disable each other so that zoom stays
 * between 1 and a cap. Save only records a file name. Leaving through the go-back button or the
 * back key without saving deletes the local copy in photodownloadDir.
 */
package com.zennotec.wb;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.zennotec.utils.Constant;
import com.zennotec.utils.DrawableManager2;
import com.zennotec.utils.FileUtils;
import com.zennotec.zoom.BasicZoomControl;
import com.zennotec.zoom.ImageZoomView;
import com.zennotec.zoom.SimpleZoomListener;
import com.zennotec.zoom.ZoomState;

/**
 * 图片缩放查看界面，图片路径由 String imgfilename 传参
 */
public class MyZoomView extends Activity {
	private ImageButton button_imagesave, button_imagegoback;
	private ZoomControls mZoomControl;
	private Bitmap bmpOrg = null;
	private ProgressBar progressBar;
	/**
	 * Empty until save is pressed; any other value stops the exit paths from deleting the local
	 * file.
	 */
	private String savefile = "";
	private ImageZoomView mZoomView;
	private ZoomState mZoomState;
	private SimpleZoomListener mZoomListener;
	private String imgfilename;
	private BasicZoomControl mbaseZoomControl;
	private Bitmap mBitmap;

	/**
	 * Pan 0.5 / 0.5 centres the image and zoom 1 is the unzoomed view; notifyObservers pushes the
	 * change to the view.
	 */
	private void resetZoomState() {
		mZoomState.setPanX(0.5f);
		mZoomState.setPanY(0.5f);
		mZoomState.setZoom(1f);
		mZoomState.notifyObservers();
	}

	private View.OnClickListener button_imagegobacklistener = new View.OnClickListener() {
		public void onClick(View view) {
			bmpOrg = null;
			// An empty savefile means save was never pressed: the download, photodownloadDir plus
			// the URL's name part ("/a/b/c.png" gives "c.png"), is deleted.
			if ("".equals(savefile)) {
				savefile = imgfilename
						.substring(imgfilename.lastIndexOf("/") + 1,
								imgfilename.length());
				FileUtils.delFile(Constant.photodownloadDir + savefile);
			}
			MyZoomView.this.finish();
		}
	};
	private View.OnClickListener button_imagesavelistener = new View.OnClickListener() {
		public void onClick(View view) {
			// Only sets savefile: "/a/b/c.png" becomes "c.png.jpg". Nothing is written here;
			// making savefile non-empty is what keeps the download from being deleted on exit.
			savefile = imgfilename.substring(imgfilename.lastIndexOf("/") + 1,
					imgfilename.length());
			savefile = savefile + ".jpg";
			Toast.makeText(MyZoomView.this, "已保存至 " + Constant.photodownloadDir,
					Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Same rule on the back key.
			if ("".equals(savefile)) {
				savefile = imgfilename.substring(
						imgfilename.lastIndexOf("/") + 1, imgfilename.length());
				FileUtils.delFile(Constant.photodownloadDir + savefile);
			}
		}
		// The default handling finishes the activity on back, after the deletion above.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myzoomview);
		mbaseZoomControl = new BasicZoomControl();
		mZoomState = mbaseZoomControl.getZoomState();
		mZoomView = (ImageZoomView) findViewById(R.id.imagezoomview_img);
		mZoomControl = (ZoomControls) findViewById(R.id.imageview_control);
		mZoomView.setZoomState(mZoomState);
		mZoomListener = new SimpleZoomListener();
		// In PAN mode, touch drags move the image; the buttons are what change the zoom.
		mZoomListener.setControlType(SimpleZoomListener.ControlType.PAN);
		mZoomListener.setZoomControl(mbaseZoomControl);
		mbaseZoomControl.setAspectQuotient(mZoomView.getAspectQuotient());
		mZoomView.setOnTouchListener(mZoomListener);
		button_imagesave = (ImageButton) findViewById(R.id.button_imagesave);
		button_imagegoback = (ImageButton) findViewById(R.id.button_imagegoback);
		button_imagesave.setOnClickListener(button_imagesavelistener);
		button_imagegoback.setOnClickListener(button_imagegobacklistener);
		progressBar = (ProgressBar) findViewById(R.id.loadingphoto);
		progressBar.setPadding(0, 0, 15, 0);
		progressBar.setVisibility(View.VISIBLE);
		mZoomControl.setVisibility(View.GONE);
		Bundle bundle = this.getIntent().getExtras();
		imgfilename = bundle.getString("imgfilename");
		DrawableManager2 dm = new DrawableManager2();
		// The zoom controls are hidden before this call and are passed along with the progress bar
		// and target view.
		dm.fetchDrawableOnThread(imgfilename, mZoomView, 2, progressBar,
				mZoomControl);
		mZoomControl.setOnZoomInClickListener(zoominlistener);
		mZoomControl.setOnZoomOutClickListener(zoomoutlistener);
		// Zoom starts at 1, the lowest level, so zoom-out begins disabled.
		resetZoomState();
		mZoomControl.setIsZoomOutEnabled(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleanup happens only when the activity is finishing, not on every pause. Detaching the
		// touch listener and observers drops the ZoomState's links to the view.
		if (isFinishing()) {
			if (mBitmap != null) {
				mBitmap.recycle();
			}
			mZoomView.setOnTouchListener(null);
			mZoomState.deleteObservers();
		}
	}

	private View.OnClickListener zoominlistener = new View.OnClickListener() {
		public void onClick(View view) {
			// Zoom doubles from 1 as 2, 4, 8. At 8 the check ≥ 6 disables zoom-in, so 8 is the
			// most the buttons reach.
			mZoomState.setZoom(mZoomState.getZoom() * 2);
			mZoomState.notifyObservers(Boolean.valueOf(true));
			if (mZoomState.getZoom() >= 6f) {
				mZoomControl.setIsZoomInEnabled(false);
				mZoomControl.setIsZoomOutEnabled(true);
			} else {
				mZoomControl.setIsZoomOutEnabled(true);
				mZoomControl.setIsZoomInEnabled(true);
			}
		}
	};

	private View.OnClickListener zoomoutlistener = new View.OnClickListener() {
		public void onClick(View view) {
			// Halving from 8 gives 4, 2, 1. At 1 zoom-out is disabled, so zoom never drops below 1
			// through the buttons.
			mZoomState.setZoom(mZoomState.getZoom() * .5f);
			mZoomState.notifyObservers(Boolean.valueOf(true));
			if (mZoomState.getZoom() <= 1f) {
				mZoomControl.setIsZoomOutEnabled(false);
				mZoomControl.setIsZoomInEnabled(true);
			} else {
				mZoomControl.setIsZoomOutEnabled(true);
				mZoomControl.setIsZoomInEnabled(true);
			}
		}
	};
}
