/*
 * Runs two activities in one process, one as the countdown start and one as the light barrier,
 * each with a different loopback address in its server IP field. Each test ticks a mode and a
 * finish option in each phone's settings and starts both phones. It waits on the sockets and flags
 * the app sets from its background tasks, then has the barrier detect a dark frame. Phone's
 * helpers advance or drain the main looper so that results posted by the app's threads reach the
 * views.
 */
package com.dk.Lichtschranke_LightBarrier_20_demo;

import static com.dk.Lichtschranke_LightBarrier_20_demo.Phone.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Two phones, the start and the light barrier, signal each other over UDP on loopback. */
@RunWith(RobolectricTestRunner.class)
public class TwoPhonesTest {

	/**
	 * The times-list line that the phone keeping the finish time must show.
	 */
	static final String DEMO_ENTRY = "1: 1. 12:54:432 (DEMO) (-)";
	MainActivity start, barrier;

	@Before
	public void twoPhones() {
		// Two phones are two processes: one phone's listening task must not hold up the other's.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		start = Phone.start();
		barrier = Phone.start();
		// The barrier's Wifi toast later reports the address given to it here.
		start.et_ipserver.setText("127.0.0.3");
		barrier.et_ipserver.setText("127.0.0.2");
	}

	private static void settings(MainActivity a, CheckBox mode, CheckBox finishAt) {
		shadowOf(a).clickMenuItem(R.id.settings);
		// mode and finishAt are checkboxes of the phone a, ticked before OK.
		mode.performClick();
		finishAt.performClick();
		a.b_ok.performClick();
	}

	private static void walkThrough(MainActivity a) throws InterruptedException {
		// The short sleep lets the stopwatch run before the dark frame at brightness 10 ends it.
		Thread.sleep(30);
		shadowOf(a.camera).invokePreviewCallback(Phone.frame(10));
		assertEquals("Walkthrough detected.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void finishTimeAtTheStart() throws InterruptedException {
		settings(start, start.cb_countdown, start.cb_f_s);
		settings(barrier, barrier.cb_lichtschranke, barrier.cb_f_s);
		// Records the thread of every change to the start button's text.
		List<Thread> changedOn = new ArrayList<>();
		start.b_client.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int b, int c, int a) {}
			public void onTextChanged(CharSequence s, int b, int c, int a) {}
			public void afterTextChanged(Editable s) { changedOn.add(Thread.currentThread()); }
		});

		barrier.b_server.performClick();
		assertEquals("Check Wifi Status: \n- Wifi: yes\n- IP: 127.0.0.2", ShadowToast.getTextOfLatestToast());
		start.b_client.performClick();
		// Waits until the start phone's socket exists before the countdown is run out.
		await(() -> start.socket != null);
		Phone.idleFor(400);
		assertEquals("Stop !", start.b_client.getText().toString());

		walkThrough(barrier);
		assertEquals("Pause (Lichtschranke)", barrier.b_server.getText().toString());
		// With the finish at the start, the barrier's detection reaches the start phone, which
		// stops its stopwatch and closes its socket.
		await(() -> !start.running && start.socket.isClosed());
		Phone.awaitStopwatchEnd(start);
		assertTrue(start.tv_times.getText().toString().contains(DEMO_ENTRY));
		assertEquals("Run Countdown", start.b_client.getText().toString());
		// views change on the UI thread only, else a phone stops the app
		assertTrue(changedOn.stream().allMatch(t -> t == Thread.currentThread()));
	}

	@Test
	public void finishTimeAtTheLightBarrier() throws InterruptedException {
		settings(start, start.cb_countdown, start.cb_f_ls);
		settings(barrier, barrier.cb_lichtschranke, barrier.cb_f_ls);

		barrier.b_server.performClick();
		// With the finish at the barrier, its socketLS must exist first; the start phone's
		// countdown then starts the barrier's stopwatch while its own stays stopped.
		await(() -> barrier.socketLS != null);
		start.b_client.performClick();
		Phone.idleFor(400);
		assertFalse(start.running);
		await(() -> barrier.running && "Stop !".equals(barrier.b_client.getText().toString()));

		walkThrough(barrier);
		assertFalse(barrier.running);
		Phone.awaitStopwatchEnd(barrier);
		assertTrue(barrier.tv_times.getText().toString().contains(DEMO_ENTRY));

		DatagramSocket used = barrier.socketLS;
		// The first tap resumes the paused barrier with a new socketLS, and the second pauses it
		// again.
		barrier.b_server.performClick();
		await(() -> barrier.socketLS != used);
		barrier.b_server.performClick();
		// The receiving thread lets go of a closed socket's port a moment after close returns.
		await(TwoPhonesTest::port4444Free);
	}

	@Test
	public void aBusyPortLeavesThePauseWorking() throws Exception {
		// An earlier test's socket may still hold the port for a moment.
		await(TwoPhonesTest::port4444Free);
		// While the test holds port 4444, the barrier's listening task finishes, and a second tap
		// must still pause the barrier.
		try (DatagramSocket busy = new DatagramSocket(4444)) {
			settings(barrier, barrier.cb_lichtschranke, barrier.cb_f_ls);
			barrier.b_server.performClick();
			await(() -> ((AsyncTask<?, ?, ?>) barrier.serverOperationLS).getStatus() == AsyncTask.Status.FINISHED);
			barrier.b_server.performClick();
			assertEquals("Pause (Lichtschranke)", barrier.b_server.getText().toString());
		}
	}

	/**
	 * Reports whether port 4444 can be bound right now, closing the probe socket at once.
	 */
	private static boolean port4444Free() {
		try (DatagramSocket s = new DatagramSocket(4444)) {
			return true;
		} catch (SocketException e) {
			return false;
		}
	}
}
