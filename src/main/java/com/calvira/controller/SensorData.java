/*
 * Packs one accelerometer reading as 32 little-endian bytes for the sensor socket: an 8-byte
 * sensor type, then x, y and z as 8-byte doubles, which is why SIZE is 8 + 3 * 8.
 */
package com.calvira.controller;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SensorData {
	public static final int SIZE = 32;
	long sensor;
	double x;
	double y;
	double z;

	public SensorData(long sensor, double x_in, double y_in, double z_in) {
		this.sensor = sensor;
		this.x = x_in;
		this.y = y_in;
		this.z = z_in;
	}

	public byte[] getData() {
		ByteBuffer buffer = ByteBuffer.allocate(SIZE);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putLong(this.sensor);
		buffer.putDouble(this.x);
		buffer.putDouble(this.y);
		buffer.putDouble(this.z);

		return buffer.array();
	}
}
