/*
 * Stand-in for the JPush push service (cn.jpush.android.api, not served): the answer to setAliasAndTags.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int resultCode, String alias, Set<String> tags);
}
