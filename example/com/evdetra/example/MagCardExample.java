package com.evdetra.example;

import android.app.Activity;
import android.os.Bundle;

import com.evdetra.api.MagCard;
import com.evdetra.api.Setup;
import com.evdetra.device.DeviceStandIn;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * How an app uses the SDK: activate it in onCreate, then read a card swipe on the streams of its
 * Bluetooth link. Here the link is the device stand-in, scripted as the device would answer.
 * Run it with: mvn -B test -Dtest=MagCardExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class MagCardExample
{
	public static class ExampleActivity extends Activity
	{
		Setup setup;

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			activateSdk();
		}

		private void activateSdk()
		{
			try
			{
				setup = new Setup();
				// This example has no licence file: the SDK runs as its demo version.
				boolean activated = setup.blActivateLibrary(this, (InputStream) null);
				System.out.println("blActivateLibrary: " + activated + ", isLibActivated: " + setup.isLibActivated());
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	public void readSwipe() throws Exception
	{
		Setup setup = Robolectric.buildActivity(ExampleActivity.class).setup().get().setup;

		DeviceStandIn device = new DeviceStandIn();
		// the reset the SDK sends on first use, and a swipe with tracks 1, 2 and 3 shortly after
		device.answer("8A C8 04", "80");
		device.sendLater("8AD0B5B7CB3BD976769DB3D99DD9CE3BD976769D68776157D0D616BD8D4373599DB9C00479"
				+ "8AD18979CE3BD976769DB3D99DD9CE3BD976768573599DB9C004DD"
				+ "8AD389F9CE3BB9665E9572198FD8CF0304B6", 1000);

		MagCard magCard = new MagCard(setup, device.getOutputStream(), device.getInputStream());
		magCard.vReadMagCardData(10000);

		System.out.println("vReadMagCardData, iGetReturnCode: " + magCard.iGetReturnCode());
		System.out.println("sGetTrack1Data: " + magCard.sGetTrack1Data() + ", iGetReturnCode: " + magCard.iGetReturnCode());
		System.out.println("sGetTrack2Data: " + magCard.sGetTrack2Data() + ", iGetReturnCode: " + magCard.iGetReturnCode());
		System.out.println("sGetTrack3Data: " + magCard.sGetTrack3Data() + ", iGetReturnCode: " + magCard.iGetReturnCode());
	}
}
