/*
 * Drives a fingerprint sensor over streams obtained through Setup: template and image capture,
 * one-to-one verification and one-to-many matching. Public calls refresh the streams if Setup
 * flags a change, pass checkDevice and switch the device into fingerprint mode, then hand off to a
 * private worker. Workers frame a command (sequence, body, CRC, byte stuffing), drain stale input,
 * write it, wait for an ACK that echoes the sequence, then read and acknowledge reply frames until
 * one ends the exchange. Results stay in shared fields (mode, templateBuffer, imageBuffer, static
 * fpData, returnCode) that the getters read afterwards, so they reflect only the latest capture.
 */
package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Instances share static state (sequence, fpData, both command templates, nistHeader, retryCount),
 * so two FPS objects on one device interleave sequence numbers and overwrite each other's image
 * data.
 */
public class FPS {

	/**
	 * Last frame returned by one of the sendPackets methods; it stays null when the frame sent got
	 * no ACK.
	 */
	private byte[] response;
	/**
	 * Status of the most recent operation, read through iGetReturnCode. Public methods that return
	 * arrays report the reason for a null result only here.
	 */
	private int returnCode = 0;
	private static final String TAG = "Prowess SDK 1.1.9FPS";
	/**
	 * Copied once from Setup.help when this class is initialised and used only to gate logging, so
	 * later changes to Setup.help are not seen here.
	 */
	private static volatile boolean help = Setup.help;
	private static final int NO_ERROR = 0;

	/** Enroll Failure. */
	public static final int ENROLL_FAILED = -13;
	/**
	 * Sequence number placed in every command frame. checkAck advances it when a matching ACK
	 * arrives, and sendMatchCommand advances it by hand after each non-final packet; as a byte it
	 * wraps from 127 to -128.
	 */
	private static byte sequence = 1;
	/**
	 * Payload size reported by the device, which processPacket parses little-endian from bytes 1
	 * and 2 of a data payload.
	 */
	private int totalSize = 2;
	/**
	 * Consecutive CRC failures in the current receive loop. After three NAKs the next bad frame is
	 * acknowledged anyway, so one corrupt frame cannot hold the exchange forever.
	 */
	private static int retryCount = 0;
	/**
	 * Static: the length-prefixed block that processPacket cuts out of the last data payload.
	 * bGetMinutiaeData returns it in every image mode, and sendPacketsMode resets it to an empty
	 * array before each image request.
	 */
	private static byte[] fpData;
	private static int packetCount = 0;
	private static int packetIndex = 0;
	/**
	 * Raw, still-stuffed frame kept by receiveData: the first frame longer than 25 bytes, replaced
	 * by any later frame of 25 bytes or less.
	 */
	private byte[] rawResponse = null;
	/**
	 * Payload of the last frame in receiveResponse whose status is not DATA_PACKET and which is
	 * not a progress frame. It starts after the sequence byte and ends before the CRC, and
	 * bGetMinutiaeData strips its first 12 bytes in template mode.
	 */
	private byte[] templateBuffer = null;
	private int count = 0;

	/**
	 * Image bytes collected by receiveData and returned by bGetImageData. Failure paths replace it
	 * with an empty buffer, not null.
	 */
	private ByteBuffer imageBuffer = null;

	private OutputStream outStream;
	private InputStream inStream;

	/**
	 * Position code from the last progress frame whose raw byte 7 was 1. It is compared against
	 * the NO_FINGER to FINGER_OK constants.
	 */
	private byte fingerPosition;
	private byte qualityByte = 0;
	/**
	 * Quality as a percentage, scaled from the raw byte by receiveResponse and receiveData: 0xC0
	 * (192) gives 100*192/255 = 75. processPacket overwrites it with an unscaled byte from the
	 * payload.
	 */
	private int fingerQuality = 0;
	/**
	 * Set by vSetAsyncInstance and cleared at the end of every receiveResponse and receiveData. It
	 * must be set again before each capture for iGetCurrentFingerPosition to report anything.
	 */
	boolean asyncMode = false;

	/**
	 * Body of the template capture command. It is static and changed in place: index 4 receives
	 * the timeout and index 7 the finger selector before each send, and both values stay for the
	 * next caller.
	 */
	private static byte[] templateCommand = {
			0x21, 0x13, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x01, 0x00, (byte) 0xff, 0x34, 0x04, 0x00,
			(byte) 0xc1, 0x00, 0x00, 0x00, 0x38, 0x01, 0x00, 0x6e };
	/**
	 * Body of the image capture command. The three capture workers write index 4 (timeout) and
	 * index 7 (finger selector), and buildImageCommand writes indexes 22 and 23 for the chosen
	 * image mode.
	 */
	private static byte[] imageCommand = {
			0x21, 0x1C, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x01, 0x00, (byte) 0xff, 0x38, 0x01, 0x00,
			0x6e, 0x3D, 0x06, 0x00, 0x00, 0x3E, 0x02, 0x00, 0x3C, 0x00, 0x34, 0x04, 0x00,
			(byte) 0xc1, 0x00, 0x00, 0x00 };

	/**
	 * Public result codes. SUCCESS is -5 and sits in the same negative range as the errors, so
	 * callers must compare against the named constants rather than test the sign.
	 */
	public static final int VERIFYMATCH_INVALID_RESPONSE = -7;
	public static final int INVALID_OPERATION = -8;
	/** Failure. */
	public static final int FAILURE = -1;
	/** Time out. */
	public static final int TIME_OUT = -2;
	/** Parameter Error. */
	public static final int PARAMETER_ERROR = -3;

	/** NO Error. */
	public static final int SUCCESS = -5;

	/**
	 * Setup-related codes, returned by checkDevice and by the activation checks before any command
	 * reaches the sensor.
	 */
	public static final int FPS_ILLEGAL_LIBRARY = -50;
	public static final int FPS_DEMO_VERSION = -51;
	public static final int FPS_INACTIVE_PERIPHERAL = -52;
	public static final int FPS_INVALID_DEVICE_ID = -53;

	/**
	 * Lookup table for computeCrc that supplies the new crc[0]. It is indexed by crc[1] XOR the
	 * current input byte.
	 */
	private static final byte[] crcHigh =
			new byte[] {
					0x00,0x21,0x42,0x63,(byte)0x84,(byte)0xA5,(byte)0xC6,(byte)0xE7,0x08,0x29,0x4A,0x6B,(byte)0x8C,(byte)0xAD,(byte)0xCE,(byte)0xEF,
					0x31,0x10,0x73,0x52,(byte)0xB5,(byte)0x94,(byte)0xF7,(byte)0xD6,0x39,0x18,0x7B,0x5A,(byte)0xBD,(byte)0x9C,(byte)0xFF,(byte)0xDE,
					0x62,0x43,0x20,0x01,(byte)0xE6,(byte)0xC7,(byte)0xA4,(byte)0x85,0x6A,0x4B,0x28,0x09,(byte)0xEE,(byte)0xCF,(byte)0xAC,(byte)0x8D,
					0x53,0x72,0x11,0x30,(byte)0xD7,(byte)0xF6,(byte)0x95,(byte)0xB4,0x5B,0x7A,0x19,0x38,(byte)0xDF,(byte)0xFE,(byte)0x9D,(byte)0xBC,
					(byte)0xC4,(byte)0xE5,(byte)0x86,(byte)0xA7,0x40,0x61,0x02,0x23,(byte)0xCC,(byte)0xED,(byte)0x8E,(byte)0xAF,0x48,0x69,0x0A,0x2B,
					(byte)0xF5,(byte)0xD4,(byte)0xB7,(byte)0x96,0x71,0x50,0x33,0x12,(byte)0xFD,(byte)0xDC,(byte)0xBF,(byte)0x9E,0x79,0x58,0x3B,0x1A,
					(byte)0xA6,(byte)0x87,(byte)0xE4,(byte)0xC5,0x22,0x03,0x60,0x41,(byte)0xAE,(byte)0x8F,(byte)0xEC,(byte)0xCD,0x2A,0x0B,0x68,0x49,
					(byte)0x97,(byte)0xB6,(byte)0xD5,(byte)0xF4,0x13,0x32,0x51,0x70,(byte)0x9F,(byte)0xBE,(byte)0xDD,(byte)0xFC,0x1B,0x3A,0x59,0x78,
					(byte)0x88,(byte)0xA9,(byte)0xCA,(byte)0xEB,0x0C,0x2D,0x4E,0x6F,(byte)0x80,(byte)0xA1,(byte)0xC2,(byte)0xE3,0x04,0x25,0x46,0x67,
					(byte)0xB9,(byte)0x98,(byte)0xFB,(byte)0xDA,0x3D,0x1C,0x7F,0x5E,(byte)0xB1,(byte)0x90,(byte)0xF3,(byte)0xD2,0x35,0x14,0x77,0x56,
					(byte)0xEA,(byte)0xCB,(byte)0xA8,(byte)0x89,0x6E,0x4F,0x2C,0x0D,(byte)0xE2,(byte)0xC3,(byte)0xA0,(byte)0x81,0x66,0x47,0x24,0x05,
					(byte)0xDB,(byte)0xFA,(byte)0x99,(byte)0xB8,0x5F,0x7E,0x1D,0x3C,(byte)0xD3,(byte)0xF2,(byte)0x91,(byte)0xB0,0x57,0x76,0x15,0x34,
					0x4C,0x6D,0x0E,0x2F,(byte)0xC8,(byte)0xE9,(byte)0x8A,(byte)0xAB,0x44,0x65,0x06,0x27,(byte)0xC0,(byte)0xE1,(byte)0x82,(byte)0xA3,
					0x7D,0x5C,0x3F,0x1E,(byte)0xF9,(byte)0xD8,(byte)0xBB,(byte)0x9A,0x75,0x54,0x37,0x16,(byte)0xF1,(byte)0xD0,(byte)0xB3,(byte)0x92,
					0x2E,0x0F,0x6C,0x4D,(byte)0xAA,(byte)0x8B,(byte)0xE8,(byte)0xC9,0x26,0x07,0x64,0x45,(byte)0xA2,(byte)0x83,(byte)0xE0,(byte)0xC1,
					0x1F,0x3E,0x5D,0x7C,(byte)0x9B,(byte)0xBA,(byte)0xD9,(byte)0xF8,0x17,0x36,0x55,0x74,(byte)0x93,(byte)0xB2,(byte)0xD1,(byte)0xF0, };

	/**
	 * Companion table: computeCrc XORs its entry into the old crc[0] to form the new crc[1], using
	 * the same index as crcHigh.
	 */
	private static final byte[] crcLow =
			new byte[] {
					0x00,0x10,0x20,0x30,0x40,0x50,0x60,0x70,(byte)0x81,(byte)0x91,(byte)0xA1,(byte)0xB1,(byte)0xC1,(byte)0xD1,(byte)0xE1,(byte)0xF1,
					0x12,0x02,0x32,0x22,0x52,0x42,0x72,0x62,(byte)0x93,(byte)0x83,(byte)0xB3,(byte)0xA3,(byte)0xD3,(byte)0xC3,(byte)0xF3,(byte)0xE3,
					0x24,0x34,0x04,0x14,0x64,0x74,0x44,0x54,(byte)0xA5,(byte)0xB5,(byte)0x85,(byte)0x95,(byte)0xE5,(byte)0xF5,(byte)0xC5,(byte)0xD5,
					0x36,0x26,0x16,0x06,0x76,0x66,0x56,0x46,(byte)0xB7,(byte)0xA7,(byte)0x97,(byte)0x87,(byte)0xF7,(byte)0xE7,(byte)0xD7,(byte)0xC7,
					0x48,0x58,0x68,0x78,0x08,0x18,0x28,0x38,(byte)0xC9,(byte)0xD9,(byte)0xE9,(byte)0xF9,(byte)0x89,(byte)0x99,(byte)0xA9,(byte)0xB9,
					0x5A,0x4A,0x7A,0x6A,0x1A,0x0A,0x3A,0x2A,(byte)0xDB,(byte)0xCB,(byte)0xFB,(byte)0xEB,(byte)0x9B,(byte)0x8B,(byte)0xBB,(byte)0xAB,
					0x6C,0x7C,0x4C,0x5C,0x2C,0x3C,0x0C,0x1C,(byte)0xED,(byte)0xFD,(byte)0xCD,(byte)0xDD,(byte)0xAD,(byte)0xBD,(byte)0x8D,(byte)0x9D,
					0x7E,0x6E,0x5E,0x4E,0x3E,0x2E,0x1E,0x0E,(byte)0xFF,(byte)0xEF,(byte)0xDF,(byte)0xCF,(byte)0xBF,(byte)0xAF,(byte)0x9F,(byte)0x8F,
					(byte)0x91,(byte)0x81,(byte)0xB1,(byte)0xA1,(byte)0xD1,(byte)0xC1,(byte)0xF1,(byte)0xE1,0x10,0x00,0x30,0x20,0x50,0x40,0x70,0x60,
					(byte)0x83,(byte)0x93,(byte)0xA3,(byte)0xB3,(byte)0xC3,(byte)0xD3,(byte)0xE3,(byte)0xF3,0x02,0x12,0x22,0x32,0x42,0x52,0x62,0x72,
					(byte)0xB5,(byte)0xA5,(byte)0x95,(byte)0x85,(byte)0xF5,(byte)0xE5,(byte)0xD5,(byte)0xC5,0x34,0x24,0x14,0x04,0x74,0x64,0x54,0x44,
					(byte)0xA7,(byte)0xB7,(byte)0x87,(byte)0x97,(byte)0xE7,(byte)0xF7,(byte)0xC7,(byte)0xD7,0x26,0x36,0x06,0x16,0x66,0x76,0x46,0x56,
					(byte)0xD9,(byte)0xC9,(byte)0xF9,(byte)0xE9,(byte)0x99,(byte)0x89,(byte)0xB9,(byte)0xA9,0x58,0x48,0x78,0x68,0x18,0x08,0x38,0x28,
					(byte)0xCB,(byte)0xDB,(byte)0xEB,(byte)0xFB,(byte)0x8B,(byte)0x9B,(byte)0xAB,(byte)0xBB,0x4A,0x5A,0x6A,0x7A,0x0A,0x1A,0x2A,0x3A,
					(byte)0xFD,(byte)0xED,(byte)0xDD,(byte)0xCD,(byte)0xBD,(byte)0xAD,(byte)0x9D,(byte)0x8D,0x7C,0x6C,0x5C,0x4C,0x3C,0x2C,0x1C,0x0C,
					(byte)0xEF,(byte)0xFF,(byte)0xCF,(byte)0xDF,(byte)0xAF,(byte)0xBF,(byte)0x8F,(byte)0x9F,0x6E,0x7E,0x4E,0x5E,0x2E,0x3E,0x0E,0x1E, };

	/**
	 * Framing bytes: a frame starts with STX and ends with an unescaped ESC followed by ETX.
	 * Because an escaped ESC in the body followed by a literal 0x03 looks the same, readPacket
	 * counts the run of ESC bytes to tell them apart.
	 */
	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;
	private static final byte ESC = 0x1B;
	/**
	 * Second byte of an ACK reply from the device. sendMatchCommand tests readBytes results for it
	 * as the signed value -30.
	 */
	private static final byte ACK_CODE = (byte) 0xe2;
	private static final byte RESPONSE_CODE = (byte) 0xe4;
	/**
	 * Frame type byte placed after STX by wrapCommand and buildVerifyCommand. The same value 0x61
	 * is also written literally into the single-packet match frame.
	 */
	private static final byte CMD_VERIFY = 0x61;

	/**
	 * Values of the status byte (raw frame byte 1). isDataPacket treats every value other than
	 * END_PACKET and ERROR_PACKET as meaning more frames follow.
	 */
	private static final byte DATA_PACKET = (byte) 0xc1;
	private static final byte END_PACKET = (byte) 0xa1;
	private static final byte ERROR_PACKET = (byte) 0xe1;
	/**
	 * First payload byte of a progress frame. Such frames keep the receive loops going and are
	 * left out of the result in receiveResponse and receiveVerifyResponse.
	 */
	private static final byte STATUS_PACKET = 0x71;

	private static boolean uncompressed = false;
	/**
	 * Static; chosen by the WSQ entry point before capture and read in receiveData's WSQ branch.
	 */
	private static boolean nistHeader = false;

	private static volatile boolean timedOut = false;

	/**
	 * Kind of result the last capture produced; bGetMinutiaeData picks fpData or templateBuffer
	 * from it. Public capture methods reset it to INVALID_MODE first, so a failed capture leaves
	 * no stale result type.
	 */
	private CaptureMode mode = CaptureMode.INVALID_MODE;

	/**
	 * Finger position codes, as returned by iGetCurrentFingerPosition.
	 */
	public static final int NO_FINGER = 0x00;

	public static final int MOVE_FINGER_UP = 0x01;
	public static final int MOVE_FINGER_DOWN = 0x02;
	public static final int MOVE_FINGER_LEFT = 0x03;
	public static final int MOVE_FINGER_RIGHT = 0x04;
	public static final int PRESS_FINGER_HARDER = 0x05;
	public static final int LATENT = 0x06;
	public static final int REMOVE_FINGER = 0x07;
	public static final int FINGER_OK = 0x08;

	Setup gSetup;

	private Timer pollTimer;
	private static Timer responseTimer;
	private TimerTask pollTask,responseTimerTask;
	/**
	 * Length of one drain window: the stop task fires this many milliseconds after startReader.
	 */
	private long timeoutMs = 200;
	/**
	 * Shared by DrainThread, the stop task and flushJunkData. It is volatile so each spinning
	 * thread sees the others' writes.
	 */
	private volatile boolean stopped = false;

	/**
	 * Ends one drain window. SystemClock.sleep defers interrupts, so the drain thread really ends
	 * at its next check of stopped; setting that flag also releases the wait loop in
	 * flushJunkData.
	 */
	private TimerTask newStopTask() {
		return new TimerTask() {
			@Override
			public void run() {
				readerThread.setUncaughtExceptionHandler(null);
				readerThread.interrupt();
				readerThread = null;
				stopped = true;
			}
		};
	}

	private TimerTask newTimeoutTask() {
		return new TimerTask() {
			@Override
			public void run() {
				if (help) {
					Log.d(TAG, "<<<<< <<<< <<< << < Timeout Happened > >> >>> >>>> >>>>>");
				}
				timedOut = true;
				stopResponseTimer();
				returnCode = -1;
			}
		};
	}

	private DrainThread readerThread;

	/** Reads and discards whatever arrives on the input stream until stopped. */
	private class DrainThread extends Thread {
		/**
		 * Polls available() every 50 ms under the stream lock until bytes arrive or the window
		 * closes. It then waits 25 ms more, reads up to the counted number of bytes and discards
		 * them. Holding the same lock as readPacket keeps it from taking bytes out of a frame
		 * being parsed.
		 */
		@Override
		public void run() {
			try {
				int available;

				while (true) {
					do {
						synchronized (inStream) {
							available = inStream.available();
						}
						SystemClock.sleep(50);
					} while (available == 0 && !stopped);

					SystemClock.sleep(25);

					if (stopped)
						break;

					if (available > 0 && !stopped) {
						byte[] drainIn = new byte[available];
						synchronized (inStream) {
							inStream.read(drainIn);
						}
					}
					SystemClock.sleep(50);
				}
			} catch (Exception e) {
				stopped = true;
				e.printStackTrace();
			}
			super.run();
		}

	}

	/**
	 * Each call creates a new Timer thread with a single stop task; stopReader cancels that timer
	 * afterwards.
	 */
	private void startReader() {
		try {
			readerThread = new DrainThread();
			readerThread.start();
			pollTimer = new Timer();
			pollTask = newStopTask();
			pollTimer.schedule(pollTask, timeoutMs);
		} catch (Exception e) {
			returnCode = FAILURE;
		}

	}

	private void stopReader() {
		try {

			if (readerThread != null) {
				readerThread.interrupt();
			}
			readerThread = null;

			pollTimer.cancel();
			pollTask = null;
			pollTimer = null;

			readerThread = null;
			stopped = true;

		} catch (Exception e) {
			returnCode = FAILURE;
		}
	}

	/**
	 * Discards input for about timeoutMs (200 ms) and then pauses another 500 ms, so every send
	 * costs roughly 0.7 s. Running it before each write keeps frames left over from an earlier
	 * exchange from being read as the reply.
	 */
	private void flushJunkData() {
		try {
			if (help) {
				Log.i(TAG, "FlushJunkData");
			}
			stopped = false;
			startReader();
			// Waits in 50 ms steps until the stop task or a drain error sets stopped.
			do {
				SystemClock.sleep(50);
			} while (!stopped);
			stopReader();
			stopReader();
			SystemClock.sleep(500);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startResponseTimer(long timeout) {
		try {
			responseTimer = new Timer();
			responseTimerTask = newTimeoutTask();
			if (help) {
				Log.d(TAG, "<<<<< <<<< <<< << < Timer Started > >> >>> >>>> >>>>>");
			}
			responseTimer.schedule(responseTimerTask, timeout);


		} catch (Exception e) {
			returnCode = FAILURE;
		}

	}

	private void stopResponseTimer() {
		try {

			responseTimer.cancel();
			responseTimerTask = null;
			responseTimer = null;
			if (help) {
				Log.d(TAG, "<<<<< <<<< <<< << < Timer canceled > >> >>> >>>> >>>>>");
			}


		} catch (Exception e) {
			returnCode = FAILURE;
		}
	}

	/**
	 * The streams are kept as given; reinitStreams later replaces them from Setup when Setup
	 * reports a change.
	 */
	public FPS(Setup setup, OutputStream outSt, InputStream inSt) throws Exception {
		if ((setup == null) || (outSt == null) || (inSt == null)) {
			throw new Exception("Null Parameters");
		}
		inStream = inSt;
		outStream = outSt;

		gSetup = setup;
	}

	/**
	 * Clearing the changed flag makes the swap happen once per change rather than on every call.
	 */
	private void reinitStreams() {
		inStream =  gSetup.getDeviceInput();
	 	outStream =  gSetup.getDeviceOutput();
	 	gSetup.setFpsStreamsChanged(false);
	 	if(help){
	 		Log.d(TAG, "IO streams FPS re initialized");
	 	}
	}

	/**
	 * Gate run before every command. Each time it resets the device over the current streams, then
	 * decides by license type. A DEVICE_LIST license needs a verified device, checked through
	 * verifyDevice, whose result must be 10. Full and demo licenses pass, and any other type
	 * yields FPS_ILLEGAL_LIBRARY.
	 */
	private synchronized int checkDevice() {
		if (!gSetup.isFpsEnabled()) {
			return FPS_INACTIVE_PERIPHERAL;
		}
		if (!gSetup.isLibLoaded()) {
			returnCode = FPS_ILLEGAL_LIBRARY;
		}
		gSetup.resetDevice(outStream, inStream);
		if (gSetup.getLicenseType() == Setup.LicenseType.DEVICE_LIST) {
			if (gSetup.isDeviceVerified()) {
				return SUCCESS;
			} else if (gSetup.verifyDevice(null, outStream, inStream) == 10) {
				return SUCCESS;
			} else {
				return FPS_INVALID_DEVICE_ID;
			}
		} else if (gSetup.getLicenseType() == Setup.LicenseType.FULL_VERSION) {
			return SUCCESS;
		} else if (gSetup.getLicenseType() == Setup.LicenseType.DEMO_MODE) {
			return SUCCESS;
		} else {
			return FPS_ILLEGAL_LIBRARY;
		}

	}

	/**
	 * Used to capture minutiae from Sensor
	 *
	 * @param cfg
	 *            FPS configuration
	 * @return the captured template without its 12-byte header, null if the
	 *         capture fails
	 */
	public byte[] bFpsCaptureMinutiae(FpsConfig cfg) {
		// captureTemplate returns the end-frame payload, whose first 12 bytes are a header, so a
		// 412-byte result yields 400 bytes of minutiae. On failure the result is null and the
		// reason is in returnCode.
		byte[] temp = bFpsCaptureTemplate(cfg);
		if ((temp != null) && (temp.length > 0)) {
			byte[] captureData = new byte[temp.length - 12];
			System.arraycopy(temp, 12, captureData, 0, captureData.length);
			return captureData;
		} else {
			return null;
		}
	}

	/**
	 * Used to capture a template from the sensor.
	 *
	 * @param cfg
	 *            FPS configuration
	 * @return the template data, null on failure
	 */
	public byte[] bFpsCaptureTemplate(FpsConfig cfg) {
		// Common preamble, repeated in each public entry: pick up new streams if Setup swapped
		// them, pass checkDevice, require both streams, and switch the device into fingerprint
		// mode unless it is already there. Each failure returns early with its own code.
		if (gSetup.isStreamsReinitialized() && gSetup.isFpsStreamsChanged()) {
			reinitStreams();
		}
		int devStatus = checkDevice();
		if (devStatus != SUCCESS) {
			returnCode = devStatus;
			return null;
		}
		if ((inStream == null) || (outStream == null)) {
			returnCode = FAILURE;
			return null;
		}
		if ((gSetup.getModeIndex() != Setup.fpsCode)) {
			if (gSetup.changeMode(Setup.fpsCode, outStream, inStream) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return null;
			}
		}
		mode = CaptureMode.INVALID_MODE;
		return captureTemplate(outStream, inStream, cfg);
	}

	private byte[] captureTemplate(OutputStream outputStream, InputStream inputStream,
			FpsConfig cfg) {
		if (help) {
			Log.d(TAG, "bFPsCaptureTemplate ");
		}
		byte[] captureData = new byte[0];
		// Valid input is a getNoOfFinger of 0 or 1 and a timeout from 0 to 120. Anything else
		// gives PARAMETER_ERROR before the device is touched.
		boolean validParams = (((cfg.getNoOfFinger() == 0) || (cfg.getNoOfFinger() == 1)) == true);
		validParams = ((validParams == true) && (((cfg.getTimeOut() >= 0) && (cfg.getTimeOut() <= 120)) == true)) == true;
		if (validParams == true) {
			try {
				// The selector passed on is 0 or 3. buildTemplateCommand only checks for zero and
				// writes 0x01 or 0x03 into command byte 7.
				int minutiaeCount = ((cfg.getNoOfFinger() == 0) == true) ? 0 : 3;

				// Both branches write byte 4, so the static command carries this call's timeout
				// and not one left by an earlier call.
				if (cfg.getTimeOut() > 0) {
					templateCommand[4] = cfg.timeOut;
				} else {
					templateCommand[4] = 0;
				}
				/** Invoke Capture Method for Template */
				mode = CaptureMode.Template_Mode;
				captureData = sendEnrollCommand(outputStream, inputStream, minutiaeCount);
				if (captureData == null) {
					if (help) {
						Log.e(TAG, "Exception occoured in l_getFPTemplate ");
					}
					imageBuffer = new ByteBuffer();
					mode = CaptureMode.INVALID_MODE;
					returnCode = FAILURE;
					return null;
				} else {
					if (help) {
						if ((captureData != null) && (captureData.length > 2)) {
							Log.d(TAG, "Resp l_getFPTemplate Data is :\n" + HexString.bufferToHex(captureData, 0, 2));
						}
					}
					// Byte 3 of the payload equal to 0xFA is how a capture timeout is detected;
					// verifyTemplateInternal tests the same byte.
					String resp3 = HexString.bufferToHex(captureData, 3, 1);
					if (resp3.equalsIgnoreCase("FA")) {
						if (help) {
							Log.d(TAG, "Enroll FPS Time out occured");
						}

						mode = CaptureMode.INVALID_MODE;
						returnCode = TIME_OUT;
						return null;
					} else {
						if (help) {
							Log.d(TAG, "Enroll FPS Success");
						}
						mode = CaptureMode.Template_Mode;
						returnCode = SUCCESS;
					}
				}
			} catch (Exception e) {

				if (help) {
					Log.d(TAG, "Exception in Capture " + e);
				}
				mode = CaptureMode.INVALID_MODE;
				returnCode = FAILURE;
				return null;
			}
		} else {
			if (help) {
				Log.d(TAG, "Parameter Error ");
			}
			mode = CaptureMode.INVALID_MODE;
			returnCode = PARAMETER_ERROR;
			return null;
		}

		if (help) {
			Log.d(TAG, "Recv fpscapture" + HexString.bufferToHex(captureData));
		}
		returnCode = SUCCESS;
		return captureData;
	}

	/**
	 * Function to get the image (in WSQ format) from the finger print sensor
	 * and directly return it in WSQ format
	 *
	 * @param WSQ
	 *            data , FPS configuration , Compression Type , NIST Header
	 * @return Returns the error code in case error or length of WSQ data
	 */
	public int iGetFingerImageCompressedWSQ(byte[] bDatabuf, FpsConfig cfg, int compressType,
			boolean enableNISTHeader) {
		// Image capture requires activation; a setup that is not activated gets FPS_DEMO_VERSION
		// before the device is touched.
		if(!gSetup.isActivated()){
			return FPS_DEMO_VERSION;
		}
		if (gSetup.isStreamsReinitialized() && gSetup.isFpsStreamsChanged()) {
			reinitStreams();
		}
		int devStatus = checkDevice();
		if (devStatus != SUCCESS) {
			return devStatus;
		}
		if ((inStream == null) || (outStream == null)) {
			return FAILURE;
		}
		if ((gSetup.getModeIndex() != Setup.fpsCode)) {
			if (gSetup.changeMode(Setup.fpsCode, outStream, inStream) != Setup.SUCCESS) {
				return FPS_INACTIVE_PERIPHERAL;
			}
		}
		mode = CaptureMode.INVALID_MODE;
		// nistHeader is static and receiveData reads it during the capture, so it has to be set
		// before captureWsqData starts.
		nistHeader = enableNISTHeader;
		return captureWsqData(outStream, inStream, bDatabuf, cfg, compressType, enableNISTHeader);
	}

	public int iGetFingerImageCompressedWSQ(byte[] bDatabuf, FpsConfig cfg, int compressType) {
		if (!gSetup.isActivated()) {
			return FPS_DEMO_VERSION;
		}
		if (gSetup.isStreamsReinitialized() && gSetup.isFpsStreamsChanged()) {
			reinitStreams();
		}
		int devStatus = checkDevice();
		if (devStatus != SUCCESS) {
			return devStatus;
		}
		if ((inStream == null) || (outStream == null)) {
			return FAILURE;
		}
		if ((gSetup.getModeIndex() != Setup.fpsCode)) {
			if (gSetup.changeMode(Setup.fpsCode, outStream, inStream) != Setup.SUCCESS) {
				return FPS_INACTIVE_PERIPHERAL;
			}
		}
		mode = CaptureMode.INVALID_MODE;
		// Cleared explicitly so that a header request from an earlier call does not carry over
		// through the static flag.
		nistHeader = false;
		return captureWsqData(outStream, inStream, bDatabuf, cfg, compressType, false);
	}

	private int captureWsqData(OutputStream outputStream, InputStream inputStream, byte[] bDatabuf,
			FpsConfig cfg, int compressType, boolean enableNISTHeader) {
		if (help) {
			Log.d(TAG, "FP1 ");
		}

		byte[] compBuff = null;
		byte[] captureData = new byte[0];
		// A NIST header forces compression value 15, and 0 also becomes 15; other values must be 2
		// to 255. For example, 1 returns PARAMETER_ERROR, while 20 is sent as it is.
		if (enableNISTHeader) {
			compressType = 15;
		}

		if (compressType == 0) {
			compressType = 15;
		} else if ((compressType < 2) || (compressType > 255)) {
			if (help) {
				Log.e(TAG, "WSQ Invalid iCompressionRatio : " + compressType);
			}
			imageBuffer = new ByteBuffer();
			mode = CaptureMode.INVALID_MODE;
			return PARAMETER_ERROR;
		}
		boolean validParams = (((cfg.getNoOfFinger() == 0) || (cfg.getNoOfFinger() == 1)) == true);
		if (validParams == true) {
			if (cfg.getNoOfFinger() == 0) {
				imageCommand[7] = 0x01;
			} else {
				imageCommand[7] = 0x03;
			}
		}
		validParams = ((validParams == true) && (((cfg.getTimeOut() >= 0) && (cfg.getTimeOut() <= 120)) == true)) == true;
		if (validParams == true) {
			try {
				if (cfg.getTimeOut() > 0) {
					imageCommand[4] = cfg.timeOut;
				} else {
					imageCommand[4] = 0;
				}
				// The compression value travels as one byte: 200 becomes 0xC8 and ends up in
				// imageCommand[23] through buildImageCommand.
				compBuff = new byte[1];
				compBuff[0] = (byte) (compressType & 0xff);

				/** Invoke Capture Method for WSQ */
				mode = CaptureMode.Wsq_Mode;
				captureData = sendImageRequest(outputStream, inputStream, CaptureMode.Wsq_Mode, compBuff[0]);
				if (captureData == null) {
					if (help) {
						Log.e(TAG, "Exception occoured in l_getFpImage_new WSQ ");
					}
					imageBuffer = new ByteBuffer();
					mode = CaptureMode.INVALID_MODE;
					return FAILURE;
				} else {
					if (help) {
						if ((captureData != null) && (captureData.length > 7)) {
							Log.d(TAG, "Resp l_getFpImage_new WSQ Data is :\n" + HexString.bufferToHex(captureData, 0, 7));
						}
					}
					// The index 6 read is only logged. The test uses bytes 4 to 6, where 05 00 FA
					// is the timeout form that receiveData hands back unchanged.
					String resp6 = HexString.bufferToHex(captureData, 6, 1);

					if (help) {
						Log.d(TAG, "Check 1 resp6 : " + resp6);
					}
					resp6 = HexString.bufferToHex(captureData, 4, 3);
					if (help) {
						Log.d(TAG, "Check 2 resp6 : " + resp6);
					}

					if (resp6.equalsIgnoreCase("0500FA")) {
						if (help) {
							Log.d(TAG, "Capture FPS with image compressed WSQ Timeout");
						}
						imageBuffer = new ByteBuffer();
						mode = CaptureMode.INVALID_MODE;
						return TIME_OUT;
					} else {

						if (help) {
							Log.d(TAG, "Capture FPS with image compressed WSQ Success");
						}
						mode = CaptureMode.Wsq_Mode;

					}
				}
			} catch (Exception e) {
				if (help) {
					Log.d(TAG, "Exception occoured in iGetCmpImg WSQ ");
				}
				e.printStackTrace();
				mode = CaptureMode.INVALID_MODE;
				return FAILURE;
			}
			try {
				if (help) {
					Log.d(TAG, "continuing frm here am in try 2 "
							+ captureData.length);
				}
				// Copies into the caller's buffer. A null or too-small buffer raises an exception
				// that is reported as PARAMETER_ERROR, even though the capture itself went
				// through.
				System.arraycopy(captureData, 0, bDatabuf, 0, captureData.length);
			} catch (Exception e) {
				e.printStackTrace();
				if (help) {
					Log.d(TAG, "Parameter Error  ARRAY OUT BOUND");
				}
				return PARAMETER_ERROR;
			}

			if (help) {
				if ((captureData != null) && (captureData.length > 10)) {
					Log.d(TAG, " recv fps capture final data "
							+ HexString.bufferToHex(bDatabuf, 0, 10));
				}
			}

			// The length returned comes from bGetMinutiaeData (fpData in image modes), which runs
			// the whole preamble again, device reset included. It matches the bytes copied when
			// receiveData returned fpData itself.
			byte[] miniData = bGetMinutiaeData();

			if ((miniData != null) && (miniData.length > 0)) {
				return miniData.length;
			} else {
				// Without image data, the result is whatever code bGetMinutiaeData left in
				// returnCode.
				return returnCode;
			}

		} else {
			if (help) {
				Log.d(TAG, "Parameter error");
			}
			mode = CaptureMode.INVALID_MODE;
			return PARAMETER_ERROR;
		}
	}

	/**
	 * Function to get the compressed image from the finger print sensor
	 *
	 * @param bDatabuf
	 *            buffer for the compressed image
	 * @param cfg
	 *            FPS configuration
	 * @return Returns the error code in case error or length of the compressed
	 *         fp image
	 */
	public int iGetFingerImageCompressed(byte[] bDatabuf, FpsConfig cfg) {
		if (!gSetup.isActivated()) {
			return FPS_DEMO_VERSION;
		}
		if (gSetup.isStreamsReinitialized() && gSetup.isFpsStreamsChanged()) {
			reinitStreams();
		}
		int devStatus = checkDevice();
		if (devStatus != SUCCESS) {
			return devStatus;
		}
		if ((inStream == null) || (outStream == null)) {
			return FAILURE;
		}
		if ((gSetup.getModeIndex() != Setup.fpsCode)) {
			if (gSetup.changeMode(Setup.fpsCode, outStream, inStream) != Setup.SUCCESS) {
				return FPS_INACTIVE_PERIPHERAL;
			}
		}
		mode = CaptureMode.INVALID_MODE;
		return captureCompressed(outStream, inStream, bDatabuf, cfg);
	}

	/**
	 * Same flow as captureWsqData without the compression check: validation, timeout detection and
	 * copy-out are the same, and only the mode handed to sendImageRequest differs.
	 */
	private int captureCompressed(OutputStream outputStream, InputStream inputStream, byte[] bDatabuf,
			FpsConfig cfg) {
		if (help) {
			Log.d(TAG, "FP1 ");
		}
		uncompressed = true;
		byte[] captureData = new byte[0];
		boolean validParams = (((cfg.getNoOfFinger() == 0) || (cfg.getNoOfFinger() == 1)) == true);
		if (validParams == true) {
			if (cfg.getNoOfFinger() == 0) {
				imageCommand[7] = 0x01;
			} else {
				imageCommand[7] = 0x03;
			}
		}
		validParams = ((validParams == true) && (((cfg.getTimeOut() >= 0) && (cfg.getTimeOut() <= 120)) == true)) == true;
		if (validParams == true) {
			try {
				if (cfg.getTimeOut() > 0) {
					imageCommand[4] = cfg.timeOut;
				} else {
					imageCommand[4] = 0;
				}
				/** Invoke Capture Method for Compressed */
				mode = CaptureMode.Compresed_Mode;
				// The compression byte is zero here; buildImageCommand uses it only in WSQ mode.
				captureData = sendImageRequest(outputStream, inputStream, CaptureMode.Compresed_Mode, (byte) 0);
				if (captureData == null) {
					if (help) {
						Log.e(TAG, "Exception occoured in l_getFpImage_new ");
					}
					imageBuffer = new ByteBuffer();
					mode = CaptureMode.INVALID_MODE;
					return FAILURE;
				} else {
					if (help) {
						if ((captureData != null) && (captureData.length > 7)) {
							Log.d(TAG, "Resp l_getFpImage_new Data is :\n" + HexString.bufferToHex(captureData, 0, 7));
						}
					}
					String resp6 = HexString.bufferToHex(captureData, 6, 1);

					if (help) {
						Log.d(TAG, "Check 1 resp6 : " + resp6);
					}
					resp6 = HexString.bufferToHex(captureData, 4, 3);
					if (help) {
						Log.d(TAG, "Check 2 resp6 : " + resp6);
					}

					if (resp6.equalsIgnoreCase("0500FA")) {
						if (help) {
							Log.d(TAG, "Capture FPS with image compressed Timeout");
						}
						imageBuffer = new ByteBuffer();
						mode = CaptureMode.INVALID_MODE;
						return TIME_OUT;
					} else {

						if (help) {
							Log.d(TAG, "Capture FPS with image compressed Success");
						}
						mode = CaptureMode.Compresed_Mode;
					}
				}
			} catch (Exception e) {
				if (help) {
					Log.d(TAG, "Exception occoured in iGetCmpImg ");
				}
				e.printStackTrace();
				mode = CaptureMode.INVALID_MODE;
				return FAILURE;
			}
			try {
				if (help) {
					Log.d(TAG, "continuing frm here am in try 2 "
							+ captureData.length);
				}
				System.arraycopy(captureData, 0, bDatabuf, 0, captureData.length);
			} catch (Exception e) {
				e.printStackTrace();
				if (help) {
					Log.d(TAG, "Parameter Error  ARRAY OUT BOUND");
				}
				return PARAMETER_ERROR;
			}

			if (help) {
				if ((captureData != null) && (captureData.length > 10)) {
					Log.d(TAG, " recv fps capture final data "
							+ HexString.bufferToHex(bDatabuf, 0, 10));
				}
			}

			byte[] miniData = bGetMinutiaeData();

			if ((miniData != null) && (miniData.length > 0)) {
				return miniData.length;
			} else {
				return returnCode;
			}

		} else {
			if (help) {
				Log.d(TAG, "Parameter error");
			}
			mode = CaptureMode.INVALID_MODE;
			return PARAMETER_ERROR;
		}
	}

	/**
	 * Function to get the image (in uncompressed format) from the finger print
	 * sensor
	 *
	 * @param Uncompressed
	 *            image , FPS configuration
	 * @return Returns the error code in case error or length of uncompressed fp
	 *         image
	 */
	public int iGetFingerImageUnCompressed(byte[] bDatabuf, FpsConfig cfg) {
		if (!gSetup.isActivated()) {
			return FPS_DEMO_VERSION;
		}
		if (gSetup.isStreamsReinitialized() && gSetup.isFpsStreamsChanged()) {
			reinitStreams();
		}
		int devStatus = checkDevice();
		if (devStatus != SUCCESS) {
			return devStatus;
		}
		if ((inStream == null) || (outStream == null)) {
			return FAILURE;
		}
		if ((gSetup.getModeIndex() != Setup.fpsCode)) {
			if (gSetup.changeMode(Setup.fpsCode, outStream, inStream) != Setup.SUCCESS) {
				return FPS_INACTIVE_PERIPHERAL;
			}
		}
		mode = CaptureMode.INVALID_MODE;

		return captureUncompressed(outStream, inStream, bDatabuf, cfg);
	}

	private int captureUncompressed(OutputStream outputStream, InputStream inputStream, byte[] bDatabuf,
			FpsConfig cfg) {
		byte[] captureData = new byte[0];
		uncompressed = false;
		boolean validParams = (((cfg.getNoOfFinger() == 0) || (cfg.getNoOfFinger() == 1)) == true);
		if (validParams == true) {
			if (cfg.getNoOfFinger() == 0) {
				imageCommand[7] = 0x01;
			} else {
				imageCommand[7] = 0x03;
			}
		}
		validParams = ((validParams == true) && (((cfg.getTimeOut() >= 0) && (cfg.getTimeOut() <= 120)) == true)) == true;
		if (validParams == true) {
			try {
				if (cfg.getTimeOut() > 0) {
					imageCommand[4] = cfg.timeOut;
				} else {
					imageCommand[4] = 0;
				}
				/** Invoke Capture Method for Uncompressed */
				mode = CaptureMode.Uncompressed_Mode;
				captureData = sendImageRequest(outputStream, inputStream, CaptureMode.Uncompressed_Mode, (byte) 0);
				if (captureData == null) {
					if (help) {
						Log.e(TAG, "Exception occoured in uncmp l_getFpImage_new ");
					}
					imageBuffer = new ByteBuffer();
					mode = CaptureMode.INVALID_MODE;
					return FAILURE;
				} else {
					if (help) {
						if ((captureData != null) && (captureData.length > 7)) {
							Log.d(TAG, "Resp l_getFpImage_new Data is :\n" + HexString.bufferToHex(captureData, 0, 7));
						}
					}
					String resp6 = HexString.bufferToHex(captureData, 6, 1);
					if (help) {
						Log.d(TAG, "Check 1 resp6 : " + resp6);
					}
					resp6 = HexString.bufferToHex(captureData, 4, 3);
					if (help) {
						Log.d(TAG, "Check 2 resp6 : " + resp6);
					}

					if (resp6.equalsIgnoreCase("0500FA")) {
						if (help) {
							Log.d(TAG, "Uncompressed Enroll FPS Timeout");
						}
						imageBuffer = new ByteBuffer();
						mode = CaptureMode.INVALID_MODE;
						return TIME_OUT;
					} else {

						if (help) {
							Log.d(TAG, "Uncompressed Enroll FPS Success");
						}
						mode = CaptureMode.Uncompressed_Mode;

					}
				}
			} catch (Exception e) {

				if (help) {
					Log.d(TAG, "Exception occoured iGetUncmpImg  " + e);
					e.printStackTrace();
				}
				mode = CaptureMode.INVALID_MODE;
				return FAILURE;
			}
			try {
				System.arraycopy(captureData, 0, bDatabuf, 0, captureData.length);
			} catch (Exception e) {
				e.printStackTrace();
				if (help) {
					Log.d(TAG, "Parameter Error  ARRAY OUT BOUND");
				}
				return PARAMETER_ERROR;
			}

			if (help) {
				Log.d(TAG, "recv fpscapture"
						+ HexString.bufferToHex(bDatabuf, 0, captureData.length));
			}

			byte[] miniData = bGetMinutiaeData();

			if ((miniData != null) && (miniData.length > 0)) {
				return miniData.length;
			} else {
				return returnCode;
			}

		} else {
			if (help) {
				Log.d(TAG, "Parameter error");
			}
			mode = CaptureMode.INVALID_MODE;
			return PARAMETER_ERROR;
		}
	}

	/**
	 * Verifies a finger on the sensor against the given minutiae.
	 *
	 * @param bMinutiaedata
	 *            minutiae to verify against
	 * @param cfg
	 *            FPS configuration
	 * @return SUCCESS if the finger matches, otherwise an error code
	 */
	public int iFpsVerifyMinutiae(byte[] bMinutiaedata, FpsConfig cfg) {
		// Unlike the other public entries, this stream check runs before reinitStreams, so it
		// tests the streams held at the moment of the call.
		if ((this.inStream == null) || (outStream == null)) {
			returnCode = FAILURE;
			return FAILURE;
		}

		if (bMinutiaedata == null) {
			returnCode = FAILURE;
			return FAILURE;
		}

		if (gSetup.isStreamsReinitialized() && gSetup.isFpsStreamsChanged()) {
			reinitStreams();
		}
		int devStatus = checkDevice();
		if (devStatus != SUCCESS) {
			returnCode = devStatus;
			return devStatus;
		}
		if ((gSetup.getModeIndex() != Setup.fpsCode)) {
			if (gSetup.changeMode(Setup.fpsCode, outStream, this.inStream) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}
		byte[] payload = null;
		try {
			ByteBuffer finalData = new ByteBuffer();
			// Wraps raw minutiae in the 12-byte header that verifyTemplateInternal expects: the
			// length goes little-endian into bytes 10 and 11, and the rest is zero. 300 bytes of
			// minutiae give 0x2C at index 10 and 0x01 at index 11.
			byte[] headerData = new byte[12];
			int minutiaeLength = bMinutiaedata.length;
			headerData[11] = (byte) (0xff & (minutiaeLength >> 8));
			headerData[10] = (byte) (0xff & minutiaeLength);
			finalData.appendBytes(headerData);
			finalData.appendBytes(bMinutiaedata);
			payload = finalData.getBuffer();
		} catch (Exception e) {
			if (help) {
				Log.d(TAG, "The Minutae conversion error occoured");
			}
			e.printStackTrace();
		}
		return verifyTemplateInternal(outStream, this.inStream, payload, cfg);
	}

	/**
	 * Verifies a finger on the sensor against the given template.
	 *
	 * @param bFpdata
	 *            template to verify against
	 * @param cfg
	 *            FPS configuration
	 * @return SUCCESS if the finger matches, otherwise an error code
	 */
	public int iFpsVerifyTemplate(byte[] bFpdata, FpsConfig cfg) {
		// bFpdata must already carry the 12-byte header with its payload length at offsets 10 and
		// 11, in the form bFpsCaptureTemplate returns.
		if ((inStream == null) || (outStream == null)) {
			returnCode = FAILURE;
			return FAILURE;
		}

		if (bFpdata == null) {
			returnCode = FAILURE;
			return FAILURE;
		}

		if (gSetup.isStreamsReinitialized() && gSetup.isFpsStreamsChanged()) {
			reinitStreams();
		}
		int devStatus = checkDevice();
		if (devStatus != SUCCESS) {
			returnCode = devStatus;
			return devStatus;
		}
		if ((gSetup.getModeIndex() != Setup.fpsCode)) {
			if (gSetup.changeMode(Setup.fpsCode, outStream, inStream) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		return verifyTemplateInternal(outStream, inStream, bFpdata, cfg);
	}

	private int verifyTemplateInternal(OutputStream outputStream, InputStream inputStream, byte[] bFpdata,
			FpsConfig cfg) {
		// The timeout range is checked here, after the public entry has already reset and switched
		// the device.
		if ((cfg.getTimeOut() < 0) || (cfg.getTimeOut() > 120)) {
			return PARAMETER_ERROR;
		}

		try {
			if (help) {
				Log.d(TAG, "fpdata is : " + HexString.bufferToHex(bFpdata));
			}
			// With isData false, parseLength reads offset 11 as the high byte: header bytes 2C 01
			// give 0x012C = 300, so 300 bytes are copied starting at offset 12.
			int tlen = parseLength(bFpdata, 10, false);
			if (help) {
				Log.d(TAG, "Length is " + tlen);
			}

			byte[] template = new byte[tlen];
			System.arraycopy(bFpdata, 12, template, 0, tlen);
			if (help) {
				Log.d(TAG, "Template: " + HexString.bufferToHex(template));
			}
			@SuppressWarnings("rawtypes")
			Vector v = new Vector();
			v.addElement(template);
			// The result is templateBuffer from receiveResponse, the payload of the reply's final
			// frame.
			byte[] captureData = verifyFingerprint(v, outputStream, inputStream, cfg);
			if (captureData == null) {
				if (help) {
					Log.e(TAG, "Exception occoured in l_getFPTemplate ");
				}
				imageBuffer = new ByteBuffer();
				mode = CaptureMode.INVALID_MODE;
				returnCode = FAILURE;
				return FAILURE;
			} else {
				if (help) {
					if ((captureData != null) && (captureData.length > 2)) {
						Log.d(TAG, "Resp l_getFPTemplate Data is :\n" + HexString.bufferToHex(captureData, 0, 2));
					}
				}

				// Pauses 500 ms after every verify reply, whatever its outcome, before the bytes
				// are tested.
				sleepMs(500);

				if (captureData[3] == (byte) 0xFA) {
					returnCode = TIME_OUT;
					return TIME_OUT;
				}

				boolean validTemplate = false;
				if ((captureData != null) && (captureData.length > 4)) {
					// Byte 4 equal to 1 is the only value treated as a match. Any other value, or
					// a reply of four bytes or fewer, gives FAILURE.
					if (captureData[4] == 0x01) {
						validTemplate = true;
					}
				}
				if (validTemplate == true) {
					if (help) {
						Log.d(TAG, "Verify FPS Success ");
					}
					returnCode = SUCCESS;
					return SUCCESS;
				} else {
					if (help) {
						Log.d(TAG, "Verify FPS Failed ");
					}
					returnCode = FAILURE;
					return FAILURE;
				}
			}
		} catch (Exception e) {

			if (help) {
				Log.d(TAG, "" + e);
			}
			returnCode = FAILURE;
			return FAILURE;
		}
	}

	/**
	 * Matches a minutiae against a list of minutiae.
	 *
	 * @param bFindTemplateData
	 *            minutiae to find
	 * @param bTemplates
	 *            minutiae to match against
	 * @return a positive value on match, otherwise an error code
	 */
	public int iFpsVerifyMatchMinutiae(byte[] bFindTemplateData, byte[][] bTemplates) {
		// Matching needs activation; a setup that is not activated is refused before any device
		// access.
		if(!gSetup.isActivated()){
			returnCode = FPS_DEMO_VERSION;
			return FPS_DEMO_VERSION;
		}
		if (gSetup.isStreamsReinitialized() && gSetup.isFpsStreamsChanged()) {
			reinitStreams();
		}
		int devStatus = checkDevice();
		if (devStatus != SUCCESS) {
			returnCode = devStatus;
			return devStatus;
		}
		if ((inStream == null) || (outStream == null)) {
			returnCode = FAILURE;
			return FAILURE;
		}
		if ((gSetup.getModeIndex() != Setup.fpsCode)) {
			if (gSetup.changeMode(Setup.fpsCode, outStream, inStream) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}
		return verifyMatchMinutiae(bFindTemplateData, bTemplates, outStream, inStream);
	}

	private int verifyMatchMinutiae(byte[] bFindTemplateData, byte[][] bTemplates, OutputStream outputStream,
			InputStream inputStream) {
		// Minutiae entries are sent as given, without a 12-byte header; copyTemplate takes a fresh
		// copy of each.
		byte[][] sData = new byte[bTemplates.length][];
		for (int i = 0; i < bTemplates.length; i++) {
			sData[i] = copyTemplate(bTemplates[i]);
		}
		byte[] dData = copyTemplate(bFindTemplateData);
		// sendMatchCommand returns a 1-based index of the matching entry, 0 for no match, or -1,
		// -2 or -4. These map to SUCCESS with the index returned, VERIFYMATCH_INVALID_RESPONSE,
		// FAILURE, FAILURE with returnCode INVALID_OPERATION, and TIME_OUT. Any other value gives
		// FAILURE without updating returnCode.
		int retValue = sendMatchCommand(dData, sData, bTemplates.length, outputStream, inputStream);
		if (retValue > 0) {
			returnCode = SUCCESS;
			if (help) {
				Log.d(TAG, "Verify Match Success ");
			}
		} else if (retValue == 0) {
			returnCode = FPS.VERIFYMATCH_INVALID_RESPONSE;
			if (help) {
				Log.d(TAG, "Verify Match Failed ");
			}
			return FPS.VERIFYMATCH_INVALID_RESPONSE;
		} else if (retValue == -1) {
			returnCode = FAILURE;
			if (help) {
				Log.d(TAG, "Invalid Response for Verify Match Operation ");
			}
			return FAILURE;
		} else if (retValue == -2) {
			returnCode = FPS.INVALID_OPERATION;
			if (help) {
				Log.d(TAG, "Verify Match Invalid Operation");
			}
			return FAILURE;
		} else if (retValue == -4) {
			returnCode = TIME_OUT;
			if (help) {
				Log.d(TAG, "Verify Match Operation timeout.....!");
			}
			return TIME_OUT;
		} else {
			return FAILURE;
		}

		return retValue;
	}

	/**
	 * Matches a template against a list of templates.
	 *
	 * @param bFindTemplateData
	 *            template to find
	 * @param bTemplates
	 *            templates to match against
	 * @return a positive value on match, otherwise an error code
	 */
	public int iFpsVerifyMatch(byte[] bFindTemplateData, byte[][] bTemplates) {
		if(!gSetup.isActivated()){
			returnCode = FPS_DEMO_VERSION;
			return FPS_DEMO_VERSION;
		}
		if (gSetup.isStreamsReinitialized() && gSetup.isFpsStreamsChanged()) {
			reinitStreams();
		}
		int devStatus = checkDevice();
		if (devStatus != SUCCESS) {
			returnCode = devStatus;
			return devStatus;
		}
		if ((inStream == null) || (outStream == null)) {
			returnCode = FAILURE;
			return FAILURE;
		}
		if ((gSetup.getModeIndex() != Setup.fpsCode)) {
			if (gSetup.changeMode(Setup.fpsCode, outStream, inStream) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}
		return verifyMatchTemplate(bFindTemplateData, bTemplates, outStream, inStream);
	}

	private int verifyMatchTemplate(byte[] bFindTemplateData, byte[][] bTemplates, OutputStream outputStream,
			InputStream inputStream) {
		// Stored entries here are full templates; extractTemplate removes each 12-byte header and
		// keeps only the payload of the declared length.
		byte[][] sData = new byte[bTemplates.length][];
		for (int i = 0; i < bTemplates.length; i++) {
			sData[i] = extractTemplate(bTemplates[i]);
		}
		byte[] dData = extractTemplate(bFindTemplateData);
		int retValue = sendMatchCommand(dData, sData, bTemplates.length, outputStream, inputStream);
		if (retValue > 0) {
			returnCode = SUCCESS;
			if (help) {
				Log.d(TAG, "Verify Match Success ");
			}
		} else if (retValue == 0) {
			returnCode = FPS.VERIFYMATCH_INVALID_RESPONSE;
			if (help) {
				Log.d(TAG, "Verify Match Failed ");
			}
			return FPS.VERIFYMATCH_INVALID_RESPONSE;
		} else if (retValue == -1) {
			returnCode = FAILURE;
			if (help) {
				Log.d(TAG, "Invalid Response for Verify Match Operation ");
			}
			return FAILURE;
		} else if (retValue == -2) {
			returnCode = FPS.INVALID_OPERATION;
			if (help) {
				Log.d(TAG, "Verify Match Invalid Operation");
			}
			return FAILURE;
		} else if (retValue == -4) {
			returnCode = TIME_OUT;
			if (help) {
				Log.d(TAG, "Verify Match Operation timeout.....!");
			}
			return TIME_OUT;
		} else {
			return FAILURE;
		}

		return retValue;
	}

	/**
	 * Fresh copy of the whole array, with no header handling.
	 */
	private byte[] copyTemplate(byte[] bTemplates) {
		byte[] tData = new byte[bTemplates.length];
		System.arraycopy(bTemplates, 0, tData, 0, tData.length);
		if (help) {
			Log.d(TAG, "Template: " + HexString.bufferToHex(tData));
		}
		return tData;
	}

	/** Strips the 12-byte header; the payload length is stored at offset 10. */
	private byte[] extractTemplate(byte[] bFpdata) {
		// A 512-byte array declaring F4 01 at offsets 10 and 11 (500) yields its last 500 bytes.
		// Bytes past 12 plus the length are ignored, and a length beyond the array makes arraycopy
		// throw.
		int tlen = parseLength(bFpdata, 10, false);
		if (help) {
			Log.d(TAG, "Length is " + tlen);
		}
		byte[] template = new byte[tlen];
		System.arraycopy(bFpdata, 12, template, 0, tlen);
		if (help) {
			Log.d(TAG, "Template: " + HexString.bufferToHex(template));
		}
		return template;
	}

	/**
	 * Captures a template from the sensor and matches it against the given
	 * minutiae.
	 *
	 * @param bTemplates
	 *            minutiae to match against
	 * @return a positive value on match, otherwise an error code
	 */
	public int iFpsVerifyManyMinutiae(byte[][] bTemplates) {
		if(!gSetup.isActivated()){
			returnCode = FPS_DEMO_VERSION;
			return FPS_DEMO_VERSION;
		}
		if (gSetup.isStreamsReinitialized() && gSetup.isFpsStreamsChanged()) {
			reinitStreams();
		}
		int devStatus = checkDevice();
		if (devStatus != SUCCESS) {
			returnCode = devStatus;
			return devStatus;
		}
		if ((inStream == null) || (outStream == null)) {
			returnCode = FAILURE;
			return FAILURE;
		}
		if ((gSetup.getModeIndex() != Setup.fpsCode)) {
			if (gSetup.changeMode(Setup.fpsCode, outStream, inStream) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		// Captures the live finger and matches it against entries passed through copyTemplate
		// unchanged, so bTemplates must be bare minutiae without headers.
		return verifyManyTemplates(bTemplates, outStream, inStream, new FpsConfig(0, (byte) 0));
	}

	public int iFpsVerifyManyMinutiae(byte[][] bTemplates, FpsConfig cfg) {
		if(!gSetup.isActivated()){
			returnCode = FPS_DEMO_VERSION;
			return FPS_DEMO_VERSION;
		}
		if (gSetup.isStreamsReinitialized() && gSetup.isFpsStreamsChanged()) {
			reinitStreams();
		}
		int devStatus = checkDevice();
		if (devStatus != SUCCESS) {
			returnCode = devStatus;
			return devStatus;
		}
		if ((inStream == null) || (outStream == null)) {
			returnCode = FAILURE;
			return FAILURE;
		}
		if ((gSetup.getModeIndex() != Setup.fpsCode)) {
			if (gSetup.changeMode(Setup.fpsCode, outStream, inStream) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		return verifyManyTemplates(bTemplates, outStream, inStream, cfg);
	}

	/**
	 * Captures a template from the sensor and matches it against the given
	 * templates.
	 *
	 * @param bTemplates
	 *            templates to match against
	 * @return a positive value on match, otherwise an error code
	 */
	public int iFpsVerifyMany(byte[][] bTemplates) {
		if(!gSetup.isActivated()){
			returnCode = FPS_DEMO_VERSION;
			return FPS_DEMO_VERSION;
		}
		if (gSetup.isStreamsReinitialized() && gSetup.isFpsStreamsChanged()) {
			reinitStreams();
		}
		int devStatus = checkDevice();
		if (devStatus != SUCCESS) {
			returnCode = devStatus;
			return devStatus;
		}
		if ((inStream == null) || (outStream == null)) {
			returnCode = FAILURE;
			return FAILURE;
		}
		if ((gSetup.getModeIndex() != Setup.fpsCode)) {
			if (gSetup.changeMode(Setup.fpsCode, outStream, inStream) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		// Entries here go through verifyManyMinutiae, which strips the 12-byte header from each,
		// so bTemplates must be full templates.
		return verifyManyMinutiae(bTemplates, outStream, inStream, new FpsConfig(0, (byte) 0));
	}

	/**
	 * Captures a template from the sensor and matches it against the given
	 * templates.
	 *
	 * @param bTemplates
	 *            templates to match against
	 * @param cfg
	 *            FPS configuration
	 * @return a positive value on match, otherwise an error code
	 */
	public int iFpsVerifyMany(byte[][] bTemplates, FpsConfig cfg) {
		if(!gSetup.isActivated()){
			returnCode = FPS_DEMO_VERSION;
			return FPS_DEMO_VERSION;
		}
		if (gSetup.isStreamsReinitialized() && gSetup.isFpsStreamsChanged()) {
			reinitStreams();
		}
		int devStatus = checkDevice();
		if (devStatus != SUCCESS) {
			returnCode = devStatus;
			return devStatus;
		}
		if ((inStream == null) || (outStream == null)) {
			returnCode = FAILURE;
			return FAILURE;
		}
		if ((gSetup.getModeIndex() != Setup.fpsCode)) {
			if (gSetup.changeMode(Setup.fpsCode, outStream, inStream) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}

		return verifyManyMinutiae(bTemplates, outStream, inStream, cfg);
	}

	/** FPS Non Blocking API. */
	/**
	 * Function to set the Fp sensor as asynchronous.
	 */
	public synchronized void vSetAsyncInstance() {
		// Flags the next capture for position reporting; that capture's receive loop clears the
		// flag when it ends.
		if (gSetup.isStreamsReinitialized() && gSetup.isFpsStreamsChanged()) {
			reinitStreams();
		}
		int devStatus = checkDevice();
		if (devStatus != SUCCESS) {
			returnCode = devStatus;
			return;
		}
		if ((gSetup.getModeIndex() != Setup.fpsCode)) {
			if (gSetup.changeMode(Setup.fpsCode, outStream, inStream) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return;
			}
		}
		asyncMode = true;
		return;
	}

	/**
	 * Function to get the Boolean status of Asynchronous Mode of FP sensor
	 *
	 * @return TRUE if asynchronous mode is set, FALSE otherwise.
	 */
	public synchronized boolean blGetAsyncInstance() {
		if (gSetup.isStreamsReinitialized() && gSetup.isFpsStreamsChanged()) {
			reinitStreams();
		}
		int devStatus = checkDevice();
		if (devStatus != SUCCESS) {
			returnCode = devStatus;
			return false;
		}
		if ((gSetup.getModeIndex() != Setup.fpsCode)) {
			if (gSetup.changeMode(Setup.fpsCode, outStream, inStream) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return false;
			}
		}
		return asyncMode;
	}

	/**
	 * Function to get the finger position reported during template or image
	 * capture
	 *
	 * @return the last reported finger position in asynchronous mode,
	 *         otherwise an error code
	 */
	public synchronized int iGetCurrentFingerPosition() {
		if (gSetup.isStreamsReinitialized() && gSetup.isFpsStreamsChanged()) {
			reinitStreams();
		}
		if ((inStream == null) || (outStream == null)) {
			return FAILURE;
		}

		int devStatus = checkDevice();
		if (devStatus != SUCCESS) {
			returnCode = devStatus;
			return devStatus;
		}
		if ((gSetup.getModeIndex() != Setup.fpsCode)) {
			if (gSetup.changeMode(Setup.fpsCode, outStream, inStream) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}
		// A position is reported only while asyncMode is set, that is, between vSetAsyncInstance
		// and the end of the next receive loop; otherwise the result is FAILURE.
		if (asyncMode == true){
			if (help) {
				Log.d(TAG, "asyncdata libpos" + asyncMode);
			}
			// intValue keeps the byte's sign, so the codes 0 to 8 pass through unchanged.
			return (new Byte(fingerPosition)).intValue();
		}else{
			return FAILURE;
		}

	}

	/**
	 * Function to get the finger quality in percentage reported during
	 * template/image capture.
	 *
	 * @return the finger quality in percentage, otherwise an error code
	 */
	public synchronized int iGetCurrentFingerQuality() {
		if (gSetup.isStreamsReinitialized() && gSetup.isFpsStreamsChanged()) {
			reinitStreams();
		}
		if ((inStream == null) || (outStream == null)) {
			return FAILURE;
		}
		int devStatus = checkDevice();
		if (devStatus != SUCCESS) {
			returnCode = devStatus;
			return devStatus;
		}
		if ((gSetup.getModeIndex() != Setup.fpsCode)) {
			if (gSetup.changeMode(Setup.fpsCode, outStream, inStream) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return FPS_INACTIVE_PERIPHERAL;
			}
		}
		if (help){
			Log.d(TAG, "asyncdata liblog3qual"+asyncMode);
		}
		if (help){
			Log.d(TAG, "print value of iGlbFingerQuality"+fingerQuality);
		}
		// Returned whether or not asyncMode is set. After a failed receive loop it is 0.
		return fingerQuality;

	}

	/**
	 * Function to get the data of the last capture.
	 *
	 * @return the image data in image modes, the minutiae in template mode,
	 *         else null
	 */
	public byte[] bGetMinutiaeData() {
		if (help) {
			Log.d(TAG, "bGetMinutiaeData");
		}
		if (!gSetup.isActivated()) {
			returnCode = FPS_DEMO_VERSION;
			return null;
		}
		if (gSetup.isStreamsReinitialized() && gSetup.isFpsStreamsChanged()) {
			reinitStreams();
		}
		int devStatus = checkDevice();
		if (devStatus != SUCCESS) {
			returnCode = devStatus;
			return null;
		}
		if ((gSetup.getModeIndex() != Setup.fpsCode)) {
			if (gSetup.changeMode(Setup.fpsCode, outStream, inStream) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return null;
			}
		}
		byte[] fpTemplate = null;

		if (help) {
			Log.e(TAG, "> Lcl Mode of API : " + mode.toString());
		}

		// The three image modes all return fpData, the block cut out by processPacket; a null or
		// empty fpData gives FAILURE.
		if (mode == CaptureMode.Uncompressed_Mode) {
			if (help) {
				Log.d(TAG, "UN COMPRESSED");
			}

			if ((fpData != null) && (fpData.length != 0)) {
				returnCode = SUCCESS;
				return fpData;
			} else {
				returnCode = FAILURE;
				return null;
			}
		} else if (mode == CaptureMode.Compresed_Mode) {
			if (help) {
				Log.d(TAG, "COMPRESSED");
			}

			if ((fpData != null) && (fpData.length != 0)) {
				returnCode = SUCCESS;
				return fpData;
			} else {
				returnCode = FAILURE;
				return null;
			}
		} else if (mode == CaptureMode.Wsq_Mode) {
			if (help) {
				Log.d(TAG, "WSQ MODE");
			}

			if ((fpData != null) && (fpData.length != 0)) {
				returnCode = SUCCESS;
				return fpData;
			} else {
				returnCode = FAILURE;
				return null;
			}
		} else if (mode == CaptureMode.Template_Mode) {
			if (help) {
				Log.d(TAG, "TEMPLATE");
			}
			// Template mode strips the 12-byte header from templateBuffer, so a 412-byte end-frame
			// payload gives 400 bytes.
			fpTemplate = templateBuffer;
			byte[] minData = new byte[fpTemplate.length - 12];

			System.arraycopy(fpTemplate, 12, minData, 0, fpTemplate.length - 12);

			returnCode = SUCCESS;
			if (help) {
				Log.d(TAG, "Inside Get minutiae data() value = " + HexString.bufferToHex(minData));
			}
			return minData;
		} else {
			if (help) {
				Log.d(TAG, "INVALID");
			}
			returnCode = FAILURE;
			return null;
		}

	}

	/**
	 * Function to get the image data of the last capture.
	 *
	 * @return This function returns the Image Data. else null
	 */
	public byte[] bGetImageData() {
		if (!gSetup.isActivated()) {
			returnCode = FPS_DEMO_VERSION;
			return null;
		}
		if (gSetup.isStreamsReinitialized() && gSetup.isFpsStreamsChanged()) {
			reinitStreams();
		}
		int devStatus = checkDevice();
		if (devStatus != SUCCESS) {
			returnCode = devStatus;
			return null;
		}
		if ((gSetup.getModeIndex() != Setup.fpsCode)) {
			if (gSetup.changeMode(Setup.fpsCode, outStream, inStream) != Setup.SUCCESS) {
				returnCode = FPS_INACTIVE_PERIPHERAL;
				return null;
			}
		}
		byte[] miniData = null;
		try {
			// Before any image capture imageBuffer is null; the resulting exception is caught and
			// reported as FAILURE with a null result.
			miniData = imageBuffer.getBuffer();
			if (help) {
				if ((miniData != null) && (miniData.length > 10)) {
					Log.d(TAG, "Image Data Length = " + miniData.length);
					Log.d(TAG, "Obtained Image Data is <"
							+ HexString.bufferToHex(miniData, 0, 7) + ">");
				}
			}

			returnCode = SUCCESS;
			return miniData;
		} catch (Exception e) {
			returnCode = FAILURE;
			if (help) {
				Log.e(TAG, "Get Image Data Exception");
			}
			return null;

		}
	}

	/**
	 * Gets return code for last operation on FPS module
	 * */
	public int iGetReturnCode() {
		return returnCode;
	}

	private int verifyManyMinutiae(byte[][]bTemplates, OutputStream outputStream, InputStream inputStream,
			FpsConfig cfg) {
		byte[][] sData = new byte[bTemplates.length][];
		for (int i = 0; i < bTemplates.length; i++) {
			sData[i] = extractTemplate(bTemplates[i]);
		}

		// captureTemplate is entered directly, because the caller has already run the public
		// preamble. On failure the code it left (PARAMETER_ERROR, TIME_OUT or FAILURE) is
		// returned.
		byte[] dData = captureTemplate(outputStream, inputStream, cfg);
		if (dData == null) {
			if (help) {
				Log.e(TAG, "Comparision Template Capture Failed");
			}
			return returnCode;
		}
		// The live capture also carries the 12-byte header and is stripped the same way as the
		// stored entries.
		dData = extractTemplate(dData);
		int retValue = sendMatchCommand(dData, sData, bTemplates.length, outputStream, inputStream);
		if (retValue > 0) {
			returnCode = SUCCESS;
			if (help) {
				Log.d(TAG, "Verify Match Success ");
			}
		} else if (retValue == 0) {
			returnCode = FPS.VERIFYMATCH_INVALID_RESPONSE;
			if (help) {
				Log.d(TAG, "Verify Match Failed ");
			}
			return FPS.VERIFYMATCH_INVALID_RESPONSE;
		} else if (retValue == -1) {
			returnCode = FAILURE;
			if (help) {
				Log.d(TAG, "Invalid Response for Verify Match Operation ");
			}
			return FAILURE;
		} else if (retValue == -2) {
			returnCode = FPS.INVALID_OPERATION;
			if (help) {
				Log.d(TAG, "Verify Match Invalid Operation");
			}
			return FAILURE;
		} else if (retValue == -4) {
			returnCode = TIME_OUT;
			if (help) {
				Log.d(TAG, "Verify Match Operation timeout.....!");
			}
			return TIME_OUT;
		} else {
			return FAILURE;
		}

		return retValue;

	}

	private int verifyManyTemplates(byte[][] bTemplates, OutputStream outputStream, InputStream inputStream,
			FpsConfig cfg) {
		byte[][] sData = new byte[bTemplates.length][];
		for (int i = 0; i < bTemplates.length; i++) {
			sData[i] = copyTemplate(bTemplates[i]);
		}

		byte[] dData = captureTemplate(outputStream, inputStream, cfg);
		if (dData == null) {
			if (help) {
				Log.e(TAG, "Comparision Template Capture Failed");
			}
			return returnCode;
		}
		// Only the live capture is stripped; the stored entries go out as bare minutiae.
		dData = extractTemplate(dData);
		int retValue = sendMatchCommand(dData, sData, bTemplates.length, outputStream, inputStream);
		if (retValue > 0) {
			returnCode = SUCCESS;
			if (help) {
				Log.d(TAG, "Verify Match Success ");
			}
		} else if (retValue == 0) {
			returnCode = FPS.VERIFYMATCH_INVALID_RESPONSE;
			if (help) {
				Log.d(TAG, "Verify Match Failed ");
			}
			return FPS.VERIFYMATCH_INVALID_RESPONSE;
		} else if (retValue == -1) {
			returnCode = FAILURE;
			if (help) {
				Log.d(TAG, "Invalid Response for Verify Match Operation ");
			}
			return FAILURE;
		} else if (retValue == -2) {
			returnCode = FPS.INVALID_OPERATION;
			if (help) {
				Log.d(TAG, "Verify Match Invalid Operation");
			}
			return FAILURE;
		} else if (retValue == -4) {
			returnCode = TIME_OUT;
			if (help) {
				Log.d(TAG, "Verify Match Operation timeout.....!");
			}
			return TIME_OUT;
		} else {
			return FAILURE;
		}

		return retValue;

	}

	@SuppressWarnings("unused")
	private byte[] enrollTemplate(OutputStream outputStream, InputStream inputStream, int currentFinger) {
		if (!gSetup.isLibLoaded()) {
			returnCode = FPS_ILLEGAL_LIBRARY;
			return null;
		} else if (!gSetup.isActivated()) {
			returnCode = FPS_DEMO_VERSION;
			return null;
		} else if (!gSetup.isFpsEnabled()) {
			returnCode = FPS_INACTIVE_PERIPHERAL;
			return null;
		}

		int ret = 0;
		byte[] returnValue = new byte[0];
		boolean validFinger = ((currentFinger == 0)
				|| (currentFinger == 1));

		if (validFinger == true) {
			try {
				int minutiaeCount = ((currentFinger == 0))
						? 0
						: 3;
				returnValue = sendEnrollCommand(outputStream, inputStream, minutiaeCount);
				if (returnValue == null) {
					if (help) {
						Log.e(TAG, "Exception occoured in l_getFPTemplate ");
					}
					mode = CaptureMode.INVALID_MODE;
					returnCode = FAILURE;
					return null;
				} else {
					if (help) {
						if ((returnValue != null) && (returnValue.length > 2)) {
							Log.d(TAG, "Resp l_getFPTemplate Data is :\n" + HexString.bufferToHex(returnValue, 0, 2));
						}
					}
					String resp3 = HexString.bufferToHex(returnValue, 3, 1);
					if (!resp3.equalsIgnoreCase("FA")) {
						if (help) {
							Log.d(TAG, "Enroll FPS Success ");
						}
					} else {
						if (help) {
							Log.d(TAG, "Enroll FPS Failed ");
						}
						returnCode = ENROLL_FAILED;
					}
				}
			} catch (Exception e) {

				if (help) {
					Log.d(TAG, "Exception in Capture " + e);
				}
				returnCode = FAILURE;
			}
			return returnValue;
		} else {
			if (help) {
				Log.d(TAG, "Enroll FPS Failed ");
			}
			returnCode = ENROLL_FAILED;
			return null;
		}
	}

	/**
	 * The parameter shadows the static sequence field; callers pass that field's current value.
	 */
	private byte[] buildTemplateCommand(byte sequence, int minutiaeCount) {
		if (minutiaeCount == 0) {
			templateCommand[7] = 0x01;
		} else {
			templateCommand[7] = 0x03;
		}
		return wrapCommand(templateCommand, sequence);
	}

	/**
	 * Indexes 22 and 23 select the output format, and only WSQ mode uses the compression byte. Any
	 * other mode, Template_Mode included, returns null, which sendImageRequest passes on as a
	 * failed capture.
	 */
	private byte[] buildImageCommand(byte sequence, CaptureMode mode, byte compBuff) {
		if (mode == CaptureMode.Uncompressed_Mode) {
			imageCommand[22] = 0x2C;
			imageCommand[23] = 0x00;
			uncompressed = false;
		} else {
			if (mode == CaptureMode.Compresed_Mode) {
				imageCommand[22] = 0x3C;
				imageCommand[23] = 0x00;
			} else {
				if (mode == CaptureMode.Wsq_Mode) {
					imageCommand[22] = (byte) 0x9C;
					imageCommand[23] = compBuff;
				} else {
					if (help) {
						Log.e(TAG, "Invalid Command request....! " + mode.toString());
					}
					return null;
				}
			}
		}
		return wrapCommand(imageCommand, sequence);
	}

	/** Frames a command: sequence + command + CRC, byte-stuffed, between STX 0x61 and ESC ETX. */
	private byte[] wrapCommand(byte[] command, byte sequence) {
		// Layout before stuffing is the sequence byte, the command and two CRC bytes, with the CRC
		// covering the command only. A 22-byte command gives 25 bytes; after stuffing, STX, the
		// type byte, ESC and ETX add four more.
		byte[] finalData = new byte[command.length + 3];
		finalData[0] = sequence;
		System.arraycopy(command, 0, finalData, 1, command.length);
		byte[] crc = computeCrc(command);
		finalData[(finalData.length - 2)] = crc[0];
		finalData[(finalData.length - 1)] = crc[1];

		// Only this block is stuffed. The framing bytes around it are written raw so that
		// readPacket can find them.
		byte[] stuffedData = stuffBytes(finalData);
		byte[] stuffedBlock = new byte[stuffedData.length + 2 + 2];
		stuffedBlock[0] = STX;
		stuffedBlock[1] = CMD_VERIFY;
		System.arraycopy(stuffedData, 0, stuffedBlock, 2, stuffedData.length);
		stuffedBlock[(stuffedBlock.length - 2)] = ESC;
		stuffedBlock[(stuffedBlock.length - 1)] = ETX;
		return stuffedBlock;
	}

	/**
	 * wrappers
	 *
	 * @throws Exception
	 */
	private byte[] buildCaptureCommand(byte sequence) throws Exception {
		// Builds the ACK that sendAck writes: STX, 0x62 and the stuffed sequence, with no ESC ETX
		// trailer.
		byte[] stuff = encodeByte(sequence);
		byte[] completeData = new byte[2 + stuff.length];
		completeData[0] = STX;
		completeData[1] = 0x62;
		System.arraycopy(stuff, 0, completeData, 2, stuff.length);
		return completeData;
	}

	private byte[] buildCommandWithCode(byte sequence) throws Exception {
		// Same shape with 0x64, written by sendNak after a CRC mismatch.
		byte[] stuff = encodeByte(sequence);
		byte[] completeData = new byte[2 + stuff.length];
		completeData[0] = STX;
		completeData[1] = 0x64;
		System.arraycopy(stuff, 0, completeData, 2, stuff.length);
		return completeData;
	}

	private byte[] buildVerifyCommand(Vector v, byte sequence, FpsConfig cfg) {
		if (help) {
			Log.d(TAG, "Inside verify FP ");
		}
		if (help) {
			Log.d(TAG, "v: " + v);
		}

		// Frame layout: STX, 0x61, sequence, 0x20, total length j + 8 (little-endian), an 8-byte
		// header, then one block per template made of six fixed bytes, the template length
		// (little-endian) and the template itself.
		byte[] dData = null;
		byte[][] sData = new byte[v.size()][];
		int j = 0;
		byte[] bCudData = null;
		// headerData holds the timeout at 0, fixed 0x05 at 2, fixed 0x3F at 5, and the size of the
		// last template block at 6 and 7; the rest stay zero.
		byte[] headerData = new byte[8];
		headerData[5] = 0x3f;
		headerData[2] = 0x05;

		byte[] data = new byte[6];
		data[0] = 0x40;
		data[1] = 0x02;
		data[4] = 0x01;
		data[5] = 0x6e;
		data[3] = (byte) 0xff;

		for (int i = 0; i < v.size(); i++) {
			dData = (byte[]) v.elementAt(i);
			if (help) {
				Log.d(TAG, "template is : " + HexString.bufferToHex(dData));
			}
			int tempLength = dData.length;
			if (help) {
				Log.d(TAG, "Int to Hex " + Integer.toHexString(dData.length));
			}
			if (help) {
				Log.d(TAG, "template length is : " + tempLength);
			}
			byte[] properLength = lengthBytes(tempLength, false);
			if (help) {
				Log.d(TAG, "template size is : " + HexString.bufferToHex(properLength));
			}
			// j totals the block sizes (template plus 8 each). One 200-byte template gives j =
			// 208, and the total length field holds 216.
			j += tempLength + 8;
			sData[i] = new byte[tempLength + 8];
			sData[i][0] = data[0];
			sData[i][1] = data[1];
			sData[i][2] = data[2];
			sData[i][3] = data[3];
			sData[i][4] = data[4];
			sData[i][5] = data[5];
			sData[i][6] = properLength[0];
			sData[i][7] = properLength[1];
			System.arraycopy(dData, 0, sData[i], 8, tempLength);
			if (help) {
				Log.d(TAG, "data in loop  is : " + HexString.bufferToHex(sData[i]));
			}
			// bCudData is overwritten on each pass, so the header records the size of the last
			// block; with the single template this path sends, that is its only block.
			bCudData = lengthBytes(sData[i].length, false);

			if (help) {
				Log.d(TAG, "templatesize2  is : " + HexString.bufferToHex(bCudData));
			}
		}

		headerData[0] = cfg.getTimeOut();
		if (help) {
			Log.d(TAG, "Verify time out is : " + cfg.getTimeOut());
		}
		headerData[1] = 0;
		headerData[6] = bCudData[0];
		headerData[7] = bCudData[1];

		if (help) {
			Log.d(TAG, "ISOTemp loop  is : " + HexString.bufferToHex(data));
		}
		int l = j + 8;
		// lengthBytes with isData true yields big-endian, and swapping totlen into bytes 4 and 5
		// stores it little-endian: 216 becomes D8 00.
		byte[] totlen = lengthBytes(l, true);
		if (help) {
			Log.d(TAG, "totlen  is : " + HexString.bufferToHex(totlen));
		}
		// Sized for the 14 bytes before the blocks, the j block bytes and 2 CRC bytes.
		byte[] findata = new byte[j + 6 + 10];
		if (help) {
			Log.d(TAG, "findata  length is : " + findata.length);
		}
		findata[0] = STX;
		findata[1] = CMD_VERIFY;
		findata[2] = sequence;
		findata[3] = 0x20;
		findata[4] = totlen[1];
		findata[5] = totlen[0];
		if (help) {
			Log.d(TAG, "HERD2  length is : " + HexString.bufferToHex(headerData));
		}
		System.arraycopy(headerData, 0, findata, 6, headerData.length);
		if (help) {
			Log.d(TAG, "findata  is : " + HexString.bufferToHex(findata));
		}

		int k = 14;
		for (int i = 0; i < v.size(); i++) {
			System.arraycopy(sData[i], 0, findata, k, sData[i].length);
			k += sData[i].length;
		}
		if (help) {
			Log.d(TAG, "findata  is :" + HexString.bufferToHex(findata));
		}

		byte[] crc = null;
		try {
			// The CRC starts at index 3, after STX, the type and the sequence, which matches
			// wrapCommand, where the sequence is also left out. With j = 208, k = 222 and 219
			// bytes are covered.
			byte[] tempCRC = new byte[k - 3];
			System.arraycopy(findata, 3, tempCRC, 0, tempCRC.length);
			crc = computeCrc(tempCRC);

		} catch (Exception e) {
			if (help) {
				Log.d(TAG, "Exc : " + e);
			}
			System.out.println("Exc :" + e);
		}
		findata[k] = crc[0];
		findata[(k + 1)] = crc[1];
		// Bytes 2 to k+1 (sequence, body, CRC) are stuffed and framed anew; the array built above
		// serves only as staging.
		byte[] tempToStuff = new byte[k];
		System.arraycopy(findata, 2, tempToStuff, 0, tempToStuff.length);
		byte[] stuffed = stuffBytes(tempToStuff);
		findata = new byte[stuffed.length + 4];
		System.arraycopy(stuffed, 0, findata, 2, stuffed.length);
		findata[0] = 0x02;
		findata[1] = 0x61;
		findata[(findata.length - 2)] = ESC;
		findata[(findata.length - 1)] = ETX;

		return findata;
	}

	private byte[] verifyFingerprint(Vector v, OutputStream outputStream, InputStream inputStream, FpsConfig cfg)
			throws Exception {
		// Uses the static sequence as it stands; checkAck advances it once the device
		// acknowledges.
		byte[] finalData = buildVerifyCommand(v, sequence, cfg);
		flushJunkData();
		if (help) {
			Log.d(TAG, "Verify FP Command: " + HexString.bufferToHex(finalData));
		}
		// Verify replies go through receiveResponse with the verify flag set, which makes
		// processPacket return data frames whole and leaves fpData untouched.
		return sendPackets(new byte[][] { finalData }, sequence, outputStream, inputStream, true);
	}

	private byte[] sendEnrollCommand(OutputStream outputStream, InputStream inputStream, int currentFinger)
			throws Exception {
		byte[] finalData = buildTemplateCommand(sequence, currentFinger);
		flushJunkData();
		if (help) {
			Log.e(TAG, "Command is : " + HexString.bufferToHex(finalData));
		}
		return sendPackets(new byte[][] { finalData }, sequence, outputStream, inputStream, false);
	}

	private byte[] sendImageRequest(OutputStream outputStream, InputStream inputStream, CaptureMode mode, byte compBuff)
			throws Exception {
		// An unsupported mode yields a null command, and the call returns null before anything is
		// drained or written.
		byte[] finalData = buildImageCommand(sequence, mode, compBuff);
		if (finalData == null) {
			return null;
		} else {
			flushJunkData();
			if (help) {
				Log.e(TAG, ">>> The Command is :\n" + HexString.bufferToHex(finalData));
			}
			return sendPacketsMode(new byte[][] { finalData }, sequence, outputStream, inputStream, mode);
		}
	}

	private byte[] sendPackets(byte[][] commands, byte sequence, OutputStream outputStream, InputStream inputStream,
			boolean isVerify) throws Exception {
		response = null;
		for (int i = 0; i < commands.length; i++) {
			if (help) {
				Log.e(TAG, "Packet i: " + i + "\n" + HexString.bufferToHex(commands[i]));
			}
			byte[] command = commands[i];
			// Writes the frame, then waits for an ACK for this sequence. Without one, nothing is
			// read and null is returned.
			outputStream.flush();
			// Short pause after flushing and before the write; sendPacketsMode and
			// sendPacketsVerify write straight away.
			SystemClock.sleep(50);
			outputStream.write(command);
			if (!checkAck(sequence, inputStream)) {
				continue;
			}
			if (help) {
				Log.d(TAG, "ack rcvd");
			}
			response = receiveResponse(outputStream, inputStream, isVerify);
			continue;
		}
		return response;
	}

	private byte[] sendPacketsMode(byte[][] commands, byte sequence, OutputStream outputStream, InputStream inputStream,
			CaptureMode mode) throws Exception {
		response = null;
		for (int i = 0; i < commands.length; i++) {
			byte[] command = commands[i];
			outputStream.flush();
			outputStream.write(command);
			// fpData is cleared before the ACK check, so a request that gets no ACK leaves
			// bGetMinutiaeData nothing to return.
			fpData = new byte[0];
			if (!checkAck(sequence, inputStream)) {
				continue;
			}
			response = receiveData(outputStream, inputStream, mode);
			continue;
		}
		return response;
	}

	private byte[] sendPacketsVerify(byte[][] commands, byte sequence, OutputStream outputStream,
			InputStream inputStream) throws Exception {
		response = null;
		for (int i = 0; i < commands.length; i++) {
			if (help) {
				Log.d(TAG, "resp12 and 13 ");
			}
			byte[] command = commands[i];
			outputStream.flush();
			if (help) {
				Log.e(TAG, "SendFpPackets Command :\n" + HexString.bufferToHex(command));
			}
			outputStream.write(command);
			if (!checkAck(sequence, inputStream)) {
				continue;
			}
			// Returns the raw last frame, not an unstuffed payload; sendMatchCommand unstuffs it
			// and reads fixed indexes.
			response = receiveVerifyResponse(outputStream, inputStream);
			continue;
		}
		return response;
	}

	private boolean checkAck(byte sequence, InputStream inputStream) throws Exception {
		byte[] ack = null;
		ack = readAckNak(inputStream);

		// An ACK holds at least three bytes: a lead byte, ACK_CODE and the stuffed sequence.
		// Shorter replies count as no ACK.
		if (ack.length < 3) {
			return false;
		}

		byte[] tempAck = new byte[ack.length - 2];
		System.arraycopy(ack, 2, tempAck, 0, tempAck.length);

		// The echoed sequence is unstuffed first, because 0x11, 0x13 or 0x1B arrive as two bytes
		// and readAckNak has read the extra one. FPS.sequence names the static field, since the
		// parameter shadows it.
		if ((ack[1] == ACK_CODE) && (unstuffBytes(tempAck)[0] == sequence)) {
			FPS.sequence++;
			return true;
		}

		return false;
	}

	private void sendAck(byte sequence, OutputStream outputStream, InputStream inputStream) throws Exception {
		// Echoes the sequence byte of the frame being acknowledged, not this object's own counter.
		byte[] ack = buildCaptureCommand(sequence);
		outputStream.flush();
		outputStream.write(ack);
	}

	private void sendNak(byte sequence, OutputStream outputStream, InputStream inputStream) throws Exception {
		byte[] nak = buildCommandWithCode(sequence);
		outputStream.flush();
		outputStream.write(nak);
	}

	/**
	 * isData true reads big-endian and false reads little-endian. Bytes 01 2C give 300 with isData
	 * true; the same bytes give 0x2C01 = 11265 with false.
	 */
	private static int parseLength(byte[] data, int offset, boolean isData) {
		byte[] length = new byte[2];
		if (isData) {
			length[0] = data[offset];
			length[1] = data[offset + 1];
		} else {
			length[0] = data[offset + 1];
			length[1] = data[offset];
		}
		int len = Integer.parseInt(HexString.bufferToHex(length), 16);
		return len;
	}

	/**
	 * Encodes a length as two bytes through its hex form. A one-byte form goes to the low
	 * position, so 216 becomes 00 D8 and, when isData is false, swaps to D8 00.
	 */
	private static byte[] lengthBytes(int length, boolean isData) {
		byte[] len = new byte[2];
		String str = Integer.toHexString(length);
		byte[] hex = HexString.hexToBuffer(str);
		if (hex.length == 1) {
			len[1] = hex[0];
		} else {
			len = hex;
		}

		if (!isData) {
			byte temp = len[0];
			len[0] = len[1];
			len[1] = temp;
		}

		return len;
	}

	/**
	 * Table-driven 16-bit CRC starting from 00 00: each input byte picks a table entry through
	 * crc[1] XOR the byte, and empty input returns 00 00. Frames carry crc[0] then crc[1], and
	 * receivers compare in that order.
	 */
	private static byte[] computeCrc(byte[] data) {
		byte[] crc = new byte[2];
		for (int i = 0; i < data.length; i++) {
			short idx = (short) ((crc[1] ^ data[i]) & 0xFF);
			crc[1] = (byte) (crc[0] ^ crcLow[idx]);
			crc[0] = crcHigh[idx];
		}
		return crc;
	}

	/** Escapes 0x11, 0x13 and 0x1B with a leading 0x1B. */
	private static byte[] stuffBytes(byte[] data) {
		// Output is sized exactly by countStuffedLength. 0x11 and 0x13 are replaced, not just
		// prefixed: they become 1B 12 and 1B 14, while 1B becomes 1B 1B. For example, 05 11 1B
		// gives 05 1B 12 1B 1B.
		byte[] stuffed = new byte[countStuffedLength(data)];
		int i = 0;
		try {
			for (int ctr = 0; ctr < data.length; ctr++) {
				switch (data[ctr]) {
				case 17:
					stuffed[(i++)] = 27;
					stuffed[(i++)] = 18;
					break;
				case 19:
					stuffed[(i++)] = 27;
					stuffed[(i++)] = 20;
					break;
				case 27:
					stuffed[(i++)] = 27; // fall through
				default:
					stuffed[(i++)] = data[ctr];
				}
			}
			return stuffed;
		} catch (Exception localException) {
		}
		return stuffed;
	}

	/**
	 * Reverses stuffBytes: 1B 12 gives 11, 1B 14 gives 13, and 1B 1B gives 1B. An ESC followed by
	 * any other byte drops both, which is how a trailing ESC ETX vanishes when a whole frame is
	 * unstuffed. A lone ESC at the very end overruns the array; the exception is caught and the
	 * bytes decoded so far are returned.
	 */
	private static byte[] unstuffBytes(byte[] data) {
		ByteBuffer buffer = new ByteBuffer();
		try {
			for (int ctr = 0; ctr < data.length; ctr++) {
				switch (data[ctr]) {
				case 27:
					switch (data[(ctr + 1)]) {
					case 18:
						buffer.appendByte((byte) 17);
						break;
					case 20:
						buffer.appendByte((byte) 19);
						break;
					case 27:
						buffer.appendByte((byte) 27);
						break;
					default:
						break;
					}
					ctr++;
					break;
				default:
					buffer.appendByte(data[ctr]);
				}
			}
		} catch (Exception e) {
			if (help) {
				Log.d(TAG, "Exception while unstuffing: " + e);
			}
		}

		return buffer.getBuffer();
	}

	private static int countStuffedLength(byte[] data) {
		// Adds one byte for each 0x11, 0x13 or 0x1B, so 05 11 1B counts 5.
		int len = data.length;
		for (int i = 0; i < data.length; i++) {
			switch (data[i]) {
			case 17: // fall through
			case 19: // fall through
			case 27:
				len++;
			}
		}
		return len;
	}

	private static boolean isDataPacket(byte type) {
		// Only END_PACKET and ERROR_PACKET end a receive loop; any other status, unknown values
		// included, keeps it reading.
		return (type != END_PACKET) && (type != ERROR_PACKET);
	}

	/** Reads one frame from the start byte up to an unescaped ESC followed by the end byte. */
	private byte[] readPacket(byte start, byte end, InputStream inputStream) throws Exception {
		// The returned frame still holds STX, the status byte, the stuffed body and the closing
		// ESC ETX. Callers drop 2 bytes at the front and 2 at the back before unstuffing.
		ByteBuffer buffer = new ByteBuffer();

		boolean done = false;
		synchronized (inputStream) {
			// Bytes before the start byte are discarded. The whole frame is read under the stream
			// lock, which DrainThread also takes on inStream, so draining cannot take bytes out of
			// the middle of a frame. End of stream throws, here and inside the frame.
			int ch;
			while ((ch = inputStream.read()) != (start & 0xff)) {
				if (ch < 0) {
					throw new EOFException();
				}
			}
			buffer.appendByte(start);

			byte current = start;
			byte previous = 0;
			while (!done) {
				byte beforePrevious = previous;
				previous = current;
				if ((ch = inputStream.read()) < 0) {
					throw new EOFException();
				}
				current = (byte) ch;

				buffer.appendByte(current);
				if ((current != end) || (previous != ESC)) {
					continue;
				}
				// ESC ESC ETX is ambiguous, so the ESC bytes before that pair are counted. An even
				// count (41 1B 1B 03, count 0) means the pair is an escaped literal ESC and 03 is
				// data. An odd count (41 1B 1B 1B 03) means the last ESC is the real terminator.
				if (beforePrevious == ESC) {
					byte[] sample = buffer.getBuffer();
					int ctr = sample.length - 4;
					int escCtr = 0;
					while (sample[ctr] == 27) {
						escCtr++;
						ctr--;
					}
					if (escCtr % 2 == 0) {
						continue;
					}
				}
				done = true;
			}
		}
		byte[] data = buffer.getBuffer();
		if (data.length == 0) {
			return null;
		}
		return data;
	}

	/**
	 * Writes a frame and, when readNum is positive, reads exactly that many bytes back. Both
	 * callers pass 0, so it only writes and returns null. I/O errors are logged and swallowed, and
	 * the ACK read that follows shows whether the write worked.
	 */
	private byte[] writeCommand(String tag, byte[] command, byte readNum, OutputStream outputStream,
			InputStream inputStream) {
		byte[] temp = null;
		ByteBuffer buffer = new ByteBuffer();
		try {
			outputStream.write(command);
			outputStream.flush();

			if (help) {
				Log.e(TAG, ">>>>>>> Sent Length: " + command.length);
			}
			if (help) {
				Log.e(TAG, "Sent data : " + HexString.bufferToHex(command));
			}
			if (readNum > 0) {
				byte j = 0;
				byte maxVal = readNum;
				do {
					byte ch = (byte) inputStream.read();
					buffer.appendByte(ch);
					j = (byte) (j + 1);
				} while (j < maxVal);
				temp = buffer.getBuffer();
				if (help) {
					Log.d(TAG, "Response: " + HexString.bufferToHex(temp));
				}
				return temp;
			}
			if (help) {
				Log.d(TAG, "Not reading any Response");
			}
		} catch (IOException ioe) {
			if (help) {
				Log.e(TAG, "...Exc in Sending: " + ioe);
			}
		} catch (NumberFormatException nfe) {
			if (help) {
				Log.e(TAG, "...no excep Exc in Sending: " + nfe);
			}
		} catch (Exception e) {
			if (help) {
				Log.e(TAG, "...Exception Caught " + e);
			}
		}
		return temp;
	}

	/**
	 * Used by sendMatchCommand to read the 3-byte ACK after each non-final packet.
	 */
	private byte[] readBytes(int bytes, InputStream inputStream) {
		if (inputStream == null) {
			throw new RuntimeException("Device is not connected...");
		}
		ByteBuffer buffer = new ByteBuffer();
		byte[] data = null;

		synchronized (inputStream) {
			int ctr = 0;
			// Blocks until exactly bytes values are stored. A failed read gives null, while end of
			// stream (-1) is stored as 0xFF and counted.
			while (ctr < bytes) {
				try {
					buffer.appendByte((byte) inputStream.read());
					ctr++;
				} catch (Exception e) {
					if (help) {
						Log.d(TAG, "Exception is " + e);
					}
					return null;
				}
			}
		}

		data = buffer.getBuffer();
		if (data.length == 0) {
			return null;
		}
		if (help) {
			Log.d(TAG, "Response: " + HexString.bufferToHex(data));
		}
		return data;
	}

	/** Reads a three-byte ACK/NAK, plus one more byte when the third is an escape. */
	private byte[] readAckNak(InputStream inputStream) throws Exception {
		byte[] data = null;
		try {
			ByteBuffer buffer = new ByteBuffer();
			int ctr = 0;
			byte ch;
			if (help) {
				Log.d(TAG, "inside in ACKrNAK: ");
			}
			// Each byte is read under the stream lock, and a read of -1 is stored as 0xFF and
			// still counts toward the three bytes.
			do {
				synchronized (inputStream) {
					ch = (byte) inputStream.read();
					buffer.appendByte(ch);
					ctr++;
					if (ctr == 3) {
						// A third byte of ESC means the sequence arrived stuffed, so one more byte
						// is read to complete it.
						if (ch == 27) {
							buffer.appendByte((byte) inputStream.read());
						}
						break;
					}

				}
			} while (true);
			data = buffer.getBuffer();

			if (help) {
				Log.d(TAG, "ACKrNAK: " + HexString.bufferToHex(data));
			}
			if (data.length == 0) {
				return null;
			}
		} catch (Exception e) {

			if (help) {
				Log.d(TAG, "Exc in ACKrNAK: " + e);
			}

		}
		return data;
	}

	private void sleepMs(int sleepTime) {
		try {
			SystemClock.sleep(sleepTime);

		} catch (Exception e) {
			e.printStackTrace();
			returnCode = FAILURE;
		}
	}

	static private byte[] encodeByte(byte data) {
		// Stuffs a single byte: 0x11 becomes 1B 12, while ordinary values stay one byte.
		return stuffBytes(new byte[] { data });
	}

	/**
	 * Reads frames until a non-data status, checking each frame's CRC and acknowledging it. After
	 * STX, status, ESC and ETX are removed and the rest is unstuffed, a frame is the sequence, the
	 * payload and two CRC bytes, with the CRC covering the payload only. Returns templateBuffer,
	 * or null on any exception.
	 */
	@SuppressWarnings("unused")
	private byte[] receiveResponse(OutputStream outputStream, InputStream inputStream, boolean verify)
			throws Exception {
		byte[] finalResponse = null;
		ByteBuffer buffer = new ByteBuffer();
		boolean hasNextPacket = false;
		int ctr = 0;
		retryCount = 0;
		byte statusByte = 0;
		try {
			do {
				byte[] response = readPacket(STX, ETX, inputStream);
				if ((response == null) || (response.length == 0)) {
					throw new RuntimeException("Not able to receive Sagem Response");
				}
				if (help) {
					Log.d(TAG, "Got STX & ETX ");
				}
				if (help) {
					Log.d(TAG, "Respnse " + HexString.bufferToHex(response));
				}

				// Progress values are read at raw, still-stuffed indexes 7 and 10: a byte 7 of 1
				// carries a finger position, and -128 (0x80) or 64 (0x40) carries a quality byte.
				switch (response[7]) {
				case 1:
					fingerPosition = response[10];
					break;
				case -128: /* finger quality */
				case 64:
					qualityByte = response[10];
					Byte byteQulity = new Byte(qualityByte);
					if (help) {
						Log.d(TAG, "print value of bytequality" + qualityByte);
					}

					// The float ratio is truncated to an int: 0xFF gives 100, 0x01 gives 0.
					fingerQuality = (int) (100 * ((float) (0xff & byteQulity.byteValue()) / (float) 255));
					break;
				default:
					break;
				}

				statusByte = response[1];
				// Drops STX and the status byte at the front and ESC ETX at the back, leaving the
				// stuffed body.
				byte[] tempData = new byte[response.length - 4];
				System.arraycopy(response, 2, tempData, 0, tempData.length);
				byte[] unstuffedResponse = null;

				unstuffedResponse = unstuffBytes(tempData);
				// CRC input is the payload between the sequence byte and the two trailing CRC
				// bytes.
				tempData = new byte[unstuffedResponse.length - 3];
				System.arraycopy(unstuffedResponse, 1, tempData, 0, tempData.length);
				byte[] computedCrc = computeCrc(tempData);

				if ((computedCrc[0] == unstuffedResponse[(unstuffedResponse.length - 2)])
						&& (computedCrc[1] == unstuffedResponse[(unstuffedResponse.length - 1)])) {
					sendAck(unstuffedResponse[0], outputStream, inputStream);
					retryCount = 0;
					if (help) {
						Log.d(TAG, "CRC OK : " + ctr);
					}
					// A progress frame, whose payload starts with STATUS_PACKET, keeps the loop
					// going even under an END or ERROR status and adds nothing to the result.
					hasNextPacket = (isDataPacket(statusByte)) || (unstuffedResponse[1] == STATUS_PACKET);

					if (unstuffedResponse[1] != STATUS_PACKET) {
						tempData = new byte[unstuffedResponse.length - 3];
						System.arraycopy(unstuffedResponse, 1, tempData, 0, tempData.length);
						// A frame whose status is not DATA_PACKET becomes the result in
						// templateBuffer; DATA_PACKET frames only pass through processPacket, and
						// the returned array holds none of their content.
						if (statusByte != DATA_PACKET) {
							ctr++;
							buffer.appendBytes(tempData);
							packetCount = (totalSize / 1024) + 1;
							packetIndex = ctr;
							templateBuffer = tempData;
							tempData = processPacket(tempData, true, verify);
							tempData = null;

						} else {
							ctr = 1;
							tempData = processPacket(tempData, true, verify);
							buffer.appendBytes(tempData);
						}
					}
				} else {
					// Three NAKs in a row are sent, then the fourth bad frame is ACKed and the
					// count restarts, so the device moves on; the bad frame's contents are never
					// used.
					if (retryCount >= 3) {
						sendAck(unstuffedResponse[0], outputStream, inputStream);
						retryCount = 0;
					} else {
						sendNak(unstuffedResponse[0], outputStream, inputStream);
						retryCount++;
					}
					if (help) {
						Log.d(TAG, "CRC Failed : " + ctr);
					}
				}
			} while (hasNextPacket);
			asyncMode = false;
			if (help) {
				Log.d(TAG, "recvResponse1 asyndata liblog1" + asyncMode);
			}
		} catch (Exception e) {
			if (help) {
				Log.e(TAG, ">>> >> > IOException in l_recvResponseData1 " + e);
				e.printStackTrace();
			}
			// Any exception, including EOF from readPacket, clears the capture state and the
			// quality reading and returns null.
			finalResponse = null;
			rawResponse = null;
			fpData = null;
			fingerQuality = 0;
			asyncMode = false;
			return null;

		}
		asyncMode = false;
		if (help) {
			Log.d(TAG, "recvResponse1 asyndata liblog2" + asyncMode);
		}
		finalResponse = templateBuffer;
		return finalResponse;

	}

	/**
	 * Image counterpart of receiveResponse, with the same framing, CRC check and ACK/NAK handling,
	 * but progress frames are not skipped and the results go to imageBuffer and fpData. The mode
	 * parameter only selects the WSQ trimming; the field of the same name, set by the caller,
	 * decides what bGetMinutiaeData returns afterwards.
	 */
	private byte[] receiveData(OutputStream outputStream, InputStream inputStream, CaptureMode mode) throws Exception {
		byte[] finalResponse = null;
		imageBuffer = new ByteBuffer();
		boolean hasNextPacket = false;
		int ctr = 0;
		int rawCtr = 0;
		retryCount = 0;
		byte statusByte = 0;
		byte[] wsqByte = null;
		byte[] wsq = null;
		byte[] img = null;
		count++;
		try {
			do {
				if (help) {
					Log.e(TAG, ">>>>>>>>>>>>> Receiving DATA START ");
				}
				byte[] response = readPacket(STX, ETX, inputStream);
				if ((response == null) || (response.length == 0)) {
					if (help) {
						Log.e(TAG, "NO DATA RECEIVED THROWING RUNTIME EXCEPTION ");
					}
					throw new RuntimeException("Not able to receive Response");
				} else {
					if (help) {
						Log.d(TAG, ">>>>>>>>>>>>> Received Data START\n" + HexString.bufferToHex(response));
					}
					if (help) {
						Log.e(TAG, ">>>>>>>>>>>>> Received Data DONE");
					}

					if (response.length > 25) {
						if (rawCtr < 1) {
							rawResponse = response;
							rawCtr++;
						}

					} else {
						rawResponse = response;
					}

					switch (response[7]) {
					case 1:
						fingerPosition = response[10];
						break;

					case -128: /* finger quality */ // fall through
					case 64:
						qualityByte = response[10];
						Byte byteQulity = new Byte(qualityByte);
						if (help) {
							Log.d(TAG, "print value of bytequality" + qualityByte);
						}

						fingerQuality = (int) (100 * ((float) (0xff & byteQulity.byteValue()) / (float) 255));
						break;
					default:
						break;
					}

					statusByte = response[1];
					byte[] tempData = new byte[response.length - 4];
					System.arraycopy(response, 2, tempData, 0, tempData.length);
					byte[] unstuffedResponse = null;
					unstuffedResponse = unstuffBytes(tempData);
					if (help) {
						Log.d(TAG, "Unstuffed Response New : "
								+ HexString.bufferToHex(unstuffedResponse, 0, 5));
					}
					tempData = new byte[unstuffedResponse.length - 3];
					System.arraycopy(unstuffedResponse, 1, tempData, 0, tempData.length);
					byte[] computedCrc = computeCrc(tempData);

					if ((computedCrc[0] == unstuffedResponse[(unstuffedResponse.length - 2)])
							&& (computedCrc[1] == unstuffedResponse[(unstuffedResponse.length - 1)])) {
						sendAck(unstuffedResponse[0], outputStream, inputStream);
						retryCount = 0;
						if (help) {
							Log.d(TAG, "CRC OK : <" + ctr + "> Packet Over");
						}

						hasNextPacket = (isDataPacket(statusByte)) || (unstuffedResponse[1] == STATUS_PACKET);
						if (help) {
							Log.i(TAG, "hasNextPacket: " + hasNextPacket);
						}
						tempData = new byte[unstuffedResponse.length - 3];
						System.arraycopy(unstuffedResponse, 1, tempData, 0, tempData.length);

						// Frames whose status is not DATA_PACKET, progress frames included, are
						// appended raw to imageBuffer.
						if (statusByte != DATA_PACKET) {
							ctr++;
							if (help) {
								Log.d(TAG, "Packet : " + ctr);
							}
							imageBuffer.appendBytes(tempData);
							packetCount = (totalSize / 1024) + 1;
							packetIndex = ctr;
							tempData = null;

						} else {
							// A DATA_PACKET restarts imageBuffer, so only the last data frame and
							// any frames after it remain in the image.
							ctr = 1;
							imageBuffer = new ByteBuffer();

							if ((ctr == 1) && (mode == CaptureMode.Wsq_Mode)) {
								if (help) {
									Log.e(TAG, ">>>>> Modified for Wsq_Mode ");
								}

								// processPacket in image form returns the bytes after the fpData
								// block, and WSQ mode drops a further 24 bytes: 1000 bytes
								// returned leave 976 bytes of WSQ data.
								tempData = processPacket(tempData, false, false);

								wsq = new byte[tempData.length - 24];
								System.arraycopy(tempData, 24, wsq, 0, wsq.length);
								imageBuffer.appendBytes(wsq);
								// With a NIST header, the first 10 WSQ bytes are replaced by a
								// fixed byte string; 976 WSQ bytes keep 966 of them behind it.
								if (nistHeader) {

									img = new byte[wsq.length - 10];
									System.arraycopy(wsq, 10, img, 0, img.length);

									wsqByte = HexString
											.hexToBuffer("FFA0FFA8007a4e4953545f434f4d20390a5049585f5749445448203235360a5049585f484549474854203430300a5049585f444550544820380a505049203530300a4c4f53535920310a434f4c4f52535041434520475241590a434f4d5052455353494f4e205753510a5753515f4249545241544520302e373530303030");
									imageBuffer = new ByteBuffer();
									imageBuffer.appendBytes(wsqByte);
									imageBuffer.appendBytes(img);
								}

							} else {
								if (help) {
									Log.e(TAG, ">>>>> Original Code");
								}

								tempData = processPacket(tempData, false, false);
								imageBuffer.appendBytes(tempData);
							}
						}
					} else {
						if (retryCount >= 3) {
							sendAck(unstuffedResponse[0], outputStream, inputStream);
							retryCount = 0;
						} else {
							sendNak(unstuffedResponse[0], outputStream, inputStream);
							retryCount++;
						}
						if (help) {
							Log.d(TAG, "CRC Failed : " + ctr);
						}
					}
				}
			} while (hasNextPacket);
			asyncMode = false;
		} catch (IOException e) {

			if (help) {
				Log.e(TAG, ">>> >> > IOException in recvResponseData_new " + e);
				e.printStackTrace();
			}
			imageBuffer = new ByteBuffer();
			finalResponse = null;
			rawResponse = null;
			fpData = null;
			fingerQuality = 0;
			asyncMode = false;
			return null;

		} catch (Exception e) {
			if (help) {
				Log.e(TAG, ">>> >> > Exception in recvResponseData_new " + e);
				e.printStackTrace();
			}
			imageBuffer = new ByteBuffer();
			finalResponse = null;
			rawResponse = null;
			fpData = null;
			fingerQuality = 0;
			asyncMode = false;
			return null;

		}
		asyncMode = false;
		try {
			// Works on an unstuffed copy of rawResponse, which still starts with STX and the
			// status byte. Bytes 4 to 6 equal to 05 00 FA count as a timeout and are returned
			// whole, and the caller's check reads the same bytes.
			finalResponse = new byte[rawResponse.length];
			System.arraycopy(rawResponse, 0, finalResponse, 0, rawResponse.length);
			byte[] resBuff = unstuffBytes(finalResponse);

			String temp = HexString.bufferToHex(resBuff, 0, 5);
			if (help) {
				Log.d(TAG, "<><><> <><> <> Data in resp: " + temp);
			}

			if ((resBuff != null) && (resBuff[4] == 5) && (resBuff[5] == 0x00) && (resBuff[6] == -6)) {
				if (help) {
					Log.e(TAG, ">>> >> > Timeout has Occourred");
				}
				returnCode = TIME_OUT;
				return resBuff;
			}

			// When the capture produced fpData, that block is the result; the marker search below
			// runs only when bGetMinutiaeData returns null.
			byte[] minutiaeData = bGetMinutiaeData();

			if ((resBuff != null) && (minutiaeData != null)) {
				if (help) {
					Log.e(TAG, ">>> >> > Just returning back");
				}
				return minutiaeData;
			}

			// Searches the hex of the first 25 bytes for FF FF FF FF 6E. Halving the character
			// position gives a byte index: a marker at character 20 (byte 10) puts the length at
			// byte 15, and a length of 20 00 (32) returns bytes 0 to 48, 49 in all.
			String index = HexString.bufferToHex(resBuff, 0, 25);

			String marker = "FFFFFFFF6E";
			int sub = index.indexOf(marker);

			int subIn = sub + 10;
			int val = subIn;
			int offset = val / 2;
			if (help) {
				Log.e(TAG, "Current offset 1 : " + offset);
			}

			if (help) {
				Log.e(TAG, "Current resp Length: " + resBuff.length);
			}

			int len = parseLength(resBuff, offset, false);
			if (help) {
				Log.d(TAG, "Current data at offset: "
						+ HexString.bufferToHex(resBuff, 0, offset));
			}

			int data = offset + 2;
			data = data + len;
			if (help) {
				Log.e(TAG, "Current offset 2 : " + data);
			}

			if (help) {
				Log.d(TAG, "========\nFinal Packet Data upto offset : \n"
						+ HexString.bufferToHex(resBuff, 0, 7));
			}
			finalResponse = HexString.hexToBuffer(HexString.bufferToHex(resBuff, 0, data));
			if (help) {
				Log.e(TAG, ">>>>>>>>> Returning Template.......!");
			}
			return finalResponse;

		} catch (Exception e) {
			if (help) {
				Log.e(TAG, "Exception in parsing data recvResponseData_new : " + e);
			}
			if (help) {
				e.printStackTrace();
			}
			// Parsing failures clear imageBuffer and return null.
			imageBuffer = new ByteBuffer();
			rawResponse = null;
			finalResponse = rawResponse;
			return finalResponse;
		}

	}

	/**
	 * data is a frame payload, after the sequence byte and before the CRC. A timeout or
	 * nonBlocking returns it unchanged; otherwise the length-prefixed block after the marker goes
	 * to fpData, and in image form the bytes past that block are returned. Any exception returns
	 * data unchanged.
	 */
	private byte[] processPacket(byte[] data, boolean isTemplate, boolean nonBlocking) {
		try {
			byte[] num = new byte[2];
			num[0] = data[2];
			num[1] = data[1];
			// Bytes 1 and 2 are read little-endian: 00 10 04 gives 0x0410 = 1040.
			totalSize = Integer.parseInt(HexString.bufferToHex(num), 16);
			if (help) {
				Log.d(TAG, "ProcessPacket totalSize : " + totalSize);
			}
			packetCount = (totalSize / 1024) + 1;
			packetIndex = 1;
			if ((data != null) && (data[4] == 5) && (data[5] == 0x00) && (data[6] == -6)) {
				if (help) {
					Log.e(TAG, ">>> >> processPacket > Timeout has Occourred");
				}
				returnCode = TIME_OUT;
				return data;
			}
			// nonBlocking carries receiveResponse's verify flag, so verify replies come back whole
			// and fpData is not rewritten.
			if (nonBlocking) {
				return data;
			} else {
				String retMsg = HexString.bufferToHex(data, 0, 20);
				int ctr = 0;
				String marker = "FFFFFFFF6E";
				int sub = 0;
				// The search covers the hex of the first 20 bytes. A marker at bytes 5 to 9
				// (character 10) gives offset (10 + 10) / 2 = 10: the block length is read
				// little-endian from bytes 10 and 11, and the block starts at 12.
				sub = retMsg.indexOf(marker);

				int j = sub;
				j = j + 10;
				ctr = j;
				int offset = ctr / 2;
				if (help) {
					Log.e(TAG, "ProcessPacket offset : " + offset);
				}
				if (help) {
					Log.e(TAG, "ProcessPacket Data Length: " + data.length);
				}
				if (help) {
					Log.e(TAG, "ProcessPacket Data Received at ZERO   : "
							+ HexString.bufferToHex(data));
				}
				if (help) {
					Log.d(TAG, "ProcessPacket Data at offset : "
							+ HexString.bufferToHex(data, offset, 20));
				}
				fpData = new byte[parseLength(data, offset, false)];
				offset += 2;
				System.arraycopy(data, offset, fpData, 0, fpData.length);
				if (help) {
					Log.e(TAG, "ProcessPacket Current offset : " + offset);
				}
				if (help) {
					Log.e(TAG, "ProcessPacket Current fpTemplate Length : "
							+ fpData.length);
				}
				if (help) {
					Log.d(TAG, "ProcessPacket Current fpTemplate : "
							+ HexString.bufferToHex(fpData));
				}
				// Byte 26 of the block is stored as the signed raw byte, not scaled as in the
				// receive loops; 0x50 reads as 80.
				String quality = String.format("%X", Byte.valueOf(fpData[26]));
				fingerQuality = fpData[26];
				if (isTemplate) {
					return data;

				} else {
					if (help) {
						Log.e(TAG, "ProcessPacket Current Quality : " + quality + ", Val: "
								+ fpData[26]);
					}
					// After the block, the returned bytes start 7 bytes on when the bytes at +7
					// and +8 are 00 and 0A, and 3 bytes on otherwise. A 64-byte block at 12 gives
					// offset 76, which leads to 83 or 79.
					offset += fpData.length;
					offset = (data[(offset + 7)] == 0) && (data[(offset + 8)] == 10)
							? offset + 7
							: offset + 3;
					byte[] checksum = new byte[12];
					System.arraycopy(data, offset, checksum, 0, checksum.length);
					byte[] tempData = new byte[data.length - offset];
					System.arraycopy(data, offset, tempData, 0, tempData.length);

					return tempData;
				}
			}
		} catch (Exception e) {
			if (help) {
				Log.e(TAG, "Ignore Exception during verify template ");
			}
			if (help) {
				Log.e(TAG, "Exception in ProcessPacket " + e);
			}
			if (help) {
				e.printStackTrace();
			}

			return data;
		}
	}

	/**
	 * Same loop as receiveResponse, but it returns the last raw frame as read, and data frames go
	 * through processPacket in image form, which rewrites fpData. Exceptions propagate to
	 * sendMatchCommand, whose catch turns them into -2.
	 */
	@SuppressWarnings("unused")
	private byte[] receiveVerifyResponse(OutputStream outputStream, InputStream inputStream) throws Exception {
		byte[] finalResponse = null;
		ByteBuffer buffer = new ByteBuffer();
		boolean hasNextPacket = false;
		int ctr = 0;
		byte[] tempData = null;
		retryCount = 0;
		byte statusByte = 0;
		try {
			do {
				byte[] response = readPacket(STX, ETX, inputStream);
				if ((response == null) || (response.length == 0)) {
					throw new RuntimeException("Not able to receive Sagem Response");
				}
				if (help) {
					Log.d(TAG, "Got STX & ETX ");
				}
				if (help) {
					Log.d(TAG, "Respnse " + HexString.bufferToHex(response));
				}
				finalResponse = response;
				statusByte = response[1];
				tempData = new byte[response.length - 4];
				System.arraycopy(response, 2, tempData, 0, tempData.length);
				byte[] unstuffedResponse = null;
				unstuffedResponse = unstuffBytes(tempData);
				tempData = new byte[unstuffedResponse.length - 3];
				System.arraycopy(unstuffedResponse, 1, tempData, 0, tempData.length);
				byte[] computedCrc = computeCrc(tempData);
				if ((computedCrc[0] == unstuffedResponse[(unstuffedResponse.length - 2)])
						&& (computedCrc[1] == unstuffedResponse[(unstuffedResponse.length - 1)])) {
					sendAck(unstuffedResponse[0], outputStream, inputStream);
					retryCount = 0;

					hasNextPacket = (isDataPacket(statusByte)) || (unstuffedResponse[1] == STATUS_PACKET);
					if (unstuffedResponse[1] != STATUS_PACKET) {
						tempData = new byte[unstuffedResponse.length - 3];
						System.arraycopy(unstuffedResponse, 1, tempData, 0, tempData.length);
						if (statusByte != DATA_PACKET) {
							ctr++;
							buffer.appendBytes(tempData);
							packetCount = (totalSize / 1024) + 1;
							packetIndex = ctr;
							tempData = null;
						} else {
							ctr = 1;
							tempData = processPacket(tempData, false, false);
							buffer.appendBytes(tempData);
						}
					}
				} else if (retryCount >= 3) {
					sendAck(unstuffedResponse[0], outputStream, inputStream);
					retryCount = 0;
				} else {
					sendNak(unstuffedResponse[0], outputStream, inputStream);
					retryCount++;
				}
			} while (hasNextPacket);
		} catch (Exception e) {
			throw e;
		}
		return finalResponse;
	}

	/**
	 * Sends a match command for one template against noFinger templates,
	 * split into 1024-byte packets when needed.
	 */
	private int sendMatchCommand(byte[] dData, byte[][] sData, int noFinger, OutputStream outputStream,
			InputStream inputStream) {
		// Body layout: 0x23, the body length j - 3 (little-endian, filled in last), 0x05, 0, 0x3F,
		// then the probe block (length + 8, six header bytes, length, data), then for each stored
		// entry 0x3F and the same block shape with HEAD2. A count outside 1 to 19, or a stored
		// block over 600 bytes, gives -2.
		int storedBlockLength = 0;
		int flen = 0;
		int c = 0;
		int j = 0;
		int l = 0;
		int k = 0;
		int r = 0;
		byte[] resbuff = null;
		byte[] crc = null;

		byte[] findata = null;
		byte[] HEAD1 = new byte[6];
		HEAD1[5] = 0x6e;
		HEAD1[0] = 0x40;
		HEAD1[1] = 0x02;
		byte[] HEAD2 = new byte[6];
		HEAD2[5] = 0x6e;
		HEAD2[3] = (byte) 0xff;
		HEAD2[4] = 0x01;
		HEAD2[0] = 0x40;
		HEAD2[1] = 0x02;

		try {
			// The input is drained here and again before each packet, so even a single-packet
			// match spends about 1.4 s draining.
			flushJunkData();
			flen = dData.length;
			if (dData == null) {
				return -2;
			}

			if (noFinger <= 0 || noFinger >= 20) {
				return -2;
			}
			byte[] dataReg = new byte[13500];

			// Room for noFinger + 1 entries at 650 bytes each; stored blocks are capped at 600
			// bytes below.
			findata = new byte[(noFinger + 1) * 650];
			if (findata != null) {
				j = 0;
				findata[(j++)] = 0x23;
				findata[(j++)] = 0x00;
				findata[(j++)] = 0x00;
				findata[(j++)] = 0x05;
				findata[(j++)] = 0;
				findata[(j++)] = 63;
				byte[] properLength = lengthBytes(flen + 8, false);
				findata[(j++)] = properLength[0];
				findata[(j++)] = properLength[1];
				for (l = 0; l < HEAD1.length; l++) {
					findata[(j + l)] = HEAD1[l];
				}
				j += l;
				properLength = lengthBytes(flen, false);
				findata[(j++)] = properLength[0];
				findata[(j++)] = properLength[1];
				for (l = 0; l < flen; l++) {
					findata[(j + l)] = dData[l];
				}
				j += l;

				for (k = 0; k < noFinger; k++) {
					byte[] storedTemplate = sData[k];
					findata[(j++)] = 63;
					storedBlockLength = storedTemplate.length + 8;
					if (storedBlockLength > 600) {
						return -2;
					}
					properLength = lengthBytes(storedBlockLength, false);
					findata[(j++)] = properLength[0];
					findata[(j++)] = properLength[1];
					for (l = 0; l < HEAD2.length; l++) {
						findata[(j + l)] = HEAD2[l];
					}
					j += l;
					properLength = lengthBytes(storedTemplate.length, false);
					findata[(j++)] = properLength[0];
					findata[(j++)] = properLength[1];
					for (l = 0; l < storedTemplate.length; l++) {
						findata[(j + l)] = storedTemplate[l];
					}
					j += l;
				}

				// j - 3 leaves out 0x23 and this two-byte field. One 100-byte probe and one
				// 100-byte stored entry give j = 116 + 111 = 227 and a length field of 224 (E0
				// 00), sent as a single packet.
				properLength = lengthBytes(j - 3, false);
				findata[1] = properLength[0];
				findata[2] = properLength[1];

				if (help) {
					Log.e(TAG, "=============================");
				}
				if (help) {
					Log.e(TAG, "The real Verify Match Command length : " + j);
				}
				// Bodies over 1024 bytes go out in 1024-byte packets: j = 2500 gives three packets
				// of 1024, 1024 and 452 bytes, and j = 2048 gives two full ones. The type byte is
				// 0x41 for the first packet, 0x01 for middle ones and 0x21 for the last, and each
				// packet gets its own sequence and CRC.
				if (j > 1024) {
					if (help) {
						Log.d(TAG, "More than One Packet");
					}
					int noofPackets = j / 1024;
					int packetLength = j % 1024;
					if (packetLength != 0) {
						noofPackets++;
					}
					if (help) {
						Log.d(TAG, "Total Packets: " + noofPackets + ", : ");
					}
					if (help) {
						Log.e(TAG, ">>>>>>>=============================");
					}
					for (int n = 0; n < noofPackets; n++) {
						byte[] packetBuf = new byte[10500];
						if (n == 0) {
							if (help) {
								Log.d(TAG, "Expecting First Packet n=0 :" + n);
							}
							if (help) {
								Log.e(TAG, "=============================");
							}
							System.arraycopy(findata, 0, packetBuf, 3, 1024);
							byte[] data1 = new byte[1024];
							System.arraycopy(findata, 0, data1, 0, 1024);
							byte[] tempCRC = computeCrc(data1);
							byte[] tempToStuff = new byte[data1.length + 3];
							tempToStuff[0] = sequence;
							System.arraycopy(data1, 0, tempToStuff, 1, data1.length);
							tempToStuff[(tempToStuff.length - 2)] = tempCRC[0];
							tempToStuff[(tempToStuff.length - 1)] = tempCRC[1];
							byte[] stuffed = stuffBytes(tempToStuff);
							byte[] packet = new byte[stuffed.length + 4];
							System.arraycopy(stuffed, 0, packet, 2, stuffed.length);
							packet[0] = 0x02;
							packet[1] = 0x41;
							packet[(packet.length - 2)] = ESC;
							packet[(packet.length - 1)] = ETX;
							if (help) {
								Log.d(TAG, "First data packet :\n" + HexString.bufferToHex(packet));
							}
							flushJunkData();
							writeCommand("FPS Mode", packet, (byte) 0, outputStream,
									inputStream);
							if (help) {
								Log.i(TAG, "Data is Sent.....");
							}
							// Non-final packets bypass checkAck, so the sequence is advanced by
							// hand. The ACK is read raw after a 1.5 s wait and only its byte 1 is
							// checked against 0xE2 (ACK_CODE); anything else gives -1.
							sequence = (byte) (sequence + 1);
							SystemClock.sleep(1500);
							byte[] ack = null;
							ack = readBytes(3, inputStream);
							if (ack[1] != -30) {
								return -1;
							}
						} else if (n == noofPackets - 1) {
							if (help) {
								Log.d(TAG, "Expecting Last Packet n=noofPackets " + n);
							}
							if (help) {
								Log.e(TAG, ">>>>>>>=============================");
							}
							byte[] data1 = null;
							if (packetLength == 0) {
								if (help) {
									Log.i(TAG, "Current offsets> j: " + j);
								}
								packetLength = j - (noofPackets - 1) * 1024;
								if (help) {
									Log.i(TAG, "Current offsets>  packetLength: "
											+ packetLength);
								}
								System.arraycopy(findata, (noofPackets - 1) * 1024,
										packetBuf, 3, packetLength);
								data1 = new byte[packetLength];
								System
										.arraycopy(findata, (noofPackets - 1) * 1024, data1, 0,
												packetLength);
							} else {
								if (help) {
									Log.i(TAG, "Current offsets> j: " + j);
								}
								packetLength = j - (noofPackets - 1) * 1024;
								if (help) {
									Log.i(TAG, "Current offsets>  packetLength: "
											+ packetLength);
								}
								System.arraycopy(findata, (noofPackets - 1) * 1024,
										packetBuf, 3, packetLength);
								data1 = new byte[packetLength];
								System
										.arraycopy(findata, (noofPackets - 1) * 1024, data1, 0,
												packetLength);
							}

							byte[] tempCRC = computeCrc(data1);
							packetLength += 3;
							byte[] tempToStuff = new byte[data1.length + 3];
							tempToStuff[0] = sequence;
							System.arraycopy(data1, 0, tempToStuff, 1, data1.length);
							tempToStuff[(tempToStuff.length - 2)] = tempCRC[0];
							tempToStuff[(tempToStuff.length - 1)] = tempCRC[1];
							byte[] stuffed = stuffBytes(tempToStuff);
							byte[] packet = new byte[stuffed.length + 4];
							System.arraycopy(stuffed, 0, packet, 2, stuffed.length);
							packet[0] = 0x02;
							packet[1] = 0x21;
							packet[(packet.length - 2)] = ESC;
							packet[(packet.length - 1)] = ETX;
							if (help) {
								Log.d(TAG, "Last data packet :\n" + HexString.bufferToHex(packet));
							}
							flushJunkData();
							// Only the last packet waits for a reply, through sendPacketsVerify,
							// whose checkAck advances the sequence.
							byte[] response = sendPacketsVerify(new byte[][] { packet }, sequence,
									outputStream, inputStream);
							resbuff = response;
							resbuff = unstuffBytes(resbuff);
							if (help) {
								Log.d(TAG, "responseBuffer is :" + HexString.bufferToHex(resbuff));
							}
						} else {
							if (help) {
								Log.d(TAG, "Expecting Intermediate Packets n= " + n);
							}
							if (help) {
								Log.e(TAG, ">>>>>>>=============================");
							}

							c = n * 1024;
							byte[] data1 = new byte[1024];
							System.arraycopy(findata, c, data1, 0, 1024);
							byte[] tempCRC = computeCrc(data1);
							byte[] tempToStuff = new byte[data1.length + 3];
							tempToStuff[0] = sequence;
							System.arraycopy(data1, 0, tempToStuff, 1, data1.length);
							tempToStuff[(tempToStuff.length - 2)] = tempCRC[0];
							tempToStuff[(tempToStuff.length - 1)] = tempCRC[1];
							byte[] stuffed = stuffBytes(tempToStuff);
							byte[] packet = new byte[stuffed.length + 4];
							System.arraycopy(stuffed, 0, packet, 2, stuffed.length);
							packet[0] = 0x02;
							packet[1] = 0x01;
							packet[(packet.length - 2)] = ESC;
							packet[(packet.length - 1)] = ETX;
							if (help) {
								Log.d(TAG, "Intermidiate data packet :\n"
										+ HexString.bufferToHex(packet));
							}
							flushJunkData();
							writeCommand("FPS Mode", packet, (byte) 0, outputStream,
									inputStream);
							sequence = (byte) (sequence + 1);
							SystemClock.sleep(1500);
							byte[] ack = null;
							ack = readBytes(3, inputStream);
							if (ack[1] != -30) {
								return -1;
							}
						}
					}
				} else {
					if (help) {
						Log.d(TAG, "Only One Packet");
					}
					if (help) {
						Log.e(TAG, ">>>>>>>=============================");
					}
					// A body of 1024 bytes or less is framed like the last packet, but with type
					// byte 0x61.
					int packetLength = j;
					System.arraycopy(findata, 0, dataReg, 3, packetLength);
					byte[] data1 = new byte[packetLength];
					System.arraycopy(findata, 0, data1, 0, packetLength);
					crc = computeCrc(data1);
					packetLength += 3;
					byte[] tempToStuff = new byte[data1.length + 3];
					tempToStuff[0] = sequence;
					System.arraycopy(data1, 0, tempToStuff, 1, data1.length);
					tempToStuff[(tempToStuff.length - 2)] = crc[0];
					tempToStuff[(tempToStuff.length - 1)] = crc[1];
					byte[] stuffed = stuffBytes(tempToStuff);
					findata = new byte[stuffed.length + 4];
					System.arraycopy(stuffed, 0, findata, 2, stuffed.length);
					findata[0] = 0x02;
					findata[1] = 0x61;
					findata[(findata.length - 2)] = ESC;
					findata[(findata.length - 1)] = ETX;
					if (help) {
						Log.d(TAG, "First data packet :\n" + HexString.bufferToHex(findata));
					}
					flushJunkData();
					byte[] response = sendPacketsVerify(new byte[][] { findata }, sequence,
							outputStream, inputStream);
					resbuff = response;
					resbuff = unstuffBytes(resbuff);
					if (help) {
						Log.d(TAG, "responseBuffer is :" + HexString.bufferToHex(resbuff));
					}
				}
				// The reply is parsed from the unstuffed raw frame (STX, status, sequence,
				// payload). A 5 at index 4, or at index 5 when byte 2 is ESC, marks an error
				// reply: 0xFA at index 6 or 7 gives -4, and anything else gives 0.
				if (((resbuff[2] == ESC) && (resbuff[5] == 5))
						|| ((resbuff[2] != ESC) && (resbuff[4] == 5))) {
					if ((resbuff[6] == -6) || (resbuff[7] == -6)) {
						r = -4;
						if (help) {
							Log.e(TAG, "Resbuff FA Timeout happened Verify Match : " + r);
						}
					}
					return r;
				} else if (resbuff[3] == 35) {
					if (resbuff[4] == 3) {
						if ((resbuff[7] == 1) && (resbuff[8] != -1)) {
							r = resbuff[8] + 1;
							if (help) {
								Log.d(TAG, "Resbuff Verify Match : " + r + ", resbuf: "
										+ resbuff[8]);
							}
						} else {
							r = 0;
							if (help) {
								Log.d(TAG, "In else Verify DID NOT Match : " + r);
							}
						}
					}
					if (help) {
						Log.e(TAG, "Result of Verify Match : " + r);
					}
					return r;
				} else {
					return -2;
				}
			}
		} catch (Exception e) {
			if (help) {
				Log.d(TAG, ">>> Exception in Verify Match : " + e);
				e.printStackTrace();
			}
			// Any exception, a missing reply included, returns -2.
			return -2;
		}
		return r;
	}

	/**
	 * Result kind of the last capture as bGetMinutiaeData sees it; INVALID_MODE means there is no
	 * usable result.
	 */
	private enum CaptureMode {
		INVALID_MODE,
		Template_Mode,
		Compresed_Mode,
		Uncompressed_Mode,
		Wsq_Mode
	}

}
