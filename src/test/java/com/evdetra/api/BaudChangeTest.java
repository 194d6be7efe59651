package com.evdetra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evdetra.device.DeviceStandIn;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaudChangeTest
{
	/**
	 * The field is built again for each test instance, so scripts and written bytes never carry
	 * over from one test to the next.
	 */
	private final DeviceStandIn device = Licensed.device();

	private BaudChange baudChange() throws Exception
	{
		return new BaudChange(Licensed.setup(), device.getOutputStream(), device.getInputStream());
	}

	@Test
	public void resetPeripheralTo9600() throws Exception
	{
		// The reset is scripted twice more, answered 80 and then 00. The call that gets 80
		// succeeds and the one that gets 00 returns -1, which makes three resets in all with the
		// first-use one.
		device.answer("8AC804", "80").answer("8AC804", "00");
		BaudChange baudChange = baudChange();

		assertEquals(BaudChange.BC_SUCCESS, baudChange.iResetPeripheral9600());
		assertEquals(-1, baudChange.iResetPeripheral9600());
		assertTrue(Licensed.written(device).endsWith("8AC804" + "8AC804" + "8AC804"));
	}

	@Test
	public void resetLinkTo9600() throws Exception
	{
		Setup setup = Licensed.setup();
		BaudChange baudChange = new BaudChange(setup, new DeviceStandIn().getOutputStream(), new DeviceStandIn().getInputStream());

		assertEquals(BaudChange.BC_PARAM_ERROR, baudChange.iResetBT9600(null, device.getInputStream()));
		assertEquals(BaudChange.BC_SUCCESS, baudChange.iResetBT9600(device.getOutputStream(), device.getInputStream()));
		assertSame(device.getInputStream(), setup.getDeviceInput());
		assertSame(device.getOutputStream(), setup.getDeviceOutput());
	}

	@Test
	public void switchPeripheralsTo115200() throws Exception
	{
		// identity byte 03: FPS and the primary card reader
		device.answer("8AC992045F", "80").answer("8ACD9504", "8ACD950403").answer("8AC804", "80")
				.answer("8AC993045E", "80").answer("4200020A004A", "F6")
				.answer("8AC991045C", "80").answer("0261", "02E200").answer("8AC992045F", "80").answer("8AC704", "80");
		BaudChange baudChange = baudChange();

		assertEquals(BaudChange.BC_SUCCESS, baudChange.iSwitchPeripheral1152());
		String written = Licensed.written(device);
		// Under identity 03 the writes must show these scripted steps in place and no write
		// starting 8AC994 or 8AC990. The run must also end with the 8AC992045F, 8AC704 pair.
		assertTrue(written.contains("8AC993045E" + "4200020A004A"));
		assertTrue(written.contains("8AC991045C" + "026100EE0D"));
		assertFalse(written.contains("8AC994"));
		assertFalse(written.contains("8AC990"));
		assertTrue(written.endsWith("8AC992045F" + "8AC704"));
	}

	@Test
	public void switchPeripheralsWithoutIdentityFails() throws Exception
	{
		device.answer("8AC992045F", "80");

		// Only the first command is answered, so the identity query gets no reply and the switch
		// is expected to return -1.
		assertEquals(-1, baudChange().iSwitchPeripheral1152());
	}

	@Test
	public void switchPeripheralsFailsWhenTheResetCannotBeWritten() throws Exception
	{
		device.answer("8AC992045F", "80").answer("8ACD9504", "8ACD950403");
		// the link drops once the peripherals are identified
		OutputStream dropping = new FilterOutputStream(device.getOutputStream())
		{
			// Turns true once a write whose second byte is CD passes, as the 8ACD9504 identity
			// query does. Every later write(byte[]) throws, so the step after identification
			// cannot be written.
			private boolean identified;

			@Override
			public void write(byte[] b) throws IOException
			{
				if (identified)
					throw new IOException("link down");
				identified = b[1] == (byte) 0xCD;
				out.write(b);
			}
		};

		assertEquals(-1, new BaudChange(Licensed.setup(), dropping, device.getInputStream()).iSwitchPeripheral1152());
	}

	@Test
	public void switchLinkTo115200() throws Exception
	{
		device.answer("AAAAAAAAAAAAAAAA", "AAAA").answer("0105", "0100").answer("0080", "0000");
		DeviceStandIn silent = new DeviceStandIn();
		BaudChange baudChange = baudChange();

		assertEquals(BaudChange.BC_SUCCESS, baudChange.iSwitchBT1152(device.getOutputStream(), device.getInputStream()));
		assertEquals("AAAAAAAAAAAAAAAA" + "0105" + "0080", Licensed.written(device));
		assertEquals(-1, baudChange.iSwitchBT1152(silent.getOutputStream(), silent.getInputStream()));
	}
}
