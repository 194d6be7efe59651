/*
 * Checks SAM's power-up, APDU, card-status and power-down calls against a DeviceStandIn, asserting
 * the returned data or status, iGetReturnCode and the exact bytes written. Replies are queued with
 * answer("42", ...) in the order the calls run, because DeviceStandIn hands each reply to the
 * first matching write and then drops it. A failing call returns null, so its reason is read from
 * iGetReturnCode, which reflects the latest call.
 */
package com.evdetra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdetra.device.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SAMTest
{
	/**
	 * This answer is used up by its first write. The log checks show that write directly before
	 * SAM's first frame.
	 */
	private final DeviceStandIn device = Licensed.device().answer("8AC990045D", "80");

	private SAM sam(Setup setup) throws Exception
	{
		return new SAM(setup, device.getOutputStream(), device.getInputStream());
	}

	@Test
	public void powerUp() throws Exception
	{
		SAM sam = sam(Licensed.setup());
		device.answer("42", "420005003B0214503A").answer("42", "424001A2A1").answer("42", "420005");

		// The result is the four bytes 3B021450 carried inside the first reply, and the return
		// code 4 is their count.
		assertEquals("3B021450", HexString.bufferToHex(sam.bPowerUpCommand((byte) 0)));
		assertEquals(4, sam.iGetReturnCode());
		assertTrue(Licensed.written(device).endsWith("8AC990045D" + "4200011251"));
		// The second reply makes the call return null with CARD_MALFUNCTION instead of data.
		assertNull(sam.bPowerUpCommand((byte) 0));
		assertEquals(SAM.CARD_MALFUNCTION, sam.iGetReturnCode());
		// cut short before its status byte
		assertNull(sam.bPowerUpCommand((byte) 0));
		assertEquals(SAM.FAILURE, sam.iGetReturnCode());
	}

	@Test
	public void apdu() throws Exception
	{
		SAM sam = sam(Licensed.setup());
		device.answer("42", "42000700DEADBEEF9000F7").answer("42", "4200");

		assertEquals("DEADBEEF9000", HexString.bufferToHex(sam.bSendReceiveApduCmd("00B0000004")));
		// The APDU text appears unchanged in the frame, between 42000615 and a final E5.
		assertTrue(Licensed.written(device).endsWith("42000615" + "00B0000004" + "E5"));
		// ZZ is not hex, so the call returns null with PARAM_ERROR.
		assertNull(sam.bSendReceiveApduCmd("00B0ZZ"));
		assertEquals(SAM.PARAM_ERROR, sam.iGetReturnCode());
		assertNull(sam.bSendReceiveApduCmd("00B0000004"));
		assertEquals(SAM.FAILURE, sam.iGetReturnCode());

		Setup demo = Licensed.setup();
		// Only the activation flag differs, and the same APDU is refused with DEMO_VERSION.
		demo.setActivated(false);
		SAM demoSam = sam(demo);
		assertNull(demoSam.bSendReceiveApduCmd("00B0000004"));
		assertEquals(SAM.DEMO_VERSION, demoSam.iGetReturnCode());
	}

	@Test
	public void cardStatusAndPowerDown() throws Exception
	{
		SAM sam = sam(Licensed.setup());
		// Four replies serve, in order, two status queries and two power-downs. The last reply is
		// only two bytes and leaves the second power-down with FAILURE.
		device.answer("42", "420002000646").answer("42", "424002000404").answer("42", "4200010003").answer("42", "4240");

		assertEquals(SAM.INSERTED_AND_POWERED, sam.iGetCardStatus());
		assertEquals(SAM.SUCCESS, sam.iGetReturnCode());
		assertEquals(SAM.INSERTED_BUT_NOT_POWERED, sam.iGetCardStatus());
		assertEquals(SAM.SUCCESS, sam.iPowerDown());
		assertEquals(SAM.SUCCESS, sam.iGetReturnCode());
		assertEquals(SAM.FAILURE, sam.iPowerDown());
		assertTrue(Licensed.written(device).endsWith("4200011754" + "4240011714" + "4200011152" + "4240011112"));
	}

	@Test
	public void reInitializedStreamsReachSamAfterSmartCard() throws Exception
	{
		Setup setup = Licensed.setup();
		DeviceStandIn second = Licensed.device().answer("8AC993045E", "80").answer("42", "420002000646")
				.answer("8AC990045D", "80").answer("42", "420002000646");
		SAM sam = sam(setup);
		SmartCard smartCard = new SmartCard(setup, device.getOutputStream(), device.getInputStream());

		// One iReInitializeStreams call on the shared Setup moves both SmartCard and SAM to the
		// second device, though each was built on the first device's streams.
		assertEquals(Setup.SUCCESS, setup.iReInitializeStreams(second.getOutputStream(), second.getInputStream()));
		assertEquals(SmartCard.SC_INSERTED_AND_POWERED, smartCard.iSCGetCardStatus());
		assertEquals(SAM.INSERTED_AND_POWERED, sam.iGetCardStatus());

		// The first device receives nothing, and the second sees SAM's 8AC990045D write again just
		// before its status frame.
		assertEquals(0, device.written().length);
		assertTrue(Licensed.written(second).endsWith("8AC990045D" + "4200011754"));
	}
}
