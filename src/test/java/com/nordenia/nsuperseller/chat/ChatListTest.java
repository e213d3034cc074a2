/*
 * Checks the chat list screen. Other users send messages and create groups directly against the
 * back end through Peer, and then the app's user opens the list. The list must show one row per
 * person or group, each with its last message. The offline test first loads the list online, then
 * clears the network and pauses and resumes the screen so that it reads from its store. In the
 * stored rows each group is named from its members.
 */
package com.nordenia.nsuperseller.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.activity.WeixinGroupChatActivity;
import com.nordenia.nsuperseller.activity.WeixinListActivity;
import com.nordenia.nsuperseller.activity.WeixinPersonalChatActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void theListShowsPeopleAndGroupsWithTheirLastMessage() throws Exception {
		Peer han = Peer.login("hanmeimei", "han123");
		han.send(2, 1, "你好");
		han.send(2, 1, "明天见");
		Peer zhang = Peer.login("zhangwei", "zhang123");
		long group = zhang.call("/Message/CreateGroup", "user_ids", "4,2,3", "title", "周会").getLong("group_id");
		zhang.send(group, 2, "周会改到三点");
		// A message between two other users must not reach this list, which is why two rows are
		// expected, not three.
		zhang.send(3, 1, "不是给李雷的");

		WeixinListActivity list = openList(App.login("lilei", "li123"));
		ListView rows = list.findViewById(R.id.list_content);
		App.waitFor(() -> rows.getCount() == 2);
		// The group, whose message came later, is listed first, and the personal row shows the
		// latest of its two messages.
		assertEquals("周会: 周会改到三点", row(rows, 0));
		assertEquals("韩梅梅: 明天见", row(rows, 1));

		// Opening the group row leads to its chat, which loads the one group message on the
		// receiving side.
		rows.performItemClick(null, 0, 0);
		WeixinGroupChatActivity chat = App.next(list);
		assertEquals("周会", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
		ListView chats = chat.findViewById(R.id.list_chat);
		App.waitFor(() -> chats.getCount() == 1);
		assertEquals("周会改到三点", ((TextView) chats.getChildAt(0).findViewById(R.id.tv_receive_content)).getText().toString());
	}

	@Test
	public void offlineTheListIsReadFromTheStoreAndEachGroupIsNamedFromItsOwnMembers() throws Exception {
		Peer han = Peer.login("hanmeimei", "han123");
		han.send(2, 1, "明天见");
		han.send(han.call("/Message/CreateGroup", "user_ids", "3,2", "title", "华东项目组").getLong("group_id"), 2, "报价已发");
		Peer zhang = Peer.login("zhangwei", "zhang123");
		zhang.send(zhang.call("/Message/CreateGroup", "user_ids", "4,2,3", "title", "周报小组").getLong("group_id"), 2, "周五交周报");
		MainActivity main = App.login("lilei", "li123");
		main.findViewById(R.id.btn_eight).performClick();
		ActivityController<WeixinListActivity> controller = Robolectric.buildActivity(WeixinListActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		ListView rows = controller.get().findViewById(R.id.list_content);
		App.waitFor(() -> rows.getCount() == 3);

		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Pausing and resuming makes the screen load again, now without a network, so the rows
		// read next come from the stored chats.
		controller.pause().resume();
		App.waitFor(() -> true);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < rows.getCount(); i++) {
			shown.add(row(rows, i));
		}
		// The rows are sorted before comparing, since the offline order is not asserted. Group
		// rows show their member names joined by commas instead of the groups' titles.
		assertEquals(List.of("张伟,李雷,韩梅梅: 周五交周报", "韩梅梅,李雷: 报价已发", "韩梅梅: 明天见"), shown.stream().sorted().toList());
		int personal = shown.indexOf("韩梅梅: 明天见");
		// The personal row is located by its text. The started intent is checked instead of
		// opening the chat: it must carry the personal chat action and a user remote id of 3.
		rows.performItemClick(null, personal, personal);
		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals("com.nordenia.nsuperseller.WEIXIN.CHAT.PERSONAL", next.getAction());
		assertEquals(3L, next.getLongExtra("extra_user_remote_id", 0));
	}

	@Test
	public void aTurnedListStillShowsTheChatsAndOpensThem() throws Exception {
		Peer.login("hanmeimei", "han123").send(2, 1, "你好");
		WeixinListActivity list = App.recreate(openList(App.login("lilei", "li123")));
		ListView rows = list.findViewById(R.id.list_content);
		App.waitFor(() -> rows.getCount() == 1);
		assertEquals("韩梅梅: 你好", row(rows, 0));
		rows.performItemClick(null, 0, 0);
		WeixinPersonalChatActivity chat = App.next(list);
		assertEquals("韩梅梅", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
	}

	/** From the main screen's grid: the chat list. */
	static WeixinListActivity openList(MainActivity main) {
		// Clicking btn_eight on the main screen starts the chat list.
		main.findViewById(R.id.btn_eight).performClick();
		return App.next(main);
	}

	/** A row as shown: "name: content". */
	static String row(ListView rows, int i) {
		// Children are read by index, so i must be a row that is currently laid out in the
		// ListView.
		return ((TextView) rows.getChildAt(i).findViewById(R.id.tv_name)).getText() + ": "
				+ ((TextView) rows.getChildAt(i).findViewById(R.id.tv_content)).getText();
	}
}
