/*
 * Starts the activity once and checks its first screen. It checks the countdown button's text, the
 * disabled countdown field holding 0.3, and the app folder created under its fixed name. It then
 * checks the three media players and the titles of the three options-menu items.
 */
package com.dk.Lichtschranke_LightBarrier_20_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsTheMainScreenAndTheMenu() {
		MainActivity a = Phone.start();

		assertEquals("Run Countdown", a.b_client.getText().toString());
		assertEquals("0.3", a.et_5.getText().toString());
		// The countdown value shows but cannot be edited on the main screen.
		assertFalse(a.et_5.isEnabled());
		assertTrue(new File(a.pathFolder).isDirectory());
		assertTrue(a.pathFolder.endsWith("/App_Lichtschranke(Lightbarrier)_2.0"));
		assertNotNull(a.mp_start);
		assertNotNull(a.mp_Trumpet);
		assertNotNull(a.mp_Speech);

		Menu menu = shadowOf(a).getOptionsMenu();
		assertEquals("Settings", menu.findItem(R.id.settings).getTitle().toString());
		assertEquals("Export", menu.findItem(R.id.export).getTitle().toString());
		assertEquals("Exit", menu.findItem(R.id.exit).getTitle().toString());
	}
}
