/*
 * Exercises SerialPort1's read, send-receive, bar-code and send calls against a DeviceStandIn,
 * checking results, return codes and the full write log. Each job is bracketed by a PORT_MODE
 * write before it and a PRINTER_MODE write after it, and modes() queues an 80 reply for each of
 * those writes ahead of the calls. Data the device sends unasked comes through sendLater on a
 * timer. Its delay, measured against the call's time-out, decides whether a read completes, stays
 * partial or times out.
 */
package com.evdetra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdetra.device.DeviceStandIn;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialPort1Test
{
	/**
	 * Package-visible so SerialPort2Test reuses the same printer-mode bytes.
	 */
	static final String PRINTER_MODE = "8AC992045F";
	private static final String PORT_MODE = "8AC996045B";

	private final DeviceStandIn device = Licensed.device();

	private SerialPort1 port() throws Exception
	{
		return new SerialPort1(Licensed.setup(), device.getOutputStream(), device.getInputStream());
	}

	/** The device acknowledges the port mode and then printer mode once per job. */
	private void modes(int jobs)
	{
		// DeviceStandIn drops each answer once it is used, so a test running n jobs needs modes(n)
		// queued up front.
		for (int i = 0; i < jobs; i++)
			device.answer(PORT_MODE, "80").answer(PRINTER_MODE, "80");
	}

	@Test
	public void readBinaryData() throws Exception
	{
		SerialPort1 port = port();
		modes(1);
		// Both chunks land inside the 4000 time-out, so the six requested bytes are gathered
		// across two arrivals.
		device.sendLater("414243", 1500).sendLater("444546", 1800);

		assertEquals("414243444546", HexString.bufferToHex(port.bReadBinaryData(4000, 6)));
		assertEquals(SerialPort1.SP1_SUCCESS, port.iGetReturnCode());
		// The log opens with 8AC992045F8AC804, the same pair that Setup.iResetDevice writes in
		// SetupTest. After it comes one bracket with no data inside.
		assertEquals("8AC992045F8AC804" + PORT_MODE + PRINTER_MODE, Licensed.written(device));
	}

	@Test
	public void partialThenCompleteRead() throws Exception
	{
		SerialPort1 port = port();
		modes(2);

		device.sendLater("414243", 1500);
		// Three of the six bytes arrive before the 2500 time-out. The result still has six bytes,
		// zero-filled, and the code is PARTIAL_DATA_RECEIVED rather than a null result.
		assertEquals("414243000000", HexString.bufferToHex(port.bReadBinaryData(2500, 6)));
		assertEquals(SerialPort1.SP1_PARTIAL_DATA_RECEIVED, port.iGetReturnCode());

		device.sendLater("313233343536", 1500);
		assertEquals("313233343536", HexString.bufferToHex(port.bReadBinaryData(4000, 6)));
		assertEquals(SerialPort1.SP1_SUCCESS, port.iGetReturnCode());

		int written = device.written().length;
		// A zero time-out is refused before any write, as the unchanged log length shows, so it
		// spends no bracket.
		assertNull(port.bReadBinaryData(0, 6));
		assertEquals(SerialPort1.SP1_PARAM_ERROR, port.iGetReturnCode());
		assertEquals(written, device.written().length);
	}

	@Test
	public void readTimeOutEndsItsPolling() throws Exception
	{
		SerialPort1 port = port();
		modes(1);

		assertNull(port.bReadBinaryData(1000, 6));
		assertEquals(SerialPort1.SP1_TIME_OUT, port.iGetReturnCode());
		// The test expects no thread of that name to still be running once the read has timed out.
		assertFalse(Licensed.stillRunning(SerialPort1.class.getName() + "$AvailabilityThread"));
	}

	@Test
	public void sendReceiveBinaryData() throws Exception
	{
		SerialPort1 port = port();
		modes(1);
		device.answer("164D0D", "060708");

		assertEquals("060708", HexString.bufferToHex(port.bSendReceiveBinaryData(4000, HexString.hexToBuffer("164D0D"), 3)));
		assertEquals(SerialPort1.SP1_SUCCESS, port.iGetReturnCode());
		// The request sits inside the bracket, between PORT_MODE and PRINTER_MODE.
		assertEquals("8AC992045F8AC804" + PORT_MODE + "164D0D" + PRINTER_MODE, Licensed.written(device));
	}

	@Test
	public void sendReceiveTimeOutReturnsToPrinterMode() throws Exception
	{
		modes(2);
		device.answer("E1", "E1E1").answer("E2", "E2E2");
		// The link fails once while the port waits for the first request's reply, so only the
		// time-out path can end that wait; the reply itself stays readable.
		InputStream in = new FilterInputStream(device.getInputStream())
		{
			// Makes the failure happen only once, so the second request reads normally.
			private boolean failed;

			@Override
			public int available() throws IOException
			{
				// Watching the write log times the failure to the first availability check after
				// E1 is sent.
				if (!failed && Licensed.written(device).endsWith("E1"))
				{
					failed = true;
					throw new IOException("link lost");
				}
				return super.available();
			}
		};
		SerialPort1 port = new SerialPort1(Licensed.setup(), device.getOutputStream(), in);

		// The thrown IOException ends the wait with TIME_OUT and null, even though E1E1 is already
		// readable.
		assertNull(port.bSendReceiveBinaryData(4000, HexString.hexToBuffer("E1"), 2));
		assertEquals(SerialPort1.SP1_TIME_OUT, port.iGetReturnCode());
		assertTrue(Licensed.written(device).endsWith(PORT_MODE + "E1" + PRINTER_MODE));

		// The result is E2E2, not the stale E1E1, so bytes left by the timed-out job do not reach
		// the next result.
		assertEquals("E2E2", HexString.bufferToHex(port.bSendReceiveBinaryData(4000, HexString.hexToBuffer("E2"), 2)));
		assertEquals(SerialPort1.SP1_SUCCESS, port.iGetReturnCode());
	}

	@Test
	public void scanBarCode() throws Exception
	{
		SerialPort1 port = port();
		modes(1);
		// The returned text excludes the trailing 0D0A bytes.
		device.sendLater("4142433132330D0A", 1500);

		assertEquals("ABC123", port.stScanBarCode(4000));
		assertEquals(SerialPort1.SP1_SUCCESS, port.iGetReturnCode());
	}

	@Test
	public void sendData() throws Exception
	{
		SerialPort1 port = port();
		modes(3);

		port.vSendData("216F");
		assertEquals(SerialPort1.SP1_SUCCESS, port.iGetReturnCode());
		port.vSendData(HexString.hexToBuffer("A1B2"));
		assertEquals(SerialPort1.SP1_SUCCESS, port.iGetReturnCode());
		port.vSendData("21G");
		assertEquals(SerialPort1.SP1_PARAM_ERROR, port.iGetReturnCode());
		// The 21G job fails with PARAM_ERROR, yet it still writes an empty bracket. So the bracket
		// is written even when the data is rejected.
		assertEquals("8AC992045F8AC804" + PORT_MODE + "216F" + PRINTER_MODE + PORT_MODE + "A1B2" + PRINTER_MODE
				+ PORT_MODE + PRINTER_MODE, Licensed.written(device));
	}
}
