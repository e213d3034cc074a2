/*
 * Stand-in for the app's back end (which can't be had here): /Travel/*, the travels and their
 * check-ins as TravelBiz calls them: /Travel/Search, /Travel/Save, /Travel/Delete, /Travel/Locate.
 */
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Table travels: ti, ui the traveller, d the destination, sd, ed (seconds; ed 0 for no end), f the
 * fee, c the remark, ci the customer (0 none), l the check-ins [{a, lt, la, ln}] in the order they
 * came, id (1 deleted). On the wire a travel also carries cn, its customer's name.
 */
final class TravelPaths {

	private TravelPaths() {
	}

	static void register(Map<String, Handler> paths) {
		paths.put("/Travel/Search", TravelPaths::search);
		paths.put("/Travel/Save", TravelPaths::save);
		paths.put("/Travel/Delete", TravelPaths::delete);
		paths.put("/Travel/Locate", TravelPaths::locate);
	}

	/**
	 * m (1 the user's travels, 0 the subordinates'), ui (one user of that scope; 0 all of them),
	 * pi, ps. Answers list, the latest start first, and count.
	 */
	static JSONObject search(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		Set<Long> users = CustomerPaths.scope(store, me, Store.num(params, "m"), Store.num(params, "ui"));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject rec : store.table("travels").values()) {
			if (rec.optInt("id") != 1 && users.contains(rec.optLong("ui"))) {
				rows.add(rec);
			}
		}
		rows.sort(Comparator.comparingLong((JSONObject rec) -> rec.optLong("sd")).thenComparingLong(rec -> rec.optLong("ti")).reversed());
		JSONObject answer = Store.page(rows, Store.num(params, "pi"), Store.num(params, "ps"));
		JSONArray list = answer.getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			JSONObject company = store.table("companies").get(list.getJSONObject(i).optLong("ci"));
			list.getJSONObject(i).put("cn", company == null ? "" : company.optString("n"));
		}
		return answer;
	}

	/** ti (0 a new travel of the user, else one's own), d, sd, ed, f, c, ci. Answers ti. */
	static JSONObject save(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		String destination = params.containsKey("d") ? params.get("d").trim() : "";
		if (destination.length() == 0) {
			return Store.fail("目的地不能为空");
		}
		long ti = Store.num(params, "ti");
		JSONObject rec = new JSONObject().put("ui", me.getLong("ui")).put("l", new JSONArray()).put("id", 0);
		if (ti != 0) {
			rec = own(store, me, ti);
			if (rec == null) {
				return Store.fail("出差不存在或已被删除");
			}
		}
		rec.put("d", destination).put("sd", Store.num(params, "sd")).put("ed", Store.num(params, "ed"))
				.put("f", params.containsKey("f") ? Double.parseDouble(params.get("f")) : 0)
				.put("c", params.containsKey("c") ? params.get("c") : "").put("ci", Store.num(params, "ci"));
		store.put("travels", "ti", rec);
		return Store.ok().put("ti", rec.getLong("ti"));
	}

	/** ti: one's own travel. */
	static JSONObject delete(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		JSONObject rec = own(store, me, Store.num(params, "ti"));
		if (rec == null) {
			return Store.fail("出差不存在或已被删除");
		}
		Store.delete(rec);
		return Store.ok();
	}

	/** A check-in on one's own travel: ti, t (seconds), a the address, la, ln. */
	static JSONObject locate(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		JSONObject rec = own(store, me, Store.num(params, "ti"));
		if (rec == null) {
			return Store.fail("出差不存在或已被删除");
		}
		rec.getJSONArray("l").put(new JSONObject().put("a", params.containsKey("a") ? params.get("a") : "")
				.put("lt", Store.num(params, "t")).put("la", Double.parseDouble(params.get("la")))
				.put("ln", Double.parseDouble(params.get("ln"))));
		Store.touch(rec);
		return Store.ok();
	}

	/** The user's own travel ti; null when it is not there, deleted or someone else's. */
	private static JSONObject own(Store store, JSONObject me, long ti) {
		JSONObject rec = store.live("travels", ti);
		return rec == null || rec.optLong("ui") != me.optLong("ui") ? null : rec;
	}
}
