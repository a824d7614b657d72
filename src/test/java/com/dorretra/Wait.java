/*
 * Polls a condition for up to twenty seconds. Each round runs the main looper's pending tasks,
 * checks the condition, then sleeps 50 ms. A timeout or an interrupt fails the test.
 */
package com.dorretra;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Runs the main looper until a condition holds, while the app's worker threads talk to the stand-in servers. */
public final class Wait {

	private Wait() {
	}

	public static void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Sets the interrupt flag again so the caller can see it.
				Thread.currentThread().interrupt();
				break;
			}
		}
		fail("timed out waiting for " + what);
	}
}
