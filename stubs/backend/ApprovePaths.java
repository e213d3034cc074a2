/*
 * Stand-in for the app's back end (http://api.example/..., which can't be had here): the approvals'
 * paths as ApproveBiz calls them: /Approve/Search, /Approve/Save, /Approve/GetByID, /Approve/Result,
 * /Approve/SetStatus, /Approve/Copy, /Approve/Delete.
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Table approves: ai, ui (the applicant), t, c, p (picture names joined by ","), au and an (the
 * attachments' names and file names, joined by ","), at (added, seconds), s (0 draft, 1 under
 * approval, 2 passed, -1 refused) and ap, the approvers' results [{ui, r (0 none yet, 1 agreed, -1
 * refused), t (seconds, 0 none yet), c}].
 */
final class ApprovePaths {

	private ApprovePaths() {
	}

	static void register(Map<String, Handler> paths) {
		paths.put("/Approve/Search", ApprovePaths::search);
		paths.put("/Approve/Save", ApprovePaths::save);
		paths.put("/Approve/GetByID", ApprovePaths::getById);
		paths.put("/Approve/Result", ApprovePaths::result);
		paths.put("/Approve/SetStatus", ApprovePaths::setStatus);
		paths.put("/Approve/Copy", ApprovePaths::copy);
		paths.put("/Approve/Delete", ApprovePaths::delete);
	}

	/**
	 * ui: the approver (the approvals sent to that user, drafts not); or ai: the applicant (that
	 * user's approvals). si: the status, 99 for any. pi, ps: a page, the newest first.
	 */
	static JSONObject search(Store store, Map<String, String> params) throws Exception {
		store.user(params);
		long approver = Store.num(params, "ui");
		long applicant = Store.num(params, "ai");
		long status = params.containsKey("si") ? Store.num(params, "si") : 99;
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject rec : store.table("approves").values()) {
			boolean match = params.containsKey("ui") ? rec.getInt("s") != 0 && result(rec, approver) != null
					: rec.getLong("ui") == applicant;
			if (rec.optInt("id") != 1 && match && (status == 99 || rec.getInt("s") == status)) {
				rows.add(0, rec);
			}
		}
		return Store.page(rows, Store.num(params, "pi"), Store.num(params, "ps"));
	}

	/** t, c, p, au, an, a (the approvers' ids joined by ","); ai: one's own draft to change. Answers ai. */
	static JSONObject save(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		JSONObject rec = new JSONObject().put("ui", me.getLong("ui")).put("at", Store.now()).put("s", 0);
		if (Store.num(params, "ai") != 0) {
			rec = own(store, me, params);
			if (rec == null) {
				return Store.fail("只能修改自己的审批");
			}
			if (rec.getInt("s") != 0) {
				return Store.fail("只能修改草稿");
			}
		}
		for (String key : new String[] { "t", "c", "p", "au", "an" }) {
			rec.put(key, params.containsKey(key) ? params.get(key) : "");
		}
		JSONArray results = new JSONArray();
		for (String id : params.containsKey("a") ? params.get("a").split(",") : new String[0]) {
			if (id.trim().length() > 0) {
				results.put(new JSONObject().put("ui", Long.parseLong(id.trim())));
			}
		}
		rec.put("ap", results);
		reset(rec);
		store.put("approves", "ai", rec);
		return Store.ok().put("ai", rec.getLong("ai"));
	}

	/** ai. Answers data: the approval with its results. */
	static JSONObject getById(Store store, Map<String, String> params) throws Exception {
		store.user(params);
		JSONObject rec = store.live("approves", Store.num(params, "ai"));
		if (rec == null) {
			return Store.fail("该审批已删除");
		}
		return Store.ok().put("data", Store.out(rec));
	}

	/** ai, r (1 agree, -1 refuse), c: the user's result on an approval sent to them. */
	static JSONObject result(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		JSONObject rec = store.live("approves", Store.num(params, "ai"));
		JSONObject mine = rec == null ? null : result(rec, me.getLong("ui"));
		if (mine == null) {
			return Store.fail("该审批已删除");
		}
		if (rec.getInt("s") != 1) {
			return Store.fail("该审批已撤回");
		}
		mine.put("r", Store.num(params, "r")).put("t", Store.now()).put("c", params.containsKey("c") ? params.get("c") : "");
		int status = 2;
		JSONArray results = rec.getJSONArray("ap");
		for (int i = 0; i < results.length(); i++) {
			int r = results.getJSONObject(i).getInt("r");
			if (r == -1) {
				status = -1;
				break;
			} else if (r == 0) {
				status = 1;
			}
		}
		rec.put("s", status);
		Store.touch(rec);
		return Store.ok();
	}

	/** ai, s (1 submit, 0 back to draft): one's own approval; the results start afresh. */
	static JSONObject setStatus(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		JSONObject rec = own(store, me, params);
		if (rec == null) {
			return Store.fail("只能操作自己的审批");
		}
		rec.put("s", Store.num(params, "s"));
		reset(rec);
		Store.touch(rec);
		return Store.ok();
	}

	/** ai: a new draft of one's own with the approval's text, pictures, attachments and approvers. Answers ai. */
	static JSONObject copy(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		JSONObject rec = own(store, me, params);
		if (rec == null) {
			return Store.fail("只能复制自己的审批");
		}
		JSONObject copy = new JSONObject(rec.toString());
		copy.remove("ai");
		copy.put("at", Store.now()).put("s", 0);
		reset(copy);
		store.put("approves", "ai", copy);
		return Store.ok().put("ai", copy.getLong("ai"));
	}

	/** ai: one's own approval. */
	static JSONObject delete(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		JSONObject rec = own(store, me, params);
		if (rec == null) {
			return Store.fail("只能删除自己的审批");
		}
		Store.delete(rec);
		return Store.ok();
	}

	/** The approval ai (not deleted) if the user applied for it, else null. */
	private static JSONObject own(Store store, JSONObject me, Map<String, String> params) throws Exception {
		JSONObject rec = store.live("approves", Store.num(params, "ai"));
		return rec == null || rec.getLong("ui") != me.getLong("ui") ? null : rec;
	}

	/** The approver's result on the approval, null if it was not sent to that user. */
	private static JSONObject result(JSONObject rec, long ui) throws Exception {
		JSONArray results = rec.getJSONArray("ap");
		for (int i = 0; i < results.length(); i++) {
			if (results.getJSONObject(i).getLong("ui") == ui) {
				return results.getJSONObject(i);
			}
		}
		return null;
	}

	/** Every approver's result back to none yet. */
	private static void reset(JSONObject rec) throws Exception {
		JSONArray results = rec.getJSONArray("ap");
		for (int i = 0; i < results.length(); i++) {
			results.getJSONObject(i).put("r", 0).put("t", 0).put("c", "");
		}
	}
}
