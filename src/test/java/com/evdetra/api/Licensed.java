package com.evdetra.api;

import com.evdetra.device.DeviceStandIn;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * Shared test set-up: tests begin behind the licence check, so a Setup is put into the state a
 * full licence with every peripheral gives; the device stand-in answers the first-use reset.
 */
final class Licensed
{
	static Setup setup() throws Exception
	{
		Setup setup = new Setup();
		setup.setLibLoaded(true);
		setup.setActivated(true);
		setup.setLicenseType(Setup.LicenseType.FULL_VERSION);
		setup.setDeviceVerified(true);
		setup.currentMode = Setup.DeviceMode.PRINTER_MAG_MODE;
		for (String peripheral : new String[] { "printerMagEnabled", "fpsEnabled", "primarySmartcardEnabled",
				"secondarySmartcardEnabled", "serialPort1Enabled", "serialPort2Enabled", "samEnabled", "contactlessEnabled" })
		{
			Field enabled = Setup.class.getDeclaredField(peripheral);
			enabled.setAccessible(true);
			enabled.setBoolean(setup, true);
		}
		return setup;
	}

	static DeviceStandIn device()
	{
		return new DeviceStandIn().answer("8A C8 04", "80");
	}

	static String written(DeviceStandIn device)
	{
		return HexString.bufferToHex(device.written());
	}

	/** The device's input once the link is down: after the bytes already there, read() ends the stream or throws. */
	static InputStream dropped(DeviceStandIn device, boolean throwing)
	{
		return new FilterInputStream(device.getInputStream())
		{
			@Override
			public int read() throws IOException
			{
				if (available() > 0)
					return super.read();
				if (throwing)
					throw new IOException("link down");
				return -1;
			}
		};
	}

	/** Whether a thread of the named class still runs after a second given for it to end. */
	static boolean stillRunning(String threadClass) throws InterruptedException
	{
		for (int i = 0; i < 50; i++)
		{
			if (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().equals(threadClass)))
				return false;
			Thread.sleep(20);
		}
		return true;
	}
}
