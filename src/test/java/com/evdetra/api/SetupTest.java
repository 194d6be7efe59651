/*
 * Tests Setup's activation, device reset, connection probe and stream re-initialization.
 * Activation runs inside a Robolectric activity with a null licence stream. The other tests use
 * DeviceStandIn logs to check the exact bytes written.
 */
package com.evdetra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.evdetra.device.DeviceStandIn;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupTest
{
	/**
	 * Activates the library from onCreate and keeps the Setup and its result for the test to read.
	 */
	public static class NoLicenceActivity extends Activity
	{
		Setup setup;
		boolean activated;

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			activate();
		}

		private void activate()
		{
			try
			{
				setup = new Setup();
				activated = setup.blActivateLibrary(this, (InputStream) null);
			}
			catch (Exception e)
			{
				// Rethrown unchecked so that a failing activation fails the activity build, and
				// with it the test.
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	public void activationWithoutLicenceRunsAsDemo() throws Exception
	{
		NoLicenceActivity activity = Robolectric.buildActivity(NoLicenceActivity.class).setup().get();

		// Without a licence, activation reports false and isLibActivated is false, yet isLibLoaded
		// and isPrinterMagEnabled are both true.
		assertFalse(activity.activated);
		assertFalse(activity.setup.isLibActivated());
		assertTrue(activity.setup.isLibLoaded());
		assertTrue(activity.setup.isPrinterMagEnabled());

		// outside onCreate the library is not even loaded
		Setup elsewhere = new Setup();
		// A second Setup given the same, already created activity gets false from both checks.
		assertFalse(elsewhere.blActivateLibrary(activity, (InputStream) null));
		assertFalse(elsewhere.isLibLoaded());
	}

	@Test
	public void resetDevice() throws Exception
	{
		Setup setup = Licensed.setup();
		DeviceStandIn device = Licensed.device();

		// With no answer queued, reset still returns SUCCESS after writing exactly 8AC992045F and
		// then 8AC804.
		assertEquals(Setup.SUCCESS, setup.iResetDevice(device.getOutputStream(), device.getInputStream()));
		assertEquals("8AC992045F" + "8AC804", Licensed.written(device));
		// A null output stream is refused with PARAM_ERROR.
		assertEquals(Setup.PARAM_ERROR, setup.iResetDevice(null, device.getInputStream()));
	}

	@Test
	public void deviceConnected() throws Exception
	{
		Setup setup = Licensed.setup();
		// Both probe writes get an 80 reply. The silent device answers nothing, and the probe then
		// reports FAILURE.
		DeviceStandIn device = new DeviceStandIn().answer("8AC993045E", "80").answer("8AC992045F", "80");
		DeviceStandIn silent = new DeviceStandIn();

		assertEquals(Setup.SUCCESS, setup.iIsDeviceConnected(device.getOutputStream(), device.getInputStream()));
		assertEquals("8AC993045E" + "8AC992045F", Licensed.written(device));
		assertEquals(Setup.FAILURE, setup.iIsDeviceConnected(silent.getOutputStream(), silent.getInputStream()));
	}

	@Test
	public void reInitializedStreamsReachPeripherals() throws Exception
	{
		Setup setup = Licensed.setup();
		DeviceStandIn before = Licensed.device();
		DeviceStandIn after = Licensed.device();
		MagCard magCard = new MagCard(setup, before.getOutputStream(), before.getInputStream());

		assertEquals(Setup.SUCCESS, setup.iReInitializeStreams(after.getOutputStream(), after.getInputStream()));
		// After the re-initialization and a plain iGetReturnCode call, only the new device has
		// been written to.
		magCard.iGetReturnCode();

		assertEquals(0, before.written().length);
		assertEquals("8AC992045F" + "8AC992045F" + "8AC804", Licensed.written(after));
	}
}
