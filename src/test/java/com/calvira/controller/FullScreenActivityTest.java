/*
 * Runs FullScreenActivity against real loopback sockets that the test itself listens on. connect()
 * binds the three ports before the activity is built, because the activity dials out during setup;
 * it then accepts each side in port order. Every socket goes into opened so that closeAll frees
 * the ports for the next test. await() polls a condition and idles the main looper between polls,
 * so work posted from background threads takes effect. The helpers write screen frames and read
 * touch records in the little-endian layout that the assertions spell out.
 */
package com.calvira.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

// the controller against the test's own PC side on this machine
@RunWith(RobolectricTestRunner.class)
public class FullScreenActivityTest {

	/**
	 * Every server and accepted socket is kept here; the same ports are bound again in each test,
	 * so all of them must be closed afterwards.
	 */
	private final List<Closeable> opened = new ArrayList<Closeable>();
	/**
	 * Stays null in a test that never builds the controller, which closeAll checks for.
	 */
	private ActivityController<FullScreenActivity> controller;

	@Before
	public void pointAtThisMachine() {
		// The same static field that Connect fills on the IP screen, as MainActivityTest shows; it
		// is set here because these tests start the controller directly.
		MainActivity.mDroid4XIP = "127.0.0.1";
	}

	@After
	public void closeAll() throws IOException {
		// Tests that destroy the controller themselves leave nothing to tear down here.
		if (controller != null && !controller.get().isDestroyed())
			controller.pause().stop().destroy();
		for (Closeable c : opened)
			c.close();
	}

	@Test
	public void openConnectionsSaveTheIpAndShowTheHint() throws Exception {
		connect();
		FullScreenActivity activity = controller.get();
		await(() -> ShadowToast.showedToast(activity.getString(R.string.msg_hint)));
		// The IP taken from mDroid4XIP must be saved under the key that MainActivityTest shows
		// prefilling the IP field.
		assertEquals("127.0.0.1", activity.getSharedPreferences(MainActivity.PREF_DATA, Context.MODE_PRIVATE)
				.getString(MainActivity.PREF_DATA_IP, null));
	}

	@Test
	public void withNoPcThereItSaysSoAndCloses() throws Exception {
		// Built without connect(), so nothing listens and every connection attempt is refused.
		controller = Robolectric.buildActivity(FullScreenActivity.class).setup();
		await(() -> controller.get().isFinishing());
		assertTrue(ShadowToast.showedToast(controller.get().getString(R.string.msg_connect_failed)));
	}

	@Test
	public void restoredWithoutItsIpItSaysItCannotConnectAndCloses() throws Exception {
		MainActivity.mDroid4XIP = null; // as after the process was restarted
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler usual = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions thrown on the sender threads would not fail the test by themselves, so they
		// are collected here instead.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			withNoPcThereItSaysSoAndCloses();
			// Joining both threads makes sure any crash they have is recorded before the list is
			// checked; it also shows that both threads end.
			controller.get().mSensorDataSender.join();
			controller.get().mTouchDataSender.join();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(usual);
		}
		// Comparing against an empty list puts any crash into the failure message.
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	@Test
	public void framesReplaceThePlaceholderAndTurnTheScreen() throws Exception {
		DataOutputStream screen = new DataOutputStream(connect()[2].getOutputStream());
		FullScreenActivity activity = controller.get();
		// The placeholder view is there until the first frame arrives.
		assertNotNull(activity.findViewById(R.id.static_bg));

		sendFrame(screen, 20, 40, FullScreenActivity.PORTRAIT);
		awaitFrame(activity, 20, 40);
		assertNull(activity.findViewById(R.id.static_bg));
		// The first frame is portrait, yet the requested orientation stays unspecified; the later
		// portrait frame below is the one that must request portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

		// Only a zero length int, without an orientation or an image; the landscape frame after it
		// is found only if the controller reads nothing more for the empty one.
		screen.write(new byte[4]); // an empty frame is skipped
		sendFrame(screen, 40, 20, FullScreenActivity.LANDSCAPE);
		awaitFrame(activity, 40, 20);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

		sendFrame(screen, 30, 50, FullScreenActivity.PORTRAIT);
		awaitFrame(activity, 30, 50);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void touchesArriveAsRecordsLeavingOutTheLiftedFinger() throws Exception {
		DataInputStream pc = new DataInputStream(connect()[0].getInputStream());
		FullScreenActivity activity = controller.get();
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// Before any touch, the controller sends one CMD_CONFIG record carrying rotation, width
		// and height in pixels.
		assertArrayEquals(new int[] { TouchData.CMD_CONFIG, rotation, dm.widthPixels, dm.heightPixels }, readRecord(pc));

		touch(activity, MotionEvent.ACTION_DOWN, 10, 20);
		// ACTION_POINTER_DOWN for pointer index 1: 5 | 1 << 8 = 261, which the record below
		// carries masked down to 5.
		touch(activity, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 20, 30, 40);
		touch(activity, MotionEvent.ACTION_MOVE, 11, 21, 31, 41);
		touch(activity, MotionEvent.ACTION_POINTER_UP, 11, 21, 31, 41); // the first finger rises
		touch(activity, MotionEvent.ACTION_UP, 31, 41);

		// A touch record holds cmd, rotation, finger count, masked action, then x, y per finger.
		// The pointer-up record drops the lifted finger (count 1, only 31, 41); the final
		// ACTION_UP has count 0 yet still carries its point.
		assertArrayEquals(new int[] { TouchData.CMD_MULTI, rotation, 1, 0, 10, 20 }, readRecord(pc));
		assertArrayEquals(new int[] { TouchData.CMD_MULTI, rotation, 2, 5, 10, 20, 30, 40 }, readRecord(pc));
		assertArrayEquals(new int[] { TouchData.CMD_MULTI, rotation, 2, 2, 11, 21, 31, 41 }, readRecord(pc));
		assertArrayEquals(new int[] { TouchData.CMD_MULTI, rotation, 1, 6, 31, 41 }, readRecord(pc));
		assertArrayEquals(new int[] { TouchData.CMD_MULTI, rotation, 0, 1, 31, 41 }, readRecord(pc));
	}

	@Test
	public void accelerometerReadingsReachThePc() throws Exception {
		SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor is added before connect() so the activity can find it while it starts.
		shadowOf(sensors).addSensor(accelerometer);
		DataInputStream pc = new DataInputStream(connect()[1].getInputStream());
		FullScreenActivity activity = controller.get();
		// The listener may be registered after setup returns, so the event is sent only once it is
		// there.
		await(() -> shadowOf(sensors).hasListener(activity.mSensorDataSender.mMySensorEventListener));

		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 1.5f, -2f, 9.75f }).build());

		byte[] record = new byte[SensorData.SIZE];
		pc.readFully(record);
		ByteBuffer data = ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(Sensor.TYPE_ACCELEROMETER, data.getLong());
		// A delta of 0 holds because 1.5, -2 and 9.75 are exact in float and in double.
		assertEquals(1.5, data.getDouble(), 0);
		assertEquals(-2, data.getDouble(), 0);
		assertEquals(9.75, data.getDouble(), 0);
	}

	@Test
	public void leavingTheControllerClosesAllThreeConnections() throws Exception {
		Socket[] pc = connect();
		controller.pause().stop().destroy();
		// Checked at once, without await, so the disconnect toast must be shown during the
		// teardown itself.
		assertTrue(ShadowToast.showedToast(controller.get().getString(R.string.msg_disconnect)));

		for (Socket side : pc)
			side.getInputStream().readAllBytes(); // times out unless the phone closes its side
		controller.get().mScreenshotReceiver.join();
		shadowOf(Looper.getMainLooper()).idle();
		// After the receiver thread ends and its posted work runs, closing by choice must not be
		// reported as a failed connection.
		assertFalse(ShadowToast.showedToast(controller.get().getString(R.string.msg_connect_failed)));
	}

	@Test
	public void thePcClosingTheTouchConnectionClosesTheController() throws Exception {
		Socket[] pc = connect();
		FullScreenActivity activity = controller.get();
		readRecord(new DataInputStream(pc[0].getInputStream()));
		pc[0].close();
		// A write after the peer closes can still succeed while TCP reports the close, so the
		// touch is sent again on every poll until a failed write finishes the activity.
		await(() -> {
			touch(activity, MotionEvent.ACTION_DOWN, 10, 20);
			return activity.isFinishing();
		});
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.msg_disconnect)));
	}

	@Test
	public void theScreenStreamEndingClosesTheController() throws Exception {
		connect()[2].close();
		FullScreenActivity activity = controller.get();
		await(() -> activity.isFinishing());
		// An ended screen stream is reported with the connect-failed message, not the disconnect
		// one that a closed touch side gives.
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.msg_connect_failed)));
	}

	// the PC's three sides, in the order of their ports: touches, accelerometer, screen
	private Socket[] connect() throws IOException {
		// All three must listen before setup(); if the controller never connects, accept() throws
		// after the 5 s timeout set in listen().
		ServerSocket[] servers = { listen(32469), listen(32471), listen(33779) };
		controller = Robolectric.buildActivity(FullScreenActivity.class).setup();
		Socket[] sides = new Socket[servers.length];
		for (int i = 0; i < servers.length; i++) {
			sides[i] = servers[i].accept();
			// A missing record fails after 5 s instead of hanging the run.
			sides[i].setSoTimeout(5000);
			opened.add(sides[i]);
		}
		return sides;
	}

	private ServerSocket listen(int port) throws IOException {
		ServerSocket server = new ServerSocket();
		opened.add(server);
		// Must be set before bind to take effect; it lets a port be bound again while the last
		// test's connections are still closing.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", port));
		server.setSoTimeout(5000);
		return server;
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 500 polls of 10 ms, roughly 5 s; idle() runs whatever other threads have posted to
		// the main thread.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The condition is checked once more, so a timeout fails here and names the await.
		assertTrue(done.getAsBoolean());
	}

	private static void sendFrame(DataOutputStream screen, int width, int height, int orientation) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
		// An 8-byte header of PNG length and orientation precedes the PNG; a 20x40 frame thus
		// starts with its byte count, then 0 for portrait.
		screen.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(png.size()).putInt(orientation).array());
		png.writeTo(screen);
		screen.flush();
	}

	private static void awaitFrame(FullScreenActivity activity, int width, int height) throws InterruptedException {
		await(() -> {
			ImageView view = activity.findViewById(R.id.dynamic_bg);
			Drawable shown = view == null ? null : view.getDrawable();
			// Frames are told apart by size alone, which is why each frame in
			// framesReplaceThePlaceholderAndTurnTheScreen has a different size.
			return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == width
					&& ((BitmapDrawable) shown).getBitmap().getHeight() == height;
		});
	}

	// a touch record: its cmd, then its parameters
	private static int[] readRecord(DataInputStream pc) throws IOException {
		byte[] head = new byte[8];
		pc.readFully(head);
		ByteBuffer header = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
		// The int at offset 4 is the body length in bytes: a CONFIG record gives 12, so the result
		// is cmd plus three ints.
		byte[] body = new byte[header.getInt(4)];
		pc.readFully(body);
		int[] record = new int[1 + body.length / 4];
		record[0] = header.getInt(0);
		ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(record, 1, body.length / 4);
		return record;
	}

	// one touch as the screen makes it: x and y of each finger down
	private static void touch(FullScreenActivity activity, int action, int... points) {
		// Points come in x, y pairs; an odd last value is dropped.
		int count = points.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Ids are given as 0, 1, … in order, so a finger left alone is always sent with id 0.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[2 * i];
			coords[i].y = points[2 * i + 1];
		}
		// The event is built as a touchscreen source, with zero times, no meta or button state and
		// a precision of 1.
		MotionEvent event = MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
		activity.dispatchTouchEvent(event);
		// The event is returned to MotionEvent's pool once dispatch is done with it.
		event.recycle();
	}
}
