/*
 * Stand-in for the app's back end (which can't be had here): /Employee/*.
 */
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contacts are the table employes (ei, ui the creator, ci the customer, 0 none, n, py, t, m1, m2,
 * b, r, id), as /API/DownloadCRM sends them. A contact's links to opportunities are kept in the
 * opportunity records, as the ids in their "_ei"; a changed link marks the opportunity changed, so
 * the download sends it with its links.
 */
final class EmployeePaths {

	private EmployeePaths() {
	}

	static void register(Map<String, Handler> paths) {
		paths.put("/Employee/Query", EmployeePaths::query);
		paths.put("/Employee/Save", EmployeePaths::save);
		paths.put("/Employee/GetByID", EmployeePaths::getById);
		paths.put("/Employee/Delete", EmployeePaths::delete);
		paths.put("/Employee/AddOpportunity", EmployeePaths::addOpportunity);
		paths.put("/Employee/RemoveOpportunity", EmployeePaths::removeOpportunity);
	}

	/**
	 * m (0 the subordinates' contacts, 1 the user's own, -1 both), ui (one creator of that scope;
	 * 0 all of them), ci (when sent: the customer's contacts, 0 those of no customer), oi (when
	 * above 0: the contacts linked to that opportunity, -1 those linked to none), pi, ps; by py.
	 * Each row also carries cn, its customer's name.
	 */
	static JSONObject query(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		Set<Long> creators = CustomerPaths.scope(store, me, Store.num(params, "m"), Store.num(params, "ui"));
		long oi = Store.num(params, "oi");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject rec : store.table("employes").values()) {
			long ei = rec.getLong("ei");
			if (rec.optInt("id") != 1 && creators.contains(rec.optLong("ui"))
					&& (!params.containsKey("ci") || rec.optLong("ci") == Store.num(params, "ci"))
					&& (oi > 0 ? linked(store.table("opportunities").get(oi), ei) : oi != -1 || !linkedToAny(store, ei))) {
				rows.add(rec);
			}
		}
		rows.sort(Comparator.comparing((JSONObject rec) -> rec.optString("py")).thenComparingLong(rec -> rec.optLong("ei")));
		JSONObject answer = Store.page(rows, Store.num(params, "pi"), Store.num(params, "ps"));
		JSONArray list = answer.getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			JSONObject company = store.table("companies").get(list.getJSONObject(i).optLong("ci"));
			list.getJSONObject(i).put("cn", company == null ? "" : company.optString("n"));
		}
		return answer;
	}

	/**
	 * ei (0 a new contact of the user), n, t, m1, m2, b, r, ci, oi (when not 0, the new contact is
	 * linked to that opportunity): a field the app leaves out is empty. Answers ei.
	 */
	static JSONObject save(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		String name = params.containsKey("n") ? params.get("n").trim() : "";
		if (name.length() == 0) {
			return Store.fail("联系人姓名不能为空");
		}
		long ei = Store.num(params, "ei");
		JSONObject rec = store.live("employes", ei);
		if (ei != 0 && rec == null) {
			return Store.fail("该联系人不存在或已被删除");
		}
		if (rec == null) {
			rec = new JSONObject().put("ui", me.getLong("ui")).put("id", 0);
		}
		rec.put("n", name).put("py", name.toLowerCase(Locale.ROOT)).put("ci", Store.num(params, "ci"));
		for (String key : new String[] { "t", "m1", "m2", "b", "r" }) {
			rec.put(key, params.containsKey(key) ? params.get(key) : "");
		}
		store.put("employes", "ei", rec);
		link(store.table("opportunities").get(Store.num(params, "oi")), rec.getLong("ei"), true);
		return Store.ok().put("ei", rec.getLong("ei"));
	}

	/** ei: the contact as data. */
	static JSONObject getById(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		JSONObject rec = store.live("employes", Store.num(params, "ei"));
		if (rec == null) {
			return Store.fail("该联系人不存在或已被删除");
		}
		return Store.ok().put("data", Store.out(rec));
	}

	/** ei: deletes the contact (the downloads tell the app) and its links to opportunities. */
	static JSONObject delete(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		JSONObject rec = store.live("employes", Store.num(params, "ei"));
		if (rec == null) {
			return Store.fail("该联系人不存在或已被删除");
		}
		Store.delete(rec);
		for (JSONObject opportunity : store.table("opportunities").values()) {
			link(opportunity, rec.getLong("ei"), false);
		}
		return Store.ok();
	}

	/** ei, oi (opportunity ids, comma separated): links the contact to the opportunities. */
	static JSONObject addOpportunity(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		JSONObject rec = store.live("employes", Store.num(params, "ei"));
		if (rec == null) {
			return Store.fail("该联系人不存在或已被删除");
		}
		for (String oi : params.getOrDefault("oi", "").split(",")) {
			if (oi.trim().length() > 0) {
				link(store.table("opportunities").get(Long.parseLong(oi.trim())), rec.getLong("ei"), true);
			}
		}
		return Store.ok();
	}

	/** ei, oi: unlinks the contact from the opportunity. */
	static JSONObject removeOpportunity(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		link(store.table("opportunities").get(Store.num(params, "oi")), Store.num(params, "ei"), false);
		return Store.ok();
	}

	/** Whether the opportunity (null or deleted: not) has the contact in its _ei. */
	static boolean linked(JSONObject opportunity, long ei) {
		JSONArray links = opportunity == null || opportunity.optInt("id") == 1 ? null : opportunity.optJSONArray("_ei");
		for (int i = 0; links != null && i < links.length(); i++) {
			if (links.optLong(i) == ei) {
				return true;
			}
		}
		return false;
	}

	private static boolean linkedToAny(Store store, long ei) {
		for (JSONObject opportunity : store.table("opportunities").values()) {
			if (linked(opportunity, ei)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the contact to the opportunity's _ei, or takes it out, and marks the opportunity
	 * changed when that changes it; nothing for a missing or deleted opportunity.
	 */
	static void link(JSONObject opportunity, long ei, boolean add) throws Exception {
		if (opportunity == null || opportunity.optInt("id") == 1 || linked(opportunity, ei) == add) {
			return;
		}
		JSONArray links = opportunity.optJSONArray("_ei");
		if (links == null) {
			links = new JSONArray();
			opportunity.put("_ei", links);
		}
		if (add) {
			links.put(ei);
		} else {
			for (int i = links.length() - 1; i >= 0; i--) {
				if (links.optLong(i) == ei) {
					links.remove(i);
				}
			}
		}
		Store.touch(opportunity);
	}
}
