/*
 * Stand-in for the app's back end (which can't be had here): /Opportunity/*, /Status/GetList.
 */
package backend;

import java.util.Map;

final class OpportunityPaths {

	private OpportunityPaths() {
	}

	static void register(Map<String, Handler> paths) {
	}
}
