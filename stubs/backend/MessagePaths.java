/*
 * Stand-in for the app's back end (which can't be had here): /Message/Send, Get, GetRecent, GetGroup, CreateGroup.
 */
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chat, as WeixinBiz calls it. Tables: messages (mi, ti the receiving user or group, t 1
 * personal / 2 group, ui the sender, c, at the time in seconds) and groups (gi, t the title, ci the
 * creator, us the members' ids, the creator among them). Every message stays, so the receiver of a
 * pushed one reads it from /Message/Get too.
 */
final class MessagePaths {

	private MessagePaths() {
	}

	static void register(Map<String, Handler> paths) {
		paths.put("/Message/Send", MessagePaths::send);
		paths.put("/Message/Get", MessagePaths::get);
		paths.put("/Message/GetRecent", MessagePaths::getRecent);
		paths.put("/Message/GetGroup", MessagePaths::getGroup);
		paths.put("/Message/CreateGroup", MessagePaths::createGroup);
	}

	/** target, type, content: keeps the message; answers system_time (its time) and message_id. */
	static JSONObject send(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		JSONObject rec = new JSONObject().put("ti", Store.num(params, "target")).put("t", Store.num(params, "type"))
				.put("ui", me.getLong("ui")).put("c", params.get("content")).put("at", Store.now());
		store.put("messages", "mi", rec);
		return Store.ok().put("system_time", rec.getLong("at")).put("message_id", rec.getLong("mi"));
	}

	/**
	 * type, target (type 1: the other user, 2: the group), time (-t: sent at or before t; 0: all),
	 * page (from 1), page_size: the messages newest first by pages, each page oldest first (the app
	 * puts it above the rows shown); count is the number over all pages.
	 */
	static JSONObject get(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		long ui = me.getLong("ui");
		long type = Store.num(params, "type");
		long target = Store.num(params, "target");
		long before = -Store.num(params, "time");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject rec : newestFirst(store)) {
			boolean ours = type == 1 ? rec.getLong("ui") == ui && rec.getLong("ti") == target
					|| rec.getLong("ui") == target && rec.getLong("ti") == ui : rec.getLong("ti") == target;
			if (rec.getLong("t") == type && ours && (before <= 0 || rec.getLong("at") <= before)) {
				rows.add(rec);
			}
		}
		JSONObject answer = Store.page(rows, Store.num(params, "page"), Store.num(params, "page_size"));
		JSONArray page = (JSONArray) answer.remove("list");
		JSONArray messages = new JSONArray();
		for (int i = page.length() - 1; i >= 0; i--) {
			messages.put(page.get(i));
		}
		return answer.put("messages", messages);
	}

	/** The last message of each of the user's conversations (with a user, or in one of the user's groups), newest first: list. */
	static JSONObject getRecent(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		long ui = me.getLong("ui");
		Set<Long> groups = new HashSet<Long>();
		for (JSONObject group : groupsOf(store, ui)) {
			groups.add(group.getLong("gi"));
		}
		Set<String> seen = new HashSet<String>();
		JSONArray list = new JSONArray();
		for (JSONObject rec : newestFirst(store)) {
			long ti = rec.getLong("ti");
			String key = null;
			if (rec.getLong("t") == 2 && groups.contains(ti)) {
				key = "g" + ti;
			} else if (rec.getLong("t") == 1 && (rec.getLong("ui") == ui || ti == ui)) {
				key = "u" + (ti == ui ? rec.getLong("ui") : ti);
			}
			if (key != null && seen.add(key)) {
				list.put(Store.out(rec));
			}
		}
		return Store.ok().put("list", list);
	}

	/** The groups that the user is a member of: groups [{gi, t, ci, us}]. */
	static JSONObject getGroup(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		JSONArray groups = new JSONArray();
		for (JSONObject group : groupsOf(store, me.getLong("ui"))) {
			groups.put(Store.out(group));
		}
		return Store.ok().put("groups", groups);
	}

	/** user_ids (comma-separated, the creator first), title: a new group; answers group_id. */
	static JSONObject createGroup(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		JSONArray users = new JSONArray();
		for (String id : params.get("user_ids").split(",")) {
			users.put(Long.parseLong(id.trim()));
		}
		JSONObject group = new JSONObject().put("t", params.get("title")).put("ci", me.getLong("ui")).put("us", users);
		store.put("groups", "gi", group);
		return Store.ok().put("group_id", group.getLong("gi"));
	}

	/** All messages, the newest first (the later id first within one second). */
	private static List<JSONObject> newestFirst(Store store) {
		List<JSONObject> rows = new ArrayList<JSONObject>(store.table("messages").values());
		Collections.reverse(rows);
		rows.sort((a, b) -> Long.compare(b.optLong("at"), a.optLong("at")));
		return rows;
	}

	private static List<JSONObject> groupsOf(Store store, long ui) throws Exception {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject group : store.table("groups").values()) {
			JSONArray users = group.getJSONArray("us");
			for (int i = 0; i < users.length(); i++) {
				if (users.getLong(i) == ui) {
					result.add(group);
					break;
				}
			}
		}
		return result;
	}
}
