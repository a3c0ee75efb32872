/*
 * Streams accelerometer readings to the remote side over its own socket. run connects first and
 * only then registers the listener, so readings are queued only once a socket exists. The listener
 * offers each reading to a queue of ten, and this thread takes from it and writes each one as a
 * SensorData record. stopSender interrupts the blocked take and unregisters the listener.
 */
package com.calvira.controller;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.LinkedBlockingQueue;

public class SensorDataSender extends Thread {

	private static final String TAG = "Droid4XController";
	SensorManager mSensorManager;
	MySensorEventListener mMySensorEventListener = new MySensorEventListener();

	class MySensorEventListener implements SensorEventListener {

		@Override
		public void onAccuracyChanged(Sensor arg0, int arg1) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				SensorData data = new SensorData(Sensor.TYPE_ACCELEROMETER, event.values[0], event.values[1], event.values[2]);
				// offer never blocks the sensor callback; when ten readings are already waiting,
				// the new one is dropped.
				boolean success = mSendQueue.offer(data);
				if (!success)
					Log.w(TAG, "SensorData is discarded!");
			}

		}

	}

	LinkedBlockingQueue<SensorData> mSendQueue = new LinkedBlockingQueue<SensorData>(
			10);

	Context mContext;
	Handler mHandler;

	static {
		// Runs once when the class loads, before any socket is made, so connections prefer IPv4.
		System.setProperty("java.net.preferIPv4Stack", "true");
		System.setProperty("java.net.preferIPv6Addresses", "false");
	}

	SensorDataSender(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	public void stopSender() {
		this.interrupt();
		if (mSensorManager != null)
			mSensorManager.unregisterListener(mMySensorEventListener);
	}

	@Override
	public void run() {

		Socket socket = new Socket();
		DataOutputStream output;

		try {
			SocketAddress socketAddress = new InetSocketAddress(
					MainActivity.mDroid4XIP, 32471 );

			socket.connect(socketAddress, 3000);

			output = new DataOutputStream(socket.getOutputStream());
			
		} catch (SocketTimeoutException e) {
			// The activity closes on this message; the socket is closed afterward, and either way
			// the thread ends without registering the listener.
			mHandler.sendEmptyMessage( FullScreenActivity.MyHandler.OPEN_FAILED );
			try {
				socket.close();
			} catch (IOException e1) {
				return;
			}
			return;
		} catch (IOException | IllegalArgumentException e) {
			mHandler.sendEmptyMessage( FullScreenActivity.MyHandler.OPEN_FAILED );
			try {
				socket.close();
			} catch (IOException e1) {
				return;
			}
			return;
		}
		
		mSensorManager = (SensorManager) mContext
				.getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(mMySensorEventListener, mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		mHandler.sendEmptyMessage( FullScreenActivity.MyHandler.OPEN_OK );

		while (!this.isInterrupted()) {
			
			try {
				// take blocks until a reading arrives; stopSender's interrupt ends the wait with
				// InterruptedException, which leaves the loop quietly, while a write error reports
				// SEND_FAILED.
				SensorData data = mSendQueue.take();
				output.write( data.getData() );
				output.flush();
			} catch (InterruptedException e) {
				break;
			} catch (IOException e) {
				Log.e(TAG, "IO error!", e);
				mHandler.sendEmptyMessage( FullScreenActivity.MyHandler.SEND_FAILED );
				break;
			}
		}


		try {
			socket.close();
		}
		catch (IOException e) {

		}
		
		// Unregistering here as well covers the loop ending on a write error, when stopSender may
		// not have run.
		mSensorManager.unregisterListener(mMySensorEventListener);

	}

}
