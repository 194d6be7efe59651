package com.evdetra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdetra.device.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClscrTest
{
	private static final String ACK = "0000FF00FF00";

	private final DeviceStandIn device = Licensed.device().answer("8AC9980455", "80");

	private Clscr clscr() throws Exception
	{
		return new Clscr(Licensed.setup(), device.getOutputStream(), device.getInputStream());
	}

	@Test
	public void initialize() throws Exception
	{
		Clscr clscr = clscr();
		// Both replies answer the same 5555 request. The first is expected to give SUCCESS and the
		// second FAILURE.
		device.answer("5555", ACK + "0000FF02FED5151600").answer("5555", ACK + "0000FF01FF7F8100");

		assertEquals(Clscr.SUCCESS, clscr.iInitialize());
		assertEquals(Clscr.SUCCESS, clscr.iGetReturnCode());
		assertTrue(Licensed.written(device).endsWith("8AC9980455" + "55550000000000FF03FDD41401170" + "0"));
		assertEquals(Clscr.FAILURE, clscr.iInitialize());
	}

	@Test
	public void atqAndUid() throws Exception
	{
		Setup setup = Licensed.setup();
		Clscr clscr = new Clscr(setup, device.getOutputStream(), device.getInputStream());
		device.answer("0000FF05FBD460", ACK + "0000FF10F0D5610110090044000704A1B2C3D4E5801200");

		// The expected bytes begin after the reply's D5 61 and stop before its last two bytes, 12
		// and 00.
		assertEquals("0110090044000704A1B2C3D4E580", HexString.bufferToHex(clscr.bGetATQ()));
		assertEquals(Clscr.SUCCESS, clscr.iGetReturnCode());

		// the link fails in the middle of the next reply
		clscr = new Clscr(setup, device.getOutputStream(), Licensed.dropped(device, true));
		// The reply stops right after D5 and the dropped stream then throws, so bGetATQ is
		// expected to give null.
		device.answer("0000FF05FBD460", ACK + "0000FF10F0D5");
		assertNull(clscr.bGetATQ());
		assertEquals(Clscr.FAILURE, clscr.iGetReturnCode());
	}

	@Test
	public void apduAndPowerDown() throws Exception
	{
		Clscr clscr = clscr();
		device.answer("0000FF07F9D44001", ACK + "0000FF09F7D541006F10840890004F00")
				.answer("0000FF04FCD416", ACK + "0000FF03FDD517001400");

		// the reply's response code 41, its status byte 00, then the card's answer
		assertEquals("41" + "00" + "6F1084089000", HexString.bufferToHex(clscr.bSendRecvAPDU(HexString.hexToBuffer("00A40400"))));
		// Length 07 counts D4 40 01 and the four APDU bytes, and 07 + F9 = 0x100. The data
		// checksum works the same way: D4+40+01+00+A4+04+00+00 = 0x1BD, low byte BD, and 0x100 -
		// 0xBD = 0x43.
		assertTrue(Licensed.written(device).endsWith("0000FF07F9" + "D44001" + "00A40400" + "43" + "00"));
		assertNull(clscr.bSendRecvAPDU(new byte[0]));
		assertEquals(Clscr.PARAM_ERROR, clscr.iGetReturnCode());
		assertNull(clscr.bSendRecvAPDU(null));
		assertEquals(Clscr.PARAM_ERROR, clscr.iGetReturnCode());

		assertEquals(Clscr.SUCCESS, clscr.iPowerdown());
		// The same rule applies here: length 04 covers D4 16 10 00, and D4+16+10 = 0xFA gives the
		// checksum 06.
		assertTrue(Licensed.written(device).endsWith("0000FF04FCD41610000600"));
	}
}
