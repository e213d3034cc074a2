/*
 * Changes Li Lei's password on the screen opened from the more menu. fill() types the old, new and
 * repeated passwords and presses the op button. The first test then logs off and checks which
 * password the server accepts. The second outdates the token by logging in elsewhere before making
 * a second change. The third recreates the screen before filling it.
 */
package com.nordenia.nsuperseller.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangePassTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void aMismatchIsRefusedAndTheNewPasswordLogsInNextTime() {
		MainActivity main = App.login("lilei", "li123");
		main.findViewById(R.id.ibtn_more).performClick();
		main.findViewById(R.id.linear_change_pass).performClick();
		Activity change = App.next(main);

		fill(change, "li123", "lei456", "lei465");
		// A mismatch is refused on the spot, before any call, so the toast is already there and
		// the screen stays.
		assertEquals(change.getString(R.string.pass_not_equals), ShadowToast.getTextOfLatestToast());
		assertFalse(change.isFinishing());
		fill(change, "li123", "lei456", "lei456");
		// The screen finishes once the server accepts the change.
		App.waitFor(change::isFinishing);

		// next time: log off, and log in again
		main.findViewById(R.id.ibtn_more).performClick();
		main.findViewById(R.id.linear_exit).performClick();
		App.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for log off's restart; App.start then opens the login screen, since the token is
		// gone.
		App.waitFor(() -> shadowOf(main).getNextStartedActivity() != null); // the app starts again
		Activity login = App.start();
		App.submitLogin(login, "lilei", "li123", App.COMPANY_CODE);
		// The old password now gets the server's refusal message.
		App.waitFor(() -> ShadowToast.getTextOfLatestToast().equals("用户名或密码错误"));
		App.submitLogin(login, "lilei", "lei456", App.COMPANY_CODE);
		MainActivity again = App.next(login);
		assertEquals("李雷", ((TextView) again.findViewById(R.id.tv_name)).getText().toString());
	}

	@Test
	public void anOutdatedTokenLogsInAgainWithTheChangedPassword() throws Exception {
		MainActivity main = App.login("lilei", "li123");
		main.findViewById(R.id.ibtn_more).performClick();
		main.findViewById(R.id.linear_change_pass).performClick();
		Activity change = App.next(main);
		fill(change, "li123", "lei456", "lei456");
		App.waitFor(change::isFinishing);

		// another phone logs in: the app's token is outdated, and the next change logs in again
		App.loginElsewhere("lilei", "lei456");
		main.findViewById(R.id.ibtn_more).performClick();
		main.findViewById(R.id.linear_change_pass).performClick();
		Activity again = App.next(main);
		fill(again, "lei456", "lei789", "lei789");
		App.waitFor(again::isFinishing);
	}

	@Test
	public void aTurnedScreenStillChangesThePassword() {
		MainActivity main = App.login("lilei", "li123");
		main.findViewById(R.id.ibtn_more).performClick();
		main.findViewById(R.id.linear_change_pass).performClick();
		// recreate stands for a turned screen; the new instance must still submit.
		Activity change = App.recreate(App.next(main));
		fill(change, "li123", "lei456", "lei456");
		App.waitFor(change::isFinishing);
	}

	private static void fill(Activity change, String old, String fresh, String repeat) {
		((EditText) change.findViewById(R.id.edit_old_pass)).setText(old);
		((EditText) change.findViewById(R.id.edit_new_pass)).setText(fresh);
		((EditText) change.findViewById(R.id.edit_repeat_pass)).setText(repeat);
		change.findViewById(R.id.btn_op).performClick();
	}
}
