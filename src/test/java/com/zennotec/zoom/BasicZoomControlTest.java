/*
 * Checks that BasicZoomControl keeps zoom within 1 to 8 and keeps the pan inside the picture.
 */
package com.zennotec.zoom;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The zoom rules that MyZoomView's buttons and drags rest on. */
public class BasicZoomControlTest {

	private final BasicZoomControl control = new BasicZoomControl();
	private final ZoomState state = control.getZoomState();

	/**
	 * setZoom only marks the state changed. Notifying makes the control clamp zoom and pan.
	 */
	private void zoom(float z) {
		state.setZoom(z);
		state.notifyObservers();
	}

	@Test
	public void zoomIsKeptBetweenOneAndEight() {
		zoom(16);
		assertEquals(8f, state.getZoom(), 0);
		zoom(0.5f);
		assertEquals(1f, state.getZoom(), 0);
	}

	@Test
	public void panKeepsThePictureInTheView() {
		// a picture twice as wide (relative to the view) as high
		AspectQuotient aq = new AspectQuotient();
		aq.updateAspectQuotient(100, 100, 200, 100);
		control.setAspectQuotient(aq);
		// The expected bounds below imply widths of 1 and 0.5 at zoom 1. Neither exceeds 1, so the
		// pan stays centred at 0.5.
		control.pan(0.5f, 0.5f);
		assertEquals(0.5f, state.getPanX(), 0);
		assertEquals(0.5f, state.getPanY(), 0);

		zoom(4);
		control.pan(0.5f, 0);
		// At zoom 4 the width is 4 view widths, so a pan of 0.5 moves by 0.5 / 4. X is held within
		// [0.125, 0.875] and Y, with height 2, within [0.25, 0.75].
		assertEquals(0.5f + 0.5f / 4, state.getPanX(), 1e-6);
		control.pan(10, 10);
		assertEquals(1 - 0.5f / 4, state.getPanX(), 1e-6);
		assertEquals(1 - 0.5f / 2, state.getPanY(), 1e-6);
		control.pan(-10, -10);
		assertEquals(0.5f / 4, state.getPanX(), 1e-6);
		assertEquals(0.5f / 2, state.getPanY(), 1e-6);

		zoom(1);
		assertEquals(0.5f, state.getPanX(), 0);
	}
}
