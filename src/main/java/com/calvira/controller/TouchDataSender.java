/*
 * Turns this device's touches into CMD_MULTI records and sends them over the touch socket, after
 * one CMD_CONFIG record that describes the screen. The activity calls insertTouchEvent on the main
 * thread, and that call only builds a record and offers it to a queue of ten. run connects, queues
 * the config, reports OPEN_OK and then writes each queued record until it is interrupted or a
 * write fails. A full queue drops the new record.
 */
package com.calvira.controller;

import android.app.Activity;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.LinkedBlockingQueue;

public class TouchDataSender extends Thread {

	private static final String TAG = "Droid4XController";

	LinkedBlockingQueue<TouchData> mSendQueue = new LinkedBlockingQueue<TouchData>(
			10);

	Activity mContext;
	Handler mHandler;

	
	static {
		System.setProperty("java.net.preferIPv4Stack", "true");
		System.setProperty("java.net.preferIPv6Addresses", "false");
	}
	
	TouchDataSender(Activity context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	void insertTouchEvent(MotionEvent event) {
		TouchData data = new TouchData( TouchData.CMD_MULTI );
		int count = event.getPointerCount();
		int touchID = -1;
        // Masking keeps the action and drops the pointer index bits; actions other than the five
        // listed, such as a cancel, send nothing.
        int touchaction = event.getAction() & MotionEvent.ACTION_MASK;
        switch (touchaction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // a pointer went up: remember its index and leave it out
                if (touchaction == MotionEvent.ACTION_POINTER_UP) {
                    // Example: with two pointers down, lifting the one at index 1 gives touchID 1
                    // and count 1, so only pointer 0's coordinates are sent.
                    touchID = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    count--;
                }

                if (touchaction == MotionEvent.ACTION_UP) {
                    // On the final up the count is sent as 0, while the loop below still appends
                    // that last pointer's x and y.
                    count = 0;
                }
                Log.e(TAG, "touch count " + count + " " +touchaction+" "+touchID+" " + event.getAction());
                // Record layout: rotation, pointer count, masked action, then an x,y pair for each
                // remaining pointer, with coordinates cut to whole pixels.
                data.putParameter(mContext.getWindowManager().getDefaultDisplay().getRotation());
                data.putParameter(count);
                data.putParameter(touchaction);
                for (int pointerIndex = 0; pointerIndex < event.getPointerCount(); pointerIndex++) {
                    try {
                        if (pointerIndex == touchID)
                            continue;
                    int x = (int) event.getX(pointerIndex);
                    int y = (int) event.getY(pointerIndex);
                    data.putParameter(x);
                    data.putParameter(y);
                    } catch (Exception e) {
                        // If reading a pointer fails, the half-built record is dropped and nothing
                        // is sent.
                        return;
                    }
                }
                mSendQueue.offer(data);
                break;
            default:
                break;
        }
	}

	public void stopSender() {
		this.interrupt();
	}

	private void parseRemoteConfig( String config ) {
		String[] configStrings = config.split("x|\n");
		if( configStrings.length != 2)
			return;
	
	}
	
	/**
	 * Queued just after connect and before OPEN_OK, so it goes ahead of any touches made later;
	 * touches queued before the connect finished are written first.
	 */
	private void insertConfig() {
		TouchData data = new TouchData(TouchData.CMD_CONFIG);
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		data.putParameter( mContext.getWindowManager().getDefaultDisplay().getRotation() );
		data.putParameter( dm.widthPixels );
		data.putParameter( dm.heightPixels );
		
		mSendQueue.offer(data);
	}

	@Override
	public void run() {
		
		Socket socket = new Socket();
		DataOutputStream output;

		try {
			SocketAddress socketAddress = new InetSocketAddress(
					MainActivity.mDroid4XIP, 32469  );

			socket.connect(socketAddress, 3000);

			output = new DataOutputStream(socket.getOutputStream());
			insertConfig();
			
		} catch (SocketTimeoutException e) {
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

		mHandler.sendEmptyMessage( FullScreenActivity.MyHandler.OPEN_OK );

		// An interrupt while waiting in take ends the loop quietly; a write error reports
		// SEND_FAILED, which closes the activity.
		while (!this.isInterrupted()) {
			
			try {
				TouchData data = mSendQueue.take();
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

	}

}
