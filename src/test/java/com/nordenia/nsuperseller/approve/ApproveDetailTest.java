/*
 * Two scenarios seen from an approver's side. In the first, a user submits an approval with two
 * photos, an attachment and two approvers; the test then switches to the first approver and checks
 * the texts, the photos at their written width, the attachment opening as plain text with its
 * content, and the approver rows. In the second, an approval is submitted through ApproveBiz with
 * an attachment path that has no file in storage; a click must open nothing, and after the file is
 * uploaded over HTTP a second click must open it. Native graphics mode lets decoded bitmaps keep
 * their real width, which the photo check depends on.
 */
package com.nordenia.nsuperseller.approve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.ApproveEditActivity;
import com.nordenia.nsuperseller.activity.ApproveListActivity;
import com.nordenia.nsuperseller.biz.ApproveBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.vo.ApproveVO;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApproveDetailTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void theApproverSeesTheRequestItsPhotosAndAttachmentAndTheResultsSoFar() throws Exception {
		ApproveListActivity list = Approve.list("lilei", "li123");
		ApproveEditActivity edit = Approve.create(list);
		Approve.type(edit, "采购笔记本", "给新同事买两台笔记本");
		Approve.choosePhotos(edit, 2);
		Approve.chooseAttach(edit, "quote.txt", "两台 9800 元");
		Approve.chooseApprovers(edit, "王强", "韩梅梅");
		Approve.navOne(edit);
		// As in Approve.write, the test waits for the draft save, submits, and then waits for the
		// back-to-draft text.
		App.waitFor(() -> edit.getString(R.string.submit_approve).equals(Approve.bottomText(edit)));
		Approve.bottom(edit);
		App.waitFor(() -> edit.getString(R.string.back_draft).equals(Approve.bottomText(edit)));

		list = Approve.switchTo("wangqiang", "wang123");
		// Switches the list to the approvals awaiting this user and waits for that reload.
		list.findViewById(R.id.btn_approve_by_me).performClick();
		Approve.loaded(list);
		ApproveEditActivity detail = Approve.open(list, 0);
		assertEquals("李雷", Approve.text(detail, R.id.tv_name));
		assertEquals("采购笔记本", Approve.text(detail, R.id.edit_title));
		assertEquals("给新同事买两台笔记本", Approve.text(detail, R.id.edit_content));
		// An approver viewing someone else's approval gets no bottom button.
		assertEquals(View.GONE, detail.findViewById(R.id.btn_bottom_op).getVisibility());
		for (int id : new int[] { R.id.niv_photo_one, R.id.niv_photo_two }) {
			ImageView photo = (ImageView) detail.findViewById(id);
			// The width of 40 is the one choosePhotos wrote, so the wait ends only when the
			// downloaded bitmap is shown, not any other drawable.
			App.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 40);
		}

		// the attachment downloads and opens
		LinearLayout attachments = (LinearLayout) detail.findViewById(R.id.linear_attach_container);
		assertEquals(1, attachments.getChildCount());
		View attachment = attachments.getChildAt(0);
		assertEquals("quote.txt", ((TextView) attachment.findViewById(R.id.tv_attach_name)).getText().toString());
		attachment.performClick();
		// The attachment downloads asynchronously. peek leaves the intent in the queue for the get
		// below.
		App.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		Intent view = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		// The intent's data is a file path, and reading that file back shows the downloaded bytes
		// match those that chooseAttach wrote.
		assertEquals("两台 9800 元", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), StandardCharsets.UTF_8));

		// the approvers so far: none has decided; only one's own row has the approve button
		LinearLayout approvers = (LinearLayout) detail.findViewById(R.id.linear_approver_container);
		assertEquals(2, approvers.getChildCount());
		// Here the current user's row comes first; the other approver's row shows pending and no
		// result.
		View own = approvers.getChildAt(0);
		View other = approvers.getChildAt(1);
		assertEquals("王强", ((TextView) own.findViewById(R.id.tv_name)).getText().toString());
		assertEquals(View.VISIBLE, own.findViewById(R.id.btn_approve).getVisibility());
		assertEquals("韩梅梅", ((TextView) other.findViewById(R.id.tv_name)).getText().toString());
		assertEquals(View.GONE, other.findViewById(R.id.btn_approve).getVisibility());
		assertEquals(View.VISIBLE, other.findViewById(R.id.tv_pending).getVisibility());
		assertEquals(View.GONE, other.findViewById(R.id.linear_result).getVisibility());
	}

	@Test
	public void anAttachmentNotYetInTheStorageOpensNothingAndOpensOnceItIsThere() throws Exception {
		// Submitting directly through ApproveBiz sets an attachment URL for which no file has been
		// uploaded yet.
		String token = UserBiz.getInstanceUserBiz(RuntimeEnvironment.getApplication()).login("hanmeimei", "han123", App.COMPANY_CODE).token;
		ApproveBiz biz = ApproveBiz.getInstanceApproveBiz(RuntimeEnvironment.getApplication());
		ApproveVO vo = new ApproveVO();
		vo.title = "会议议程";
		vo.content = "请看附件";
		vo.attachName = "agenda.txt";
		vo.attachURL = "/storage/emulated/0/agenda.txt";
		// The approver ids are just "2"; the user logged in below sees the approval among those
		// awaiting him.
		long id = biz.submitApprove(token, vo, "2").objectId;
		assertEquals(1, biz.changeApproveStatus(token, id, 1).code);

		ApproveListActivity list = Approve.list("lilei", "li123");
		list.findViewById(R.id.btn_approve_by_me).performClick();
		Approve.loaded(list);
		ApproveEditActivity detail = Approve.open(list, 0);
		View attachment = ((LinearLayout) detail.findViewById(R.id.linear_attach_container)).getChildAt(0);
		attachment.performClick();
		// A null check right after the click could pass before the download attempt had ended, so
		// tasksDone lets it end first.
		tasksDone();
		assertNull(shadowOf(detail).getNextStartedActivity());

		// the colleague's upload comes through: the attachment downloads and opens
		HttpURLConnection conn = (HttpURLConnection) new URL(Global.getYunFileFolderUrl() + URLEncoder.encode(vo.attachURL, "UTF-8")).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write("九点开会".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, conn.getResponseCode());
		attachment.performClick();
		App.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		Intent view = shadowOf(detail).getNextStartedActivity();
		assertEquals("九点开会", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), StandardCharsets.UTF_8));
	}

	/** Waits until the app's AsyncTasks started so far have ended and their results are handled. */
	private static void tasksDone() {
		// Queues a marker on AsyncTask's serial executor. That executor runs one task at a time in
		// order, so the marker runs only after every task queued before it.
		AtomicBoolean done = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		App.waitFor(done::get);
	}
}
