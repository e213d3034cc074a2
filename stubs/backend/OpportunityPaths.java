/*
 * Stand-in for the app's back end (which can't be had here): /Opportunity/*, /Status/GetList.
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opportunities are the table opportunities (oi, ui the creator, ci the customer, si the status, t
 * the name, em the money, r, ed the balance date in seconds, id), as /API/DownloadCRM sends them,
 * with _ei the ids of the linked contacts; a changed link marks the opportunity changed, so the
 * download sends it with its links. A new opportunity gets the log "created" (ct 30), a deleted
 * one "deleted" (ct 31). The statuses are the table statuses (si, n, sc).
 */
final class OpportunityPaths {

	private OpportunityPaths() {
	}

	static void register(Map<String, Handler> paths) {
		paths.put("/Opportunity/Query", OpportunityPaths::query);
		paths.put("/Opportunity/Save", OpportunityPaths::save);
		paths.put("/Opportunity/GetByID", OpportunityPaths::getById);
		paths.put("/Opportunity/Delete", OpportunityPaths::delete);
		paths.put("/Opportunity/SetStatus", OpportunityPaths::setStatus);
		paths.put("/Opportunity/AddEmployee", OpportunityPaths::addEmployee);
		paths.put("/Opportunity/RemoveEmployee", OpportunityPaths::removeEmployee);
		paths.put("/Status/GetList", OpportunityPaths::statuses);
	}

	/**
	 * m (0 the subordinates' opportunities, 1 the user's own, -1 both), ui (one creator of that
	 * scope; 0 all of them), ci (above 0: that customer's), ei (above 0: those linked to that
	 * contact), status_id (above 0: in that status), pi, ps; ob add_time with oa 0: the newest
	 * first. Each row also carries cn, its customer's name.
	 */
	static JSONObject query(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		Set<Long> creators = CustomerPaths.scope(store, me, Store.num(params, "m"), Store.num(params, "ui"));
		long ci = Store.num(params, "ci");
		long ei = Store.num(params, "ei");
		long si = Store.num(params, "status_id");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject rec : store.table("opportunities").values()) {
			if (rec.optInt("id") != 1 && creators.contains(rec.optLong("ui")) && (ci <= 0 || rec.optLong("ci") == ci)
					&& (ei <= 0 || linked(rec, ei)) && (si <= 0 || rec.optLong("si") == si)) {
				rows.add(0, rec);
			}
		}
		JSONObject answer = Store.page(rows, Store.num(params, "pi"), Store.num(params, "ps"));
		JSONArray list = answer.getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			JSONObject company = store.table("companies").get(list.getJSONObject(i).optLong("ci"));
			list.getJSONObject(i).put("cn", company == null ? "" : company.optString("n"));
		}
		return answer;
	}

	/**
	 * oi (0 a new opportunity of the user), t, ci, si, em, ed, r (left out when empty), ei (when
	 * not 0, a contact that the new opportunity is linked to). Answers oi.
	 */
	static JSONObject save(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		String name = params.containsKey("t") ? params.get("t").trim() : "";
		if (name.length() == 0) {
			return Store.fail("销售机会名称不能为空");
		}
		JSONObject company = store.live("companies", Store.num(params, "ci"));
		if (company == null) {
			return Store.fail("客户不存在或已被删除");
		}
		long oi = Store.num(params, "oi");
		JSONObject rec = store.live("opportunities", oi);
		if (oi != 0 && rec == null) {
			return Store.fail("该销售机会不存在或已被删除");
		}
		if (rec == null) {
			rec = new JSONObject().put("ui", me.getLong("ui")).put("id", 0);
		}
		if (!rec.has("_ei")) {
			rec.put("_ei", new JSONArray());
		}
		rec.put("t", name).put("ci", company.getLong("ci")).put("si", Store.num(params, "si"))
				.put("em", Double.parseDouble(params.getOrDefault("em", "0"))).put("ed", Store.num(params, "ed"))
				.put("r", params.containsKey("r") ? params.get("r") : "");
		long ei = Store.num(params, "ei");
		if (ei != 0 && !linked(rec, ei)) {
			rec.getJSONArray("_ei").put(ei);
		}
		store.put("opportunities", "oi", rec);
		if (oi == 0) {
			log(store, me, rec, 30);
		}
		return Store.ok().put("oi", rec.getLong("oi"));
	}

	/** oi: the opportunity as data. */
	static JSONObject getById(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		JSONObject rec = find(store, params);
		if (rec == null) {
			return Store.fail("该销售机会不存在或已被删除");
		}
		return Store.ok().put("data", Store.out(rec));
	}

	/** oi: deletes the opportunity (the downloads tell the app) and logs it (ct 31). */
	static JSONObject delete(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		JSONObject rec = find(store, params);
		if (rec == null) {
			return Store.fail("该销售机会不存在或已被删除");
		}
		Store.delete(rec);
		log(store, me, rec, 31);
		return Store.ok();
	}

	/** oi, si, ed: the opportunity's new status and balance date. */
	static JSONObject setStatus(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		JSONObject rec = find(store, params);
		if (rec == null) {
			return Store.fail("该销售机会不存在或已被删除");
		}
		rec.put("si", Store.num(params, "si")).put("ed", Store.num(params, "ed"));
		Store.touch(rec);
		return Store.ok();
	}

	/** oi, ei (contact ids, comma separated): links the contacts to the opportunity. */
	static JSONObject addEmployee(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		JSONObject rec = find(store, params);
		if (rec == null) {
			return Store.fail("该销售机会不存在或已被删除");
		}
		for (String ei : params.getOrDefault("ei", "").split(",")) {
			JSONObject employe = ei.trim().length() == 0 ? null : store.table("employes").get(Long.parseLong(ei.trim()));
			if (employe != null && employe.optInt("id") != 1 && !linked(rec, employe.getLong("ei"))) {
				rec.getJSONArray("_ei").put(employe.getLong("ei"));
			}
		}
		Store.touch(rec);
		return Store.ok();
	}

	/** oi, ei: unlinks the contact from the opportunity. */
	static JSONObject removeEmployee(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		JSONObject rec = find(store, params);
		if (rec == null) {
			return Store.fail("该销售机会不存在或已被删除");
		}
		JSONArray links = rec.getJSONArray("_ei");
		for (int i = links.length() - 1; i >= 0; i--) {
			if (links.getLong(i) == Store.num(params, "ei")) {
				links.remove(i);
			}
		}
		Store.touch(rec);
		return Store.ok();
	}

	/** The statuses: list of si, n, sc. */
	static JSONObject statuses(Store store, Map<String, String> params) throws Exception {
		store.user(params);
		JSONArray list = new JSONArray();
		for (JSONObject rec : store.table("statuses").values()) {
			if (rec.optInt("id") != 1) {
				list.put(Store.out(rec));
			}
		}
		return Store.ok().put("list", list);
	}

	/** The opportunity oi of the parameters; null when there is none or it was deleted. */
	private static JSONObject find(Store store, Map<String, String> params) throws Exception {
		JSONObject rec = store.live("opportunities", Store.num(params, "oi"));
		if (rec == null) {
			return null;
		}
		if (!rec.has("_ei")) {
			rec.put("_ei", new JSONArray());
		}
		return rec;
	}

	/** Whether the contact ei is linked to the opportunity. */
	private static boolean linked(JSONObject rec, long ei) throws Exception {
		JSONArray links = rec.optJSONArray("_ei");
		for (int i = 0; links != null && i < links.length(); i++) {
			if (links.getLong(i) == ei) {
				return true;
			}
		}
		return false;
	}

	/** Adds the log of a change to an opportunity (ct 30 created, 31 deleted) by the user. */
	private static void log(Store store, JSONObject me, JSONObject rec, int ct) throws Exception {
		store.put("logs", "li", new JSONObject().put("ui", me.getLong("ui")).put("ci", rec.getLong("ci")).put("ei", 0)
				.put("oi", rec.getLong("oi")).put("tc", 0).put("ct", ct).put("c", "").put("ps", "").put("l", "")
				.put("lt", Store.now()).put("id", 0));
	}
}
