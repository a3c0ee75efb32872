/*
 * Holds one touch or screen-config command as a command code plus a list of int parameters, and
 * encodes it for the touch socket.
 */
package com.calvira.controller;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class TouchData {
	ArrayList<Integer> parameters = new ArrayList<Integer>();

	private static final String TAG = "Droid4XController";
	public final static int CMD_CONFIG = 0;
	public final static int CMD_MULTI = 1;
	public final static int CMD_MSMTRL = 2;
    
	int cmd;
	
	TouchData( int in ) {
		cmd = in;
	}
	
	void putParameter( int para ) {
		parameters.add( para );
	}
	
	// layout: cmd, parameter byte length, parameters (all little-endian ints)
	public byte[] getData() {
		// Eight header bytes plus four per parameter; for example, a config with rotation, width
		// and height is 8 + 12 = 20 bytes, with 12 in the length field.
		ByteBuffer buffer = ByteBuffer.allocate( 8 + 4 * parameters.size() );
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(this.cmd);
		buffer.putInt( parameters.size() * 4 );
		for( int i = 0; i < parameters.size(); i++)
			buffer.putInt(parameters.get(i));

		return buffer.array();
	}
}
