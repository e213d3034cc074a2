/*
 * Confirms that the launcher intent resolves to SoupActivity. Once the activity's posted work has
 * run and the tips text shows the enter prompt, a click on that text must start the login action
 * and finish the activity.
 */
package com.nordenia.nsuperseller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.nordenia.nsuperseller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SoupActivityTest {

	/**
	 * Resolves the launcher intent through the package manager first, so the test fails if the
	 * manifest sends the launcher elsewhere. It then builds the activity with that same intent and
	 * runs setup, which takes it through create, start and resume.
	 */
	private ActivityController<SoupActivity> launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.nordenia.nsuperseller");
		String name = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(launcher, 0).activityInfo.name;
		assertEquals(SoupActivity.class.getName(), name);
		return Robolectric.buildActivity(SoupActivity.class, launcher).setup();
	}

	@Test
	public void enterAfterTheUpdateCheckStartsLogin() {
		SoupActivity soup = launch().get();
		TextView tips = soup.findViewById(R.id.tv_tips);
		// Idling the main looper runs the posted work, so the tips text has reached its prompt
		// before it is read.
		ShadowLooper.idleMainLooper();
		assertEquals(soup.getString(R.string.click_enter), tips.getText().toString());
		assertTrue(tips.performClick());
		// Robolectric records started activities instead of launching them, and the login screen
		// is recognised by the action.
		Intent next = shadowOf(soup).getNextStartedActivity();
		assertEquals("com.nordenia.nsuperseller.LOGIN", next.getAction());
		assertTrue(soup.isFinishing());
	}
}
