/*
 * Stand-in for the app's back end (which can't be had here): /Monitor/GetList.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class MonitorPaths {

	private MonitorPaths() {
	}

	static void register(Map<String, Handler> paths) {
		paths.put("/Monitor/GetList", MonitorPaths::getList);
	}

	/**
	 * token. Answers the company's video account (store.monitor) as EyeBiz reads it: ma account,
	 * mp password and s the demo "account|password|sn", each DES-encoded with the token (encode);
	 * d host, p port; list the devices [{sn, n}].
	 */
	static JSONObject getList(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		String token = params.get("token");
		JSONObject demo = store.monitor.getJSONObject("demo");
		JSONArray list = new JSONArray();
		JSONArray devices = store.monitor.getJSONArray("devices");
		for (int i = 0; i < devices.length(); i++) {
			list.put(Store.out(devices.getJSONObject(i)));
		}
		return Store.ok()
				.put("ma", encode(token, store.monitor.getString("account")))
				.put("mp", encode(token, store.monitor.getString("password")))
				.put("s", encode(token, demo.getString("account") + "|" + demo.getString("password") + "|" + demo.getString("sn")))
				.put("d", store.monitor.getString("host"))
				.put("p", store.monitor.getString("port"))
				.put("list", list);
	}

	/**
	 * DES/CBC/PKCS5Padding, Base64: the key is the token's first 8 characters, the IV its last 8
	 * (utils/Des decodes it so).
	 */
	static String encode(String token, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE,
				SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(token.substring(0, 8).getBytes(StandardCharsets.UTF_8))),
				new IvParameterSpec(token.substring(token.length() - 8).getBytes(StandardCharsets.UTF_8)));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}
}
