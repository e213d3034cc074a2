/*
 * Stand-in for the app's back end (which can't be had here): /API/File/Get.
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class FilePaths {

	private FilePaths() {
	}

	static void register(Map<String, Handler> paths) {
		paths.put("/API/File/Get", FilePaths::get);
	}

	/**
	 * id: the folder (0 the top). Answers list: the shared files and folders in it (i, n, e, t, s,
	 * at, ui), as DataBiz reads them; their bytes are in the storage (Store.loadFiles).
	 */
	static JSONObject get(Store store, Map<String, String> params) throws Exception {
		JSONObject me = store.user(params);
		long folder = Store.num(params, "id");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject rec : store.table("files").values()) {
			if (rec.optLong("_parent") == folder) {
				rows.add(rec);
			}
		}
		return Store.page(rows, 0, 0);
	}
}
