/*
 * Checks how the app handles pushes. Peer.push hands a text and an extra JSON to the app, and the
 * results are read from the content provider, the notification manager's shadow and the open
 * chat's list. An extra with mt 0 is a chat message: it is stored and notified, or only shown when
 * its chat is open. mt 10 stores a created group and its members. A push before login, or one
 * whose extra is broken or has no mt, leaves nothing behind. message builds the chat extra from
 * what the back end returned when the message was sent.
 */
package com.nordenia.nsuperseller.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.WeixinListActivity;
import com.nordenia.nsuperseller.activity.WeixinPersonalChatActivity;
import com.nordenia.nsuperseller.dao.NSuperSellerProvider;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	/** Global's fields outlive a test (a chat left open in one marks it open for the next): as a new process. */
	@Before
	public void clearGlobal() {
		// This runs before every test, so each test starts with Global in its first state.
		Global.clear();
	}

	@Test
	public void aPushedMessageIsStoredNotifiedAndShownInItsOpenChat() throws Exception {
		// Opening the list logs the app in and leaves no chat open, so the first push is notified.
		WeixinListActivity list = ChatListTest.openList(App.login("lilei", "li123"));
		Peer han = Peer.login("hanmeimei", "han123");
		// The extra's at and mi come from han's real send, so they match the message the back end
		// keeps.
		Peer.push("在吗", message(han.send(2, 1, "在吗")));
		// COL_SUBMITTER_REMOTE_ID=3 matches the extra's ui of 3, han's id.
		assertEquals(1, count(NSuperSellerProvider.MESSAGE_CONTENT_URI, "COL_CONTENT=? and COL_SUBMITTER_REMOTE_ID=3", "在吗"));
		List<Notification> shown = notifications();
		assertEquals(1, shown.size());
		// The notification's text is the push text.
		assertEquals("在吗", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		WeixinPersonalChatActivity chat = PersonalChatTest.openChatWithHan(list);
		ListView chats = chat.findViewById(R.id.list_chat);
		App.waitFor(() -> chats.getCount() == 1);

		// The push text escapes the less-than sign, but the row shows the message as sent, "1 <
		// 2".
		Peer.push("1 &lt; 2", message(han.send(2, 1, "1 < 2")));
		App.waitFor(() -> chats.getCount() == 2);
		assertEquals("1 < 2", ((TextView) chats.getAdapter().getView(1, null, chats).findViewById(R.id.tv_receive_content)).getText().toString());
		// While her chat is open, no notification is posted, and the one counted earlier is gone
		// as well.
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void aPushedGroupCreationStoresTheGroup() throws Exception {
		App.login("lilei", "li123");
		// Han (3) creates the group with herself and lilei (2). The push below carries the id that
		// the back end returned.
		long group = Peer.login("hanmeimei", "han123").call("/Message/CreateGroup", "user_ids", "3,2", "title", "项目组").getLong("group_id");
		// The text holds the title and the members, and the extra holds mt 10, the group id and
		// the creator 3.
		Peer.push("{\"t\":\"项目组\",\"users\":[3,2]}", "{\"mt\":10,\"gi\":" + group + ",\"ci\":3}");
		assertEquals(1, count(NSuperSellerProvider.WEIXIN_GROUP_CONTENT_URI, "COL_REMOTE_ID=? and COL_TITLE='项目组' and COL_CREATOR_REMOTE_ID=3", String.valueOf(group)));
		// One relation row for each of the two members.
		assertEquals(2, count(NSuperSellerProvider.WEIXIN_GROUP_USER_RELATIVE_CONTENT_URI, "COL_WEIXIN_GROUP_REMOTE_ID=?", String.valueOf(group)));
	}

	@Test
	public void aPushBeforeLoginOrWithAMalformedExtraIsDropped() throws Exception {
		// The app starts without a login, so even a well-formed chat extra is dropped.
		App.start();
		Peer.push("在吗", "{\"mt\":0,\"t\":1,\"ti\":2,\"ui\":3,\"at\":1700000000,\"mi\":5000}");
		assertEquals(0, count(NSuperSellerProvider.MESSAGE_CONTENT_URI, "COL_CONTENT=?", "在吗"));
		assertTrue(notifications().isEmpty());
		App.login("lilei", "li123");
		// The first extra isn't valid JSON, and the second is valid but has no mt. Both are
		// dropped without storing or notifying.
		Peer.push("在吗", "{mt:0,");
		Peer.push("在吗", "{\"t\":1,\"ti\":2,\"ui\":3}");
		assertEquals(0, count(NSuperSellerProvider.MESSAGE_CONTENT_URI, "COL_CONTENT=?", "在吗"));
		assertTrue(notifications().isEmpty());
	}

	/** The extra that the push service sends with a chat message: mt 0 and the message's fields. */
	private static String message(JSONObject sent) throws Exception {
		// t 1, ti 2 and ui 3 are the fixed values these tests send with. Only at and mi vary,
		// taken from the send response's system_time and message_id.
		return new JSONObject().put("mt", 0).put("t", 1).put("ti", 2).put("ui", 3)
				.put("at", sent.getLong("system_time")).put("mi", sent.getLong("message_id")).toString();
	}

	private static List<Notification> notifications() {
		// The shadow returns every notification posted so far, so an empty list also means none is
		// still shown.
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	private static int count(Uri uri, String selection, String arg) {
		// The selection takes one argument. The cursor is closed once it is counted, so repeated
		// counts leave no cursors open.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, new String[] { arg }, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
