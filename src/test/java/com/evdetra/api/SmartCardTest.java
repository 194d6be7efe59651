/*
 * Covers SmartCard's reader selection, power, status, file, binary, record, operating-mode and raw
 * APDU commands. replies() queues one answer per frame starting with 42, in call order, and each
 * test then checks return values, the shared response buffer and the write log. Data calls return
 * the number of bytes placed in response, which response(n) renders as hex for comparison. Every
 * APDU in the log is preceded by 15 inside its frame.
 */
package com.evdetra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdetra.device.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartCardTest
{
	/**
	 * A reply that yields the two-byte response 9000 and a return value of 2.
	 */
	private static final String OK_9000 = "420003009000D1";

	/**
	 * Covers the primary reader's mode write, which the log shows just before the first smart-card
	 * frame.
	 */
	private final DeviceStandIn device = Licensed.device().answer("8AC993045E", "80");
	/**
	 * 300 bytes is accepted, whereas a 255-byte buffer is refused for power-up.
	 */
	private final byte[] response = new byte[300];

	private SmartCard smartCard() throws Exception
	{
		return new SmartCard(Licensed.setup(), device.getOutputStream(), device.getInputStream());
	}

	/** Each frame the SDK sends is answered by the next reply, in order. */
	private void replies(String... frames)
	{
		// DeviceStandIn gives each write the first queued answer whose prefix matches, so these
		// replies go out in the order listed.
		for (String frame : frames)
			device.answer("42", frame);
	}

	private String written()
	{
		return Licensed.written(device);
	}

	private String response(int length)
	{
		return HexString.bufferToHex(response, 0, length);
	}

	@Test
	public void selectSecondaryReader() throws Exception
	{
		SmartCard smartCard = smartCard();
		device.answer("8AC9940459", "80");
		replies("420002000646");

		// Selecting the secondary reader makes the status query follow 8AC9940459, and 8AC993
		// appears nowhere in the log, so constructing SmartCard writes no mode.
		assertEquals(SmartCard.SC_SUCCESS, smartCard.iSelectSCReader(SmartCard.SC_SecondarySCReader));
		assertEquals(SmartCard.SC_INSERTED_AND_POWERED, smartCard.iSCGetCardStatus());
		assertTrue(written().endsWith("8AC9940459" + "4200011754"));
		assertFalse(written().contains("8AC993"));
		// 7 matches no reader constant.
		assertEquals(SmartCard.PARAM_ERROR, smartCard.iSelectSCReader(7));
	}

	@Test
	public void powerUpAndDown() throws Exception
	{
		SmartCard smartCard = smartCard();
		replies("420005003B0214503A", "4240010003");

		// Four bytes land in response, and the return value is that count.
		assertEquals(4, smartCard.iSCPowerUpCommand((byte) 1, response));
		assertEquals("3B021450", response(4));
		assertTrue(written().endsWith("8AC993045E" + "420002120153"));
		// The 255-byte buffer is refused without a write: the next frame in the log is the
		// power-down.
		assertEquals(SmartCard.PARAM_ERROR, smartCard.iSCPowerUpCommand((byte) 1, new byte[255]));
		assertEquals(SmartCard.SC_SUCCESS, smartCard.iSCPowerDown());
		assertTrue(written().endsWith("420002120153" + "4240011112"));
	}

	@Test
	public void cardStatus() throws Exception
	{
		SmartCard smartCard = smartCard();
		replies("424002000404", "420002000040");

		// The two queries use different frame prefixes, 4200 and then 4240, as the log check
		// shows.
		assertEquals(SmartCard.SC_INSERTED_BUT_NOT_POWERED, smartCard.iSCGetCardStatus());
		assertEquals(SmartCard.SC_NOT_INSERTED, smartCard.iSCGetCardStatus());
		assertTrue(written().endsWith("4200011754" + "4240011714"));
	}

	@Test
	public void fileManagement() throws Exception
	{
		SmartCard smartCard = smartCard();
		replies(OK_9000, "424002F700F7", OK_9000, OK_9000, OK_9000, OK_9000);

		// Type SC_ELEMENTARY_FILE_ID and id 6F07 build the APDU 00A40204026F07 with a trailing 00.
		assertEquals(2, smartCard.iSCSelectFile(SmartCard.SC_ELEMENTARY_FILE_ID, "6F07", response));
		assertEquals("9000", response(2));
		assertTrue(written().endsWith("420009" + "1500A40204026F0700" + "96"));
		// The second reply maps to CARD_REMOVED rather than a byte count.
		assertEquals(SmartCard.CARD_REMOVED, smartCard.iSCSelectFile(SmartCard.SC_MASTER_FILE, "3F00", response));
		// 6G07 is not hex. The four remaining OK_9000 replies still serve the four calls below, so
		// this call uses none.
		assertEquals(SmartCard.PARAM_ERROR, smartCard.iSCSelectFile(SmartCard.SC_ELEMENTARY_FILE_ID, "6G07", response));

		assertEquals(2, smartCard.iSCCreateFile("6203820101", response));
		assertEquals(2, smartCard.iSCDeleteFile(SmartCard.SC_DEDICATED_FILE_NAME, "5352", response));
		assertEquals(2, smartCard.iSCActivateFile(SmartCard.SC_DEDICATED_FILE_ID, "3F00", response));
		assertEquals(2, smartCard.iSCDeactivateFile(SmartCard.SC_ELEMENTARY_FILE_ID, "6F07", response));
		String written = written();
		// Each expected APDU ends in an extra 00 after its data.
		for (String apdu : new String[] { "00E00000056203820101" + "00", "00E40404025352" + "00", "00440004023F00" + "00",
				"00040204026F07" + "00" })
			assertTrue(apdu, written.contains("15" + apdu));
	}

	@Test
	public void binaryAndRecords() throws Exception
	{
		SmartCard smartCard = smartCard();
		replies("420013000102030405060708090A0B0C0D0E0F109000D1", OK_9000, OK_9000, OK_9000,
				"420007000A0B0C0D9000D5", OK_9000, OK_9000, OK_9000);

		// Asking for 0x10 bytes returns 18: sixteen data bytes plus the two trailing 9000 bytes.
		assertEquals(18, smartCard.iSCReadBinary(false, (byte) 0, (byte) 0, (byte) 0x10, response));
		assertEquals("0102030405060708090A0B0C0D0E0F10" + "9000", response(18));
		assertEquals(2, smartCard.iSCWriteBinary((byte) 0, (byte) 0, "AABBCC", response));
		assertEquals(2, smartCard.iSCUpdateBinary(false, (byte) 0, (byte) 2, "DD", response));
		// Empty data yields 000E0004 and the closing 00, with no length byte.
		assertEquals(2, smartCard.iSCEraseBinary(false, (byte) 0, (byte) 4, "", response));
		// Record 1 with 4 and 4 gives 00B2010404 and six bytes back: four data bytes plus 9000.
		assertEquals(6, smartCard.iSCReadRecord((byte) 1, (byte) 4, (byte) 4, response));
		assertEquals("0A0B0C0D" + "9000", response(6));
		assertEquals(2, smartCard.iSCWriteRecord((byte) 1, (byte) 4, "11", response));
		assertEquals(2, smartCard.iSCUpdateRecord((byte) 2, (byte) 4, "22", response));
		assertEquals(2, smartCard.iSCAppendRecord((byte) 0, (byte) 0, "33", response));
		String written = written();
		for (String apdu : new String[] { "00B0000010", "00D0000003AABBCC00", "00D6000201DD00", "000E000400", "00B2010404",
				"00D201040111" + "00", "00DC020401" + "2200", "00E2000001" + "3300" })
			assertTrue(apdu, written.contains("15" + apdu));
	}

	@Test
	public void operatingMode() throws Exception
	{
		SmartCard smartCard = smartCard();
		replies("420003004706", "424003004544");

		assertEquals(SmartCard.SC_SUCCESS, smartCard.iSetOperatingMode(SmartCard.SC_ISO_MODE));
		assertEquals(SmartCard.SC_SUCCESS, smartCard.iSetOperatingMode(SmartCard.SC_EMV_MODE));
		assertTrue(written().endsWith("420003170047" + "11" + "424003170045" + "53"));
		// 23 matches no mode constant.
		assertEquals(SmartCard.PARAM_ERROR, smartCard.iSetOperatingMode(23));
	}

	@Test
	public void rawApdu() throws Exception
	{
		SmartCard smartCard = smartCard();
		// Three replies serve two calls, because the second call makes two exchanges.
		replies("42000700DEADBEEF9000F7", "424003E7610483", "42000700CAFEBABE9000E5");

		assertEquals(6, smartCard.iSendReceiveApduCommand("00B0000004", response));
		assertEquals("DEADBEEF9000", response(6));
		// After the 424003E7610483 reply, the call sends 00C0000004 by itself and returns the data
		// of the third reply.
		assertEquals(6, smartCard.iSendReceiveApduCommand("00B2010400", response));
		assertEquals("CAFEBABE9000", response(6));
		assertTrue(written().endsWith("420006" + "1500C0000004" + "95"));

		// no reply: the exchange times out after 10 s
		assertEquals(SmartCard.READ_TIME_OUT, smartCard.iSendReceiveApduCommand("00B0000004", response));

		Setup demo = Licensed.setup();
		demo.setActivated(false);
		// Only the activation flag differs, and the APDU is refused with SC_DEMO_VERSION although
		// no reply is queued.
		assertEquals(SmartCard.SC_DEMO_VERSION,
				new SmartCard(demo, device.getOutputStream(), device.getInputStream()).iSendReceiveApduCommand("00B0000004", response));
	}
}
