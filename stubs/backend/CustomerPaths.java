/*
 * Stand-in for the app's back end (which can't be had here): /Customer/*, and the logs of customers, contacts and opportunities: /Log/*.
 */
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Customers are the table companies (ci, ui the owner, n, py, t, l "longitude,latitude", a, w, r,
 * id), as /API/DownloadCRM sends them. Logs are the table logs (li, ui the author, ci, ei, oi, tc
 * the type, ct the create type: 0 written by a user, 10 a customer created, 11 a customer deleted,
 * c, ps the pictures, l the place, lt the time, id); on the wire they also carry cn, en and ot, the
 * names of their customer, contact and opportunity.
 */
final class CustomerPaths {

	private CustomerPaths() {
	}

	static void register(Map<String, Handler> paths) {
		paths.put("/Customer/Query", CustomerPaths::query);
		paths.put("/Customer/Save", CustomerPaths::save);
		paths.put("/Customer/GetByID", CustomerPaths::getById);
		paths.put("/Customer/Delete", CustomerPaths::delete);
		paths.put("/Customer/AddEmployee", CustomerPaths::addEmployee);
		// logs
		paths.put("/Log/Save", CustomerPaths::saveLog);
		paths.put("/Log/Query", CustomerPaths::queryLogs);
		paths.put("/Log/Delete", CustomerPaths::deleteLog);
		paths.put("/Log/Dynamic", CustomerPaths::dynamic);
	}

	/**
	 * m (0 the subordinates' customers, 1 the user's own, -1 both), ui (one user of that scope; 0
	 * all of them), pi, ps; ob add_time with oa 0: the newest first.
	 */
	static JSONObject query(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		Set<Long> owners = scope(store, me, Store.num(params, "m"), Store.num(params, "ui"));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject rec : store.table("companies").values()) {
			if (rec.optInt("id") != 1 && owners.contains(rec.optLong("ui"))) {
				rows.add(0, rec);
			}
		}
		return Store.page(rows, Store.num(params, "pi"), Store.num(params, "ps"));
	}

	/**
	 * ci (0 a new customer of the user), n, t, a, w, r, l: a field the app leaves out is empty.
	 * Answers ci. A new customer gets the log "created" (ct 10).
	 */
	static JSONObject save(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		String name = params.containsKey("n") ? params.get("n").trim() : "";
		if (name.length() == 0) {
			return Store.fail("客户名称不能为空");
		}
		long ci = Store.num(params, "ci");
		JSONObject rec = store.live("companies", ci);
		if (ci != 0 && rec == null) {
			return Store.fail("客户不存在或已被删除");
		}
		if (rec == null) {
			rec = new JSONObject().put("ui", me.getLong("ui")).put("id", 0);
		}
		rec.put("n", name).put("py", name.toLowerCase(Locale.ROOT));
		for (String key : new String[] { "t", "a", "w", "r", "l" }) {
			rec.put(key, params.containsKey(key) ? params.get(key) : "");
		}
		store.put("companies", "ci", rec);
		if (ci == 0) {
			log(store, me, rec.getLong("ci"), 10);
		}
		return Store.ok().put("ci", rec.getLong("ci"));
	}

	/** ci: the customer as data. */
	static JSONObject getById(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		JSONObject rec = store.live("companies", Store.num(params, "ci"));
		if (rec == null) {
			return Store.fail("客户不存在或已被删除");
		}
		return Store.ok().put("data", Store.out(rec));
	}

	/** ci: deletes the customer (the downloads tell the app) and logs it (ct 11). */
	static JSONObject delete(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		JSONObject rec = store.live("companies", Store.num(params, "ci"));
		if (rec == null) {
			return Store.fail("客户不存在或已被删除");
		}
		Store.delete(rec);
		log(store, me, rec.getLong("ci"), 11);
		return Store.ok();
	}

	/** ci, ei (contact ids, comma separated): the contacts become the customer's. */
	static JSONObject addEmployee(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		long ci = Store.num(params, "ci");
		JSONObject company = store.live("companies", ci);
		if (company == null) {
			return Store.fail("客户不存在或已被删除");
		}
		for (String ei : params.getOrDefault("ei", "").split(",")) {
			JSONObject employe = ei.trim().length() == 0 ? null : store.table("employes").get(Long.parseLong(ei.trim()));
			if (employe != null && employe.optInt("id") != 1) {
				employe.put("ci", ci);
				Store.touch(employe);
			}
		}
		return Store.ok();
	}

	// logs

	/**
	 * li (0 a new log of the user), ci, ei, oi, tc, c, ps, l: a field the app leaves out is empty.
	 * Answers li.
	 */
	static JSONObject saveLog(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		long li = Store.num(params, "li");
		JSONObject rec = store.live("logs", li);
		if (li != 0 && rec == null) {
			return Store.fail("日志不存在或已被删除");
		}
		if (rec == null) {
			rec = new JSONObject().put("ui", me.getLong("ui")).put("ct", 0).put("lt", Store.now()).put("id", 0);
		}
		for (String key : new String[] { "ci", "ei", "oi", "tc" }) {
			rec.put(key, Store.num(params, key));
		}
		for (String key : new String[] { "c", "ps", "l" }) {
			rec.put(key, params.containsKey(key) ? params.get(key) : "");
		}
		store.put("logs", "li", rec);
		return Store.ok().put("li", rec.getLong("li"));
	}

	/**
	 * The logs of a customer, a contact or an opportunity: ci, ei, oi (each when not 0), pi, ps
	 * (all when ps is left out), the newest first.
	 */
	static JSONObject queryLogs(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject rec : store.table("logs").values()) {
			boolean match = rec.optInt("id") != 1;
			for (String key : new String[] { "ci", "ei", "oi" }) {
				match &= Store.num(params, key) == 0 || rec.optLong(key) == Store.num(params, key);
			}
			if (match) {
				rows.add(rec);
			}
		}
		return logPage(store, rows, params);
	}

	/** li: deletes the log. */
	static JSONObject deleteLog(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		JSONObject rec = store.live("logs", Store.num(params, "li"));
		if (rec == null) {
			return Store.fail("日志不存在或已被删除");
		}
		Store.delete(rec);
		return Store.ok();
	}

	/**
	 * The timeline: m (-1 the user's and the subordinates' logs, 1 the user's, 0 a subordinate's),
	 * ui (the one user of m 1 or 0), pi, ps, the newest first.
	 */
	static JSONObject dynamic(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		Set<Long> authors = scope(store, me, Store.num(params, "m"), Store.num(params, "ui"));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject rec : store.table("logs").values()) {
			if (rec.optInt("id") != 1 && authors.contains(rec.optLong("ui"))) {
				rows.add(rec);
			}
		}
		return logPage(store, rows, params);
	}

	/**
	 * The users of a scope m: 0 the subordinates (every other user for group 0, else the members
	 * of the teams that the user manages), 1 the user, -1 both; narrowed to ui when it is not 0.
	 */
	static Set<Long> scope(Store store, JSONObject me, long m, long ui) throws Exception {
		long myUi = me.getLong("ui");
		Set<Long> managed = new HashSet<Long>();
		JSONArray teams = me.optJSONArray("teams");
		for (int i = 0; teams != null && i < teams.length(); i++) {
			if (teams.getJSONObject(i).optInt("m") == 1) {
				managed.add(teams.getJSONObject(i).getLong("di"));
			}
		}
		Set<Long> users = new HashSet<Long>();
		for (JSONObject user : store.table("users").values()) {
			long id = user.getLong("ui");
			boolean under = false;
			teams = user.optJSONArray("teams");
			for (int i = 0; teams != null && i < teams.length(); i++) {
				under |= managed.contains(teams.getJSONObject(i).getLong("di"));
			}
			if (id == myUi ? m != 0 : m != 1 && (me.optInt("g") == 0 || under)) {
				users.add(id);
			}
		}
		if (ui != 0) {
			users.retainAll(Set.of(ui));
		}
		return users;
	}

	/** Adds the log of a change to a customer (ct 10 created, 11 deleted) by the user. */
	static void log(Store store, JSONObject me, long ci, int ct) throws Exception {
		store.put("logs", "li", new JSONObject().put("ui", me.getLong("ui")).put("ci", ci).put("ei", 0).put("oi", 0)
				.put("tc", 0).put("ct", ct).put("c", "").put("ps", "").put("l", "").put("lt", Store.now()).put("id", 0));
	}

	/** A page of logs, the newest first, each with the names cn, en and ot. */
	static JSONObject logPage(Store store, List<JSONObject> rows, Map<String, String> params) throws Exception {
		rows.sort(Comparator.comparingLong((JSONObject rec) -> rec.optLong("lt")).thenComparingLong(rec -> rec.optLong("li")).reversed());
		JSONObject answer = Store.page(rows, Store.num(params, "pi"), Store.num(params, "ps"));
		JSONArray list = answer.getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			JSONObject log = list.getJSONObject(i);
			log.put("cn", name(store, "companies", log.optLong("ci"), "n"));
			log.put("en", name(store, "employes", log.optLong("ei"), "n"));
			log.put("ot", name(store, "opportunities", log.optLong("oi"), "t"));
		}
		return answer;
	}

	private static String name(Store store, String table, long id, String key) {
		JSONObject rec = store.table(table).get(id);
		return rec == null ? "" : rec.optString(key);
	}
}
