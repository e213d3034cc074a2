/*
 * Each Peer holds the token from one login and puts it in front of every call. send builds on
 * call, and call on post, which form-encodes the pairs, posts them and parses the answer as JSON.
 * push needs no login and works on the running application directly.
 */
package com.nordenia.nsuperseller.chat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.nordenia.nsuperseller.App;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Another user's device: logs in to the back end's replacement and calls its paths over HTTP as the
 * app does (the wire format of BaseBiz). And the push service, which hands a pushed message to this
 * device as the broadcast that PushReceiver gets.
 */
final class Peer {

	final String token;

	private Peer(String token) {
		this.token = token;
	}

	/** Logs the user in (company 8001); the user's token on the app's side is outdated from now on. */
	static Peer login(String username, String password) throws Exception {
		// Only the answer's token field is kept; if the field is missing, getString throws.
		JSONObject answer = post("/API/Login", "username", username, "psw", password, "code", App.COMPANY_CODE);
		return new Peer(answer.getString("token"));
	}

	/** One call with this user's token and the given name, value pairs. */
	JSONObject call(String path, Object... pairs) throws Exception {
		// The token pair goes first, followed by the given pairs unchanged, which must alternate
		// name and value.
		Object[] all = new Object[pairs.length + 2];
		all[0] = "token";
		all[1] = token;
		System.arraycopy(pairs, 0, all, 2, pairs.length);
		return post(path, all);
	}

	/** Sends a chat message (type 1 to a user, 2 to a group): the answer with message_id and system_time. */
	JSONObject send(long target, int type, String content) throws Exception {
		return call("/Message/Send", "target", target, "type", type, "content", content);
	}

	/** The push service hands a message to this device (mt and the rest in extra), and the app handles it. */
	static void push(String message, String extra) {
		Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
		intent.putExtra(JPushInterface.EXTRA_MESSAGE, message);
		intent.putExtra(JPushInterface.EXTRA_EXTRA, extra);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Broadcasts are delivered on the main looper, so idling it runs the receiver before push
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static JSONObject post(String path, Object... pairs) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			// Only values are URL-encoded, while names are written as given, and an odd number of
			// items fails at pairs[i + 1]. For example, token, t, target, 2 gives
			// token=t&target=2.
			body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(String.valueOf(pairs[i + 1]), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL("http://server.example" + path).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		try (OutputStream os = conn.getOutputStream()) {
			os.write(body.toString().getBytes("UTF-8"));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream is = conn.getInputStream()) {
			// getInputStream throws on an error status, so a failed call surfaces as an exception
			// rather than as a JSON answer.
			is.transferTo(bytes);
		}
		// The whole body is read before parsing, and an answer that is not a JSON object makes the
		// constructor throw.
		return new JSONObject(bytes.toString("UTF-8"));
	}
}
