/*
 * Builds the IP screen under Robolectric and checks that it prefills the IP saved in preferences
 * and starts FullScreenActivity only when the field holds an IP.
 */
package com.calvira.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// the IP screen
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensWithTheLastIpPrefilled() {
		// commit() writes before the activity is built, so the screen can read the IP while it
		// starts.
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREF_DATA, Context.MODE_PRIVATE)
				.edit().putString(MainActivity.PREF_DATA_IP, "127.0.0.1").commit();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals("127.0.0.1", ((EditText) activity.findViewById(R.id.editTextIP)).getText().toString());
		assertEquals(activity.getString(R.string.button_connect),
				((Button) activity.findViewById(R.id.buttonConnect)).getText().toString());
	}

	@Test
	public void connectOpensTheControllerOnlyWithAnIp() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Button connect = activity.findViewById(R.id.buttonConnect);

		connect.performClick();
		assertEquals(activity.getString(R.string.msg_noip), ShadowToast.getTextOfLatestToast());
		// With an empty field, Connect only shows the no-IP toast and starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());

		((EditText) activity.findViewById(R.id.editTextIP)).setText("127.0.0.1");
		connect.performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(FullScreenActivity.class.getName(), started.getComponent().getClassName());
		// The IP is handed on through a static field, which FullScreenActivityTest sets directly
		// instead of clicking.
		assertEquals("127.0.0.1", MainActivity.mDroid4XIP);
	}
}
