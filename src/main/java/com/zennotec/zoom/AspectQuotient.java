package com.zennotec.zoom;

import java.util.Observable;

/**
 * Stand-in written from the callers (MyZoomView): the aspect ratio of the picture divided by that
 * of the view. Above 1 the picture is wider than the view, below 1 taller.
 */
public class AspectQuotient extends Observable {

	private float mAspectQuotient = 1f;

	public float get() {
		return mAspectQuotient;
	}

	/**
	 * Sizes of zero (view not laid out yet, no picture) leave the value unchanged.
	 */
	public void updateAspectQuotient(float viewWidth, float viewHeight, float contentWidth,
			float contentHeight) {
		if (viewWidth <= 0 || viewHeight <= 0 || contentWidth <= 0 || contentHeight <= 0) {
			return;
		}
		final float aspectQuotient = (contentWidth / contentHeight) / (viewWidth / viewHeight);
		if (aspectQuotient != mAspectQuotient) {
			mAspectQuotient = aspectQuotient;
			setChanged();
		}
	}
}
