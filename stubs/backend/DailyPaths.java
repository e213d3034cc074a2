/*
 * Stand-in for the app's back end (http://api.sales.example/..., which can't be had here): the daily
 * reports' paths as DailyBiz calls them: /Daily/Search, /Daily/Save, /Daily/Del, /Daily/Reply,
 * /Daily/GetReply.
 */
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Table dailies: di, ui, d (the day reported on, seconds of its midnight), c, p (picture names,
 * comma-separated), l (place), at (posted), rc (the number of replies). Table dailyReplies: di (the
 * reply's own id), ui, c, at, and _di the report it answers. Ids come from Store.newId, unique over
 * the tables, so /Daily/Del tells a report from a reply by its id.
 */
final class DailyPaths {

	private static final long DAY = 24 * 60 * 60;

	private DailyPaths() {
	}

	/** Puts this module's paths in the registry. */
	static void register(Map<String, Handler> paths) {
		paths.put("/Daily/Search", DailyPaths::search);
		paths.put("/Daily/Save", DailyPaths::save);
		paths.put("/Daily/Del", DailyPaths::del);
		paths.put("/Daily/Reply", DailyPaths::reply);
		paths.put("/Daily/GetReply", DailyPaths::getReply);
	}

	/** sd, ed: the first and the last day (their midnights). Answers list: everyone's reports of those days. */
	static JSONObject search(Store store, Map<String, String> params) throws Exception {
		store.user(params);
		long from = Store.num(params, "sd");
		long to = Store.num(params, "ed") + DAY;
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject rec : store.table("dailies").values()) {
			if (rec.optInt("id") != 1 && rec.optLong("d") >= from && rec.optLong("d") < to) {
				rows.add(rec);
			}
		}
		return Store.page(rows, 1, 0);
	}

	/** di (0 for a new report, else one's own report to change), c, p, d, l. */
	static JSONObject save(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		JSONObject rec = new JSONObject().put("ui", me.getLong("ui")).put("at", Store.now()).put("rc", 0);
		long di = Store.num(params, "di");
		if (di != 0) {
			rec = store.live("dailies", di);
			if (rec == null) {
				return Store.fail("日报不存在");
			}
			if (rec.getLong("ui") != me.getLong("ui")) {
				return Store.fail("只能修改自己的日报");
			}
		}
		rec.put("c", params.containsKey("c") ? params.get("c") : "");
		rec.put("p", params.containsKey("p") ? params.get("p") : "");
		rec.put("d", Store.num(params, "d"));
		rec.put("l", params.containsKey("l") ? params.get("l") : "");
		store.put("dailies", "di", rec);
		return Store.ok();
	}

	/** di: one's own report (its replies go too) or one's own reply. */
	static JSONObject del(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		long di = Store.num(params, "di");
		JSONObject rec = store.table("dailies").get(di);
		boolean isReply = rec == null;
		if (isReply) {
			rec = store.table("dailyReplies").get(di);
		}
		if (rec == null || rec.optInt("id") == 1) {
			return Store.fail("日报不存在");
		}
		if (rec.getLong("ui") != me.getLong("ui")) {
			return Store.fail("只能删除自己的内容");
		}
		Store.delete(rec);
		if (isReply) {
			JSONObject daily = store.table("dailies").get(rec.getLong("_di"));
			daily.put("rc", daily.optInt("rc") - 1);
			Store.touch(daily);
		} else {
			for (JSONObject reply : replies(store, di)) {
				Store.delete(reply);
			}
		}
		return Store.ok();
	}

	/** di: the report, c: the reply's text. */
	static JSONObject reply(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		JSONObject daily = store.live("dailies", Store.num(params, "di"));
		if (daily == null) {
			return Store.fail("日报不存在");
		}
		JSONObject rec = new JSONObject().put("ui", me.getLong("ui")).put("at", Store.now())
				.put("c", params.containsKey("c") ? params.get("c") : "").put("_di", daily.getLong("di"));
		store.put("dailyReplies", "di", rec);
		daily.put("rc", daily.optInt("rc") + 1);
		Store.touch(daily);
		return Store.ok();
	}

	/** di: the report. Answers list: its replies (di, ui, c, at), the newest first. */
	static JSONObject getReply(Store store, Map<String, String> params) throws Exception {
		store.user(params);
		List<JSONObject> rows = replies(store, Store.num(params, "di"));
		Collections.reverse(rows);
		return Store.page(rows, 1, 0);
	}

	/** The replies of a report that are not deleted, in the order they came. */
	private static List<JSONObject> replies(Store store, long di) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject rec : store.table("dailyReplies").values()) {
			if (rec.optLong("_di") == di && rec.optInt("id") != 1) {
				rows.add(rec);
			}
		}
		return rows;
	}
}
