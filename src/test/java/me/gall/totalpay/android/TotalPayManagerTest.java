/*
 * Tests the public entry points of TotalPayManager and TotalPayManagerLegacy while no billing
 * server can be reached. setUp points the JVM's HTTP proxy at a port that has just been closed, so
 * every connection is refused, and tearDown removes the proxy again. Each test waits for the
 * plugin's task queue to finish before it asserts. The tests cover the channel and test mode that
 * init stores, the blacklist switch, destroy ending the queue, and pay rejecting a missing or
 * disabled channel, a zero price or an unknown type.
 */
package me.gall.totalpay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.gall.totalpay.android.persist.TPSharedPreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TotalPayManagerTest {
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// the billing server is out of reach: HTTP goes to a closed local port
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		// setup creates, starts and resumes the Activity, so the plugin gets a running Activity.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// The properties belong to the whole JVM, so clearing them keeps the closed proxy out of
		// later test classes.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Waits for init's task and the channel check it queues. */
	private static void drainTasks() throws Exception {
		// get returns only after the empty task has run. The 30 second limit turns a stuck queue
		// into a TimeoutException.
		UtilLegacy.submitTask(() -> { }).get(30, TimeUnit.SECONDS);
		UtilLegacy.submitTask(() -> { }).get(30, TimeUnit.SECONDS);
	}

	@Test
	public void hostCallsReachThePlugin() throws Exception {
		TotalPayManager.init(activity, "15", true);
		TotalPayManager.disableBlacklist(activity);
		drainTasks();
		assertEquals("15", TotalPayManagerLegacy.getChannelId(activity));
		assertTrue(TotalPayManagerLegacy.isTestMode(activity));
		assertTrue(TPSharedPreferencesManager.getSetting(activity)
				.getBoolean(TotalPayManagerLegacy.TP_BLACKLIST_DISABLE, false));

		// destroy ends the plugin's task queue: a task queued after it runs beside a blocked one
		CountDownLatch blocked = new CountDownLatch(1);
		// This task holds a worker of the current queue until the latch is released in the finally
		// block.
		UtilLegacy.executeTask(() -> {
			try {
				blocked.await();
			} catch (InterruptedException ignored) {
			}
		});
		TotalPayManager.destroy();
		try {
			// After destroy, a new task has to finish within 5 seconds even while the old one is
			// still blocked. The finally block releases the blocked thread whether or not this
			// succeeds.
			UtilLegacy.submitTask(() -> { }).get(5, TimeUnit.SECONDS);
		} finally {
			blocked.countDown();
		}
	}

	@Test
	public void payRefusesWithoutChannelId() throws Exception {
		// init without a channel id leaves pay with no channel, so it throws
		// UnavailablePaymentsException.
		TotalPayManagerLegacy.init(activity);
		drainTasks();
		assertThrows(UnavailablePaymentsException.class,
				() -> TotalPayManagerLegacy.pay(100, "gold", "all", "buy", null));
	}

	@Test
	public void payRefusesDisabledChannel() throws Exception {
		// the state the last channel check saved, read when the server cannot be reached
		TPSharedPreferencesManager.getSetting(activity).edit().putInt("CHANNEL_STATE_15", 2).commit();
		TotalPayManagerLegacy.init(activity, "15", true);
		drainTasks();
		assertThrows(UnavailablePaymentsException.class,
				() -> TotalPayManagerLegacy.pay(100, "gold", "all", "buy", null));
	}

	@Test
	public void payRefusesZeroPriceAndUnknownType() throws Exception {
		TotalPayManagerLegacy.init(activity, "15", true);
		drainTasks();
		// A price of 0 and the type "coupon" are rejected as arguments, before any payment starts.
		assertThrows(IllegalArgumentException.class,
				() -> TotalPayManagerLegacy.pay(0, "gold", "all", "buy", null));
		assertThrows(IllegalArgumentException.class,
				() -> TotalPayManagerLegacy.pay(100, "gold", "coupon", "buy", null));
	}
}
