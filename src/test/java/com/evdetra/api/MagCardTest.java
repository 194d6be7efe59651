package com.evdetra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evdetra.device.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MagCardTest
{
	private static final String TRACK1 = "%B4111111111111111^DOE/JOHN^2512?";
	private static final String TRACK2 = ";4111111111111111=2512?";
	private static final String TRACK3 = ";011234567890?";

	/** A track frame as the device sends it: start, marker, encoded data, 04, LRC. */
	static String frame(int marker, String text, int lrcError)
	{
		StringBuilder hex = new StringBuilder(String.format("8A%02X", marker));
		// The LRC starts from the marker XOR the closing 04 and then takes in every encoded byte.
		// A non-zero lrcError flips bits of it, so the frame fails its check.
		int lrc = marker ^ 4 ^ lrcError;
		for (int i = 0; i < text.length(); i++)
		{
			// Each character is inverted, then rotated left within its byte by the low three bits
			// of the key character at its position. The ten-character key repeats along the text.
			int inverted = ~text.charAt(i) & 0xFF;
			int rotation = "IMPRESSIVE".charAt(i % 10) & 7;
			int encoded = ((inverted << rotation) | (inverted >> (8 - rotation))) & 0xFF;
			lrc ^= encoded;
			hex.append(String.format("%02X", encoded));
		}
		return hex.append(String.format("04%02X", lrc)).toString();
	}

	private final DeviceStandIn device = Licensed.device();

	private MagCard magCard(Setup setup) throws Exception
	{
		return new MagCard(setup, device.getOutputStream(), device.getInputStream());
	}

	@Test
	public void swipeGivesThreeTracks() throws Exception
	{
		MagCard magCard = magCard(Licensed.setup());
		// Markers D0, D1 and D3 carry tracks 1, 2 and 3. The frames come 1200 ms after scheduling,
		// inside the 5000 ms wait.
		device.sendLater(frame(0xD0, TRACK1, 0) + frame(0xD1, TRACK2, 0) + frame(0xD3, TRACK3, 0), 1200);

		magCard.vReadMagCardData(5000);

		assertEquals(MagCard.MAG_SUCCESS, magCard.iGetReturnCode());
		assertEquals(TRACK1, magCard.sGetTrack1Data());
		assertEquals(TRACK2, magCard.sGetTrack2Data());
		assertEquals(TRACK3, magCard.sGetTrack3Data());
	}

	@Test
	public void badSwipes() throws Exception
	{
		MagCard magCard = magCard(Licensed.setup());

		// Track 2 gets a wrong LRC and track 3 no data. Each is expected to read as null with its
		// own read error, while track 1 still reads.
		device.sendLater(frame(0xD0, TRACK1, 0) + frame(0xD1, TRACK2, 1) + frame(0xD3, "", 0), 1200);
		magCard.vReadMagCardData(5000);
		assertEquals(TRACK1, magCard.sGetTrack1Data());
		assertNull(magCard.sGetTrack2Data());
		assertEquals(MagCard.MAG_TRACK2_READERROR, magCard.iGetReturnCode());
		assertNull(magCard.sGetTrack3Data());
		assertEquals(MagCard.MAG_TRACK3_READERROR, magCard.iGetReturnCode());

		// A single frame with marker D2 is expected to give MAG_NO_DATA.
		device.sendLater(frame(0xD2, "E", 0), 1200);
		magCard.vReadMagCardData(5000);
		assertEquals(MagCard.MAG_NO_DATA, magCard.iGetReturnCode());
	}

	@Test(timeout = 30000)
	public void linkDropsBeforeOrInsideAFrame() throws Exception
	{
		MagCard magCard = new MagCard(Licensed.setup(), device.getOutputStream(), Licensed.dropped(device, false));

		// Two cases must both end in MAG_FAIL: bytes that start no frame followed by a closed
		// stream, and a frame cut after ten bytes.
		device.sendLater("0102", 1200);
		magCard.vReadMagCardData(5000);
		assertEquals(MagCard.MAG_FAIL, magCard.iGetReturnCode());

		device.sendLater(frame(0xD0, TRACK1, 0).substring(0, 20), 1200);
		magCard.vReadMagCardData(5000);
		assertEquals(MagCard.MAG_FAIL, magCard.iGetReturnCode());
	}

	@Test
	public void noSwipeOrNoTimeout() throws Exception
	{
		MagCard magCard = magCard(Licensed.setup());

		// With nothing sent, a 500 ms wait is expected to time out, and a timeout of 0 is rejected
		// as a parameter error.
		magCard.vReadMagCardData(500);
		assertEquals(MagCard.MAG_TIME_OUT, magCard.iGetReturnCode());

		magCard.vReadMagCardData(0);
		assertEquals(MagCard.MAG_PARAM_ERROR, magCard.iGetReturnCode());
	}

	@Test
	public void demoVersionGivesNoTracks() throws Exception
	{
		Setup setup = Licensed.setup();
		setup.setActivated(false);
		MagCard magCard = magCard(setup);

		// Without activation the getter is expected to give null and set MAG_DEMO_VERSION.
		assertNull(magCard.sGetTrack1Data());
		assertEquals(MagCard.MAG_DEMO_VERSION, magCard.iGetReturnCode());
	}
}
