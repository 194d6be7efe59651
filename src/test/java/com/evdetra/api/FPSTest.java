package com.evdetra.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdetra.device.DeviceStandIn;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FPSTest
{
	private static final String MARKER = "FFFFFFFF6E";
	/**
	 * Thirty bytes, 00 to 1D, so template(BLOCK) carries the length bytes 1E 00.
	 */
	private static final String BLOCK = "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D";

	private final DeviceStandIn device = Licensed.device().answer("8AC991045C", "80");
	private final FpsConfig config = new FpsConfig(0, (byte) 10);
	/** The host's frame sequence; FPS keeps it in a static that every instance shares. */
	private int sequence = 1;

	@Before
	public void startSequence() throws Exception
	{
		// The field is static, so setByte takes null as its instance. Without this reset a
		// sequence left by an earlier test would not match ack().
		Field field = FPS.class.getDeclaredField("sequence");
		field.setAccessible(true);
		field.setByte(null, (byte) sequence);
	}

	private FPS fps(Setup setup) throws Exception
	{
		return new FPS(setup, device.getOutputStream(), device.getInputStream());
	}

	private static String stuff(String hex)
	{
		StringBuilder stuffed = new StringBuilder();
		for (int i = 0; i < hex.length(); i += 2)
		{
			String b = hex.substring(i, i + 2).toUpperCase();
			// Each byte 11, 13 or 1B becomes 1B 12, 1B 14 or 1B 1B, and any other byte passes
			// unchanged. For example, 211300 becomes 211B1400.
			stuffed.append(b.equals("11") ? "1B12" : b.equals("13") ? "1B14" : b.equals("1B") ? "1B1B" : b);
		}
		return stuffed.toString();
	}

	/** A device frame: 02 type, then seq, payload and CRC-16 (0x1021, start 0, low byte first) stuffed, then 1B 03. */
	static String frame(String type, String payload)
	{
		// The CRC covers only the payload, not the 01 sequence byte before it. Sequence, payload
		// and CRC are stuffed, but the leading 02 with its type and the closing 1B 03 are not.
		int crc = 0;
		for (byte b : HexString.hexToBuffer(payload))
		{
			crc ^= (b & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++)
				crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		return "02" + type + stuff(String.format("01%s%02X%02X", payload, crc & 0xFF, (crc >> 8) & 0xFF)) + "1B03";
	}

	/** The device acknowledges the command it was sent, echoing the host's sequence. */
	private String ack()
	{
		// The post-increment means each call of ack() uses the next sequence, so scripts must call
		// ack() in the order the commands will be sent.
		return "02E2" + stuff(String.format("%02X", sequence++));
	}

	/** A capture reply: five header bytes, the marker, the block length (low byte first) and the block. */
	private static String template(String block)
	{
		// For BLOCK this gives 2128000000, FFFFFFFF6E, 1E00 and then the 30 bytes.
		return "2128000000" + MARKER + String.format("%02X00", block.length() / 2) + block;
	}

	/** A stored template with its 12-byte header, the length at bytes 10..11. */
	private static byte[] stored(int length, int fill)
	{
		// For example, stored(40, 0x55) is 52 bytes: bytes 10 and 11 are 28 00, and bytes 12 to 51
		// are 55.
		byte[] template = new byte[12 + length];
		template[10] = (byte) length;
		template[11] = (byte) (length >> 8);
		for (int i = 12; i < template.length; i++)
			template[i] = (byte) fill;
		return template;
	}

	@Test
	public void captureTemplateAndMinutiae() throws Exception
	{
		FPS fps = fps(Licensed.setup());
		// The three commands are scripted in sending order, each with its own ack. The third
		// payload is expected to give TIME_OUT.
		device.answer("0261", ack() + frame("A1", template(BLOCK)));
		device.answer("0261", ack() + frame("A1", template(BLOCK)));
		device.answer("0261", ack() + frame("A1", "210400FA"));

		assertEquals(template(BLOCK), HexString.bufferToHex(fps.bFpsCaptureTemplate(config)));
		assertEquals(FPS.SUCCESS, fps.iGetReturnCode());
		// The capture frame must follow the mode command answered at construction, and its payload
		// byte 13 must appear stuffed as 1B 14.
		assertTrue(Licensed.written(device).contains("8AC991045C" + "0261" + "01" + "211B140000" + "0A" + "0000" + "01"));
		assertEquals(BLOCK, HexString.bufferToHex(fps.bFpsCaptureMinutiae(config)));

		assertNull(fps.bFpsCaptureTemplate(config));
		assertEquals(FPS.TIME_OUT, fps.iGetReturnCode());

		// Both bad configs must be refused before anything is written, which the unchanged written
		// length shows.
		int written = device.written().length;
		assertNull(fps.bFpsCaptureTemplate(new FpsConfig(2, (byte) 10)));
		assertEquals(FPS.PARAMETER_ERROR, fps.iGetReturnCode());
		assertNull(fps.bFpsCaptureTemplate(new FpsConfig(1, (byte) 121)));
		assertEquals(FPS.PARAMETER_ERROR, fps.iGetReturnCode());
		assertEquals(written, device.written().length);
	}

	@Test
	public void captureUncompressedImage() throws Exception
	{
		FPS fps = fps(Licensed.setup());
		String image = "000A0200100001020304FFFF" + "A0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3B4B5B6B7";
		// block, 7 bytes, then the image from its 00 0A format id, spread over C1, 81 and A1
		device.answer("0261", ack() + frame("C1", template(BLOCK) + "AAAAAAAAAAAAAA" + image.substring(0, 32))
				+ frame("81", image.substring(32, 56)) + frame("A1", image.substring(56)));
		byte[] buffer = new byte[1000];

		// The return is the block length, 30, with the block copied to the front of buffer. The
		// image is expected to start at its 00 0A format id after the seven filler bytes and to be
		// joined across the three frames.
		assertEquals(30, fps.iGetFingerImageUnCompressed(buffer, config));
		assertEquals(BLOCK, HexString.bufferToHex(buffer, 0, 30));
		assertEquals(image, HexString.bufferToHex(fps.bGetImageData()));
		assertTrue(Licensed.written(device).contains("3E0200" + "2C00"));

		Setup demo = Licensed.setup();
		demo.setActivated(false);
		assertEquals(FPS.FPS_DEMO_VERSION, fps(demo).iGetFingerImageUnCompressed(buffer, config));
	}

	@Test
	public void captureWsqImageWithNistHeader() throws Exception
	{
		FPS fps = fps(Licensed.setup());
		String wsq = "FFA0FFA80004414200A4" + "FFA40003AB";
		device.answer("0261", ack() + frame("C1", template(BLOCK) + "FFFFFF" + "EE".repeat(24) + wsq) + frame("A1", "FFA1"));
		byte[] buffer = new byte[1000];

		// With the last argument true, the image must open with FFA0 and an FFA8 segment whose
		// text starts NIST_COM 9. It must end with the rest of the WSQ data and the FFA1 from the
		// final frame.
		assertEquals(30, fps.iGetFingerImageCompressedWSQ(buffer, config, 0, true));
		String data = HexString.bufferToHex(fps.bGetImageData());
		assertTrue(data.startsWith("FFA0FFA8007A" + HexString.bufferToHex("NIST_COM 9\n".getBytes())));
		assertTrue(data.endsWith("FFA40003AB" + "FFA1"));
		assertTrue(Licensed.written(device).contains("3E0200" + "9C0F"));
	}

	@Test
	public void verifyTemplateAndMinutiae() throws Exception
	{
		FPS fps = fps(Licensed.setup());
		device.answer("0261", ack() + frame("A1", "2102000001"));
		device.answer("0261", "021502");
		device.answer("0261", ack() + frame("A1", "2102000000"));

		assertEquals(FPS.SUCCESS, fps.iFpsVerifyTemplate(stored(40, 0x55), config));
		assertTrue(Licensed.written(device).contains("0261" + "01" + "20"));
		// not acknowledged: the earlier match is not judged again
		assertEquals(FPS.FAILURE, fps.iFpsVerifyTemplate(stored(40, 0x55), config));
		// The third reply ends in 00 and is expected to give FAILURE, while the first, ending in
		// 01, gave SUCCESS.
		assertEquals(FPS.FAILURE, fps.iFpsVerifyMinutiae(HexString.hexToBuffer("5555555555"), config));
	}

	@Test
	public void matchAgainstList() throws Exception
	{
		FPS fps = fps(Licensed.setup());
		device.answer("0261", ack() + frame("A1", "230300000101"));
		byte[][] list = { stored(40, 0x21), stored(40, 0x22), stored(40, 0x23) };

		// the reply names entry 1 of the list, the second
		assertEquals(2, fps.iFpsVerifyMatch(stored(40, 0x20), list));

		// five 500-byte minutiae do not fit one frame: first, middle and last slices, each acknowledged
		byte[][] minutiae = new byte[5][500];
		device.answer("0241", ack()).answer("0201", ack()).answer("0221", ack() + frame("A1", "230300000104"));
		// The result is the reply's last byte plus one: 04 gives 5 here, and 01 gave 2 above.
		assertEquals(5, fps.iFpsVerifyMatchMinutiae(new byte[100], minutiae));
		String written = Licensed.written(device);
		// indexOf finds first appearances, so the 0241 slice must be written before 0201, and 0201
		// before 0221.
		assertTrue(written.indexOf("0241") < written.indexOf("0201") && written.indexOf("0201") < written.indexOf("0221"));
	}

	@Test(timeout = 30000)
	public void linkDropsDuringReceiveOrMatch() throws Exception
	{
		// the frame ends early and the stream then ends
		Setup setup = Licensed.setup();
		FPS fps = new FPS(setup, device.getOutputStream(), Licensed.dropped(device, false));
		// The reply stops after 21 02 00, before its CRC and closing 1B 03, and the dropped stream
		// then returns -1.
		device.answer("0261", ack() + "02A101210200");
		assertEquals(FPS.FAILURE, fps.iFpsVerifyTemplate(stored(40, 0x55), config));

		// every read throws while the first slice's ACK is awaited
		fps = new FPS(setup, device.getOutputStream(), Licensed.dropped(device, true));
		assertEquals(FPS.FAILURE, fps.iFpsVerifyMatchMinutiae(new byte[100], new byte[5][500]));
		// A throwing read while a slice waits for its ack must leave INVALID_OPERATION as the
		// return code.
		assertEquals(FPS.INVALID_OPERATION, fps.iGetReturnCode());
	}

	@Test
	public void captureAndMatchAgainstList() throws Exception
	{
		FPS fps = fps(Licensed.setup());
		device.answer("0261", ack() + frame("A1", template(BLOCK)));
		device.answer("0261", ack() + frame("A1", "230300000100"));

		assertEquals(1, fps.iFpsVerifyMany(new byte[][] { stored(40, 0x21) }));
		assertEquals(FPS.SUCCESS, fps.iGetReturnCode());
	}

	@Test
	public void fingerPositionAndQualityWhileCapturing() throws Exception
	{
		FPS fps = fps(Licensed.setup());
		fps.vSetAsyncInstance();
		// status frames: type 01 (position) with 03, then type 80 (quality) with 80; the final frame later
		device.answer("0261", ack() + frame("81", "7100000001000003"));
		device.answer("0262", frame("81", "7100000080000080"));
		// The final frame comes 3000 ms late, longer than the roughly two seconds waitFor polls,
		// so both status values can be seen while the capture is still running.
		device.answer("0262", frame("A1", template(BLOCK)), 3000);

		ExecutorService capture = Executors.newSingleThreadExecutor();
		Future<byte[]> template = capture.submit(() -> fps.bFpsCaptureTemplate(config));
		assertTrue(waitFor(() -> fps.iGetCurrentFingerPosition() == FPS.MOVE_FINGER_LEFT));
		assertTrue(waitFor(() -> fps.iGetCurrentFingerQuality() == 50));
		assertTrue(!template.isDone());

		assertArrayEquals(HexString.hexToBuffer(template(BLOCK)), template.get());
		// Once the capture has ended no position is current, so the call is expected to return
		// FAILURE.
		assertEquals(FPS.FAILURE, fps.iGetCurrentFingerPosition());
		capture.shutdown();
	}

	private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		// Checks up to 100 times, 20 ms apart, so about two seconds in all, and returns at the
		// first true.
		for (int i = 0; i < 100; i++)
		{
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		return false;
	}
}
