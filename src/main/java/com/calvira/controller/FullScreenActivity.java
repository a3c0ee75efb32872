/*
 * Shows the remote screen full-screen and relays this device's touches and accelerometer readings,
 * keeping the display on while open. onCreate starts three worker threads, and each opens its own
 * socket to the address entered in MainActivity. The threads report back only by posting messages
 * to MyHandler, so all view and toast work happens in handleMessage on the main thread. onDestroy
 * stops the threads, and any connect or send failure closes the activity.
 */
package com.calvira.controller;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

public class FullScreenActivity extends Activity {

	SensorDataSender mSensorDataSender;
	TouchDataSender mTouchDataSender;
	ScreenshotReceiver mScreenshotReceiver;
	LinearLayout topLayout;

	/**
	 * Set once the first frame arrives; from then on topLayout holds the dynamic image view that
	 * frames are drawn into.
	 */
	Boolean isDynamicScreen = false;

	private static final String TAG = "Droid4XController";

	public static final int LANDSCAPE = 1;
	public static final int PORTRAIT = 0;
	
	/**
	 * Orientation last applied, compared with each frame's orientation so setRequestedOrientation
	 * runs only on a change; it starts as PORTRAIT, so a first landscape frame forces a rotation.
	 */
	int mOrientation = PORTRAIT;
	
	MyHandler mMyHandler;
	
	class MyHandler extends Handler {
		public static final int OPEN_OK = 1;
		public static final int OPEN_FAILED = 2;
		public static final int SEND_FAILED = 3;
		public static final int CLOSE_SOCKET = 4;
        public static final int UPDATE_SCREEN = 5;
        public static final int SCREEN_OPEN_OK = 6;

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			case OPEN_OK:
				handleOpenOk();
				break;
			case OPEN_FAILED:
				handleOpenFailed();
				break;
			case SEND_FAILED:
				handleSendFailed();
				break;
            // Posted by the screenshot thread once its socket is up; besides the centred hint
            // toast it also saves the address, as OPEN_OK does.
            case SCREEN_OPEN_OK:
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.msg_hint), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.show();
				handleOpenOk();
				break;
            case UPDATE_SCREEN:
            	// switch from the static placeholder to the live screen on the first frame
            	if(!isDynamicScreen ) {
					isDynamicScreen = true;
					LayoutInflater inflater = LayoutInflater.from(FullScreenActivity.this);
					topLayout.removeAllViews();
					inflater.inflate(R.layout.dynamic_screen, topLayout);
            	}
            	
            	// arg1 carries the frame's orientation word; 0 means portrait and any other value
            	// is treated as landscape.
            	int nOrientation = msg.arg1;
            	if(nOrientation != mOrientation) {
					mOrientation = nOrientation;
					Log.e("alex rotate to ", mOrientation + "");
					if(mOrientation==PORTRAIT)
						setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					else
						setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            	}
            	
				// The image view is looked up on every frame, and it only exists because the block
				// above swapped the dynamic layout in on the first frame.
				Bitmap bitmap = (Bitmap) msg.obj;
				ImageView dynamicBg = findViewById(R.id.dynamic_bg);
				dynamicBg.setImageBitmap(bitmap);
                break;
			}

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow().setFlags(
				android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_fullscreen);

		topLayout = findViewById(R.id.top_layout);

		// Placeholder shown until the first frame; UPDATE_SCREEN later clears topLayout and
		// inflates the live layout into it.
		LayoutInflater inflater = LayoutInflater.from(this);
		inflater.inflate(R.layout.static_screen, topLayout);

		mMyHandler = new MyHandler();
		
		mSensorDataSender = new SensorDataSender(this, mMyHandler );
		mTouchDataSender = new TouchDataSender(this, mMyHandler );
		mScreenshotReceiver = new ScreenshotReceiver(this, mMyHandler);
		// The threads start only after the handler and topLayout exist, since frame messages need
		// both.
		mSensorDataSender.start();
		mTouchDataSender.start();
		mScreenshotReceiver.start();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		mSensorDataSender.stopSender();
		mTouchDataSender.stopSender();
		// The screenshot thread has no stop method; its interrupt override also closes the socket,
		// so a read blocked waiting for a frame ends.
		mScreenshotReceiver.interrupt();
		
		Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.msg_disconnect),
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();

		super.onDestroy();
	}

	// Handle touch event and transfer to TouchDataSender
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch is handed to the touch thread's queue, and the event is still passed on so
		// default handling stays.
		mTouchDataSender.insertTouchEvent(event);
		return super.onTouchEvent(event);
	}

	private void handleOpenOk() {
		// Saves the connected address so MainActivity pre-fills it next time; both sender threads
		// and the screenshot thread report success, so this runs up to three times per connection.
		SharedPreferences pref = getSharedPreferences(MainActivity.PREF_DATA, MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(MainActivity.PREF_DATA_IP, MainActivity.mDroid4XIP);
		edit.commit();
		
	}
	
	/**
	 * Any one thread failing to connect ends the whole activity, and onDestroy then stops the
	 * other threads.
	 */
	private void handleOpenFailed() {
		Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.msg_connect_failed),
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
		finish();
	}
	
	/**
	 * A write failure on either sender thread closes the activity the same way.
	 */
	private void handleSendFailed() {
		Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.msg_disconnect),
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
		finish();
	}

}
