/*
 * Stand-in for the app's back end (http://crm.example/... and the other hosts, which can't be had
 * here): one path's answer. Each module's paths are put in BackEnd's registry by a register method
 * of the module's own file (see AccountPaths).
 */
package backend;

import java.util.Map;

import org.json.JSONObject;

interface Handler {

	/**
	 * Answers one call: params are the form parameters of the POST, store the back end's data.
	 * @return the JSON answer (code, msg, and the fields the caller reads)
	 */
	JSONObject answer(Store store, Map<String, String> params) throws Exception;
}
