/*
 * Tests the avatar flow against the back end that BackEndRule provides: a logged-in user taps the
 * head picture, and a generated 300 x 200 PNG comes back as the picker's result. On success, the
 * test checks the picture the main screen loads, the saved URL and user 2's "p" field. On failure,
 * it checks for the save-error toast and an unchanged "p". headNameOnTheBackEnd reads the back end
 * as a second device would, independent of the app's state.
 */
package com.nordenia.nsuperseller.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.to.ImageMediaTO;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AvatarTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void aPickedImageUploadsAndShowsOnTheMainScreen() throws Exception {
		MainActivity main = App.login("lilei", "li123");
		ImageView head = (ImageView) main.findViewById(R.id.niv_head);
		// A 300 x 200 picture fitted into 86 px comes back as 86 x 57 (200 * 86 / 300 = 57.3,
		// rounded), the height waited for below.
		pickAnAvatar(main);

		// shown: the picture as uploaded (scaled into the avatar's 86 px), loaded back from the storage
		App.waitFor(() -> head.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) head.getDrawable()).getBitmap().getHeight() == 57);
		String headUrl = main.getSharedPreferences("N_SUPEER_SELLER_SHARED", Activity.MODE_PRIVATE).getString("prefer_head_url", "");
		assertTrue(headUrl, headUrl.contains("/avatar/") && headUrl.endsWith("!80"));
		// The saved URL without its thumbnail suffix must equal user 2's picture name as the back
		// end now holds it.
		assertEquals(headUrl.replace("!80", ""), headNameOnTheBackEnd(2));
	}

	@Test
	public void anAvatarThatTheStorageDidntTakeShowsTheSaveError() throws Exception {
		MainActivity main = App.login("lilei", "li123");
		// Read before cutting off the storage; the back end stays reachable, so the same read
		// works afterwards.
		String before = headNameOnTheBackEnd(2);
		App.cutOffPictureStorage();
		pickAnAvatar(main);
		App.waitFor(() -> main.getString(R.string.error_save).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(before, headNameOnTheBackEnd(2));
	}

	/** The user's picture name on the back end, as Han Meimei's phone downloads it. */
	static String headNameOnTheBackEnd(long userRemoteId) throws Exception {
		// A time of 0 asks for every user, not only recent changes, so user 2 is listed whenever
		// it exists.
		JSONArray users = App.call("http://crm.example/API/DownloadBase", "token", App.loginElsewhere("hanmeimei", "han123"), "time", "0")
				.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getLong("ui") == userRemoteId) {
				return users.getJSONObject(i).getString("p");
			}
		}
		return null;
	}

	/** Clicks the avatar and answers the single picker with a real 300 x 200 picture. */
	static void pickAnAvatar(MainActivity main) throws Exception {
		main.findViewById(R.id.niv_head).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("com.nordenia.nsuperseller.activity.ImageSinglePickerActivity",
				main.getPackageManager().resolveActivity(picker.intent, 0).activityInfo.name);
		File photo = new File(main.getFilesDir(), "me.png");
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
		ImageMediaTO picked = new ImageMediaTO();
		picked.path = photo.getAbsolutePath();
		// The result goes straight to the main screen, so the picker activity itself is never
		// opened.
		shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("extra_image_uri", picked));
	}
}
