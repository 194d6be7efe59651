/*
 * Stand-in for a WSQ encoder: no served Java package encodes WSQ. It does not compress: it writes
 * the pixels as they are in a small WSQ-marked container that WsqDecoder reads back:
 * start marker FFA0, the NIST comment (FFA8, length, text) when asked for, the caller's comment
 * (FFA8, length, text) when not empty, width and height (two bytes each, big-endian), the pixels,
 * end marker FFA1.
 */
package com.evdetra.api;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class WsqEncoder
{
	static void encode(OutputStream out, GrayImage image, float bitrate, boolean nistHeader, String comment)
			throws IOException
	{
		DataOutputStream data = new DataOutputStream(out);

		data.writeShort(0xFFA0);

		if (nistHeader)
		{
			writeComment(data, "NIST_COM 9\nPIX_WIDTH " + image.getWidth() + "\nPIX_HEIGHT " + image.getHeight()
					+ "\nPIX_DEPTH " + image.getDepth() + "\nPPI " + image.getPpi() + "\nLOSSY " + image.getLossyFlag()
					+ "\nCOLORSPACE GRAY\nCOMPRESSION WSQ\nWSQ_BITRATE " + bitrate);
		}

		if (comment != null && !comment.isEmpty())
		{
			writeComment(data, comment);
		}

		data.writeShort(image.getWidth());
		data.writeShort(image.getHeight());
		data.write(image.getPixels());
		data.writeShort(0xFFA1);
		data.flush();
	}

	private static void writeComment(DataOutputStream data, String text) throws IOException
	{
		byte[] bytes = text.getBytes("US-ASCII");

		data.writeShort(0xFFA8);
		data.writeShort(bytes.length + 2);
		data.write(bytes);
	}
}
