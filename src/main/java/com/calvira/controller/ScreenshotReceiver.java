/*
 * Receives screen frames from the remote side over one socket and passes each decoded bitmap, with
 * its orientation, to the activity's handler. run connects with a 3 second timeout and reports
 * SCREEN_OPEN_OK or OPEN_FAILED. It then reads frames until it is interrupted or a read fails.
 */
package com.calvira.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

public class ScreenshotReceiver extends Thread {

	private FullScreenActivity parent;
	private FullScreenActivity.MyHandler handler;
	/**
	 * Created up front so interrupt can close it even while run is still connecting.
	 */
	private Socket socket = new Socket();

	ScreenshotReceiver(FullScreenActivity act , FullScreenActivity.MyHandler myHandler ) {
		parent = act;
		handler = myHandler;
	}
	
	// little-endian bytes to int
	public static int toInt(byte[] bRefArr, int len) {
        // Example: bytes 0x10 0x27 0x00 0x00 with len 4 give 0x10 + (0x27 << 8) = 10000; the &
        // 0xFF stops negative bytes from sign-extending.
        int iOutcome = 0;
        byte bLoop;
         
        for (int i = 0 ; i < len; i++) {
            bLoop = bRefArr[i];
            iOutcome+= (bLoop & 0xFF) << (8 * i);
             
        }

        return iOutcome;
    }
	
	// closing the socket also ends a read that is waiting for the next frame
	@Override
	public void interrupt() {
		super.interrupt();
		try {
			socket.close();
		} catch (IOException e) {

		}
	}

	@Override
	public void run() {
		DataInputStream input;
		try {
			SocketAddress socketAddress = new InetSocketAddress(MainActivity.mDroid4XIP, 33779 );
			socket.connect(socketAddress, 3000);
        
        	input = new DataInputStream( socket.getInputStream());
		}
		catch (SocketTimeoutException e) {
			e.printStackTrace();
			try {
				socket.close();
			}
			catch (IOException e2) {
					
			}
			finally {
				handler.sendEmptyMessage( FullScreenActivity.MyHandler.OPEN_FAILED );
			}
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
			try {
				socket.close();
			}
			catch (IOException e2) {
				e2.printStackTrace();
			}
			finally {
				handler.sendEmptyMessage( FullScreenActivity.MyHandler.OPEN_FAILED );
			}
			return;
		} catch (Exception e1) {
			e1.printStackTrace();
			handler.sendEmptyMessage( FullScreenActivity.MyHandler.OPEN_FAILED );
			return;
		}
		
		handler.sendEmptyMessage(FullScreenActivity.MyHandler.SCREEN_OPEN_OK);

		// each frame: length, orientation, then the encoded image
		while( !this.interrupted() ) {
			try {
				byte[] lengthBuf = new byte[4];
				input.readFully(lengthBuf);
				int imageLength = toInt( lengthBuf, 4 );
				
				// A length of zero or less skips the frame without reading an orientation, so the
				// next four bytes are taken as a new length.
				if( imageLength > 0 ) {
					input.readFully(lengthBuf);
					int orientation = toInt( lengthBuf, 4 );

					byte[] imageBuf = new byte[imageLength];
					input.readFully(imageBuf, 0, imageLength);
					// The whole encoded image is read before decoding, so imageLength bytes are
					// allocated per frame; a very large length can raise OutOfMemoryError, which
					// is caught below.
					Bitmap bitmap = BitmapFactory.decodeByteArray(imageBuf, 0, imageLength);
			    	Message msg = new Message();
			    	msg.obj = bitmap;
			    	msg.arg1 = orientation;
			    	msg.what = FullScreenActivity.MyHandler.UPDATE_SCREEN;
			    	handler.sendMessage(msg);

				}
			}
			catch (Exception e) {
				e.printStackTrace();
				// A read that fails because interrupt closed the socket is expected during
				// shutdown, so no failure is reported then.
				if (!isInterrupted())
					handler.sendEmptyMessage(FullScreenActivity.MyHandler.OPEN_FAILED);
				break;
			}
			catch (OutOfMemoryError e) {
				e.printStackTrace();
				handler.sendEmptyMessage(FullScreenActivity.MyHandler.OPEN_FAILED);
				break;
			}
		}

    	try {
			socket.close();
		} catch (IOException e) {
	
		}

	}
}
