/*
 * Drives a serially connected peripheral device: it decrypts a license to decide which peripherals
 * may be used, then switches the device between those peripherals by writing short mode commands
 * and checking the reply. An application must call blActivateLibrary first, from an onCreate
 * method. Until that gets past its onCreate check, the public reset, reinitialize and
 * connection-check methods return ILLEGAL_LIBRARY; while only a demo license is in force they
 * return DEMO_VERSION. A typical exchange drains stale input with a short-lived thread, writes a
 * command, then busy-waits on a shared static timeout flag or on available input before reading.
 * The current mode, the peripheral enable flags and the stream-changed flags are instance state
 * that these exchanges update.
 */
package com.evdetra.api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Setup
{
	private static final String demoMessage = "The Prowess SDK library being used by this Application is a demo version only.\nRights reserved by Northwind Labs Inc.";
	private static final String productName = "Prowess SDK";
	private static final String demoLicenseMessage = "This License is a Demo Version of Prowess SDK\nPartially Activated";
	private static final String fullVersionMessage = "This is a Full Version of Prowess SDK";
	private static final String illegalVersionMessage = "This is an Illegal Version of Prowess SDK and is Inactivated";
	/**
	 * Used in SDK and TAG, and shown as the title of the support dialog after activation.
	 */
	private static final String versionNumber = "1.1.9";

	/**
	 * TAG appends the simple class name straight after the version, with no separator.
	 */
	final static String SDK = productName + " " + versionNumber;
	final static String TAG = SDK + Setup.class.getSimpleName();

	/**
	 * Static and volatile, so one switch gates the debug logging of every instance and of the
	 * timer and drainer threads. A few error and info lines log whether it is set or not.
	 */
	static volatile boolean help = false;

	/**
	 * libLoaded is set by every activation outcome that gets past the onCreate check. The public
	 * methods test libLoaded first, then activated.
	 */
	private boolean libLoaded = false;
	/**
	 * Becomes true only for a full-kind license, so DEMO_VERSION is what a demo license gets from
	 * the public methods.
	 */
	private boolean activated = false;

	/**
	 * Set only by activatePeripherals, one per bit of the peripheral byte; changeMode refuses a
	 * mode whose flag is false with notAvailableCode. The flags are cleared only when
	 * activatePeripherals throws.
	 */
	private boolean printerMagEnabled = false;
	private boolean fpsEnabled = false;
	private boolean primarySmartcardEnabled = false;
	private boolean secondarySmartcardEnabled = false;
	private boolean serialPort1Enabled = false;
	private boolean serialPort2Enabled = false;
	private boolean samEnabled = false;
	private boolean contactlessEnabled = false;
	private boolean gpsEnabled = false;

	/**
	 * Mode codes 1 to 8 equal the ordinals of the matching DeviceMode constants, which is what
	 * lets changeMode log DeviceMode.values()[iMode]; keep the two lists in step.
	 */
	final static int printerMagCode = 0x01;
	final static int fpsCode = 0x02;
	final static int primarySmartcardCode = 0x03;
	final static int secondarySmartcardCode = 0x04;
	final static int serialPort1Code = 0x05;
	final static int serialPort2Code = 0x06;
	final static int clscrCode = 0x07;
	final static int samCode = 0x08;
	/**
	 * As an int this is -25; getModeIndex returns it for INVALID_MODE, the state before any mode
	 * is recorded.
	 */
	final static int invalidCode = 0xFFFFFFE7;

	/**
	 * Result codes of the public methods: SUCCESS is the only positive value, and each failure
	 * kind has its own negative value.
	 */
	public static final int SUCCESS = 10;
	public static final int FAILURE = -1;
	public static final int PARAM_ERROR = -3;
	public static final int ILLEGAL_LIBRARY = -50;
	public static final int DEMO_VERSION = -51;
	/**
	 * As an int this is -52, returned when the target peripheral is not licensed or, from
	 * verifyDevice, when the switch to printer/magnetic mode does not succeed.
	 */
	final static int notAvailableCode = 0xFFFFFFCC;

	//Mode Selection
	DeviceMode currentMode = DeviceMode.INVALID_MODE;
	private boolean primaryPcbReset = false;
	private boolean secondaryPcbReset = false;
	/**
	 * changeMode sets one of these and clears the other on a successful smartcard switch.
	 */
	boolean primarySmartcardSelected = false;
	boolean secondarySmartcardSelected = false;
	// ////////////////////////////////////////////////////////////
	// //Junk Flush OUT
	// /////////////////////////////////////////////////////////////
	private Timer junkTimer;
	private TimerTask junkTimerTask;
	/**
	 * Each flush lets the drainer run for this long (300 ms) before the timer task stops it.
	 */
	private long junkTimeoutMs = 300;
	/**
	 * Volatile because the timer thread writes it while flushJunkData and the drainer thread read
	 * it; it is how the drainer normally learns to stop.
	 */
	private volatile boolean junkStopped = false;
	/**
	 * The stream being drained. The drainer locks on it for each step, so code that reads the same
	 * stream under synchronized(stream) cannot run in the middle of a drain step.
	 */
	InputStream junkInput;
	private JunkDrainer junkThread;
	
	/**
	 * Once true, resetDevice returns at once. resetDeviceMode sets it without checking it.
	 */
	private volatile boolean deviceReset = false;

	/**
	 * Same bytes as the primary smartcard command in changeMode; checkDeviceConnected sends it
	 * only to see whether any reply comes back.
	 */
	private static final byte[] scrModeCommand = { (byte) 0x8A, (byte) 0xC9, (byte) 0x93, (byte) 0x04, (byte) 0x5E };
	/**
	 * Same bytes as the printer/magnetic command in changeMode; the reset and reinitialize paths
	 * use it to return the device to that mode.
	 */
	private static final byte[] printerModeCommand = { (byte) 0x8A, (byte) 0xC9, (byte) 0x92, (byte) 0x04, (byte) 0x5F };
	
	private static final byte[] resetCommand = { (byte) 0x8A, (byte) 0xC8, (byte) 0x04 };
	
	/**
	 * Static, like responseTimedOut, so all instances share one response timer and one timeout
	 * flag. Each exchange clears the flag before it starts waiting.
	 */
	private static Timer responseTimer;
	private TimerTask responseTimerTask;
	private long responseTimeoutMs = 3 * 1000;
	/**
	 * Only the timeout task sets it; the wait loops in changeMode and sendCommand poll it.
	 */
	private static volatile boolean responseTimedOut = false;

	/**
	 * While true, verifyDevice returns SUCCESS without talking to the device. Activation sets it
	 * true for demo and full licenses and false for a device-list license.
	 */
	private volatile boolean deviceVerified = false;
	private InputStream verifyInput = null;
	private static String cachedString = "";

	LicenseType licenseType = LicenseType.DEMO_MODE;

	/**
	 * The license stream starts with this many IV bytes, one AES block, as IvParameterSpec needs
	 * for CFB8.
	 */
	private static final int ivLength = 16;

	/**
	 * Set only when activation reaches its end with a demo or full license; later calls to
	 * blActivateLibrary then return true without reading the license again.
	 */
	private volatile boolean activationDone = false;

	/**
	 * Stored on every activation call, including one that returns early because activation already
	 * happened.
	 */
	Context context;

	int pendingCount;

	/**
	 * Decrypted license lines, empty until activation fills them. verifyDevice compares the device
	 * identifier against every entry, so the header lines take part in the match as well.
	 */
	String[] verifiedDevices = {};

	// ////////////////////////////////////////////////////////////
	// //Hardcoded Key
	// /////////////////////////////////////////////////////////////

	 private static String licenseKey = "YOUR_LICENSE_KEY";
	
	/**
	 * The last streams handed to resetDeviceMode, reinitializeStreams or checkDeviceConnected.
	 */
	InputStream deviceInput = null;
	OutputStream deviceOutput = null;

	boolean smartcardPcbReset = false;
	boolean smartcardPcbToggle = false;
	boolean samPcbReset = false;
	boolean samPcbToggle = false;
	boolean streamsReinitialized = false;

	/**
	 * One flag per peripheral. setStreamsReinitialized(true) raises them all, and each can be
	 * cleared on its own through its setter.
	 */
	boolean fpsStreamsChanged = false;
	boolean smartcardStreamsChanged = false;
	boolean featureEight = false;
	boolean magCardStreamsChanged = false;
	boolean serialPort1StreamsChanged = false;
	boolean serialPort2StreamsChanged = false;
	boolean baudChangeStreamsChanged = false;
	boolean samStreamsChanged = false;
	boolean clscrStreamsChanged = false;

	boolean isLibLoaded()
	{
		return libLoaded;
	}

	void setLibLoaded(boolean libLoaded)
	{
		this.libLoaded = libLoaded;
	}

	boolean isActivated()
	{
		return activated;
	}

	void setActivated(boolean activated)
	{
		this.activated = activated;
	}

	/**
	 * Public view of activated: true only after a full-kind license was accepted.
	 */
	public boolean isLibActivated()
	{
		return isActivated();
	}

	boolean isPrinterMagEnabled()
	{
		return printerMagEnabled;
	}

	boolean isFpsEnabled()
	{
		return fpsEnabled;
	}

	boolean isPrimarySmartcardEnabled()
	{
		return primarySmartcardEnabled;
	}

	boolean isSecondarySmartcardEnabled()
	{
		return secondarySmartcardEnabled;
	}

	boolean isSerialPort1Enabled()
	{
		return serialPort1Enabled;
	}

	boolean isSerialPort2Enabled()
	{
		return serialPort2Enabled;
	}

	boolean isSamEnabled()
	{
		return samEnabled;
	}

	boolean isContactlessEnabled()
	{
		return contactlessEnabled;
	}

	boolean isGpsEnabled()
	{
		return gpsEnabled;
	}

	boolean isPrimaryPcbReset()
	{
		return primaryPcbReset;
	}

	void setPrimaryPcbReset(boolean primaryPcbReset)
	{
		this.primaryPcbReset = primaryPcbReset;
	}

	boolean isSecondaryPcbReset()
	{
		return secondaryPcbReset;
	}

	void setSecondaryPcbReset(boolean secondaryPcbReset)
	{
		this.secondaryPcbReset = secondaryPcbReset;
	}

	boolean isPrimarySmartcardSelected()
	{
		return primarySmartcardSelected;
	}

	void setPrimarySmartcardSelected(boolean primarySmartcardSelected)
	{
		this.primarySmartcardSelected = primarySmartcardSelected;
	}

	boolean isSecondarySmartcardSelected()
	{
		return secondarySmartcardSelected;
	}

	void setSecondarySmartcardSelected(boolean secondarySmartcardSelected)
	{
		this.secondarySmartcardSelected = secondarySmartcardSelected;
	}

	// ////////////////////////////////////////////////////////////
	// //Creates the Library Object
	// /////////////////////////////////////////////////////////////

	public Setup() throws Exception
	{
		// No device I/O happens here. libLoaded starts false, so the object is of no use until
		// blActivateLibrary runs.
		deviceReset = false;
		activationDone = false;

		if (activationDone)
			throw new Exception();

	}

	// ////////////////////////////////////////////////////////////
	// //Junk Flush OUT
	// /////////////////////////////////////////////////////////////

	private TimerTask createJunkTimeoutTask()
	{
		// Runs on the junk timer's thread after junkTimeoutMs. It interrupts the drainer and
		// raises junkStopped, which ends both the drainer loop and the polling in flushJunkData.
		TimerTask timerTask = new TimerTask()
		{
			public void run()
			{

				junkThread.setUncaughtExceptionHandler(null);
				junkThread.interrupt();
				// Because junkThread is nulled here, the later stopJunkThread calls skip their own
				// interrupt.
				junkThread = null;
				junkStopped = true;
			}
		};

		return timerTask;
	}

	private void startJunkThread()
	{
		try
		{
			// The drainer starts before the timer is scheduled, so the 300 ms window opens with
			// the thread already running.
			junkThread = new JunkDrainer();
			junkThread.start();

			junkTimer = new Timer();
			junkTimerTask = createJunkTimeoutTask();
			junkTimer.schedule(junkTimerTask, junkTimeoutMs);

		}
		catch (Exception e)
		{
		}
	}

	private void stopJunkThread()
	{
		try
		{
			// The timer task may already have nulled junkThread, so the check guards the
			// interrupt. Cancelling the timer also discards a task that has not fired yet.
			if (junkThread != null)
				junkThread.interrupt();
			junkThread = null;

			junkTimer.cancel();
			junkTimerTask = null;
			junkTimer = null;

			junkThread = null;
			junkStopped = true;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Blocks the caller while a separate thread reads and discards whatever bytes arrive on iJunk,
	 * so stale bytes are not taken as the answer to the next command. The caller polls junkStopped
	 * every 25 ms and the timer sets it after 300 ms, so a flush lasts about 300 to 325 ms, plus
	 * the final 10 ms pause.
	 */
	private void flushJunkData(InputStream iJunk)
	{
		try
		{
			junkInput = iJunk;
			if (help)	Log.i(TAG, "FlushJunkData");
			// Cleared before the thread starts; a value left true by the previous flush would end
			// both the drainer and this wait at once.
			junkStopped = false;
			startJunkThread();
			do
			{
				SystemClock.sleep(25);
			}
			while (!junkStopped);
			stopJunkThread();
			stopJunkThread();
			SystemClock.sleep(10);

			if (help)	Log.i(TAG, "Junk Over ......!");

		}
		catch (Exception e)
		{

			e.printStackTrace();
		}
	}

	/**
	 * Maps currentMode back to its mode code; INVALID_MODE has no case and yields invalidCode.
	 * verifyDevice uses the result to decide whether a switch to printer/magnetic mode is needed
	 * first.
	 */
	int getModeIndex()
	{
		int iIndex = invalidCode;

		switch (currentMode)
		{
		case PRINTER_MAG_MODE:
			iIndex = printerMagCode;
			break;

		case FPS_MODE:
			iIndex = fpsCode;
			break;

		case PRIMARY_SMARTCARD_MODE:
			iIndex = primarySmartcardCode;
			break;

		case SECONDARY_SMARTCARD_MODE:
			iIndex = secondarySmartcardCode;
			break;

		case SERIAL_PORT_1_MODE:
			iIndex = serialPort1Code;
			break;

		case SERIAL_PORT_2_MODE:
			iIndex = serialPort2Code;
			break;

		case CLSCR_MODE:
			iIndex = clscrCode;
			break;

		case SAM_MODE:
			iIndex = samCode;
			break;
		}

		return iIndex;
	}

	/**
	 * Switches the device to the mode given by the code iMode, and records it in currentMode only
	 * once the device acknowledges. Returns SUCCESS at once if already in that mode,
	 * notAvailableCode if the license did not enable the peripheral, and FAILURE for an unknown
	 * code, a timeout (except printer/magnetic) or a negative acknowledgement. Synchronized on
	 * this, so two switches on one instance cannot interleave their writes and reads.
	 */
	synchronized int changeMode(int iMode, OutputStream iOutputStream, InputStream iInputStream)
	{
		// All eight commands are five bytes long and differ only in the third and fifth bytes.
		byte[] lCommand_PrinterMag = { (byte) 0x8A, (byte) 0xC9, (byte) 0x92, (byte) 0x04, (byte) 0x5F };
		byte[] lCommand_Fps = { (byte) 0x8A, (byte) 0xC9, (byte) 0x91, (byte) 0x04, (byte) 0x5C };
		byte[] lCommand_PrimarySmartcard = { (byte) 0x8A, (byte) 0xC9, (byte) 0x93, (byte) 0x04, (byte) 0x5E };
		byte[] lCommand_SecondarySmartcard = { (byte) 0x8A, (byte) 0xC9, (byte) 0x94, (byte) 0x04, (byte) 0x59 };
		byte[] lCommand_SerialPort1 = { (byte) 0x8A, (byte) 0xC9, (byte) 0x96, (byte) 0x04, (byte) 0x5B };
		byte[] lCommand_SerialPort2 = { (byte) 0x8A, (byte) 0xC9, (byte) 0x99, (byte) 0x04, (byte) 0x54 };
		byte[] lCommand_Sam = { (byte) 0x8A, (byte) 0xC9, (byte) 0x90, (byte) 0x04, (byte) 0x5D };
		byte[] lCommand_Clscr = { (byte) 0x8A, (byte) 0xC9, (byte) 0x98, (byte) 0x04, (byte) 0x55 };

		byte[] lCommandTemp = {};

		if (help)		Log.d(TAG, "iModeChange From " + currentMode.name());
		// Works because mode codes equal DeviceMode ordinals; for example, iMode 7 logs
		// CLSCR_MODE.
		if (help)		Log.d(TAG, "iModeChange to " + DeviceMode.values()[iMode]);

		// The drain runs before any case is checked, so even a call that finds the device already
		// in the requested mode takes about 300 ms.
		flushJunkData(iInputStream);

		switch (iMode)
		{

		// Unlike the other cases, the license check comes before the already-in-mode check here.
		// An unlicensed printer/magnetic peripheral therefore gets notAvailableCode even when
		// currentMode already says PRINTER_MAG_MODE.
		case printerMagCode:
			// check for printer and magnetic card reader is activated or not
			if (!isPrinterMagEnabled())
			{
				return notAvailableCode;
			}

			if (currentMode != DeviceMode.PRINTER_MAG_MODE)
			{
				lCommandTemp = lCommand_PrinterMag;
			}
			else
			{
				return SUCCESS;
			}

			break;

		// Each remaining case returns SUCCESS when already in that mode, then refuses an
		// unlicensed peripheral, and only then picks its command bytes.
		case fpsCode:
			if (currentMode != DeviceMode.FPS_MODE)
			{
			}
			else
			{
				return SUCCESS;
			}

			if (!isFpsEnabled())
			{
				return notAvailableCode;
			}
			else
			{
				lCommandTemp = lCommand_Fps;
			}

			break;

		case primarySmartcardCode:

			if (currentMode != DeviceMode.PRIMARY_SMARTCARD_MODE)
			{
			}
			else
			{
				return SUCCESS;
			}

			if (!isPrimarySmartcardEnabled())
			{
				return notAvailableCode;
			}
			else
			{
				lCommandTemp = lCommand_PrimarySmartcard;
			}

			break;

		case secondarySmartcardCode:

			if (currentMode != DeviceMode.SECONDARY_SMARTCARD_MODE)
			{
			}
			else
			{
				return SUCCESS;
			}

			if (!isSecondarySmartcardEnabled())
			{
				return notAvailableCode;
			}
			else
			{
				lCommandTemp = lCommand_SecondarySmartcard;
			}

			break;

		case serialPort1Code:
			if (currentMode != DeviceMode.SERIAL_PORT_1_MODE)
			{
			}
			else
			{
				return SUCCESS;
			}

			if (!isSerialPort1Enabled())
			{
				return notAvailableCode;
			}
			else
			{
				lCommandTemp = lCommand_SerialPort1;
			}

			break;

		case serialPort2Code:
			if (currentMode != DeviceMode.SERIAL_PORT_2_MODE)
			{
			}
			else
			{
				return SUCCESS;
			}

			if (!isSerialPort2Enabled())
			{
				return notAvailableCode;
			}
			else
			{
				lCommandTemp = lCommand_SerialPort2;
			}

			break;

		case clscrCode:

			if (currentMode != DeviceMode.CLSCR_MODE)
			{
			}
			else
			{
				return SUCCESS;
			}

			if (!isContactlessEnabled())
			{
				return notAvailableCode;
			}
			else
			{
				lCommandTemp = lCommand_Clscr;
			}

			break;

		case samCode:

			if (currentMode != DeviceMode.SAM_MODE)
			{

			}
			else
			{
				return SUCCESS;
			}

			if (!isSamEnabled())
			{
				return notAvailableCode;
			}
			else
			{
				lCommandTemp = lCommand_Sam;
			}

			break;

		// Codes outside 1 to 8, including invalidCode, end here.
		default:

			return FAILURE;
		}

		try
		{
			int length = 0;
			byte[] response = new byte[8 * 1024];

			// Cleared first, so that a timeout left over from an earlier exchange does not end
			// this wait at once.
			responseTimedOut = false;

			// Flushing pending output and pausing 20 ms keeps earlier bytes from running into the
			// mode command.
			iOutputStream.flush();

			SystemClock.sleep(20);

			if (help)			Log.d(TAG, "Mode change  command: " + HexString.bufferToHex(lCommandTemp));
			iOutputStream.write(lCommandTemp);

			// Holding the input stream's lock keeps other code that synchronizes on this stream
			// from taking the reply.
			synchronized (iInputStream)
			{
				// fpsCode gets 2.5 s to settle and every other mode 200 ms before the 3 s reply
				// window opens.
				if (iMode == fpsCode)
				{
					SystemClock.sleep(2500);
				}
				else
				{
					SystemClock.sleep(200);
				}

				// The longest wait for a reply is the settle time plus 3 s; for example, 2.5 s + 3
				// s = 5.5 s for fpsCode.
				startResponseTimer(3 * 1000);

				// Spins without sleeping until the timer task raises responseTimedOut or at least
				// one byte is available.
				for (;;)
				{
					if (responseTimedOut)
					{
						cancelResponseTimer();
						if (help)			Log.d(TAG, "Mode Change No Response ");
						// A device that stays silent is still treated as being in printer/magnetic
						// mode, so that switch reports SUCCESS on timeout while every other mode
						// reports FAILURE.
						if(iMode == printerMagCode)
						{
							currentMode = DeviceMode.PRINTER_MAG_MODE;

							if(help)				Log.d(TAG, "check current mode command: " + iMode + " " + currentMode);
							return SUCCESS;
						}
						return FAILURE;
					}

					if (iInputStream.available() > 0)
					{

						break;
					}
				}

				cancelResponseTimer();

				// One read takes whatever is buffered, up to 8 KB, and the acknowledgement is
				// judged on these bytes alone.
				if ((length = iInputStream.read(response)) > 0)
				{
					if (help)			Log.d(TAG, "Mode change resp: " + HexString.bufferToHex(response, 0, length));
				}
				boolean bIsSuccess = false;
				// Serial port modes acknowledge in the first byte, the others in the last one
				if ((iMode != serialPort1Code) && (iMode != serialPort2Code))
				{
					// Success needs exactly 0x80 in the judged byte; a reply that has 0x80 only
					// elsewhere counts as a failure.
					if (response[length - 1] == (byte) 0x80)
					{
						bIsSuccess = true;
					}
				}
				else
				{

					if (response[0] == (byte) 0x80)
					{
						bIsSuccess = true;
					}

				}

				if (bIsSuccess)
				{

					if (iMode == printerMagCode)
					{
						currentMode = DeviceMode.PRINTER_MAG_MODE;

						if(help)			Log.d(TAG, "check current mode command: " + iMode + " " + currentMode);
					}
					else if (iMode == fpsCode)
					{
						currentMode = DeviceMode.FPS_MODE;

						if(help)		Log.d(TAG, "check current mode command: " + iMode + " " + currentMode);
					}
					else if (iMode == primarySmartcardCode)
					{
						// Selecting one smartcard clears the other's selected flag.
						currentMode = DeviceMode.PRIMARY_SMARTCARD_MODE;
						primarySmartcardSelected = true;
						secondarySmartcardSelected = false;

						if(help)		Log.d(TAG, "check current mode command: " + iMode + " " + currentMode);
					}
					else if (iMode == secondarySmartcardCode)
					{
						currentMode = DeviceMode.SECONDARY_SMARTCARD_MODE;
						primarySmartcardSelected = false;
						secondarySmartcardSelected = true;

						if(help)			Log.d(TAG, "check current mode command: " + iMode + " " + currentMode);
					}
					else if (iMode == serialPort1Code)
					{
						currentMode = DeviceMode.SERIAL_PORT_1_MODE;

						if(help)			Log.d(TAG, "check current mode command: " + iMode + " " + currentMode);
					}
					else if (iMode == serialPort2Code)
					{
						currentMode = DeviceMode.SERIAL_PORT_2_MODE;

						if(help)			Log.d(TAG, "check current mode command: " + iMode + " " + currentMode);
					}
					else if (iMode == clscrCode)
					{
						currentMode = DeviceMode.CLSCR_MODE;

						if(help)			Log.d(TAG, "check current mode command: " + 8 + " " + currentMode);
					}
					else if (iMode == samCode)
					{
						currentMode = DeviceMode.SAM_MODE;

						if(help)			Log.d(TAG, "check current mode command: " + 7 + " " + currentMode);
					}
				}
				else
				{
					if (help)			Log.e(TAG, "Mode change Fail");
					return FAILURE;
				}
			}

		}
		catch (IOException e)
		{

			// An I/O error on write, available or read leaves currentMode unchanged and reports
			// FAILURE.
			e.printStackTrace();
			if (help)			Log.e(TAG, "Mode change Exception is Generated.....!");
			return FAILURE;
		}

		return SUCCESS;
	}

	boolean isDeviceReset()
	{
		return deviceReset;
	}

	void setDeviceReset(boolean deviceReset)
	{
		this.deviceReset = deviceReset;
	}

	/**
	 * Sends the printer/magnetic command and then the reset command. It acts once per deviceReset
	 * cycle: a second call does nothing until setDeviceReset(false). The printer-mode reply is not
	 * read, and the reset reply is read but only logged. The 500 ms and 1500 ms pauses give the
	 * device time to act, and currentMode becomes PRINTER_MAG_MODE whether or not either command
	 * was answered.
	 */
	void resetDevice(OutputStream iOutputStream, InputStream iInputStream)
	{
		if (isDeviceReset()) return;
		
		if (help)		Log.d(TAG, "Resetting");

		byte[] lResp = sendCommand(printerModeCommand, iOutputStream, iInputStream, false);
		
		if (lResp != null)
			if (help)			Log.d(TAG, "Printer Mode: " + HexString.bufferToHex(lResp));

		SystemClock.sleep(500);

		byte[] lEscResp = sendCommand(resetCommand, iOutputStream, iInputStream, true);

		if (lEscResp != null)
			if (help)			Log.d(TAG, "Reset Deivce : " + HexString.bufferToHex(lEscResp));

		SystemClock.sleep(1500);
		
		setDeviceReset(true);
		
		if (help)		Log.d(TAG, "Device is Reset");
		
		currentMode = DeviceMode.PRINTER_MAG_MODE;
	}

	/**
	 * Public entry that needs a loaded library and a full license. It resets through
	 * resetDeviceMode, which, unlike resetDevice, does not look at deviceReset first.
	 */
	public int iResetDevice(OutputStream outSt, InputStream inSt)
	{
		if (help)		Log.d(TAG, "iResetDevice");
		if (!isLibLoaded())			return ILLEGAL_LIBRARY;
		if (!isActivated())			return DEMO_VERSION;
		return resetDeviceMode(outSt, inSt);
	}
   
	/**
	 * Adopts the given streams as the device streams and raises every streams-changed flag before
	 * resetting. Returns PARAM_ERROR for a null stream. A command that gets no answer does not
	 * change the SUCCESS result; only an exception gives FAILURE.
	 */
	private int resetDeviceMode(OutputStream iOutputStream, InputStream iInputStream)
	{
		try
		{
			try
			{
				if ((null == iOutputStream) || (null == iInputStream))
				{
					return PARAM_ERROR;
				}
			}
			catch (Exception iExp)
			{
				return PARAM_ERROR;
			}

			setDeviceInput(iInputStream);
			setDeviceOutput(iOutputStream);
			setStreamsReinitialized(true);

			// Stale bytes are drained first, so the reply read after the reset command belongs to
			// that command.
			flushJunkData(iInputStream);

			byte[] lResp = sendCommand(printerModeCommand, iOutputStream, iInputStream, false);
			
			if (lResp != null)			if (help)		Log.d(TAG, "Sending Printer Mode: " + HexString.bufferToHex(lResp));
			SystemClock.sleep(500);

			byte[] lEscResp = sendCommand(resetCommand, iOutputStream, iInputStream, true);

			if (lEscResp != null)			if (help)		Log.d(TAG, "Reset Deivce : " + HexString.bufferToHex(lEscResp));

			SystemClock.sleep(1500);
			
			setDeviceReset(true);
			
			if (help)		Log.d(TAG, "Device MODE is Reset");
			
			currentMode = DeviceMode.PRINTER_MAG_MODE;

			return SUCCESS;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return FAILURE;
		}
	}

	public int iReInitializeStreams(OutputStream outSt, InputStream inSt)
	{
		if (help)		Log.d(TAG, "iReInitializeStreams");
        if (!isLibLoaded())         return ILLEGAL_LIBRARY;
        if (!isActivated())         return DEMO_VERSION;
        return reinitializeStreams(outSt, inSt);
	}

	/**
	 * Works like resetDeviceMode without the reset command: it stores the streams, flags them
	 * changed, drains, sends the printer-mode command without reading a reply, waits 1 s and
	 * records PRINTER_MAG_MODE.
	 */
	private int reinitializeStreams(OutputStream iOutputStream, InputStream iInputStream)
	{
		try
		{
			try
			{
				if ((null == iOutputStream) || (null == iInputStream))
				{
					return PARAM_ERROR;
				}
			}
			catch (Exception iExp)
			{
				return PARAM_ERROR;
			}
			
			setDeviceInput(iInputStream);
			setDeviceOutput(iOutputStream);
			setStreamsReinitialized(true);
			
			flushJunkData(iInputStream);
			
			byte[] lResp = sendCommand(printerModeCommand, iOutputStream, iInputStream, false);
			
			if (lResp != null)
				if (help)		Log.d(TAG, "Sending Printer Mode: " + HexString.bufferToHex(lResp));
			
			SystemClock.sleep(1000);
			
			currentMode = DeviceMode.PRINTER_MAG_MODE;
			
			return SUCCESS;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return FAILURE;
		}
	}

/**
 * Public connectivity probe, gated by the same library and license checks as the other public
 * methods.
 */
public int iIsDeviceConnected(OutputStream outSt, InputStream inSt)
{
	if (help)		Log.d(TAG, "iReInitializeStreams");
    if (!isLibLoaded())         return ILLEGAL_LIBRARY;
    if (!isActivated())         return DEMO_VERSION;
    return checkDeviceConnected(outSt, inSt);
}
	
/**
 * Probes the link by sending the scr mode command and treating any reply within 3 s as connected.
 * On success it sends the printer-mode command so the device is left in PRINTER_MAG_MODE; that
 * second reply is only logged. A null first result, from a timeout or an I/O error, gives FAILURE.
 */
private int checkDeviceConnected(OutputStream iOutputStream, InputStream iInputStream)
{
	try
	{
		try
		{
			if ((null == iOutputStream) || (null == iInputStream))
			{
				return PARAM_ERROR;
			}
		}
		catch (Exception iExp)
		{
			return PARAM_ERROR;
		}
		
		setDeviceInput(iInputStream);
		setDeviceOutput(iOutputStream);
		setStreamsReinitialized(true);
		
		flushJunkData(iInputStream);
		
		if (help)		Log.d(TAG, "Sending SCR Mode: " + HexString.bufferToHex(scrModeCommand));
		
		byte[] lScrResp = sendCommand(scrModeCommand, iOutputStream, iInputStream, true);
		
		// The 1 s pause lets the device settle before the next command is sent.
		SystemClock.sleep(1000);
		
		if (lScrResp != null)
		{
			if (help)			Log.d(TAG, "Response SCR Mode: " + HexString.bufferToHex(lScrResp));
			
			byte[] lPrinterResp = sendCommand(printerModeCommand, iOutputStream, iInputStream, true);
			
			if (lPrinterResp != null)
				if (help)			Log.d(TAG, "Response Prn Mode: " + HexString.bufferToHex(lScrResp));
			
			currentMode = DeviceMode.PRINTER_MAG_MODE;
			
			return SUCCESS;
		}
		else
		{
			if (help)		Log.e(TAG, "Response SCR Mode Not Received ");
			
			return FAILURE;
		}
	}
	catch (Exception e)
	{
		e.printStackTrace();
		return FAILURE;
	}
	
}

	/**
	 * Fires once on the response timer's thread. It raises the shared flag that the wait loops
	 * poll, then cancels the timer so its thread ends.
	 */
	private TimerTask createResponseTimeoutTask()
	{
		TimerTask timerTask = new TimerTask()
		{
			public void run()
			{
				if (help)				Log.d(TAG, "<<<<<<<<<<<<<<<< Timeout Happened >>>>>>>>>>>>>>>");
				responseTimedOut = true;
				cancelResponseTimer();
			}
		};

		return timerTask;
	}

	/**
	 * Creates a new Timer for each exchange, and its task fires once after timeoutMs. Callers
	 * clear responseTimedOut before this.
	 */
	private void startResponseTimer(long timeoutMs)
	{
		try
		{
			responseTimer = new Timer();
			responseTimerTask = createResponseTimeoutTask();
			if (help)			Log.d(TAG, "<<<<<<<<<<<<<<<< Timer Started >>>>>>>>>>>>>>>");
			responseTimer.schedule(responseTimerTask, timeoutMs);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Called both by the waiters and by the timeout task itself. Once the timer field is null,
	 * cancel throws NullPointerException, which the empty catch absorbs, so repeated calls do
	 * nothing further.
	 */
	private void cancelResponseTimer()
	{
		try
		{
			responseTimer.cancel();
			responseTimerTask = null;
			responseTimer = null;
			if (help)			Log.d(TAG, "<<<<<<<<<<<<<<<< Timer Canceled >>>>>>>>>>>>>>>");
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Writes data and, when readResp is true, returns the bytes of a single read of at most 25
	 * bytes, taken after some byte has arrived. Returns null on timeout, on an I/O error, and
	 * whenever readResp is false. Without readResp the wait loop exits on its first pass, so the
	 * call just writes and pauses about 550 ms. With readResp the reply window is 3 s, otherwise
	 * 1.5 s. Synchronized on this, so commands from one instance never overlap.
	 */
	private synchronized byte[] sendCommand(byte[] data, OutputStream iOutputStream, InputStream iInputStream, boolean readResp)
	{
		int length = 0;

		byte[] response = new byte[25];

		try
		{
			if (help)			
				Log.d(TAG, "Command is " + HexString.bufferToHex(data));

			// Cleared before the timer starts, so a timeout left from an earlier exchange does not
			// end this one at once.
			responseTimedOut = false;

			iOutputStream.flush();

			SystemClock.sleep(50);

			long timeout = 1500;

			if (readResp)
			{
				timeout = 3 * 1000;
			}

			// Unlike in changeMode, the timer starts before the write, so the window also covers
			// the write itself.
			startResponseTimer(timeout);

			iOutputStream.write(data);

			synchronized (iInputStream)
			{

				for (;;)
				{
					if (responseTimedOut)
					{
						cancelResponseTimer();
						if (help)
							Log.d(TAG, "No Response ");
						return null;
					}

					if (readResp && (iInputStream.available() <= 0))
					{
						continue;
					}
					break;
				}

				cancelResponseTimer();

				// The 500 ms pause after the first byte appears lets more of the reply arrive
				// before the single read.
				SystemClock.sleep(500);

				if (readResp)
				{
					length = iInputStream.read(response);
				}
			}

			// The extra 1 s after a successful read only delays the caller's next command; the
			// returned bytes are already fixed.
			if (length > 0 && readResp)
			{
				SystemClock.sleep(1000);

				if (help)
					Log.d(TAG, "Response is : " + length + " : " + HexString.bufferToHex(response, 0, length));
			}
			else
			{
				if (help)	Log.d(TAG, "Response is not Expected");
			}
		}
		catch (Exception e)
		{

			if (help)			Log.e(TAG, "sendrecv Exception Generated : " + e);
			if (help)			e.printStackTrace();
			return null;
		}

		// Only the first length bytes go through bufferToHex and back, so the result is sized by
		// the read rather than by the 25-byte buffer.
		if (readResp)
			return HexString.hexToBuffer(HexString.bufferToHex(response, 0, length));
		else
			return null;
	}

	boolean isDeviceVerified()
	{
		return deviceVerified;
	}

	void setDeviceVerified(boolean deviceVerified)
	{
		this.deviceVerified = deviceVerified;
	}

	LicenseType getLicenseType()
	{
		return licenseType;
	}

	void setLicenseType(LicenseType licenseType)
	{
		this.licenseType = licenseType;
	}

	/**
	 * Checks that the connected device's identifier appears in the license lines, and caches a
	 * match in deviceVerified, so no command is sent once it is true. The identity query needs
	 * printer/magnetic mode, so the method switches there first and returns notAvailableCode if
	 * the switch does not report SUCCESS.
	 */
	synchronized int verifyDevice(String cachedString, OutputStream iOutputStream, InputStream iInputStream)
	{
		if (isDeviceVerified())
		{
			return SUCCESS;
		}

		if ((null == iInputStream) || (null == iOutputStream))
		{
			return FAILURE;
		}

		verifyInput = iInputStream;

		int iIsAniMode = 0;

		byte[] response = new byte[30];
		byte[] lResp = {};

		String iDevResponse = "";

		byte[] lCommand = { (byte) 0x8A, (byte) 0xCD, (byte) 0x99, (byte) 0x04 };

		String iRealCachedString = "";

		// Skips the switch when already in printer/magnetic mode. Any result from changeMode other
		// than SUCCESS, including FAILURE, is reported as notAvailableCode.
		if (getModeIndex() != printerMagCode)
		{
			int iReturnStatus = changeMode(printerMagCode, iOutputStream, iInputStream);
			if (iReturnStatus == SUCCESS)
			{
			}
			else
			{
				// ...Mode not available
				return notAvailableCode;
			}
		}

		try
		{
			// The reply is read once, after a fixed 1 s wait and with no timeout timer, into a
			// 30-byte buffer; the read blocks until data arrives or the stream ends.
			iOutputStream.flush();
			SystemClock.sleep(100);
			iOutputStream.write(lCommand);
			SystemClock.sleep(1000);

			int length;

			synchronized (iInputStream)
			{
				length = iInputStream.read(response);
			}

			if (help)			Log.d(TAG, "Response 1 is " + HexString.bufferToHex(response, 0, length));

			byte[] iTempResp = new byte[30];
			// The identifier field is the 20 bytes starting at offset 3 of the reply.
			System.arraycopy(response, 3, iTempResp, 0, 20);

			if (help)			Log.d(TAG, "Response 2 is " + HexString.bufferToHex(iTempResp));

			iDevResponse = new String(iTempResp);

			if (help)			Log.d(TAG, "Response 3 is " + iDevResponse.trim());

			iRealCachedString = iDevResponse.trim();

			// Keeps the text after the first colon; for example, a trimmed field "X:12345" becomes
			// "12345". With no colon, indexOf gives -1 and substring(0) keeps the whole text.
			iRealCachedString = iRealCachedString.substring(iRealCachedString.indexOf(":") + 1);

		}
		catch (IOException e)
		{
			if (help)			Log.d(TAG, "Exception Generated...!");
			e.printStackTrace();
			return FAILURE;
		}

		// Each license line is trimmed before an exact, case-sensitive comparison, and the first
		// match verifies the device.
		String[] lTemp = verifiedDevices;

		if (help)			Log.d(TAG, ">>>> The device is : " + iRealCachedString);

		int iCount = 0;

		int iStatus = 0;

		for (iCount = 0; iCount < lTemp.length; iCount++)
		{
			if (iRealCachedString.equals(lTemp[iCount].trim()))
			{
				iStatus = 1;
				setDeviceVerified(true);
				if (help)				Log.d(TAG, "The impress device " + lTemp[iCount] + " is verified");
				break;
			}
		}

		if (iStatus == 1)
		{
			if (help)			Log.d(TAG, "The impress device " + iRealCachedString + " is verified");
			setDeviceVerified(true);
			return SUCCESS;
		}
		else
		{
			if (help)			Log.d(TAG, "The impress device " + iRealCachedString + " is NOT verified");

			return FAILURE;
		}
	}

	/**
	 * Reads an IV from the front of the stream, decrypts the rest with AES in CFB8 mode using the
	 * bytes of the key string, and returns the plaintext split on newlines. The first eight lines
	 * are label: value pairs and are cut down to their values; lines from index 8 on are returned
	 * untrimmed. The key's byte length must be a valid AES key size, or cipher.init throws to the
	 * caller.
	 */
	private static String[] decryptLicense(InputStream is, String key) throws Exception
	{
		byte iv[] = new byte[ivLength];

		is.read(iv);

		if (help)			Log.d(TAG, ">>> Decrypting");
		String lDecodedData = "";

		// CFB8 with no padding works byte by byte, so the plaintext is exactly as long as the
		// stream after the IV; for example, a 216-byte resource gives 200 bytes of text.
		Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
		SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "AES");

		cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

		CipherInputStream cis = new CipherInputStream(is, cipher);
		byte[] buffer = new byte[1024];
		int count = 0, total = 0;

		StringBuffer data = new StringBuffer();

		// CipherInputStream returns -1 at end of stream. Each chunk of up to 1 KB is turned into
		// text with the platform default charset.
		while ((count = cis.read(buffer)) >= 0)
		{
			total += count;

			data.append(new String(buffer, 0, count));
		}

		lDecodedData = data.toString();
		if (help)			Log.d(TAG, "Decoded Data : \n" + lDecodedData);

		// Indices are positional, as blActivateLibrary reads them: 0 marker, 1 name, 2 address, 3
		// city, 4 alert flag, 5 license kind, 6 peripherals, 7 version, and 9 onward the device
		// list.
		String[] lDataArr = lDecodedData.split("\n");
		if (help)			Log.d(TAG, "Decoded Data Lines: " + lDataArr.length);

		int iCnt = 0;
		for (iCnt = 0; iCnt < lDataArr.length; iCnt++)
		{

			// The first eight lines are "label: value" pairs
			if (iCnt < 8)
			{
				// A line with no colon keeps its whole text, trimmed.
				lDataArr[iCnt] = lDataArr[iCnt].substring(lDataArr[iCnt].indexOf(":") + 1).trim();
			}

			if (help)			Log.d(TAG, "Data i : " + (iCnt + 1) + " : " + lDataArr[iCnt].trim());

		}
		if (help)			Log.d(TAG, ">>> Decrypting Over " + lDataArr.length);
		return lDataArr;
	}

	/**
	 * Convenience overload that opens a raw resource by id. It adds one stack frame, which is why
	 * the onCreate check also looks one frame further up.
	 */
	public boolean blActivateLibrary(Context context, int iRawFileId)
	{
		return blActivateLibrary(context, context.getResources().openRawResource(iRawFileId));
	}

	/**
	 * Reads and decrypts the license, then sets the license type, the verification flag and the
	 * peripheral flags. Returns true for a demo or full license and false otherwise; after it has
	 * once returned true, later calls return true at once. It may show a dialog, so the context
	 * must be able to host one.
	 */
	public boolean blActivateLibrary(Context context, InputStream inStRawFileId)
	{
		this.context = context;

		if (activationDone)
		{
			return true;
		}

		try
		{
			// Indices 3 and 4 cover a direct call from onCreate and a call made through the
			// resource-id overload. A stack too short for these indices throws into the demo
			// fallback below.
			StackTraceElement[] stackElements = Thread.currentThread().getStackTrace();

			// Activation is only accepted when called from an onCreate method
			if(stackElements[3].getMethodName().contains("onCreate") ||
				 stackElements[4].getMethodName().contains("onCreate"))
			{
				if (help)		Log.d(TAG, "onCreate Method Verified");
				
			}
			else
			{
			  // Returns before libLoaded is set, so the public methods keep returning
			  // ILLEGAL_LIBRARY.
			  Log.e(TAG, "Not in onCreate Method, Library is not Activated");
				return false;
			}
			
		  BufferedInputStream bis = new BufferedInputStream(inStRawFileId); 
			
			FileInputStream fin = null; 
			File sdCard = Environment.getExternalStorageDirectory();
			
			// An external license file takes precedence over the supplied one
			try 
			{ 
			  if(help)		Log.e(TAG, "Location : " + sdCard + "/Prowess/ExtLicense");
			  
			  // A failure to open the file arrives as FileNotFoundException and leaves the
			  // supplied stream in use.
			  fin = new FileInputStream(sdCard + "/Prowess/ExtLicense"); 
			  bis = new BufferedInputStream(fin); 
			  if(help)			Log.e(TAG, "<<<<<<<<<<External License Detected>>>>>>>>>>>");
			}
			catch (FileNotFoundException e) 
			{
			  if(help)			Log.e(TAG, "<<<<<<<<<<External License Not Present>>>>>>>>>>>");
			}
			

			if (help)			Log.d(TAG, "Enq/Deq Just Started....!");
			// A decryption error, a wrong key size or a license with fewer than six lines all
			// throw into the outer catch, which falls back to demo mode.
			verifiedDevices = decryptLicense(bis, licenseKey);

			if (help)			Log.d(TAG, "Setup 0 Library: " + verifiedDevices[0]);
			if (help)			Log.d(TAG, "Setup 1 Cutomer Name: " + verifiedDevices[1]);
			if (help)			Log.d(TAG, "Setup 2 Customer Address: " + verifiedDevices[2]);
			if (help)			Log.d(TAG, "Setup 3 Customer City: " + verifiedDevices[3]);
			if (help)			Log.d(TAG, "Setup 4 Status Alert Box: " + verifiedDevices[4]);
			if (help)			Log.d(TAG, "Setup 5 Demo/Full Versoin: " + verifiedDevices[5]);
			if (help)			Log.d(TAG, "Setup 6 Peripherals: " + verifiedDevices[6]);
			if (help)			Log.d(TAG, "Setup 7 Version: " + verifiedDevices[7] + "\n");

			boolean showAlertBox = false;
			boolean demo = false;
			boolean full = false;

			// The dialog is shown unless index 4 holds the exact value that turns it off.
			showAlertBox = true;

			// Index 0 must equal the marker string exactly, after label stripping. Otherwise the
			// demo alert is shown and activation returns false, leaving the library loaded but not
			// activated.
			if(verifiedDevices[0].equals("Prowess_Licence"))
			{

				if (help)				System.out.println("Proper Library");

				if (verifiedDevices[4].equals("Dont_Disp_AlertBox"))
				{
					showAlertBox = false;
				}

				// Index 5 chooses the license kind: the demo value gives DEMO_MODE with a verified
				// device, and three other values count as full. A value matching none of them
				// leaves both demo and full false, which returns false further down.
				if (verifiedDevices[5].equals("Demo_Version"))
				{
					demo = true;

					setLicenseType(LicenseType.DEMO_MODE);
					setDeviceVerified(true);
				}

				if (verifiedDevices[5].equals("Full_Version") || verifiedDevices[5].equals("Device_List") || verifiedDevices[5].equals("Validity"))
				{
					full = true;

					if (verifiedDevices[5].equals("Full_Version"))
					{
						setLicenseType(LicenseType.FULL_VERSION);
						setDeviceVerified(true);
					}
					else if (verifiedDevices[5].equals("Device_List"))
					{
						setLicenseType(LicenseType.DEVICE_LIST);
						setDeviceVerified(false);

						// This notice and the device list are only logged; the dialog text is
						// built separately below.
						String msg = productName + " is Licensed to " + verifiedDevices[1] + " " + verifiedDevices[3];
						if ( ! msg.contains("Northwind") )
						{
							msg += " Issued by Northwind Labs Inc. Springfield";
						}

						String deviceList = "";

						deviceList += "\nLicensed to connect with below devices\n\n";

						// Device entries run from index 9 to the end; index 8 is not read.
						for (int idx = 9; idx < verifiedDevices.length; idx++)
						{
							deviceList = deviceList.concat(verifiedDevices[idx].trim() + "\n");
						}
						
						Log.i(TAG, msg);
						Log.i(TAG, deviceList);
					}
				}

				// All peripherals are enabled
				boolean peripherals = activatePeripherals("FFFF");
				// activatePeripherals returns false only when its body throws. On that path the
				// library counts as loaded but not activated, and activation returns false.
				if (!peripherals)
				{
					setLibLoaded(true);
					setActivated(false);

					return false;

				}

				String message = "";

				// name and city are only logged; the dialog text does not use them.
				final String name = verifiedDevices[1];
				final String city = verifiedDevices[3];

				// The dialog text depends on the kind: demo appends demoLicenseMessage, full adds
				// nothing, and neither replaces the whole text with illegalVersionMessage.
				if (showAlertBox)
				{
					if (help)			Log.d(TAG, "Setup Show Aleart Box");
					if (help)			Log.d(TAG, "Setup Name: " + name);
					if (help)			Log.d(TAG, "Setup City: " + city);
				
					message += "Northwind Labs Inc. \n";

					if (demo)
					{
						message += demoLicenseMessage;
					}
					else if (full)
					{
						
					}
					else
					{
						message = illegalVersionMessage;
					}

					if (help)			Log.d(TAG, ">>>>>>>>>>>>>>> Msg Preparation ????");

					String licenseTypeMsg = "";
					String dDetails = "";

					int deviceListEndIndex = 0;

					if (full)
					{
						if (help)					Log.d(TAG, ">>>>>>>>>>>>>>> In Full mode");
						if (verifiedDevices[5].equals("Device_List"))
						{
							setLicenseType(LicenseType.DEVICE_LIST);
							if (help)						Log.d(TAG, ">>>>>>>>>>>>>>> Type Device_List ");

							deviceListEndIndex = 5;

							licenseTypeMsg += "Northwind Labs Inc. \n";
							dDetails += "\nLicensed to connect with below devices\n\n";

							for (int idx = 9; idx < verifiedDevices.length; idx++)
							{
								dDetails = dDetails.concat(verifiedDevices[idx].trim() + "\n");
							}
						}
					}

					final String fVersion = "Version: " + versionNumber;

					// A device-list license shows licenseTypeMsg, which only that branch fills in;
					// every other kind shows message.
					if (getLicenseType() == LicenseType.DEVICE_LIST)
					{
						showSupportDialog(context, fVersion, licenseTypeMsg);

					}
					else
					{
						showSupportDialog(context, fVersion, message);
						Log.i(TAG, message);
					}
				}

				// Demo only leaves activated false, so the public methods return DEMO_VERSION;
				// full sets activated true. Neither returns false before activationDone is set, so
				// the next call runs the whole activation again.
				if (demo & !full)
				{
					if (help)			Log.d(TAG, "Setup Running in Demo Mode " + message);
					setLicenseType(LicenseType.DEMO_MODE);
					setDeviceVerified(true);
					setLibLoaded(true);
					setActivated(false);
					if (help)			Log.d(TAG, "Setup Hi.demo......... " + libLoaded);
				}
				else if (full)
				{
					if (help)			Log.d(TAG, "Setup Running in Full Mode " + message);
					setActivated(true);
					setLibLoaded(true);
					if (help)			Log.d(TAG, "Setup Hi.full......... " + activated);
				}
				else
				{
					setLibLoaded(true);
					setLicenseType(LicenseType.DEMO_MODE);
					setDeviceVerified(true);
					setActivated(false);
					if (help)			Log.d(TAG, "Setup Improper Library1");
					return false;
				}
			}
			else
			{
				if (help)				Log.d(TAG, "Setup Improper License String");
				setLibLoaded(true);
				setActivated(false);
				setLicenseType(LicenseType.DEMO_MODE);
				setDeviceVerified(true);

				showAlert(context, productName, demoMessage);
				
				return false;

			}
			// Reached only for demo or full licenses. currentMode is assumed to be
			// printer/magnetic mode without sending anything to the device.
			currentMode = DeviceMode.PRINTER_MAG_MODE;
			activationDone = true;
			return true;

		}
		catch (Exception e)
		{

			// Any exception during activation ends in demo mode with a fixed, reduced set of
			// peripherals and the demo alert.
			setLibLoaded(true);
			setActivated(false);
			setLicenseType(LicenseType.DEMO_MODE);

			// If "8FC7" decodes to the bytes 0x8F 0xC7, the tested byte is 0xC7, binary 11000111.
			// That enables bits 0, 1, 2, 6 and 7 (fps, both smartcards, printer/magnetic, both
			// serial ports) and leaves gps, contactless and SAM off.
			activatePeripherals("8FC7");
			setDeviceVerified(true);
			showAlert(context, productName, demoMessage);
			if (help)			Log.d(TAG, "Setup Activation Exception");
			if (help)			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Decodes a hex string and uses only its second byte as a bit mask, one bit per peripheral,
	 * from bit 0 (fpsEnabled) to bit 7 (both serial ports). Flags are only turned on here, so a
	 * later call adds to earlier ones. If anything throws, including a decoded buffer shorter than
	 * two bytes, every flag is cleared and false is returned.
	 */
	private boolean activatePeripherals(String iDevices)
	{
		byte iDevCode[];

		try
		{
			if (help)			Log.d(TAG, "ActivatePeriphrals Input: " + iDevices);

			String message = "Enabled Periphrals : \n";

			iDevCode = HexString.hexToBuffer(iDevices);

			// The byte is sign-extended to int, but only bits 0 to 7 are tested, so 0xFF (-1 as an
			// int) still enables all eight.
			int iCheckBits = iDevCode[1];

			if ((iCheckBits & (1 << 0)) != 0)
			{
				message = message.concat("FPS" + " \n");
				fpsEnabled = true;
			}

			if ((iCheckBits & (1 << 1)) != 0)
			{
				message = message.concat("Primary SmartCard" + " \n");
				primarySmartcardEnabled = true;
			}

			if ((iCheckBits & (1 << 2)) != 0)
			{
				message = message.concat("Secondary SmartCard" + " \n");
				secondarySmartcardEnabled = true;
			}

			if ((iCheckBits & (1 << 3)) != 0)
			{
				message = message.concat("GPS" + " \n");
				gpsEnabled = true;
			}

			if ((iCheckBits & (1 << 4)) != 0)
			{
				message = message.concat("ContactLess Card" + " \n");
				contactlessEnabled = true;
			}

			if ((iCheckBits & (1 << 5)) != 0)
			{
				message = message.concat("SAM Module" + " \n");
				samEnabled = true;
			}

			if ((iCheckBits & (1 << 6)) != 0)
			{
				message = message.concat("Printer and Magnetic Card" + " \n");
				printerMagEnabled = true;
			}

			if ((iCheckBits & (1 << 7)) != 0)
			{
				message = message.concat("Peripheral Serial Port 1 & 2" + " \n");
				serialPort1Enabled = true;
				serialPort2Enabled = true;
			}

			if (help)			Log.d(TAG, "Dev Peripherals Enabled: " + message);
		}
		catch (Exception e)
		{

			fpsEnabled = false;
			primarySmartcardEnabled = false;
			secondarySmartcardEnabled = false;
			gpsEnabled = false;
			contactlessEnabled = false;
			samEnabled = false;
			printerMagEnabled = false;
			serialPort1Enabled = false;
			serialPort2Enabled = false;
			return false;
		}

		return true;
	}

	/**
	 * Shows a modal alert that cannot be cancelled, with an icon decoded from embedded image
	 * bytes; only the OK button closes it. The context must be able to host a dialog, such as an
	 * Activity.
	 */
	private void showAlert(Context iAppContext, String iTitle, String iMsg)
	{
		// PNG icon
		byte[] imgBytes = HexString.hexToBuffer("89504E470D0A1A0A0000000D49484452000000240000002408020000006E620FCF0000000373424954050605330B8D80000005AB494441544889BD973F681B591EC7BF1B5EE027D0C133B818C116799062674971635244E2B658C16EA1C0C2DADCC1D95C11442A7395778B8B538521D5944EB5F116BBC8CDE22D16ECE638A550D0140A3307393C01072B85610409E88105F3033F78578C2CC992ECD8DCB13FC48FE1CD9BF779BF3FEFF77BFAC45A8BDF4BC435E7738FE33E77BB838800000BC51209592A2E91299170FE2F301D1EEFA63AECEA08458681EB54178A1555F4489408F28A2B7D640A9B5EFCA1D17ED78061069474DDC59AE7AC20074C8AF938EF938B63C6CDE367C987861EA4241600AA3875CF592392DD77DDB0151E1C1EB046F236AEDCAD6426BBFF55B5FC4515E252AA9D27FDD3A3E7712DE8B89B4D15846E235ECEB2236B6D1446E57B55220240822040428E9E1D476DFE63333BC9E6AE69AD9D63596F1037DED40166EE030525ABAB77B6B4E695E595E68B260962C3671A6C30F50CA0F9A25DFE93F771CBD22C0A422F08BD205441C7DD3BDCB0D6469D88882030B609133681CE46C67A776777D6B273B0ECF428E8787EA8365B4E10BABBC9FA98846124CE518920208B92882647F2E7C64F8DCB608DD7AB41E8FA2D2708DDE771CDDA2C3BE97B773D08CCEE3DD792E4B4C534D651184DAE3FCE9BB8B79D0EE27ED65F282CB0E1FBB71F03E43FF5E357F1F9380DB55C949FBB9F6759561085E6CB8958F258AFFC75E5E8F0689C9C2317365E2F072D3708DDA0A5760FEBD6DAAC9F911865DD384EE5BBE5A813596BEDE9D9D727D67FE293A0FC37697DF0349876639436FCD00D42D76F29BFA50EDEEF596BD7FFBE2EA504818AE348AC3F5CBF28B3DBCDF69874B63FF7B63B7C7D7A96FA3BFF59EB7392FB015858BFFB2F003060C344C40C02D8300CE238A69BC4A74C05E28CE90F677E031368FBC7EDED9FB78723673E8FC2C8BBE7C14000D0A69B991E1B0648B3AE7EBA3674F1C87B04000402A3F64D6D141B08CCC6728A4482F6F7F7BD7B1E1BBE0100AC35A74492A1A52029D505D50630D0039DEB7C5D292409728A0E3313E690D870FB653BF7AD0090E83604E9414F16A5662651BA1046A37A419AF5581B3D3763739DBE4F010C2D23011826926C20852CCC56F409B968C54B74F226018304DD00D0374C20364C00B3A64B3BC57549B9CEBB810050A2520C96F93BA2BE4925DC3C42300090675A3EB2F1FD46411400D04D1A56003009E28C87BBB9497CCA003293154401378727010202000907823473EE7D3DE8A188F865BCF4C5D2E4EEA494DDC3AEFFD4BFCCF02939DFDB6E00507209204904C352C8741001908E9CF286D67AFB87ED8FAEAF7BFAFED7F7593330DD456F0000A45B5CCA3DAB99D341CCA6A76EA9D2ADD214EFBB47DFF5DEF52E87D5BEADB5C37649959257C9D4AB1C06B5589579361269EEE6C6F98FFCD9687B65EF221E6BAE942BDD37DDBCD62C9597767ED839376354D9B63A553F549B4DC70FD556A76CADCD4E32754B61545531AEB0AB7F5E6DB7DAA36FA338AA3FA8635E0F5AFD7675541BC7B0A3FE9EDF5241A8365B8E1FAA83F7BBD6DABDDFF626EA3D4D74E7AB6AFF893FBF79EE26F5CDA61384CA6F395B9D72FFF4C85A5B7FB09E9FBC6B31725D7F509F5CFFFCB5204B9FBFAE052D15846ED071770FEBD666D6DAFADFEA93BD43922441435D9444E44807188E8F6656BFACDAF317AD990BCF49B41597375B2A88DD20548D64B59F1D596BEB0FEB73F64E44828632D9C98836BEDF986D7873EE8DE9C9C1F3B8B6F5DADD8A5DBFA51AC97266D33C7EEE6D779237DB9701D4BEAA0DFBF88CCCBF11B3E9ED1F3FEEEA66DE3524A9CAA7EBEEE23280E63F9B3BBFECB45FB493B7C9E4A9F0FEE855BFACAEFD65CDBB37EFC608E0F2EB7777B0DF3C7E06EE6B66004A566B9F3D268CFFAA24FF4E78C0EE1D97245D04B8226C880C8F9F1D7C68F60609098281EBD4DCC59A9215E04A806BC186C8AE6EC7BD5F538EF26E4920252BA5A2AB162B302469810DE7A7F0924D5C1176C6343DCD693A48D8F4D34142020C2A912210154B0BA2E4142F0CD8B561FFA3FC17F26EDC58405B2F180000000049454E44AE426082");

				Bitmap bitImage = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
				
				BitmapDrawable imgDrawable = new BitmapDrawable(iAppContext.getResources(), bitImage);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(iAppContext);
			
		
			builder.setTitle(iTitle);
			builder.setIcon(imgDrawable);
				
		
	builder.setMessage(iMsg)
       .setCancelable(false)
       .setPositiveButton("OK", new DialogInterface.OnClickListener() 
       {
           public void onClick(DialogInterface dialog, int id) 
           {
                dialog.cancel();
           }
       });
	AlertDialog alert = builder.create();
	alert.show();    
	}
	
	/**
	 * Builds a dialog with no title in code: a black vertical column holding an image row, a
	 * right-aligned title row and a left-aligned message row, all inside a ScrollView. The image
	 * comes from a classpath resource named "support" next to this class, and an I/O error while
	 * reading it leaves the ImageView empty.
	 */
	private void showSupportDialog(Context iContext, String iTitle, String message)    
	{
		   final Dialog alertDialog = new Dialog(iContext);
		   alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				 
		   LinearLayout newLayOut = new LinearLayout(iContext); 
			newLayOut.setOrientation(LinearLayout.VERTICAL); 
			newLayOut.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,	ViewGroup.LayoutParams.FILL_PARENT)); 
			newLayOut.setGravity(Gravity.CENTER_HORIZONTAL); 
			newLayOut.setPadding(5, 5, 5, 5); 
			newLayOut.setBackgroundColor(Color.BLACK);
			
			
			LinearLayout imageLayOut = new LinearLayout(iContext);
			LinearLayout headerLayOut = new LinearLayout(iContext); 
			LinearLayout fontLayOut = new LinearLayout(iContext); 
			
			
			
			ScrollView scrollView = new ScrollView(iContext);
			scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
	                ViewGroup.LayoutParams.WRAP_CONTENT));
			
			URL imgUrl = Setup.class.getResource("support");
			 
		    Bitmap helpImg = null;
		    
			try
			{
				InputStream imgStream = imgUrl.openStream();
				
				
				helpImg = BitmapFactory.decodeStream(imgStream);
				
				
				imgStream.close();
			} 
			catch (IOException e)
			{
				if (help)	Log.i(TAG, "Image 1 Error");
				e.printStackTrace();
			}
			
			
			
			
			imageLayOut.setOrientation(LinearLayout.HORIZONTAL); 
			imageLayOut.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,	ViewGroup.LayoutParams.WRAP_CONTENT)); 
			imageLayOut.setGravity(Gravity.LEFT); 
			
			
			
			 ImageView imgViewObj = new ImageView(iContext);
			 imgViewObj.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			 imgViewObj.setImageBitmap(helpImg);
			 
			 // FIT_XY stretches the image to the full width regardless of its aspect ratio.
			 imgViewObj.setScaleType(ImageView.ScaleType.FIT_XY);
		    
		   
		     imageLayOut.addView(imgViewObj);
		     
		     newLayOut.addView(imageLayOut);
			
			
			
			
			
			
			headerLayOut.setOrientation(LinearLayout.HORIZONTAL); 
			headerLayOut.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,	ViewGroup.LayoutParams.WRAP_CONTENT)); 
			headerLayOut.setGravity(Gravity.RIGHT); 
			headerLayOut.setPadding(5, 5, 5, 5); 
			
			TextView header = new TextView(iContext); 
			header.setText(iTitle);
			
			header.setTextAppearance(iContext, 16973892);
			
			header.setTextColor(Color.WHITE);
			headerLayOut.addView(header);
			
			
			newLayOut.addView(headerLayOut);
			
			
			
			
			fontLayOut.setOrientation(LinearLayout.HORIZONTAL); 
			fontLayOut.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,	ViewGroup.LayoutParams.WRAP_CONTENT)); 
			fontLayOut.setGravity(Gravity.LEFT); 
			fontLayOut.setPadding(5, 5, 5, 5); 
			
			TextView msg = new TextView(iContext);
			msg.setTextColor(Color.WHITE);
		        
			msg.setText(message); 
			msg.setTextAppearance(iContext, 16973892); 
			fontLayOut.addView(msg); 
			newLayOut.addView(fontLayOut); 
			scrollView.addView(newLayOut);
			
			
	
			
		    
			alertDialog.setContentView(scrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		   
		     alertDialog.show();
		     
		     // Dismiss the dialog after three seconds
		     new Thread()
		     {
		    	 public void run()
		    	 {
		    		 try
		    		 {
		    			 if (help)	Log.d(TAG, "Before Sleep 3000");
		    			 SystemClock.sleep(3000);
		    			 if (help)	Log.d(TAG, "After Sleep 3000");
		    			 // Called from this background thread; Dialog.dismiss hands the work to
		    			 // the dialog's own thread when called elsewhere.
		    			 alertDialog.dismiss();
		    			 if (help)	Log.d(TAG, "Is it done.....!....?");
		    		 }
		    		 catch(Exception e)
		    		 {
		    			 if (help)	Log.e(TAG, "Oops EXCEPTION ....!");
		    			 if (help)	e.printStackTrace();
		    		 }
		    	 }
		     }.start();
	}
	
	InputStream getDeviceInput()
	{
		return deviceInput;
	}

	void setDeviceInput(InputStream deviceInput)
	{
		this.deviceInput = deviceInput;
	}

	OutputStream getDeviceOutput()
	{
		return deviceOutput;
	}

	void setDeviceOutput(OutputStream deviceOutput)
	{
		this.deviceOutput = deviceOutput;
	}

	boolean isSmartcardPcbReset()
	{
		return smartcardPcbReset;
	}

	void setSmartcardPcbReset(boolean smartcardPcbReset)
	{
		this.smartcardPcbReset = smartcardPcbReset;
	}

	boolean isSmartcardPcbToggle()
	{
		return smartcardPcbToggle;
	}

	void setSmartcardPcbToggle(boolean smartcardPcbToggle)
	{
		this.smartcardPcbToggle = smartcardPcbToggle;
	}

	boolean isSamPcbReset()
	{
		return samPcbReset;
	}

	void setSamPcbReset(boolean samPcbReset)
	{
		this.samPcbReset = samPcbReset;
	}

	boolean isSamPcbToggle()
	{
		return samPcbToggle;
	}

	void setSamPcbToggle(boolean samPcbToggle)
	{
		this.samPcbToggle = samPcbToggle;
	}

	boolean isStreamsReinitialized()
	{
		return streamsReinitialized;
	}

	/**
	 * Passing true raises every per-peripheral streams-changed flag, including featureEight.
	 * Passing false clears only this flag and leaves the others as they were.
	 */
	void setStreamsReinitialized(boolean streamsReinitialized)
	{
		this.streamsReinitialized = streamsReinitialized;

		if (streamsReinitialized)
		{
			this.fpsStreamsChanged = true;
			this.smartcardStreamsChanged = true;
			this.featureEight = true;
			this.magCardStreamsChanged = true;
			this.serialPort1StreamsChanged = true;
			this.serialPort2StreamsChanged = true;
			this.baudChangeStreamsChanged = true;
			this.samStreamsChanged = true;
			this.clscrStreamsChanged = true;
		}
	}

	boolean isSamStreamsChanged()
	{
		return samStreamsChanged;
	}

	void setSamStreamsChanged(boolean samStreamsChanged)
	{
		this.samStreamsChanged = samStreamsChanged;
	}

	boolean isClscrStreamsChanged()
	{
		return clscrStreamsChanged;
	}

	void setClscrStreamsChanged(boolean clscrStreamsChanged)
	{
		this.clscrStreamsChanged = clscrStreamsChanged;
	}

	boolean isFpsStreamsChanged()
	{
		return fpsStreamsChanged;
	}

	void setFpsStreamsChanged(boolean fpsStreamsChanged)
	{
		this.fpsStreamsChanged = fpsStreamsChanged;
	}

	boolean isSmartcardStreamsChanged()
	{
		return smartcardStreamsChanged;
	}

	void setSmartcardStreamsChanged(boolean smartcardStreamsChanged)
	{
		this.smartcardStreamsChanged = smartcardStreamsChanged;
	}

	boolean isFeatureEight()
	{
		return featureEight;
	}

	void setFeatureEight(boolean featureEight)
	{
		this.featureEight = featureEight;
	}

	boolean isBaudChangeStreamsChanged()
	{
		return baudChangeStreamsChanged;
	}

	void setBaudChangeStreamsChanged(boolean baudChangeStreamsChanged)
	{
		this.baudChangeStreamsChanged = baudChangeStreamsChanged;
	}

	boolean isMagCardStreamsChanged()
	{
		return magCardStreamsChanged;
	}

	void setMagCardStreamsChanged(boolean magCardStreamsChanged)
	{
		this.magCardStreamsChanged = magCardStreamsChanged;
	}

	boolean isSerialPort1StreamsChanged()
	{
		return serialPort1StreamsChanged;
	}

	void setSerialPort1StreamsChanged(boolean serialPort1StreamsChanged)
	{
		this.serialPort1StreamsChanged = serialPort1StreamsChanged;
	}

	boolean isSerialPort2StreamsChanged()
	{
		return serialPort2StreamsChanged;
	}

	void setSerialPort2StreamsChanged(boolean serialPort2StreamsChanged)
	{
		this.serialPort2StreamsChanged = serialPort2StreamsChanged;
	}

	// ////////////////////////////////////////////////////////////
	// //Declare Enumeration
	// /////////////////////////////////////////////////////////////

	enum LicenseType
	{
		/**
		 * Set during activation from index 5 of the license. DEVICE_LIST is the kind that leaves
		 * verifyDevice to look for the device in the list.
		 */
		DEMO_MODE, FULL_VERSION, DEVICE_LIST, VALIDITY
	}

	enum DeviceMode
	{
		/**
		 * Order matters: ordinals 1 to 8 equal the mode codes, and changeMode indexes values()
		 * with a mode code for logging.
		 */
		INVALID_MODE, PRINTER_MAG_MODE, FPS_MODE, PRIMARY_SMARTCARD_MODE, SECONDARY_SMARTCARD_MODE, SERIAL_PORT_1_MODE, SERIAL_PORT_2_MODE, CLSCR_MODE, SAM_MODE
	}

	/**
	 * Polls the junk stream every 25 ms and reads and discards whatever is available, until the
	 * timer task raises junkStopped. SystemClock.sleep swallows interrupts, so the loop normally
	 * ends by seeing the flag. An exception from the stream also ends it and raises the flag,
	 * which lets flushJunkData return.
	 */
	private class JunkDrainer extends Thread
	{
		public void run()
		{
			try
			{

				int length = 0, length2 = 0;

				while (true)
				{
					do
					{
						// available() and read() each run under the stream's lock, so a drain step
						// cannot interleave with a reader that synchronizes on the same stream.
						synchronized (junkInput)
						{
							length = junkInput.available();
						}

						SystemClock.sleep(25);
					}
					while (length == 0 && !junkStopped);

					if (junkStopped)
					{
						break;
					}

					length2 = 0;

					if (length > 0 && !junkStopped)
					{
						// The buffer is sized to the bytes available at that moment; a read that
						// returns fewer is only logged.
						byte[] junk = new byte[length];

						synchronized (junkInput)
						{
							length2 = junkInput.read(junk);
						}

						if (help)
							Log.i(TAG, "Something Junk is Available.......: " + length + ", and read: " + length2);
					}

					SystemClock.sleep(15);
				}
			}
			catch (Exception e)
			{
				if (help)
					Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");

				junkStopped = true;

				e.printStackTrace();
			}

			super.run();
		}
	}

}
