/*
 * Stand-in for the app's back end (http://crm.example/..., which can't be had here): the two
 * downloads that BaseBiz defines, /API/DownloadBase and /API/DownloadCRM (token, time).
 */
package backend;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class SyncPaths {

	/** Puts this module's paths in the registry. */
	static void register(Map<String, Handler> paths) {
		paths.put("/API/DownloadBase", SyncPaths::downloadBase);
		paths.put("/API/DownloadCRM", SyncPaths::downloadCRM);
	}

	/**
	 * users changed since time (their goals and opportunities count, as they make mg, yg, mp, yp),
	 * and the complete teams, statuses and the logged-in user's goals.
	 */
	static JSONObject downloadBase(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		long time = Store.num(params, "time");
		JSONObject answer = Store.ok().put("system_time", Store.now());
		JSONArray users = new JSONArray();
		for (JSONObject user : store.table("users").values()) {
			long ui = user.getLong("ui");
			boolean changed = Store.changedSince(user, time);
			for (JSONObject rec : store.table("goals").values()) {
				changed |= rec.optLong("ui") == ui && Store.changedSince(rec, time);
			}
			for (JSONObject rec : store.table("opportunities").values()) {
				changed |= rec.optLong("ui") == ui && Store.changedSince(rec, time);
			}
			if (changed) {
				JSONObject out = Store.out(user);
				out.put("coi", store.company.getLong("coi"));
				out.put("com", store.company.getString("com"));
				out.put("id", user.optInt("id"));
				out.put("mg", goal(store, ui, false));
				out.put("yg", goal(store, ui, true));
				out.put("mp", performance(store, ui, false));
				out.put("yp", performance(store, ui, true));
				users.put(out);
			}
		}
		answer.put("users", users);
		JSONArray teams = new JSONArray();
		for (JSONObject rec : store.table("teams").values()) {
			if (rec.optInt("id") != 1) {
				teams.put(Store.out(rec));
			}
		}
		answer.put("teams", teams);
		JSONArray statuses = new JSONArray();
		for (JSONObject rec : store.table("statuses").values()) {
			if (rec.optInt("id") != 1) {
				statuses.put(Store.out(rec));
			}
		}
		answer.put("statuses", statuses);
		JSONArray goals = new JSONArray();
		for (JSONObject rec : store.table("goals").values()) {
			if (rec.optLong("ui") == me.getLong("ui") && rec.optInt("id") != 1) {
				goals.put(new JSONObject().put("gi", rec.getLong("gi")).put("y", rec.getInt("y"))
						.put("m", rec.getInt("m")).put("p", rec.getDouble("p")).put("r", rec.optString("r")));
			}
		}
		return answer.put("goals", goals);
	}

	/**
	 * companies, employes and opportunities changed since time (the deleted ones with "id":1), and
	 * relatives: all the contact links (_ei) of each opportunity sent.
	 */
	static JSONObject downloadCRM(Store store, Map<String, String> params) throws Exception {
		store.user(params);
		long time = Store.num(params, "time");
		JSONObject answer = Store.ok().put("system_time", Store.now());
		JSONArray relatives = new JSONArray();
		for (String table : new String[] { "companies", "employes", "opportunities" }) {
			JSONArray list = new JSONArray();
			for (JSONObject rec : store.changedSince(table, time)) {
				list.put(Store.out(rec));
				JSONArray links = rec.optJSONArray("_ei");
				for (int i = 0; "opportunities".equals(table) && rec.optInt("id") != 1 && links != null && i < links.length(); i++) {
					relatives.put(new JSONObject().put("oi", rec.getLong("oi")).put("ei", links.getLong(i)));
				}
			}
			answer.put(table, list);
		}
		return answer.put("relatives", relatives);
	}

	/** The user's goal of this month, or of this year. */
	static double goal(Store store, long ui, boolean year) {
		Calendar now = Calendar.getInstance();
		double sum = 0;
		for (JSONObject rec : store.table("goals").values()) {
			if (rec.optLong("ui") == ui && rec.optInt("id") != 1 && rec.optInt("y") == now.get(Calendar.YEAR)
					&& (year || rec.optInt("m") == now.get(Calendar.MONTH) + 1)) {
				sum += rec.optDouble("p", 0);
			}
		}
		return sum;
	}

	/**
	 * The user's performance of this month, or of this year: the money (em) of the user's
	 * opportunities in a successful status (sc 2) whose date (ed) falls in it.
	 */
	static double performance(Store store, long ui, boolean year) {
		Calendar now = Calendar.getInstance();
		Calendar date = Calendar.getInstance();
		double sum = 0;
		for (JSONObject rec : store.table("opportunities").values()) {
			JSONObject status = store.table("statuses").get(rec.optLong("si"));
			date.setTimeInMillis(rec.optLong("ed") * 1000);
			if (rec.optLong("ui") == ui && rec.optInt("id") != 1 && status != null && status.optInt("sc") == 2
					&& date.get(Calendar.YEAR) == now.get(Calendar.YEAR)
					&& (year || date.get(Calendar.MONTH) == now.get(Calendar.MONTH))) {
				sum += rec.optDouble("em", 0);
			}
		}
		return sum;
	}
}
