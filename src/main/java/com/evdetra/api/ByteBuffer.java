package com.evdetra.api;

import java.io.ByteArrayOutputStream;

/**
 * A growable byte array that frames and replies are collected in.
 */
class ByteBuffer
{
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	void appendByte(byte b)
	{
		bytes.write(b);
	}

	void appendBytes(byte[] data)
	{
		bytes.write(data, 0, data.length);
	}

	/**
	 * Appends the first count bytes of data.
	 */
	void appendBytes(byte[] data, int count)
	{
		bytes.write(data, 0, count);
	}

	/**
	 * Exactly the bytes appended so far; an empty array when none were.
	 */
	byte[] getBuffer()
	{
		return bytes.toByteArray();
	}
}
