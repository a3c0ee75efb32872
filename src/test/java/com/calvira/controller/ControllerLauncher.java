/*
 * Drives the app's two screens in order under Robolectric, with nothing checked and only printed
 * output. start() fills and clicks the IP screen, then rebuilds whatever activity that click asked
 * for from its intent. turn() drains the main looper one task at a time and calls report() after
 * each task, so short-lived toasts and frames are seen too. The fields toasts and frame carry what
 * was already printed from one report() call to the next, so only news is printed.
 */
package com.calvira.controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/*
 * The app's start in its host here, Robolectric, which plays the phone; not a test, and left out of the
 * ordinary test run. Run it as
 *   mvn test -Dtest=ControllerLauncher -Dip=127.0.0.1 -Dseconds=10
 * It opens the IP screen, types the IP into the field and presses Connect as a user would, starts the activity
 * that the app asks for and keeps the main looper turning for the given seconds or until that activity
 * finishes, printing each toast and each frame shown, then leaves the controller as Back would.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerLauncher {

	/**
	 * How many toasts have been printed so far; ShadowToast's count only grows, so anything above
	 * this number is a new toast.
	 */
	private int toasts;
	/**
	 * The last bitmap printed, compared by identity: a new Bitmap object is printed even when it
	 * has the same size as the last one.
	 */
	private Bitmap frame;

	@Test
	public void start() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		EditText field = main.get().findViewById(R.id.editTextIP);
		System.out.println("IP screen, the IP field holds \"" + field.getText() + "\"");
		// With no -Dip given, the run ends after printing the field, so it only shows what the IP
		// screen prefills.
		String ip = System.getProperty("ip");
		if (ip == null)
			return;
		field.setText(ip);
		main.get().findViewById(R.id.buttonConnect).performClick();
		// The click may post work, so the queue is drained before asking which activity was
		// started.
		turn(main.get());
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		// Null when the click started nothing, as with an empty field, where MainActivityTest
		// shows only a toast.
		if (next == null)
			return;

		// The IP screen is paused and stopped first, as a phone does when a new activity covers
		// it.
		main.pause().stop();
		// The intent is passed along so the new activity sees it through getIntent(); setup() runs
		// create, start and resume.
		ActivityController<? extends Activity> started = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
		Activity activity = started.get();
		// Long.getLong falls back to 10 when the property is absent or not a number; with
		// -Dseconds=3 the loop ends about 3000 ms later.
		long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 10);
		do {
			turn(activity);
			// The 20 ms pauses let other threads post work between turns; without them the loop
			// would spin on an empty queue.
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end && !activity.isFinishing());
		// finish() is called only when the app has not already closed itself, so the destroy below
		// is always reached the way Back reaches it.
		if (!activity.isFinishing())
			activity.finish();
		started.pause().stop().destroy();
		main.restart().start().resume();
		// Drains what the teardown posted, such as a disconnect toast; report() still works on the
		// destroyed activity.
		turn(activity);
		System.out.println("back on the IP screen");
	}

	// runs what the app has posted to its main thread, printing each toast and each new frame as it shows
	private void turn(Activity activity) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Called once before the loop to catch a toast or frame that appeared without passing
		// through the queue.
		report(activity);
		while (!looper.isIdle()) {
			looper.runOneTask();
			report(activity);
		}
	}

	private void report(Activity activity) {
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		ImageView screen = activity.findViewById(R.id.dynamic_bg);
		// The view is null on a screen without dynamic_bg, so such screens just print nothing.
		Drawable shown = screen == null ? null : screen.getDrawable();
		if (shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() != frame) {
			frame = ((BitmapDrawable) shown).getBitmap();
			// Any requested orientation other than landscape or portrait, for example the sensor
			// modes, is printed as unspecified.
			int requested = activity.getRequestedOrientation();
			System.out.println("frame " + frame.getWidth() + "x" + frame.getHeight() + ", requested orientation: "
					+ (requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "landscape"
							: requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "portrait" : "unspecified"));
		}
	}
}
