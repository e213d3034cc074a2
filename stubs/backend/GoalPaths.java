/*
 * Stand-in for the app's back end (http://service.example/..., which can't be had here): the
 * goals' path as GoalBiz calls it: /Goal/save.
 */
package backend;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class GoalPaths {

	/** Puts this module's paths in the registry. */
	static void register(Map<String, Handler> paths) {
		paths.put("/Goal/save", GoalPaths::save);
	}

	/**
	 * goals: a JSON array of the logged-in user's goals [{"i":0, "gi":0, "p":money, "r":remark,
	 * "y":year, "m":month}]; a goal with the gi of one of the user's goals changes it, any other is
	 * a new one. Answers data: [{"gi":..}], one for each goal, in order.
	 */
	static JSONObject save(Store store, Map<String, String> params) throws Exception {
		JSONObject user = store.user(params);
		JSONArray goals = new JSONArray(params.get("goals"));
		JSONArray data = new JSONArray();
		for (int i = 0; i < goals.length(); i++) {
			JSONObject goal = goals.getJSONObject(i);
			JSONObject rec = store.table("goals").get(goal.optLong("gi"));
			if (rec == null || rec.optLong("ui") != user.getLong("ui")) {
				rec = new JSONObject().put("ui", user.getLong("ui"));
			}
			rec.put("y", goal.optInt("y"));
			rec.put("m", goal.optInt("m"));
			rec.put("p", goal.optDouble("p", 0));
			rec.put("r", goal.optString("r"));
			store.put("goals", "gi", rec);
			data.put(new JSONObject().put("gi", rec.getLong("gi")));
		}
		return Store.ok().put("data", data);
	}
}
