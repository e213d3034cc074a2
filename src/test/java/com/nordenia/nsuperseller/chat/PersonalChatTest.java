package com.nordenia.nsuperseller.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;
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

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersonalChatTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void startAChatSendAMessageAndPageInOlderOnes() throws Exception {
		Peer han = Peer.login("hanmeimei", "han123");
		for (int i = 1; i <= 20; i++) {
			han.send(2, 1, "消息" + i);
		}
		WeixinListActivity list = ChatListTest.openList(App.login("lilei", "li123"));
		list.findViewById(R.id.ibtn_op_one).performClick();
		WeixinCreateActivity create = App.next(list);
		ListView users = create.findViewById(R.id.list_content);
		((EditText) create.findViewById(R.id.edit_key)).setText("韩");
		App.waitFor(() -> users.getCount() == 2);
		users.performItemClick(null, 1, 0);
		WeixinPersonalChatActivity chat = App.next(create);
		assertEquals("韩梅梅", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());

		ListView chats = chat.findViewById(R.id.list_chat);
		App.waitFor(() -> chats.getCount() == 16);
		assertFalse(contents(chats).contains("消息4"));
		chats.setSelection(15);
		App.waitFor(() -> chats.getFirstVisiblePosition() > 0);
		chats.fling(-20000);
		App.waitFor(() -> chats.getCount() == 20);
		assertTrue(contents(chats).containsAll(List.of("消息1", "消息4", "消息20")));

		chat.findViewById(R.id.ibtn_face).performClick();
		GridView faces = chat.findViewById(R.id.grid_face);
		faces.performItemClick(null, 0, 0);
		EditText edit = chat.findViewById(R.id.edit_chat_content);
		edit.append("好的");
		chat.findViewById(R.id.ibtn_send).performClick();
		assertEquals("", edit.getText().toString());
		App.waitFor(() -> chats.getCount() == 21);
		CharSequence sent = (CharSequence) ((TextView) chats.getAdapter().getView(20, null, chats).findViewById(R.id.tv_send_content)).getText();
		assertEquals("[#e1#]好的", sent.toString());
		assertEquals(1, ((Spanned) sent).getSpans(0, sent.length(), ImageSpan.class).length);

		JSONArray kept = han.call("/Message/Get", "type", 1, "target", 2, "time", 0, "page", 1, "page_size", 1).getJSONArray("messages");
		assertEquals("[#e1#]好的", kept.getJSONObject(0).getString("c"));
		assertTrue(kept.getJSONObject(0).getLong("ui") == 2);
	}

	/** The rows' received contents as the list shows them. */
	static List<String> contents(ListView chats) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < chats.getCount(); i++) {
			result.add(((TextView) chats.getAdapter().getView(i, null, chats).findViewById(R.id.tv_receive_content)).getText().toString());
		}
		return result;
	}
}
