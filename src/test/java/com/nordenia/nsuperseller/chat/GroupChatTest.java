/*
 * Walks the chat creation screens. The chat list's add button leads to the start-a-chat screen,
 * its header to the existing groups, and from there to picking users for a new group, which opens
 * that group's chat. A message sent there must reach another member on the back end, and the
 * existing-groups screen must then list both groups and filter them by key. The second test checks
 * that confirming with nobody ticked starts nothing. The third recreates every screen on the way.
 */
package com.nordenia.nsuperseller.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.WeixinCreateActivity;
import com.nordenia.nsuperseller.activity.WeixinCreateGroupActivity;
import com.nordenia.nsuperseller.activity.WeixinExistGroupActivity;
import com.nordenia.nsuperseller.activity.WeixinGroupChatActivity;
import com.nordenia.nsuperseller.activity.WeixinListActivity;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void createAGroupChatInItAndFindTheGroupsBySearch() throws Exception {
		// A group is made beforehand by another user, so the existing-groups list holds one group
		// before this test adds its own.
		Peer.login("zhangwei", "zhang123").call("/Message/CreateGroup", "user_ids", "4,2", "title", "周会");
		WeixinCreateActivity create = openCreate();
		WeixinExistGroupActivity existGroups = openExistGroups(create);
		existGroups.findViewById(R.id.ibtn_op_one).performClick();
		WeixinCreateGroupActivity createGroup = App.next(existGroups);
		ListView users = createGroup.findViewById(R.id.list_content);
		// Three users can be picked. Rows 0 and 2 are ticked, and the chat's title lists the
		// creator and both picked users, joined by commas.
		assertEquals(3, users.getCount());
		users.performItemClick(null, 0, 0);
		users.performItemClick(null, 2, 0);
		createGroup.findViewById(R.id.ibtn_op_one).performClick();
		WeixinGroupChatActivity chat = App.next(createGroup);
		assertEquals("李雷,韩梅梅,张伟", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());

		((EditText) chat.findViewById(R.id.edit_chat_content)).setText("大家好");
		chat.findViewById(R.id.ibtn_send).performClick();
		ListView chats = chat.findViewById(R.id.list_chat);
		App.waitFor(() -> chats.getCount() == 1);
		assertEquals("大家好", ((TextView) chats.getChildAt(0).findViewById(R.id.tv_send_content)).getText().toString());
		// Another member's recent messages hold the sent text under c, which shows that the send
		// went through the back end.
		JSONArray kept = Peer.login("hanmeimei", "han123").call("/Message/GetRecent").getJSONArray("list");
		assertEquals("大家好", kept.getJSONObject(0).getString("c"));

		WeixinExistGroupActivity groups = openExistGroups(create);
		ListView rows = groups.findViewById(R.id.list_content);
		// Opened again, the list holds the earlier group and the new one; typing the key filters
		// by title and leaves only the earlier group.
		assertEquals(2, rows.getCount());
		((EditText) groups.findViewById(R.id.edit_key)).setText("周");
		App.waitFor(() -> rows.getCount() == 1);
		rows.performItemClick(null, 0, 0);
		WeixinGroupChatActivity other = App.next(groups);
		assertEquals("周会", ((TextView) other.findViewById(R.id.tv_title)).getText().toString());
	}

	@Test
	public void confirmWithNoOneTickedCreatesNothing() {
		WeixinExistGroupActivity groups = openExistGroups(openCreate());
		groups.findViewById(R.id.ibtn_op_one).performClick();
		WeixinCreateGroupActivity createGroup = App.next(groups);
		// With nobody ticked, the confirm press must leave no started activity behind.
		createGroup.findViewById(R.id.ibtn_op_one).performClick();
		App.waitFor(() -> true);
		assertNull(shadowOf(createGroup).getNextStartedActivity());
	}

	@Test
	public void theTurnedScreensStillFindCreateAndChatInAGroup() throws Exception {
		Peer.login("zhangwei", "zhang123").call("/Message/CreateGroup", "user_ids", "4,2", "title", "周会");
		// Each screen is recreated right after it opens, so its list and picks must work on the
		// new instance.
		WeixinCreateActivity create = App.recreate(openCreate());
		assertEquals(create.getString(R.string.weixin), ((TextView) create.findViewById(R.id.tv_title)).getText().toString());
		WeixinExistGroupActivity groups = App.recreate(openExistGroups(create));
		ListView rows = groups.findViewById(R.id.list_content);
		App.waitFor(() -> rows.getCount() == 1);
		groups.findViewById(R.id.ibtn_op_one).performClick();
		WeixinCreateGroupActivity createGroup = App.recreate(App.next(groups));
		ListView users = createGroup.findViewById(R.id.list_content);
		// The user list is awaited after recreation rather than asserted at once, since it fills
		// on the new instance.
		App.waitFor(() -> users.getCount() == 3);
		users.performItemClick(null, 0, 0);
		createGroup.findViewById(R.id.ibtn_op_one).performClick();
		WeixinGroupChatActivity chat = App.recreate(App.next(createGroup));
		// Only row 0 is ticked, so the title holds the creator and one member.
		assertEquals("李雷,韩梅梅", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());

		((EditText) chat.findViewById(R.id.edit_chat_content)).setText("大家好");
		chat.findViewById(R.id.ibtn_send).performClick();
		ListView chats = chat.findViewById(R.id.list_chat);
		App.waitFor(() -> chats.getCount() == 1);
		assertEquals("大家好", Peer.login("hanmeimei", "han123").call("/Message/GetRecent").getJSONArray("list").getJSONObject(0).getString("c"));
	}

	/** lilei from the app's start: the chat list, then its add button, the screen to start a chat. */
	private static WeixinCreateActivity openCreate() {
		WeixinListActivity list = ChatListTest.openList(App.login("lilei", "li123"));
		// The list's add button starts the start-a-chat screen.
		list.findViewById(R.id.ibtn_op_one).performClick();
		return App.next(list);
	}

	/** The start-a-chat screen's header: the existing groups. */
	private static WeixinExistGroupActivity openExistGroups(WeixinCreateActivity create) {
		((ListView) create.findViewById(R.id.list_content)).getChildAt(0).performClick();
		return App.next(create);
	}
}
