/*
 * Tests the static conversions of FpsImageAPI on synthetic images. Compressed device data is built
 * from a header, quantisation levels and blocks whose frequency table holds a single symbol, so
 * every decoded value is known. Raw images are filled with i*7 bytes, and Android bitmaps are also
 * used. Checks cover sizes, header bytes, chosen pixels, round trips through WSQ, and null on bad
 * input.
 */
package com.evdetra.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FpsImageAPITest
{
	// Format id 000A, 400 rows, 256 columns: the device's layout
	private static final byte[] header = HexString.hexToBuffer("000A9001000101020304FFFF");

	/** A block whose frequency table gives only the given symbol a count: every pixel decodes to it. */
	private static byte[] singleSymbolBlock(int symbol, String count)
	{
		// For example, symbol 1 with count 01 gives 81 01 BF BF BF BF 82 00 FF.
		return HexString.hexToBuffer(String.format("%02X%sBFBFBFBF%02X00FF", 0x80 | symbol, count, 0x80 | (3 - symbol)));
	}

	private static byte[] compressed(String levels)
	{
		return compressed(header, levels, singleSymbolBlock(1, "01"), singleSymbolBlock(2, "01"));
	}

	private static byte[] compressed(byte[] head, String levels, byte[]... blocks)
	{
		ByteBuffer bb = new ByteBuffer();
		bb.appendBytes(head);
		bb.appendBytes(HexString.hexToBuffer(levels));
		for (byte[] block : blocks)
			bb.appendBytes(block);
		return bb.getBuffer();
	}

	private static byte[] raw()
	{
		// Each pixel is the low byte of i*7, so neighbouring pixels differ and a round trip that
		// altered any of them would fail.
		byte[] raw = new byte[256 * 400 + 12];
		System.arraycopy(header, 0, raw, 0, 12);
		for (int i = 12; i < raw.length; i++)
			raw[i] = (byte) (i * 7);
		return raw;
	}

	private static byte[] pixels(byte[] raw)
	{
		return Arrays.copyOfRange(raw, 12, raw.length);
	}

	@Test
	public void compressedRawDecodesToRaw()
	{
		byte[] raw = FpsImageAPI.bGetUncompressedRawData(compressed("1111"));

		assertEquals(256 * 400 + 12, raw.length);
		assertEquals("000A9001000101020304" + "2C08", HexString.bufferToHex(raw, 0, 12));
		// Approximation block n holds the running sum n + 1; each detail term is 2.
		int[][] rowColumn = { { 0, 0 }, { 0, 20 }, { 398, 254 } };
		for (int[] rc : rowColumn)
		{
			// dv is the running sum at the pixel's 2x2 block in a 200 by 128 grid, masked to a
			// byte. Row 0, column 20 gives 11, so 17 top left and 9 in the other three pixels. Row
			// 398, column 254 gives 25600 & 255 = 0, so 6 top left and the other three 0, clipped
			// from -2.
			int dv = ((rc[0] / 2) * 128 + rc[1] / 2 + 1) & 255;
			int top = 12 + rc[0] * 256 + rc[1];
			assertEquals(Math.min(255, dv + 6), raw[top] & 0xFF);
			assertEquals(Math.max(0, dv - 2), raw[top + 1] & 0xFF);
			assertEquals(Math.max(0, dv - 2), raw[top + 256] & 0xFF);
			assertEquals(Math.max(0, dv - 2), raw[top + 257] & 0xFF);
		}
	}

	@Test
	public void compressedRawTakesTwoByteCounts()
	{
		// E8 8C is the count 40 + (0x8C << 6) = 9000
		byte[] raw = FpsImageAPI.bGetUncompressedRawData(compressed(header, "1111", singleSymbolBlock(1, "E88C"),
				singleSymbolBlock(2, "E88C")));

		assertArrayEquals(FpsImageAPI.bGetUncompressedRawData(compressed("1111")), raw);
	}

	@Test
	public void compressedRawDecodesEachChannelAtItsOffset()
	{
		// 160 rows, 128 columns; level 0 = 2: three blocks of 40, 80 and 40 rows
		byte[] raw = FpsImageAPI.bGetUncompressedRawData(compressed(HexString.hexToBuffer("000AA000800001020304FFFF"),
				"2111", singleSymbolBlock(1, "01"), singleSymbolBlock(2, "01"), singleSymbolBlock(3, "01")));

		// block 3220 at row 100, column 40: approximation 3221 & 255 = 149, details 2, 2 and 3
		int top = 12 + 100 * 128 + 40;
		// With 128 columns a row of blocks is 64 wide, so the index is 100 / 2 * 64 + 40 / 2 =
		// 3220.
		assertEquals("9C92", HexString.bufferToHex(raw, top, 2));
		assertEquals("9294", HexString.bufferToHex(raw, top + 128, 2));
	}

	@Test
	public void badCompressedRawGivesNull()
	{
		// level 1 = 0 is not a valid quantisation level
		assertNull(FpsImageAPI.bGetUncompressedRawData(compressed("1011")));
		// not smaller than its decoded size
		assertNull(FpsImageAPI.bGetUncompressedRawData(Arrays.copyOf(header, 256 * 400 + 12)));
	}

	@Test
	public void rawToBmp()
	{
		byte[] raw = raw();
		byte[] bmp = FpsImageAPI.bConvertRaw2bmp(raw);

		// 1078 is the 14-byte file header, the 40-byte info header and 256 palette entries of four
		// bytes.
		assertEquals(1078 + 256 * 400, bmp.length);
		// Little-endian fields: file size 0x19436 = 103478, pixel offset 0x436 = 1078, info size
		// 40, width 256, height 400, one plane, 8 bits per pixel.
		assertEquals("424D" + "36940100" + "00000000" + "36040000" + "28000000" + "00010000" + "90010000" + "0100" + "0800",
				HexString.bufferToHex(bmp, 0, 30));
		// Palette entry 200 is grey 200, C8, for blue, green and red, followed by a zero byte.
		assertEquals("C8C8C800", HexString.bufferToHex(bmp, 54 + 4 * 200, 4));
		// Rows must keep the raw's order, unchanged.
		assertArrayEquals(pixels(raw), Arrays.copyOfRange(bmp, 1078, 1078 + 256 * 400));
	}

	@Test
	public void rawToIsoFir()
	{
		byte[] raw = raw();
		byte[] fir = FpsImageAPI.bConvertRaw2ISOFIR(raw);

		// In the FIR record the pixels start at 46, so it adds 34 header bytes over the raw's 12.
		// It opens with ASCII FIR and 010, each ended by a zero byte.
		assertEquals(raw.length + 34, fir.length);
		assertEquals("46495200" + "30313000", HexString.bufferToHex(fir, 0, 8));
		assertArrayEquals(pixels(raw), Arrays.copyOfRange(fir, 46, fir.length));
	}

	@Test
	public void rawToWsqAndBack()
	{
		byte[] raw = raw();
		byte[] wsq = FpsImageAPI.bConvertRaw2Wsq(raw, 0.75f, false);
		byte[] nistWsq = FpsImageAPI.bConvertRaw2Wsq(raw, 2.25f, true);

		assertEquals("FFA00100", HexString.bufferToHex(wsq, 0, 4));
		// In the NIST form the second marker is FFA8, and its text starts after the two length
		// bytes, at offset 6.
		assertEquals("FFA8", HexString.bufferToHex(nistWsq, 0, 4).substring(4));
		assertTrue(new String(nistWsq, 6, 8).equals("NIST_COM"));
		for (byte[] image : new byte[][] { wsq, nistWsq })
		{
			byte[] back = FpsImageAPI.bConvertWsq2Raw(image);
			assertEquals("000A90010001F401F4012C08", HexString.bufferToHex(back, 0, 12));
			// Both rates and both forms must give back the exact raw pixels. A 1000-byte raw and a
			// rate of 2.5 are expected to give null.
			assertArrayEquals(pixels(raw), pixels(back));
		}
		assertNull(FpsImageAPI.bConvertRaw2Wsq(Arrays.copyOf(raw, 1000), 1f, false));
		assertNull(FpsImageAPI.bConvertRaw2Wsq(raw, 2.5f, false));
	}

	@Test
	public void wsqToBmp()
	{
		byte[] raw = raw();
		byte[] bmp = FpsImageAPI.bConvertWsq2Bmp(FpsImageAPI.bConvertRaw2Wsq(raw, 1f, true));

		assertEquals("424D", HexString.bufferToHex(bmp, 0, 2));
		assertArrayEquals(pixels(raw), Arrays.copyOfRange(bmp, 1078, 1078 + 256 * 400));
		assertNull(FpsImageAPI.bConvertWsq2Bmp(HexString.hexToBuffer("FFA0FFA1")));
	}

	@Test
	public void bitmapToBmp()
	{
		Bitmap finger = Bitmap.createBitmap(256, 400, Bitmap.Config.ARGB_8888);
		finger.eraseColor(Color.RED);

		byte[] bmp = FpsImageAPI.bGetFpsImageBmpData(finger);

		// 460854 = 54 + 384 * 400 * 3. The width is 256 pixels plus two 64-pixel margins at three
		// bytes each, and 384 * 3 is already a multiple of four, so rows need no padding.
		assertEquals(460854, bmp.length);
		assertEquals("424D" + "36080700", HexString.bufferToHex(bmp, 0, 6));
		assertEquals("80010000" + "90010000" + "0100" + "1800", HexString.bufferToHex(bmp, 18, 12));
		// The finger image stands between two 64 pixel margins (blue, green, red)
		int row = 54 + 200 * 384 * 3;
		// Columns 64 and 319 are the first and last of the finger image, and red is stored as 00
		// 00 FF.
		assertEquals("0000FF", HexString.bufferToHex(bmp, row + 64 * 3, 3));
		assertEquals("0000FF", HexString.bufferToHex(bmp, row + 319 * 3, 3));
		// A bitmap 255 pixels wide is expected to give null.
		assertNull(FpsImageAPI.bGetFpsImageBmpData(Bitmap.createBitmap(255, 400, Bitmap.Config.ARGB_8888)));
	}
}
