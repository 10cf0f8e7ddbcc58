/*
 * Drives the light-barrier mode of one activity under Robolectric. It feeds made-up preview frames
 * through the shadow camera's preview callback, then reads back the views, flags and sounds the
 * activity changes. Each test gets a fresh activity from Phone.start. Helpers set cam0,
 * sensitivity and intermediate stops through the settings dialog, and run the countdown so the
 * stopwatch is going before a dark frame arrives. Tests that start the stopwatch end by waiting
 * for its thread to show the demo time.
 */
package com.dk.Lichtschranke_LightBarrier_20_demo;

import static com.dk.Lichtschranke_LightBarrier_20_demo.Phone.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LightBarrierTest {

	MainActivity a;

	@Before
	public void start() {
		a = Phone.start();
	}

	private void deliver(byte[] f) {
		// Calls the activity's registered preview callback directly on the test thread, so the
		// texts it sets can be checked right after.
		shadowOf(a.camera).invokePreviewCallback(f);
	}

	private void settings(String cam0, String sens, boolean stops) {
		// Each call reopens the dialog and confirms with OK, so the values are applied as a user's
		// would be; stops sets the intermediate-stops box.
		shadowOf(a).clickMenuItem(R.id.settings);
		a.et_cam0.setText(cam0);
		a.et_sens.setText(sens);
		a.cb_zwischenstops.setChecked(stops);
		a.b_ok.performClick();
	}

	/** Runs the countdown to its end, then lets the stopwatch tick for a moment. */
	private void runStopwatch() throws InterruptedException {
		a.b_client.performClick();
		// Advances the main looper by 400 ms, past the end of the countdown, so running must
		// already be true.
		Phone.idleFor(400);
		assertTrue(a.running);
		Thread.sleep(30);
	}

	@Test
	public void framesShowBrightnessAndAWalkThroughStopsTheRun() throws InterruptedException {
		a.b_server.performClick();
		assertEquals("Running (Lichtschranke)", a.b_server.getText().toString());
		Camera.Parameters p = a.camera.getParameters();
		assertEquals(640, p.getPreviewSize().width);
		assertEquals(480, p.getPreviewSize().height);
		assertEquals(Camera.Parameters.EFFECT_MONO, p.getColorEffect());
		int[] fps = new int[2];
		p.getPreviewFpsRange(fps);
		// the supported range with the highest rate, not a fixed 30 fps that the camera lacks
		assertArrayEquals(new int[] { 10000, 30000 }, fps);

		// A uniform frame of 200 fills only the middle brightness slot, the same pattern cam0 3
		// gives below; the interval reads 0 to 40.0.
		deliver(frame(200));
		assertEquals("Brightness: -/-/200/-/- | Detection Interval: 0 to 40.0", a.tv_caminfo.getText().toString());
		// 476160 is the frame length from Phone.frame, 640 * 480 * 1.55, followed by the preview
		// height and width.
		assertTrue(a.tv_info.getText().toString().startsWith("Info:\n476160/H:480/W:640"));

		runStopwatch();
		// Brightness 10 lies inside the 0 to 40.0 interval, so the frame counts as a walkthrough:
		// the stopwatch stops, the trumpet plays and the barrier pauses.
		deliver(frame(10));
		assertEquals("Walkthrough detected.", ShadowToast.getTextOfLatestToast());
		assertTrue(a.mp_Trumpet.isPlaying());
		assertFalse(a.running);
		assertEquals("Pause (Lichtschranke)", a.b_server.getText().toString());
		assertEquals("Run Countdown", a.b_client.getText().toString());
		Phone.awaitStopwatchEnd(a);
		// With one time recorded it is both minimum and maximum, and it shows as the fixed demo
		// time.
		assertEquals("Min: 1. 12:54:432 (DEMO) - Max: 1. 12:54:432 (DEMO)\n1: 1. 12:54:432 (DEMO) (-)\n",
				a.tv_times.getText().toString());
	}

	@Test
	public void leavingTheAppReleasesTheCamera() {
		ActivityController<MainActivity> c = Phone.controller();
		c.get().b_server.performClick();
		Camera camera = c.get().camera;
		// Walking the lifecycle through to destroy must release the camera that the barrier button
		// opened.
		c.pause().stop().destroy();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void eachCam0ReadsItsSamplePointsAndABrightByteReads255() {
		byte[] f = frame(0);
		// Distinct values at the five positions checked here show which byte each cam0 setting
		// reads.
		f[306565] = 11;
		f[152965] = 22;
		f[0] = 33;
		// (byte) 0xFF is -1 in Java, so the expected 255 needs the app to read the byte as
		// unsigned.
		f[319] = (byte) 0xFF;
		f[639] = (byte) 200;
		a.b_server.performClick();
		String[][] expected = {
				{ "1", "11/-/-/-/-" }, { "2", "-/22/-/-/-" }, { "3", "-/-/33/-/-" }, { "4", "-/-/-/255/-" },
				{ "5", "-/-/-/-/200" }, { "10", "11/22/33/255/200" }, { "11", "11/22/33/-/-" },
				{ "12", "-/-/33/255/200" }, { "7", "-/-/33/-/-" } };
		for (String[] e : expected) {
			settings(e[0], "40", false);
			deliver(f);
			assertEquals("cam0 " + e[0], "Brightness: " + e[1] + " | Detection Interval: 0 to 40.0",
					a.tv_caminfo.getText().toString());
		}
	}

	@Test
	public void oneDetectionPerPassageWithIntermediateStopsAndNoneWhilePaused() throws InterruptedException {
		// With sensitivity 200 a frame of 199 counts as a passage and 255 does not; intermediate
		// stops keep the stopwatch running after a detection.
		settings("3", "200", true);
		a.b_server.performClick();
		runStopwatch();

		deliver(frame(199));
		Phone.await(() -> a.timesString.size() == 1);
		// A second dark frame with no bright one between belongs to the same passage; the sleep
		// and idle let any posted update land before the count is checked.
		deliver(frame(199));
		Thread.sleep(30);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, a.timesString.size());
		// A bright frame ends the passage, so the next dark one records the second time.
		deliver(frame(255));
		deliver(frame(199));
		Phone.await(() -> a.timesString.size() == 2);
		assertTrue(a.running);
		assertEquals("Stop !", a.b_client.getText().toString());

		// Tapping the barrier button pauses it, and a frame delivered while paused must leave the
		// brightness text as it was.
		a.b_server.performClick();
		assertFalse(a.running);
		String shown = a.tv_caminfo.getText().toString();
		deliver(frame(100));
		assertEquals(shown, a.tv_caminfo.getText().toString());
		Phone.awaitStopwatchEnd(a);
	}
}
