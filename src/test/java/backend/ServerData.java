/*
 * Reaches the back end's static store through reflection and wraps its table calls, so tests can
 * seed records and inspect the outcome of the app's requests without going through HTTP.
 */
package backend;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * The running back end's data (BackEndRule starts it), for the tests: records that the app being
 * tested can't make itself (another user's, or those of a module whose screens are elsewhere), and
 * what the back end holds after a job.
 */
public final class ServerData {

	private ServerData() {
	}

	private static Store store() throws Exception {
		// Looked up on every call rather than kept, so each answer uses whatever store the field
		// holds at that moment; field.get(null) needs the field to be static, and renaming it
		// makes every method here throw NoSuchFieldException.
		Field field = BackEnd.class.getDeclaredField("store");
		field.setAccessible(true);
		return (Store) field.get(null);
	}

	/** Puts a record (wire keys) in a table, with a new id when it has none; answers the record. */
	public static JSONObject put(String table, String idKey, JSONObject rec) throws Exception {
		return store().put(table, idKey, rec);
	}

	/** The record of a table by id; null when there is none. */
	public static JSONObject get(String table, long id) throws Exception {
		return store().table(table).get(id);
	}

	/** The number of records of a table, deleted ones included. */
	public static int count(String table) throws Exception {
		return store().table(table).size();
	}

	/** Gives the user a new token, as a login on another device does: the app's token is outdated. */
	public static void outdateToken(long ui) throws Exception {
		store().newToken(store().table("users").get(ui));
	}
}
