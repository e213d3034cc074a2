/*
 * Drives the main screen's more menu for a logged-in user. App.login gives the main activity,
 * clicks open the menu and its entries, App.next takes the activity an entry started, and
 * App.waitFor polls until background work shows its result. BackEndRule reseeds the server for
 * every test, so logging off, which empties the stored users, does not carry into the next test.
 */
package com.nordenia.nsuperseller.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.dao.NSuperSellerProvider;
import com.nordenia.nsuperseller.to.UserTO;

import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountMenuTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void aboutShowsTheVersion() {
		MainActivity main = App.login("lilei", "li123");
		main.findViewById(R.id.ibtn_more).performClick();
		main.findViewById(R.id.linear_about).performClick();
		Activity about = App.next(main);
		assertTrue(((TextView) about.findViewById(R.id.tv_content)).getText().toString().startsWith("版本号： 1.0"));
		// Opening an entry also closes the menu, so its mask is gone.
		assertEquals(View.GONE, main.findViewById(R.id.frame_more_mask).getVisibility());
	}

	@Test
	public void logOffAsksThenClearsTheTokenAliasAndStoreAndGoesBackToLogin() {
		MainActivity main = App.login("lilei", "li123");
		// Background work sets the push alias after login. "2" matches Li Lei's remote id that
		// LoginTest checks, and waiting here ensures log off has an alias to clear.
		App.waitFor(() -> "2".equals(JPushInterface.getAlias()));
		main.findViewById(R.id.ibtn_more).performClick();
		main.findViewById(R.id.linear_exit).performClick();
		// The confirm dialog appears only after queued work runs, so it is polled for.
		App.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.msg_logoff_confirm), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		App.waitFor(main::isFinishing);
		// Log off restarts the app: the next started activity is the one the launcher intent
		// names.
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(main.getPackageManager().getLaunchIntentForPackage(main.getPackageName()).getComponent(), restart.getComponent());
		assertNull(main.getSharedPreferences("N_SUPEER_SELLER_SHARED", Context.MODE_PRIVATE).getString("prefer_token", null));
		assertNull(Global.getToken());
		assertEquals("", JPushInterface.getAlias());
		assertTrue(JPushInterface.isPushStopped(main));
		// count() from LoginTest queries the provider; zero means the downloaded users were
		// removed.
		assertEquals(0, LoginTest.count(NSuperSellerProvider.USER_CONTENT_URI));
		// With no token stored, a fresh start shows the login form again.
		Activity login = App.start();
		assertEquals(View.VISIBLE, login.findViewById(R.id.linear_form).getVisibility());
	}

	@Test
	public void teamMembersListTheStoredUsersAndCopyANumber() {
		MainActivity main = App.login("lilei", "li123");
		main.findViewById(R.id.ibtn_more).performClick();
		((ViewGroup) main.findViewById(R.id.linear_change_pass).getParent()).getChildAt(0).performClick();
		Activity members = App.next(main);
		ListView list = (ListView) members.findViewById(R.id.list_member);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((UserTO) list.getAdapter().getItem(i)).getName());
		}
		// The adapter lists the four seeded users in stored order.
		assertEquals(List.of("韩梅梅", "李雷", "王强", "张伟"), names);

		// Robolectric lays out no list rows by itself; populateItems creates the child views so
		// that getChildAt finds them.
		shadowOf(list).populateItems();
		// Row 3 is 张伟 in the order above. A long click copies his number 13800000004 and shows
		// num_copyed.
		list.getChildAt(3).performLongClick();
		assertEquals(members.getString(R.string.num_copyed), ShadowToast.getTextOfLatestToast());
		ClipboardManager clipboard = (ClipboardManager) members.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("13800000004", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
