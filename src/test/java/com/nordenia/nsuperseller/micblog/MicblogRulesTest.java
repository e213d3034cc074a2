/*
 * Checks the edge rules of the team posts' screens, each test driving the real activities under
 * Robolectric through the static helpers of MicblogTest. Most tests start from openList, which
 * logs in and waits for the list to stop loading, then assert on the latest toast, on whether a
 * screen is finishing and on the server's stored posts. The network test instead turns off the
 * shadowed connectivity after two posts were loaded, so the list it opens next must come from what
 * the app stored while online.
 */
package com.nordenia.nsuperseller.micblog;

import static com.nordenia.nsuperseller.micblog.MicblogTest.item;
import static com.nordenia.nsuperseller.micblog.MicblogTest.items;
import static com.nordenia.nsuperseller.micblog.MicblogTest.list;
import static com.nordenia.nsuperseller.micblog.MicblogTest.openFirst;
import static com.nordenia.nsuperseller.micblog.MicblogTest.picture;
import static com.nordenia.nsuperseller.micblog.MicblogTest.pull;
import static com.nordenia.nsuperseller.micblog.MicblogTest.rows;
import static com.nordenia.nsuperseller.micblog.MicblogTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.biz.UserBiz;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import backend.ServerData;

/**
 * The rules that the team posts' jobs rest on: empty text, the list from the local store without
 * network, a call the server refuses, a picture the storage didn't take, and the re-login on an
 * outdated token.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MicblogRulesTest {

	/**
	 * JUnit applies this rule around every test method; each test reaches the back end only
	 * through the screens it drives.
	 */
	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void emptyTextIsRefusedUnlessThePostHasPictures() throws Exception {
		Activity list = MicblogTest.openList();
		list.findViewById(R.id.ibtn_op_one).performClick();
		Activity edit = App.next(list);
		// Send pressed with neither text nor pictures: the editor must only toast and stay open,
		// so finish() closes it by hand before write opens another editor.
		edit.findViewById(R.id.ibtn_op_one).performClick();
		assertEquals(edit.getString(R.string.content_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		edit.finish();

		// An empty text with one picture is accepted, and the detail then shows a fixed label in
		// place of the text, which the next assert compares.
		write(list, "", picture("d.jpg"));
		Activity detail = openFirst(list);
		assertEquals("图片", MicblogTest.text(detail, R.id.tv_content));
		detail.findViewById(R.id.ibtn_reply).performClick();
		Activity reply = App.next(detail);
		// A reply has no pictures to excuse it, so an empty reply is refused with the same toast
		// as an empty post.
		reply.findViewById(R.id.btn_op).performClick();
		assertEquals(reply.getString(R.string.content_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(reply.isFinishing());
	}

	@Test
	public void aPostWhosePictureTheStorageDidntTakeIsNotSaved() throws Exception {
		Activity list = MicblogTest.openList();
		// The count is taken before the send, so the last assert proves nothing reached the server
		// instead of comparing with a fixed number.
		int before = ServerData.count("bbs");
		// From here the picture upload fails; send is used instead of write, because write would
		// wait for the editor to finish and here it must stay open.
		App.cutOffPictureStorage();
		Activity edit = MicblogTest.send(list, "new shop opened", picture("e.jpg"));
		// The error toast follows the asynchronous upload, so the test waits for it rather than
		// reading it at once.
		App.waitFor(() -> edit.getString(R.string.error_save).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(edit.isFinishing());
		assertEquals(before, ServerData.count("bbs"));
	}

	@Test
	public void withoutNetworkTheListShowsTheStoredPosts() {
		MainActivity main = App.login("wangqiang", "wang123");
		Activity list = list(main);
		write(list, "one");
		write(list, "two");
		// One refresh after both writes loads them while the network is still on.
		pull(list);
		App.waitFor(() -> items(rows(list)) == 2);
		list(main);

		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection, so the list opened next can show
		// only stored posts, newest first: "two" before "one".
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ListView rows = rows(list(main));
		assertEquals(2, items(rows));
		assertEquals("two", item(rows, 0).getContent());
		assertEquals("one", item(rows, 1).getContent());
	}

	@Test
	public void anOutdatedTokenLogsInAgainAndARefusedCallShowsTheServersMessage() {
		Activity list = MicblogTest.openList();
		// Kept to show afterwards that the automatic login replaced it.
		String token = Global.getToken();
		// The same user logs in on another device: the app's token is outdated.
		UserBiz.getInstanceUserBiz(list).login("wangqiang", "wang123", App.COMPANY_CODE);
		// This write starts with the outdated token; it can only succeed, and the token only
		// change, if the app logs in again by itself.
		write(list, "after logging in again");
		assertNotEquals(token, Global.getToken());

		Activity detail = openFirst(list);
		assertEquals("after logging in again", MicblogTest.text(detail, R.id.tv_content));
		// The reply editor opens before the post is deleted, so it still points at a post the
		// server no longer has.
		detail.findViewById(R.id.ibtn_reply).performClick();
		Activity reply = App.next(detail);
		detail.findViewById(R.id.btn_del).performClick();
		MicblogTest.confirm();
		App.waitFor(detail::isFinishing);

		((EditText) reply.findViewById(R.id.edit_content)).setText("too late");
		// The server refuses the reply, and the toast carries the server's own message; the editor
		// stays open.
		reply.findViewById(R.id.btn_op).performClick();
		App.waitFor(() -> "该分享已删除".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(reply.isFinishing());
	}

}
