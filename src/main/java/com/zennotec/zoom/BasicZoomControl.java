package com.zennotec.zoom;

import java.util.Observable;
import java.util.Observer;

/**
 * Stand-in written from the callers (MyZoomView, SimpleZoomListener): owns a ZoomState, pans it
 * and keeps it in bounds. Zoom stays between 1 and 8; pan keeps the picture in view (a picture
 * narrower than the view stays centred). The bounds are applied again whenever the state or the
 * aspect quotient is changed by anyone, e.g. the zoom buttons that set the state directly.
 */
public class BasicZoomControl implements Observer {

	private static final float MIN_ZOOM = 1f;
	private static final float MAX_ZOOM = 8f;

	private final ZoomState mState = new ZoomState();
	private AspectQuotient mAspectQuotient;

	public BasicZoomControl() {
		mState.addObserver(this);
	}

	public ZoomState getZoomState() {
		return mState;
	}

	public void setAspectQuotient(AspectQuotient aspectQuotient) {
		if (mAspectQuotient != null) {
			mAspectQuotient.deleteObserver(this);
		}
		mAspectQuotient = aspectQuotient;
		mAspectQuotient.addObserver(this);
	}

	/**
	 * Moves the pan by dx, dy view widths and heights, within the bounds, and notifies.
	 */
	public void pan(float dx, float dy) {
		final float aq = getAspectQuotient();
		mState.setPanX(mState.getPanX() + dx / mState.getZoomX(aq));
		mState.setPanY(mState.getPanY() + dy / mState.getZoomY(aq));
		limitPan();
		mState.notifyObservers();
	}

	public void update(Observable observable, Object data) {
		limitZoom();
		limitPan();
		// Only a correction is notified again, so this does not loop.
		if (mState.hasChanged()) {
			mState.notifyObservers();
		}
	}

	private float getAspectQuotient() {
		return mAspectQuotient == null ? 1f : mAspectQuotient.get();
	}

	private void limitZoom() {
		if (mState.getZoom() < MIN_ZOOM) {
			mState.setZoom(MIN_ZOOM);
		} else if (mState.getZoom() > MAX_ZOOM) {
			mState.setZoom(MAX_ZOOM);
		}
	}

	private void limitPan() {
		final float aq = getAspectQuotient();
		mState.setPanX(limit(mState.getPanX(), mState.getZoomX(aq)));
		mState.setPanY(limit(mState.getPanY(), mState.getZoomY(aq)));
	}

	/**
	 * With the picture size in view sizes, the view's half spans 0.5 / size of the picture, so the
	 * pan stays between that and 1 minus that; a picture no larger than the view is centred.
	 */
	private static float limit(float pan, float size) {
		if (size <= 1f) {
			return 0.5f;
		}
		final float min = 0.5f / size;
		final float max = 1f - min;
		if (pan < min) {
			return min;
		}
		if (pan > max) {
			return max;
		}
		return pan;
	}
}
