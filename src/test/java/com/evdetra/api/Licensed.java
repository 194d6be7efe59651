package com.evdetra.api;

import com.evdetra.device.DeviceStandIn;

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
}
