/*
 * Stand-in for the app's back end (http://crm.example/... and the other hosts, which can't be had
 * here): the data it holds while it runs, started from seed.json, and the helpers that the paths of
 * every module share (token check, changed-since, paging, the JSON answers).
 */
package backend;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records are JSONObjects with the wire's short keys (BaseBiz, the JsonKey classes in vo/), kept in
 * tables by name and id. Keys that start with "_" are the back end's own and never go on the wire:
 * _t the modification time (seconds), and for users _psw, _token and _alias. A deleted record stays,
 * with "id":1, so that the downloads since a time can tell the app.
 * <p>
 * Tables from the seed: users (ui), teams (di), statuses (si), goals (gi, with ui), files (i, with
 * _parent, the shared files). The modules add their own (companies ci, employes ei, opportunities oi
 * with _ei the ids of its linked contacts, ...).
 */
final class Store {

	/** coi, code (the company code of the login), com (its name) */
	final JSONObject company;

	/** The video devices' account: account, password, host, port, demo {account, password, sn}, devices [{sn, n}] */
	final JSONObject monitor;

	/** Stored pictures and files by their URL-decoded path: "/" + coi + "/" + name. */
	final Map<String, byte[]> blobs = new HashMap<String, byte[]>();

	private final Map<String, Map<Long, JSONObject>> tables = new HashMap<String, Map<Long, JSONObject>>();
	private final SecureRandom random = new SecureRandom();
	private long lastId = 1000;

	Store(File seedFile) throws Exception {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), "UTF-8"));
		company = seed.getJSONObject("company");
		monitor = seed.getJSONObject("monitor");
		JSONArray arr = seed.getJSONArray("users");
		for (int i = 0; i < arr.length(); i++) {
			JSONObject user = arr.getJSONObject(i);
			user.put("_psw", user.remove("psw"));
			put("users", "ui", user);
		}
		arr = seed.getJSONArray("teams");
		for (int i = 0; i < arr.length(); i++) {
			put("teams", "di", arr.getJSONObject(i));
		}
		arr = seed.getJSONArray("statuses");
		for (int i = 0; i < arr.length(); i++) {
			put("statuses", "si", arr.getJSONObject(i));
		}
		arr = seed.getJSONArray("goals");
		for (int i = 0; i < arr.length(); i++) {
			JSONObject goal = arr.getJSONObject(i);
			Calendar month = Calendar.getInstance();
			month.add(Calendar.MONTH, -goal.optInt("monthsAgo"));
			goal.remove("monthsAgo");
			goal.put("y", month.get(Calendar.YEAR));
			goal.put("m", month.get(Calendar.MONTH) + 1);
			put("goals", "gi", goal);
		}
		JSONObject files = seed.getJSONObject("files");
		loadFiles(new File(seedFile.getParentFile(), files.getString("folder")), 0, "", files.getLong("ui"));
	}

	/**
	 * Shared files: a record each (i, n name without suffix, e suffix, t 1 folder / 0 file, s size,
	 * at added, ui, _parent), and each file's bytes in blobs under the name that the app downloads:
	 * "/" + coi + "/data" + the ids of its folders ("/10/11") + "/" + n + "." + e.
	 */
	private void loadFiles(File dir, long parent, String folderPath, long ui) throws Exception {
		File[] children = dir.listFiles();
		Arrays.sort(children);
		for (File child : children) {
			String name = child.getName();
			int dot = name.lastIndexOf('.');
			JSONObject rec = new JSONObject();
			rec.put("n", child.isDirectory() || dot < 0 ? name : name.substring(0, dot));
			rec.put("e", child.isDirectory() || dot < 0 ? "" : name.substring(dot + 1));
			rec.put("t", child.isDirectory() ? 1 : 0);
			rec.put("s", child.isDirectory() ? 0 : child.length());
			rec.put("at", now());
			rec.put("ui", ui);
			rec.put("_parent", parent);
			put("files", "i", rec);
			if (child.isDirectory()) {
				loadFiles(child, rec.getLong("i"), folderPath + "/" + rec.getLong("i"), ui);
			} else {
				blobs.put("/" + company.getLong("coi") + "/data" + folderPath + "/" + name, Files.readAllBytes(child.toPath()));
			}
		}
	}

	/** A table by name (an empty one the first time). */
	Map<Long, JSONObject> table(String name) {
		Map<Long, JSONObject> table = tables.get(name);
		if (table == null) {
			table = new LinkedHashMap<Long, JSONObject>();
			tables.put(name, table);
		}
		return table;
	}

	/** The record of that id in the table, or null when there is none or it was deleted ("id":1). */
	JSONObject live(String name, long id) {
		JSONObject rec = table(name).get(id);
		return rec == null || rec.optInt("id") == 1 ? null : rec;
	}

	/** A new id, unique over all tables. */
	long newId() {
		return ++lastId;
	}

	/**
	 * The server's time, seconds since 1970 (system_time): the real clock also in-process under
	 * Robolectric, whose fake clock stands in for System.currentTimeMillis in the classes it loads.
	 */
	static long now() {
		return Instant.now().getEpochSecond();
	}

	/**
	 * Puts a record in a table under its id (the key idKey; a new id when it has none or 0) and marks
	 * it changed now.
	 */
	JSONObject put(String table, String idKey, JSONObject rec) throws JSONException {
		if (rec.optLong(idKey) == 0) {
			rec.put(idKey, newId());
		}
		touch(rec);
		table(table).put(rec.getLong(idKey), rec);
		return rec;
	}

	/** Marks a record changed now: the downloads since an earlier time send it again. */
	static void touch(JSONObject rec) throws JSONException {
		rec.put("_t", now());
	}

	/** Marks a record deleted ("id":1) and changed; it stays, so the downloads can tell the app. */
	static void delete(JSONObject rec) throws JSONException {
		rec.put("id", 1);
		touch(rec);
	}

	/** Whether a record changed at or after time (seconds; 0 for all). */
	static boolean changedSince(JSONObject rec, long time) {
		return rec.optLong("_t") >= time;
	}

	/** The records of a table changed at or after time (seconds; 0 for all), deleted ones included. */
	List<JSONObject> changedSince(String table, long time) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject rec : table(table).values()) {
			if (changedSince(rec, time)) {
				result.add(rec);
			}
		}
		return result;
	}

	/**
	 * The user whose current token the parameter token is. An unknown or outdated token ends the
	 * call with Expired, which BackEnd answers with expired().
	 */
	JSONObject user(Map<String, String> params) {
		String token = params.get("token");
		for (JSONObject user : table("users").values()) {
			if (token != null && token.length() > 0 && token.equals(user.optString("_token"))) {
				return user;
			}
		}
		throw new Expired();
	}

	/** A call with an unknown or outdated token (see user). */
	static final class Expired extends RuntimeException {
	}

	/** Issues a new random token for the user; the user's older token is outdated from now on. */
	String newToken(JSONObject user) throws JSONException {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes) {
			token.append(String.format("%02x", b));
		}
		user.put("_token", token.toString());
		return token.toString();
	}

	/** The record as it goes on the wire: without the back end's own keys ("_..."). */
	static JSONObject out(JSONObject rec) throws JSONException {
		JSONObject result = new JSONObject();
		JSONArray names = rec.names();
		for (int i = 0; names != null && i < names.length(); i++) {
			String name = names.getString(i);
			if (!name.startsWith("_")) {
				result.put(name, rec.get(name));
			}
		}
		return result;
	}

	/** A form parameter as a number; 0 when it is missing or empty. */
	static long num(Map<String, String> params, String key) {
		String value = params.get(key);
		return value == null || value.length() == 0 ? 0 : Long.parseLong(value.trim());
	}

	/** {"code":1, "msg":""}; the handler adds its fields. */
	static JSONObject ok() throws JSONException {
		return new JSONObject().put("code", 1).put("msg", "");
	}

	/** A failure with the message that the app shows. */
	static JSONObject fail(String msg) throws JSONException {
		return new JSONObject().put("code", 0).put("msg", msg);
	}

	/** The answer to an unknown or outdated token: the callers log in again and retry. */
	static JSONObject expired() throws JSONException {
		return new JSONObject().put("code", -100).put("msg", "登录已过期，请重新登录");
	}

	/**
	 * A query's answer: page pageIndex (from 1) of pageSize rows (all rows when pageSize is 0) as
	 * list (wire records) and count (the number of rows over all pages).
	 */
	static JSONObject page(List<JSONObject> rows, long pageIndex, long pageSize) throws JSONException {
		JSONArray list = new JSONArray();
		long from = pageSize == 0 ? 0 : (Math.max(pageIndex, 1) - 1) * pageSize;
		long to = pageSize == 0 ? rows.size() : Math.min(rows.size(), from + pageSize);
		for (long i = from; i < to; i++) {
			list.put(out(rows.get((int) i)));
		}
		return ok().put("list", list).put("count", rows.size());
	}
}
