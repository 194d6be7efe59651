/*
 * Captures one magnetic stripe swipe from a peripheral reached through a Setup's streams and keeps
 * up to three decoded tracks for later retrieval. vReadMagCardData first checks the device,
 * licence and mode. It then passes the timeout through receiveData to receiveMagneticStripData,
 * which discards stale input with a short-lived DrainThread, waits on an AvailabilityThread
 * bounded by a Timer, and reads framed tracks that processTrack checks with computeLrc and
 * unscrambles with decodeTrack. Results stay in the track fields and returnCode, which the track
 * getters and iGetReturnCode read later after checking the device again. The threads and timer
 * tasks report to the waiting caller only through volatile flags.
 */
package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * MagCard class supports all the Magnetic Card swipe related operations.
 * <p>
 * MagCard class provides methods to get data from Track 1, 2 and 3 of Magnetic
 * Card. Also it provides support to set time out value for Card Swipe.
 * </p>
 */

public class MagCard {

	// Error codes.
	/**
	 * Specifies the card data is not available in Track 1.
	 */
	public static final int MAG_TRACK1_READERROR = -7;
	/**
	 * Specifies the card data is not available in Track 2.
	 */
	public static final int MAG_TRACK2_READERROR = -8;
	/**
	 * Specifies the card data is not available in Track 3.
	 */
	public static final int MAG_TRACK3_READERROR = -9;
	/**
	 * Time out has happened. The time was set by calling
	 * <code>vReadMagCardData()</code> method.
	 */
	public static final int MAG_TIME_OUT = -6;
	/**
	 * LRC error has been occurred.
	 */
	public static final int MAG_LRC_ERROR = -4;
	/**
	 * No data in the Magnetic card.
	 */
	public static final int MAG_NO_DATA = -5;
	/**
	 * Illegal library is used.
	 */
	public static final int MAG_ILLEGAL_LIBRARY = -50;
	/**
	 * It indicates that the demo version does not allow the operation.
	 */
	public static final int MAG_DEMO_VERSION = -51;
	/**
	 * It indicates the corresponding peripheral availability is inactive.
	 */
	public static final int MAG_INACTIVE_PERIPHERAL = -52;
	/**
	 * It indicates invalid device id passed to the Device List SDK.
	 */
	public static final int MAG_INVALID_DEVICE_ID = -53;
	/**
	 * Operation fail
	 */
	public static final int MAG_FAIL = -1;
	/**
	 * Operation success
	 */
	public static final int MAG_SUCCESS = 0;
	/**
	 * Invalid parameter
	 */
	public static final int MAG_PARAM_ERROR = -3;

	private int retryCount = 0;
	/**
	 * Status of the latest operation. It is written by the read path, the timer tasks and the
	 * getters, and read back by iGetReturnCode; 0 is MAG_SUCCESS.
	 */
	private int returnCode = 0;
	/**
	 * Copied from Setup.help once, when this class is initialised, so later changes to Setup.help
	 * do not switch logging here.
	 */
	private static volatile boolean help = Setup.help;
	private static String TAG = "Prowess SDK 1.1.9MagCard";
	/**
	 * Decoded track text from the last read. The fields are cleared to empty at the start of each
	 * read, and an empty value makes the matching getter report its READERROR code.
	 */
	private String track1Data = "";
	private String track2Data = "";
	private String track3Data = "";
	private String lastMessage = "";

	// Timer
	private Timer timeoutTimer;
	private TimerTask timeoutTask;
	/**
	 * Wait for the first byte of a swipe. The one-hour default (3,600,000 ms) is replaced by the
	 * caller's value in receiveData before any timer is scheduled.
	 */
	private long timeoutMillis = 60 * 60 * 1000;

	/**
	 * timedOut is raised by the timeout task or by a failing AvailabilityThread. dataAvailable is
	 * raised by AvailabilityThread or cancelTimeout. The read loop polls both every 100 ms.
	 */
	private volatile boolean timedOut = false;
	private volatile boolean dataAvailable = false;


	private OutputStream outStream;
	private InputStream inStream;

	Setup gSetup;


	// Drain thread and timer
	private Timer abortTimer;
	private TimerTask abortTask;
	/**
	 * How long, in milliseconds, DrainThread may discard input before the abort task stops it.
	 */
	private long abortDelay = 200;
	/**
	 * Raised by the abort task or by a failing DrainThread; DrainThread exits when it sees it, and
	 * flushJunkData waits on it.
	 */
	private volatile boolean threadStopped = false;
	private DrainThread drainThread;

	/**
	 * cancelTimeout sets it to end this instance's AvailabilityThread polling loop.
	 */
	private volatile boolean breakRequested = false;
	private AvailabilityThread availabilityThread;


	/**
	 * Constructor will get the input and output streams needed to communicate
	 * with the hardware. Throws an exception if the inputs are <code>null</code>
	 * .
	 *
	 * @param setup
	 *            Configuration setup related settings.
	 * @param outSt
	 *            The output stream is used for writing data to the peripheral
	 *            device.
	 * @param inSt
	 *            Provides input stream required for communication.
	 * @throws Exception
	 *             Throws exception when setup, output, and input streams are
	 *             null.
	 */

	public MagCard(Setup setup, OutputStream outSt, InputStream inSt) throws Exception {

		if (setup == null || outSt == null || inSt == null){
			throw new Exception("Null Parameters");
		}

		this.inStream = inSt;
		this.outStream = outSt;
		this.gSetup = setup;

	}


	/**
	 * Adopts the streams Setup currently holds and clears Setup's changed flag, so later calls
	 * keep these streams until Setup flags another change.
	 */
	private void reinitStreams() {
		
		inStream = gSetup.getDeviceInput();
		outStream = gSetup.getDeviceOutput();
		
		gSetup.setMagCardStreamsChanged(false);
		
		if (help) {

			Log.d(TAG, "IO streams MagCard re initialized");

		}
	}



	/**
	 * Synchronized so that concurrent callers do not interleave the reset and verification
	 * exchanges on the shared streams. It returns MAG_SUCCESS or the first failing condition,
	 * checked in order: peripheral disabled, library not loaded, then the licence checks.
	 */
	private synchronized int checkDeviceReady() {

		if (!gSetup.isPrinterMagEnabled()) {

			// Activation problem
			return MAG_INACTIVE_PERIPHERAL;
		}

		if (!gSetup.isLibLoaded()) {

			return MAG_ILLEGAL_LIBRARY;
		}

		// The device is reset on this instance's streams (once per Setup) before any device
		// verification runs.
		gSetup.resetDevice(outStream, inStream);

		Setup.LicenseType status = gSetup.getLicenseType();
		
		// Device-list licences need a verified device; the verification exchange runs only while
		// isDeviceVerified is false.
		if (status == Setup.LicenseType.DEVICE_LIST) {
			if (gSetup.isDeviceVerified()) {
				return MAG_SUCCESS;
			}else {
				if (gSetup.verifyDevice(null, outStream, inStream) == 0x0A) {
					return MAG_SUCCESS;
				}else {
					return MAG_INVALID_DEVICE_ID;
				}
			}
		} else if (status == Setup.LicenseType.FULL_VERSION) {
			return MAG_SUCCESS;			
		} else if (status == Setup.LicenseType.DEMO_MODE) {
			return MAG_SUCCESS;
		} else {
			// Any other licence type, including null, is rejected.
			return MAG_ILLEGAL_LIBRARY;
		}


	}



	/**
	 * MagCard data receive method. Method runs until the card is swiped or
	 * specified time out occurred.
	 *
	 * @param lTimeout Time out to receive the magnetic card data.
	 */

	public void vReadMagCardData(long lTimeout) {

		// Streams are refreshed first, so every later check and the read itself use the current
		// device streams.
		if(gSetup.isStreamsReinitialized() && gSetup.isMagCardStreamsChanged()){

			reinitStreams();

		}

		if (inStream == null || outStream == null) {

			returnCode = MAG_FAIL;
			return;

		}

		// Device readiness is checked before the timeout argument, so an inactive or unlicensed
		// device reports its own code even when lTimeout is invalid.
		int status = checkDeviceReady();

		if (status != MAG_SUCCESS) {

			returnCode = status;
			return;

		}

		// Zero or negative timeouts are refused; the value is in milliseconds because it ends up
		// in Timer.schedule.
		if (lTimeout < 1) {

			returnCode = MAG_PARAM_ERROR;
			return;

		}


		// The device must be in Setup.printerMagCode mode before swipe bytes are read; a failed
		// switch is reported as MAG_INACTIVE_PERIPHERAL.
		if (gSetup.getModeIndex() != Setup.printerMagCode) {
			if (gSetup.changeMode(Setup.printerMagCode, outStream, inStream) != Setup.SUCCESS) {
				returnCode = MAG_INACTIVE_PERIPHERAL;
				return;
			}
		}

		// Blocks the calling thread until a swipe is read, the timeout fires or a stream error
		// occurs.
		receiveData(inStream, lTimeout);

	}

	private void receiveData(InputStream inSt, long lTimeOut) {

		reset();

		track1Data = "";
		track2Data = "";
		track3Data = "";

		// Stored for startTimeout, which schedules the timeout task with it.
		timeoutMillis = lTimeOut;

		// The read's result becomes returnCode, overwriting any status set by timers or helpers
		// during the read.
		returnCode = receiveMagneticStripData(inSt);

	}



	/**
	 * Get the Track 1 data from magnetic card.
	 * <p>
	 * Return Track 1 data from the magnetic card. The return type is string.
	 * </p>
	 *
	 * @return Returns the track 1 data read from the magnetic card.
	 */
	public String sGetTrack1Data() {

		// Returns the track stored by the last vReadMagCardData call without reading the device
		// again, although the checks below can still fail and return null. On success returnCode
		// is left untouched, so it still holds the read's status.
		if(gSetup.isStreamsReinitialized() && gSetup.isMagCardStreamsChanged()){

			reinitStreams();
		}

		// Unlike vReadMagCardData, the getters refuse a setup that is not activated, with
		// MAG_DEMO_VERSION.
		if (!gSetup.isActivated()) {

			returnCode = MAG_DEMO_VERSION;
			return null;

		}

		int status = checkDeviceReady();

		if (status != MAG_SUCCESS) {

			returnCode = status;
			return null;

		}


		if (inStream == null || outStream == null) {

			returnCode = MAG_FAIL;
			return null;

		}


		if (gSetup.getModeIndex() != Setup.printerMagCode) {
			if (gSetup.changeMode(Setup.printerMagCode, outStream, inStream) != Setup.SUCCESS) {
				returnCode = MAG_INACTIVE_PERIPHERAL;
				return null;
			}
		}


		// An empty track, as left by a timeout, a skipped frame or a frame that failed its LRC
		// check, is reported as MAG_TRACK1_READERROR.
		if (track1Data == null || track1Data.length() == 0) {
			returnCode = MAG_TRACK1_READERROR;
			return null;
		}

		return track1Data;

	}



	/**
	 * Get the Track 2 data from Magnetic card.
	 * <p>
	 * Return Track 2 data from the magnetic card. The return type is string.
	 * </p>
	 *
	 * @return Returns the track 2 data which is read from the magnetic card.
	 */
	public String sGetTrack2Data() {

		// Same checks as sGetTrack1Data, applied to the track 2 field.
		if(gSetup.isStreamsReinitialized() && gSetup.isMagCardStreamsChanged()){

			reinitStreams();
		}

		if (!gSetup.isActivated()) {

			returnCode = MAG_DEMO_VERSION;
			return null;

		}

		int status = checkDeviceReady();

		if (status != MAG_SUCCESS) {

			returnCode = status;
			return null;

		}


		if (inStream == null || outStream == null) {

			returnCode = MAG_FAIL;
			return null;

		}



		if (gSetup.getModeIndex() != Setup.printerMagCode) {
			if (gSetup.changeMode(Setup.printerMagCode, outStream, inStream) != Setup.SUCCESS) {
				returnCode = MAG_INACTIVE_PERIPHERAL;
				return null;
			}
		}


		// A missing or empty track 2 gives null and MAG_TRACK2_READERROR.
		if (track2Data == null || track2Data.length() == 0) {
			returnCode = MAG_TRACK2_READERROR;
			return null;
		}

		return track2Data;

	}


	/**
	 * Get the Track 3 data from Magnetic card.
	 * <p>
	 * Return Track 3 data from the Magnetic card. The return type is string.
	 * </p>
	 *
	 * @return Returns the track 3 data which is read from the Magnetic card.
	 */
	public String sGetTrack3Data() {

		// Same checks as sGetTrack1Data, applied to the track 3 field.
		if(gSetup.isStreamsReinitialized() && gSetup.isMagCardStreamsChanged()){

			reinitStreams();
		}

		if (!gSetup.isActivated()) {

			returnCode = MAG_DEMO_VERSION;
			return null;

		}

		int status = checkDeviceReady();

		if (status != MAG_SUCCESS) {

			returnCode = status;
			return null;

		}

		if (inStream == null || outStream == null) {

			returnCode = MAG_FAIL;
			return null;

		}


		if (gSetup.getModeIndex() != Setup.printerMagCode) {
			if (gSetup.changeMode(Setup.printerMagCode, outStream, inStream) != Setup.SUCCESS) {
				returnCode = MAG_INACTIVE_PERIPHERAL;
				return null;
			}
		}



		// A missing or empty track 3 gives null and MAG_TRACK3_READERROR.
		if (track3Data == null || track3Data.length() == 0) {
			returnCode = MAG_TRACK3_READERROR;
			return null;
		}

		return track3Data;

	}



	private void reset() {

	}

	// //////////////////Timer for draining junk data////////////////////////

	private TimerTask createDrainAbortTask() {

		// Runs once on the abort timer, abortDelay after startDrain. It interrupts DrainThread and
		// raises threadStopped. Because SystemClock.sleep ignores interrupts, the flag is what
		// actually ends DrainThread's loop and releases flushJunkData.
		return new TimerTask() {
			@Override
			public void run() {

				drainThread.setUncaughtExceptionHandler(null);

				drainThread.interrupt();

				drainThread = null;

				threadStopped = true;

			}
		};

	}


	/**
	 * Discards whatever the device sends while threadStopped is false. It polls available() every
	 * 20 ms, waits a further 25 ms, then reads and drops the number of bytes it saw.
	 */
	private class DrainThread extends Thread {

		@Override
		public void run() {

			try {

				while (true) {

					int intInputAvailable;

					do {

						// Holds the inStream lock for the available() call, as AvailabilityThread
						// does.
						synchronized (inStream) {

							intInputAvailable = inStream.available();

						}

						SystemClock.sleep(20);

					} while (intInputAvailable == 0 && !threadStopped);

					SystemClock.sleep(25);

					// Checked after the settle delay, so no bytes are consumed once the abort task
					// has fired.
					if (threadStopped) {

						break;

					}

					if (intInputAvailable > 0 && !threadStopped) {

						byte[] dummyInputBytes = new byte[intInputAvailable];

						inStream.read(dummyInputBytes);

					}

					SystemClock.sleep(50);

				}


			} catch (Exception ex) {



				// A stream error ends the drain early and lets flushJunkData stop waiting.
				threadStopped = true;

				ex.printStackTrace();

			}

			super.run();

		}

	}


	/**
	 * Starts DrainThread and schedules its abort abortDelay (200 ms) later, which bounds the
	 * length of one drain.
	 */
	private void startDrain() {

		try {

			drainThread = new DrainThread();

			drainThread.start();
			abortTimer = new Timer();
			abortTask = createDrainAbortTask();
			abortTimer.schedule(abortTask, abortDelay);


		} catch (Exception ex) {


			returnCode = MAG_FAIL;
		}

	}


	/**
	 * Interrupts any remaining DrainThread, cancels the abort timer and marks the drain as
	 * stopped.
	 */
	private void stopDrain() {


		try {
			if (drainThread != null)
				drainThread.interrupt();

			drainThread = null;
			abortTimer.cancel();
			abortTask = null;
			abortTimer = null;
			drainThread = null;
			threadStopped = true;

		} catch (Exception ex) {


			returnCode = MAG_FAIL;

		}

	}




	/**
	 * Empties input left over from earlier traffic before a read. The caller blocks, polling every
	 * 40 ms, until the abort task or an error stops the drain, then sleeps 500 ms more, so a flush
	 * takes roughly 200 + 500 ms.
	 */
	private void flushJunkData() {

		try {

			if (help) {

				Log.e(TAG, "FlushJunkData");

			}


			// Cleared first; if it were still true from the previous flush, the wait loop below
			// would end at once.
			threadStopped = false;
			startDrain();


			do {
				SystemClock.sleep(40);
			} while (!threadStopped);

			stopDrain();
			stopDrain();


			SystemClock.sleep(500);


		} catch (Exception ex) {

			ex.printStackTrace();

		}
	}


	/**
	 * Returns the status of the last Magnetic card operation, after checking
	 * the state of the connected device.
	 *
	 * @return Returns the status of the request made.
	 */

	public int iGetReturnCode() {

		// Checks the device again before returning the stored code. A readiness or mode failure
		// replaces the stored status, so a successful read's 0 is returned only while the device
		// is still ready.
		if(gSetup.isStreamsReinitialized() && gSetup.isMagCardStreamsChanged()){

			reinitStreams();
		}
		int status = checkDeviceReady();

		if (status != MAG_SUCCESS) {

			returnCode = status;
			return status;

		}

		if (gSetup.getModeIndex() != Setup.printerMagCode) {
			if (gSetup.changeMode(Setup.printerMagCode, outStream, inStream) != Setup.SUCCESS) {
				returnCode = MAG_INACTIVE_PERIPHERAL;
				return MAG_INACTIVE_PERIPHERAL;
			}


		}

		return returnCode;

	}

	/////////////////////////////////////////////////Timer Function///////////////////////////////////////

	private TimerTask createTimeoutTask() {

		// Fires timeoutMillis after startTimeout unless cancelled. It drops the reference to
		// AvailabilityThread and raises timedOut with MAG_TIME_OUT, which the polling loop in
		// receiveMagneticStripData notices within 100 ms.
		return new TimerTask() {
			@Override
			public void run() {

				if (help) {

					Log.d(TAG, "Timer Task to interrupt thread.........");
				}

				availabilityThread.setUncaughtExceptionHandler(null);

				availabilityThread.interrupt();

				availabilityThread = null;
				timedOut = true;
				returnCode = MAG_TIME_OUT;

			}
		};

	}


	private void startTimeout() {

		try {

			// Cleared before the thread starts; if left true by the previous cancelTimeout, the
			// new thread would report data at once.
			breakRequested = false;


			if (help) {

				Log.d(TAG, "Start Timer......... blBreak : " + breakRequested);

			}

			availabilityThread = new AvailabilityThread();
			availabilityThread.start();
			timeoutTimer = new Timer();
			timeoutTask = createTimeoutTask();
			timeoutTimer.schedule(timeoutTask, timeoutMillis);
		} catch (Exception ex) {

			// A timeout code that was already recorded survives a failure here.
			if (returnCode != MAG_TIME_OUT) {
				returnCode = MAG_FAIL;
			}
		}

	}

	/**
	 * Ends both the timer and the availability wait. breakRequested lets a still-running
	 * AvailabilityThread leave its loop, and dataAvailable is forced true. The catch keeps an
	 * existing MAG_TIME_OUT rather than replacing it with MAG_FAIL.
	 */
	private void cancelTimeout() {

		try {

			breakRequested = true;


			if (help) {

				Log.d(TAG, "Cancel Timer......... blBreak : " + breakRequested);

			}

			timeoutTimer.cancel();
			timeoutTask = null;
			timeoutTimer = null;

			if (availabilityThread.isAlive()) {
				if (help) {

					Log.e(TAG, "checkDataIsAvailabe.isAlive().........");

				}
				availabilityThread.interrupt();
				if (help) {
					Log.e(TAG, "checkDataIsAvailabe.isAlive() Interrupted.........");

				}

			} else {



				if (help) {

					Log.e(TAG, "checkDataIsAvailabe.isNOTAlive().........");

				}

			}

			availabilityThread = null;
			dataAvailable = true;


		} catch (Exception ex) {

			if (returnCode != MAG_TIME_OUT) {
				returnCode = MAG_FAIL;
			}
		}

	}

	//////////////////////Further methods for Track 1, 2 and 3 extraction//////////////////////////

	private void readAndParseTracks(InputStream inSt) {

		try {

			track1Data = "";
			track2Data = "";
			track3Data = "";

			StringBuffer response;


			response = new StringBuffer();
			int lenRcvd;


			flushJunkData();

			lenRcvd = iReceiveMagneticStripData(response, inSt);



			if (lenRcvd != -1) {

				String strTrackData = parseTrack(response, lenRcvd);

				if (strTrackData == null) {

					returnCode = MAG_TRACK1_READERROR;


				}

				if (strTrackData !=	null) {

					returnCode = MAG_SUCCESS;


				}

				if (!strTrackData.equals("LRC ERROR ")) {

					response = new StringBuffer();
					lenRcvd = iReceiveMagneticStripData(response, inSt);
					strTrackData = parseTrack(response, lenRcvd);

					if (strTrackData == null) {

						returnCode = MAG_TRACK2_READERROR;

					}

					if (!strTrackData.equals("LRC ERROR ")) {

						response = new StringBuffer();
						lenRcvd = iReceiveMagneticStripData(response, inSt);

						if (lenRcvd == -1 || response.length() == 0) {
							returnCode = MAG_TRACK3_READERROR;

						}

						if (parseTrack(response, lenRcvd) == null) {

							returnCode = MAG_TRACK3_READERROR;

						}

					} else {

						returnCode = MAG_LRC_ERROR;

					}

				} else {

					returnCode = MAG_LRC_ERROR;

				}


			} else {

				if (help) {

					Log.d(TAG, ">>> ReturnCode: " + returnCode);

				}

				if (response.charAt(0) == '\u00D2') {

					returnCode = MAG_NO_DATA;

					byte[] junkData = new byte[10];
					SystemClock.sleep(200);
					inSt.read(junkData);
					SystemClock.sleep(200);

					if (help) {

						String strAsciiValue = HexString.bufferToHex(junkData);
						Log.d(TAG, "The leftover junk data is : " + strAsciiValue);

					}

				}

			}

			SystemClock.sleep(1000);

		} catch (Exception ex) {

			if (help) {

				Log.d(TAG , "Exception occoured...." + ex);

			}

			if (returnCode != MAG_TIME_OUT) {

				returnCode = MAG_FAIL;

			}
		}


	}


	private String parseTrack(StringBuffer strBufResponse, int recvdLrc) {

		try {


			int calculatedLrc = computeLrc(new String(strBufResponse));

			if (calculatedLrc != recvdLrc) {

				lastMessage = "LRC ERROR ";

			}

			else {

				if (strBufResponse.charAt(0) == '\u00D0') {
					track1Data = decodeTrack(new String(strBufResponse));

					lastMessage = "Track1Data-----\n" + track1Data + "\n";

					returnCode = MAG_SUCCESS;

				}

				if (strBufResponse.charAt(0) == '\u00D1') {
					track2Data = decodeTrack(new String(strBufResponse));

					lastMessage = "Track2Data-----\n" + track2Data + "\n";

					returnCode = MAG_SUCCESS;

				}

				if (strBufResponse.charAt(0) == '\u00D3') {
					track3Data = decodeTrack(new String(strBufResponse));

					lastMessage = "Track3Data-----\n" + track3Data + "\n";

					returnCode = MAG_SUCCESS;

				}

				if (strBufResponse.charAt(0) == '\u00D2') {
					lastMessage = "Swipe Error-----\n" + strBufResponse;

				}

			}

		} catch (Exception ex) {

			returnCode = MAG_FAIL;
		}

		return lastMessage;
	}



	// Skips the track marker, then rotates each byte right by a key-derived
	// count and inverts it.
	private String decodeTrack(String encodedMagData) {

		// Payload byte i uses key character i % 10, and only its low three bits, so each byte is
		// rotated right by 0 to 7 places within eight bits.
		String key = "IMPRESSIVE";


		int loop , loop1;
		String strDecodedData = "";

		// The output is one character shorter than the input because the marker is dropped;
		// callers decode only after matching a marker, so the input is never empty.
		char chDecode[] = new char[encodedMagData.length() - 1];

		int[] codes = new int[encodedMagData.length()];

		String strParse = encodedMagData.substring(1, encodedMagData.length());

		for (loop = 0; loop < strParse.length(); loop++) {

			codes[loop] = strParse.charAt(loop);

			for (loop1 = 0; loop1 < (key.charAt(loop % 10) & 7); loop1++) {

				if ((codes[loop] & 0x01) > 0) {

					codes[loop] = codes[loop] >> 1;
					codes[loop] = codes[loop] | 0x80;

				}

				else {

					codes[loop] = codes[loop] >> 1;

				}

			}

			codes[loop] = codes[loop] ^ 0xFF;
			chDecode[loop] = (char) codes[loop];

		}

		strDecodedData = new String(chDecode);

		return strDecodedData;
	}




	/**
	 * Fires nextTrackDelay (500 ms) after startNextTrackTimer and only raises nextTrackTimedOut,
	 * which ends the current frame's wait.
	 */
	private TimerTask createNextTrackTask() {

		return new TimerTask() {
			@Override
			public void run() {

				if (help) {

					Log.d(TAG, "...Timer Task to NEXT Track NOT AVAILABLE ...!");
				}
				nextTrackTimedOut = true;

			}
		};

	}


	/**
	 * A new Timer is created for each frame; cancelNextTrackTimer cancels it so its thread does
	 * not outlive the wait.
	 */
	private void startNextTrackTimer() {

		try {


			if (help) {

				Log.d(TAG, "...Start Further Timer for NEXT TRACK.........");

			}

			nextTrackTimer = new Timer();
			nextTrackTask = createNextTrackTask();
			nextTrackTimer.schedule(nextTrackTask, nextTrackDelay);
		} catch (Exception ex) {


			returnCode = MAG_FAIL;
		}

	}



	/**
	 * Also clears nextTrackTimedOut, so the next frame's wait starts fresh.
	 */
	private void cancelNextTrackTimer() {

		try {

			if (help) {

				Log.d(TAG, "...Cancel Further Timer for NEXT TRACK.........");

			}

			nextTrackTimer.cancel();
			nextTrackTask = null;
			nextTrackTimer = null;
			nextTrackTimedOut = false;

		} catch (Exception ex) {


			returnCode = MAG_FAIL;
		}

	}




	/**
	 * Checks a frame's LRC, then decodes it into the track field chosen by its first character
	 * (0xD0 track 1, 0xD1 track 2, 0xD3 track 3) and sets returnCode; a 0xD2 frame is recorded as
	 * MAG_NO_DATA. A mismatch sets MAG_LRC_ERROR and returns an empty string without touching the
	 * track fields. receiveMagneticStripData reads only returnCode.
	 */
	private String processTrack(StringBuffer strBufResponse, int recvdLrc,int trackInputCnt) {

		if (help) {

			Log.e(TAG, "vProcessNewData Track input cnt " + trackInputCnt);

		}

		try {



			// A received LRC of -1, meaning no terminator was seen, can never match, because the
			// computed value is never negative.
			int calculatedLrc = computeLrc(new String(strBufResponse));

			if (calculatedLrc != recvdLrc) {

				lastMessage = "LRC ERROR ";

				Log.e(TAG, " Processing Track " + trackInputCnt + " : LRC ERROR OCCOURED ");

				returnCode = MAG_LRC_ERROR;
				return "";

			}

			else {

				if (strBufResponse.charAt(0) == '\u00D0') {
					track1Data = decodeTrack(new String(strBufResponse));

					lastMessage = "Track1Data----- " + track1Data + "\n";

					if (help) {

						Log.d(TAG, "Track1Data----- decoded");

					}

					returnCode = MAG_SUCCESS;

				}

				if (strBufResponse.charAt(0) == '\u00D1') {
					track2Data = decodeTrack(new String(strBufResponse));

					lastMessage = "Track2Data----- " + track2Data + "\n";

					if (help) {

						Log.d(TAG, "Track2Data----- decoded");

					}

					returnCode = MAG_SUCCESS;

				}

				if (strBufResponse.charAt(0) == '\u00D3') {
					track3Data = decodeTrack(new String(strBufResponse));

					lastMessage = "Track3Data----- " + track3Data + "\n";

					if (help) {

						Log.d(TAG, "Track3Data----- decoded");

					}

					returnCode = MAG_SUCCESS;

				}

				if (strBufResponse.charAt(0) == '\u00D2') {
					lastMessage = "Swipe Error----- " + strBufResponse;

					returnCode = MAG_NO_DATA;

					if (help) {

						Log.d(TAG, "" + lastMessage);

					}

				}

			}

		} catch (Exception ex) {

			if (help) {

				Log.e(TAG, "Exception Occoured ...! ");

			}

			returnCode = MAG_FAIL;
		}

		return lastMessage;

	}


	/**
	 * Clears all tracks and flushes stale input. It then waits up to timeoutMillis for the first
	 * byte and reads up to three frames, giving each further frame 500 ms. Returns 0,
	 * MAG_TIME_OUT, MAG_NO_DATA, MAG_LRC_ERROR (when a frame failed its check) or MAG_FAIL.
	 */
	private int receiveMagneticStripData(InputStream inSt) {

		boolean blTrackFound = false;

		track1Data = "";
		track2Data = "";
		track3Data = "";

		flushJunkData();
		// Both flags are cleared before the wait starts; a value left over from the previous read
		// would end the wait at once.
		timedOut = false;

		dataAvailable = false;
		if (help) {

			Log.e(TAG,"iReceiveMagneticStripData ");

		}

		nextTrackTimedOut = false;

		if (inSt == null) {

			returnCode = MAG_FAIL;
			return -1;

		}

		int lrc = -1;
		boolean lrcError = false;

		try {


			// Bytes that arrived after the drain are discarded in one read, so the first byte
			// waited for belongs to this swipe.
			if (inSt.available() > 0) {

				byte[] junkBytes = new byte[inSt.available()];

				int bytesRead = inSt.read(junkBytes);

				if (help) {

					Log.e(TAG, "Removing Initial Junk : " + bytesRead + " : " + HexString.bufferToHex(junkBytes));

				}


			}

			outStream.flush();
			SystemClock.sleep(50);
			// From here the method only polls flags: AvailabilityThread raises dataAvailable when
			// bytes arrive, and the timer task raises timedOut after timeoutMillis.
			startTimeout();


			while (true) {

				if (help) {

					Log.d(TAG,"I am wating for input - Rcv : " + timedOut + ", Avi : " + dataAvailable);

				}


				// timedOut is tested before dataAvailable, so a timeout wins if both are raised in
				// the same interval.
				if (timedOut) {

					returnCode = MAG_TIME_OUT;

					if (help) {
						Log.e(TAG, "Time out Happened..1..");
					}
					cancelTimeout();

					return MAG_TIME_OUT;

				}


				SystemClock.sleep(100);

				if (dataAvailable){

					break;

				}

			}

			if (help) {

				Log.e(TAG , "Timer canceling");

			}

			// The timer is cancelled as soon as data shows up. timedOut is tested again because
			// the timer may have fired between the last poll and the cancel.
			cancelTimeout();

			if (timedOut) {

				returnCode = MAG_TIME_OUT;

				if (help) {

					Log.e(TAG, "Time out Happened..2..");

				}

				cancelTimeout();

				return MAG_TIME_OUT;

			}



			// Up to three frames follow, and each frame's marker byte, not the loop count, decides
			// which track field it fills. Each frame gets its own 500 ms window. A frame that
			// never starts is skipped, and a missing third frame ends the read with the result so
			// far.
			for (int inputTrackCount = 1; inputTrackCount <= 3; inputTrackCount++) {

				StringBuffer strBufResponse = new StringBuffer();

				nextTrackTimedOut = false;

				blTrackFound = false;

				int availableInput = 0;

				boolean blCancelTimer = false;


				startNextTrackTimer();

				while (true) {

					availableInput = inSt.available();

					if (help) {

						Log.e(TAG , "I am wating for Track <" + inputTrackCount + "> data");

					}

					// An expired window wins over bytes that arrived in the same poll; those bytes
					// are left for the next frame's wait, if one remains.
					if (nextTrackTimedOut) {

						if (help) {

							Log.d(TAG, "...Track <" + inputTrackCount + "> data NOT AVAILABLE");
						}

						blCancelTimer = true;

						cancelNextTrackTimer();


						if (inputTrackCount == 3) {

							break;
						}

						blTrackFound = false;
						break;

					}

					SystemClock.sleep(50);

					if (availableInput > 0) {

						blTrackFound = true;
						blCancelTimer = true;

						break;
					}

				}

				if (blCancelTimer) {

					cancelNextTrackTimer();
				}

				if (!blTrackFound) {

					if (inputTrackCount == 3) {

						if (help) {

							Log.e(TAG, "Break flag occoured");

						}

						// Returns 0 (MAG_SUCCESS) or MAG_LRC_ERROR, according to the frames
						// already processed.
						return lrcError ? MAG_LRC_ERROR : 0;

					}

					continue;
				}

				// Read out any stale data up to the start marker
				while (true) {


					// read() returns 0 to 255, or -1 at the end of the stream, which ends the read
					// with MAG_FAIL. The cast to byte is needed so that the start marker compares
					// equal to -118.
					int input1 = inSt.read();

					if ((byte) input1 == -118) {
						break;
					}

					if (input1 < 0) {
						throw new EOFException();
					}


				}

				timedOut = true;


				boolean blResponse = false;

				// The byte after the start marker selects the frame type: 208, 209 and 211 carry
				// track data, and 210 ends the whole read with MAG_NO_DATA.
				int input = inSt.read();

				strBufResponse.append((char) input);

				if ((input == 208) || (input == 209) || (input == 211)
						|| (input == 210)) {

					if (input == 210) {

						return MAG_NO_DATA;
					}

					// Payload bytes are collected up to the terminator 4, which is not stored; the
					// byte after it is the frame's LRC. End of stream raises EOFException, which
					// the catch turns into MAG_FAIL.
					while (true) {
						input = inSt.read();

						if (input < 0) {
							throw new EOFException();
						} else if (input != 4) {
							blResponse = false;
							strBufResponse.append((char) input);
						} else {
							blResponse = true;
							break;
						}
					}

					if (blResponse) {
						lrc = inSt.read();

					}
				}

				if (help) {

					Log.d(TAG, ">>> Response: " + strBufResponse);

				}


				// processTrack leaves its verdict in returnCode. An LRC failure in any frame is
				// remembered in lrcError, while later frames are still read and decoded.
				processTrack(strBufResponse, lrc, inputTrackCount);//track1Data, track2Data and track3Data
				lrcError |= (returnCode == MAG_LRC_ERROR);

				if (inputTrackCount == 3) {
					break;
				}



			}

			// Reached after the third frame; 0 equals MAG_SUCCESS.
			return lrcError ? MAG_LRC_ERROR : 0;

		} catch (Exception ex) {


			if (help) {

				Log.d(TAG, "Exc in receive: exc" + ex);

			}



			// Stream errors, including the EOFException thrown above, end the read with MAG_FAIL.
			return MAG_FAIL;
		}


	}


	private int iReceiveMagneticStripData(StringBuffer strBufResponse, InputStream inSt) {


		timedOut = false;

		dataAvailable = false;
		if (help) {

			Log.e(TAG,"receiveMagneticStripData");

		}
		int lrc = -1;

		byte b;

		if (inSt == null) {

			throw new RuntimeException( "Device is not connected...");

		}

		try {

			outStream.flush();
			SystemClock.sleep(50);
			startTimeout();


			while (true) {

				if (help) {

					Log.d(TAG,"I am wating for input - Rcv : " + timedOut + ", Avi : " + dataAvailable);

				}


				if (timedOut) {


					returnCode = MAG_TIME_OUT;

					if (help) {
						Log.e(TAG, "Time out Happened..1..");
					}
					cancelTimeout();

					return -1;

				}


				SystemClock.sleep(200);

				if (dataAvailable){

					break;

				}

			}

			if (help) {

				Log.e(TAG , "Timer canceling");

			}

			cancelTimeout();

			if (timedOut) {

				returnCode = MAG_TIME_OUT;

				if (help) {

					Log.e(TAG, "Time out Happened..2..");

				}

				cancelTimeout();

				return -1;

			}

			if (help) {

				Log.e(TAG , "Timer cancelled");

			}

			// Skip bytes up to the start marker
			while (true) {

				if (help) {

					Log.e(TAG, ">>>>BLOCK..........?");

				}

				int next = inSt.read();

				if (next < 0) {
					throw new EOFException();
				}

				b = (byte) next;

				if (help) {

					Log.e(TAG, ">>>>Really.....?");

				}

				if (b == -118) {
					break;
				}
			}


			timedOut = true;

			boolean blResponse = false;

			int input = inSt.read();

			strBufResponse.append((char) input);

			if ((input == 208) || (input == 209) || (input == 211)) {

				while (true) {
					input = inSt.read();

					if (input < 0) {
						throw new EOFException();
					} else if (input != 4) {
						blResponse = false;
						strBufResponse.append((char) input);
					} else {
						blResponse = true;
						break;
					}
				}

				if (blResponse) {
					lrc = inSt.read();

				}

			}

			if(help)
				Log.d("Response:", "resp" + strBufResponse);

		} catch (Exception ex) {

			if(help)
				Log.d("Exc in receive:", "exc" + ex);
		}

		return lrc;

	}





	/**
	 * XORs every character of the frame, marker included, then XORs in the terminator 4, for
	 * comparison with the byte read after the terminator. Example: a frame of 0xD0, 0x31 gives
	 * 0xD0 ^ 0x31 = 0xE1, then 0xE1 ^ 4 = 0xE5. An empty string yields 4.
	 */
	private int computeLrc(String encodedStripData) {

		int lrc = 0;

		for (int counter = 0; counter < encodedStripData.length(); counter++)

			lrc = lrc ^ encodedStripData.charAt(counter);

		lrc = lrc ^ 4;

		return lrc;

	}






	/**
	 * Polls inStream every 50 ms, holding its lock for each available() call, until bytes arrive
	 * or cancelTimeout raises breakRequested. Either way it then raises dataAvailable, which
	 * releases the wait loop in receiveMagneticStripData.
	 */
	class AvailabilityThread extends Thread {

		@Override
		public void run() {

			try{

				if (help) {

					Log.e(TAG, "Checking the availability.......!");

				}

				int intInputAvailable = 0;

				while (true) {


					synchronized(inStream) {

						intInputAvailable = inStream.available();

					}


					SystemClock.sleep(50);

					if (intInputAvailable > 0) {
						break;
					}

					if (breakRequested) {

						break;

					}

				}

				if (breakRequested) {
					//forcefully break
					if (help) {

						Log.d(TAG, "Closing..due..to..blBreak : " + breakRequested);

					}

				}
				dataAvailable = true;

				if (help) {

					Log.d(TAG, "Something is Available.......: " + intInputAvailable);

				}


			} catch (Exception ex) {

				if (help) {

					Log.e(TAG, "AvailabilityThread SUCCESSFULLY INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");

				}


				// A failure while polling is reported as a timeout. Both flags are raised, and
				// because the read loop tests timedOut first, it returns MAG_TIME_OUT.
				dataAvailable = true;
				timedOut = true;


				returnCode = MAG_TIME_OUT;

				ex.printStackTrace();

			}
			super.run();

		}

	}

	/**
	 * Window, in milliseconds, given to each frame once the first byte has arrived.
	 */
	private long nextTrackDelay = 500;
	/**
	 * Raised by the next-track task; cleared before each frame's wait and by cancelNextTrackTimer.
	 */
	private volatile boolean nextTrackTimedOut = false;

	private Timer nextTrackTimer;
	private TimerTask nextTrackTask;

}
