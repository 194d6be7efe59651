package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>This class provides read/write operation on serial port.
 * 
 */
public class SerialPort1 {

	/**
	 * Starts as SP1_FAILED until the first operation sets a code.
	 */
	private int returnCode = SP1_FAILED;

	private static volatile boolean help = Setup.help;

	private static final String TAG = "Prowess SDK 1.1.9SerialPort1";

	/** 0 - Returned when the operation is successful. */
	public static final int SP1_SUCCESS = 0;

	/** -1 - Returned when the operation fails. */
	public static final int SP1_FAILED = -1;

	/** -2 - Returned when there is no data. */
	public static final int SP1_NO_DATA = -2;

	/** -6 - Returned when the operation times out. */
	public static final int SP1_TIME_OUT = -6;

	/** -7 - Returned when Invalid parameter is passed. */
	public static final int SP1_PARAM_ERROR = -7;

	/**
	 * -8 - Returned when the partial data is received according to the specified
	 * length.
	 */
	public static final int SP1_PARTIAL_DATA_RECEIVED = -8;

	/** -50 - Returned when Illegal library is found. */
	public static final int SP1_ILLEGAL_LIBRARY = -50;

	/** -51 - Returned when demo version is used. */
	public static final int SP1_DEMO_VERSION = -51;

	/** -52 - Returned when peripheral is inactive in the SDK. */
	public static final int SP1_INACTIVE_PERIPHERAL = -52;

	/** -53 - Returned when the device is not in the licensed device list. */
	public static final int SP1_INVALID_DEVICE_ID = -53;

	// Timer and Thread for sendReceiveBinary and Data Available
	private long readTimeout = 1 * 60 * 60 * 1000; // 1 hour in
													// milliSec.............

	private static Timer timeoutTimer;

	private TimerTask timeoutTask;

	private volatile boolean timedOut = false;

	private volatile boolean dataAvailable = false;

	private AvailabilityThread availabilityThread;

	// Timer and Thread for sendReceiveBinary and Data Available

	// Timer and Thread for Complete data

	private static Timer completeTimer;

	private TimerTask completeTask;

	private static volatile long completeTimeout = 0;

	private static volatile boolean completeTimedOut = false;

	// Timer and Thread for Complete data

	// Timer and Thread for Junk Data

	private Timer junkTimer;

	private TimerTask junkTask;

	/**
	 * Each flush discards incoming data for this long, 300 ms.
	 */
	private long junkTimeout = 300; // Junk Flush Time in millisec

	private volatile boolean junkFlushed = false;

	private JunkFlushThread junkFlushThread;

	// Timer and Thread for Junk Data

	private InputStream inStream;

	private OutputStream outStream;

	Setup gSetup;

	/**
	 * C'tor
	 */
	public SerialPort1(Setup gSetup, OutputStream out, InputStream in)
			throws Exception {
		// All three arguments are required; a null throws before any field is set.
		if (gSetup == null || out == null || in == null)
			throw new Exception("Null Parameters");
		inStream = in;
		outStream = out;
		this.gSetup = gSetup;
	}
	
	private void reinitStreams() {
		inStream = gSetup.getDeviceInput();
        outStream = gSetup.getDeviceOutput();
        
        // Clearing the flag makes the swap happen once; later calls keep these streams until the
        // flag is set again. If Setup hands back null here, the next operation fails with
        // SP1_FAILED at its stream check.
        gSetup.setSerialPort1StreamsChanged(false);
        
        if (help) Log.d(TAG, "IO streams Serial Port re initialized");		
	}
	
	

	/**
	 * This private function prepares the device to function properly. It
	 * checks the peripheral availability, the library authenticity and the
	 * license type.
	 * 
	 * @return SP1_SUCCESS on success or respective error code on failure.
	 */
	synchronized private int prepareDevice() {

		// 1. Check the peripheral status.
		if (gSetup.isSerialPort1Enabled() == false)
			return SP1_INACTIVE_PERIPHERAL;

		// 2. Check for the lib; it's actual or not..... 
		if (gSetup.isLibLoaded()== false)
			return SP1_ILLEGAL_LIBRARY;

		// The device is reset after the enable and library checks and before any license check.
		gSetup.resetDevice(outStream, inStream);

		// 3. Check the device type (registered, demo etc)
		if (gSetup.getLicenseType() == Setup.LicenseType.DEVICE_LIST) {

			// 4. Check whether the device is already verified

			boolean keyFound = gSetup.isDeviceVerified();

			// An already verified device falls through to the final SP1_SUCCESS without calling
			// verifyDevice again.
			if (keyFound == false) {
				// verify the device against the device list
				int sts = gSetup.verifyDevice(null, outStream, inStream);
				// verifyDevice must return exactly 10; any other value rejects the device.
				if (sts != 10)
					return SP1_INVALID_DEVICE_ID;
				return SP1_SUCCESS;

			}

		} else if (gSetup.getLicenseType() == Setup.LicenseType.FULL_VERSION) {
			return SP1_SUCCESS;
		} else if (gSetup.getLicenseType() == Setup.LicenseType.DEMO_MODE) {
			return SP1_SUCCESS;
		} else {
			return SP1_ILLEGAL_LIBRARY;

		}

		return SP1_SUCCESS;

	}

	/**
	 * Gets the return code of the last operation.
	 * 
	 * @return one of the error code defined.
	 */
	public int iGetReturnCode() {
		// Reading the return code can also swap the streams when serialPort1StreamsChanged is set. The stored
		// code itself is not changed.
		if (gSetup.isStreamsReinitialized() && gSetup.isSerialPort1StreamsChanged() )
			reinitStreams();
		return returnCode;
	}

	/**
	 * This is private timer for send-receive functions, it will release the lock
	 * on "inStream" by raising the exception and avoid preventing other threads
	 * which may be waiting for lock on "inStream"
	 * 
	 */
	private TimerTask createTimeoutTask() {
		return new TimerTask() {

			public void run() {
				if (help)
					Log.d(TAG, "Timer Task to interrupt thread.........");
				availabilityThread.setUncaughtExceptionHandler(null);
				// introducing exception in availabilityThread thread to release
				// lock on "inStream"
				availabilityThread.interrupt();
				// Once interrupted, the thread is dropped; from here the result reaches the caller
				// only through timedOut and returnCode.
				availabilityThread = null;
				timedOut = true;
				returnCode = SP1_TIME_OUT;
			}
		};
	}

	/**
	 * Starts the timer
	 */
	private void startTimeoutTimer() {
		try {
			if (help)
				Log.d(TAG, "Start Timer.........");
			// starts a thread for waiting for code availability.........!

			availabilityThread = new AvailabilityThread();
			availabilityThread.start();

			timeoutTimer = new Timer();
			timeoutTask = createTimeoutTask();
			// A java.util.Timer keeps its own thread until cancel() is called. cancelTimeoutTimer
			// does that once data arrives or time runs out.
			timeoutTimer.schedule(timeoutTask, readTimeout);
		} catch (Exception ex) {
			returnCode = SP1_FAILED;
		}
	}

	/**
	 * This method cancels the existing timeout timer
	 */
	private void cancelTimeoutTimer() {
		try {
			if (help)
				Log.d(TAG, "Cancel Timer.........");
			timeoutTimer.cancel();
			timeoutTask = null;
			timeoutTimer = null;
			if (availabilityThread != null)
				availabilityThread.interrupt();
			availabilityThread = null;
			// Setting dataAvailable on cancel lets a waiting loop exit even when the cancel comes
			// from the complete timer rather than from arriving data.
			dataAvailable = true;
		} catch (Exception e) {
			returnCode = SP1_FAILED;
		}
	}

	/**
	 * This private timer for bReadBinary, it will set the completeTimedOut to true on the time out
	 */
	private TimerTask createCompleteTask() {
		return new TimerTask() {

			public void run() {
				Log.v(TAG, " ### <<<<< <<<< " + SerialPort1.completeTimeout + " Complete Timeout Happened >>>> >>>>>");
				completeTimedOut = true;
				// Once the first byte has come the timeout timer is gone, and the read loop sees
				// completeTimedOut and ends with SP1_PARTIAL_DATA_RECEIVED; cancelling the timer
				// again would record SP1_FAILED over that status. While it is still there no byte
				// has come in the whole time: cancelling it sets dataAvailable, which frees the
				// waiting loop, and the read ends as a time-out.
				if (timeoutTimer != null) {
					timedOut = true;
					cancelTimeoutTimer();
				}
			}
		};
	}

	/**
	 * Starts the timer
	 */
	private void startCompleteTimer( long completeTm, String name ) {
		try {
			// Cleared before scheduling so a flag left by an earlier call cannot end this read at
			// once. completeTimer, completeTimeout and completeTimedOut are static, so every
			// SerialPort1 instance shares them.
			completeTimedOut = false;

			completeTimer = new Timer();
			completeTask = createCompleteTask();
			completeTimeout = completeTm;
			if (help)
				Log.v(TAG, " ### <<<<< <<<< " + name + " Complete Timer Started " + SerialPort1.completeTimeout + " >>>> >>>>>");
			completeTimer.schedule(completeTask, completeTm);
		} catch (Exception ex) {
		}
	}

	/**
	 * Cancels the complete timer
	 */
	private void cancelCompleteTimer() {
		try {
			completeTimer.cancel();
			completeTask = null;
			completeTimer = null;
			if (help)
				Log.v(TAG, " ### <<<<< <<<< Complete Timer Canceled >>>> >>>>>");
		} catch (Exception ex) {
		}
	}

	/**
	 * <p>This function reads binary data from the serial port 1 with timeout.
	 * <p>Wait for response from the peripheral until desired response is received
	 * or operation time is finished.(using AvailabilityThread)
	 * 
	 * <blockquote>
	 * <pre>
	 * byte[] response;
	 * <b>response = spSp1 .bReadBinaryData(5000, 34);</b>
	 * switch (spSp1.iGetReturnCode()) {
	 * 
	 * case SerialPort1.SP1_SUCCESS:
	 * 	//Do what needs to be done
	 * break;
	 * 
	 * case SerialPort1.SP1_TIME_OUT:
	 * 	//Do what needs to be done
	 * break;
	 * 
	 * case SerialPort1.SP1_FAILED:
	 * 	//Do what needs to be done
	 * break;
	 * 
	 * case SerialPort1.SP1_PARTIAL_DATA_RECEIVED:
	 * 	//Do what needs to be done
	 * break;
	 * 
	 * default://error
	 * 	//Do what needs to be done
	 * }
	 * 
	 * </pre>
	 * </blockquote>
	 * 
	 * @param lTimeOut - Valid time in milisec (Greater than 0). <br>
	 * 				e.g  1000 for 1sec.<br>
	 * @param iRespLen - Response length. <br>
	 * 				e.g 24 for 24 bytes.<br>
	 * @return binary byte data, 
	 * 				null if fails or time out happened or any illegal parameter passed.
	 */
	public byte[] bReadBinaryData(long lTimeOut, int iRespLen) {

		if (!gSetup.isActivated()) {
			returnCode = SP1_DEMO_VERSION;
			return null;
		}
		
		if (gSetup.isStreamsReinitialized() && gSetup.isSerialPort1StreamsChanged() )
			reinitStreams();		

		// 1. Check the authenticity 
		int sts = prepareDevice();
		if (sts != SP1_SUCCESS) {
			returnCode = sts;
			return null;
		}

		byte[] response = null;

		if (inStream == null || outStream == null) {
			returnCode = SP1_FAILED;
			return null;
		}

		if (lTimeOut < 1) {
			returnCode = SP1_PARAM_ERROR;
			return null;
		}

		// The port is used in mode 5, and the exits below switch back to mode 1. A changeMode
		// result other than 10 is taken as failure. It is reported as SP1_INACTIVE_PERIPHERAL,
		// which replaces any code set earlier.
		if (gSetup.getModeIndex() != Setup.serialPort1Code) {
			if (gSetup.changeMode(Setup.serialPort1Code, outStream, inStream) != Setup.SUCCESS) {
				returnCode = SP1_INACTIVE_PERIPHERAL;
				return null;
			}
		}

		try {

			// Both timers get the same delay. With lTimeOut 5000, the first-byte timeout and the
			// whole-response timeout are both armed for 5000 ms from nearly the same moment. The
			// whole response must therefore arrive within that window, not within 5000 ms after
			// the first byte.
			readTimeout = lTimeOut;
			timedOut = false;
			returnCode = SP1_SUCCESS;
			dataAvailable = false;
			outStream.flush();
			SystemClock.sleep(50);
			startTimeoutTimer();
			startCompleteTimer(lTimeOut, " bReadBinaryData ");

			// wait for data to appear.......!
			while (true) {
				if (help)
					Log.e(TAG, "I am wating for input - Rcv : " + timedOut
							+ ", Avi : " + dataAvailable);
				// a time out happened before any response
				if (timedOut) {
					cancelTimeoutTimer();
					cancelCompleteTimer();
					returnCode = SP1_TIME_OUT;
					if (gSetup.getModeIndex() != Setup.printerMagCode) {
						if (gSetup.changeMode(Setup.printerMagCode, outStream, inStream) != Setup.SUCCESS) {
							returnCode = SP1_INACTIVE_PERIPHERAL;
							return null;
						}
					}
					return null;
				}

				// data has appeared in buffer , get it
				if (dataAvailable == true) {
					cancelTimeoutTimer();
					break;
				}

				SystemClock.sleep(50);
			}

			// Checked again after the loop, since the timeout task can set timedOut after
			// dataAvailable was seen.
			if (timedOut) {
				cancelTimeoutTimer();
				cancelCompleteTimer();
				returnCode = SP1_TIME_OUT;
				if (gSetup.getModeIndex() != Setup.printerMagCode) {
					if (gSetup.changeMode(Setup.printerMagCode, outStream, inStream) != Setup.SUCCESS) {
						returnCode = SP1_INACTIVE_PERIPHERAL;
						return null;
					}
				}
				return null;
			}

			// if the response is to be calculated by length
			int stillNeedToRead = iRespLen;
			response = new byte[iRespLen];
			int readSoFar = 0;
			int readNow = 0;

			BufferedInputStream input = new BufferedInputStream(inStream);
			ByteBuffer bb = new ByteBuffer();
			while (stillNeedToRead > 0) {
				readNow = input.available();
				if (help)
					Log.d(TAG, "> Reading...... " + readNow);
				if (completeTimedOut == true) {
					cancelCompleteTimer();
					returnCode = SP1_PARTIAL_DATA_RECEIVED;
					if (help)
						Log.d(TAG, "> Incomplete data received " + readSoFar);
					break;
				}

				if (readNow == 0) { // give time for data to appear in the
									// buffer
					SystemClock.sleep(30);

					if (help)
						Log.d(TAG, "> Continuing as NO DATA Available "
								+ readNow);
					continue;
				}
				// A fresh array of the remaining size on each pass keeps the reads from taking
				// more than iRespLen bytes in total.
				response = new byte[stillNeedToRead];
				readNow = input.read(response);
				readSoFar += readNow;
				bb.appendBytes(response, readNow);
				// read returns -1 at end of stream. Only positive counts reduce what is still
				// needed.
				if (readNow > 0) {
					stillNeedToRead -= readNow;

				}

				SystemClock.sleep(30);

				if (help)
					Log.i(TAG, ">>> Expected  : " + iRespLen + ", Read Now : "
							+ readNow);
				if (help)
					Log.d(TAG, ">>> ReadSoFar : " + readSoFar
							+ ", Read Again.......? " + stillNeedToRead);

			} // End While

			cancelCompleteTimer();
			byte[] received = bb.getBuffer();
			int responseLen = received.length;
			if (responseLen > iRespLen)
				responseLen = iRespLen;
			// The result is always iRespLen long. On partial data the unfilled tail stays zero:
			// iRespLen 34 with 20 bytes received gives 20 data bytes followed by 14 zeros.
			response = new byte[iRespLen];
			System.arraycopy(received, 0, response, 0, responseLen);

			if (help)
				Log.d(TAG, "> Total Response : "
						+ HexString.bufferToHex(response, 0, responseLen));

			if (gSetup.getModeIndex() != Setup.printerMagCode) {
				if (gSetup.changeMode(Setup.printerMagCode, outStream, inStream) != Setup.SUCCESS) {
					returnCode = SP1_INACTIVE_PERIPHERAL;
					return null;
				}

			}

			// A partial status set inside the read loop survives; every other path reaching here
			// reports success.
			if (returnCode != SP1_PARTIAL_DATA_RECEIVED)
				returnCode = SP1_SUCCESS;

		} catch (Exception e) {
			if (help)
				Log.d(TAG, " bReadBinary SP1 Exception generated");
			e.printStackTrace();
			cancelCompleteTimer();
			// Keeps SP1_TIME_OUT if the timeout task or the availability thread set it before the
			// exception.
			if (returnCode != SP1_TIME_OUT)
				returnCode = SP1_FAILED;

			if (gSetup.getModeIndex() != Setup.printerMagCode) {
				if (gSetup.changeMode(Setup.printerMagCode, outStream, inStream) != Setup.SUCCESS) {
					returnCode = SP1_INACTIVE_PERIPHERAL;
					return null;
				}
			}
			return null;
		}
		return response;
	}

	/**
	 * This function sends some command to serial port 1 and reads binary data
	 * from the serial port 1. It then waits for response from the peripheral
	 * until desired response is received or operation time is finished (using
	 * AvailabilityThread)<br>
	 * 
	 * <blockquote>
	 * <pre>
	 * byte[] recvCommand  = {0};
	 * byte[] sendCommand = {(byte) 0x16, (byte) 0x4D, (byte) 0x0D};
	 * 
	 * if (spSp1 != null) {
	 * 	<b>recvCommand = spSp1.bSendReceiveBinaryData(5000,
	 * 					sendCommand, 34);</b>
	 * 	switch (spSp1.iGetReturnCode()) {
	 * 	case SerialPort1.SP1_SUCCESS:
	 * 		//Do what needs to be done
	 * 		break;
	 * 
	 * 	case SerialPort1.SP1_TIME_OUT:
	 * 		//Do what needs to be done
	 * 		break;
	 * 
	 * 	case SerialPort1.SP1_FAILED:
	 * 		//Do what needs to be done
	 * 		break;
	 * 
	 * 	case SerialPort1.SP1_PARAM_ERROR:
	 * 		//Do what needs to be done
	 * 		break;
	 * 
	 * 	case SerialPort1.SP1_DEMO_VERSION:
	 * 		//Do what needs to be done
	 * 		break;
	 * 
	 * 	case SerialPort1.SP1_INACTIVE_PERIPHERAL:
	 * 		//Do what needs to be done
	 * 		break;
	 * 
	 * 	case SerialPort1.SP1_PARTIAL_DATA_RECEIVED:
	 * 		//Do what needs to be done
	 * 		break;
	 * 	}
	 * }
	 * </pre>
	 * </blockquote>
	 * 
	 * @param lTimeOut - Valid time in milisec (Greater than 0). <br>
	 * 				e.g  1000 for 1sec.<br>
	 * @param bDataToSend - binary byte data to send.
	 * @param iRespLen - Response length. <br>
	 * 				e.g 24 for 24 bytes.<br>
	 * @return binary byte data, 
	 * 				null if fails or time out happened or
	 * 				any illegal parameter passed.
	 */
	public byte[] bSendReceiveBinaryData(long lTimeOut, byte[] bDataToSend,
			int iRespLen) {
		byte[] response = null;
		
		if (!gSetup.isActivated()) {
			returnCode = SP1_DEMO_VERSION;
			return null;
		}
		
		if (gSetup.isStreamsReinitialized() && gSetup.isSerialPort1StreamsChanged() )
			reinitStreams();		

		// 1. Check the authenticity of the device
		int sts = prepareDevice();
		if (sts != SP1_SUCCESS) {
			returnCode = sts;
			return null;
		}

		if (inStream == null || outStream == null) {
			returnCode = SP1_FAILED;
			return null;
		}

		if (lTimeOut < 1) {
			returnCode = SP1_PARAM_ERROR;
			return null;
		}
		if (bDataToSend == null || bDataToSend.length == 0) {
			returnCode = SP1_PARAM_ERROR;
			return null;

		}

		if (gSetup.getModeIndex() != Setup.serialPort1Code) {
			if (gSetup.changeMode(Setup.serialPort1Code, outStream, inStream) != Setup.SUCCESS) {
				returnCode = SP1_INACTIVE_PERIPHERAL;
				return null;
			}

		}

		readTimeout = lTimeOut;
		timedOut = false;
		returnCode = SP1_SUCCESS;
		dataAvailable = false;
		try {
			outStream.flush();
			// The command is written before the timers start, so the timeout counts from about 50
			// ms after the write.
			outStream.write(bDataToSend);
			SystemClock.sleep(50);
			startTimeoutTimer();
			startCompleteTimer(lTimeOut, " bReadBinaryData ");

			// wait for data to appear.......!
			while (true) {
				if (help)
					Log.e(TAG, "I am wating for input - Rcv : " + timedOut
							+ ", Avi : " + dataAvailable);
				// a time out happened before any response
				if (timedOut) {
					cancelTimeoutTimer();
					cancelCompleteTimer();
					returnCode = SP1_TIME_OUT;
					if (gSetup.getModeIndex() != Setup.printerMagCode) {
						if (gSetup.changeMode(Setup.printerMagCode, outStream, inStream) != Setup.SUCCESS) {
							returnCode = SP1_INACTIVE_PERIPHERAL;
							return null;
						}
					}
					return null;
				}

				// data has appeared in buffer , get it
				if (dataAvailable == true) {
					cancelTimeoutTimer();
					break;
				}

				SystemClock.sleep(100);
			}

			if (timedOut) {
				cancelTimeoutTimer();
				cancelCompleteTimer();
				returnCode = SP1_TIME_OUT;
				if (gSetup.getModeIndex() != Setup.printerMagCode) {
					if (gSetup.changeMode(Setup.printerMagCode, outStream, inStream) != Setup.SUCCESS) {
						returnCode = SP1_INACTIVE_PERIPHERAL;
						return null;
					}
				}
				return null;
			}

			// if the response is to be calculated by length
			int stillNeedToRead = iRespLen;
			response = new byte[iRespLen];
			int readSoFar = 0;
			int readNow = 0;

			BufferedInputStream input = new BufferedInputStream(inStream);
			ByteBuffer bb = new ByteBuffer();
			while (stillNeedToRead > 0) {

				readNow = input.available();
				if (help)
					Log.d(TAG, "> Reading...... " + readNow);

				if (completeTimedOut == true) {
					cancelCompleteTimer();
					returnCode = SP1_PARTIAL_DATA_RECEIVED;
					if (help)
						Log.d(TAG, "> Incomplete data received " + readSoFar);
					break;
				}

				if (readNow == 0) { // give time for data to appear in the
									// buffer
					SystemClock.sleep(30);

					if (help)
						Log.d(TAG, "> Continuing as NO DATA Available "
								+ readNow);
					continue;
				}
				response = new byte[stillNeedToRead];
				readNow = input.read(response);
				readSoFar += readNow;
				bb.appendBytes(response, readNow);
				if (readNow > 0) {
					stillNeedToRead -= readNow;

				}

				SystemClock.sleep(30);

				if (help)
					Log.i(TAG, ">>> Expected  : " + iRespLen + ", Read Now : "
							+ readNow);
				if (help)
					Log.d(TAG, ">>> ReadSoFar : " + readSoFar
							+ ", Read Again.......? " + stillNeedToRead);

			} // End While

			cancelCompleteTimer();
			byte[] received = bb.getBuffer();
			int responseLen = received.length;
			if (responseLen > iRespLen)
				responseLen = iRespLen;
			response = new byte[iRespLen];
			System.arraycopy(received, 0, response, 0, responseLen);

			if (help)
				Log.d(TAG, "> Total Response : "
						+ HexString.bufferToHex(response, 0, responseLen));

			if (gSetup.getModeIndex() != Setup.printerMagCode) {
				if (gSetup.changeMode(Setup.printerMagCode, outStream, inStream) != Setup.SUCCESS) {
					returnCode = SP1_INACTIVE_PERIPHERAL;
					return null;
				}

			}

			if (returnCode != SP1_PARTIAL_DATA_RECEIVED)
				returnCode = SP1_SUCCESS;

		} catch (Exception e) {
			if (help)
				Log.d(TAG, " bReadBinary SP1 Exception generated");
			e.printStackTrace();
			cancelCompleteTimer();
			if (returnCode != SP1_TIME_OUT)
				returnCode = SP1_FAILED;

			if (gSetup.getModeIndex() != Setup.printerMagCode) {
				if (gSetup.changeMode(Setup.printerMagCode, outStream, inStream) != Setup.SUCCESS) {
					returnCode = SP1_INACTIVE_PERIPHERAL;
					return null;
				}
			}
			return null;
		}
		return response;
	}

	/**
	 * <p>This function scans barcode from serial port 1.
	 * <p>It waits for data until the timeout and returns it as a trimmed string.
	 * 
	 * <blockquote>
	 * <pre>
	 * String response;
	 * <b>response = spSp1 .stScanBarCode(5000);</b>
	 * switch (spSp1.iGetReturnCode()) {
	 * 
	 * case SerialPort1.SP1_SUCCESS:
	 * 	//Do what needs to be done
	 * break;
	 * 
	 * case SerialPort1.SP1_TIME_OUT:
	 * 	//Do what needs to be done
	 * break;
	 * 
	 * case SerialPort1.SP1_FAILED:
	 * 	//Do what needs to be done
	 * break;
	 * 
	 * default://error
	 * 	//Do what needs to be done
	 * }
	 * 
	 * </pre>
	 * </blockquote>
	 * 
	 * @param lTimeOut - Valid time in milisec (Greater than 0). <br>
	 * 				e.g  1000 for 1sec.<br>
	 * @return the string data;
	 * 			null: error, Time out or passing illegal parameter
	 */
	public String stScanBarCode(long lTimeOut) {

		if (!gSetup.isActivated()) {
			returnCode = SP1_DEMO_VERSION;
			return null;
		}
		
		if (gSetup.isStreamsReinitialized() && gSetup.isSerialPort1StreamsChanged() )
			reinitStreams();

		// 1. Check the authenticity of the device
		int sts = prepareDevice();
		if (sts != SP1_SUCCESS) {
			returnCode = sts;
			return null;
		}

		if (inStream == null || outStream == null) {
			returnCode = SP1_FAILED;
			return null;
		}

		if (lTimeOut < 1) {
			returnCode = SP1_PARAM_ERROR;
			return null;
		}

		if (gSetup.getModeIndex() != Setup.serialPort1Code) {
			if (gSetup.changeMode(Setup.serialPort1Code, outStream, inStream) != Setup.SUCCESS) {
				returnCode = SP1_INACTIVE_PERIPHERAL;
				return null;
			}

		}

		readTimeout = lTimeOut;
		timedOut = false;
		returnCode = SP1_SUCCESS;
		dataAvailable = false;
		String stringResponse = null;
		byte[] response = null;
		response = new byte[100];

		try {

			outStream.flush();
			SystemClock.sleep(50);
			startTimeoutTimer();
			// wait till data to appear.......!
			while (true) {
				if (help)
					Log.e(TAG, "I am wating for input - Rcv : " + timedOut
							+ ", Avi : " + dataAvailable);
				// a time out happened before any response
				if (timedOut) {
					cancelTimeoutTimer();
					returnCode = SP1_TIME_OUT;
					if (gSetup.getModeIndex() != Setup.printerMagCode) {
						if (gSetup.changeMode(Setup.printerMagCode, outStream, inStream) != Setup.SUCCESS) {
							returnCode = SP1_INACTIVE_PERIPHERAL;
							return null;
						}

					}
					return null;
				}

				// data has appeared in buffer , get it
				if (dataAvailable == true) {
					cancelTimeoutTimer();
					break;
				}

				SystemClock.sleep(100);
			}
			
			if (timedOut) {
				cancelTimeoutTimer();
				returnCode = SP1_TIME_OUT;
				if (gSetup.getModeIndex() != Setup.printerMagCode) {
					if (gSetup.changeMode(Setup.printerMagCode, outStream, inStream) != Setup.SUCCESS) {
						returnCode = SP1_INACTIVE_PERIPHERAL;
						return null;
					}
				}
				return null;
			}

			// data has appeared in buffer , get it

			SystemClock.sleep(500);

			// This is a single read of at most 100 bytes, so a longer scan is cut at 100.
			int readNextLen = inStream.read(response);

			if (help)
				Log.d("New Data", " Current read data length: " + readNextLen);

			// The whole 100-byte buffer is converted, including any unfilled zero bytes after the
			// data. trim() then removes leading and trailing characters at or below U+0020.
			stringResponse = HexString.bufferToHex(response);
			stringResponse = HexString.hexToString(stringResponse);

			if (gSetup.getModeIndex() != Setup.printerMagCode) {
				if (gSetup.changeMode(Setup.printerMagCode, outStream, inStream) != Setup.SUCCESS) {
					returnCode = SP1_INACTIVE_PERIPHERAL;
					return null;
				}

			}
			returnCode = SP1_SUCCESS;
		} catch (Exception e) {
			if (help)
				Log.d(TAG, "SP1 stScanBarcode Exception generated");
			e.printStackTrace();

			if (gSetup.getModeIndex() != Setup.printerMagCode) {
				if (gSetup.changeMode(Setup.printerMagCode, outStream, inStream) != Setup.SUCCESS) {
					returnCode = SP1_INACTIVE_PERIPHERAL;
					return null;
				}
			}
			if (returnCode != SP1_TIME_OUT)
				returnCode = SP1_FAILED;
			return null;
		}
		return stringResponse.trim();
	}

	/**
	 * This function sends some command to serial port 1. This function can be
	 * used to communicate with third party devices.<br>
	 * Use iGetReturnCode() to get the result of the operation.
	 * 
	 * @param stData - hex string which need to be sent.
	 * 					e.g 216F<br>
	 */
	public void vSendData(String stData) {
		if (!gSetup.isActivated()) {
			returnCode = SP1_DEMO_VERSION;
			return;
		}

		if (gSetup.isStreamsReinitialized() && gSetup.isSerialPort1StreamsChanged() )
			reinitStreams();
		
		// 1. Check the authenticity of the device
		int sts = prepareDevice();
		if (sts != SP1_SUCCESS) {
			returnCode = sts;
			return;
		}

		if (inStream == null || outStream == null) {
			returnCode = SP1_FAILED;
			return;
		}

		if (stData == null || stData.length() == 0) {
			returnCode = SP1_PARAM_ERROR;
			return;
		}

		if (gSetup.getModeIndex() != Setup.serialPort1Code) {
			if (gSetup.changeMode(Setup.serialPort1Code, outStream, inStream) != Setup.SUCCESS) {
				returnCode = SP1_INACTIVE_PERIPHERAL;
				return;
			}
		}

		byte[] command;
		try {
			// Parsing happens after the switch to mode 5, so a bad hex string must switch back to
			// mode 1 before returning.
			command = HexString.hexToBuffer(stData);
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
			returnCode = SP1_PARAM_ERROR;
			if (gSetup.getModeIndex() != Setup.printerMagCode) {
				if (gSetup.changeMode(Setup.printerMagCode, outStream, inStream) != Setup.SUCCESS) {
					returnCode = SP1_INACTIVE_PERIPHERAL;
					return;
				}
			}
			return;
		}
		try {
			outStream.flush();
			outStream.write(command);

			if (gSetup.getModeIndex() != Setup.printerMagCode) {
				if (gSetup.changeMode(Setup.printerMagCode, outStream, inStream) != Setup.SUCCESS) {
					returnCode = SP1_INACTIVE_PERIPHERAL;
					return;

				}
			}
			returnCode = SP1_SUCCESS;

			if (help)
				Log.d(TAG, "Send Data  cmd" + HexString.bufferToHex(command));
		} catch (IOException e) {
			e.printStackTrace();
			if (gSetup.getModeIndex() != Setup.printerMagCode) {
				if (gSetup.changeMode(Setup.printerMagCode, outStream, inStream) != Setup.SUCCESS) {
					returnCode = SP1_INACTIVE_PERIPHERAL;
					return;

				}

			}
			returnCode = SP1_FAILED;
			return;
		}
	}

	/**
	 * This function sends some command to serial port 1. This function can be
	 * used to communicate with third party devices.<br>
	 * Use iGetReturnCode() to get the result of the operation.
	 * 
	 * @param bData
	 *            - byte array which need to be sent.<br>
	 */
	public void vSendData(byte[] bData) {
		if (!gSetup.isActivated()) {
			returnCode = SP1_DEMO_VERSION;
			return;
		}
		
		if (gSetup.isStreamsReinitialized() && gSetup.isSerialPort1StreamsChanged() )
			reinitStreams();

		// 1. Check the authenticity of the device
		int sts = prepareDevice();
		if (sts != SP1_SUCCESS) {
			returnCode = sts;
			return;
		}

		if (inStream == null || outStream == null) {
			returnCode = SP1_FAILED;
			return;
		}

		if (bData == null || bData.length == 0) {
			returnCode = SP1_PARAM_ERROR;
			return;
		}

		if (gSetup.getModeIndex() != Setup.serialPort1Code) {
			if (gSetup.changeMode(Setup.serialPort1Code, outStream, inStream) != Setup.SUCCESS) {
				returnCode = SP1_INACTIVE_PERIPHERAL;
				return;
			}
		}

		try {
			outStream.flush();
			outStream.write(bData);

			if (gSetup.getModeIndex() != Setup.printerMagCode) {
				if (gSetup.changeMode(Setup.printerMagCode, outStream, inStream) != Setup.SUCCESS) {
					returnCode = SP1_INACTIVE_PERIPHERAL;
					return;

				}

			}
			returnCode = SP1_SUCCESS;

			if (help)
				Log.d(TAG, "Send Data  cmd" + HexString.bufferToHex(bData));
		} catch (IOException e) {
			e.printStackTrace();
			if (gSetup.getModeIndex() != Setup.printerMagCode) {
				if (gSetup.changeMode(Setup.printerMagCode, outStream, inStream) != Setup.SUCCESS) {
					returnCode = SP1_INACTIVE_PERIPHERAL;
					return;

				}

			}
			returnCode = SP1_FAILED;
			return;
		}
	}

	/**
	 * This private timer for flushing the JUNK Data, it will set the junkFlushed to true on the time out
	 */
	private TimerTask createJunkFlushTask() {
		return new TimerTask() {

			public void run() {
				junkFlushThread.setUncaughtExceptionHandler(null);
				// introducing exception in Junk readthread thread to release
				// lock on "inStream"
				junkFlushThread.interrupt();
				junkFlushThread = null;
				// This one flag ends both the caller's wait loop and the discard loop.
				junkFlushed = true;
			}
		};
	}

	/**
	 * Starts the JunkFlush Time
	 */
	private void startJunkFlush() {
		try {
			junkFlushThread = new JunkFlushThread();
			junkFlushThread.start();

			junkTimer = new Timer();
			junkTask = createJunkFlushTask();
			junkTimer.schedule(junkTask, junkTimeout);
		} catch (Exception ex) {
			returnCode = SP1_FAILED;
		}
	}

	/**
	 * Stop the JunkFlush Timer
	 */
	private void stopJunkFlush() {
		try {
			if (junkFlushThread != null)
				junkFlushThread.interrupt();
			junkFlushThread = null;
			junkTimer.cancel();
			junkTask = null;
			junkTimer = null;
			junkFlushThread = null;
			junkFlushed = true;
		} catch (Exception e) {
			returnCode = SP1_FAILED;
		}
	}

	private void flushJunkData() {
		try {
			if (help)
				Log.i(TAG, "FlushJunkData");
			junkFlushed = false;
			this.startJunkFlush();
			// The caller is held for at least the 300 ms flush window, then a further 50 ms.
			while (junkFlushed == false) {
				SystemClock.sleep(50);
			}
			this.stopJunkFlush();
			this.stopJunkFlush();
			SystemClock.sleep(50);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private class JunkFlushThread extends Thread {
		public void run() {
			int available = 0;
			try {
				// keep discarding incoming data until the flush time is over
				while (true) {
					do {
						// Polls every 50 ms and leaves this inner loop when bytes arrive or the
						// flush time ends.
						available = 0;
						synchronized (inStream) {
							available = inStream.available();
						}
						SystemClock.sleep(50);
					} while (available == 0 && junkFlushed == false);

					SystemClock.sleep(25);

					if (junkFlushed == true)
						break;

					if (available > 0 && junkFlushed == false) {
						// Reads only the count reported available, so the read can return without
						// waiting for more bytes.
						byte[] junkData = new byte[available];
						inStream.read(junkData);

					}

					SystemClock.sleep(50);
				}

			} catch (Exception e) {

				if (help)
					Log.e(TAG,
							"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				junkFlushed = true;
				e.printStackTrace();
			}
			super.run();
		}
	}

	class AvailabilityThread extends Thread {
		public void run() {
			int available = 0;
			try {
				if (help)
					Log.e(TAG, "Checking the availability.......!");
				do {
					available = 0;
					synchronized (inStream) {
						// inStream is locked while probing. The timer task interrupts this thread
						// to end the wait when time runs out.
						available = inStream.available();
					}
					// Probing every 200 ms means data can be noticed up to 200 ms late, and the
					// waiting loop's own sleep adds up to 50 or 100 ms more.
					SystemClock.sleep(200);
					// SystemClock.sleep keeps an interrupt pending instead of throwing, so the
					// timers' interrupt is seen here and ends the probing.
					if (isInterrupted())
						return;
				} while (available == 0);

				dataAvailable = true;
				if (help)
					Log.d(TAG, "Something is Available.......: " + available);

			} catch (Exception e) {
				// if exception occurred than set the timeout =true to avoid
				// again "available" check for inStream on timer execution.
				if (help)
					Log.e(TAG,
							"SUCCESSFULLY INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				// Both flags are set so the waiting loop stops. That loop checks timedOut before
				// dataAvailable, so this path is reported as a timeout, never as data.
				dataAvailable = true;
				timedOut = true;
				returnCode = SP1_TIME_OUT;
				e.printStackTrace();
			}
			super.run();
		}
	}

}
