package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Contactless class
 */

public class Clscr {
	/**
	 * Log tag used by every message in this class.
	 */
	public static final String TAG = "Prowess SDK 1.1.9Clscr";
	/**
	 * Copied once when the class loads, so later changes to Setup.help do not switch logging on or
	 * off here.
	 */
	private static boolean help = Setup.help;
	// Expected data was not received
	public static final int READ_TIME_OUT = -1;
	// Success.
	public static final int SUCCESS = 0;
	// Failure.
	public static final int FAILURE = -3;
	// Input argument is not correct
	public static final int PARAM_ERROR = -2;
	// Library Illegal
	public static final int ILLEGAL_LIBRARY = -50;
	// Demo Version
	public static final int DEMO_VERSION = -51;
	// Inactive Peripheral
	public static final int INACTIVE_PERIPHERAL = -52;
	// Checking for valid ID
	public static final int INVALID_DEVICE_ID = -53;

	// ****status codes*******///
	private volatile boolean timedOut = false;
	private static final String[] errorMessages = { "Time_Out", "CRC_error",
			"Parity_error",
			"erroneous_Bit_Count_has_been_detected",
			"Framing_error",
			"abnormal_bit-collision",
			"Communication_buffer_size_insufficient",
			"RF_Buffer_overflow",
			"RF_field_has_not_beeN_switched_on_in_time",
			"RF_Protocol_error", "Temperature_error",
			"Internal_buffer_overflow", "Invalid_parameter",
			"Reference_source_not_found",
			"Bad_length_of_RF_received_frame", "Authentication_error",
			"UID_Check_byte_is_wrong", "Invalid_device_state",
			"Operation_not_allowed",
			"not_acceptable", "released",
			"ID_of_the_card_doesnot_match",
			"card_previously_activated_has_disappeared", "Mismatch",
			"over-current", "NAD_missing" };
	/**
	 * Shared by every call on this instance: each operation overwrites it, so iGetReturnCode()
	 * must be read before the next call.
	 */
	private int returnCode = SUCCESS;
	private Setup gSetup;
	private OutputStream outStream;
	private InputStream inStream;
	/**
	 * Holds the current 10 second response timer; replaced on each start and cleared on cancel.
	 */
	private Timer timeoutTimer;
	private TimerTask timeoutTask;
	private Timer junkTimer;
	private TimerTask junkTask;
	/**
	 * Milliseconds the junk flusher may run before its timer stops it.
	 */
	private long junkDelay = 300;
	/**
	 * Volatile because it is written by the flusher thread and the timer thread and polled by the
	 * caller.
	 */
	private volatile boolean junkDone = false;
	private JunkFlusher junkThread;

	/**
	 * Clscr Constructor
	 * 
	 * @param argSetup
	 * @param outSt
	 * @param inSt
	 */
	public Clscr(Setup argSetup, OutputStream outSt, InputStream inSt)
			throws Exception {
		// Nulls are rejected here, so the later stream null checks matter only after
		// reinitStreams() takes new streams from Setup.
		if (argSetup == null || outSt == null || inSt == null)
			throw new Exception("Null Parameters");
		inStream = inSt;
		outStream = outSt;
		gSetup = argSetup;
	}

	/**
	 * The task only raises timedOut and sets READ_TIME_OUT; the send loops poll the flag and stop
	 * waiting themselves.
	 */
	private TimerTask createTimeoutTask() {
		return new TimerTask() {
			public void run() {
				if (help)
					Log.i(TAG, "Timeout Happened..........!");
				timedOut = true;
				returnCode = READ_TIME_OUT;
			}
		};
	}

	// ********************** Timer Management Functions *****************//

	private void startTimeoutTimer() {
		try {
			if (help)
				Log.i(TAG, "Start the Timeout Timer");
			// A new Timer is made per command because a cancelled Timer cannot be scheduled again.
			timeoutTimer = new Timer();
			timeoutTask = createTimeoutTask();
			// 10000 ms is the longest wait for the first response byte.
			timeoutTimer.schedule(timeoutTask, 10000);
		} catch (Exception e) {
			returnCode = 10;
		}

	}

	private void cancelTimeoutTimer() {
		try {
			if (help)
				Log.i(TAG, "Cancel the Timeout Timer");
			timeoutTimer.cancel();
			timeoutTask = null;
			timeoutTimer = null;
		} catch (Exception e) {
			returnCode = 10;
		}

	}

	/**
	 * Reader check run before every public operation. It resets the device before the license is
	 * looked at, and only the device-list license needs a device check.
	 */
	private synchronized int checkReaderState() {
		if (!gSetup.isContactlessEnabled())
			return INACTIVE_PERIPHERAL;
		if (!gSetup.isLibLoaded())
			returnCode = ILLEGAL_LIBRARY;
		// Runs on every call, so each operation pays for a device reset.
		gSetup.resetDevice(outStream, inStream);
		if (gSetup.getLicenseType() == Setup.LicenseType.DEVICE_LIST) {
			if (!gSetup.isDeviceVerified()) {
				// 10 is the success code from verifyDevice; any other value becomes
				// INVALID_DEVICE_ID.
				int result = gSetup.verifyDevice(null, outStream, inStream);
				// 10 indicates success
				if (result == 10) {
					return SUCCESS; // if success
				} else {
					return INVALID_DEVICE_ID; // return an error if
												// verification fails

				}
			} else {
				return SUCCESS;
			}
		} else if (gSetup.getLicenseType() == Setup.LicenseType.FULL_VERSION) {
			return SUCCESS;
		} else if (gSetup.getLicenseType() == Setup.LicenseType.DEMO_MODE) {
			return SUCCESS;
		} else {
			return ILLEGAL_LIBRARY;
		}
	}

	/**
	 * This function is used to initialize the CLESS Initiator mode. If the
	 * reader is not in mode 07, the mode is changed first.
	 * 
	 * @return This function returns <code>Clscr.SUCCESS</code>devoid of any
	 *         errors<br/>
	 *         <br/>
	 *         or<br/>
	 *         <br/>
	 *         In case any error occurred, any of the below error code is
	 *         returned.<br/>
	 *         <code>Clscr.ILLEGAL_LIBRARY</code><br/>
	 *         <code>Clscr.INACTIVE_PERIPHERAL</code><br/>
	 *         <code>Clscr.FAILURE</code><br/>
	 *         <code>Clscr.INVALID_DEVICE_ID</code><br/>
	 *         <code>Clscr.READ_TIME_OUT</code><br/>
	 *
	 */
	public int iInitialize() {
		int result;
		// When both flags are set the streams are refetched from Setup; reinitStreams() clears the
		// flag, so this happens once per flag set.
		if (gSetup.isStreamsReinitialized() && gSetup.isClscrStreamsChanged()) {
			reinitStreams();
		}
		// Check the reader state and the return is not success return the code
		result = checkReaderState();
		if (result != SUCCESS) {
			return result;
		}
		if (inStream != null && outStream != null) {
			// if contactless is not initiator
			if (gSetup.getModeIndex() != Setup.clscrCode) {
				// Change to Initiator type
				result = gSetup.changeMode(Setup.clscrCode, outStream, inStream);
				// changeMode() also reports success as 10.
				if (result != Setup.SUCCESS)
					return INACTIVE_PERIPHERAL;
			}
		} else {
			return FAILURE;
		}

		// Runs only once the reader is in mode 7.
		return sendInitiatorCommand(outStream, inStream);
	}

	/**
	 * Sends the Initiator command and checks the reader's response.
	 * 
	 * @param out
	 *            OutputStream
	 * @param in
	 *            InputStream
	 * @return
	 *         <p>
	 *         1. <code>Clscr.SUCCESS</code> returned on Success
	 *         <p>
	 *         2. Error status code is returned on Failure
	 */
	private int sendInitiatorCommand(OutputStream out, InputStream in) {
		try {
			byte[] byTxData = HexString.hexToBuffer("55550000000000" + "FF"
					+ "03" + "FDD414011700");
			byte[] bResponseBuffer = new byte[300];
			if (help)
				Log.d(TAG,
						"Initiaer Command:\n" + HexString.bufferToHex(byTxData));
			// Uses the flushing send, so about 600 ms of junk clearing comes before the command is
			// written.
			int iLen = sendAndReceive(byTxData, out, in, bResponseBuffer);
			if (iLen < 0) {
				if (help)
					Log.e(TAG, "Error Occoured ");
				return iLen;
			} else if (iLen < 14 || bResponseBuffer[12] != 0x15
					|| bResponseBuffer[13] != 0x16) {
				returnCode = FAILURE;
				return FAILURE;
			}

			if (iLen <= 0)
				return iLen;
			if (help)
				Log.d(TAG,
						"Initiator Respose is: " + iLen + "\n"
								+ HexString.bufferToHex(bResponseBuffer, 0,
										iLen));

		}

		catch (Exception e) {
			e.printStackTrace();
		}
		return SUCCESS;

	}

	/**
	 * Sends a command to that particular card which is placed near to the reader
	 * and it returns the ATQ (Answer To Request)
	 * 
	 * @return the ATQ and UID data on success, or <code>null</code> on
	 *         failure; the status is available through
	 *         {@link #iGetReturnCode()}
	 * 
	 */
	public byte[] bGetATQ() {
		int result;
		if (gSetup.isStreamsReinitialized() && gSetup.isClscrStreamsChanged()) {
			reinitStreams();
		}
		// Check the reader state and the return is not success return the code
		result = checkReaderState();
		// Unlike iInitialize(), the error is stored in returnCode because this method returns data
		// instead of a status.
		if (result != SUCCESS) {
			returnCode = result; // if the reader state check fails keep its
									// error code
			return null;
		}
		if (inStream != null && outStream != null) {
			// if contactless is not initiator
			if (gSetup.getModeIndex() != Setup.clscrCode) {
				// Change to Initiator type
				result = gSetup.changeMode(Setup.clscrCode, outStream, inStream);
				if (result != Setup.SUCCESS) {
					returnCode = INACTIVE_PERIPHERAL; // if mode change is
														// failure return error
														// code
					return null;
				}
			}
		} else {
			returnCode = FAILURE; // streams are not available
			return null;
		}
		// In case of success return the ATQ value
		return getAtqAndUid(outStream, inStream);
	}

	/**
	 * Sends a command to that particular card which is placed near to the reader
	 * and this returns the ATQ and UID.
	 * 
	 * @param out
	 *            OutputStream
	 * @param in
	 *            InputStream
	 * @return the response data, or <code>null</code> on failure. The return
	 *         code is set to <code>Clscr.SUCCESS</code>,
	 *         <code>Clscr.FAILURE</code> or <code>Clscr.READ_TIME_OUT</code>
	 * 
	 */
	private byte[] getAtqAndUid(OutputStream out, InputStream in) {
		try {
			byte[] send = null;
			byte[] byTxData = HexString.hexToBuffer("00" + "00" + "FF" + "05"
					+ "FB" + "D460010100CA" + "00");
			if (help)
				Log.d(TAG, "GetATQ&UID Command:\n"
						+ HexString.bufferToHex(byTxData));
			// The reply is a full frame: 10 byte header, then header[9] plus 3 more bytes.
			byte[] bResp = sendAndReceiveFrame(byTxData, out, in);
			if (bResp == null) {
				if (help)
					Log.e(TAG, "NULL Resp recd.....");
				// sendAndReceiveFrame() clears returnCode before sending and sets -1 only on
				// timeout, so this tells a timeout apart from other failures.
				if (READ_TIME_OUT == returnCode) {
					returnCode = READ_TIME_OUT;
					return null;
				} else {
					returnCode = FAILURE;
					return null;
				}
			} else {
				int iLen = bResp.length;
				if (iLen < 0) {
					if (help)
						Log.e(TAG, "Error Occoured : " + iLen);
					return null;
				} else if (iLen < 10) {
					if (help)
						Log.e(TAG, "Less Data received : " + iLen);
					returnCode = FAILURE;
					return null;
				} else {
					// Same length byte sendAndReceiveFrame() used to size the rest of the frame.
					int i1DataLen = 0xFF & bResp[9];
					if (help)
						Log.d(TAG, "Out Data Len: " + i1DataLen);
					// A length of 0, 1 or 2 is raised to 2, giving an empty result array.
					if (i1DataLen <= 2)
						i1DataLen = 2;

					// Example: length 12 gives 10 bytes copied from offset 13, ending at offset 22
					// inside the 25 byte frame.
					byte byFinalOutData[] = new byte[i1DataLen - 2];
					System.arraycopy(bResp, 13, byFinalOutData, 0,
							(i1DataLen - 2));
					if (help)
						Log.d(TAG,
								"Final Out Data : "
										+ HexString.bufferToHex(byFinalOutData));
					send = byFinalOutData;
					returnCode = SUCCESS;
					return send;

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			returnCode = FAILURE;
		}
		return null;
	}

	/**
	 * This function is used to get the return code of the the function which
	 * was called before it.<br/>
	 * <br/>
	 * <i><b>USAGE: </b>iGetReturnCode() function has to be called immediately
	 * after a Contactless function. If not called immediately the error value
	 * is lost.</i>
	 * 
	 * @return <p>
	 *         1. <code>Clscr.SUCCESS</code> returned on Success
	 *         <p>
	 *         2. Error status code is returned on Failure
	 * 
	 */
	public int iGetReturnCode() {
		return returnCode;
	}

	/**
	 * This Function Sends a APDU command to the card and gets the response data
	 * back from the card.
	 * 
	 * @param bApdu
	 *            byte array with the command information
	 * @return the response data on success, or <code>null</code> on failure;
	 *         the status is available through {@link #iGetReturnCode()}
	 * 
	 */
	public byte[] bSendRecvAPDU(byte[] bApdu) {
		int result;
		if (gSetup.isStreamsReinitialized() && gSetup.isClscrStreamsChanged()) {
			reinitStreams();
		}
		// Check the reader state and the return is not success return the code
		result = checkReaderState();
		if (result != SUCCESS) {
			returnCode = result; // if the reader state check fails keep its
									// error code
			return null;
		}
		if (inStream != null && outStream != null) {
			// if contactless is not initiator
			if (gSetup.getModeIndex() != Setup.clscrCode) {
				// Change to Initiator type
				result = gSetup.changeMode(Setup.clscrCode, outStream, inStream);
				if (result != Setup.SUCCESS) {
					returnCode = INACTIVE_PERIPHERAL; // if mode change is
														// failure return error
														// code
					return null;
				}
			}
		} else {
			returnCode = FAILURE; // streams are not available
			return null;
		}

		return buildAndSendApdu(outStream, inStream, bApdu);

	}

	/**
	 * This Function Sends a APDU command to the card and gets the response data
	 * back from the card.
	 * 
	 * @param out
	 *            OutputStream
	 * @param in
	 *            InputStream
	 * @param bApdu
	 *            array with the command information
	 * @return the response data, or <code>null</code> on failure. The return
	 *         code is set to <code>Clscr.SUCCESS</code>,
	 *         <code>Clscr.PARAM_ERROR</code> (null or empty input),
	 *         <code>Clscr.FAILURE</code> or <code>Clscr.READ_TIME_OUT</code>
	 * 
	 */
	private byte[] buildAndSendApdu(OutputStream out, InputStream in,
			byte[] bApdu) {
		try {
			// Null or empty APDUs are rejected before anything is sent.
			if (bApdu == null || bApdu.length == 0) {
				returnCode = PARAM_ERROR;
				return null;
			}

			ByteBuffer bb = new ByteBuffer();
			byte[] byTxData = HexString.hexToBuffer("00" + "00" + "FF");
			// Addition binds before &, so this is (3 + APDU length) masked to one byte; the 3
			// counts the D4 40 01 prefix added below.
			byte len = (byte) (3 + bApdu.length & 0xFF);
			// Length check byte: 256 minus len, low byte taken. Example: a 5 byte APDU gives len 8
			// and 0xF8, so len plus this byte is 0 modulo 256.
			byte lengthCheck = HexString.hexToBuffer(
					String.format("%08X", 255 - (0xFF & len) + 1))[3];
			// Frame layout: 00 00 FF, length, length check, D4 40 01, APDU, data checksum, 00.
			bb.appendBytes(byTxData);
			bb.appendByte(len);
			bb.appendByte(lengthCheck);
			byte[] commandPrefix = HexString.hexToBuffer("D4" + "4001");
			bb.appendBytes(commandPrefix); // command
			bb.appendBytes(bApdu); // APDU

			// Second buffer holds only the bytes the checksum covers: the prefix and the APDU,
			// without the header.
			ByteBuffer checksumBuffer = new ByteBuffer();

			checksumBuffer.appendBytes(commandPrefix);
			checksumBuffer.appendBytes(bApdu);
			bb.appendByte(computeChecksum(checksumBuffer.getBuffer()));// checksum
			bb.appendByte((byte) 0);

			byTxData = bb.getBuffer();
			if (help)
				Log.d(TAG,
						"APDU Command : " + HexString.bufferToHex(byTxData));
			byte[] bResp = sendAndReceiveFrame(byTxData, out, in);
			if (bResp == null) {
				if (help)
					Log.e(TAG, "NULL Resp recd.....");
				if (READ_TIME_OUT == returnCode) {
					returnCode = READ_TIME_OUT;
					return null;
				} else {
					returnCode = FAILURE;
					return null;
				}

			} else {
				int iLen = bResp.length;

				if (help)
					Log.e(TAG, "Data received len....." + iLen);
				if (iLen < 0) {
					if (help)
						Log.e(TAG, "Error Occoured  " + iLen);
					return null;
				} else if (iLen < 10) {
					if (help)
						Log.e(TAG, "Less Data Received Len : " + iLen);
					returnCode = FAILURE;
					return null;
				} else {
					// Same length byte as used for reading the frame.
					int i1DataLen = 0xFF & bResp[9];
					if (help)
						Log.d(TAG, "Out Data Len: " + i1DataLen);
					if (i1DataLen <= 2)
						i1DataLen = 2;

					// Unlike the ATQ reply, data starts at offset 12 and is one byte shorter than
					// the length. Example: length 12 copies 11 bytes from offset 12.
					byte byFinalOutData[] = new byte[i1DataLen - 1];
					System.arraycopy(bResp, 12, byFinalOutData, 0,
							(i1DataLen - 1));
					if (help)
						Log.d(TAG,
								"Final Out Data : "
										+ HexString.bufferToHex(byFinalOutData));
					returnCode = SUCCESS;
					return byFinalOutData;

				}
			}

		} catch (Exception e) {
			if (help)
				Log.e(TAG, "Exception in SendRecvAPDU " + e);
			if (help)
				e.printStackTrace();
			returnCode = FAILURE;
			return null;
		}

	}

	/**
	 * This function Powers down the Card.
	 * 
	 * @return <p>
	 *         1. <code>Clscr.SUCCESS</code> returned on Success
	 *         <p>
	 *         2. Error status code is returned on Failure
	 * 
	 */
	public int iPowerdown() {
		int result;

		if (gSetup.isStreamsReinitialized() && gSetup.isClscrStreamsChanged()) {
			reinitStreams();
		}
		// Check the reader state and the return is not success return the code
		result = checkReaderState();
		if (result != SUCCESS) {
			return result;
		}

		if (inStream != null && outStream != null) {
			// if contactless is not initiator
			if (gSetup.getModeIndex() != Setup.clscrCode) {
				// Change to Initiator type
				result = gSetup.changeMode(Setup.clscrCode, outStream, inStream);
				if (result != Setup.SUCCESS)
					return INACTIVE_PERIPHERAL;
			}
		} else {
			return FAILURE;
		}

		return sendPowerdown(outStream, inStream);
	}

	/**
	 * To power down the Card
	 * 
	 * @param out
	 *            OutputStream
	 * @param in
	 *            InputStream
	 * @return <p>
	 *         1. <code>Clscr.FAILURE</code> returned if an exception occurs or
	 *         no valid response is received <br/>
	 *         2. <code>Clscr.SUCCESS</code> returned on Success <br/>
	 *         3. Returns Timeout error if timeout occurs
	 * 
	 */
	private int sendPowerdown(OutputStream out, InputStream in) {
		try {
			byte[] byTxData = HexString.hexToBuffer("00" + "00" + "FF" + "04"
					+ "FC" + "D41610" + "000" + "600");
			if (help)
				Log.d(TAG,
						"Powerdown Command:\n"
								+ HexString.bufferToHex(byTxData));

			// Any non-empty reply counts as success; its content is not checked.
			byte[] bRespBuffer = sendAndReceiveFrame(byTxData, out, in);
			if (bRespBuffer == null) {
				if (help)
					Log.e(TAG, "NULL Resp recd.....");
				if (READ_TIME_OUT == returnCode) {
					returnCode = READ_TIME_OUT; // readtimeout
					return READ_TIME_OUT;
				} else {
					returnCode = FAILURE;
					return FAILURE;
				}

			} else {

				int iLen = bRespBuffer.length;

				if (iLen <= 0)
					return FAILURE;

				if (help)
					Log.d(TAG,
							"Powerdown Respose is: " + bRespBuffer.length
									+ "\n"
									+ HexString.bufferToHex(bRespBuffer, 0,
											iLen));

			}

		}

		catch (Exception e) {
			e.printStackTrace();
			return FAILURE;
		}
		return 0;

	}

	/**
	 * Returns the byte that makes the sum of the given bytes plus this byte 0 modulo 256. Example:
	 * D4 40 01 00 sums to 0x115, low byte 0x15, result 0xEB.
	 */
	private byte computeChecksum(byte[] byArray) {
		int k = 0;
		k = sumBytes(byArray);
		// Index 3 of an 8 digit hex value is its lowest byte; a low byte of 0 gives 256, whose
		// lowest byte is 0 again.
		String t = String.format("%08X",
				255 - (0xFF & (HexString.hexToBuffer(String.format(
						"%08X", k))[3])) + 1);
		return HexString.hexToBuffer(t)[3];

	}

	/**
	 * Sums bytes as unsigned values 0 to 255; the int sum does not wrap for arrays of any
	 * practical length.
	 */
	private int sumBytes(byte bArray[]) {

		int k = 0;
		boolean debug = false;
		if (debug)
			Log.d(TAG, "addArray");
		for (int i = 0; i < bArray.length; i++) {
			if (debug)
				Log.d(TAG, " " + i + ">> bArray i Dec: " + bArray[i]
						+ ", Hex: "
						+ (HexString.bufferToHex(new byte[] { bArray[i] })));
			int tmp = (0xFF & bArray[i]);
			String sTmp = String.format("%08X", tmp);
			if (debug)
				Log.d(TAG, "  >> tmp val  Dec: " + tmp + ", Hex: " + sTmp);
			k += (0xFF & bArray[i]);
			sTmp = String.format("%08X", k);
			if (debug)
				Log.d(TAG, "  >> k value  Dec: " + k + ", Hex: " + sTmp);
			if (debug)
				Log.d(TAG, "-----" + i + "-----");
		}
		return k;
	}

	/**
	 * Flushes junk data pending on the input stream before a command is
	 * sent.
	 */
	private void flushJunkData() {
		try {
			if (help)
				Log.i(TAG, "FlushJunkData");
			Log.i(TAG, "FlushJunkData");
			junkDone = false;
			startJunkThread();
			do {
				if (help)
					Log.e(TAG, "Waiting for Junk......!");
				// SystemClock.sleep() ignores interrupts, so this waits purely on junkDone.
				SystemClock.sleep(50);
			} while (!junkDone);
			stopJunkThread();
			stopJunkThread();
			if (help)
				Log.i(TAG, "Just a sleep......!");
			SystemClock.sleep(300);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ********************* Junk Data Management Functions *****************//
	private TimerTask createJunkTask() {
		// Fires after junkDelay on the timer thread; setting junkDone is what ends both the
		// caller's wait and the flusher loop.
		return new TimerTask() {
			public void run() {
				if (help)
					Log.d(TAG, "Timer Task to interrupt thread.........");
				junkThread.setUncaughtExceptionHandler(null);
				junkThread.interrupt();
				junkThread = null;
				junkDone = true;
			}
		};
	}

	private void startJunkThread() {
		try {
			if (help)
				Log.i(TAG, "Start Junk Timer.........");
			junkThread = new JunkFlusher();
			junkThread.start();
			junkTimer = new Timer();
			junkTask = createJunkTask();
			junkTimer.schedule(junkTask, junkDelay);

		} catch (Exception e) {
			returnCode = FAILURE;
		}

	}

	private void stopJunkThread() {
		try {
			if (help)
				Log.i(TAG, "Cancel Junk Timer.........");
			if (junkThread != null)
				junkThread.interrupt();
			junkThread = null;
			junkTimer.cancel();
			junkTask = null;
			junkTimer = null;
			junkThread = null;
			junkDone = true;

		} catch (Exception e) {
			returnCode = FAILURE;
		}

	}

	/**
	 * Reads and discards whatever bytes arrive until junkDone is set, so stale replies are not
	 * taken as the next command's answer.
	 */
	private class JunkFlusher extends Thread {
		public void run() {
			try {
				if (help)
					Log.e(TAG, "Checking the JUNK availability.......!");
				int iLen = 0;
				while (true) {
					int nAvailable = 0;

					do {
						if (help)
							Log.i(TAG, "Check availability : " + nAvailable);
						// Locked on the same stream object the send methods lock while reading.
						synchronized (inStream) {
							nAvailable = inStream.available();
						}
						SystemClock.sleep(50);

					} while ((nAvailable == 0) && (!junkDone));

					// Short pause so more of a burst arrives before it is read.
					SystemClock.sleep(25);

					if (junkDone)
						break;
					iLen = 0;
					if (nAvailable > 0 && !junkDone) {
						byte byArray[] = new byte[nAvailable];
						iLen = inStream.read(byArray);

						if (help)
							Log.i(TAG, "Something Junk is Available.......: "
									+ nAvailable + ", and read: " + iLen);
					}
					SystemClock.sleep(50);

				}
			} catch (Exception e) {
				if (help)
					Log.e(TAG,
							"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				junkDone = true;
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * @param command
	 *            byte array command
	 * @param out
	 *            Output Stream
	 * @param in
	 *            InputStream
	 * @param response
	 *            byte[] will be updated with the response
	 * @return Response Len
	 */
	private int sendAndReceive(byte[] command, OutputStream out, InputStream in,
			byte[] response) {
		int read = 0;
		// Cleared before sending so a flag from an earlier command cannot end this wait.
		timedOut = false;
		if (in != null && out != null) {
			try {

				flushJunkData();
				returnCode = SUCCESS;
				out.flush();
				out.write(command);
				// 100 ms pause after writing, before the 10 second timer starts.
				SystemClock.sleep(100);
				startTimeoutTimer();
				if (help)
					Log.d(TAG,
							"Sent Data:" + HexString.bufferToHex(command));
				synchronized (in) {
					// Busy-polls available() until data arrives or the timer sets timedOut.
					do {
						if (timedOut) {
							if (help)
								Log.e(TAG, "Timeout Occourred");
							cancelTimeoutTimer();
							returnCode = READ_TIME_OUT;
							return READ_TIME_OUT;
						}

					} while (in.available() <= 0);

					cancelTimeoutTimer();
					// Lets more of the reply arrive before the single read, which may still return
					// only part of it.
					SystemClock.sleep(100);
					read = in.read(response);
					if (help && (read > 0))
						Log.e(TAG,
								">>>>>Resp: "
										+ HexString.bufferToHex(response, 0,
												read));
				}
			} catch (Exception e) {
				if (help)
					Log.e(TAG, "Send Exception generated");
				returnCode = FAILURE;
				return FAILURE;
			}

		} else
			return 0;
		return read;
	}

	/**
	 * Same as sendAndReceive, without flushing junk data first.
	 * 
	 * @param command
	 *            byte array command
	 * @param out
	 *            Output Stream
	 * @param in
	 *            InputStream
	 * @param response
	 *            byte[] will be updated with the response
	 * @return Response Len
	 */
	private int sendAndReceiveWithTimeout(byte[] command, OutputStream out,
			InputStream in, byte[] response) {

		int read = 0;
		timedOut = false;
		returnCode = SUCCESS;
		if (in != null && out != null) {
			try {

				out.flush();
				out.write(command);
				if (help)
					Log.d(TAG, "Sent 2 Data:"
							+ HexString.bufferToHex(command));
				SystemClock.sleep(100);
				startTimeoutTimer();
				// Same as sendAndReceive() from here on: poll, cancel timer, pause, one read.
				synchronized (in) {
					do {
						if (timedOut) {
							if (help)
								Log.e(TAG, "Timeout 2 Occourred");
							cancelTimeoutTimer();
							returnCode = READ_TIME_OUT;
							return READ_TIME_OUT;
						}

					} while (in.available() <= 0);

					cancelTimeoutTimer();
					SystemClock.sleep(100);
					read = in.read(response);
					if (help && (read > 0))
						Log.e(TAG,
								">>>>> 2 Resp: "
										+ HexString.bufferToHex(response, 0,
												read));
				}
			} catch (Exception e) {
				if (help)
					Log.e(TAG, "Send 2 Exception generated");
				returnCode = FAILURE;
				return FAILURE;
			}
		} else
			return 0;
		return read;
	}

	/**
	 * Sends a command and reads the response frame: a 10 byte header
	 * followed by the length given in the header plus 3 bytes.
	 * 
	 * @param command
	 *            byte array command
	 * @param out
	 *            Output Stream
	 * @param in
	 *            InputStream
	 * @return the complete response frame, or <code>null</code> on failure
	 */
	private byte[] sendAndReceiveFrame(byte[] command, OutputStream out,
			InputStream in) {
		// Unlike sendAndReceive(), there is no junk flush and no pause after writing.
		if (help)
			Log.d(TAG, "sendrecv2");
		byte[] frame = new byte[0];
		timedOut = false;
		returnCode = SUCCESS;
		if (in != null && out != null) {
			try {
				out.flush();
				out.write(command);
				if (help)
					Log.d(TAG, "Sent 3 Data:"
							+ HexString.bufferToHex(command));
				startTimeoutTimer();
				synchronized (in) {
					do {
						if (timedOut) {
							if (help)
								Log.e(TAG, "Timeout 3 Occourred");
							cancelTimeoutTimer();
							returnCode = READ_TIME_OUT;
							return null;
						}

					} while (in.available() <= 0);

					cancelTimeoutTimer();

					ByteBuffer bb = new ByteBuffer();
					byte[] headerData = readBytes(10, in);
					byte[] dataArray;
					if (headerData == null || headerData.length != 10) {
						if (help)
							Log.e(TAG, "Data 3 Reception Error");
						return null;
					} else {
						int len = (0xFF & headerData[9]);
						if (help)
							Log.e(TAG, "Reading 3 Rest data Len : " + len
									+ ", +3:" + (len + 3));
						// The reply has header[9] + 3 bytes after the header. Example: 0x05 gives
						// 8 more bytes and an 18 byte frame.
						len += 3;
						dataArray = readBytes(len, in);

						if (dataArray != null && dataArray.length != 0) {
							bb.appendBytes(headerData);
							bb.appendBytes(dataArray);
							frame = bb.getBuffer();
							if (help)
								Log.e(TAG,
										"Total Data 3 : "
												+ HexString.bufferToHex(frame));
						} else {
							if (help)
								Log.e(TAG, "Data 3 Reception Error");
							return null;
						}
					}
				}
			} catch (Exception e) {
				if (help)
					Log.e(TAG, "Send Exception generated");
				returnCode = FAILURE;
				return null;
			}
		} else
			return null;
		return frame;
	}

	/**
	 * Read No of bytes specified by the iLen parameter
	 * 
	 * @param iLen
	 *            No of Bytes
	 * @param in
	 *            InputStream
	 * @return Response Bytes
	 */
	private byte[] readBytes(int iLen, InputStream in) {
		int i = 0;
		if (help)
			Log.d(TAG, "<<<<<<<<<<  iReadNoofBytes : " + iLen);

		ByteBuffer bb = new ByteBuffer();

		synchronized (in) {
			// i grows only after a successful read(), so the result holds exactly iLen bytes; iLen
			// of 0 or less, or a failed read, gives null.
			while (i < iLen) {
				try {
					bb.appendByte((byte) in.read());
					i++;
				} catch (Exception e) {
					if (help)
						Log.d(TAG, "Exception is " + e);
					return null;
				}
			}
		}

		byte[] received = bb.getBuffer();

		if (received.length == 0) {
			return null;
		}
		if (help)
			Log.d(TAG,
					">>>>>>>>>>  Response  <" + iLen + "> "
							+ (HexString.bufferToHex(received)));

		if (help)
			Log.d(TAG, ("Response: " + HexString.bufferToHex(received)));

		return received;
	}

	/**
	 * This function re-initializes the streams from the Setup instance
	 * 
	 * 
	 */
	private void reinitStreams() {
		// Either stream can come back null here; callers check before sending.
		inStream = gSetup.getDeviceInput();
		outStream = gSetup.getDeviceOutput();
		// Cleared so the refresh happens once until Setup sets the flag again.
		gSetup.setClscrStreamsChanged(false);
		if (help)
			Log.d(TAG, "IO streaif (help)ms FPS re initialized");
	}
}
