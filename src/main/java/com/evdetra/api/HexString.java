package com.evdetra.api;

/**
 * Converts between byte arrays and hex strings as the device frames are logged, built and parsed.
 */
class HexString
{
	private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

	/**
	 * Uppercase hex of the whole buffer, without separators. A null buffer throws
	 * NullPointerException.
	 */
	static String bufferToHex(byte[] buffer)
	{
		return bufferToHex(buffer, 0, buffer.length);
	}

	/**
	 * Uppercase hex of length bytes from offset. A range outside the buffer throws
	 * IndexOutOfBoundsException.
	 */
	static String bufferToHex(byte[] buffer, int offset, int length)
	{
		java.util.Objects.checkFromIndexSize(offset, length, buffer.length);

		StringBuilder hex = new StringBuilder(length * 2);

		for (int i = offset; i < offset + length; i++)
		{
			hex.append(hexDigits[(buffer[i] >> 4) & 0x0F]);
			hex.append(hexDigits[buffer[i] & 0x0F]);
		}

		return hex.toString();
	}

	/**
	 * Bytes of a hex string in either case. An odd length is read with a leading 0, so "A" gives
	 * 0x0A. A character that is not hex throws NumberFormatException.
	 */
	static byte[] hexToBuffer(String hex)
	{
		if ((hex.length() % 2) != 0)
		{
			hex = "0" + hex;
		}

		byte[] buffer = new byte[hex.length() / 2];

		for (int i = 0; i < buffer.length; i++)
		{
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);

			if ((high < 0) || (low < 0))
			{
				throw new NumberFormatException("Not a hex string: " + hex);
			}

			buffer[i] = (byte) ((high << 4) | low);
		}

		return buffer;
	}

	/**
	 * Turns each byte of a hex string into one char, e.g. "414243" gives "ABC".
	 */
	static String hexToString(String hex)
	{
		byte[] buffer = hexToBuffer(hex);

		StringBuilder text = new StringBuilder(buffer.length);

		for (byte b : buffer)
		{
			text.append((char) (b & 0xFF));
		}

		return text.toString();
	}
}
