/*
 * A JUnit rule whose before() starts the in-process server and routes the HTTP proxy properties to
 * it. Its after() first waits for queued AsyncTasks, then stops the server and clears the
 * properties. That order lets leftover tasks end against this test's server.
 */
package com.nordenia.nsuperseller;

import android.os.AsyncTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

import backend.BackEnd;

/**
 * Runs the back end's replacement (backend.BackEnd in stubs/) in-process around a test: before it,
 * the server starts afresh from its seed on a free port and the JVM's proxy settings point the
 * app's HTTP at it (http.proxyHost, http.proxyPort, http.nonProxyHosts cleared); after it, the
 * server stops and the settings are cleared. Use it as a {@code @Rule}.
 */
public class BackEndRule extends ExternalResource {

	@Override
	protected void before() throws Throwable {
		// Port 0 lets the server take any free port; the proxy setting must name the port it
		// returns.
		int port = BackEnd.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.clearProperty("http.nonProxyHosts");
	}

	@Override
	protected void after() {
		drainAsyncTasks();
		BackEnd.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * The app's AsyncTasks run one after another on one process-wide executor, which outlives a test:
	 * waits for those that a test left running, so that they end against this test's server and do
	 * not hold up the next test's.
	 */
	private static void drainAsyncTasks() {
		CountDownLatch done = new CountDownLatch(1);
		// The executor runs tasks one at a time in order, so this countdown runs only after every
		// task queued before it. The await gives up after 40 seconds, and after() goes on
		// regardless.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		try {
			done.await(40, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the runner can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
