/*
 * Stand-in for the app's back end (http://crm.example/..., which can't be had here): the account's
 * paths, as UserBiz calls them: /API/Login, /Message/Register, /User/ModifyInfo.
 */
package backend;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountPaths {

	/** Puts this module's paths in the registry. */
	static void register(Map<String, Handler> paths) {
		paths.put("/API/Login", AccountPaths::login);
		paths.put("/Message/Register", AccountPaths::register);
		paths.put("/User/ModifyInfo", AccountPaths::modifyInfo);
	}

	/**
	 * username, psw, code (the company code), client. Answers a new token and data: ui, coi, p, nn,
	 * di (the user's first team), uc (the number of users), com (the company's name).
	 */
	static JSONObject login(Store store, Map<String, String> params) throws Exception {
		if (!store.company.getString("code").equals(params.get("code"))) {
			return Store.fail("公司代码不存在");
		}
		JSONObject user = null;
		int userCount = 0;
		for (JSONObject rec : store.table("users").values()) {
			if (rec.optInt("id") != 1) {
				userCount++;
				if (rec.getString("un").equals(params.get("username"))) {
					user = rec;
				}
			}
		}
		if (user == null || !user.getString("_psw").equals(params.get("psw"))) {
			return Store.fail("用户名或密码错误");
		}
		JSONArray teams = user.optJSONArray("teams");
		JSONObject data = new JSONObject();
		data.put("ui", user.getLong("ui"));
		data.put("coi", store.company.getLong("coi"));
		data.put("p", user.optString("p"));
		data.put("nn", user.optString("nn"));
		data.put("di", teams != null && teams.length() > 0 ? teams.getJSONObject(0).getLong("di") : 0);
		data.put("uc", userCount);
		data.put("com", store.company.getString("com"));
		return Store.ok().put("token", store.newToken(user)).put("data", data);
	}

	/** alias (the push alias), key: kept with the user for the pushed messages. */
	static JSONObject register(Store store, Map<String, String> params) throws Exception {
		JSONObject user = store.user(params);
		user.put("_alias", params.get("alias"));
		return Store.ok();
	}

	/** p: the avatar's picture name; or op and np: the old and the new password. */
	static JSONObject modifyInfo(Store store, Map<String, String> params) throws Exception {
		JSONObject user = store.user(params);
		if (params.containsKey("np")) {
			if (!user.getString("_psw").equals(params.get("op"))) {
				return Store.fail("原密码错误");
			}
			user.put("_psw", params.get("np"));
		}
		if (params.containsKey("p")) {
			user.put("p", params.get("p"));
			Store.touch(user);
		}
		return Store.ok();
	}
}
