package com.dk.Lichtschranke_LightBarrier_20_demo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What the tests share: the app started as Android starts it, camera frames, and waiting for its threads. */
final class Phone {

	static final String DEMO_TIME = "12:54:432 (DEMO)";

	static MainActivity start() {
		return controller().get();
	}

	static ActivityController<MainActivity> controller() {
		// Robolectric's MediaPlayer only plays sounds that it has been told about.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** A preview frame as the camera delivers it at 640x480, every byte the given brightness. */
	static byte[] frame(int brightness) {
		byte[] f = new byte[(int) (640 * 480 * 1.55)];
		Arrays.fill(f, (byte) brightness);
		return f;
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs what the app's threads posted until the condition holds, for up to 3 s. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The stopwatch thread's last act in the demo is to show the demo time. */
	static void awaitStopwatchEnd(MainActivity a) throws InterruptedException {
		await(() -> DEMO_TIME.equals(a.tv_run.getText().toString()));
	}
}
