/*
 * Each test starts its own activity through Phone.start and drives it with clicks and menu items,
 * advancing the main looper by set amounts to move the countdown along. The stopwatch runs on its
 * own thread, so tests that start it sleep briefly, then wait for the demo time before they end.
 * Export and exit are checked by reading the files they write into the app folder. The demo gate
 * is checked by writing a settings file before the activity starts.
 */
package com.dk.Lichtschranke_LightBarrier_20_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Countdown and stopwatch, reset, export, exit, and the demo gate. */
@RunWith(RobolectricTestRunner.class)
public class StopwatchTest {

	@Test
	public void countdownThenStopwatchThenDemoResult() throws InterruptedException {
		MainActivity a = Phone.start();
		a.b_client.performClick();
		assertEquals("Stopwatch started.", ShadowToast.getTextOfLatestToast());
		// After 100 ms of looper time the countdown has fallen from 0.3 to 0.2 and some fraction;
		// a second tap while it runs only shows a toast.
		Phone.idleFor(100);
		assertEquals("0.2", a.et_5.getText().toString().substring(0, 3));
		a.b_client.performClick();
		assertEquals("Still running !", ShadowToast.getTextOfLatestToast());

		// 300 ms more ends the countdown: the field is back at 0.3, the start sound plays and the
		// button reads Stop.
		Phone.idleFor(300);
		assertEquals("0.3", a.et_5.getText().toString());
		assertEquals("Stop !", a.b_client.getText().toString());
		assertTrue(a.running);
		assertTrue(a.mp_start.isPlaying());
		// The sleep lets the stopwatch thread run before it is stopped.
		Thread.sleep(30);

		a.b_client.performClick();
		assertFalse(a.running);
		assertEquals("Run Countdown", a.b_client.getText().toString());
		Phone.awaitStopwatchEnd(a);
		// Once the stopwatch thread ends, the demo shows an alert with this title.
		AlertDialog demo = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(demo.isShowing());
		assertEquals("DEMO Version", shadowOf(demo).getTitle().toString());
	}

	@Test
	public void longTapOnTheStopwatchResetsTheTimes() {
		MainActivity a = Phone.start();
		// Fills the stopwatch text, the times text and the list, so the long tap has something to
		// clear.
		a.tv_run.setText("00:03:210");
		a.tv_times.setText("Min: 1. 12:54:432 (DEMO)");
		a.timesString.add("1. 12:54:432 (DEMO)");
		a.tv_run.performLongClick();
		assertEquals("00:00:000", a.tv_run.getText().toString());
		assertEquals("Times...", a.tv_times.getText().toString());
		assertTrue(a.timesString.isEmpty());
	}

	@Test
	public void exportWritesTheTimesOrSaysItFailed() throws Exception {
		MainActivity a = Phone.start();
		a.tv_times.setText("Min: 1. 12:54:432 (DEMO)\n1: 1. 12:54:432 (DEMO) (-)\n");
		shadowOf(a).clickMenuItem(R.id.export);
		File out = new File(a.pathFolder, "Lichtschranke.txt");
		// Export writes the times text unchanged to Lichtschranke.txt in the app folder and names
		// that path in a toast.
		assertEquals(a.tv_times.getText().toString(), new String(Files.readAllBytes(out.toPath())));
		assertEquals("Data exported. \n\nLocation: " + out.getPath(), ShadowToast.getTextOfLatestToast());

		// a plain file where the app folder should be: even root cannot write into it
		out.delete();
		new File(a.pathFolder).delete();
		new File(a.pathFolder).createNewFile();
		shadowOf(a).clickMenuItem(R.id.export);
		assertEquals("Error exporting data.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exitWritesTheSettingsAndEnds() throws Exception {
		MainActivity a = Phone.start();
		// Keeps the current security manager so that finally can put it back whatever the outcome.
		SecurityManager before = System.getSecurityManager();
		// Exit ends the process with System.exit(0): stop that call, so the test run goes on.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// Exit must call System.exit(0); reaching fail means it did not.
			shadowOf(a).clickMenuItem(R.id.exit);
			fail("System.exit was not called");
		} catch (SecurityException expected) {
			assertEquals("exit 0", expected.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		// Even though the exit call was stopped, the activity is finishing and has already written
		// settings.txt, here with a fresh activity's values.
		assertTrue(a.isFinishing());
		String saved = new String(Files.readAllBytes(new File(a.pathFolder, "settings.txt").toPath()));
		assertEquals("v2.0\nfalse\n5\n8\n40\nfalse\n\n3\nfalse\ntrue\n3\nfalse\n1\nfalse\nfalse\nfalse\n0.3\n"
				+ "127.0.0.1\nfalse\nfalse\nfalse\n", saved);
	}

	@Test
	public void demoGateKeepsProFeaturesOff() throws Exception {
		// Writes a settings file into the app folder before the activity starts, so it is read at
		// startup; its values do not reach the screen in the demo.
		File folder = new File(Environment.getExternalStorageDirectory(), "App_Lichtschranke(Lightbarrier)_2.0");
		folder.mkdirs();
		Files.write(new File(folder, "settings.txt").toPath(),
				"v2.0\ntrue\n1\n2\n99\ntrue\nhttp://localhost/\n3\nfalse\ntrue\n3\nfalse\n1\nfalse\nfalse\nfalse\n4\n\n"
						.getBytes());
		MainActivity a = Phone.start();
		assertEquals("40", a.et_sens.getText().toString());
		assertFalse(a.cb_random.isChecked());

		shadowOf(a).clickMenuItem(R.id.settings);
		// Ticking random countdown, HTTP and counter and pressing OK still leaves all three off.
		a.cb_random.performClick();
		a.cb_http.performClick();
		a.cb_counter.performClick();
		a.b_ok.performClick();
		assertFalse(a.randomcountdown);
		assertFalse(a.http);
		assertEquals(View.GONE, a.tv_counter.getVisibility());
		a.b_client.performClick();
		// The countdown still starts at the fixed 0.3.
		assertEquals("0.3", a.et_5.getText().toString());
		Phone.idleFor(400);
		a.b_client.performClick();
		assertFalse(a.running);
		Phone.awaitStopwatchEnd(a);
	}
}
