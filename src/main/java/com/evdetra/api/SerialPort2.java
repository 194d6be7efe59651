package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SerialPort2
{
	
	private static final String TAG = "Prowess SDK 1.1.9SerialPort2";

	/**
	 * Stays SP2_FAILED until a call sets it. Each public call overwrites it, so read it right
	 * after the call.
	 */
	private int returnCode = SP2_FAILED;

	// Get Global Help
	private static volatile boolean help = Setup.help;

	public static final int SP2_SUCCESS = 0;
	public static final int SP2_FAILED = -1;
	public static final int SP2_NO_DATA = -2;
	public static final int SP2_TIME_OUT = -6;
	public static final int SP2_PARAM_ERROR = -7;
	public static final int SP2_PARTIAL_DATA_RECEIVED = -8;
	public static final int SP2_ILLEGAL_LIBRARY = -50;
	public static final int SP2_DEMO_VERSION = -51;
	public static final int SP2_INACTIVE_PERIPHERAL = -52;
	public static final int SP2_INVALID_DEVICE_ID = -53;
	
	/**
	 * Replaced by lTimeOut on each read. The default is one hour in milliseconds.
	 */
	private long readTimeout = (60 * 60 * 1000); // 3600 seconds OR
													// 60 minutes

	private volatile boolean timedOut = false;
	private volatile boolean dataAvailable = false;
	private InputStream inStream;
	private OutputStream outStream;
	Setup gSetup;
	private static Timer timeoutTimer;
	private TimerTask timeoutTask;
	private AvailabilityThread availabilityThread;

	private Timer junkTimer;
	private TimerTask junkTask;
	private long junkTimeout = 600; // 600 milliseconds
	private volatile boolean junkFlushed = false;
	private JunkFlushThread flushThread;

	private static Timer completeTimer;
	private TimerTask completeTask;
	private static volatile long completeTimeout = 0;
	/**
	 * These completion fields are static, so every instance shares one completion timer and one
	 * completion flag.
	 */
	private static volatile boolean completeTimedOut = false;

	public SerialPort2(Setup gSetup, OutputStream outputStream, InputStream inputStream) throws Exception
	{
		// All three arguments are required. The streams may be replaced later by refreshStreams.
		if(gSetup == null || outputStream == null || inputStream == null)
		{
			throw new Exception("Null Parameters");
		}
		this.inStream = inputStream;
		this.outStream = outputStream;
		this.gSetup = gSetup;
	}
	
	private void refreshStreams()
	{
		inStream = gSetup.getDeviceInput();
		outStream = gSetup.getDeviceOutput();
		
		// The flag is cleared so the streams are fetched again only after it is set again.
		gSetup.setSerialPort2StreamsChanged(false);
		if(help)
			Log.d(TAG,"IO streams Serial Port re initialized");			
	}


	/**
	 * Requires that serial port 1 is enabled and the library is loaded. The device is reset before
	 * the license is looked at. A license type not listed here gives SP2_ILLEGAL_LIBRARY.
	 */
	private synchronized int checkSetupState() 
	{
		if(!gSetup.isSerialPort1Enabled())
		{
			return SP2_INACTIVE_PERIPHERAL;
		}
		if(!gSetup.isLibLoaded())
		{
			return SP2_ILLEGAL_LIBRARY;
		}
		// Make sure default Serial Port1 is in effect
		gSetup.resetDevice(outStream, inStream);
		
		if(gSetup.getLicenseType() == Setup.LicenseType.DEVICE_LIST)
		{
			if(gSetup.isDeviceVerified())
			{
				return SP2_SUCCESS;
			}
			else 
			{
				// A device that is not yet verified is verified on each call. Only a result of 10
				// is accepted.
				int retVal = gSetup.verifyDevice(null, outStream, inStream);
				if(retVal == 10)
					return SP2_SUCCESS;
				else
					return SP2_INVALID_DEVICE_ID;				
			}
		}
		else if(gSetup.getLicenseType() == Setup.LicenseType.FULL_VERSION)
		{
			return SP2_SUCCESS;
		}		
		else if(gSetup.getLicenseType() == Setup.LicenseType.DEMO_MODE)
		{
			return SP2_SUCCESS;
		}
		return SP2_ILLEGAL_LIBRARY;
	}

	public int iGetReturnCode()
	{
		// Reading the return code may reload the streams as a side effect when that streams flag
		// is set.
		if(gSetup.isStreamsReinitialized())
		{
			// Test Feature
			if(gSetup.isSerialPort2StreamsChanged())
			{
				// Retrieved Streams
				refreshStreams();
			}
		}
		
		return returnCode;
	}
	

	private TimerTask createTimeoutTask()
	{
		return new TimerTask()
		{		
			@Override
			public void run() 
			{
				if(help)
					Log.d(TAG,"Timer Task to interrupt thread.........");
				
				// Supposedly Thread died immediately
				availabilityThread.setUncaughtExceptionHandler(null);
				// The task also sets timedOut itself, so the caller stops waiting however the
				// thread ends.
				availabilityThread.interrupt();
				availabilityThread = null;
				// Read Simply timed out
				timedOut = true;
				// This runs on the timer thread, so returnCode can change while the caller is
				// still inside a read. The catch blocks keep SP2_TIME_OUT for this reason.
				returnCode = SP2_TIME_OUT;
			}
		};
	}

	private void startTimeoutTimer()
	{
		try
		{
			if(help)
				Log.d(TAG,"Start Timer.........");
			
			availabilityThread = new AvailabilityThread();
			availabilityThread.start();

			// readTimeout holds the caller's lTimeOut in milliseconds at this point.
			timeoutTimer = new Timer();
			timeoutTask = createTimeoutTask();
            timeoutTimer.schedule(timeoutTask, readTimeout);
		}
		catch(Exception e)
		{
			returnCode = SP2_FAILED;
		}
	}

	private void cancelTimeoutTimer()
	{
		try
		{
			if(help)
				Log.d(TAG,"Cancel Timer.........");
			
			timeoutTimer.cancel();
			timeoutTask = null;
			timeoutTimer = null;
			if(availabilityThread != null)
				availabilityThread.interrupt();
			availabilityThread = null;
			// Setting dataAvailable here is what ends the caller's wait loop, whether this runs
			// from the caller or from the complete timer task.
			dataAvailable = true;
		}
		catch(Exception e)
		{
			returnCode = SP2_FAILED;
		}
	}

	private TimerTask createJunkTask()
	{
		return new TimerTask()
		{
			@Override
			public void run()
			{
				// Supposedly Thread died immediately
				flushThread.setUncaughtExceptionHandler(null);
				flushThread.interrupt();
				flushThread = null;
				// Junk flush period is over
				junkFlushed = true;
			}
		};
	}

	private void startJunkFlush()
	{
		try
		{
			flushThread = new JunkFlushThread();
			flushThread.start();

			junkTimer = new Timer();
			junkTask = createJunkTask();
			junkTimer.schedule(junkTask, junkTimeout);
		}
		catch(Exception e)
		{
			returnCode = SP2_FAILED;
		}
	}

	private void stopJunkFlush()
	{
		try
		{
			if(flushThread != null)
				flushThread.interrupt();
			flushThread = null;
			
			junkTimer.cancel();
			junkTask = null;
			junkTimer = null;

			flushThread = null;
			
			junkFlushed = true;
		}
		catch(Exception e)
		{
			returnCode = SP2_FAILED;
		}
	}

	private void flushJunkData()
	{
		try
		{
			if(help)
				Log.i(TAG,"FlushJunkData");
			
             // Cleared before the thread starts, otherwise the wait below could end at once.
             junkFlushed = false;

             startJunkFlush();

             do
             {
            	 if(help)
            		 Log.e(TAG,"Waiting for Junk......!");
            	 SystemClock.sleep(50);
             }while(!junkFlushed);

             stopJunkFlush();
             // Safety purpose
             stopJunkFlush();

			if(help)
				Log.i(TAG,"Just a sleep......!");
			// Adds about 500 ms after the 600 ms drain, so the caller is blocked for over a second
			// in total.
			SystemClock.sleep(500);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
    private TimerTask createCompleteTask()
    {
    	return new TimerTask()
    	{			
			@Override
			public void run()
			{
    			Log.v(TAG," ### <<<<< <<<< "+completeTimeout+" Complete Timeout Happened >>>> >>>>>");
				
    			// The complete timer ends a stalled read by reusing cancelTimeoutTimer, which sets
    			// dataAvailable to true. That releases the caller's wait loop; if no byte has come
    			// in the whole time, the timer is still there and the read is marked timed out.
    			// Once the first byte has come the timer is gone, and cancelling it again would
    			// record SP2_FAILED over the partial status.
    			completeTimedOut = true;
	    		// Timed out
    			if(timeoutTimer != null)
    			{
    				timedOut = true;
    				cancelTimeoutTimer();
    			}
			}
    	};
    }
    
    private void startCompleteTimer(long timeout,String errorSource)
    {
    	try
    	{
    		// Clear Flag
    		completeTimedOut = false;
    		// Re initialize
    		completeTimer = new Timer();
    		completeTask = createCompleteTask();
    		completeTimeout = timeout;
    		
    		if(help)
    			Log.v(TAG," ### <<<<< <<<< "+errorSource+" Complete Timer Started "+completeTimeout+" >>>> >>>>>");
    		completeTimer.schedule(completeTask, timeout);
    	}
    	catch(Exception e)
    	{
    		// Do Nothing here
    	}
    }
    
    /**
     * This is called on every exit, even after the timer has already fired. A timer that is
     * already null just ends up in the empty catch.
     */
    private void cancelCompleteTimer()
    {
    	try
    	{
    		// Cancel and nullify
    		completeTimer.cancel();
    		completeTask = null;
    		completeTimer = null;
    		
    		if(help)
    			Log.v(TAG," ### <<<<< <<<< Complete Timer Canceled >>>> >>>>>");
    	}
    	catch(Exception e)
    	{
    		// Do Nothing here
    	}
    }

	public byte[] bReadBinaryData(long lTimeOut, int iRespLen)
	{		
		// Order of checks: activation, optional stream refresh, setup state, streams, then
		// parameters. Each failure sets returnCode and returns null.
		if(!gSetup.isActivated())
		{
			returnCode = SP2_DEMO_VERSION;
			return null;
		}
		
		if(gSetup.isStreamsReinitialized())
		{
			// Test Feature
			if(gSetup.isSerialPort2StreamsChanged())
			{
				// Retrieved Streams
				refreshStreams();
			}
		}
		
		// Any failure from checkSetupState is passed to the caller as is.
		int bReturn = checkSetupState();
		if(bReturn != SP2_SUCCESS)
		{
			returnCode = bReturn;
			return null;
		}		
		
		if(this.inStream == null || outStream == null)
		{
			returnCode = SP2_FAILED;
			return null;
		}

		// Invalid time
		if(lTimeOut < 1)
		{
			// Parameters are checked before the mode switch, so a rejected call leaves the mode
			// unchanged.
			returnCode = SP2_PARAM_ERROR;
			return null;
		}		
		
		// Check Current mode is serial port 2
		if(gSetup.getModeIndex() != Setup.serialPort2Code)
		{
            // Only a result of 10 counts as success. From here on, every exit path switches back
            // to mode 1. Any new return added after this point must do the same.
            if(gSetup.changeMode(Setup.serialPort2Code, outStream, this.inStream) != Setup.SUCCESS)
            {
                returnCode = SP2_INACTIVE_PERIPHERAL;
                return null;
            }			
		}
		
		
		
		// Set to real milli seconds now to use timer service
		readTimeout = lTimeOut;
		timedOut = false;
		returnCode = SP2_SUCCESS;
		dataAvailable = false;

		try
		{
			outStream.flush();

			// Both timers start together with the same lTimeOut. The timeout timer limits only the
			// wait for the first byte, while the complete timer limits the wait plus the read.
			// With lTimeOut = 2000, a first byte at 1500 ms leaves about 500 ms to collect the
			// rest.
			SystemClock.sleep(50);
			
			// Start Timeout timer
			startTimeoutTimer();
			// Start Complete Timer
			startCompleteTimer(lTimeOut, " bReadBinaryData ");
			
			//Wait for timer to expire or data available....
			do
			{
				if(help)
					Log.e(TAG,"I am wating for input - Rcv : "+timedOut+", Avi : "+dataAvailable);							
				
				if(timedOut)
				{
					// Timeout happened Cancel timer
					cancelTimeoutTimer();
					
					// Cancel Complete Timer
					cancelCompleteTimer();
					
					// Update return code
					returnCode = SP2_TIME_OUT;
					// Change Mode to Serial Port 1
					if(gSetup.getModeIndex() != Setup.printerMagCode)
					{
						if(gSetup.changeMode(Setup.printerMagCode, outStream, this.inStream) != Setup.SUCCESS)
						{
							// UNKNNOWN ERROR
							returnCode = SP2_INACTIVE_PERIPHERAL;
							
							return null;
						}
					}
					// Rethrun Null byte
					return null;
				}
				// Wait for 100 millis back
				SystemClock.sleep(100);
			}
			while(!dataAvailable);
			
			// Data is available Cancel Timer
			cancelTimeoutTimer();
			
			// timedOut is checked again because the timeout task or the exception path of
			// AvailabilityThread can set it just as dataAvailable turns true. Without this check a
			// timed-out read would go on to the read loop.
			if(timedOut)
			{
				// Timeout happened Cancel timer
				cancelTimeoutTimer();
				// Cancel Complete Timer
				cancelCompleteTimer();
				
				// Update return code
				returnCode = SP2_TIME_OUT;
				// Change Mode to Serial Port 1
				if(gSetup.getModeIndex() != Setup.printerMagCode)
				{
					if(gSetup.changeMode(Setup.printerMagCode, outStream, this.inStream) != Setup.SUCCESS)
					{
						// UNKNNOWN ERROR
						returnCode = SP2_INACTIVE_PERIPHERAL;
						
						return null;
					}
				}
				// Rethrun Null byte
				return null;
			}
			
			// With iRespLen 0 the read loop is skipped and an empty array comes back as success. A
			// negative value fails when the array is allocated and ends up as SP2_FAILED in the
			// catch.
			int totalBytes = iRespLen;
			
			byte[] response = new byte[totalBytes];
			
			BufferedInputStream bufferedStream = new BufferedInputStream(inStream);

			ByteBuffer buffer = new ByteBuffer();
			int bytesRead = 0;
			int curResponseLength = totalBytes;
			int totalBytesRead = 0;
            while(curResponseLength > 0)
            {
            	int externalBytesAvailable = bufferedStream.available();
            	if(help)
            		Log.d(TAG,"> Reading...... "+externalBytesAvailable);

            	// The complete timer has fired. Whatever has arrived so far is returned, and the
            	// code SP2_PARTIAL_DATA_RECEIVED survives the success update further down.
            	if(completeTimedOut)
            	{
            		// Cancel Complete Timer
            		cancelCompleteTimer();
            		// Set proper return code
            		returnCode = SP2_PARTIAL_DATA_RECEIVED;
            		if(help)
            			Log.d(TAG,"> Incomplete data received "+totalBytesRead);
            		// Forefully Exit the loop
            		break;
            	}
            	
            	if(externalBytesAvailable == 0)
            	{
    				SystemClock.sleep(30);
    				if(help)
    					Log.d(TAG,"> Continuing as NO DATA Available "+externalBytesAvailable);
            		// Continue Correctly
            		continue;
            	}

                // Sizing the buffer to the bytes still missing keeps any single read from going
                // past iRespLen. For example, with iRespLen 10 and 4 bytes received, 6 remain and
                // the next read takes at most 6.
                byte[] bytesBuffer = new byte[curResponseLength];

				bytesRead = bufferedStream.read(bytesBuffer);
            	totalBytesRead += bytesRead;
                buffer.appendBytes(bytesBuffer, bytesRead);
            	
                // Only a positive count reduces the remainder, so a read that returns no bytes
                // does not end the loop.
                if(bytesRead > 0)
                	curResponseLength -= bytesRead;
                
				SystemClock.sleep(30);
				if(help)
					Log.i(TAG,">>> Expected  : "+totalBytes+", Read Now : "+bytesRead);				
				if(help)
					Log.d(TAG,">>> ReadSoFar : "+totalBytesRead+", Read Again.......? "+curResponseLength);
            }
                        
            cancelCompleteTimer();
            
            byte[] readBytes = buffer.getBuffer();
            int totalRead = readBytes.length;
            
            // The result always has exactly iRespLen bytes. If only 6 of 10 arrive, bytes 6 to 9
            // stay zero.
            if(totalRead > response.length)
            {
            	totalRead = response.length;
            }
            System.arraycopy(readBytes, 0, response, 0, totalRead);

			if(help)
				Log.d(TAG,"> Total Response : "+HexString.bufferToHex(response, 0, totalRead));				
			

			// Change Mode to Serial Port 1
			if(gSetup.getModeIndex() != Setup.printerMagCode)
			{
				if(gSetup.changeMode(Setup.printerMagCode, outStream, this.inStream) != Setup.SUCCESS)
				{
					// UNKNNOWN ERROR
					returnCode = SP2_INACTIVE_PERIPHERAL;					
					// Rethrun Null byte
					return null;
				}
			}
			
			// Update Success return code
			if(returnCode != SP2_PARTIAL_DATA_RECEIVED)
				returnCode = SP2_SUCCESS;
			
			return response;
		}
		catch(Exception e)
		{
			if(help)
				Log.d(TAG," bReadBinary SP1 Exception generated");
			e.printStackTrace();
			cancelCompleteTimer();
			
			// Thread killed Error returned by Timeout Timer
			if(returnCode != SP2_TIME_OUT)
				returnCode = SP2_FAILED;

			// Change Mode to Serial Port 1
			if(gSetup.getModeIndex() != Setup.printerMagCode)
			{
				if(gSetup.changeMode(Setup.printerMagCode, outStream, this.inStream) != Setup.SUCCESS)
				{
					// UNKNNOWN ERROR
					returnCode = SP2_INACTIVE_PERIPHERAL;					
					// Rethrun Null byte
					return null;
				}
			}
			return null;
		}
	}

	public byte[] bSendReceiveBinaryData(long lTimeOut, byte[] bDataToSend, int iRespLen)
	{		
		if(!gSetup.isActivated())
		{
			returnCode = SP2_DEMO_VERSION;
			return null;
		}
		
		if(gSetup.isStreamsReinitialized())
		{
			// Test Feature
			if(gSetup.isSerialPort2StreamsChanged())
			{
				// Retrieved Streams
				refreshStreams();
			}
		}
		
		
		int bReturn = checkSetupState();
		if(bReturn != SP2_SUCCESS)
		{
			returnCode = bReturn;
			return null;
		}		
		
		if(this.inStream == null || outStream == null)
		{
			returnCode = SP2_FAILED;
			return null;
		}
		
		// Invalid time
		if(lTimeOut < 1)
		{
			returnCode = SP2_PARAM_ERROR;
			return null;
		}
		
		// Checked before the mode switch, so an empty request never changes the mode.
		if(bDataToSend == null || bDataToSend.length == 0)
		{
			returnCode = SP2_PARAM_ERROR;
			return null;
		}
		
		// Check Current mode is serial port 2
		if(gSetup.getModeIndex() != Setup.serialPort2Code)
		{					
            if(gSetup.changeMode(Setup.serialPort2Code, outStream, this.inStream) != Setup.SUCCESS)
            {
                returnCode = SP2_INACTIVE_PERIPHERAL;
                return null;
            }			
		}
		
		
		// Set to real milli seconds now to use timer service
		readTimeout = lTimeOut;
		timedOut = false;
		returnCode = SP2_SUCCESS;
		dataAvailable = false;

		try
		{
			// The request is written before the timers start. A reply that arrives during the 50
			// ms sleep is seen on the first availability poll.
			outStream.flush();
			// Send Data
			outStream.write(bDataToSend);

			SystemClock.sleep(50);
			
			// Start Timeout timer
			startTimeoutTimer();
			// Start Complete Timer
			startCompleteTimer(lTimeOut, " bReadBinaryData ");
			
			//Wait for timer to expire or data available....
			do
			{
				if(help)
					Log.e(TAG,"I am wating for input - Rcv : "+timedOut+", Avi : "+dataAvailable);							
				
				if(timedOut)
				{
					// Timeout happened Cancel timer
					cancelTimeoutTimer();
					
					// Cancel Complete Timer
					cancelCompleteTimer();
					
					// Update return code
					returnCode = SP2_TIME_OUT;
					// Change Mode to Serial Port 1
					if(gSetup.getModeIndex() != Setup.printerMagCode)
					{
						if(gSetup.changeMode(Setup.printerMagCode, outStream, this.inStream) != Setup.SUCCESS)
						{
							// UNKNNOWN ERROR
							returnCode = SP2_INACTIVE_PERIPHERAL;
							
							return null;
						}
					}
					// Rethrun Null byte
					return null;
				}
				// Wait for 100 millis back
				SystemClock.sleep(100);
			}
			while(!dataAvailable);
			
			// Data is available Cancel Timer
			cancelTimeoutTimer();
			
			if(timedOut)
			{
				// Timeout happened Cancel timer
				cancelTimeoutTimer();
				
				// Cancel Complete Timer
				cancelCompleteTimer();
				
				// Update return code
				returnCode = SP2_TIME_OUT;
				// Change Mode to Serial Port 1
				if(gSetup.getModeIndex() != Setup.printerMagCode)
				{
					if(gSetup.changeMode(Setup.printerMagCode, outStream, this.inStream) != Setup.SUCCESS)
					{
						// UNKNNOWN ERROR
						returnCode = SP2_INACTIVE_PERIPHERAL;
						
						return null;
					}
				}
				// Rethrun Null byte
				return null;
			}
			
			int totalBytes = iRespLen;
			
			byte[] response = new byte[totalBytes];
			
			BufferedInputStream bufferedStream = new BufferedInputStream(inStream);

			ByteBuffer buffer = new ByteBuffer();
			int bytesRead = 0;
			int curResponseLength = totalBytes;
			int totalBytesRead = 0;
            while(curResponseLength > 0)
            {
            	int externalBytesAvailable = bufferedStream.available();
            	if(help)
            		Log.d(TAG,"> Reading...... "+externalBytesAvailable);

            	if(completeTimedOut)
            	{
            		// Cancel Complete Timer
            		cancelCompleteTimer();
            		// Set proper return code
            		returnCode = SP2_PARTIAL_DATA_RECEIVED;
            		if(help)
            			Log.d(TAG,"> Incomplete data received "+totalBytesRead);
            		// Forefully Exit the loop
            		break;
            	}
            	
            	if(externalBytesAvailable == 0)
            	{
    				SystemClock.sleep(30);
    				if(help)
    					Log.d(TAG,"> Continuing as NO DATA Available "+externalBytesAvailable);
            		// Continue Correctly
            		continue;
            	}

                byte[] bytesBuffer = new byte[curResponseLength];

				bytesRead = bufferedStream.read(bytesBuffer);
            	totalBytesRead += bytesRead;
                buffer.appendBytes(bytesBuffer, bytesRead);
            	
                if(bytesRead > 0)
                	curResponseLength -= bytesRead;
                
				SystemClock.sleep(30);
				if(help)
					Log.i(TAG,">>> Expected  : "+totalBytes+", Read Now : "+bytesRead);				
				if(help)
					Log.d(TAG,">>> ReadSoFar : "+totalBytesRead+", Read Again.......? "+curResponseLength);
            }
                        
            cancelCompleteTimer();
            
            byte[] readBytes = buffer.getBuffer();
            int totalRead = readBytes.length;
            
            if(totalRead > response.length)
            {
            	totalRead = response.length;
            }
            System.arraycopy(readBytes, 0, response, 0, totalRead);

			if(help)
				Log.d(TAG,"> Total Response : "+HexString.bufferToHex(response, 0, totalRead));				
			

			// Change Mode to Serial Port 1
			if(gSetup.getModeIndex() != Setup.printerMagCode)
			{
				if(gSetup.changeMode(Setup.printerMagCode, outStream, this.inStream) != Setup.SUCCESS)
				{
					// UNKNNOWN ERROR
					returnCode = SP2_INACTIVE_PERIPHERAL;					
					// Rethrun Null byte
					return null;
				}
			}
			
			// Update Success return code
			if(returnCode != SP2_PARTIAL_DATA_RECEIVED)
				returnCode = SP2_SUCCESS;
			
			return response;
		}
		catch(Exception e)
		{
			if(help)
				Log.d(TAG," bReadBinary SP1 Exception generated");
			e.printStackTrace();
			cancelCompleteTimer();
			
			// Thread killed Error returned by Timeout Timer
			if(returnCode != SP2_TIME_OUT)
				returnCode = SP2_FAILED;

			// Change Mode to Serial Port 1
			if(gSetup.getModeIndex() != Setup.printerMagCode)
			{
				if(gSetup.changeMode(Setup.printerMagCode, outStream, this.inStream) != Setup.SUCCESS)
				{
					// UNKNNOWN ERROR
					returnCode = SP2_INACTIVE_PERIPHERAL;					
					// Rethrun Null byte
					return null;
				}
			}
			return null;
		}
	}
	public String stScanBarCode(long lTimeOut)
	{
		if(!gSetup.isActivated())
		{
			returnCode = SP2_DEMO_VERSION;
			return null;
		}
		
		if(gSetup.isStreamsReinitialized())
		{
			// Test Feature
			if(gSetup.isSerialPort2StreamsChanged())
			{
				// Retrieved Streams
				refreshStreams();
			}
		}
		
		int bReturn = checkSetupState();
		if(bReturn != SP2_SUCCESS)
		{
			returnCode = bReturn;
			return null;
		}		
		
		if(this.inStream == null || outStream == null)
		{
			returnCode = SP2_FAILED;
			return null;
		}

		// Invalid time
		if(lTimeOut < 1)
		{
			returnCode = SP2_PARAM_ERROR;
			return null;
		}

		// Check Current mode is serial port 2
		if(gSetup.getModeIndex() != Setup.serialPort2Code)
		{		
            if(gSetup.changeMode(Setup.serialPort2Code, outStream, this.inStream) != Setup.SUCCESS)
            {
                returnCode = SP2_INACTIVE_PERIPHERAL;
                return null;
            }			
		}
		
		// Set to real milli seconds now to use timer service
		readTimeout = lTimeOut;
		timedOut = false;
		returnCode = SP2_SUCCESS;
		dataAvailable = false;


		// The barcode is read in a single call into 100 bytes. Any longer code is cut to what that
		// one read returns.
		byte[] response = new byte[100];
		try
		{
			outStream.flush();

			SystemClock.sleep(50);
			// Start Timeout timer
			startTimeoutTimer();

			//Wait for timer to expire or data available....
			do
			{
				if(help)
					Log.e("Prowess SDK 1.1.9SerialPort2","I am wating for input - Rcv : "+timedOut+", Avi : "+dataAvailable);							
				
				// The scan path has no complete timer. Only the wait for the first byte is limited
				// by lTimeOut.
				if(timedOut)
				{
					// Timeout happened Cancel timer
					cancelTimeoutTimer();
					// Update return code
					returnCode = SP2_TIME_OUT;
					// Change Mode to Serial Port 1
					if(gSetup.getModeIndex() != Setup.printerMagCode)
					{
						if(gSetup.changeMode(Setup.printerMagCode, outStream, this.inStream) != Setup.SUCCESS)
						{
							// UNKNNOWN ERROR
							returnCode = SP2_INACTIVE_PERIPHERAL;
							
							return null;
						}
					}
					// Rethrun Null byte
					return null;
				}
				// Wait for 100 millis back
				SystemClock.sleep(100);
			}
			while(!dataAvailable);
			
			// Data is available Cancel Timer
			cancelTimeoutTimer();
			
			if(timedOut)
			{
				// Timeout happened Cancel timer
				cancelTimeoutTimer();
				// Update return code
				returnCode = SP2_TIME_OUT;
				// Change Mode to Serial Port 1
				if(gSetup.getModeIndex() != Setup.printerMagCode)
				{
					if(gSetup.changeMode(Setup.printerMagCode, outStream, this.inStream) != Setup.SUCCESS)
					{
						// UNKNNOWN ERROR
						returnCode = SP2_INACTIVE_PERIPHERAL;
						
						return null;
					}
				}
				// Rethrun Null byte
				return null;
			}
			
			// Simply Read
			new ByteBuffer();

			// Give the scanner time to deliver the whole code
            SystemClock.sleep(500);
            
            // One read after a fixed 500 ms pause. Bytes that arrive later are left in the stream
            // for the next call.
            int bytesAvailable = inStream.read(response);
            if(help)
            	Log.d("New Data"," Current read data length: "+bytesAvailable);
            
			String stResponse = HexString.hexToString(HexString.bufferToHex(response));

			// Change Mode to Serial Port 1
			if(gSetup.getModeIndex() != Setup.printerMagCode)
			{
				if(gSetup.changeMode(Setup.printerMagCode, outStream, this.inStream) != Setup.SUCCESS)
				{
					// UNKNNOWN ERROR
					returnCode = SP2_INACTIVE_PERIPHERAL;
					
					return null;
				}
			}
			
			// Update return code
			returnCode = SP2_SUCCESS;
			return stResponse.trim();
		}
		catch(Exception e)
		{
			if(help)
				Log.d("Prowess SDK 1.1.9SerialPort2","SP1 stScanBarcode Exception generated");
			e.printStackTrace();
			// Change Mode to Serial Port 1
			if(gSetup.getModeIndex() != Setup.printerMagCode)
			{
				if(gSetup.changeMode(Setup.printerMagCode, outStream, this.inStream) != Setup.SUCCESS)
				{
					// UNKNNOWN ERROR
					returnCode = SP2_INACTIVE_PERIPHERAL;

					return null;
				}
			}	
			// Only timer event can change its value
			if(returnCode != SP2_TIME_OUT)
				// Update return code
				returnCode = SP2_FAILED;
			
			return null;
		}
	}

	public void vSendData(String stData)
	{
		if(!gSetup.isActivated())
		{
			returnCode = SP2_DEMO_VERSION;
			return ;
		}
		
		if(gSetup.isStreamsReinitialized())
		{
			// Test Feature
			if(gSetup.isSerialPort2StreamsChanged())
			{
				// Retrieved Streams
				refreshStreams();
			}
		}
		
		int bReturn = checkSetupState();
		if(bReturn != SP2_SUCCESS)
		{
			returnCode = bReturn;
			return ;
		}		
		
		if(this.inStream == null || outStream == null)
		{
			returnCode = SP2_FAILED;
			return ;
		}
		
		if(stData == null || stData.length() == 0)
		{
			returnCode = SP2_PARAM_ERROR;
			return ;
		}

		// Check Current mode is serial port 2
		if(gSetup.getModeIndex() != Setup.serialPort2Code)
		{			
            if(gSetup.changeMode(Setup.serialPort2Code, outStream, this.inStream) != Setup.SUCCESS)
            {
                returnCode = SP2_INACTIVE_PERIPHERAL;
                return ;
            }			
		}
		
		// Convert to command buffer
		byte[] cmd = new byte[0];
		try
		{
			// Parsing happens after the mode switch, so the parse error path also restores mode 1.
			cmd = HexString.hexToBuffer(stData);
		}
		catch(NumberFormatException e)
		{
			e.printStackTrace();
			returnCode = SP2_PARAM_ERROR;
			// Change Mode to Serial Port 1
			if(gSetup.getModeIndex() != Setup.printerMagCode)
			{
				if(gSetup.changeMode(Setup.printerMagCode, outStream, this.inStream) != Setup.SUCCESS)
				{
					// UNKNNOWN ERROR
					returnCode = SP2_INACTIVE_PERIPHERAL;
					
					return ;
				}
			}		
			return ;
		}

		try
		{
			outStream.flush();
			// The mode is switched back right after writing. No reply is waited for.
			outStream.write(cmd);

			// Change Mode to Serial Port 1
			if(gSetup.getModeIndex() != Setup.printerMagCode)
			{
				if(gSetup.changeMode(Setup.printerMagCode, outStream, this.inStream) != Setup.SUCCESS)
				{
					// UNKNNOWN ERROR
					returnCode = SP2_INACTIVE_PERIPHERAL;
					
					return ;
				}
			}
			
			// Update success code
			returnCode = SP2_SUCCESS;
			if(help)
				Log.d(TAG,"Send Data  cmd"+HexString.bufferToHex(cmd));
			return ;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Change Mode to Serial Port 1
			if(gSetup.getModeIndex() != Setup.printerMagCode)
			{
				if(gSetup.changeMode(Setup.printerMagCode, outStream, this.inStream) != Setup.SUCCESS)
				{
					// UNKNNOWN ERROR
					returnCode = SP2_INACTIVE_PERIPHERAL;
					
					return ;
				}
			}	
			// Update Error code
			returnCode = SP2_FAILED;
			return ;
		}
	}
	public void vSendData(byte[] bData)
	{
		if(!gSetup.isActivated())
		{
			returnCode = SP2_DEMO_VERSION;
			return ;
		}
		
		if(gSetup.isStreamsReinitialized())
		{
			// Test Feature
			if(gSetup.isSerialPort2StreamsChanged())
			{
				// Retrieved Streams
				refreshStreams();
			}
		}
		
		int bReturn = checkSetupState();
		if(bReturn != SP2_SUCCESS)
		{
			returnCode = bReturn;
			return ;
		}		
		
		if(this.inStream == null || outStream == null)
		{
			returnCode = SP2_FAILED;
			return ;
		}
		
		if(bData == null || bData.length == 0)
		{
			returnCode = SP2_PARAM_ERROR;
			return ;
		}

		// Check Current mode is serial port 2
		if(gSetup.getModeIndex() != Setup.serialPort2Code)
		{			
            if(gSetup.changeMode(Setup.serialPort2Code, outStream, this.inStream) != Setup.SUCCESS)
            {
                returnCode = SP2_INACTIVE_PERIPHERAL;
                return ;
            }			
		}
		
		try
		{
			outStream.flush();
			outStream.write(bData);

			// Change Mode to Serial Port 1
			if(gSetup.getModeIndex() != Setup.printerMagCode)
			{
				if(gSetup.changeMode(Setup.printerMagCode, outStream, this.inStream) != Setup.SUCCESS)
				{
					// UNKNNOWN ERROR
					returnCode = SP2_INACTIVE_PERIPHERAL;
					
					return ;
				}
			}
			
			// Update success code
			returnCode = SP2_SUCCESS;
			if(help)
				Log.d(TAG,"Send Data  cmd"+HexString.bufferToHex(bData));
			return ;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Change Mode to Serial Port 1
			if(gSetup.getModeIndex() != Setup.printerMagCode)
			{
				if(gSetup.changeMode(Setup.printerMagCode, outStream, this.inStream) != Setup.SUCCESS)
				{
					// UNKNNOWN ERROR
					returnCode = SP2_INACTIVE_PERIPHERAL;
					
					return ;
				}
			}	
			// Update Error code
			returnCode = SP2_FAILED;        
			return ;
		}
	}
	
    /**
     * Polls every 200 ms until the stream reports at least one byte. It also ends, quietly, when
     * a timer interrupts it, and with an exception when the stream fails.
     */
    class AvailabilityThread extends  Thread
    {
           @Override
           public void run()
           {
                  try
                  {
                	  if(help)
                		  Log.e(TAG,"Checking the availability.......!");
                        
                        int available = 0; 
                        do
                        {
                        	// Locks on the stream object, as JunkFlushThread does, so their
                        	// availability checks do not overlap.
                        	synchronized(inStream)
                        	{
								available = inStream.available();
							}

                        	SystemClock.sleep(200);
                        	// SystemClock.sleep keeps an interrupt pending instead of throwing, so
                        	// the timers' interrupt is seen here and ends the polling.
                        	if(isInterrupted())
                        		return;
                        }while(available == 0);
                        
                        // Set Data available
                        dataAvailable = true;
                        
            			if(help)
                        	Log.d(TAG,"Something is Available.......: "+available);
                  }
                  catch(Exception e)
                  {
                	  if(help)
                		  Log.e(TAG,"SUCCESSFULLY INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
                        dataAvailable = true;
                        timedOut = true;
                        returnCode = SP2_TIME_OUT;
                        e.printStackTrace();
                  }
                  // Thread.run does nothing here because no Runnable was given to the thread.
                  super.run();
           }
    }        

    /**
     * Drains and discards whatever arrives until the junk task sets junkFlushed or interrupts the
     * thread.
     */
    private class JunkFlushThread extends  Thread
    {
           @Override
           public void run()
           {
                  try
                  {
                        int available = 0; 
                        
                        // Runs until the junk timer interrupts the thread or sets the flag
                        do
                        {
	                            do
	                            {
	                            	synchronized(inStream)
	                            	{
										available = inStream.available();
									}

	                            	SystemClock.sleep(50);
	                            }while(available == 0 && !junkFlushed);
	                            
	                            SystemClock.sleep(25);
	                            
	                            if(junkFlushed)
	                            	break;
	                            
	                            if(available > 0 && !junkFlushed)
	                            {
	 	                           // Reads exactly the number of bytes reported as available, so
	 	                           // the read does not wait for more.
	 	                           byte[] availableBuffer = new byte[available];
	 	                           
	 	                           inStream.read(availableBuffer);
	                            }
	                            
						 		SystemClock.sleep(50);
                        }while(true);
                        
                  }
                  catch(Exception e)
                  {
                	  if(help)
                		  Log.e(TAG,"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
                        junkFlushed = true;
                        e.printStackTrace();
                  }
                  super.run();
           }
    }           
}
