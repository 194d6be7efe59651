/*
 * Switches a device's peripherals and then its Bluetooth link to a new baud rate by writing fixed
 * command byte arrays and checking the replies, and reports each outcome as an integer code. The
 * public methods first check Setup's library and activation state, reload streams that Setup
 * reinitialized, and call prepareDevice for the license checks before sending anything. Every
 * exchange goes through sendCommand or sendIdentityCommand. Each writes its bytes, then busy-waits
 * on the input stream until a reply byte arrives or the static timeoutFlag is raised by a 5000 ms
 * timer. flushJunkData runs a helper thread first to drain stray input. iSwitchBT1152 continues
 * the step count that iSwitchPeripheral1152 leaves in the static stepCount, and both build
 * progress logs that are read through the getters.
 */
package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class BaudChange 
{
	/**
	 * Progress text from the last iSwitchPeripheral1152 call. Each call restarts it with one
	 * header line and appends a line per step, so after an early return it shows how far the
	 * sequence got.
	 */
	private String logSwitchPeriphral = "";
	/**
	 * Progress text from iSwitchBT1152, restarted just before the first Bluetooth command. A
	 * return before that point leaves the previous call's text in place.
	 */
	private String logSwitchBT = "";

	public String getLogSwitchPeriphral() {
		return logSwitchPeriphral;
	}

	public String getLogSwitchBT() {
		return logSwitchBT;
	}

	/**
	 * Result codes of the public methods. BC_SUCCESS is the only positive one and every failure
	 * code is negative.
	 */
	public static final int BC_SUCCESS = 10;
	public static final int BC_FAILURE = -1;
	public static final int BC_PARAM_ERROR = -2;
	
	public static final int BC_ILLEGAL_LIBRARY = -50;
	public static final int BC_DEMO_VERSION = -51;
	public static final int BC_INACTIVE_PERIPHERAL = -52;
	public static final int BC_INVALID_DEVICE_ID = -53;
	public static final int BC_DO_PERIPHERAL_CHANGE = -11;
	
	final static int unusedCode = -123;
	/**
	 * Returned by the public methods when Setup reports the library as not activated. It holds the
	 * same value as BC_DEMO_VERSION.
	 */
	final static int demoVersionError = -51;
	final static String TAG = "Prowess SDK 1.1.9"+"BaudChange";
	
	/**
	 * Copied from Setup.help once, when the class is initialized, so later changes to Setup.help
	 * do not turn this class's logging on or off.
	 */
	private static volatile boolean help = Setup.help;

	/**
	 * Streams used by prepareDevice, iResetPeripheral9600 and iSwitchPeripheral1152. The
	 * constructor, reinitStreams and the two Bluetooth methods replace them.
	 */
	InputStream inputStream = null;
	OutputStream outputStream = null;
	
	Setup gSetup = null;
	private static final byte primarySmartcardModeCommand[] =
		{ (byte)0x8a, (byte)0xc9, (byte)0x93, (byte)0x04, (byte)0x5e };
	private static final byte secondarySmartcardModeCommand[] =
		{ (byte)0x8a, (byte)0xc9, (byte)0x94, (byte)0x04, (byte)0x59 };
				
	//Called only when Flush Junk is Used 
	private Timer junkTimer;
	/**
	 * junkTask fires junkTaskDelay (600 ms) after the drain starts and sets junkFlushDone. The
	 * timer thread, the drain thread and the waiting caller all read or write that flag, which is
	 * why it is volatile.
	 */
	private TimerTask junkTask;
	private long junkTaskDelay = 600;
	private volatile boolean junkFlushDone = false;
	private JunkFlushThread junkThread;

	/**
	 * The same smartcardBaudCommand is sent in the primary smartcard, secondary smartcard and SAM
	 * steps of iSwitchPeripheral1152.
	 */
	private static final byte smartcardBaudCommand[] = { 0X42, 0x00, 0x02, 0X0A, 0X00, 0X4A };
	private static final byte retryBaudCommand[] = { 0X42, 0X40, 0x02, 0X0A, 0X00, 0X0A };
	
	private static final byte fpsModeCommand[] =
		{ (byte)0x8a, (byte)0xc9, (byte)0x91, (byte)0x04, (byte)0x5c };

	private static final byte fpsBaudCommand[] =
		{0x02, (byte)0x61, 0x00, (byte)0xee, 0x0d, 0x00, 0x06, 0x0a, 0x00, 0x00, (byte)0xc2, 0x01, 0x00, 0x08, 0x01, 0x00, 0x02,
		 0x00, 0x00, (byte)0xFD, 0x3B, 0x1B, 0x03 };

	private static final byte fpsAckCommand[] =
		{0x02, 0x62, 0x00};
	
	private static final byte printerModeCommand[] =
		{ (byte)0x8a, (byte)0xc9, (byte)0x92, (byte)0x04, (byte)0x5f };
	
	private static final byte printerBaudCommand[] =
		{ (byte)0x8a, (byte)0xc7, (byte)0x04 };

	/**
	 * iSwitchBT1152 sends btBaudCommand, then btSecondAckCommand, then btThirdAckCommand, and
	 * compares the replies as hex text with AAAA, 0100 and 0000.
	 */
	private static final byte btBaudCommand[] =
		{ (byte)0xaa, (byte)0xaa, (byte)0xaa, (byte)0xaa, (byte)0xaa, (byte)0xaa, (byte)0xaa, (byte)0xaa };

	private static final byte btSecondAckCommand[] =
		{ (byte)0x01, (byte)0x05};

	private static final byte unusedBtCommand[] =
		{ (byte)0x01, (byte)0x01};

	private static final byte btThirdAckCommand[] =
		{ (byte)0x00, (byte)0x80};

	/**
	 * Both reset paths send this with sleepValue 10, so sendCommand waits 1500 ms before reading
	 * the reply.
	 */
	private static final byte resetCommand[] =
		{ (byte)0x8a, (byte)0xc8, (byte)0x04 };

	private static final byte unusedDeviceCommand[] =
		{ (byte)0x8a, (byte)0xc1, (byte)0x04 };

		
	//Used for the command response timeout
	private static Timer timeoutTimer;
	/**
	 * timeoutTimer is static while timeoutTask belongs to the instance. sendCommand and
	 * sendIdentityCommand each start a fresh Timer and cancel it once a reply byte shows up or the
	 * flag is seen.
	 */
	private TimerTask timeoutTask;
	private long timeoutMillis = 5000;
	/**
	 * Static, so every instance and every wait shares one flag. The timer thread writes it and the
	 * waiting thread reads it, hence volatile.
	 */
	private static volatile boolean timeoutFlag = false;
	
	/**
	 * Static, so it is shared by all instances. iSwitchPeripheral1152 stores its last step number
	 * here and iSwitchBT1152 starts counting from it.
	 */
	static int stepCount = 0;
	
	/**
	 * Rejects null arguments with a plain Exception. It clears baudChangeStreamsChanged, so the next switch
	 * keeps these streams instead of reloading them from Setup.
	 */
	public BaudChange(Setup setUp ,
								OutputStream outDataStream,
									InputStream inDataStream) throws Exception
	{
			if((setUp == null) ||(outDataStream == null) ||(inDataStream == null) )
				throw new Exception("Null Parameters");
				
			this.inputStream = inDataStream;
			this.outputStream = outDataStream;
			this.gSetup=  setUp;
			gSetup.setBaudChangeStreamsChanged(false);
	}
	
	/**
	 * Replaces the current streams with the ones stored in Setup. Callers only do this when the
	 * streams were reinitialized and baudChangeStreamsChanged is set.
	 */
	private void reinitStreams()
	{
		inputStream = gSetup.getDeviceInput();
		outputStream = gSetup.getDeviceOutput();
		gSetup.setBaudChangeStreamsChanged(false);
		
		if(help)
			Log.d(TAG, "IO streams Baud-Change re initialized");
	}
	
	/**
	 * Runs its checks in a fixed order: peripheral enabled, library loaded, a device reset over
	 * the current streams, then license handling. Only a DEVICE_LIST license talks to the device
	 * again, and only until isDeviceVerified reports true. FULL_VERSION and DEMO_MODE pass
	 * straight through, and any other license type gives BC_ILLEGAL_LIBRARY.
	 */
	private synchronized int prepareDevice()
	{
		if(!gSetup.isPrinterMagEnabled())
			return BC_INACTIVE_PERIPHERAL;
		
		if(!gSetup.isLibLoaded())
			return BC_ILLEGAL_LIBRARY;
			
		gSetup.resetDevice(outputStream, inputStream);

		if(gSetup.getLicenseType() == Setup.LicenseType.DEVICE_LIST)
		{
			if(gSetup.isDeviceVerified())
				return BC_SUCCESS;
			else
			{
				// Only BC_SUCCESS passes. Any other code verifyDevice returns, positive or
				// negative, becomes BC_INVALID_DEVICE_ID.
				int retCode = gSetup.verifyDevice(null, outputStream, inputStream);
				if(retCode == BC_SUCCESS)
					return BC_SUCCESS;
				else
					return BC_INVALID_DEVICE_ID;
			}
		}
		else if(gSetup.getLicenseType()== Setup.LicenseType.FULL_VERSION)
		{
			return BC_SUCCESS;
		}
		else if(gSetup.getLicenseType() == Setup.LicenseType.DEMO_MODE)
			return BC_SUCCESS;
		else
			return BC_ILLEGAL_LIBRARY;
	}
	
	//Thread Code
	private TimerTask createInterruptTask()
	{
		// Runs on junkTimer's thread once junkTaskDelay has elapsed. Setting junkFlushDone is what
		// ends the drain. SystemClock.sleep does not end on an interrupt, and both the drain loop
		// and flushJunkData poll this flag.
		return new TimerTask()
		{
			
			@Override
			public void run() 
			{
				if(help)
					Log.d(TAG,"Timer Task to interrupt thread.........");

				junkThread.setUncaughtExceptionHandler(null);
				junkThread.interrupt();
				junkThread = null;
				junkFlushDone = true;
			}
		};
	}

	/**
	 * Reads and discards whatever arrives on inputStream while a flush runs. The inner loop polls
	 * available() every 50 ms until bytes appear or the flag is set. The outer loop then reads
	 * that many bytes into a throwaway buffer and repeats. Example: with 7 bytes waiting it
	 * allocates a 7-byte buffer and reads once. With none waiting it keeps polling until the 600
	 * ms timer sets junkFlushDone.
	 */
	private class JunkFlushThread extends Thread
	{
		JunkFlushThread()
		{}

		@Override
	    public void run()
		{
			try 
			{
				if(help)
					Log.e(TAG, "Checking the JUNK availability.......!");
				
				int available = 0;

				while(true)
				{
					available = 0;

					while(true)
					{
						if(help)
							Log.i(TAG,"Check availability : "+available);

						// Locks the stream object, so this check cannot run while sendCommand or
						// sendIdentityCommand hold the same monitor to wait for and read a reply.
						synchronized(inputStream)
						{
							available = inputStream.available();
						}

						if(help)
							Log.i(TAG,"Current JUNK availabile : "+available);

						SystemClock.sleep(50);
						
						if((available != 0) || junkFlushDone) 
							break;
					}

					SystemClock.sleep(25);

					if(help)
						Log.i(TAG,"toWaitForJunkAvailability: "+junkFlushDone);

					if(junkFlushDone)
					{
						if(help)
							Log.i(TAG,"Just another try to kill the thread..!");

						break;
					}
					else if((available > 0) && !junkFlushDone)
					{
						// A read may return fewer bytes than available() reported. The rest stays
						// in the stream and is picked up on a later pass.
						byte[] junkbuffer = new byte[available];
						int readBytes = inputStream.read(junkbuffer);

						if(help)
							Log.i(TAG,"Something Junk is Available.......: "+available+
															", and read: "+readBytes);
					}

					SystemClock.sleep(50);
				}
			} 
			catch (Exception e) 
			{
				// Any exception from the stream ends the draining and sets the flag, so
				// flushJunkData stops waiting.
				if(help)
					Log.e(TAG,"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				junkFlushDone = true;
				e.printStackTrace();
			}

			super.run();
	    }
	}

	/**
	 * Starts the drain thread before scheduling its stop, so junkThread is already set when the
	 * interrupt task runs 600 ms later. Exceptions are ignored.
	 */
	private void startJunkTimer()
	{
		try
		{
			if(help)
				Log.i(TAG,"Start Junk Timer.........");
	
			junkThread = new JunkFlushThread();
			junkThread.start();
	
			junkTimer = new Timer();
			junkTask = createInterruptTask();

			junkTimer.schedule(junkTask, junkTaskDelay);
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Stops the drain thread and the timer and forces junkFlushDone to true, so a drain loop that
	 * is still running exits on its next poll. Any exception is ignored.
	 */
	private void cancelJunkTimer()
	{
		try
		{
			if(help)
				Log.i(TAG,"Cancel Junk Timer.........");
	
			if(junkThread != null)
				junkThread.interrupt();
			junkThread = null;
			
			junkTimer.cancel();
			
			junkTask = null;
			junkTimer = null;
			junkThread = null;
			junkFlushDone = true;
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Blocks the caller until the drain ends. Normally that is about the 600 ms timer delay,
	 * polled in 50 ms steps, plus a fixed 500 ms pause after cleanup so the line is quiet before
	 * the next command is written.
	 */
	private void flushJunkData()
	{
		try
		{
			if(help)
				Log.i(TAG,"FlushJunkData");
	
			junkFlushDone = false;
			startJunkTimer();
	
			while(true)
			{
				if(help)
					Log.e(TAG,"Waiting for Junk......!");
	
				SystemClock.sleep(50);
				
				if(junkFlushDone == true)
					break;
			}
	
			cancelJunkTimer();
			cancelJunkTimer();

			if(help)
				Log.i(TAG,"Just a sleep......!");

			SystemClock.sleep(500);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Fires timeoutMillis after startTimeoutTimer. It raises timeoutFlag for whichever busy-wait
	 * loop is running and cancels its own timer.
	 */
	private TimerTask createTimeoutTask()
	{
		return new TimerTask()
		{
			
			@Override
			public void run() 
			{
				if(help)
					Log.d(TAG,"<<<<<<<<<<<<<<<< Timeout Happened >>>>>>>>>>>>>>>");
				timeoutFlag = true;
				cancelTimeoutTimer();
			}
		};
	}

	/**
	 * Creates a new Timer on every call and stores it in the static field, so cancelTimeoutTimer
	 * can reach only the most recent one.
	 */
	private void startTimeoutTimer()
	{
		try
		{
			timeoutTimer= new Timer();
			timeoutTask = createTimeoutTask();
			
			if(help)
				Log.d(TAG,"<<<<<<<<<<<<<<<< Timer Started >>>>>>>>>>>>>>>");
				
			timeoutTimer.schedule(timeoutTask, timeoutMillis);
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Runs both from the waiting thread and from the timeout task itself, so it can run twice for
	 * one command. On the second call timeoutTimer is null and the exception is swallowed.
	 */
	private void cancelTimeoutTimer()
	{
		try
		{
			timeoutTimer.cancel();
			timeoutTask = null;
			timeoutTimer = null;
			
			if(help)
				Log.d(TAG,"<<<<<<<<<<<<<<<< Timer Canceled >>>>>>>>>>>>>>>");

		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Sends one command and, when rsp is true, busy-waits for the first reply byte for up to
	 * timeoutMillis (5000 ms). Returns null on timeout or an I/O error, and always null when rsp
	 * is false.
	 * Otherwise it returns at most 25 reply bytes, cut to the count actually read.
	 */
	private synchronized byte [] sendCommand(byte []sndData,
			OutputStream outSt ,InputStream inSt,boolean rsp , int sleepValue)
	{
		int recv = 0;
		byte [] bytes = new byte [25];
		byte [] returnArray = null;
		try 
		{
			if(help)
				Log.d(TAG,"Command is "+HexString.bufferToHex(sndData));
				
			// Cleared before the timer starts, so a timeout left over from an earlier exchange
			// cannot end this wait.
			timeoutFlag = false;
			
			// Flushes pending output and pauses 50 ms before the timer starts, so the 5000 ms
			// budget covers only the write and the reply.
			outSt.flush();
			
			SystemClock.sleep(50);
			
			startTimeoutTimer();
			
			outSt.write(sndData);
			
			// Holding the stream's monitor blocks JunkFlushThread's availability check while this
			// wait and read run.
			synchronized(inSt)
			{
				// Busy-waits with no sleep. The loop ends at once when no reply is expected, on
				// the first available byte, or when the timeout task sets the flag.
				while(true)
				{
					if(rsp == false)
						break;
						
					if(timeoutFlag )
					{
						cancelTimeoutTimer();
						return null;
					}
					else if(inSt.available() > 0)
						break;
				}
				
				cancelTimeoutTimer();
				
				// sleepValue 10 selects a 1500 ms pause before the single read and any other value
				// selects 500 ms, giving the rest of a multi-byte reply time to arrive. Example:
				// fpsBaudCommand is sent with 10, the smartcard baud commands with 0.
				if(sleepValue == 10)
				{
					SystemClock.sleep(1500);
					if(help)
						Log.d(TAG,"LONG SLEEP");
				}
				else
				{
					SystemClock.sleep(500);
					if(help)
						Log.d(TAG,"SHORT SLEEP");
				}
				
				if(rsp == true)
					recv = inSt.read(bytes);
			}
			
			if(rsp == true)
			{
				if(help)
					Log.d(TAG,"Response is : "+recv+" : "+HexString.bufferToHex(bytes, 0, recv));
				else if(help)
					Log.d(TAG,"Response is not Expected");
				
			}
		} 
		catch (IOException e) 
		{
			if(help)
				Log.d(TAG,"sendrecv IOException generated");
			cancelTimeoutTimer();
			return null;
		}
		
		if(rsp == true)
		{
			// Copies the first recv bytes by going through hex text and back, so a 2-byte reply
			// gives a 2-byte array instead of the 25-byte buffer.
			returnArray =
				HexString.hexToBuffer(HexString.bufferToHex(bytes, 0, recv));
		}
		else
			returnArray = null;
		
		return(returnArray);
	}

	/**
	 * Drains stray input, then sends a 4-byte query, busy-waits up to 5000 ms and reads at most 10
	 * reply bytes. The result is reply byte 4 as an unsigned value from 0 to 255. Timeout, I/O
	 * error or a null stream give BC_FAILURE (-1), so any negative result means failure.
	 */
	private int sendIdentityCommand(OutputStream outSt ,InputStream inSt)
	{
		if(help)
			Log.d(TAG,"Inside identity command");

		flushJunkData();
		 
		byte [] recvdata = new byte[10];
		byte [] senddata = {-118,-51,-107,4};
		
		if(inSt == null || outSt == null)
			return BC_FAILURE;

		timeoutFlag = false;

		try 
		{
			outSt.flush();

			if(help)
				Log.d(TAG,"Identity command "+HexString.bufferToHex(senddata));
				
			startTimeoutTimer();
			SystemClock.sleep(50);
			outSt.write(senddata);
			
			// The 500 ms pause before polling gives more of the reply time to arrive before the
			// single read.
			SystemClock.sleep(500);

			synchronized (inSt) 
			{
				while (true) 
				{
					if(timeoutFlag)
					{
						cancelTimeoutTimer();
						return BC_FAILURE;
					}
					else if(inSt.available() > 0)
						break;
				}

				cancelTimeoutTimer();
				
				inSt.read(recvdata);
			}
			
			if(help)
				Log.d("response of","identity command"+HexString.bufferToHex(recvdata));
		 
		} 
		catch (IOException e) 
		{
			if(help)
				Log.d(TAG,"Exception Generated...!");

			return BC_FAILURE;
		}
		
		int retcode = 0;

		// Masking with 0xff turns the signed byte into 0 to 255. A reply byte of 0xA3, which Java
		// holds as -93, becomes 163. If fewer than 5 bytes were read, this byte keeps the 0 of the
		// new buffer.
		retcode |= ( 0xff  & recvdata[4]);

		if(help)
			Log.d(TAG,"Response of identity command : "+ Integer.toHexString(retcode));

		return retcode;
	}

	/**
	 * Switches the device into printer mode if it is not there, sends resetCommand and counts only
	 * the hex reply 80 as success. Success marks the smartcard and SAM PCBs as reset in Setup.
	 * Library, activation and prepareDevice failures return their own codes before anything is
	 * sent.
	 */
	public int iResetPeripheral9600()
	{
		if(help)
			Log.d(TAG,"Doing RESET BAUD Change Peripheral to 9600..........!");
	
		if(!gSetup.isLibLoaded())
			return BC_ILLEGAL_LIBRARY;
		if(!gSetup.isActivated())
			return demoVersionError;
		
		// Streams are reloaded only when both flags are set, meaning Setup reinitialized them and
		// this object has not picked them up yet. reinitStreams clears the second flag.
		if(gSetup.isStreamsReinitialized()&&gSetup.isBaudChangeStreamsChanged())
			reinitStreams();
		
		int retCode = prepareDevice();
		
		if(retCode != BC_SUCCESS)
			return retCode;
		
		String resetReply = null;
		boolean resetOk = false;
		
		flushJunkData();

		try
		{
			// When the mode already matches, retCode still holds BC_SUCCESS from prepareDevice, so
			// the reset goes ahead.
			if(gSetup.getModeIndex() != Setup.printerMagCode)
				retCode = gSetup.changeMode(Setup.printerMagCode, outputStream, inputStream);
			
			resetOk = (retCode == BC_SUCCESS)? true : false;
			if(resetOk)
			{
				resetReply = HexString.bufferToHex(sendCommand(resetCommand, outputStream, inputStream, true, 10));
				
				if(help)
					Log.d(TAG,"BAUD Change 9600 OVER..........! "+resetReply);
		
				if(resetReply.equals("80"))
				{
					gSetup.setSmartcardPcbReset(true);
					gSetup.setSamPcbReset(true);
				}
				else
					retCode = BC_FAILURE;
			}
			else
				retCode = BC_FAILURE;
		}
		catch(NullPointerException e)
		{
			// A NullPointerException in the mode change or in the reply handling is returned as
			// BC_FAILURE instead of reaching the caller.
			retCode = BC_FAILURE;
		}
		
		return retCode;
	}
	
	/**
	 * Installs the given streams in this object and in Setup and marks them reinitialized. Returns
	 * BC_SUCCESS once both streams are non-null, without sending anything.
	 */
	public int iResetBT9600(OutputStream thisOutputStream , InputStream thisInputStream)
	{
		if(help)
			Log.d(TAG,"Doing RESET BAUD Change Bluetooth to 9600..........!");
	
		if(!gSetup.isLibLoaded())
			return BC_ILLEGAL_LIBRARY;
		if(!gSetup.isActivated())
			return demoVersionError;
		try
		{
			if((thisOutputStream == null) || (thisInputStream == null))
			{
				return BC_PARAM_ERROR;
			}
		}
		catch(Exception e)
		{
			return BC_PARAM_ERROR;
		}
		
		outputStream = thisOutputStream;
		inputStream = thisInputStream;
		
		gSetup.setDeviceInput(thisInputStream);
		gSetup.setDeviceOutput(thisOutputStream);
		// Also marks Setup's streams as reinitialized. The peripheral methods reload from Setup
		// only if baudChangeStreamsChanged is set too, and this class never sets that flag to
		// true.
		gSetup.setStreamsReinitialized(true);
		
		boolean resOk = false;

		try
		{
			resOk = true;
		}
		catch(NullPointerException e)
		{
			resOk = false;
		}

		if(resOk == true)
			return BC_SUCCESS;
		else
			return BC_FAILURE;
	}
	
	/**
	 * Runs a fixed sequence over the current streams: printer mode, identity query and reset. It
	 * then does the mode and baud change for each peripheral the identity bits report, in the
	 * order primary smartcard, FPS, secondary smartcard and SAM, and ends with printer mode and
	 * printer baud. Only a failed identity query, a failed reset or a NullPointerException end it
	 * early with BC_FAILURE.
	 */
	public int iSwitchPeripheral1152()
	{
		if(help)
			Log.d(TAG,"Doing BAUD Change to 115200..........!");
		
		// Set before the library checks, so an early return leaves this header as the whole log.
		logSwitchPeriphral = "BAUD Change to 115200\n";
	
		if(!gSetup.isLibLoaded())
			return BC_ILLEGAL_LIBRARY;
		
		if(!gSetup.isActivated())
			return demoVersionError;

		if(gSetup.isStreamsReinitialized()&&gSetup.isBaudChangeStreamsChanged())
			reinitStreams();
			
		int retCode = prepareDevice();
		
		if(retCode != BC_SUCCESS)
			return retCode;

		boolean resetOk = false;
		int counter = 0;
		
		flushJunkData();

		try
		{
				
				if (help)
				{
					counter++;
					Log.e(TAG,": "+counter+" : "+"Printer Mode Command ");
				}
				
				logSwitchPeriphral = logSwitchPeriphral.concat("Sending Printer Mode Command\n");
				// The reply to the printer mode command is not checked. The reset is the first
				// step whose reply decides the outcome.
				sendCommand(printerModeCommand,outputStream,inputStream,true,0);

				logSwitchPeriphral = logSwitchPeriphral.concat("Sending Identity Command\n");
				
				
				int identity = sendIdentityCommand(outputStream , inputStream);
				String identityHex = String.format(" %2X ",identity);

				// Example: identity 163 (binary 1010 0011) sets bits 5, 1 and 0. The SAM, primary
				// smartcard and FPS steps run, and the secondary smartcard step is skipped.
				if(identity < 0)
				{
					logSwitchPeriphral = logSwitchPeriphral.concat("Identity Command Failed\n");
					
					if (help)
						Log.e(TAG,"Periphrals Identification failed "+identity);
			
					return BC_FAILURE;
				}
				else
				{
					logSwitchPeriphral = logSwitchPeriphral.concat("Identity Command Resp "+identityHex +"\n");
				}
			
				SystemClock.sleep(500);
				
				if (help)
				{
					counter++;
					Log.e(TAG,": "+counter+" : "+"Send Reset Command ");
				}

				logSwitchPeriphral = logSwitchPeriphral.concat("Sending Reset Command\n");

				// Only the first reply byte is compared with 0x80. On a timeout sendCommand
				// returns null, and indexing it throws a NullPointerException that the catch below
				// turns into BC_FAILURE.
				if(sendCommand(resetCommand,outputStream,inputStream,true,10)[0] != (byte)0x80)
				{
					logSwitchPeriphral = logSwitchPeriphral.concat("Reset Command Failed\n");
					
					if (help)
						Log.e(TAG,"Reset of Periphrals Failed");
			
					return BC_FAILURE;
				}
				else
				{
					logSwitchPeriphral = logSwitchPeriphral.concat("Reset Command Success\n");
					
					if (help)
					{
						Log.e(TAG,"Reset of Periphrals Done.......");
					}

				}

				gSetup.setSmartcardPcbReset(true);
				gSetup.setSamPcbReset(true);
				
				// Written straight to the Setup field instead of through changeMode, so no command
				// is sent for it.
				gSetup.currentMode = Setup.DeviceMode.PRINTER_MAG_MODE;

				if (help)
				{
					counter++;
					Log.e(TAG,": "+counter+" : "+"Primary Smartcard Mode Change");
				}
								
				// Identity response bits: 5 = SAM, 2 = secondary smartcard, 1 = primary smartcard, 0 = FPS
				boolean isSAM = (((1 & (identity >> 5)) == 1));
				boolean isPSC2 = (((1 & (identity >> 2)) == 1));
				boolean isPSC = (((1 & (identity >> 1)) == 1));
				boolean isFPS = (((1 & (identity)) == 1));

				if(isSAM)
				{
					if(help)
						Log.d(TAG,"Sam Reader is Present");
				}
				if(isPSC2)
				{
					if(help)
						Log.d(TAG,"Secondary Smartcard Reader is Present");
				}
				if(isPSC)
				{
					if(help)
						Log.d(TAG,"Primary Smartcard Reader is Present");
				}
				if(isFPS)
				{
					if(help)
						Log.d(TAG,"FPS is Present");
				}
				
				if(isPSC)
				{
					logSwitchPeriphral = logSwitchPeriphral.concat("Sending PSC Mode Command\n");
					if(help)
						Log.d(TAG,"Primary Smartcard Reader is Present");
					// retCode is refreshed only when a mode change is sent. If the device already
					// reports this mode, resetOk reflects retCode from the last step that set it.
					if(gSetup.getModeIndex() != Setup.primarySmartcardCode)
					{
						logSwitchPeriphral = logSwitchPeriphral.concat("PSC Mode Success\n");
						retCode = gSetup.changeMode(Setup.primarySmartcardCode, outputStream, inputStream);
					}
				
					resetOk = (retCode == BC_SUCCESS)? true : false;
					
					if(resetOk)
					{
						logSwitchPeriphral = logSwitchPeriphral.concat("PSC Mode Success\n");
						
						if(help)
						Log.e(TAG,": "+(++counter)+" : "+"Smartcard BAUD Change");
						
						logSwitchPeriphral = logSwitchPeriphral.concat("Sending PSC Baud Change\n");
				
					
						byte [] bytes = sendCommand(smartcardBaudCommand,outputStream,inputStream,true,0);
						
						if(bytes != null)
						{
							String resp = HexString.bufferToHex(bytes);
							
							if(help)
								Log.i(TAG, "<><>><><><><><<>>: Smartcard BAUD Change Resp: "+resp);
								
							// Only "F6" or "E6" counts as acknowledged; any other reply gets one
							// retry with retryBaudCommand. Neither outcome changes the return
							// value, and a failed retry only leaves smartcardPcbToggle unset.
							if(resp.equals("F6") || resp.equals("E6"))
							{
								gSetup.setSmartcardPcbToggle(true);
									
								if(help)
									Log.e(TAG,"SC Baud change successful verification Ack");

								logSwitchPeriphral = logSwitchPeriphral.concat("PSC Baud Change Success\n");
							}
							else
							{
								logSwitchPeriphral = logSwitchPeriphral.concat("PSC Baud Change Try Again\n");
					
							
								byte [] bResp = sendCommand(retryBaudCommand,outputStream,inputStream,true,0);
								
								if(bResp != null)
								{
									String resp_ = HexString.bufferToHex(bResp);
								
									if(resp_.equals("E6") || resp_.equals("F6"))
									{
										logSwitchPeriphral = logSwitchPeriphral.concat("PSC Baud Change Success\n");
										
										gSetup.setSmartcardPcbToggle(true);
										
										if(help)
											Log.e(TAG,"SC Baud change successful verification Ack");
									}
								}
							}
						}
					}
				}
				
				if (help)
				{
					counter++;
					Log.e(TAG,": "+counter+" : "+"FPS Mode Change");
				}

				if(isFPS)
				{
					if (help)
					Log.d(TAG,"FPS is Present");
					
					// retriesLeft = 1 allows at most two mode attempts, 1000 ms apart.
					int retriesLeft = 1;
					
					while(true)
					{
						// changeMode is sent only while the device is not already in FPS mode.
						// Once it is, each pass tests the retCode already held.
						if(gSetup.getModeIndex() != Setup.fpsCode)
						{
							logSwitchPeriphral = logSwitchPeriphral.concat("<"+retriesLeft+">"+"Sending FPS Mode Command\n");
							retCode = gSetup.changeMode(Setup.fpsCode, outputStream, inputStream);
						}
						
						resetOk = (retCode == BC_SUCCESS)? true : false;
						if(resetOk)
							break;
						
						if(retriesLeft>0)
						{
							retriesLeft--;
							SystemClock.sleep(1000);
						}
						else
							break;
						}
				
					if(resetOk)
					{
						logSwitchPeriphral = logSwitchPeriphral.concat("FPS Mode Success\n");

						if (help)
							Log.e(TAG,": "+(++counter)+" : "+"FPS BAUD Change");
						
						logSwitchPeriphral = logSwitchPeriphral.concat("Sending FPS Baud Change\n");
				
						// Any non-null reply is logged as success. The exact hex match only adds a
						// debug line, so the reply content changes no state.
						byte [] bytes = sendCommand(fpsBaudCommand,outputStream,inputStream,true,10);
						
						if(bytes != null)
						{
							logSwitchPeriphral = logSwitchPeriphral.concat("FPS Baud Change Success\n");
							
							if(HexString.bufferToHex(bytes).equals("02E20002E100EE010000801B121B03"))
							{
								if(help)
								Log.e(TAG,"FPS Baud change successful verification Ack");
							}
						}
						
						if (help)
							Log.e(TAG,": "+(++counter)+" : "+"FPS Ack");
						
						logSwitchPeriphral = logSwitchPeriphral.concat("Sending FPS Ack\n");
						
						// rsp false skips the wait and the read, but the 1500 ms pause chosen by
						// sleepValue 10 still applies.
						sendCommand(fpsAckCommand,outputStream,inputStream,false,10);
					}
				
				}
				
				if (help)
				{
					counter++;
					Log.e(TAG,": "+counter+" : "+"Secondary Smartcard Mode Change");
				}
				
				if(isPSC2)
				{
					logSwitchPeriphral = logSwitchPeriphral.concat("Sending SSC Mode Command\n");

					if(help)
						Log.d(TAG,"Secondary Smartcard Reader is Present");
				
					// As in the primary smartcard step, skipping the mode change leaves resetOk
					// tied to the previous retCode, for example the FPS result.
					if(gSetup.getModeIndex() != Setup.secondarySmartcardCode)
						retCode = gSetup.changeMode(Setup.secondarySmartcardCode, outputStream, inputStream);
						
					resetOk = (retCode == BC_SUCCESS)? true : false;
							
					if(resetOk)
					{
						logSwitchPeriphral = logSwitchPeriphral.concat("SSC Mode Success\n");
						
						if(help)
							Log.e(TAG,": "+(++counter)+" : "+"Smartcard BAUD Change");
					
						logSwitchPeriphral = logSwitchPeriphral.concat("Sending SSC Baud Change\n");
						// Same command and F6/E6 check as the primary smartcard step. Success sets
						// the same smartcard toggle flag in Setup.
						byte [] bytes = sendCommand(smartcardBaudCommand,outputStream,inputStream,true,0);
						
						if(bytes != null)
						{
							String resp = HexString.bufferToHex(bytes);
							
							if(help)
								Log.i(TAG, "<><>><><><><><<>>: Smartcard BAUD Change Resp: "+resp);
								
							if(resp.equals("E6") || resp.equals("F6"))
							{
								logSwitchPeriphral = logSwitchPeriphral.concat("SSC Baud change success\n");
								gSetup.setSmartcardPcbToggle(true);
								
								if(help)
									Log.e(TAG,"SC Baud change successful verification Ack");
							}
							else
							{
								logSwitchPeriphral = logSwitchPeriphral.concat("SSC Baud change again\n");

								byte [] bResp = sendCommand(retryBaudCommand,outputStream,inputStream,true,0);
								
								if(bResp != null)
								{
									String resp_ = HexString.bufferToHex(bResp);
								
									if(resp_.equals("E6") || resp_.equals("F6"))
									{
										logSwitchPeriphral = logSwitchPeriphral.concat("SSC Baud change success\n");

										gSetup.setSmartcardPcbToggle(true);
										
										if(help)
											Log.e(TAG,"SC Baud change successful verification Ack");
									}

								}
							}
						}
					}
				}
				
				if(isSAM)
				{
					logSwitchPeriphral = logSwitchPeriphral.concat("Sending SAM Mode Command\n");

					if(help)
					Log.d(TAG,"SAM Reader is Present");
				
					// Uses the same F6/E6 check as the smartcard steps, but success is recorded
					// with setSamPcbToggle instead of the smartcard toggle.
					if(gSetup.getModeIndex() != Setup.samCode)
						retCode = gSetup.changeMode(Setup.samCode, outputStream, inputStream);

					resetOk = (retCode == BC_SUCCESS)? true : false;
							
					if(resetOk)
					{
						logSwitchPeriphral = logSwitchPeriphral.concat("SAM Mode Success\n");
						if(help)
							Log.e(TAG,": "+(++counter)+" : "+"SAM BAUD Change");
					
						logSwitchPeriphral = logSwitchPeriphral.concat("Sending SAM Baud Change\n");
						
						byte [] bytes = sendCommand(smartcardBaudCommand,outputStream,inputStream,true,0);
						
						if(bytes != null)
						{
							String resp = HexString.bufferToHex(bytes);
							
							if(help)
								Log.i(TAG, "<><>><><><><><<>>: SAM BAUD Change Resp: "+resp);
								
							if(resp.equals("E6") || resp.equals("F6"))
							{
								logSwitchPeriphral = logSwitchPeriphral.concat("SAM Baud change success\n");
								gSetup.setSamPcbToggle(true);
								
								if(help)
									Log.e(TAG,"SAM Baud change successful verification Ack");
							}
							else
							{
								logSwitchPeriphral = logSwitchPeriphral.concat("SAM Baud change again\n");
								
								byte [] bResp = sendCommand(retryBaudCommand,outputStream,inputStream,true,0);
								
								if(bResp != null)
								{
									String resp_ = HexString.bufferToHex(bResp);
								
									if(resp_.equals("E6") || resp_.equals("F6"))
									{
										logSwitchPeriphral = logSwitchPeriphral.concat("SAM Baud change success\n");
										
										gSetup.setSamPcbToggle(true);

										if(help)
											Log.e(TAG,"SAM Baud change successful verification Ack");
									}

								}
							}
						}
					}
				}

				if (help)
				{
					counter++;
					Log.e(TAG,": "+counter+" : "+"Printer Mode Change");
				}
			
				logSwitchPeriphral = logSwitchPeriphral.concat("Sending Printer Mode Command\n");
				
				// Printer mode is restored last. The printer baud reply is read but not checked,
				// so this step never changes the return value.
				if(gSetup.getModeIndex() != Setup.printerMagCode)
					retCode = gSetup.changeMode(Setup.printerMagCode, outputStream, inputStream);
			
				resetOk = (retCode == BC_SUCCESS)? true : false;
				if(resetOk)
				{
					logSwitchPeriphral = logSwitchPeriphral.concat("Printer Mode Success\n");
					
					if (help)
						Log.e(TAG,": "+(++counter)+" : "+"Printer BAUD Change");

						
					logSwitchPeriphral = logSwitchPeriphral.concat("Sending Printer Baud Change\n");
			
					sendCommand(printerBaudCommand,outputStream,inputStream,true,0);
					logSwitchPeriphral = logSwitchPeriphral.concat("Printer Baud Change Complete\n");
				}
				
				if(help)
					Log.d(TAG,"Bluetooth BAUD Change process of peripherals is over please disconnect and reconnect the BT connection");
				
				// counter only advances when help is true, so stepCount is 0 when logging is off.
				// iSwitchBT1152 continues its step numbering from this value.
				stepCount = counter;
				logSwitchPeriphral = logSwitchPeriphral.concat("Baud Change PROCESS Complete\n");

		}
		
		catch(NullPointerException e)
		{
			e.printStackTrace();
			return BC_FAILURE;
		}
			
		// Returns BC_SUCCESS once the reset succeeded, even if a peripheral mode or baud step
		// failed. Those outcomes show only in logSwitchPeriphral and the Setup PCB flags.
		return BC_SUCCESS;
	}
	
	/**
	 * Installs the given streams here and in Setup, as iResetBT9600 does, then sends the three
	 * Bluetooth commands over them in order. Only a missing first reply returns BC_FAILURE. A
	 * first reply other than AAAA skips the second and third commands and still returns
	 * BC_SUCCESS, and the later replies are only logged.
	 */
	public int iSwitchBT1152(OutputStream thisOutputStream , InputStream thisInputStream)
	{
		if(help)
			Log.d(TAG,"Doing BAUD Change..........!");
	
		if(!gSetup.isLibLoaded())
			return BC_ILLEGAL_LIBRARY;
		if(!gSetup.isActivated())
			return demoVersionError;
		try
		{
			if((thisOutputStream == null) || (thisInputStream == null))
			{
				return BC_PARAM_ERROR;
			}
		}
		catch(Exception e)
		{
			return BC_PARAM_ERROR;
		}
		
		// The streams are installed before any command is sent, so they stay in use here and in
		// Setup even if the sequence fails later.
		outputStream = thisOutputStream;
		inputStream = thisInputStream;
		
		gSetup.setDeviceInput(thisInputStream);
		gSetup.setDeviceOutput(thisOutputStream);
		gSetup.setStreamsReinitialized(true);

		try
		{
			int counter = stepCount;
				{
					if (help)
					{
						counter++;
						Log.e(TAG,": "+counter+" : "+"Bluetooth BAUD Change");
					}
					
					logSwitchBT = "Bluetooth BAUD Change\n";
					logSwitchBT = logSwitchBT.concat("Sending BT Baud Change 8-aa cmd\n");

					// sleepValue 10 gives each of the three Bluetooth exchanges the 1500 ms pause
					// before its reply is read.
					byte[] resp = sendCommand(btBaudCommand,thisOutputStream,thisInputStream,true,10);
			
					if(resp == null)
					{
							logSwitchBT = logSwitchBT.concat("BT Baud Change 8-aa cmd Failed\n");

							if (help)
								Log.e(TAG,"1st BT baud change failed");
							return BC_FAILURE;
					}
					if(HexString.bufferToHex(resp).equals("AAAA"))
					{
						logSwitchBT = logSwitchBT.concat("BT Baud Change 8-aa cmd SUCCESS\n");

						if(help)
							Log.e(TAG,"<<<<<<<<<<<<<<<< 1 First Ack Received >>>>>>>>>>>>>>>>>>>>");
					
						if(help)
							Log.e(TAG,": "+(++counter)+" : "+"Bluetooth BAUD Change");

						
						logSwitchBT  = logSwitchBT.concat("Sending BT Baud Change 2nd 0105 cmd\n");
						byte[] resp2 = sendCommand(btSecondAckCommand,thisOutputStream,thisInputStream,true,10);
						
						if(HexString.bufferToHex(resp2).equals("0100"))
						{
							logSwitchBT = logSwitchBT.concat("BT Baud Change 2nd 0105 cmd Ack RECEIVED 0x01 0x00\n");
							if(help)
								Log.e(TAG,"<<<<<<<<<<<<<<<< 2 Second Ack Received >>>>>>>>>>>>>>>>>>>>");
						}
						
						if(help)
							Log.e(TAG,": "+(++counter)+" : "+"Bluetooth BAUD Change");

						
						logSwitchBT  = logSwitchBT.concat("Sending BT Baud Change 3rd 0080 cmd\n");
						byte[] resp3 = sendCommand(btThirdAckCommand,thisOutputStream,thisInputStream,true,10);
						
						if(HexString.bufferToHex(resp3).equals("0000"))
						{
							logSwitchBT = logSwitchBT.concat("BT Baud Change 3rd 0080 cmd Ack RECEIVED 0x00 0x00\n");
							if(help)
								Log.e(TAG,"<<<<<<<<<<<<<<<< 3 Third Ack Received >>>>>>>>>>>>>>>>>>>>");
						}
					}
			
				}

			if(help)
				Log.d(TAG,"Bluetooth BAUD Change process is OVER ");
			
			logSwitchBT = logSwitchBT.concat("BT Baud Change OVER\n");

		}
		catch(NullPointerException e)
		{
			// A NullPointerException anywhere in the Bluetooth sequence returns BC_FAILURE. The
			// streams installed above stay in place either way.
			e.printStackTrace();
			return BC_FAILURE;
		}
			
		return BC_SUCCESS;
	}
}
