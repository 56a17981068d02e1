/*
 * Base class for the screen tests: before each test it starts a StubServer and clears the static
 * unlock flag and cached account details, and after each test it stops the optional proxy and then
 * the server. The first call to proxy() reads the API URL system property, listens on a free
 * loopback port and points the property at itself. From then on every call sent to that URL is
 * counted by its method parameter in calls and offered to the current filter, which may answer it,
 * fail it or hold it, and otherwise forwards it upstream. The other helpers idle the main looper
 * until a condition holds, and read texts, alerts and started intents from screens.
 */
package com.meltetec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.meltetec.stubs.StubServer;
import com.meltetec.util.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs each test against a fresh API replacement on this machine, as the start command does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String ANN = "annlee", ANN_KEY = "3f1c9a7e2b8d4c6f0a1e5b7d9c2f4a6e-us2";
	static final String BOB = "bobshop", BOB_KEY = "8d2e4b6a0c1f3e5d7b9a2c4e6f8a0b1c-us9";

	StubServer server;

	@Before
	public void startServer() {
		server = StubServer.start();
		// Util keeps these in static fields, so without this reset a test would see the unlock
		// state or account an earlier test left behind.
		Util.appUnlocked = false;
		Util.currentAccountDetails = null;
	}

	@After
	public void stopServer() {
		// Counting release down first frees any handler thread still waiting in held(), which
		// would otherwise sit out its full ten seconds after the test ends.
		if (proxy != null) {
			release.countDown();
			proxy.stop(0);
		}
		server.stop();
	}

	/** Sees each API call on its way: answers it itself (true) or lets it through (false). */
	interface Filter {
		/**
		 * A true result means the filter has already sent the response headers, and false makes
		 * the proxy forward the same body upstream; the proxy closes the exchange in both cases.
		 */
		boolean answered(String method, String body, HttpExchange ex) throws Exception;
	}

	HttpServer proxy;
	/**
	 * Set on the test thread and read by the proxy's handler threads; a later proxy() call only
	 * swaps it.
	 */
	volatile Filter filter;
	/**
	 * Starts at one so held() blocks until a single countDown; resumeWhileLoading replaces it with
	 * a fresh latch each time, since a spent latch lets every call straight through.
	 */
	volatile CountDownLatch release = new CountDownLatch(1);
	/**
	 * Concurrent because handler threads update it. It counts answered, held and forwarded calls
	 * alike, and it only ever grows during a test.
	 */
	final Map<String, Integer> calls = new ConcurrentHashMap<>();

	/** Puts a proxy before the API that counts the calls per method and hands each to the filter. */
	void proxy(Filter f) throws IOException {
		filter = f;
		// The server and the rewritten URL are set up once. Building them again would read the
		// proxy's own address as the upstream and send calls back into itself.
		if (proxy != null) return;
		// Read before the property is overwritten below, so it stays the upstream for every
		// forwarded call.
		String api = System.getProperty("meltetec.api.url");
		// Port 0 lets the system pick a free port, which is read back from getAddress when the
		// property is rewritten.
		proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// With a pool, one handler waiting in held() does not block the others; the default
		// executor would run every exchange on the single dispatcher thread.
		proxy.setExecutor(Executors.newCachedThreadPool());
		proxy.createContext("/", ex -> {
			try {
				// The regex keeps only the method value, which stops at the next '&':
				// "apikey=k&method=lists&output=json" becomes "lists". A query without a method
				// parameter is kept whole as the key.
				String q = ex.getRequestURI().getRawQuery(), method = q.replaceAll(".*method=(\\w+).*", "$1");
				// The body is read once, up front, so the filter sees it and the same bytes can
				// still be forwarded.
				byte[] body = ex.getRequestBody().readAllBytes();
				// The call is counted before the filter runs, so a call now held is already in the
				// count that resumeWhileLoading waits on.
				calls.merge(method, 1, Integer::sum);
				if (!filter.answered(method, new String(body, StandardCharsets.UTF_8), ex)) {
					// Only the query is passed on; the path the client used is dropped and the
					// upstream path comes from api. NO_PROXY keeps any JVM proxy settings out of
					// the way.
					HttpURLConnection c = (HttpURLConnection) new URL(api + "?" + q).openConnection(Proxy.NO_PROXY);
					// Asking for output makes HttpURLConnection send a POST, which carries the
					// body upstream.
					c.setDoOutput(true);
					c.getOutputStream().write(body);
					// An upstream error status makes getInputStream throw into the catch below. A
					// successful answer is relayed as 200 with its exact length.
					byte[] answer = c.getInputStream().readAllBytes();
					ex.sendResponseHeaders(200, answer.length);
					ex.getResponseBody().write(answer);
				}
			} catch (Exception e) {
				// HttpHandler.handle may only throw IOException, so filter exceptions such as an
				// interrupted held() are wrapped.
				throw new IOException(e);
			} finally {
				// Every exchange is closed here, whether it was answered, forwarded or failed, so
				// no client is left waiting on an open connection.
				ex.close();
			}
		});
		proxy.start();
		System.setProperty("meltetec.api.url", "http://127.0.0.1:" + proxy.getAddress().getPort() + "/1.3/");
	}

	/** Waits until release is counted down; the call then goes on. */
	boolean held() throws InterruptedException {
		// The result of the wait is ignored and false is returned, so a held call is always
		// forwarded in the end, at the latest after ten seconds. Filters use it as "cond &&
		// held()", so only matching calls wait.
		release.await(10, TimeUnit.SECONDS);
		return false;
	}

	/** Answers the call with a server error. */
	static boolean failed(HttpExchange ex) throws IOException {
		// A length of -1 sends no body. Returning true stops the proxy from forwarding.
		ex.sendResponseHeaders(500, -1);
		return true;
	}

	/** Starts the screen and resumes it again while its answer is held, then lets both answers through; gives it once no dialog is left showing. */
	<T extends Activity> T resumeWhileLoading(Class<T> type, Intent intent, String method) throws IOException {
		release = new CountDownLatch(1);
		// Only calls to the given method are held; every other call passes through.
		proxy((m, body, ex) -> m.equals(method) && held());
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screen.pause().resume();
		// Both the first load and the one started by the resume must have reached the proxy before
		// either is answered. Because calls is cumulative within a test, each use in one test
		// needs a method not seen before.
		waitUntil(() -> calls.getOrDefault(method, 0) == 2);
		release.countDown();
		// This checks every dialog shown during the test, so a progress dialog left open by either
		// load makes the wait time out.
		waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()));
		return screen.get();
	}

	static void signIn(String username, String apiKey) {
		Util.storeNewAccount(username, apiKey);
	}

	/** Idles the main looper until the condition holds, for ten seconds at most. */
	static void waitUntil(BooleanSupplier condition) {
		// At most 500 rounds of a 20 ms sleep, about ten seconds. The condition is checked again
		// after the loop, so success in the last round still passes.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			// Idling runs the work posted to the main thread, such as results handed back from
			// background loads.
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The message of the newest alert, once one shows; a screen's progress dialog is none. */
	static String alertMessage() {
		// ProgressDialog is a subclass of AlertDialog, so it has to be excluded explicitly or a
		// loading spinner would count as the alert.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	static Intent nextStarted(Activity activity) {
		// Robolectric removes the intent it returns, so calling this twice gives the following
		// intent, or null.
		return shadowOf(activity).getNextStartedActivity();
	}
}
