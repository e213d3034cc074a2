/*
 * Drives the one-to-one chat screen against the test back end that BackEndRule provides. Each test
 * logs lilei in through App, opens the chat list with ChatListTest.openList and reaches the chat
 * with hanmeimei through openChatWithHan. It then works the screen's views and checks both the
 * list and what the back end keeps. Peer is a second client: it logs in, sends messages and makes
 * back end calls, and latest uses it to read the newest kept message. Every effect that arrives
 * later is checked through App.waitFor with the condition that should come to hold.
 */
package com.nordenia.nsuperseller.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.WeixinCreateActivity;
import com.nordenia.nsuperseller.activity.WeixinListActivity;
import com.nordenia.nsuperseller.activity.WeixinPersonalChatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonalChatTest {

	/**
	 * JUnit makes a new instance of the class for each test, so each test gets its own rule and
	 * starts with its own back end.
	 */
	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void startAChatSendAMessageAndPageInOlderOnes() throws Exception {
		// Han's 20 messages (消息1 to 消息20) are on the back end before lilei opens the chat, so the
		// chat starts with history to page through.
		Peer han = Peer.login("hanmeimei", "han123");
		for (int i = 1; i <= 20; i++) {
			han.send(2, 1, "消息" + i);
		}
		WeixinPersonalChatActivity chat = openChatWithHan(ChatListTest.openList(App.login("lilei", "li123")));
		assertEquals("韩梅梅", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());

		ListView chats = chat.findViewById(R.id.list_chat);
		// The first load holds 16 of the 20 messages, the newest ones, so the oldest four (消息1 to
		// 消息4) are missing, which the next line checks with 消息4.
		App.waitFor(() -> chats.getCount() == 16);
		assertFalse(contents(chats).contains("消息4"));
		// The list first moves down to its last row, and the wait makes sure it has really left
		// position 0. Only then does the fling with a negative velocity travel back to the top,
		// which is what loads the older page.
		chats.setSelection(15);
		App.waitFor(() -> chats.getFirstVisiblePosition() > 0);
		chats.fling(-20000);
		// 16 + 4 = 20: the second page brings the four oldest messages.
		App.waitFor(() -> chats.getCount() == 20);
		assertTrue(contents(chats).containsAll(List.of("消息1", "消息4", "消息20")));

		chat.findViewById(R.id.ibtn_face).performClick();
		GridView faces = chat.findViewById(R.id.grid_face);
		assertEquals(View.VISIBLE, faces.getVisibility());
		// Clicking the first face puts its code into the input. The sent text then starts with
		// [#e1#], followed by the text appended after it.
		faces.performItemClick(null, 0, 0);
		EditText edit = chat.findViewById(R.id.edit_chat_content);
		edit.append("好的");
		chat.findViewById(R.id.ibtn_send).performClick();
		// Sending clears the input at once, before the list grows.
		assertEquals("", edit.getText().toString());
		App.waitFor(() -> chats.getCount() == 21);
		// Position 20 is the 21st row, the one just sent; its text is in the outgoing view
		// tv_send_content.
		CharSequence sent = ((TextView) chats.getAdapter().getView(20, null, chats).findViewById(R.id.tv_send_content)).getText();
		assertEquals("[#e1#]好的", sent.toString());
		// toString keeps the raw face code, but the row renders that code as exactly one
		// ImageSpan.
		assertEquals(1, ((Spanned) sent).getSpans(0, sent.length(), ImageSpan.class).length);

		// The back end keeps the raw code too, and ui is 2, the value these tests use for lilei.
		JSONObject kept = latest(han);
		assertEquals("[#e1#]好的", kept.getString("c"));
		assertEquals(2, kept.getLong("ui"));
	}

	@Test
	public void anEmptyMessageIsNotSent() throws Exception {
		WeixinPersonalChatActivity chat = openChatWithHan(ChatListTest.openList(App.login("lilei", "li123")));
		chat.findViewById(R.id.ibtn_send).performClick();
		// The condition holds at once, so the checks below run after one pass through App.waitFor.
		App.waitFor(() -> true);
		assertTrue(chat.findViewById(R.id.edit_chat_content).hasFocus());
		assertEquals(0, ((ListView) chat.findViewById(R.id.list_chat)).getCount());
		// The back end is new for each test, so any message it held would have come from the empty
		// send.
		assertNull(latest(Peer.login("hanmeimei", "han123")));
	}

	@Test
	public void anOutdatedTokenLogsInAgainAndResendsUnlessThatLoginFails() throws Exception {
		WeixinPersonalChatActivity chat = openChatWithHan(ChatListTest.openList(App.login("lilei", "li123")));
		ListView chats = chat.findViewById(R.id.list_chat);
		// A second login as lilei outdates the app's token. The send below still works, because
		// the app logs in again and sends a second time.
		Peer.login("lilei", "li123");
		send(chat, "第一条");
		App.waitFor(() -> chats.getCount() == 1);
		Peer han = Peer.login("hanmeimei", "han123");
		assertEquals("第一条", latest(han).getString("c"));

		// Once the password is changed to li456, the app's new login with li123 fails. The second
		// message then only raises the expiry toast: it is neither listed nor kept.
		Peer.login("lilei", "li123").call("/User/ModifyInfo", "op", "li123", "np", "li456");
		send(chat, "第二条");
		App.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
		assertEquals(1, chats.getCount());
		assertEquals("第一条", latest(han).getString("c"));
	}

	@Test
	public void aTurnedChatKeepsItsTitleAndStillSends() throws Exception {
		// App.recreate rebuilds the chat as a turned screen would, before any check, so both the
		// title and sending are tested on the new instance.
		WeixinPersonalChatActivity chat = App.recreate(openChatWithHan(ChatListTest.openList(App.login("lilei", "li123"))));
		assertEquals("韩梅梅", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
		send(chat, "你好");
		ListView chats = chat.findViewById(R.id.list_chat);
		App.waitFor(() -> chats.getCount() == 1);
		assertEquals("你好", latest(Peer.login("hanmeimei", "han123")).getString("c"));
	}

	/** From the chat list: its add button, then 韩梅梅 (the first user, under the groups' header): her chat. */
	static WeixinPersonalChatActivity openChatWithHan(WeixinListActivity list) {
		list.findViewById(R.id.ibtn_op_one).performClick();
		WeixinCreateActivity create = App.next(list);
		ListView users = create.findViewById(R.id.list_content);
		((EditText) create.findViewById(R.id.edit_key)).setText("韩");
		// The search for 韩 gives two rows, the groups' header and her row, so position 1 is her
		// and position 0 would be the header.
		App.waitFor(() -> users.getCount() == 2);
		users.performItemClick(null, 1, 0);
		return App.next(create);
	}

	private static void send(WeixinPersonalChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.edit_chat_content)).setText(text);
		chat.findViewById(R.id.ibtn_send).performClick();
	}

	/** The latest message between the peer and lilei that the back end keeps; null when none. */
	private static JSONObject latest(Peer peer) throws Exception {
		// page_size 1 gives at most the newest message, and optJSONObject(0) returns null when the
		// messages array is empty.
		return peer.call("/Message/Get", "type", 1, "target", 2, "time", 0, "page", 1, "page_size", 1).getJSONArray("messages").optJSONObject(0);
	}

	/** The rows' received contents as the list shows them. */
	static List<String> contents(ListView chats) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < chats.getCount(); i++) {
			// getView with a null convertView builds a new row for every position. It is called
			// only while all rows are ones han sent, so each has tv_receive_content.
			result.add(((TextView) chats.getAdapter().getView(i, null, chats).findViewById(R.id.tv_receive_content)).getText().toString());
		}
		return result;
	}
}
