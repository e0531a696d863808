package com.zennotec.zoom;

import java.util.Observable;

/**
 * Stand-in written from the callers (MyZoomView): zoom level and pan position of an
 * ImageZoomView. Pan is the point of the picture, as a fraction of its width and height, shown
 * at the centre of the view; zoom 1 fits the whole picture in the view. The setters only mark the
 * state changed; notifyObservers() tells the observers.
 */
public class ZoomState extends Observable {

	private float mZoom = 1f;
	private float mPanX = 0.5f;
	private float mPanY = 0.5f;

	public float getZoom() {
		return mZoom;
	}

	public float getPanX() {
		return mPanX;
	}

	public float getPanY() {
		return mPanY;
	}

	/**
	 * Width of the shown picture in view widths.
	 */
	public float getZoomX(float aspectQuotient) {
		return mZoom * Math.min(1f, aspectQuotient);
	}

	/**
	 * Height of the shown picture in view heights.
	 */
	public float getZoomY(float aspectQuotient) {
		return mZoom * Math.min(1f, 1f / aspectQuotient);
	}

	public void setZoom(float zoom) {
		if (zoom != mZoom) {
			mZoom = zoom;
			setChanged();
		}
	}

	public void setPanX(float panX) {
		if (panX != mPanX) {
			mPanX = panX;
			setChanged();
		}
	}

	public void setPanY(float panY) {
		if (panY != mPanY) {
			mPanY = panY;
			setChanged();
		}
	}
}
