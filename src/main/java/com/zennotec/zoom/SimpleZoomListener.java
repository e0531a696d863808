package com.zennotec.zoom;

import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in written from the callers (MyZoomView): touch listener that pans the picture by
 * dragging, through a BasicZoomControl.
 */
public class SimpleZoomListener implements View.OnTouchListener {

	public enum ControlType {
		PAN
	}

	private ControlType mControlType = ControlType.PAN;
	private BasicZoomControl mZoomControl;
	private float mX;
	private float mY;

	public void setControlType(ControlType controlType) {
		mControlType = controlType;
	}

	public void setZoomControl(BasicZoomControl zoomControl) {
		mZoomControl = zoomControl;
	}

	public boolean onTouch(View v, MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mX = x;
			mY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// The picture follows the finger, so the pan moves the other way.
			if (mControlType == ControlType.PAN && mZoomControl != null
					&& v.getWidth() > 0 && v.getHeight() > 0) {
				mZoomControl.pan((mX - x) / v.getWidth(), (mY - y) / v.getHeight());
			}
			mX = x;
			mY = y;
			break;
		}
		return true;
	}
}
