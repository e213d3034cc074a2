/*
 * Three scenarios run against the back end that BackEndRule provides, each starting with App.login
 * so the preferences already hold a token. Two of them make that token stale by logging the same
 * account in a second time with App.loginElsewhere, then drive a restart or an avatar upload and
 * check that a new token replaces the old one both in Global and in the preferences. The third
 * stops the back end and removes the active network, so the restart can only use what the earlier
 * login kept on the device.
 */
package com.nordenia.nsuperseller.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackEnd;

/**
 * The session's rules: a token outdated by another login of the same user answers -100, and the
 * app logs in again with the stored account and repeats the call; a stored token starts offline.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void aStartWithAnOutdatedTokenLogsInAgainAndSyncs() {
		// The first screen is kept so that prefer can read the same preferences file after the
		// restart.
		MainActivity first = App.login("lilei", "li123");
		String outdated = Global.getToken();
		// A second login of the same account makes the stored token stale, so the app's next
		// authorised call has to recover.
		App.loginElsewhere("lilei", "li123");

		// App.start reopens the app and App.next follows it to the main screen; the checks below
		// need the new login to have finished by then.
		MainActivity main = App.next(App.start());
		assertNotEquals(outdated, Global.getToken());
		// The renewed token must also be written back to the preferences, or a later start would
		// find the stale one again.
		assertEquals(Global.getToken(), prefer(first).getString("prefer_token", null));
		// Calling the download endpoint directly with the new token shows that the back end
		// accepts it with code 1, not just that the value changed.
		assertEquals(1, App.call("http://crm.example/API/DownloadCRM", "token", Global.getToken(), "time", "0").optInt("code"));
		assertEquals("李雷", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
	}

	@Test
	public void anAvatarUploadWithAnOutdatedTokenLogsInAgainAndSavesThePicture() throws Exception {
		MainActivity main = App.login("lilei", "li123");
		String outdated = Global.getToken();
		App.loginElsewhere("lilei", "li123");

		AvatarTest.pickAnAvatar(main);
		// The upload runs in the background. The default passed to getString keeps the wait going
		// while the key is absent, and it ends once the stored token differs from the stale one.
		App.waitFor(() -> !outdated.equals(prefer(main).getString("prefer_token", outdated)));
		// The stored head URL, with "!80" removed, must equal the head name that AvatarTest reads
		// from the back end for id 2, so the repeated upload really saved the picture.
		assertEquals(prefer(main).getString("prefer_head_url", "").replace("!80", ""), AvatarTest.headNameOnTheBackEnd(2));
	}

	@Test
	public void aStoredTokenWithoutNetworkOpensTheMainScreenFromTheStore() {
		App.login("lilei", "li123");
		// With the back end stopped and no active network, everything checked below has to come
		// from local storage.
		BackEnd.stop();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);

		MainActivity main = App.next(App.start());
		assertEquals("李雷", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
		// The goal text is filled in asynchronously, so the test waits for it instead of asserting
		// at once.
		App.waitFor(() -> "10W".equals(((TextView) main.findViewById(R.id.tv_current_goal)).getText().toString()));
		// Opens the more menu and clicks the first child of the change-password row's parent, an
		// entry with no id of its own, which opens the member screen.
		main.findViewById(R.id.ibtn_more).performClick();
		((ViewGroup) main.findViewById(R.id.linear_change_pass).getParent()).getChildAt(0).performClick();
		Activity members = App.next(main);
		// The four members can only come from the copy stored at login, because no request can
		// reach the back end.
		assertEquals(4, ((ListView) members.findViewById(R.id.list_member)).getAdapter().getCount());
	}

	/**
	 * The name must match, character for character, the preferences file in which the app keeps
	 * its token and head URL.
	 */
	private static SharedPreferences prefer(Activity activity) {
		return activity.getSharedPreferences("N_SUPEER_SELLER_SHARED", Context.MODE_PRIVATE);
	}
}
