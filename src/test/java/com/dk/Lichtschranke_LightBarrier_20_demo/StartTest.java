package com.dk.Lichtschranke_LightBarrier_20_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void sounds() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	@Test
	public void startShowsTheMainScreenAndTheMenu() {
		MainActivity a = Robolectric.setupActivity(MainActivity.class);

		assertEquals("Run Countdown", ((Button) a.findViewById(R.id.b_client)).getText().toString());
		EditText et5 = a.findViewById(R.id.et_5);
		assertEquals("0.3", et5.getText().toString());
		assertFalse(et5.isEnabled());
		assertTrue(new File(a.pathFolder).isDirectory());
		assertTrue(a.pathFolder.endsWith("/App_Lichtschranke(Lightbarrier)_2.0"));
		assertNotNull(a.mp_start);

		Menu menu = shadowOf(a).getOptionsMenu();
		assertEquals("Settings", menu.findItem(R.id.settings).getTitle().toString());
		assertEquals("Export", menu.findItem(R.id.export).getTitle().toString());
		assertEquals("Exit", menu.findItem(R.id.exit).getTitle().toString());
	}
}
