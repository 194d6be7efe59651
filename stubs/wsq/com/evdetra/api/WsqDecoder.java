/*
 * Stand-in for a WSQ decoder. Real WSQ (a marker follows the start marker and any comments) is
 * handed to JNBIS (com.github.mhshams:jnbis), which decodes it. The uncompressed container that
 * the WsqEncoder stand-in writes is read back here.
 */
package com.evdetra.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.jnbis.api.Jnbis;
import org.jnbis.api.model.Bitmap;

class WsqDecoder
{
	static GrayImage decode(InputStream in) throws IOException
	{
		byte[] bytes = in.readAllBytes();
		ByteBuffer data = ByteBuffer.wrap(bytes);

		if (data.getShort() != (short) 0xFFA0)
		{
			throw new IOException("No WSQ start marker");
		}

		while (data.getShort(data.position()) == (short) 0xFFA8)
		{
			data.position(data.position() + 2 + (data.getShort(data.position() + 2) & 0xFFFF));
		}

		if (data.get(data.position()) == (byte) 0xFF)
		{
			Bitmap bitmap = Jnbis.wsq().decode(bytes).asBitmap();

			return new GrayImage(bitmap.getPixels(), bitmap.getWidth(), bitmap.getHeight(), bitmap.getPpi(),
					bitmap.getDepth(), bitmap.getLossyFlag());
		}

		int width = data.getShort() & 0xFFFF;
		int height = data.getShort() & 0xFFFF;
		byte[] pixels = new byte[width * height];

		data.get(pixels);

		if (data.remaining() != 2 || data.getShort() != (short) 0xFFA1)
		{
			throw new IOException("No WSQ end marker");
		}

		return new GrayImage(pixels, width, height, -1, 8, 1);
	}
}
