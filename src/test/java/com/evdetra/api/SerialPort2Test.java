/*
 * Runs the same read, send-receive, bar-code and send cases as SerialPort1Test against
 * SerialPort2, whose bracket opens with its own PORT_MODE and whose codes are the SP2_ constants.
 * It also checks that a Setup's re-initialized streams reach SerialPort2 when SerialPort1 shares
 * that Setup.
 */
package com.evdetra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdetra.device.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialPort2Test
{
	/**
	 * Both ports close their jobs with the same printer-mode bytes; only the opening write
	 * differs.
	 */
	private static final String PRINTER_MODE = SerialPort1Test.PRINTER_MODE;
	private static final String PORT_MODE = "8AC9990454";

	private final DeviceStandIn device = Licensed.device();

	private SerialPort2 port() throws Exception
	{
		return new SerialPort2(Licensed.setup(), device.getOutputStream(), device.getInputStream());
	}

	/** The device acknowledges the port mode and then printer mode once per job. */
	private void modes(int jobs)
	{
		// One port-mode and one printer-mode acknowledgement per job; answers that are never used
		// stay queued.
		for (int i = 0; i < jobs; i++)
			device.answer(PORT_MODE, "80").answer(PRINTER_MODE, "80");
	}

	@Test
	public void readBinaryData() throws Exception
	{
		SerialPort2 port = port();
		modes(1);
		// Six bytes arrive in two timed chunks, both before the 4000 time-out.
		device.sendLater("414243", 1500).sendLater("444546", 1800);

		assertEquals("414243444546", HexString.bufferToHex(port.bReadBinaryData(4000, 6)));
		assertEquals(SerialPort2.SP2_SUCCESS, port.iGetReturnCode());
		assertEquals("8AC992045F8AC804" + PORT_MODE + PRINTER_MODE, Licensed.written(device));
	}

	@Test
	public void partialThenCompleteRead() throws Exception
	{
		SerialPort2 port = port();
		modes(2);

		device.sendLater("414243", 1500);
		// Partial data comes back padded with zeros to the requested six bytes.
		assertEquals("414243000000", HexString.bufferToHex(port.bReadBinaryData(2500, 6)));
		assertEquals(SerialPort2.SP2_PARTIAL_DATA_RECEIVED, port.iGetReturnCode());

		device.sendLater("313233343536", 1500);
		assertEquals("313233343536", HexString.bufferToHex(port.bReadBinaryData(4000, 6)));
		assertEquals(SerialPort2.SP2_SUCCESS, port.iGetReturnCode());

		int written = device.written().length;
		// Rejected before any mode write, so the log length stays the same.
		assertNull(port.bReadBinaryData(0, 6));
		assertEquals(SerialPort2.SP2_PARAM_ERROR, port.iGetReturnCode());
		assertEquals(written, device.written().length);
	}

	@Test
	public void readTimeOutEndsItsPolling() throws Exception
	{
		SerialPort2 port = port();
		modes(1);

		assertNull(port.bReadBinaryData(1000, 6));
		assertEquals(SerialPort2.SP2_TIME_OUT, port.iGetReturnCode());
		// No SerialPort2 AvailabilityThread is expected to remain after the time-out.
		assertFalse(Licensed.stillRunning(SerialPort2.class.getName() + "$AvailabilityThread"));
	}

	@Test
	public void sendReceiveBinaryData() throws Exception
	{
		SerialPort2 port = port();
		modes(1);
		device.answer("164D0D", "060708");

		assertEquals("060708", HexString.bufferToHex(port.bSendReceiveBinaryData(4000, HexString.hexToBuffer("164D0D"), 3)));
		assertEquals(SerialPort2.SP2_SUCCESS, port.iGetReturnCode());
		// Same frame order as in SerialPort1Test, apart from the port-mode bytes.
		assertEquals("8AC992045F8AC804" + PORT_MODE + "164D0D" + PRINTER_MODE, Licensed.written(device));
	}

	@Test
	public void scanBarCode() throws Exception
	{
		SerialPort2 port = port();
		modes(1);
		device.sendLater("4142433132330D0A", 1500);

		// The 0D0A ending is not part of the returned text.
		assertEquals("ABC123", port.stScanBarCode(4000));
		assertEquals(SerialPort2.SP2_SUCCESS, port.iGetReturnCode());
	}

	@Test
	public void sendData() throws Exception
	{
		SerialPort2 port = port();
		modes(3);

		port.vSendData("216F");
		assertEquals(SerialPort2.SP2_SUCCESS, port.iGetReturnCode());
		port.vSendData(HexString.hexToBuffer("A1B2"));
		assertEquals(SerialPort2.SP2_SUCCESS, port.iGetReturnCode());
		port.vSendData("21G");
		assertEquals(SerialPort2.SP2_PARAM_ERROR, port.iGetReturnCode());
		// The rejected 21G job still leaves an empty PORT_MODE, PRINTER_MODE pair at the end of
		// the log.
		assertEquals("8AC992045F8AC804" + PORT_MODE + "216F" + PRINTER_MODE + PORT_MODE + "A1B2" + PRINTER_MODE
				+ PORT_MODE + PRINTER_MODE, Licensed.written(device));
	}

	@Test
	public void reInitializedStreamsReachSerialPort2AfterSerialPort1() throws Exception
	{
		Setup setup = Licensed.setup();
		// Queued for one job per port: SerialPort1's 8AC996045B and printer mode, then
		// SerialPort2's pair.
		DeviceStandIn second = Licensed.device().answer("8AC996045B", "80").answer(PRINTER_MODE, "80")
				.answer(PORT_MODE, "80").answer(PRINTER_MODE, "80");
		SerialPort1 port1 = new SerialPort1(setup, device.getOutputStream(), device.getInputStream());
		SerialPort2 port2 = new SerialPort2(setup, device.getOutputStream(), device.getInputStream());

		// One call on the Setup that both ports were built with moves both of them to the second
		// device.
		assertEquals(Setup.SUCCESS, setup.iReInitializeStreams(second.getOutputStream(), second.getInputStream()));
		port1.vSendData("01");
		port2.vSendData("02");

		assertEquals(SerialPort2.SP2_SUCCESS, port2.iGetReturnCode());
		// Nothing reaches the first device, and SerialPort2's job is the last bracket written to
		// the second.
		assertEquals(0, device.written().length);
		assertTrue(Licensed.written(second).endsWith(PORT_MODE + "02" + PRINTER_MODE));
	}
}
