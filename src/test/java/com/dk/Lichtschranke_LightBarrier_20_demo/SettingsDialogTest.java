/*
 * Checks the settings dialog opened from the options menu. Checkboxes show or hide their fields,
 * and OK applies the values and switches the main screen between light-barrier and countdown mode.
 * Dismiss and back bring back what OK last applied. OK refuses contradictory choices and keeps the
 * dialog open, and it falls back for empty or non-numeric fields. Each test starts a fresh
 * activity through Phone.start.
 */
package com.dk.Lichtschranke_LightBarrier_20_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {

	MainActivity a;

	@Before
	public void start() {
		a = Phone.start();
	}

	private void openSettings() {
		shadowOf(a).clickMenuItem(R.id.settings);
		assertTrue(a.dialog.isShowing());
	}

	/** The values that OK applied first: sensitivity 60 and light-barrier mode. */
	private void assertRestored() {
		assertFalse(a.dialog.isShowing());
		assertEquals("60", a.et_sens.getText().toString());
		assertTrue(a.cb_lichtschranke.isChecked());
		assertFalse(a.cb_countdown.isChecked());
	}

	@Test
	public void okAppliesAndDismissOrBackRestore() {
		openSettings();
		// Each box is clicked twice: ticking shows its fields and unticking hides them, with one
		// field of each pair checked.
		a.cb_random.performClick();
		assertEquals(View.VISIBLE, a.et_randommin.getVisibility());
		a.cb_random.performClick();
		assertEquals(View.GONE, a.et_randommax.getVisibility());
		a.cb_http.performClick();
		assertEquals(View.VISIBLE, a.et_url.getVisibility());
		a.cb_http.performClick();
		assertEquals(View.GONE, a.et_http_oft.getVisibility());

		assertEquals(View.GONE, a.cb_f_ls.getVisibility());
		// Ticking light-barrier mode shows the finish-at options; unticking it later hides them
		// again and clears cb_f_s.
		a.cb_lichtschranke.performClick();
		assertEquals(View.VISIBLE, a.cb_f_ls.getVisibility());
		assertEquals(View.VISIBLE, a.tv_finishAt.getVisibility());
		a.et_sens.setText("60");
		a.b_ok.performClick();
		assertFalse(a.dialog.isShowing());
		assertEquals(60D, a.sensiblity, 0D);
		// In light-barrier mode the countdown button and field hide and the barrier button shows.
		assertEquals(View.GONE, a.b_client.getVisibility());
		assertEquals(View.GONE, a.et_5.getVisibility());
		assertEquals(View.VISIBLE, a.b_server.getVisibility());

		openSettings();
		a.et_sens.setText("99");
		a.cb_f_s.performClick();
		a.cb_lichtschranke.performClick();
		assertEquals(View.GONE, a.cb_f_s.getVisibility());
		assertFalse(a.cb_f_s.isChecked());
		a.cb_countdown.performClick();
		// Dismiss drops every edit made since the dialog opened: the sensitivity text, both mode
		// boxes and the finish choice.
		a.b_dismiss.performClick();
		assertRestored();

		openSettings();
		a.cb_lichtschranke.performClick();
		a.cb_countdown.performClick();
		a.et_sens.setText("5");
		a.dialog.onBackPressed();
		// The idle lets back's effect pass through the main looper before the values are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertRestored();

		openSettings();
		a.cb_lichtschranke.performClick();
		a.cb_countdown.performClick();
		// Countdown mode hides the barrier button and both camera preview views.
		a.b_ok.performClick();
		assertEquals(View.VISIBLE, a.b_client.getVisibility());
		assertEquals(View.GONE, a.b_server.getVisibility());
		assertEquals(View.GONE, a.surfaceView.getVisibility());
		assertEquals(View.GONE, a.imageView1.getVisibility());
	}

	@Test
	public void okRefusesBothModesAndBothFinishOptions() {
		openSettings();
		a.cb_lichtschranke.performClick();
		a.cb_countdown.performClick();
		// With both modes ticked, OK keeps the dialog open and shows a toast.
		a.b_ok.performClick();
		assertTrue(a.dialog.isShowing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please set Type/Modus correctly."));

		a.cb_countdown.performClick();
		// Only light-barrier mode is ticked now; ticking both finish options is refused in the
		// same way.
		a.cb_f_ls.performClick();
		a.cb_f_s.performClick();
		a.b_ok.performClick();
		assertTrue(a.dialog.isShowing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please set 'Finish Time at' correctly."));
	}

	@Test
	public void okFallsBackForEmptyOrWrongValues() {
		openSettings();
		// Empty cam0 and sound fields fall back to 0 and 1, while the vertical tick is still
		// applied.
		a.et_cam0.setText("");
		a.et_sound.setText("");
		a.cb_vertical.performClick();
		a.b_ok.performClick();
		assertEquals(0, a.cam0);
		assertEquals(1, a.et_sound_value);
		assertTrue(a.cb_vertical.isChecked());
		assertTrue(a.cb_vertical01);

		openSettings();
		// A non-numeric cam0 also gives 0.
		a.et_cam0.setText("x");
		a.b_ok.performClick();
		assertEquals(0, a.cam0);
	}
}
