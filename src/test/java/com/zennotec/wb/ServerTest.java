package com.zennotec.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.zennotec.utils.StringUtils;

import server.MicroblogServer;
import server.Store;

/** Base of the app's tests: the replacement server runs, empty, for each test. */
@RunWith(ServerTest.Runner.class)
public abstract class ServerTest {

	/**
	 * Robolectric's runner, with all of org.apache.http from HttpClient: android-all holds a few of
	 * its classes in older forms (its SSLSocketFactory), which break HttpClient's https connections.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http").build();
		}
	}

	protected Store store;

	@BeforeClass
	public static void startServer() {
		MicroblogServer.start();
	}

	@Before
	public void emptyServer() {
		MicroblogServer.reset();
		store = MicroblogServer.store();
	}

	@After
	public void noSecretInClear() {
		assertEquals("session cookie, password or cell position over plain HTTP", "[]",
				MicroblogServer.cleartext().toString());
	}

	/** Runs the main looper until the condition holds: the app's own threads do real HTTP. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		RuntimeException last = null;
		while (true) {
			try {
				shadowOf(Looper.getMainLooper()).idle();
			} catch (IllegalStateException e) {
				// A list changed in a background thread before its notify (the nearby map's
				// next page, for one) makes a layout that falls between the two throw this.
				// The notify lays the list out again.
				if (!String.valueOf(e.getMessage()).startsWith("The content of the adapter has changed"))
					throw e;
			}
			try {
				if (condition.call())
					return;
			} catch (RuntimeException e) {
				// a list read while the app's thread still fills it; the next turn reads it again
				last = e;
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what, last);
			Thread.sleep(50);
		}
	}

	/** The row view at a list position (a header counts), laid out by the list. */
	protected static View laidOutRow(ListView lv, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 4000);
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	/**
	 * Runs the action while another thread holds the server's store (20 s at most), then frees it:
	 * false when the action waited for the server, as a request on the UI thread does.
	 */
	protected boolean returnsWhileServerBusy(Runnable action) throws Exception {
		final CountDownLatch held = new CountDownLatch(1), done = new CountDownLatch(1);
		final AtomicBoolean waited = new AtomicBoolean();
		Thread holder = new Thread(() -> {
			synchronized (store) {
				held.countDown();
				try {
					waited.set(!done.await(20, TimeUnit.SECONDS));
				} catch (InterruptedException e) {
				}
			}
		});
		holder.start();
		held.await();
		action.run();
		done.countDown();
		holder.join();
		return !waited.get();
	}

	/**
	 * Taps while the server is busy and runs the main looper, then frees the server and waits, not running
	 * the looper, until an app thread posts to it: whether the list's adapter still counts what the list
	 * last saw (a list changed off the UI thread doesn't).
	 */
	protected boolean listUnchangedTillPosted(ListView lv, Runnable tap) throws Exception {
		assertTrue(returnsWhileServerBusy(() -> {
			tap.run();
			shadowOf(Looper.getMainLooper()).idle();
		}));
		long end = System.currentTimeMillis() + 20000;
		while (shadowOf(Looper.getMainLooper()).isIdle() && lv.getAdapter().getCount() == lv.getCount()
				&& System.currentTimeMillis() < end)
			Thread.sleep(10);
		return lv.getAdapter().getCount() == lv.getCount();
	}

	/** The login preferences, as Login stores them. */
	protected static SharedPreferences loginPrefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(StringUtils.SHARE_LOGIN_TAG, Activity.MODE_PRIVATE);
	}

	/** Signs the user in on the server and stores what Login stores after a good sign-in. */
	protected long signIn(String name, String password, String screenName) {
		long id = store.addUser(name, password, screenName);
		String session = store.signIn(name, password);
		loginPrefs().edit().putString(StringUtils.SHARE_LOGIN_USERNAME, name)
				.putString(StringUtils.SHARE_LOGIN_USERID, "" + id)
				.putString(StringUtils.SHARE_LOGIN_INDEXUSERNAME, name)
				.putString(StringUtils.SHARE_LOGIN_SCREEN_NAME, screenName)
				.putString(StringUtils.SHARE_LOGIN_COOKIE, "NTES_SESS=" + session + ";").commit();
		return id;
	}
}
