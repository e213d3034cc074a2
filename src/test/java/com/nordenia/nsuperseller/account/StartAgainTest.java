/*
 * Checks a second start that has a stored token. The login form stays hidden, the main screen
 * opens with the unchanged token, and the download pulls a change that another user made after the
 * first login. The two download times saved by the first login serve as the baseline, and after
 * the restart they may only stay the same or grow.
 */
package com.nordenia.nsuperseller.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class StartAgainTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void theStoredTokenSkipsTheFormAndSyncsTheChangesSinceTheLastDownload() {
		MainActivity first = App.login("lilei", "li123");
		SharedPreferences prefer = first.getSharedPreferences("N_SUPEER_SELLER_SHARED", Activity.MODE_PRIVATE);
		String token = prefer.getString("prefer_token", null);
		long baseTime = prefer.getLong("prefer_last_download_base_time", 0);
		long crmTime = prefer.getLong("prefer_last_download_crm_time", 0);
		// Both times must have been set by the first login, or the later >= checks would pass
		// trivially against zero.
		assertTrue(baseTime > 0 && crmTime > 0);
		// meanwhile Han Meimei sets her avatar on her own phone
		String hanToken = App.loginElsewhere("hanmeimei", "han123");
		// The change goes straight to the back end with the other user's token, so the app can
		// only learn of it through its download.
		App.call("http://crm.example/User/ModifyInfo", "token", hanToken, "p", "/han.jpg");

		Activity login = App.start();
		// The hidden form shows that the stored token was used instead of asking for credentials.
		assertEquals(View.GONE, login.findViewById(R.id.linear_form).getVisibility());
		MainActivity main = App.next(login);

		assertEquals("李雷", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
		// The token is the same as before: the start reused it rather than logging in again.
		assertEquals(token, Global.getToken());
		// Remote id 3 is the record of the user who changed her picture; its new head name shows
		// that the changes since the last download were fetched.
		assertEquals("/han.jpg", UserBiz.getInstanceUserBiz(main).getUserByUserRemoteId(3).headName);
		assertTrue(prefer.getLong("prefer_last_download_base_time", 0) >= baseTime);
		assertTrue(prefer.getLong("prefer_last_download_crm_time", 0) >= crmTime);
	}
}
