package com.nordenia.nsuperseller;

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
		int port = BackEnd.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.clearProperty("http.nonProxyHosts");
	}

	@Override
	protected void after() {
		BackEnd.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
}
