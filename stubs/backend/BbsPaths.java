/*
 * Stand-in for the app's back end (which can't be had here): /Bbs/*, the team posts (micblog) and
 * their replies, as MicblogBiz calls them: /Bbs/Search, /Bbs/Save, /Bbs/Del, /Bbs/GetReply.
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Table bbs: posts and replies alike (bi, ui, c, p the picture names joined by ",", at added in
 * seconds, pi the parent's bi: 0 for a post, the post or the reply that a reply answers). rc, the
 * number of direct replies, is counted when a record goes out.
 */
final class BbsPaths {

	private BbsPaths() {
	}

	static void register(Map<String, Handler> paths) {
		paths.put("/Bbs/Search", BbsPaths::search);
		paths.put("/Bbs/Save", BbsPaths::save);
		paths.put("/Bbs/Del", BbsPaths::del);
		paths.put("/Bbs/GetReply", BbsPaths::getReply);
	}

	/** pi, ps: a page of the company's posts, the newest first. */
	static JSONObject search(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		List<JSONObject> rows = counted(store, children(store, 0));
		rows.sort((a, b) -> Long.compare(b.optLong("bi"), a.optLong("bi")));
		return Store.page(rows, Store.num(params, "pi"), Store.num(params, "ps"));
	}

	/** c, p: a new post; or ir=1, bi (the post or reply answered), c: a new reply. */
	static JSONObject save(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		String content = params.get("c");
		if (content == null || content.trim().length() == 0) {
			return Store.fail("内容不能为空");
		}
		JSONObject rec = new JSONObject();
		if ("1".equals(params.get("ir"))) {
			JSONObject parent = store.live("bbs", Store.num(params, "bi"));
			if (parent == null) {
				return Store.fail("该分享已删除");
			}
			rec.put("pi", parent.getLong("bi"));
		} else {
			rec.put("pi", 0);
			rec.put("p", params.containsKey("p") ? params.get("p") : "");
		}
		rec.put("ui", me.getLong("ui"));
		rec.put("c", content);
		rec.put("at", Store.now());
		store.put("bbs", "bi", rec);
		return Store.ok();
	}

	/** bi: deletes one's own post or reply. */
	static JSONObject del(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		JSONObject rec = store.live("bbs", Store.num(params, "bi"));
		if (rec == null) {
			return Store.fail("该分享已删除");
		}
		if (rec.getLong("ui") != me.getLong("ui")) {
			return Store.fail("只能删除自己发表的内容");
		}
		Store.delete(rec);
		return Store.ok();
	}

	/** bi: all the replies under a post, nested ones too, each with pi its parent. */
	static JSONObject getReply(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		List<JSONObject> level = children(store, Store.num(params, "bi"));
		while (!level.isEmpty()) {
			rows.addAll(level);
			List<JSONObject> next = new ArrayList<JSONObject>();
			for (JSONObject rec : level) {
				next.addAll(children(store, rec.getLong("bi")));
			}
			level = next;
		}
		JSONArray list = new JSONArray();
		for (JSONObject rec : counted(store, rows)) {
			list.put(Store.out(rec));
		}
		return Store.ok().put("list", list);
	}

	/** The records (not deleted) whose parent is pi. */
	private static List<JSONObject> children(Store store, long pi) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject rec : store.table("bbs").values()) {
			if (rec.optInt("id") != 1 && rec.optLong("pi") == pi) {
				result.add(rec);
			}
		}
		return result;
	}

	/** The records, each with its number of direct replies (rc) put in. */
	private static List<JSONObject> counted(Store store, List<JSONObject> rows) throws Exception {
		for (JSONObject rec : rows) {
			rec.put("rc", children(store, rec.getLong("bi")).size());
		}
		return rows;
	}
}
