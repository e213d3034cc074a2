/*
 * The first test logs in, then reroutes the proxy to a local page server that answers every path
 * with HTML and starts the app again from its stored token. The second changes the password, first
 * against a server that refuses it and then against a stopped one. Both read their results from
 * toasts and stored preferences.
 */
package com.nordenia.nsuperseller.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.MainActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackEnd;

/**
 * BaseBiz's reading of the answers: a call that fails or gets no JSON gives null (the downloads
 * keep their last time), and a code other than 1 reaches the caller with the server's message.
 */
@RunWith(RobolectricTestRunner.class)
public class AnswerHandlingTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void downloadsThatGetNoJsonKeepTheStoredTimesAndTheStartGoesOn() throws Exception {
		MainActivity first = App.login("lilei", "li123");
		SharedPreferences prefer = first.getSharedPreferences("N_SUPEER_SELLER_SHARED", Context.MODE_PRIVATE);
		// These are the times the first login's downloads stored; the second start must leave them
		// unchanged.
		long baseTime = prefer.getLong("prefer_last_download_base_time", 0);
		long crmTime = prefer.getLong("prefer_last_download_crm_time", 0);
		// a network that answers every request with a page of its own
		List<String> asked = new CopyOnWriteArrayList<String>();
		// Port 0 picks a free port, and a backlog of 0 takes the system default.
		HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		portal.createContext("/", exchange -> {
			// Paths are recorded on the server's handler thread, hence the copy-on-write list.
			asked.add(exchange.getRequestURI().getPath());
			byte[] page = "<html>Please sign in to the network</html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		portal.start();
		System.setProperty("http.proxyPort", String.valueOf(portal.getAddress().getPort()));
		try {
			// With a token stored, App.start opens the main screen by itself, and App.next takes
			// it.
			MainActivity main = App.next(App.start());
			// The first two requests are the base download and then the CRM download; any later
			// requests are not checked.
			assertEquals(List.of("/API/DownloadBase", "/API/DownloadCRM"), asked.subList(0, 2));
			assertEquals("李雷", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
			assertEquals(prefer.getString("prefer_token", null), Global.getToken());
			// An HTML answer gives null, so the stored times stay those of the first login.
			assertEquals(baseTime, prefer.getLong("prefer_last_download_base_time", 0));
			assertEquals(crmTime, prefer.getLong("prefer_last_download_crm_time", 0));
		} finally {
			portal.stop(0);
		}
	}

	@Test
	public void aRefusedOrFailedCallShowsItsMessageAndStays() {
		MainActivity main = App.login("lilei", "li123");
		main.findViewById(R.id.ibtn_more).performClick();
		main.findViewById(R.id.linear_change_pass).performClick();
		Activity change = App.next(main);

		changePass(change, "wrong", "lei456");
		// "原密码错误" is the server's own message for a code other than 1, shown as the toast.
		App.waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// With the server stopped the call fails, error_save is shown instead, and the screen
		// stays open for another try.
		BackEnd.stop();
		changePass(change, "li123", "lei456");
		App.waitFor(() -> change.getString(R.string.error_save).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(change.isFinishing());
	}

	private static void changePass(Activity change, String old, String fresh) {
		((EditText) change.findViewById(R.id.edit_old_pass)).setText(old);
		((EditText) change.findViewById(R.id.edit_new_pass)).setText(fresh);
		((EditText) change.findViewById(R.id.edit_repeat_pass)).setText(fresh);
		change.findViewById(R.id.btn_op).performClick();
	}
}
