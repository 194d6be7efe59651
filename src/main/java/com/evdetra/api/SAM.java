/*
 * Sends commands to a SAM card reader over the device streams that Setup supplies. Each public
 * call follows the same path: it picks up new streams if Setup has replaced them, checks library,
 * enable and license state through checkDeviceState, switches the device to SAM mode when it is in
 * another mode, then builds a frame and exchanges it through transceive. A frame is the PCB base
 * byte, the alternating toggle byte, a length byte, the command and an XOR checksum. Before each
 * write, any bytes left on the input are drained by a background thread that a 300 ms timer stops,
 * and a 10 s timer ends the wait for a reply. The byte-array methods report their status through
 * returnCode, which iGetReturnCode exposes; the int methods return the code directly.
 */
package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SAM {

	private static final String TAG = "Prowess SDK 1.1.9Sam";
	/**
	 * Read from Setup.help once, when the class is initialised, and used only to switch logging
	 * on.
	 */
	private static volatile boolean help = Setup.help;

	/**
	 * Second byte of every frame; buildFrame flips it between 0x00 and 0x40 after building each
	 * frame.
	 */
	private byte pcbToggle = (byte) 0x00;
	private byte pcbBase = (byte) 0x42;

	String name;

	private Timer timeoutTimer;
	private TimerTask timeoutTask;
	private long junkTimeoutMs = 5000L;

	/**
	 * Last status, read through iGetReturnCode. After a successful power-up or APDU exchange it
	 * holds the payload length instead of a negative code. It is also used for the internal
	 * timeout marker 6.
	 */
	private int returnCode = 0;

	/**
	 * Set by the timeout timer's thread and polled by transceive's wait loop, so it is volatile.
	 */
	private volatile boolean timedOut = false;

	public static final int SUCCESS = 0;
	public static final int PARAM_ERROR = -2;
	public static final int READ_TIME_OUT = -1;
	public static final int FAILURE = -3;
	public static final int ILLEGAL_LIBRARY = -50;
	public static final int DEMO_VERSION = -51;
	public static final int INACTIVE_PERIPHERAL = -52;
	public static final int INVALID_DEVICE_ID = -53;

	/**
	 * Returned only by iGetCardStatus, together with NOT_INSERTED, CARD_MALFUNCTION and
	 * CARD_CONSUMING_MORE_POWER.
	 */
	public static final int INSERTED_BUT_NOT_POWERED = -11;
	public static final int INSERTED_AND_POWERED = -12;

	private OutputStream outStream;
	private InputStream inStream;

	/**
	 * Reader status bytes in a fixed order. The byte at position i maps to -(2000 + i) in
	 * errorFromByte, so changing the order or inserting an entry shifts every code below.
	 */
	private static final byte errorCodeBytes[] = { 0x00, 0x01, 0x02, 0x03,
			0x04, 0x05, 0x10, 0x12, 0x13, 0x15, 0x1B, 0x1D, (byte) 0xA0,
			(byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5,
			(byte) 0xA6, (byte) 0xA7, (byte) 0xA8, (byte) 0xB0, (byte) 0xE4,
			(byte) 0xE5, (byte) 0xE7, (byte) 0xF7, (byte) 0xF8, (byte) 0xFB };

	/**
	 * These values line up with errorCodeBytes positions 1 to 27. For example, 0x01 maps to -2001
	 * and 0xFB maps to -2027.
	 */
	public static final int UNKNOWN_DRIVER = -2001;
	public static final int IMPOSSIBLE_OP_DRIVER = -2002;
	public static final int INCORRECT_ARGUMENTS = -2003;
	public static final int UNKNOWN_READER_CMD = -2004;
	public static final int RESP_BUFFER_OVERFLOW = -2005;
	public static final int WRONG_RES_UPON_RESET = -2006;
	public static final int MSG_LEN_EXCEEDS = -2007;
	public static final int BYTE_READING_ERR = -2008;
	public static final int CARD_POWERED_DOWN = -2009;
	public static final int CMD_INCORRECT_PARAM = -2010;
	public static final int INCORRECT_TCK_BYTE = -2011;
	public static final int CARD_RESET_ERROR = -2012;
	public static final int PROTOCOL_ERROR = -2013;
	public static final int CARD_MALFUNCTION = -2014;
	public static final int PARITY_ERROR = -2015;
	public static final int CARD_ABORTED = -2016;
	public static final int READER_ABORTED = -2017;
	public static final int RESYNCH_SUCCESS = -2018;
	public static final int PROTOCOL_PARAM_ERR = -2019;
	public static final int ALREADY_CARD_POWERED_DOWN = -2020;
	public static final int PCLINK_CMD_NOT_SUPPORTED = -2021;
	public static final int INVALID_PROCEDUREBYTE = -2022;
	public static final int MORE_DATA_SENT_OR_RECV = -2023;
	public static final int CARD_RESP_ERROR = -2024;
	public static final int CARD_REMOVED = -2025;
	public static final int CARD_CONSUMING_MORE_POWER = -2026;
	public static final int NOT_INSERTED = -2027;

	// Strong reference to Setup object.
	private Setup gSetup;
	// ////////////////////Flush data members/////////////////////
	private Timer flushTimer;
	private TimerTask flushTimerTask;

	private long flushTimeoutMs = 300L;
	/**
	 * Shared by the calling thread, the flush thread and the flush timer task. It ends the drain
	 * loop and releases flushJunkData's wait.
	 */
	private volatile boolean flushDone = false;
	private JunkFlushThread flushThread;

	/**
	 * Drains and discards whatever arrives on inStream until flushDone is set or the thread is
	 * interrupted.
	 */
	private class JunkFlushThread extends Thread {
		@Override
		public void run() {
			try {
				while (true) {

					int avlBytes = 0;

					// Polls every 50 ms until bytes are waiting or the flush has been ended.
					do {
						synchronized (inStream) {
							avlBytes = inStream.available();
						}
						SystemClock.sleep(50L);
						// Keep reading as long as there is more data and flush
						// is not done otherwise.
					} while (avlBytes == 0 && !flushDone);

					SystemClock.sleep(25L);

					if (flushDone) {
						break;
					}

					int readLen = 0;
					if (avlBytes > 0 && !flushDone) {
						// The bytes are read only to empty the stream and are then dropped.
						byte readData[] = new byte[avlBytes];
						readLen = inStream.read(readData);
					}
					// Do not overpower the system......
					SystemClock.sleep(50L);

				}
			} catch (Exception e) {
				// An interrupt, or an error on the stream, ends the drain here. Setting flushDone
				// lets the waiting flushJunkData return.
				if (help) {
					Log.e(TAG,
							"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				}
				flushDone = true;
				e.printStackTrace();
			}
			super.run();
		}
	}

	// ////////////////////Junk flush thread control///////
	private void startFlushThread() {
		try {
			flushThread = new JunkFlushThread();
			flushThread.start();
			flushTimer = new Timer();
			flushTimerTask = newFlushTask();
			flushTimer.schedule(flushTimerTask, flushTimeoutMs);
		} catch (Exception e) {
			this.returnCode = FAILURE;
		}
	}

	/**
	 * Interrupts and forgets the drain thread, cancels its timer and sets flushDone. If flushTimer
	 * is already null, the call lands in the catch and sets returnCode to FAILURE.
	 */
	private void stopFlushThread() {
		try {
			// Interrupt the Thread
			if (flushThread != null)
				flushThread.interrupt();

			// reset timer variables
			flushThread = null;
			flushTimer.cancel();
			flushTimerTask = null;
			flushTimer = null;
			flushThread = null;
			flushDone = true;

		} catch (Exception e) {
			this.returnCode = FAILURE;
		}

	}

	// Perform a blocking call for flush junk data methods
	private void flushJunkData() {
		// Blocks the caller until flushDone is set, normally by the 300 ms timer task, and then
		// pauses 300 ms more. A flush therefore costs at least about 600 ms.
		try {
			if (help) {
				Log.i(TAG, "FlushJunkData");
			}

			flushDone = false;
			startFlushThread();

			do {
				SystemClock.sleep(50L);
			} while (!flushDone);

			stopFlushThread();
			stopFlushThread();

			SystemClock.sleep(300L);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// PCB methods
	private void resetPcbs() {
		this.pcbToggle = (byte) 0x00;
		this.pcbBase = (byte) 0x42;
	}

	/**
	 * Called only from resetPcbState, so that after a reset the sequence can start at 0x40 instead
	 * of 0x00.
	 */
	private void togglePcb() {
		if (this.pcbToggle == 0x00) {
			this.pcbToggle = (byte) 0x40;
		} else {
			this.pcbToggle = (byte) 0x00;
		}
	}

	/**
	 * Runs before each frame is built. When Setup raises samPcbReset, the sequence restarts at
	 * 0x42/0x00, or at 0x40 if samPcbToggle is also set. Both flags are cleared so the reset
	 * happens once.
	 */
	private void resetPcbState() {

		// Reset the PCBs when Setup flags it
		if (gSetup.isSamPcbReset()) {
			resetPcbs();
			if (help) {
				Log.d(TAG, "The PCBs are Reset....!");
			}
			if (gSetup.isSamPcbToggle()) {
				togglePcb();
				gSetup.setSamPcbToggle(false);
				if (help) {
					Log.d(TAG, "The PCBs are Toggled....!");
				}
			}
			gSetup.setSamPcbReset(false);
		}
	}

	/**
	 * Asks Setup to switch the device to the SAM mode. It returns 0 when changeMode reports
	 * Setup.SUCCESS and FAILURE otherwise.
	 */
	private int pingCard() {
		int returnValue = FAILURE;

		if (gSetup.changeMode(Setup.samCode, outStream, inStream) == Setup.SUCCESS) {
			returnValue = 0;
		}
		return returnValue;
	}

	/**
	 * Checks run in a fixed order: library loaded, SAM enabled, device reset, then license. The
	 * first check that fails decides the code.
	 */
	private synchronized int checkDeviceState() {

		if (!gSetup.isLibLoaded()) {
			return ILLEGAL_LIBRARY;
		}

		if (!gSetup.isSamEnabled()) {
			return INACTIVE_PERIPHERAL;
		}

		// Runs on every check that gets past the first two tests, so every public command that
		// reaches this point calls resetDevice first.
		gSetup.resetDevice(outStream, inStream);

		if (gSetup.getLicenseType() == Setup.LicenseType.DEVICE_LIST) {

			if (gSetup.isDeviceVerified()) {
				return SUCCESS;
			} else if (gSetup.verifyDevice(null, outStream, inStream) == 10) {
				return SUCCESS;
			} else {
				return INVALID_DEVICE_ID;
			}

		} else if (gSetup.getLicenseType() == Setup.LicenseType.FULL_VERSION) {
			return SUCCESS;
		} else if (gSetup.getLicenseType() == Setup.LicenseType.DEMO_MODE) {
			return SUCCESS;
		}

		// Any license type other than the three handled above is rejected.
		return ILLEGAL_LIBRARY;
	}

	/**
	 * All three arguments are required, and a null throws before any field is set. Later,
	 * reinitStreams can replace the streams.
	 */
	public SAM(Setup setup, OutputStream outSt, InputStream inSt)
			throws Exception {

		if (setup == null || outSt == null || inSt == null) {
			throw (new Exception("Null Parameters"));
		} else {
			inStream = inSt;
			outStream = outSt;
			gSetup = setup;
		}

	}

	/**
	 * Takes the current streams from Setup and clears the changed flag, so the swap happens once
	 * per change.
	 */
	private void reinitStreams() {

		inStream = gSetup.getDeviceInput();
		outStream = gSetup.getDeviceOutput();
		gSetup.setSamStreamsChanged(false);

		if (help) {
			Log.d(TAG, "IO streams SmartCard re initialized");
		}

	}

	public byte[] bPowerUpCommand(byte bLevel) {

		// Streams are refreshed before the state check, because checkDeviceState passes them to
		// Setup.
		if (gSetup.isStreamsReinitialized() && gSetup.isSamStreamsChanged()) {
			reinitStreams();
		}

		// Do not allow any operation if library is not loaded with the activated Status
		int ret = checkDeviceState();

		if (ret != 0) {
			this.returnCode = ret;
			return null;
		}

		// Check if Mode change is required and successful...
		if ((gSetup.getModeIndex() != Setup.samCode) && pingCard() != 0) {
			this.returnCode = INACTIVE_PERIPHERAL;
			return null;
		}

		if (inStream == null || outStream == null) {
			this.returnCode = FAILURE;
			return null;
		}

		return sendPowerUp(outStream, inStream, bLevel);
	}

	/**
	 * A voltage of 0 sends the bare 0x12 command. Any other value is appended as one byte; for
	 * example, 0x05 gives 0x12 0x05.
	 */
	private byte[] sendPowerUp(OutputStream out, InputStream in, byte voltage) {
		byte[] command;
		if (voltage == 0x00) {
			command = HexString.hexToBuffer("12");
		} else {
			command = HexString.hexToBuffer("12"
					+ String.format("%02X", voltage));
		}

		byte[] response = new byte[300];
		byte[] finalRespArray = null;
		// The reset has to happen before buildFrame, because buildFrame reads pcbBase and
		// pcbToggle for this frame.
		this.resetPcbState();
		int length = 0;

		byte[] frame = buildFrame(command);

		if (help)
			Log.d(TAG,
					"PowerUp Command:\n" + HexString.bufferToHex(frame));

		// The 10 s timer sets timedOut, which is the only thing that ends transceive's wait when
		// no reply arrives.
		startTimeoutTimer();
		length = transceive(frame, (byte) 0x02, out, in, response);
		cancelTimeoutTimer();

		if (length <= 0) {
			// transceive sets returnCode to 6 when its wait loop sees the timeout. Any other
			// non-positive length is FAILURE.
			if (returnCode == 6)
				this.returnCode = READ_TIME_OUT;
			else
				this.returnCode = FAILURE;

			return null;
		}

		if (help)
			Log.d(TAG, "PowerUp Respose is: " + response.length + "\n"
					+ HexString.bufferToHex(response, 0, length));

		// Computed before the branch. It is used only when the reply is exactly five bytes and
		// carries a non-zero status.
		int retVal = this.errorFromByte(response[3]);

		// Status 0x00 means success. The payload starts at index 4 and excludes the three header
		// bytes, the status and the trailing checksum, so a 20-byte reply yields 15 bytes. On
		// success returnCode holds that count instead of an error code. A reply too short to
		// hold a status and checksum is FAILURE.
		if ((length > 4) && (response[3] == 0x00)) {
			if (help)
				Log.d(TAG, "> Power UP 00 Received");
			finalRespArray = new byte[length - 5];
			System.arraycopy(response, 4, finalRespArray, 0, length - 5);
			this.returnCode = length - 5;
		} else if ((response[3] != 0x00) && (length == 5)) {
			if (help)
				Log.d(TAG, "> Power UP 00 NOT Received Only one byte Recd");
			this.returnCode = retVal;
			return null;
		} else if (response[3] != 0x00) {
			if (help)
				Log.d(TAG,
						"> Power UP 00 NOT Received More than one byte Recd");
			finalRespArray = new byte[length - 4];
			System.arraycopy(response, 3, finalRespArray, 0, length - 4);
			this.returnCode = length - 4;
		} else {
			this.returnCode = FAILURE;
			return null;
		}

		return finalRespArray;
	}

	/**
	 * Unlike the other public calls, this one checks for null streams before running
	 * checkDeviceState.
	 */
	public int iPowerDown() {
		if (gSetup.isStreamsReinitialized() && gSetup.isSamStreamsChanged()) {
			reinitStreams();
		}

		if (inStream == null || outStream == null) {
			return FAILURE;
		}

		// Do not allow any operation if library is not loaded with the activated Status
		int ret = checkDeviceState();

		if (ret != 0) {
			return ret;
		}

		if (!gSetup.isSamEnabled()) {
			return INACTIVE_PERIPHERAL;
		}

		// Check if Mode change is required and successful...

		if ((gSetup.getModeIndex() != Setup.samCode) && pingCard() != 0) {
			return INACTIVE_PERIPHERAL;
		}

		return sendPowerDown(outStream, inStream);

	}

	/**
	 * Sends the single command byte 0x11. A zero status at index 3 is SUCCESS, and any other
	 * status goes through errorFromByte.
	 */
	private int sendPowerDown(OutputStream out, InputStream in) {
		byte[] command = HexString.hexToBuffer("11");
		byte[] response = new byte[100];
		int length = 0;

		if (in == null || out == null) {
			return FAILURE;
		}

		this.resetPcbState();
		byte[] frame = buildFrame(command);

		if (in == null || out == null) {
			return FAILURE;
		}

		startTimeoutTimer();

		length = transceive(frame, (byte) 0x02, out, in, response);
		cancelTimeoutTimer();

		if (length <= 0) {
			if (returnCode == 6)
				return READ_TIME_OUT;
			else
				return FAILURE;
		}

		if (help)
			Log.d(TAG, "Respose is: " + response.length + "\n" + HexString.bufferToHex(response));

		if ((length > 3) && (response[3] == 0x00)) {
			return SUCCESS;
		} else if (response[3] != 0x00) {
			return this.errorFromByte(response[3]);
		} else {
			return FAILURE;
		}

	}

	// ///Get Card status Command (Indicates Card Insertion, Removal and Power
	// Status)

	public int iGetCardStatus() {

		// Streams are refreshed first, as in bPowerUpCommand, so the checks below use the current
		// streams.
		if (gSetup.isStreamsReinitialized() && gSetup.isSamStreamsChanged()) {
			reinitStreams();
		}

		// Do not allow any operation if library is not loaded with the activated Status
		int ret = checkDeviceState();

		if (ret != 0) {
			return ret;
		}

		if (!gSetup.isSamEnabled()) {
			return INACTIVE_PERIPHERAL;
		}

		// Check if Mode change is required and successful...
		if ((gSetup.getModeIndex() != Setup.samCode) && pingCard() != 0) {
			return INACTIVE_PERIPHERAL;
		}

		if (inStream == null || outStream == null) {
			return FAILURE;
		}

		return sendGetCardStatus(outStream, inStream);
	}

	/**
	 * Sends 0x17 and reads the card state from the reply. Null streams here give PARAM_ERROR
	 * rather than FAILURE.
	 */
	private int sendGetCardStatus(OutputStream out, InputStream in) {
		byte[] command = HexString.hexToBuffer("17");
		byte[] response = new byte[100];
		int length = 0;

		if (in == null || out == null) {
			return PARAM_ERROR;
		}

		this.resetPcbState();

		byte[] frame = buildFrame(command);

		startTimeoutTimer();

		// transceive only tests this argument for being greater than zero.
		length = transceive(frame, (byte) 0x05, out, in, response);

		cancelTimeoutTimer();

		if (length <= 0) {
			if (returnCode == 6)
				return READ_TIME_OUT;
			else
				return FAILURE;
		}

		if (help)
			Log.d(TAG, "Respose is: " + response.length + "\n"
					+ HexString.bufferToHex(response));

		// The card state is the byte at index 4 of the reply read; a shorter reply is FAILURE.
		// 0x06 and 0x07 both count as powered, and any unlisted value is reported as
		// CARD_MALFUNCTION.
		if (length > 4) {
			if (response[4] == (byte) 0x00)
				return NOT_INSERTED;
			else if (response[4] == (byte) 0x04)
				return INSERTED_BUT_NOT_POWERED;
			else if (response[4] == (byte) 0x06 || response[4] == (byte) 0x07)
				return INSERTED_AND_POWERED;
			else if (response[4] == (byte) 0xA2)
				return CARD_MALFUNCTION;
			else if (response[4] == (byte) 0xF8)
				return CARD_CONSUMING_MORE_POWER;
			else
				return CARD_MALFUNCTION;

		} else {
			return FAILURE;
		}

	}

	/**
	 * The APDU is given as hex text and returned as the reply payload. The status is left in
	 * returnCode.
	 */
	public byte[] bSendReceiveApduCmd(String stApduCommand) {

		// This check runs before anything else, so a device that is not activated gets
		// DEMO_VERSION even when other checks would fail.
		if (!gSetup.isActivated()) {
			this.returnCode = DEMO_VERSION;
			return null;
		}

		if (gSetup.isStreamsReinitialized() && gSetup.isSamStreamsChanged()) {
			reinitStreams();
		}

		// Do not allow any operation if library is not loaded with the activated Status
		int ret = checkDeviceState();

		if (ret != 0) {
			this.returnCode = ret;
			return null;
		}

		// Check if Mode change is required and successful...
		if ((gSetup.getModeIndex() != Setup.samCode) && pingCard() != 0) {
			this.returnCode = INACTIVE_PERIPHERAL;
			return null;
		}

		if (inStream == null || outStream == null) {
			this.returnCode = FAILURE;
			return null;
		}

		byte[] apduCommand = new byte[0];

		try {
			// Malformed hex that makes hexToBuffer throw NumberFormatException is reported as
			// PARAM_ERROR.
			apduCommand = HexString.hexToBuffer(stApduCommand);
		} catch (NumberFormatException e) {
			if (help)
				e.printStackTrace();
			this.returnCode = PARAM_ERROR;
			return null;
		}

		// With its 0x15 prefix the command must fit the frame's one length byte.
		if (apduCommand.length > 254) {
			this.returnCode = PARAM_ERROR;
			return null;
		}

		byte[] data = sendApdu(outStream, inStream, apduCommand);

		return data;
	}

	private byte[] sendApdu(OutputStream out, InputStream in, byte[] data) {
		String temp = HexString.bufferToHex(data);

		// The APDU is re-encoded to hex and prefixed with the reader command 0x15. For example,
		// the bytes 0x00 0xA4 become the command 0x15 0x00 0xA4.
		byte commandBytes[] = HexString.hexToBuffer("15" + temp);

		byte[] fnlResp = new byte[0];
		byte[] response = new byte[300];
		int length = 0;

		this.resetPcbState();

		byte[] frame = buildFrame(commandBytes);

		SystemClock.sleep(100L);

		try {
			startTimeoutTimer();
			length = transceive(frame, (byte) 0x05, out, in, response);
			cancelTimeoutTimer();
		} catch (Exception e) {

			if (returnCode == 6) {
				this.returnCode = READ_TIME_OUT;
				return null;
			}
		}

		// Unlike power-up and power-down, any non-positive length here is reported as
		// READ_TIME_OUT.
		if (length <= 0) {
			this.returnCode = READ_TIME_OUT;
			return null;
		}

		if (help)
			Log.d(TAG, "Respose is: " + response.length + ", "
					+ HexString.bufferToHex(response, 0, length));

		int retVal = this.errorFromByte(response[3]);

		if ((length > 4) && (response[3] == 0x00)) {
			if (help)
				Log.d(TAG, "> APDU 00 Received");
			fnlResp = new byte[length - 5];
			System.arraycopy(response, 4, fnlResp, 0, length - 5);
			this.returnCode = length - 5;
		} else if ((response[3] != 0x00) && (length == 5)) {
			if (help)
				Log.d(TAG, "> APDU 00 NOT Received Only one byte Recd");
			this.returnCode = retVal;
			return null;
		} else if (response[3] != 0x00) {
			if (help)
				Log.d(TAG,
						"> APDU 00 NOT Received More than one byte Recd");
			fnlResp = new byte[length - 4];
			System.arraycopy(response, 3, fnlResp, 0, length - 4);
			this.returnCode = length - 4;
		} else {
			this.returnCode = FAILURE;
			return null;
		}

		return fnlResp;

	}

	// --------------------
	// ***---Last Error Code---***//

	public int iGetReturnCode() {
		// A positive value means the byte count of the last successful reply, and a negative value
		// is one of the codes above.
		return returnCode;
	}

	/**
	 * Linear search of errorCodeBytes. For example, 0xA2 sits at position 14 and gives -2014
	 * (CARD_MALFUNCTION). A byte not in the table gives FAILURE.
	 */
	private int errorFromByte(byte b) {
		int returnValue = FAILURE;

		for (int i = 0; i < errorCodeBytes.length; i++) {
			if (errorCodeBytes[i] == b) {
				returnValue = (2000 + i) * (-1);
				break;
			}
		}

		return returnValue;
	}

	/**
	 * Returns the number of bytes read, 0 for null streams or an exception, -1 when the timeout
	 * fired while waiting, and -2 for an exception after the timeout marker was set.
	 */
	private int transceive(byte[] frame, byte secondsToRead, OutputStream out,
			InputStream in, byte[] response) {
		int length = 0;
		this.timedOut = false;

		if (in == null || out == null)
			return 0;

		try {
			flushJunkData();
			// Resetting the code here clears any FAILURE left by the flush helpers, for example
			// from stopFlushThread finding flushTimer already null.
			this.returnCode = SUCCESS;
			out.flush();
			SystemClock.sleep(50L);
			out.write(frame);
			SystemClock.sleep(100L);

			if (help)
				Log.e(TAG,
						"Sent Data  : " + HexString.bufferToHex(frame));

			boolean continuesLoop = false;

			// The same lock that the drain thread uses around available(). By this point the drain
			// has finished.
			synchronized (in) {
				// Spins without sleeping until a byte is available or the timeout task sets
				// timedOut.
				while (true) {
					if (timedOut) {
						if (help)
							Log.e(TAG, ">>>Timeout Occourred");

						// 6 tells the callers that the read timed out
						returnCode = 6;

						length = -1;
						continuesLoop = true;
						break;
					}

					if (in.available() > 0)
						break;
				}

				if(continuesLoop){
					return length;
				}

				// A single read after 400 ms, so the whole reply must have arrived by then to be
				// returned in full.
				if (secondsToRead > 0) {
					SystemClock.sleep(400L);
					length = in.read(response);
				}

				if (help && (length > 0)) {
					Log.e(TAG, "Response is: " + response.length + ", "
							+ HexString.bufferToHex(response, 0, length));
				}
			}

		} catch (Exception e) {
			length = 0;
			if (help)
				Log.d(TAG, "Send Exception generated");
			if (this.returnCode == 6)
				length = -2;
		}

		return length;
	}

	// ----------------------------- *** Command Frame [PRIVATE]*** --
	private byte[] buildFrame(byte[] data) {

		// A 256-byte command is cut to 255 so that its length fits in one byte.
		int length = data.length;

		if (length == 0x100)
			length--;

		byte[] finalCmd;
		int actLength = length;
		actLength = actLength & 0x000000ff;

		if (help)
			Log.d(TAG, "makeCmdFmtPri Gbp i/p Size of Command : "
					+ actLength + ", ipLen: " + data.length + ", crLen: "
					+ length);

		// Layout: [pcbBase, pcbToggle, length, data..., checksum], which is actLength + 4 bytes.
		finalCmd = new byte[actLength + 4];
		finalCmd[0] = this.pcbBase;
		finalCmd[1] = this.pcbToggle;
		// The length byte is taken from the hex text of length, converted through HexString.
		finalCmd[2] = HexString.hexToBuffer(Integer.toHexString(length))[0];

		for (int i = 0; i < actLength; i++) {
			finalCmd[i + 3] = data[i];
		}

		byte[] result = appendChecksum(finalCmd, actLength + 3);

		// Flipping after every frame makes consecutive frames alternate 0x00 and 0x40, unless
		// resetPcbState resets the sequence first.
		if (this.pcbToggle == 0x00) {
			this.pcbToggle = 0x40;
		} else {
			this.pcbToggle = 0x00;
		}

		byte[] tailTrimmedFrame = new byte[actLength + 4];

		System.arraycopy(result, 0, tailTrimmedFrame, 0, actLength + 4);

		return tailTrimmedFrame;
	}

	// XORs the first length bytes and stores the result at index length
	private static byte[] appendChecksum(byte[] ins, int length) {

		// For example, the bytes 0x42 0x00 0x01 0x11 give 0x42 ^ 0x00 ^ 0x01 ^ 0x11 = 0x52. The
		// array must have room at index length.
		byte checksum = 0x00;

		for (int i = 0; i < length; i++) {
			checksum = (byte) (checksum ^ ins[i]);
		}

		ins[length] = checksum;

		return ins;
	}

	/**
	 * Runs on the timer thread after 300 ms. It interrupts the drain thread and sets flushDone,
	 * which releases flushJunkData.
	 */
	private TimerTask newFlushTask() {
		return new TimerTask() {
			@Override
			public void run() {

				flushThread.setUncaughtExceptionHandler(null);
				flushThread.interrupt();
				flushThread = null;
				flushDone = true;
			}
		};
	}

	/**
	 * Marks the timeout for transceive's wait loop and records READ_TIME_OUT. transceive then
	 * replaces that code with its own marker 6.
	 */
	private TimerTask newTimeoutTask() {

		return new TimerTask() {
			@Override
			public void run() {
				if (help)
					Log.d(TAG, "Timeout Happened..........!");
				timedOut = true;
				returnCode = READ_TIME_OUT;
			}
		};
	}

	/**
	 * Each exchange gets a fresh timer that fires once after 10 s. A failure to create it sets
	 * returnCode to 10.
	 */
	private void startTimeoutTimer() {
		try {
			if (help) {
				Log.d(TAG, "Start the Timeout Timer");
			}

			 timeoutTimer = new Timer();
			 timeoutTask = newTimeoutTask();
			 timeoutTimer.schedule(timeoutTask, 10000L);

		} catch (Exception e) {
			this.returnCode = 10;
		}
	}

	/**
	 * Must follow each exchange, so that a late timeout cannot set timedOut during the next call.
	 * A failure to cancel sets returnCode to 10.
	 */
	private void cancelTimeoutTimer() {
		try {
			if (help) {
				Log.d(TAG, "Cancel the Timeout Timer");
			}
			timeoutTimer.cancel();
			timeoutTask = null;
			timeoutTimer = null;

		} catch (Exception e) {
			this.returnCode = 10;
		}
	}

}
