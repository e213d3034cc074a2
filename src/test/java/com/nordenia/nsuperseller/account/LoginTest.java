/*
 * Drives the login screen through App helpers against the back end held by BackEndRule, checking
 * what a successful login shows and stores and what refused input leaves behind. Each test starts
 * from App.login or App.start. The count helper reads row totals straight from the app's content
 * provider, so the tests can see what the login's download wrote. A failed attempt is judged by
 * the latest toast and by no activity having been started.
 */
package com.nordenia.nsuperseller.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.dao.NSuperSellerProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void aSeededUserLogsInAndTheStoreHoldsTheDownload() {
		// App.login hands back the main screen after the login has gone through, so the views and
		// the store read below are already filled.
		MainActivity main = App.login("lilei", "li123");

		assertEquals("李雷", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("Nordenia Trading", ((TextView) main.findViewById(R.id.tv_company)).getText().toString());
		// The logged-in user's remote id, kept in Global, must match the seeded account's id on
		// the back end.
		assertEquals(2L, Global.getMine().remoteId);
		// The download leaves exactly four user rows in the store.
		assertEquals(4, count(NSuperSellerProvider.USER_CONTENT_URI));
		assertTrue(count(NSuperSellerProvider.OPPORTUNITY_STATUS_CONTENT_URI) > 0);
	}

	@Test
	public void theStoredLoginIsLeftOutOfBackups() {
		MainActivity main = App.login("lilei", "li123");
		// The password is kept in private shared preferences under this key; the empty default
		// makes a missing entry fail the comparison instead of throwing.
		assertEquals("li123", main.getSharedPreferences("N_SUPEER_SELLER_SHARED", Activity.MODE_PRIVATE).getString("prefer_password", ""));
		// Masking with FLAG_ALLOW_BACKUP gives zero only when the application has backups turned
		// off.
		assertEquals(0, main.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
	}

	@Test
	public void emptyFieldsAreRefused() {
		Activity login = App.start();
		// Each field is left empty in turn, and each check reads the latest toast, so it sees only
		// the refusal of the call just made.
		App.submitLogin(login, "", "li123", App.COMPANY_CODE);
		assertEquals(login.getString(R.string.error_not_input_username), ShadowToast.getTextOfLatestToast());
		App.submitLogin(login, "lilei", "", App.COMPANY_CODE);
		assertEquals(login.getString(R.string.error_not_input_password), ShadowToast.getTextOfLatestToast());
		App.submitLogin(login, "lilei", "li123", "");
		assertEquals(login.getString(R.string.error_not_input_company_code), ShadowToast.getTextOfLatestToast());
		// None of the three refusals may have launched an activity.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void aWrongPasswordShowsTheServersMessageAndStays() {
		Activity login = App.start();
		App.submitLogin(login, "lilei", "wrong", App.COMPANY_CODE);
		// The refusal arrives from the server asynchronously, so the test waits for any toast
		// before reading it.
		App.waitFor(() -> ShadowToast.getLatestToast() != null);
		// The toast carries the server's own message text, not a string resource.
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	/**
	 * Queries every row of the URI with no projection, selection or sort order, and closes the
	 * cursor before returning its count; a null cursor would throw here.
	 */
	static int count(android.net.Uri uri) {
		Cursor cursor = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
		int n = cursor.getCount();
		cursor.close();
		return n;
	}
}
