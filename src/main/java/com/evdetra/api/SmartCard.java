package com.evdetra.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives a primary and a secondary smart card reader over one pair of device streams. Each command
 * is wrapped in a frame of PCB, N(S), length, payload and XOR checksum, and is sent with a 10 s
 * timeout after stale input has been drained. The public calls share one gate: licence and device
 * checks, reader checks, reader activation, then the exchange. help is copied from Setup.help
 * once, when the class is initialised, so later changes to Setup.help are not seen here. Only
 * validateSetup is synchronized.
 */
public class SmartCard {
    /**
     * Variable for class Help, used to decide to debug. 
     */
    private static volatile boolean help = Setup.help;
    
    /**
     * Primary sequence number. Equivalent to N(S) value.
     */
    private byte primarySeq = 0;
    
    /**
     * Primary PCB. Depends on three factors, they are information, acknowledgement, super type frame.
     */
    private byte primaryPcb = 66;

    /**
     * Secondary PCB. Depends on three factors, they are information, acknowledgement, super type frame.
     */
    private byte secondaryPcb = 66;

    /**
     * Secondary sequence number. Equivalent to N(S) value.
     */
    private byte secondarySeq = 0;
    
    String name;
    
    /** 
     * Timer for Class to check for Card Timeout.
     */
    private Timer timeoutTimer;
    
    /**
     * Timertask for Class to check for Card Timeout.
     */
    private TimerTask timeoutTask;
    
    /**
     * Card timeout value of 5000ms.
     */
    private long cardTimeoutMs = 5000;
    
    /**
     * Variable holds value for last error happened.
     */
    private int lastError = 0;
    
    /**
     * Variable to state that it is TimeOut.
     */
    private volatile boolean timedOut = false;
    
    /**
     * Variable to state in which smart card reader currently operating on.
     */
    private boolean primaryMode = true;
    
    /**
     * Variable to state in which secondary smart card reader currently operating on.
     */
    private boolean secondaryMode = false;
    /**
     * Holds TAG for smart card class to be used at logcat.
     */
    private static final String TAG = "Prowess SDK 1.1.9"
            + "Smartcard";
    /**
     * Holds TAG for smart card class if user entered wrong parameters, to be used at logcat.
     */
    private static final String PARAM_ERROR_TAG = "SMARTCARD_PARAM_ERROR";
    
    
    /** 
     * Constant, used in functions to state that it is a Success.
     */
    public static final int SC_SUCCESS = 0;
    
    /**
     * Constant, used in functions to state that It is not in Smart card mode.
     */
    public static final int NOT_IN_SMARTCARD_MODE = -5;
    
    /**
     * Constant, used in functions to state that It is a Parameter Error.
     */
    public static final int PARAM_ERROR = -2;
    
    /**
     * Constant, used in functions to state that It is a Read Time out.
     */
    public static final int READ_TIME_OUT = -1;
    
    /**
     * Constant, used in functions to state that It is a Failure.
     */
    public static final int SC_FAILURE = -3;


    /**
     * Constant, used in functions to state that It is a ILLEGAL LIBRARY.
     */    
    public static final int SC_ILLEGAL_LIBRARY = -50;
    
    /**
     * Constant, used in functions to state that is is a Demo version.
     */
    public static final int SC_DEMO_VERSION = -51;
    
    /**
     * Constant, used in functions to state that It is a In active Peripheral.
     */
    public static final int SC_INACTIVE_PERIPHERAL = -52;
    
    /**
     * Constant, used in functions to state that It is a Invalid Device Id.
     */
    public static final int SC_INVALID_DEVICE_ID = -53;
    
    /**
     * Constant, stated that Smart card Interface mode is ISO.
     */
    public static final int SC_ISO_MODE = 21;        //0x15
    
    /**
     * Constant, stated that Smart card Interface mode is EMV.
     */
    public static final int SC_EMV_MODE = 22;        //0x16
    
    /**
     * Constant, stated that Smart card  is not powered.
     */
    public static final int SC_INSERTED_BUT_NOT_POWERED = -11;     //0xF5
    
    /**
     * Constant, stated that Smart card  is  powered.
     */
    public static final int SC_INSERTED_AND_POWERED = -12;         //0xF4

    /**
     * Constant, stated that this Lc Length amount of bytes Execeeded.
     */
    public static final int SC_Lc_Length_EXCEEDED = -13;         //0xF3
    
    /**
     * Constant, file to be created is a Master file.
     */
    public static final int SC_MASTER_FILE = 1;
  
    /**
     * Constant, file to be created is a Current file.
     */
    public static final int SC_CURRENT_FILE = 1;

    /**
     * Constant, file to be created is a Dedicated File name.
     */
    public static final int SC_DEDICATED_FILE_NAME = 2;

    /**
     * Constant, file to be created is a Dedicated file id.
     */    
    public static final int SC_DEDICATED_FILE_ID = 3;

    /**
     * Constant, file to be created is a Elementary File id.
     */    
    public static final int SC_ELEMENTARY_FILE_ID = 4;
 
    /**
     * Constant that has Select APDU INS code.
     */    
    private static final byte INS_SELECT = (byte)0xA4;
    
    /**
     * Constant that has Create APDU INS code.
     */    
    private static final byte INS_CREATE = (byte)0xE0;
    
    /**
     * Constant that has Delete APDU INS code.
     */    
    private static final byte INS_DELETE = (byte)0xE4;
    
    /**
     * Constant that has Activate APDU INS code.
     */    
    private static final byte INS_ACTIVATE = (byte)0x44;
    
    /**
     * Constant that has Deactivate APDU INS code.
     */    
    private static final byte INS_DEACTIVATE = (byte)0x04;
    
    /**
     * Constant that has Read binary APDU INS code.
     */        
    private static final byte INS_READ_BINARY = (byte)0xB0;

    /**
     * Constant that has Write binary APDU INS code.
     */            
    private static final byte INS_WRITE_BINARY = (byte)0xD0;
   
    /**
     * Constant that has Update binary APDU INS code.
     */    
    private static final byte INS_UPDATE_BINARY = (byte)0xD6;
    
    /**
     * Constant that has Erase binary APDU INS code.
     */    
    private static final byte INS_ERASE_BINARY = (byte)0x0E;
    
    /**
     * Constant that has Read record APDU INS code.
     */        
    private static final byte INS_READ_RECORD = (byte)0xB2;

   /**
     * Constant that has Write record APDU INS code.
    */            
    private static final byte INS_WRITE_RECORD = (byte)0xD2;  

    /**
     * Constant that has Update record APDU INS code.
     */    
    private static final byte INS_UPDATE_RECORD = (byte)0xDC;
 
    /**
     * Constant that has append record APDU INS code.
     */    
    private static final byte INS_APPEND_RECORD = (byte)0xE2;
    
    /**
     * Variable holds the object for output stream to be used in class and derived classes.
     */
    private OutputStream outStream;
    
    /** 
     * Variable holds the object for input stream to be used in class and derived classes.
     */
    private InputStream inStream;

    /**
     * Error descriptions.
     */
    private static final String[] errorNames = { "SUCCESSFUL_COMMAND", "UNKNOWN_DRIVER",
            "IMPOSSIBLE_OP_DRIVER", "INCORRECT_ARGUMENTS", "UNKNOWN_READER_COMMAND",
            "RESP_BUFFER_OVERFLOW", "WRONG_RES_UPON_RESET", "MSG_LENGTH_EXCEEDS",
            "BYTE_READING_ERROR", "CARD_POWERED_DOWN", "CMD_INCORRECT_PARAM", "INCORRECT_TCK_BYTE",
            "CARD_RESET_ERROR", "PROTOCOL_ERROR", "CARD_MALFUNCTION", "PARITY_ERROR",
            "CARD_ABORTED", "READER_ABORTED", "RESYNCH_SUCCESS", "PROTOCOL_PARAM_ERROR",
            "ALREADY_CARD_POWERED_DOWN", "PCLINK_CMD_NOT_SUPPORTED", "INVALID_PROCEDUREBYTE",
            "MORE_DATA_SENT_OR_RECV", "CARD_RESPONSE_ERROR", "CARD_REMOVED",
            "CARD_CONSUMING_MORE_POWER", "ERR_BAD_ARGUMENT" };

    /**
     * Error table. 
     */
    private static final byte[] errorTable = { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x10, 0x12, 0x13,
            0x15, 0x1B, 0x1D, (byte) 0xA0, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4,
            (byte) 0xA5, (byte) 0xA6, (byte) 0xA7, (byte) 0xA8, (byte) 0xB0, (byte) 0xE4,
            (byte) 0xE5, (byte) 0xE7, (byte) 0xF7, (byte) 0xF8, (byte) 0xFB };

    /**
     * Constant that has UNKNOWN_DRIVER.
     */
    public static final int UNKNOWN_DRIVER = -2001;
    
    /**
     * Constant that has IMPOSSIBLE_OP_DRIVER.
     */
    public static final int IMPOSSIBLE_OP_DRIVER = -2002;

    /**
     * Constant that has INCORRECT_ARGUMENTS.
     */    
    public static final int INCORRECT_ARGUMENTS = -2003;
    
    /**
     * Constant that has UNKNOWN_READER_CMD.
     */    
    public static final int UNKNOWN_READER_CMD = -2004;
    
    /**
     * Constant that has RESP_BUFFER_OVERFLOW.
     */    
    public static final int RESP_BUFFER_OVERFLOW = -2005;
    
    /**
     * Constant that has WRONG_RES_UPON_RESET.
     */    
    public static final int WRONG_RES_UPON_RESET = -2006;
    
    /**
     * Constant that has MSG_LEN_EXCEEDS.
     */    
    public static final int MSG_LEN_EXCEEDS = -2007;
    
    /**
     * Constant that has BYTE_READING_ERR.
     */    
    public static final int BYTE_READING_ERR = -2008;

    /**
     * Constant that has CARD_POWERED_DOWN.
     */    
    public static final int CARD_POWERED_DOWN = -2009;
    
    /**
     * Constant that has CMD_INCORRECT_PARAM.
     */    
    public static final int CMD_INCORRECT_PARAM = -2010;
    
    /**
     * Constant that has INCORRECT_TCK_BYTE.
     */    
    public static final int INCORRECT_TCK_BYTE = -2011;
    
    /**
     * Constant that has CARD_RESET_ERROR.
     */    
    public static final int CARD_RESET_ERROR = -2012;

    /**
     * Constant that has PROTOCOL_ERROR.
     */    
    public static final int PROTOCOL_ERROR = -2013;
    
    /**
     * Constant that has CARD_MALFUNCTION.
     */    
    public static final int CARD_MALFUNCTION = -2014;
    
    /**
     * Constant that has PARITY_ERROR.
     */    
    public static final int PARITY_ERROR = -2015;
    
    /**
     * Constant that has CARD_ABORTED.
     */    
    public static final int CARD_ABORTED = -2016;
    
    /**
     * Constant that has READER_ABORTED.
     */    
    public static final int READER_ABORTED = -2017;
    
    /**
     * Constant that has RESYNCH_SUCCESS.
     */    
    public static final int RESYNCH_SUCCESS = -2018;
    
    /**
     * Constant that has PROTOCOL_PARAM_ERR.
     */    
    public static final int PROTOCOL_PARAM_ERR = -2019;
    
    /**
     * Constant that has ALREADY_CARD_POWERED_DOWN.
     */    
    public static final int ALREADY_CARD_POWERED_DOWN = -2020;
    
    /**
     * Constant that has PCLINK_CMD_NOT_SUPPORTED.
     */    
    public static final int PCLINK_CMD_NOT_SUPPORTED = -2021;
    
    /**
     * Constant that has INVALID_PROCEDUREBYTE.
     */    
    public static final int INVALID_PROCEDUREBYTE = -2022;
    
   /**
     * Constant that has MORE_DATA_SENT_OR_RECV.
     */    
    public static final int MORE_DATA_SENT_OR_RECV = -2023;
    
    /**
     * Constant that has CARD_RESP_ERROR.
     */    
    public static final int CARD_RESP_ERROR = -2024;
    
    /**
     * Constant that has CARD_REMOVED.
     */
    public static final int CARD_REMOVED = -2025;
    
    /**
     * Constant that has CARD_CONSUMING_MORE_POWER.
     */
    public static final int CARD_CONSUMING_MORE_POWER = -2026;

    /**
     * Constant that has SC_NOT_INSERTED.
     */
    public static final int SC_NOT_INSERTED = -2027;    

    /**
     * Constant that has SC_PrimarySCReader.
     */    
    public static final int SC_PrimarySCReader = -32;
    
    /**
     * Constant that has SC_SecondarySCReader.
     */    
    public static final int SC_SecondarySCReader = -33;
    
    /**
     * Set while the selected reader still has to be activated.
     */
    private boolean needsActivation = false;
    
    /**
     * Object for Setup class
     */
    private Setup setup;
    
    /**
     * Timer for FLush
     */
    private Timer flushTimer;
    
    /**
     * Timer task to FlushTask
     */
    private TimerTask flushTask;
    
    /** Flush Timer
    */
    private long flushDelayMs = 300;
    
    /**
     * Variable to StatusOf Flush.
     */
    private volatile boolean flushDone = false;
    
    /**
     * Object to Junk flushe
     */
    private JunkFlushThread flushThread;

    /**
     * Constructor for class SmartCard. Helps in assigning the parameters.
     * 
     * @param setup
     *            Setup Class object.
     * @param outSt
     *            Output Stream Object.
     * @param inSt
     *            Input Stream Object.
     * @throws Exception
     *             When input stream, output stream, setup are null throws the exception.
     */
    public SmartCard(Setup setup, OutputStream outSt, InputStream inSt) throws Exception {
        // All three arguments are required. The primary reader is the default and needsActivation
        // is set, so the first card command runs activateReader.
        if ((setup != null) && (outSt != null) && (inSt != null)) {
            this.inStream = inSt;
            this.outStream = outSt;
            this.setup = setup;
            this.primaryMode = true;
            this.needsActivation = true; 
            this.secondaryMode = false;
        } else {
            throw new Exception("Null Parameters");
        }

    }
    
    /**
     * Takes the input and output streams again from the setup.
     */
    private void reinitStreams() {
        // Takes both streams again from Setup and clears smartcardStreamsChanged, so the swap happens once
        // each time that flag is raised.
        this.inStream = setup.getDeviceInput();
        this.outStream = setup.getDeviceOutput();
        setup.setSmartcardStreamsChanged(false);
        if(help)
        {
            Log.d(TAG, "IO streams SmartCard re initialized");
        }
    }

    /** 
     * Resets the Primary PCB and its sequence.
     * Seq starts with 0.
     */
    void resetPrimaryPcb() {
        this.primaryPcb = (byte) 0x42;
        this.primarySeq = 0;
    }

    /**
     * Resets the Secondary PCB and its sequence.
     * Seq starts with 0.
     */
    void resetSecondaryPcb() {
        this.secondaryPcb = (byte) 0x42;
        this.secondarySeq = 0;
    }

    /**
     *  Update ReaderState.
     */
    private void updateReaderState() {

        // Each time a frame is built, the reader choice is taken from Setup and overrides
        // primaryMode and secondaryMode set by iSelectSCReader. With neither reader selected both
        // become false, and the caller refuses the command with NOT_IN_SMARTCARD_MODE or
        // PARAM_ERROR.
        if (this.setup.isPrimarySmartcardSelected()) {
            this.primaryMode = true;
            this.secondaryMode = false;

            // A pending flag restarts only that reader's PCB and N(S), and is cleared so the reset
            // happens once.
            if (this.setup.isPrimaryPcbReset()) {
                this.resetPrimaryPcb();
                this.setup.setPrimaryPcbReset(false);
            }
        } else if (this.setup.isSecondarySmartcardSelected()) {
            this.primaryMode = false;
            this.secondaryMode = true;
            
            if (this.setup.isSecondaryPcbReset()) {
                this.resetSecondaryPcb();
                this.setup.setSecondaryPcbReset(false);
            }    
        
        } else {
            this.primaryMode = false;
            this.secondaryMode = false;
        }
        
        // smartcardPcbReset resets both readers. smartcardPcbToggle is honoured only together with it and then
        // flips both N(S) to 0x40. The reset must come first, otherwise the flip would act on the
        // old sequence. Both flags are cleared so they apply once.
        if (this.setup.isSmartcardPcbReset()) {
            this.resetPcbs();
            if(help)
            Log.d(TAG, "The PCBs are Reset....!");
            
            if (this.setup.isSmartcardPcbToggle()) {
                togglePrimarySeq();
                toggleSecondarySeq();
                this.setup.setSmartcardPcbToggle(false);
                if(help)
                Log.d(TAG, "The PCBs are Toggled....!");
            }
            this.setup.setSmartcardPcbReset(false);
        }
        
        
    }

    /**
     * Activate the earlier selected mode
     * @return operation status or -52
     */
    private int activateReader() {
        // Mode 3 activates the primary reader and 4 the secondary; these are the numbers the
        // public methods compare getModeIndex() with. With neither flag set, nothing is sent.
        int mode = 0;
        if (primaryMode) {
            mode = Setup.primarySmartcardCode;
        } else if (secondaryMode) {
            mode = Setup.secondarySmartcardCode;
        } else {
            return SC_INACTIVE_PERIPHERAL;
        }
        int status = this.setup.changeMode(mode, this.outStream, this.inStream);
        // changeMode reports success as 10. needsActivation is cleared only then, so a failed
        // activation is tried again on the next command.
        if (status == Setup.SUCCESS) {
            this.needsActivation = false;
            return SC_SUCCESS;
        } else {
            return SC_FAILURE;
        }

    }

    /**
     * Validate Setup and its functions.
     * @return setup feature status
     */
    private synchronized int validateSetup() {

        // Runs before every exchange: the library check, a device reset, then the licence check.
        // DEMO_MODE passes here; the file and APDU calls are blocked separately by isActivated().
        if (!this.setup.isLibLoaded()) {
            return SC_ILLEGAL_LIBRARY;
        }
        // resetDevice runs on every check, before the licence type is read, even when the check
        // then fails.
        this.setup.resetDevice(this.outStream, this.inStream);
        if (this.setup.getLicenseType() == Setup.LicenseType.DEVICE_LIST) {
            // With a device-list licence, verifyDevice is tried only while isDeviceVerified() is
            // false, and 10 means verified.
            if (this.setup.isDeviceVerified()) {
                return SC_SUCCESS;
            } else {
                if (this.setup.verifyDevice(null, this.outStream, this.inStream) == 10) {
                    return SC_SUCCESS;
                } else {
                    return SC_INVALID_DEVICE_ID;
                }
            }
        } else if (this.setup.getLicenseType() == Setup.LicenseType.FULL_VERSION) {
            return SC_SUCCESS;
        } else if (this.setup.getLicenseType() == Setup.LicenseType.DEMO_MODE) {
            return SC_SUCCESS;

        } else {
            return SC_ILLEGAL_LIBRARY;
        }
    }

    /**
     * Function Selects the Smart card Reader to Communicate.
     * 
     * @param iReaderType Type of Smartcard reader, SC_PrimarySCReader (-32) or SC_SecondarySCReader (-33).
     * 
     * @return Returns Function status.
     * return  <b><code>SC_SUCCESS (0)</code></b> if function is Success. <br>
     *         <b><code>PARAM_ERROR (-2)</code></b>  if incorrect parameter is given.<br>
     *         <b><code>SC_INACTIVE_PERIPHERAL (-52)</code></b> if the selected Smart Card Reader is not supported.<br>

     */

    public int iSelectSCReader(int iReaderType) {

        // This only records the choice and marks the reader for activation; no card command is
        // sent. The stream swap and setup check still run first, so a licence failure returns its
        // own code instead of PARAM_ERROR.
        if (this.setup.isStreamsReinitialized() && this.setup.isSmartcardStreamsChanged()) {
            reinitStreams();
        }
        int result = validateSetup();
        if (result != 0) {
            return result;
        }

        // Only -32 (primary) and -33 (secondary) are accepted; any other value is PARAM_ERROR.
        switch (iReaderType) {

            case SC_SecondarySCReader:
                if (this.setup.isSecondarySmartcardEnabled()) {
                    this.primaryMode = false;
                    this.secondaryMode = true;
                    this.needsActivation = true;
                    return SC_SUCCESS;
                } else {
                    return SC_INACTIVE_PERIPHERAL;
                }
            case SC_PrimarySCReader:
                if (this.setup.isPrimarySmartcardEnabled()) {
                    this.primaryMode = true;
                    this.secondaryMode = false;
                    this.needsActivation = true;
                    return SC_SUCCESS;
                } else {
                    return SC_INACTIVE_PERIPHERAL;
                }

            default:
                return PARAM_ERROR;
        }
    }
  
    /**
     * Function Powers up the Smart Card and sets the operating voltage, if the smart card inserted in the Smart card Reader is Power Compatible. <br>
     * 
     * @param bLevel Smart Card Interface Voltage level. <br>
     * <b>Level 0 :</b> Class B smart cards.  <br>
     * <b>Level 1 :</b> Class A smart cards.  <br>
     * @param bRespData Response from the Smart Card. <br>
     * Minimum the array size can be 256 bytes
     * 
     * @return Returns Function status.
     * return Positive value indicates length of response data from card. On failure, it returns one of the following negative values : <br>
     * <b><code>SC_SUCCESS  (0)</code></b> if power up command is successful.  <br>
     * <b><code>READ_TIME_OUT (-1)</code></b> if power up command times out.  <br>
     * <b><code>PARAM_ERROR (-2)</code></b> if response buffer size is less than 256 bytes.  <br>
     * <b><code>SC_FAILURE (-3)</code></b> if other failures has occurred. <br>
     * <b><code>NOT_IN_SMARTCARD_MODE (-5)</code></b> if function is used in other mode.  <br>
     * <b><code>SC_ILLEGAL_LIBRARY (-50)</code></b> if library is not valid. <br>
     * <b><code>SC_INACTIVE_PERIPHERAL (-52)</code></b> if this feature is  not supported. <br>
     * <b><code>SC_INVALID_DEVICE_ID(-53)</code></b> if library is used in invalid device. <br>
     * <b><code>-2xyz Reader errors </code></b>  Refer to Appendix for other response codes  <br>
     *<b>NOTE: </b>For PRIMARY Smartcard Reader use  SC_ISO_MODE mode.
     */
    public int iSCPowerUpCommand(byte bLevel, byte[] bRespData) {

        // Power-up, power-down, card status and reader selection are not gated by isActivated(),
        // unlike the file and APDU calls.
        if (this.setup.isStreamsReinitialized() && this.setup.isSmartcardStreamsChanged()) {
            reinitStreams();
        }
        int result = validateSetup();
        if (result != 0) {
            return result;
        }
        if ((setup.getModeIndex() == Setup.primarySmartcardCode) && !this.setup.isPrimarySmartcardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if ((setup.getModeIndex() == Setup.secondarySmartcardCode) && !this.setup.isSecondarySmartcardSelected()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        // Activation is skipped only when this object has already activated a reader and Setup
        // still reports mode 3 or 4. Otherwise activateReader runs with this object's primaryMode
        // and secondaryMode, and a failed activation returns SC_INACTIVE_PERIPHERAL. Every public
        // card command below uses this same gate.
        if ((!needsActivation && (this.setup.getModeIndex() == Setup.primarySmartcardCode || this.setup.getModeIndex() == Setup.secondarySmartcardCode))
                || activateReader() == 0) {
            if ((this.inStream != null) && (this.outStream != null)) {
                return powerUp(this.outStream, this.inStream, bLevel, bRespData);
            } else {
                return SC_FAILURE;
            }
        } else {
            return SC_INACTIVE_PERIPHERAL;
        }
    }

    /**
     * 
     * @param out Output byte stream
     * @param in Input byte stream
     * @param level Power mode
     * @param respData Response
     * @return response length
     */
    private int powerUp(OutputStream out, InputStream in, byte level, byte[] respData) {

        // Power-up is reader command 0x12. A nonzero level is appended as a second byte, so level
        // 1 sends 12 01 and level 0 sends 12 alone.
        byte[] cmd = null;
        if (level == 0) {
            cmd = HexString.hexToBuffer("12");
        } else {
            cmd = HexString.hexToBuffer("12" + String.format("%02X", level));
        }
        if ((in == null) || (out == null)) {
            return SC_FAILURE;
        }
        // The response buffer must hold at least 256 bytes, even for short answers.
        if (respData.length < 256) {
            return PARAM_ERROR;
        }

        byte[] buffer = new byte[300];

        if ((in == null) || (out == null)) {
            return SC_FAILURE;
        }
        byte[] frame;
        int len;
        // Reader state is refreshed just before the frame is built, so PCB resets flagged in Setup
        // apply to this frame.
        updateReaderState();
        if (this.primaryMode) {
            frame = this.buildPrimaryFrame(cmd);
        } else if (this.secondaryMode) {
            frame = this.buildSecondaryFrame(cmd);
        } else {
            return NOT_IN_SMARTCARD_MODE;
        }

        if (help)
            Log.d(TAG, "PowerUp Command:\n" + HexString.bufferToHex(frame));
        // startTimeout must come before transceive, otherwise its wait would end only when input
        // arrives.
        startTimeout();
        len = transceive(frame, (byte) 0x02, out, in, buffer);
        cancelTimeout();
        if (len <= 0) {
            // lastError is 6 only after transceive's timeout branch ran.
            if (this.lastError == 6) {
                return READ_TIME_OUT;
            }
            return SC_FAILURE;
        }
        if (help)
            Log.d(TAG,
                    "PowerUp Respose is: " + buffer.length + "\n" + HexString.bufferToHex(buffer, 0, len));
        // A reply shorter than 5 bytes, or one whose data would not fit respData, is SC_FAILURE.
        if ((len < 5) || (len - 4 > respData.length)) {
            return SC_FAILURE;
        }

        int valCard = this.mapStatusByte(buffer[3]);

        // Status 0: the answer to reset follows the status byte, and the final byte is left out.
        // Example: len 20 copies buffer[4..18] and returns 15.
        if (buffer[3] == 0) {
            if (help)
                Log.d(TAG, "> Power UP 00 Received");
            System.arraycopy(buffer, 4, respData, 0, len - 5);
            return len - 5;
        }
        else if ((buffer[3] != 0) && (len == 5))
        {
            // Exactly five bytes with a nonzero status: only the status byte is copied, and the
            // mapped -20xx code (or -3) is returned.
            if (help)
                Log.d(TAG, "> Power UP 00 NOT Received Only one byte Recd");
            System.arraycopy(buffer, 3, respData, 0, len - 4);
            return valCard;
        }
        else if (buffer[3] != 0) {
            // Longer replies with a nonzero status are copied starting at the status byte and
            // returned as a positive length, len - 4. respData[0] then holds that status. Example:
            // len 12 copies buffer[3..10] and returns 8.
            if (help)
            Log.d(TAG, "> Power UP 00 NOT Received More than one byte Recd");
                System.arraycopy(buffer, 3, respData, 0, len - 4);
                return len - 4;
        } else {
            return SC_FAILURE;
        }
    }

    /**
     * Function Powers down the Smart Card connected.<br>
     *  
     * @return Returns function status. <br>
     * Return <b><code>SC_SUCCESS (0)</code></b> if power down is Success. <br>
     *        <b><code>READ_TIME_OUT (-1)</code></b>  if power down command times out.  <br>
     *        <b><code>SC_FAILURE (-3)</code></b>  if other failures has occurred.  <br>
     *        <b><code>NOT_IN_SMARTCARD_MODE (-5)</code></b> if function is used in other mode. <br>
     *        <b><code>SC_ILLEGAL_LIBRARY (-50)</code></b>  if a ILLEGAL LIBRARY is detected. <br>
     *        <b><code>SC_INACTIVE_PERIPHERAL (-52)</code></b> if this feature is  not supported. <br>
     *        <b><code>SC_INVALID_DEVICE_ID(-53)</code></b> if device id is not valid. <br>
     *        <b><code>-2xyz Reader errors </code></b>  Refer to Appendix for other response codes  <br>
     * <b>NOTE: </b>For PRIMARY Smartcard Reader use  SC_ISO_MODE mode.  <br>
     */
    public int iSCPowerDown() {
        // Same gate as iSCPowerUpCommand, but here the reader checks run before the stream swap,
        // and the null-stream test runs before the setup check.
        if ((setup.getModeIndex() == Setup.primarySmartcardCode) && !this.setup.isPrimarySmartcardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if ((setup.getModeIndex() == Setup.secondarySmartcardCode) && !this.setup.isSecondarySmartcardSelected()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (this.setup.isStreamsReinitialized() && this.setup.isSmartcardStreamsChanged()) {
            reinitStreams();
        }

        if ((this.inStream == null) || (this.outStream == null)) {
            return SC_FAILURE;
        }
        int result = validateSetup();
        if (result != 0) {
            return result;
        }
        if ((!needsActivation && (this.setup.getModeIndex() == Setup.primarySmartcardCode || this.setup.getModeIndex() == Setup.secondarySmartcardCode))
                || activateReader() == 0) {
            return powerDown(this.outStream, this.inStream);
        } else {
            return SC_INACTIVE_PERIPHERAL;
        }
    }

    /**
     * 
     * @param out Output byte stream
     * @param in Input byte stream
     * @return operation status
     */
    private int powerDown(OutputStream out, InputStream in) {

        // Power-down is reader command 0x11 with no argument.
        byte[] cmd = HexString.hexToBuffer("11");
        byte[] frame;
        byte[] buffer;
        int len;

        buffer = new byte[100];

        if ((in == null) || (out == null)) {
            return SC_FAILURE;
        }
        updateReaderState();
        if (this.primaryMode)
        {
            frame = this.buildPrimaryFrame(cmd);
        }
        else if (this.secondaryMode)
        {
            frame = this.buildSecondaryFrame(cmd);
        }
        else
        {
            return NOT_IN_SMARTCARD_MODE;
        }

        if ((in == null) || (out == null)) {
            return SC_FAILURE;
        }
        startTimeout();
        len = transceive(frame, (byte) 0x02, out, in, buffer);
        cancelTimeout();
        if (len <= 0) {
            if (this.lastError == 6) {
                return READ_TIME_OUT;
            }
            return SC_FAILURE;
        }

        if (help)
            Log.d(TAG, "Respose is: " + buffer.length + "\n" + HexString.bufferToHex(buffer));
        // The status byte is at index 3, so at least 4 bytes are needed. 0 is success; anything
        // else maps through mapStatusByte.
        if (len <= 3) {
            return SC_FAILURE;
        }
        if (buffer[3] == 0) {
            return SC_SUCCESS;
        } else if (buffer[3] != 0) {
            return this.mapStatusByte(buffer[3]);
        } else {
            return SC_FAILURE;
        }
    }

    /**
     * This function returns the status of the smart card currently connected to the smart card reader.
     * @return Returns function status. <br>
     *Return <b><code>SC_NOT_INSERTED (-2027)</code></b>  if Smartcard is  not inserted into Reader.  <br>
     *       <b><code>READ_TIME_OUT (-1)</code></b> If read time out occurred. <br>
     *       <b><code>SC_FAILURE (-3)</code></b>  if other failures has occurred.  <br>
     *       <b><code>NOT_IN_SMARTCARD_MODE (-5)</code></b>  if function is used in other mode <br>
     *       <b><code>SC_ILLEGAL_LIBRARY (-50)</code></b>  if ILLEGAL LIBRARY is detected. <br>
     *       <b><code>SC_INACTIVE_PERIPHERAL (-52)</code></b>  if this feature is  not supported.<br>
     *       <b><code>SC_INVALID_DEVICE_ID(-53)</code></b>  if device id is not valid. <br>
     *       <b><code>SC_INSERTED_BUT_NOT_POWERED (-11)</code></b>  if smartcard is inserted but not powered. <br>
     *       <b><code>SC_INSERTED_AND_POWERED (-12)</code></b>  if smartcard is inserted and powered.  <br>
     *       <b><code>-2xyz Reader errors </code></b>  Refer to Appendix for other response codes.  <br>
     * <b>NOTE: </b>For PRIMARY Smartcard Reader use  SC_ISO_MODE mode .  <br>
     */
    public int iSCGetCardStatus() {
        // Same gate as iSCPowerUpCommand, with no isActivated() check.
        if ((setup.getModeIndex() == Setup.primarySmartcardCode) && !this.setup.isPrimarySmartcardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if ((setup.getModeIndex() == Setup.secondarySmartcardCode) && !this.setup.isSecondarySmartcardSelected()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (this.setup.isStreamsReinitialized() && this.setup.isSmartcardStreamsChanged()) {
            reinitStreams();
        }
        int result = validateSetup();
        if (result != 0) {
            return result;
        }
        if ((!needsActivation && (this.setup.getModeIndex() == Setup.primarySmartcardCode || this.setup.getModeIndex() == Setup.secondarySmartcardCode))
                || activateReader() == 0) {
            if ((this.inStream != null) && (this.outStream != null)) {
                return getCardStatus(this.outStream, this.inStream);
            } else {
                return SC_FAILURE;
            }
        } else {
            return SC_INACTIVE_PERIPHERAL;
        }
    }

    /**
     * 
     * @param out Output byte stream
     * @param in Input byte stream
     * @return operation status or -5
     */
    private int getCardStatus(OutputStream out, InputStream in) {

        // Card status is reader command 0x17 with no argument. iSetOperatingMode uses the same
        // command byte followed by 00 47 or 00 45.
        byte[] cmd = HexString.hexToBuffer("17");
        byte[] frame;
        byte[] buffer;
        int len;

        buffer = new byte[100];

        if ((in == null) || (out == null)) {
            return PARAM_ERROR;
        }

        updateReaderState();
        if (this.primaryMode)
        {
            frame = this.buildPrimaryFrame(cmd);
        }
        else if (this.secondaryMode)

        {
            frame = this.buildSecondaryFrame(cmd);
        }
        else
        {
            return NOT_IN_SMARTCARD_MODE;
        }

        startTimeout();
        len = transceive(frame, (byte) 0x05, out, in, buffer);
        cancelTimeout();
        if (len <= 0) {
            if (this.lastError == 6) {
                return READ_TIME_OUT;
            }
            return SC_FAILURE;
        }

        if (help)
            Log.d(TAG, "Respose is: " + buffer.length + "\n" + HexString.bufferToHex(buffer));
        // Card state is read from index 4, one byte after the usual status position, so at least 5
        // bytes are needed. 0 means not inserted, 4 inserted but not powered, 6 or 7 powered, and
        // 0xF8 drawing too much power. 0xA2 and any other value give CARD_MALFUNCTION.
        if (len > 4) {
            if (buffer[4] == 0) {
                return SC_NOT_INSERTED;
            } else if (buffer[4] == 4) {
                return SC_INSERTED_BUT_NOT_POWERED;
            } else if ((buffer[4] == 6) || (buffer[4] == 7)) {
                return SC_INSERTED_AND_POWERED;
            } else if (buffer[4] == (byte) 0xA2) {
                return CARD_MALFUNCTION;
            } else if (buffer[4] == (byte) 0xF8) {
                return CARD_CONSUMING_MORE_POWER;
            } else {
                return CARD_MALFUNCTION;
            }
        } else {
            return SC_FAILURE;
        }
    }

    /**
     * Function used to delete the Dedicated File(DF) or Elementary File(EF) is deleted from the File Control Information(FCI).<br>
     * 
     * @param iTypeFile  Type of the File with file ID, or file name. <br>
     * @param stFileName File name (or) File ID.<ul>
     * <li>3F2F  Master file. </li>
     * <li>5352  Dedicated file name. </li>
     * <li>3F00  Dedicated file id For EF_DIR. </li>
     * <li>3F07  Dedicated file id For EF_ATR. </li>
     * <li>0000  Dedicated file id For DF_TELECOM. </li>
     * <li>0015  Elementary file id For EF_CCC. </li>    
     * <li>0016  Elementary file id For EF_ICCID. </li>   
     * <li>0017  Elementary file id For EF_PL. </li>     
     * <li>001C  Elementary file id For EF_IMG. </li> 
     * <li>0051  Elementary file id For EF_MMSICP. </li> 
     * <li>00AD  Elementary file id For EF_EPL. </li>
     * <li>3F11  Dedicated file id For DF_B_TELECOM. </li>
     * <li>3F22  Dedicated file id For DF_C_VCE. </li>  
     * <li>1049  Elementary file id For EF_IST_DOWNLOAD. </li> 
     * <li>3F33  Dedicated file id For GSM_DF. </li> 
     * <li>6F05  Elementary file id For EF_LP. </li> 
     * <li>6F38  Elementary file id For EF_UST. </li>
     * <li>6F07  Elementary file id For EF_IMSI. </li>  
     * <li>6F38  Elementary file id For EF_PLMNwAcC. </li>
     * <li>6F7E  Elementary file id For EF_LOCI. </li>                     
     * </ul>
     * @param bResponseBuffer Response data buffer 
     * @return Returns Function status. <br>
     * Return <b><code>SC_SUCCESS (0)</code></b>  if  success.  <br>
     *        <b><code>READ_TIME_OUT (-1)</code></b>   if read time out occurred. <br>
     *        <b><code>PARAM_ERROR (-2)</code></b>  if incorrect parameters have been passed.  <br>
     *        <b><code>SC_FAILURE (-3)</code></b>  if other failures has occurred. <br>
     *        <b><code>SC_ILLEGAL_LIBRARY (-50)</code></b>  if a ILLEGAL LIBRARY is detected.<br>
     *        <b><code>SC_DEMO_VERSION(-51)</code></b> if library is valid in demo version. <br>
     *        <b><code>SC_INACTIVE_PERIPHERAL (-52)</code></b>  if this feature is  not supported  <br>
     *        <b><code>SC_INVALID_DEVICE_ID(-53)</code></b>  if library used in invalid device.  <br>
     *        <b><code>-2xyz Reader errors </code></b>  Refer to Appendix for other response codes  <br>
     * <b>NOTE: </b>For PRIMARY Smartcard Reader use  SC_ISO_MODE mode .  <br>
     */
    public int iSCDeleteFile(int iTypeFile, String stFileName, byte[] bResponseBuffer) {
        // File, record, binary and APDU calls return SC_DEMO_VERSION until Setup reports
        // activation. This test runs before the setup check, so no I/O happens in that case.
        if (!this.setup.isActivated())
        {
            return SC_DEMO_VERSION;
        }

        if ((setup.getModeIndex() == Setup.primarySmartcardCode) && !this.setup.isPrimarySmartcardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if ((setup.getModeIndex() == Setup.secondarySmartcardCode) && !this.setup.isSecondarySmartcardSelected()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (this.setup.isStreamsReinitialized() && this.setup.isSmartcardStreamsChanged()) {
            reinitStreams();
        }

        int result = validateSetup();
        if (result != 0) {
            return result;
        }
        if ((!needsActivation && (this.setup.getModeIndex() == Setup.primarySmartcardCode || this.setup.getModeIndex() == Setup.secondarySmartcardCode))
                || activateReader() == 0) {
            if ((this.inStream != null) && (this.outStream != null)) {
                return deleteFile(this.outStream, this.inStream,
                        iTypeFile, stFileName, bResponseBuffer);
            } else {
                return SC_FAILURE;
            }
        } else {
            return SC_INACTIVE_PERIPHERAL;
        }
    }

    /**
     * 
     * @param out Output byte stream
     * @param in Input byte stream
     * @param iTypeFile Type of file
     * @param stFileName File Name
     * @param bResponseBuffer Response buffer
     * @return operation status
     */
    private int deleteFile(OutputStream out, InputStream in, int iTypeFile,
            String stFileName, byte[] bResponseBuffer) {
        // P2 is always 04. P1 is 00 for a master file or DF id, 04 for a DF name and 02 for an EF
        // id. Example: EF id 6F07 gives 00 E4 02 04 02 6F 07 00.
        int p1 = 0x00;
        int p2 = 0x00;

        if ((in == null) || (out == null)) {
            return PARAM_ERROR;
        }
        byte[] fileNameBytes = new byte[] {};
        byte fnLen = (byte) 0x00;
        byte ins = 0x00;
        byte le = 0x00;

        try {
            // A null or empty name sends Lc 0, i.e. only the header and Le.
            if ((stFileName != null) && !stFileName.equals("")) {
                // File Attributes are passed, Check parameters
                // Check of Parameters
                fileNameBytes = HexString.hexToBuffer(stFileName);

                // fnLen is taken before the limit check. Counts up to 249 survive the byte cast
                // once buildAndSendApdu masks it back to 0..255.
                fnLen = (byte) fileNameBytes.length;
                if (fileNameBytes.length > 249) {
                    // Data Length
                    Log.e(TAG,
                            "The fileNameBytes Length <" + fileNameBytes.length
                            + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }
            }
            // SC_MASTER_FILE and SC_CURRENT_FILE are both 1, so both take this first case.
            switch (iTypeFile) {
                case SC_MASTER_FILE:
                    ins = INS_DELETE;
                    p1 = 0x00;
                    p2 = 0x04;
                    return buildAndSendApdu(ins, (byte) p1, (byte) p2, fnLen,
                            fileNameBytes, le, out, in, bResponseBuffer);

                case SC_DEDICATED_FILE_NAME:
                    ins = INS_DELETE;
                    p1 = 0x04;
                    p2 = 0x04;
                    return buildAndSendApdu(ins, (byte) p1, (byte) p2, fnLen,
                            fileNameBytes, le, out, in, bResponseBuffer);
                case SC_DEDICATED_FILE_ID:
                    ins = INS_DELETE;
                    p1 = 0x00;
                    p2 = 0x04;
                    return buildAndSendApdu(ins, (byte) p1, (byte) p2, fnLen,
                            fileNameBytes, le, out, in, bResponseBuffer);
                case SC_ELEMENTARY_FILE_ID:
                    ins = INS_DELETE;
                    p1 = 0x02;
                    p2 = 0x04;
                    return buildAndSendApdu(ins, (byte) p1, (byte) p2, fnLen,
                            fileNameBytes, le, out, in, bResponseBuffer);

                default:
                    return PARAM_ERROR;
            }
        } catch (NumberFormatException e) {
            // A NumberFormatException while converting the hex text is reported as PARAM_ERROR.
            return PARAM_ERROR;
        }

    }

    /**
     * Function is used to select the Master File (MF), Dedicated File(DF) or Elementary File (EF).<br>
     *  
     * @param iTypeFile Type of the File with file ID, or file name. <br>
     * @param stFileName  File name (or) File ID. <ul>
     * <li> 3F2F  Master file </li>
     * <li> 5352  Dedicated file name </li>
     * <li> 3F00  Dedicated file id For EF_DIR </li>
     * <li> 3F07  Dedicated file id For EF_ATR </li>
     * <li> 0000  Dedicated file id For DF_TELECOM </li>
     * <li> 0015  Elementary file id For EF_CCC </li>
     * <li> 0016  Elementary file id For EF_ICCID </li>
     * <li> 0017  Elementary file id For EF_PL </li>
     * <li> 001C  Elementary file id For EF_IMG </li>
     * <li> 0051  Elementary file id For EF_MMSICP </li>
     * <li> 00AD  Elementary file id For EF_EPL </li>
     * <li> 3F11  Dedicated file id For DF_B_TELECOM </li>
     * <li> 3F22  Dedicated file id For DF_C_VCE </li>
     * <li> 1049  Elementary file id For EF_IST_DOWNLOAD </li>
     * <li> 3F33  Dedicated file id For GSM_DF </li>
     * <li> 6F05  Elementary file id For EF_LP </li>
     * <li> 6F38  Elementary file id For EF_UST </li>
     * <li> 6F07  Elementary file id For EF_IMSI </li>
     * <li> 6F38  Elementary file id For EF_PLMNwAcC </li>
     * <li> 6F7E  Elementary file id For EF_LOCI </li>
     *</ul>
     * @param bResponseBuffer Response buffer from Smart Card
     * @return Returns Function status. <br>
     * Return <b><code>SC_SUCCESS (0)</code></b>   if  success. <br>
     *        <b><code>READ_TIME_OUT (-1)</code></b>  if read time out occurred. <br>
     *        <b><code>PARAM_ERROR (-2)</code></b>   if incorrect parameters have been passed. <br>
     *        <b><code>SC_FAILURE (-3)</code></b>   if other failures has occurred.<br>
     *        <b><code>SC_ILLEGAL_LIBRARY (-50)</code></b>  if a ILLEGAL LIBRARY is detected. <br>
     *        <b><code>SC_DEMO_VERSION(-51)</code></b>  if library is valid in demo version. <br>
     *        <b><code>SC_INACTIVE_PERIPHERAL (-52)</code></b>  if this feature is  not supported. <br>
     *        <b><code>SC_INVALID_DEVICE_ID(-53)</code></b>   if library used in invalid device. <br>
     *        <b><code>-2xyz Reader errors </code></b>  Refer to Appendix for other response codes. <br>
     * <b>NOTE: </b>for PRIMARY Smartcard Reader use  SC_ISO_MODE mode. <br>
     */
    public int iSCSelectFile(int iTypeFile, String stFileName, byte[] bResponseBuffer) {
        if (!this.setup.isActivated())
        {
            return SC_DEMO_VERSION;
        }

        if ((setup.getModeIndex() == Setup.primarySmartcardCode) && !this.setup.isPrimarySmartcardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if ((setup.getModeIndex() == Setup.secondarySmartcardCode) && !this.setup.isSecondarySmartcardSelected()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (this.setup.isStreamsReinitialized() && this.setup.isSmartcardStreamsChanged()) {
            reinitStreams();
        }

        int result = validateSetup();
        if (result != 0) {
            return result;
        }
        if ((!needsActivation && (this.setup.getModeIndex() == Setup.primarySmartcardCode || this.setup.getModeIndex() == Setup.secondarySmartcardCode))
                || activateReader() == 0) {
            if ((this.inStream != null) && (this.outStream != null)) {
                return selectFile(this.outStream, this.inStream,
                        iTypeFile, stFileName, bResponseBuffer);
            } else {
                return SC_FAILURE;
            }
        } else {
            return SC_INACTIVE_PERIPHERAL;
        }
    }

    /**
     * 
     * @param out Output byte stream
     * @param in input byte stream
     * @param iTypeFile Type of file
     * @param stFileName File Name
     * @param bResponseBuffer Response buffer
     * @return operation status
     */
    private int selectFile(OutputStream out, InputStream in, int iTypeFile, String stFileName,
            byte[] bResponseBuffer) {
        // Same P1/P2 mapping as deleteFile, with INS A4. Example: DF name 5352 gives 00 A4 04 04
        // 02 53 52 00.
        int p1 = 0x00;
        int p2 = 0x00;

        if ((in == null) || (out == null)) {
            return PARAM_ERROR;
        }
        byte[] fileNameBytes = new byte[] {};
        byte fnLen = (byte) 0x00;
        byte ins = 0x00;
        byte le = 0x00;
        try {
            if ((stFileName != null) && !stFileName.equals("")) {
                // File Attributes are passed, Check parameters
                // Check of Parameters

                fileNameBytes = HexString.hexToBuffer(stFileName);
                fnLen = (byte) fileNameBytes.length;
                if (fileNameBytes.length > 249) {
                    // Data Length
                    Log.e(TAG,
                            "The fileNameBytes Length <" + fileNameBytes.length
                            + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }
            }
            switch (iTypeFile) {
                case SC_MASTER_FILE:
                    ins = INS_SELECT;
                    p1 = 0x00;
                    p2 = 0x04;
                    return buildAndSendApdu(ins, (byte) p1, (byte) p2, fnLen,
                            fileNameBytes, le, out, in, bResponseBuffer);

                case SC_DEDICATED_FILE_NAME:
                    ins = INS_SELECT;
                    p1 = 0x04;
                    p2 = 0x04;
                    return buildAndSendApdu(ins, (byte) p1, (byte) p2, fnLen,
                            fileNameBytes, le, out, in, bResponseBuffer);
                case SC_DEDICATED_FILE_ID:
                    ins = INS_SELECT;
                    p1 = 0x00;
                    p2 = 0x04;
                    return buildAndSendApdu(ins, (byte) p1, (byte) p2, fnLen,
                            fileNameBytes, le, out, in, bResponseBuffer);
                case SC_ELEMENTARY_FILE_ID:
                    ins = INS_SELECT;
                    p1 = 0x02;
                    p2 = 0x04;
                    return buildAndSendApdu(ins, (byte) p1, (byte) p2, fnLen,
                            fileNameBytes, le, out, in, bResponseBuffer);

                default:
                    return PARAM_ERROR;
            }
        } catch (NumberFormatException e) {
            return PARAM_ERROR;
        }
    }

    /**
     * Function activates the Master File (MF), Dedicated File(DF) or Elementary File (EF).
     *  
     * @param iTypeFile Type of File
     * @param stFileName  File name( or) File ID<ul>
     * <li> 3F2F  Master file </li>
     * <li> 5352  Dedicated file name </li>
     * <li> 3F00  Dedicated file id For EF_DIR </li>
     * <li> 3F07  Dedicated file id For EF_ATR </li>
     * <li> 0000  Dedicated file id For DF_TELECOM </li>
     * <li> 0015  Elementary file id For EF_CCC </li>
     * <li> 0016  Elementary file id For EF_ICCID </li>
     * <li> 0017  Elementary file id For EF_PL </li>
     * <li> 001C  Elementary file id For EF_IMG </li>
     * <li> 0051  Elementary file id For EF_MMSICP </li>
     * <li> 00AD  Elementary file id For EF_EPL </li>
     * <li> 3F11  Dedicated file id For DF_B_TELECOM </li>
     * <li> 3F22  Dedicated file id For DF_C_VCE </li>
     * <li> 1049  Elementary file id For EF_IST_DOWNLOAD </li>
     * <li> 3F33  Dedicated file id For GSM_DF </li>
     * <li> 6F05  Elementary file id For EF_LP </li>
     * <li> 6F38  Elementary file id For EF_UST </li>
     * <li> 6F07  Elementary file id For EF_IMSI </li>
     * <li> 6F38  Elementary file id For EF_PLMNwAcC </li>
     * <li> 6F7E  Elementary file id For EF_LOCI </li>
     *</ul>
     * @param bResponseBuffer Response buffer
     * @return Returns Function status.
     * Return  <b><code>SC_SUCCESS (0)</code></b>   if success. <br>
     *         <b><code>READ_TIME_OUT (-1)</code></b>   if read time out occurred. <br>
     *         <b><code>PARAM_ERROR (-2)  </code></b>   if incorrect parameters have been passed. <br>
     *         <b><code>SC_FAILURE (-3)</code></b>   if other failures has occurred. <br>
     *         <b><code>SC_ILLEGAL_LIBRARY (-50)</code></b>if a ILLEGAL LIBRARY is detected. <br>
     *         <b><code>SC_DEMO_VERSION(-51)</code></b> if library is valid in demo version. <br>
     *         <b><code>SC_INACTIVE_PERIPHERAL (-52)</code></b> if this feature is  not supported. <br>
     *         <b><code>SC_INVALID_DEVICE_ID(-53)</code></b>  if library used in invalid device. <br>
     *         <b><code>-2xyz Reader errors </code></b>  Refer to Appendix for other response codes. <br>
     * <b>NOTE: </b>For PRIMARY Smartcard Reader use  SC_ISO_MODE mode.
     * <p>On Demo version it returns <b><code>SC_DEMO_VERSION(-51)</code></b>.
     */
    public int iSCActivateFile(int iTypeFile, String stFileName, byte[] bResponseBuffer) {
        if (!this.setup.isActivated())
        {
            return SC_DEMO_VERSION;
        }

        if ((setup.getModeIndex() == Setup.primarySmartcardCode) && !this.setup.isPrimarySmartcardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if ((setup.getModeIndex() == Setup.secondarySmartcardCode) && !this.setup.isSecondarySmartcardSelected()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (this.setup.isStreamsReinitialized() && this.setup.isSmartcardStreamsChanged()) {
            reinitStreams();
        }

        int result = validateSetup();
        if (result != 0) {
            return result;
        }
        if ((!needsActivation && (this.setup.getModeIndex() == Setup.primarySmartcardCode || this.setup.getModeIndex() == Setup.secondarySmartcardCode))
                || activateReader() == 0) {
            if ((this.inStream != null) && (this.outStream != null)) {
                return activateFile(this.outStream, this.inStream,
                        iTypeFile, stFileName, bResponseBuffer);
            } else {
                return SC_FAILURE;
            }
        } else {
            return SC_INACTIVE_PERIPHERAL;
        }
    }

    /**
     * 
     * @param out Output byte stream
     * @param in input byte stream
     * @param iTypeFile File Type
     * @param stFileName  File Name
     * @param bResponseBuffer Response buffer
     * @return operation status
     */
    private int activateFile(OutputStream out, InputStream in, int iTypeFile, String stFileName,
            byte[] bResponseBuffer) {
        // Same P1/P2 mapping as deleteFile, with INS 44.
        int p1 = 0x00;
        int p2 = 0x00;

        if ((in == null) || (out == null)) {
            return PARAM_ERROR;
        }

        byte[] fileNameBytes = new byte[] {};
        byte fnLen = (byte) 0x00;
        byte ins = 0x00;
        byte le = 0x00;
        try {
            if ((stFileName != null) && !stFileName.equals("")) {
                // File Attributes are passed, Check parameters
                // Check of Parameters

                fileNameBytes = HexString.hexToBuffer(stFileName);
                fnLen = (byte) fileNameBytes.length;
                if (fileNameBytes.length > 249) {
                    // Data Length
                    Log.e(TAG,
                            "The fileNameBytes Length <" + fileNameBytes.length
                            + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }
            }
            switch (iTypeFile) {
                case SC_MASTER_FILE:
                    ins = INS_ACTIVATE;

                    p1 = 0x00;
                    p2 = 0x04;
                    return buildAndSendApdu(ins, (byte) p1, (byte) p2, fnLen,
                            fileNameBytes, le, out, in, bResponseBuffer);

                case SC_DEDICATED_FILE_NAME:
                    ins = INS_ACTIVATE;
                    p1 = 0x04;
                    p2 = 0x04;
                    return buildAndSendApdu(ins, (byte) p1, (byte) p2, fnLen,
                            fileNameBytes, le, out, in, bResponseBuffer);
                case SC_DEDICATED_FILE_ID:
                    ins = INS_ACTIVATE;
                    p1 = 0x00;
                    p2 = 0x04;
                    return buildAndSendApdu(ins, (byte) p1, (byte) p2, fnLen,
                            fileNameBytes, le, out, in, bResponseBuffer);
                case SC_ELEMENTARY_FILE_ID:
                    ins = INS_ACTIVATE;
                    p1 = 0x02;
                    p2 = 0x04;
                    return buildAndSendApdu(ins, (byte) p1, (byte) p2, fnLen,
                            fileNameBytes, le, out, in, bResponseBuffer);

                default:
                    return PARAM_ERROR;
            }
        } catch (NumberFormatException e) {
            return PARAM_ERROR;
        }
    }

    /**
     * Function to deactivate the file Master File (MF), Dedicated File(DF) or Elementary File (EF).<br>
     *  
     * @param iTypeFile Type of file
     * @param stFileName File name (or) File ID<ul>
     * <li>3F2F  Master file </li>
     * <li>5352  Dedicated file name</li>
     * <li>3F00  Dedicated file id For EF_DIR</li>
     * <li>3F07  Dedicated file id For EF_ATR</li>
     * <li>0000  Dedicated file id For DF_TELECOM</li>
     * <li>0015  Elementary file id For EF_CCC</li>
     * <li>0016  Elementary file id For EF_ICCID</li>
     * <li>0017  Elementary file id For EF_PL</li>
     * <li>001C  Elementary file id For EF_IMG</li>
     * <li>0051  Elementary file id For EF_MMSICP</li>
     * <li>00AD  Elementary file id For EF_EPL</li>
     * <li>3F11  Dedicated file id For DF_B_TELECOM</li>
     * <li>3F22  Dedicated file id For DF_C_VCE</li>
     * <li>1049  Elementary file id For EF_IST_DOWNLOAD</li>
     * <li>3F33  Dedicated file id For GSM_DF</li>
     * <li>6F05  Elementary file id For EF_LP</li>
     * <li>6F38  Elementary file id For EF_UST</li>
     * <li>6F07  Elementary file id For EF_IMSI</li>
     * <li>6F38  Elementary file id For EF_PLMNwAcC</li>
     * <li>6F7E  Elementary file id For EF_LOCI</li>
     *</ul>
     * @param bResponseBuffer Response buffer
     * @return Returns Function status.
     * Return <b><code>SC_SUCCESS (0)</code></b> if  success. <br>
     *        <b><code>READ_TIME_OUT (-1)</code></b> if read time out occurred.  <br>
     *        <b><code>PARAM_ERROR (-2)</code></b> if incorrect parameters have been passed. <br>
     *        <b><code>SC_FAILURE (-3)</code></b> if other failures has occurred. <br>
     *        <b><code>SC_ILLEGAL_LIBRARY (-50)</code></b> if a ILLEGAL LIBRARY is detected. <br>
     *        <b><code>SC_DEMO_VERSION(-51)</code></b> if library is valid in demo version. <br>
     *        <b><code>SC_INACTIVE_PERIPHERAL (-52)</code></b> if this feature is  not supported. <br>
     *        <b><code>SC_INVALID_DEVICE_ID(-53)</code></b> if library used in invalid device. <br>
     *        <b><code>-2xyz Reader errors </code></b> Refer to Appendix for other response codes. <br>
     * <b>NOTE: </b> For PRIMARY Smartcard Reader use  SC_ISO_MODE mode.
     */
    public int iSCDeactivateFile(int iTypeFile, String stFileName, byte[] bResponseBuffer) {
        if (!this.setup.isActivated())
        {
            return SC_DEMO_VERSION;
        }

        if ((setup.getModeIndex() == Setup.primarySmartcardCode) && !this.setup.isPrimarySmartcardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if ((setup.getModeIndex() == Setup.secondarySmartcardCode) && !this.setup.isSecondarySmartcardSelected()) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (this.setup.isStreamsReinitialized() && this.setup.isSmartcardStreamsChanged()) {
            reinitStreams();
        }

        int result = validateSetup();
        if (result != 0) {
            return result;
        }
        if ((!needsActivation && (this.setup.getModeIndex() == Setup.primarySmartcardCode || this.setup.getModeIndex() == Setup.secondarySmartcardCode))
                || activateReader() == 0) {
            if ((this.inStream != null) && (this.outStream != null)) {
                return deactivateFile(this.outStream, this.inStream,
                        iTypeFile, stFileName, bResponseBuffer);
            } else {
                return SC_FAILURE;
            }
        } else {
            return SC_INACTIVE_PERIPHERAL;
        }

    }

    /**
     * 
     * @param out output byte stream
     * @param in input byte stream
     * @param iTypeFile File Type
     * @param stFileName File name
     * @param bResponseBuffer Response buffer
     * @return operation status
     */
    private int deactivateFile(OutputStream out, InputStream in, int iTypeFile, String stFileName,
            byte[] bResponseBuffer) {
        // Same P1/P2 mapping as deleteFile, with INS 04.
        int p1 = 0x00;
        int p2 = 0x00;

        if ((in == null) || (out == null)) {
            return PARAM_ERROR;
        }

        byte[] fileNameBytes = new byte[] {};
        byte fnLen = (byte) 0x00;
        byte ins = 0x00;
        byte le = 0x00;
        try {
            if ((stFileName != null) && !stFileName.equals("")) {
                // File Attributes are passed, Check parameters
                // Check of Parameters

                fileNameBytes = HexString.hexToBuffer(stFileName);
                fnLen = (byte) fileNameBytes.length;
                if (fileNameBytes.length > 249) {
                    // Data Length
                    Log.e(TAG,
                            "The fileNameBytes Length <" + fileNameBytes.length
                            + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }
            }
            switch (iTypeFile) {
                case SC_MASTER_FILE:
                    ins = INS_DEACTIVATE;

                    p1 = 0x00;
                    p2 = 0x04;
                    return buildAndSendApdu(ins, (byte) p1, (byte) p2, fnLen,
                            fileNameBytes, le, out, in, bResponseBuffer);

                case SC_DEDICATED_FILE_NAME:
                    ins = INS_DEACTIVATE;
                    p1 = 0x04;
                    p2 = 0x04;
                    return buildAndSendApdu(ins, (byte) p1, (byte) p2, fnLen,
                            fileNameBytes, le, out, in, bResponseBuffer);
                case SC_DEDICATED_FILE_ID:
                    ins = INS_DEACTIVATE;
                    p1 = 0x00;
                    p2 = 0x04;
                    return buildAndSendApdu(ins, (byte) p1, (byte) p2, fnLen,
                            fileNameBytes, le, out, in, bResponseBuffer);
                case SC_ELEMENTARY_FILE_ID:
                    ins = INS_DEACTIVATE;
                    p1 = 0x02;
                    p2 = 0x04;
                    return buildAndSendApdu(ins, (byte) p1, (byte) p2, fnLen,
                            fileNameBytes, le, out, in, bResponseBuffer);

                default:
                    return PARAM_ERROR;
            }
        } catch (NumberFormatException e) {
            return PARAM_ERROR;
        }
    }

    /**
     * Function is to enable user to create a Dedicated File(DF) or/and an Elementary file(EF).
     * After creating the file, then only you should access the file.
     * @param stFileDetails File Details.
     * @param bResponseBuffer Response buffer.
     * @return   Returns Function status.
     * Return  <b><code>SC_SUCCESS (0)</code></b> if written successfully. <br>
     *         <b><code>READ_TIME_OUT (-1)</code></b> if read time out occurred. <br>
     *         <b><code>PARAM_ERROR (-2)</code></b> if incorrect parameters have been passed. <br>
     *         <b><code>SC_FAILURE (-3)</code></b> if other failures has occurred. <br>
     *         <b><code>SC_Lc_Length_EXCEEDED (-13)</code></b>If Lc Bytes execeeded. <br>
     *         <b><code>SC_ILLEGAL_LIBRARY (-50)</code></b> if a ILLEGAL LIBRARY is detected. <br>
     *         <b><code>SC_DEMO_VERSION(-51)</code></b> if library is valid in demo version. <br>
     *         <b><code>SC_INACTIVE_PERIPHERAL (-52)</code></b> if this feature is  not supported. <br>
     *         <b><code>SC_INVALID_DEVICE_ID(-53)</code></b> if library used in invalid device. <br>
     *         <b><code>-2xyz Reader errors </code></b> Refer to Appendix for other response codes <br>
     * <b>NOTE: </b> For PRIMARY Smartcard Reader use  SC_ISO_MODE mode.
     * <p>On Demo version it returns <b><code>SC_DEMO_VERSION(-51)</code></b>.
     */
    public int iSCCreateFile(String stFileDetails, byte[] bResponseBuffer) {
        if (!this.setup.isActivated())
        {
            return SC_DEMO_VERSION;
        }

        if ((setup.getModeIndex() == Setup.primarySmartcardCode) && !this.setup.isPrimarySmartcardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if ((setup.getModeIndex() == Setup.secondarySmartcardCode) && !this.setup.isSecondarySmartcardSelected()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (this.setup.isStreamsReinitialized() && this.setup.isSmartcardStreamsChanged()) {
            reinitStreams();
        }

        int result = validateSetup();
        if (result != 0) {
            return result;
        }
        if ((!needsActivation && (this.setup.getModeIndex() == Setup.primarySmartcardCode || this.setup.getModeIndex() == Setup.secondarySmartcardCode))
                || activateReader() == 0) {
            if ((this.inStream != null) && (this.outStream != null)) {
                return createFile(this.outStream, this.inStream, stFileDetails, bResponseBuffer);
            } else {
                return SC_FAILURE;
            }
        } else {
            return SC_INACTIVE_PERIPHERAL;
        }
    }

    /**
     * 
     * @param out Output byte stream
     * @param in Input byte stream
     * @param stFileDetails File details
     * @param bResponseBuffer Response buffer
     * @return operation status
     */
    private int createFile(OutputStream out, InputStream in, String stFileDetails,
            byte[] bResponseBuffer) {
        // The whole file description is sent as the command data with P1 = P2 = 00. Its content is
        // not checked here beyond the hex conversion and the 249-byte limit.
        int p1 = 0x00;
        int p2 = 0x00;
        if ((in == null) || (out == null)) {
            return PARAM_ERROR;
        }
        byte[] fileNameBytes = new byte[] {};
        byte fnLen = (byte) 0x00;
        byte ins = 0x00;
        byte le = 0x00;

        try {
            if ((stFileDetails != null) && !stFileDetails.equals("")) {
                // File Attributes are passed, Check parameters
                // Check of Parameters

                fileNameBytes = HexString.hexToBuffer(stFileDetails);
                fnLen = (byte) fileNameBytes.length;
                if (fileNameBytes.length > 249) {
                    // Data Length
                    Log.e(TAG,
                            "The stFileDetails Length <" + fileNameBytes.length
                            + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }
            }

            ins = INS_CREATE;
            p1 = 0x00;
            p2 = 0x00;
            return buildAndSendApdu(ins, (byte) p1, (byte) p2, fnLen, fileNameBytes, le,
                    out, in, bResponseBuffer);
        } catch (NumberFormatException e) {
            return PARAM_ERROR;
        }
    }

    /**
     * Function to read binary data from an Elementary File.
     * 
     * @param blShortFileId Set to  <code>false</code> for Read the selected file,
     * or  <code>true</code> for Read the file using given short file identifier ( SFI).
     * @param P1 Short File Identifier( or) Offset Value. For the 1st Method User has to pass Short File identifier and in the 2nd User has to pass 1st byte of the offset.
     * @param P2 Offset Value. For the 1st Method User has to pass Offset value which is the last byte of the offset and in the 2nd Method User has to pass 2nd byte of the offset value.
     * @param le Length. User readable bytes length( or) 0000 for max readable length. Depends on the size of the data file.
     * @param bResponseBuffer Response data buffer.
     * @return Returns Function status.
     * Return  positive value= bytes read on success , negative value indicates failed. <br>
     *         <b><code>READ_TIME_OUT (-1)</code></b> if read time out occurred. <br>
     *         <b><code>PARAM_ERROR (-2)  </code></b> if incorrect parameters have been passed. <br>
     *         <b><code>SC_FAILURE (-3)</code></b> if other failures has occurred.<br>
     *         <b><code>SC_ILLEGAL_LIBRARY (-50)</code></b> if a ILLEGAL LIBRARY is detected. <br>
     *         <b><code>SC_DEMO_VERSION(-51)</code></b> if library is valid in demo version. <br>
     *         <b><code>SC_INACTIVE_PERIPHERAL (-52)</code></b> if this feature is  not supported. <br>
     *         <b><code>SC_INVALID_DEVICE_ID(-53)</code></b> if library used in invalid device. <br>
     *         <b><code>-2xyz Reader errors </code></b>  Refer to Appendix for other response codes. <br>
     * <b>NOTE: </b>For PRIMARY Smartcard Reader use  SC_ISO_MODE mode.
     *     <p>On Demo version it returns <b><code>SC_DEMO_VERSION(-51)</code></b>.
     */
    public int iSCReadBinary(boolean blShortFileId, byte P1, byte P2, byte le,
            byte[] bResponseBuffer) {
        if (!this.setup.isActivated())
        {
            return SC_DEMO_VERSION;
        }

        if ((setup.getModeIndex() == Setup.primarySmartcardCode) && !this.setup.isPrimarySmartcardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if ((setup.getModeIndex() == Setup.secondarySmartcardCode) && !this.setup.isSecondarySmartcardSelected()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (this.setup.isStreamsReinitialized() && this.setup.isSmartcardStreamsChanged()) {
            reinitStreams();
        }

        int result = validateSetup();
        if (result != 0) {
            return result;
        }

        if ((!needsActivation && (this.setup.getModeIndex() == Setup.primarySmartcardCode || this.setup.getModeIndex() == Setup.secondarySmartcardCode))
                || activateReader() == 0) {
            if ((this.inStream != null) && (this.outStream != null)) {
                return readBinary(this.outStream, this.inStream, blShortFileId, P1, P2, le,
                        bResponseBuffer);
            } else {
                return SC_FAILURE;
            }
        } else {
            return SC_INACTIVE_PERIPHERAL;
        }
    }

    /**
     * 
     * @param out Output byte stream
     * @param in Input byte stream
     * @param blShortFileId  Short File ID
     * @param P1 P1
     * @param P2 P2
     * @param le length
     * @param bResponseBuffer  Response buffer
     * @return operation status 
     */
    private int readBinary(OutputStream out, InputStream in, boolean blShortFileId, byte P1,
            byte P2, byte le, byte[] bResponseBuffer) {
        if ((in == null) || (out == null)) {
            return PARAM_ERROR;
        }

        // Lc is 0, so the APDU is header + Le only, e.g. 00 B0 00 00 10 to read 16 bytes at offset
        // 0.
        byte ins = INS_READ_BINARY;
        byte[] data = new byte[] {};
        byte lc = (byte) 0x0000;
        if (blShortFileId) {
            // Subtracting 0x80 in byte arithmetic flips bit 8 of P1: 0x05 becomes 0x85 and 0x85
            // becomes 0x05.
            P1 = (byte) (P1 - (byte) 0x80);
            return buildAndSendApdu(ins, P1, P2, lc, data, le, out, in,
                    bResponseBuffer);
        } else {
            return buildAndSendApdu(ins, P1, P2, lc, data, le, out, in,
                    bResponseBuffer);
        }
    }

    /**
     * Function is used to Reads the record( depends on read mode -- sequentially or any one) present in the file identified by `RecNo`
     * @param bRecNo Record no where it should read the data.
     * <li>0000000: Next Record (Q)</li>
     * <li>0000001: First Record (Q)</li>
     * <li>0000010: Last Record (Q)</li>
     * <li>0000011: reserved</li>
     * <li>anyRecNo: Record Number = anyRecNo>3</li>
     * @param P2 SFI  ( Bits 8-4 ) plus Reading mode  ( b3-b1)
     * <li>000 Record read in one application session (Q)</li>
     * <li>001 Record read in current application session (Q)</li>
     * <li>100 Record identifier contains a short file identifier (Q)</li>
     * <li>101 Next record  </li>
     * <li>110 Previous record  </li>
     * 
     * @param le Number of bytes to be read.  User readable bytes length( or) 0000 for max readable length. Depends on the size of the data file. If Le = "0000" readable length will be upto 256 bytes.
     * @param bResponseBuffer Response data buffer.
     * @return Returns Function status. Positive value= bytes read on success , negative value indicates failed. <br>
     *         <b><code>READ_TIME_OUT (-1)</code></b> if read time out occurred. <br>
     *         <b><code>PARAM_ERROR (-2)</code></b> if incorrect parameters have been passed. <br>
     *         <b><code>SC_FAILURE (-3)</code></b> if other failures has occurred. <br>
     *         <b><code>SC_ILLEGAL_LIBRARY (-50)</code></b> if a ILLEGAL LIBRARY is detected. <br>
     *         <b><code>SC_DEMO_VERSION(-51)</code></b> if library is valid in demo version. <br>
     *         <b><code>SC_INACTIVE_PERIPHERAL (-52)</code></b> if this feature is  not supported. <br>
     *         <b><code>SC_INVALID_DEVICE_ID(-53)</code></b> if library  used in invalid device. <br>
     *         <b><code>-2xyz Reader errors </code></b>  Refer to Appendix for other response codes. <br>
     * <b>NOTE: </b>For PRIMARY Smartcard Reader use  SC_ISO_MODE mode.
     *     <p>On Demo version it returns <b><code>SC_DEMO_VERSION(-51)</code></b>.
     */
    public int iSCReadRecord(byte bRecNo, byte P2, byte le, byte[] bResponseBuffer) {
        if (!this.setup.isActivated())
        {
            return SC_DEMO_VERSION;
        }

        if ((setup.getModeIndex() == Setup.primarySmartcardCode) && !this.setup.isPrimarySmartcardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if ((setup.getModeIndex() == Setup.secondarySmartcardCode) && !this.setup.isSecondarySmartcardSelected()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (this.setup.isStreamsReinitialized() && this.setup.isSmartcardStreamsChanged()) {
            reinitStreams();
        }

        int result = validateSetup();
        if (result != 0) {
            return result;
        }

        if ((!needsActivation && (this.setup.getModeIndex() == Setup.primarySmartcardCode || this.setup.getModeIndex() == Setup.secondarySmartcardCode))
                || activateReader() == 0) {
            if ((this.inStream != null) && (this.outStream != null)) {
                return readRecord(this.outStream, this.inStream, bRecNo, P2, le, bResponseBuffer);
            } else {
                return SC_FAILURE;
            }
        } else {
            return SC_INACTIVE_PERIPHERAL;
        }
    }

    /**
     * 
     * @param out Output Stream
     * @param in Input Stream
     * @param bRecNo Record number
     * @param P2 Parameter 2
     * @param le Length
     * @param bResponseBuffer Response Buffer
     * @return operation status
     */
    private int readRecord(OutputStream out, InputStream in, byte bRecNo, byte P2, byte le,
            byte[] bResponseBuffer) {
        if ((in == null) || (out == null)) {
            return PARAM_ERROR;
        }

        // bRecNo goes out as P1 and P2 unchanged. Lc is 0, so the APDU is header + Le.
        byte ins = INS_READ_RECORD;
        byte[] data = new byte[] {};
        byte lc = (byte) 0x0000;
        return buildAndSendApdu(ins, bRecNo, P2, lc, data, le, out, in,
                bResponseBuffer);

    }

    /**
     * Function writes the Binary data to the  Elementary File( EF) in various Structures.
     * <br><br>
     *     This command overwrites the existing data.
     *     The Data should be written in the Record format,
     *     variable length record(tag exchange and Simple TLV).
     * 
     * @param blShortFileId Set to <code>false</code> for Read the selected file,
     * or  set to<code>true</code> for Read the file using given short file identifier(SFI).
     * @param P1 Short File Identifier( or) Offset Value. For the 1st Method User has to pass Short File identifier and in the 2nd User has to pass 1st byte of the offset.
     * @param P2 Offset Value. For the 1st Method User has to pass Offset value which is the last byte of the offset and in the 2nd Method User has to pass 2nd byte of the offset value.
     * @param stBinaryData Binary data to be written.
     * @param bResponseBuffer Response data buffer
     * @return Returns Function status.
     * Return  <b><code>SC_SUCCESS (0)</code></b> if written successfully. <br>
     *         <b><code>READ_TIME_OUT (-1)</code></b> if read time out occurred. <br>
     *         <b><code>PARAM_ERROR (-2)</code></b> if incorrect parameters have been passed. <br>
     *         <b><code>SC_FAILURE (-3)</code></b> if other failures has occurred. <br>
     *         <b><code>SC_Lc_Length_EXCEEDED (-13)</code></b>If Lc Bytes execeeded. <br>
     *         <b><code>SC_ILLEGAL_LIBRARY (-50)</code></b> if a ILLEGAL LIBRARY is detected. <br>
     *         <b><code>SC_DEMO_VERSION(-51)</code></b> if library is valid in demo version. <br>
     *         <b><code>SC_INACTIVE_PERIPHERAL (-52)</code></b> if this feature is  not supported. <br>
     *         <b><code>SC_INVALID_DEVICE_ID(-53)</code></b> if library  used in invalid device. <br>
     *         <b><code>-2xyz Reader errors </code></b> Refer to Appendix for other response codes. <br>
     * <b>NOTE: </b>For PRIMARY Smartcard Reader use  SC_ISO_MODE mode.
     *     <p>On Demo version it returns <b><code>SC_DEMO_VERSION(-51)</code></b>.
     */
    public int iSCWriteBinary(boolean blShortFileId, byte P1, byte P2, String stBinaryData,
            byte[] bResponseBuffer) {
        if (blShortFileId) {
            // This overload sets bit 8 of P1 for a short file id: 0x05 becomes 0x85, and 0x85
            // stays 0x85. The byte overload then sends P1 unchanged.
            P1 = (byte) (P1 | (byte) 0x80);
        }
        return iSCWriteBinary(P1, P2, stBinaryData, bResponseBuffer);
    }

    /**
     * Function write binary writes the Binary data to the  Elementary File( EF) in various Structures.<br>
     * This command overwrites the existing data.
     * The Data should be written in the Record format,
     * variable length record(tag exchange and Simple TLV). 
     * @param P1 Offset Value. For the 1st Method User has to pass Short File identifier and in the 2nd User has to pass 1st byte of the offset.
     * @param P2 Offset Value. This is the second byte of the offset value. You should always send this value as 00h only.
     * @param stBinaryData  Binary data to be written.
     * @param bResponseBuffer Response data buffer.
     * @return Returns Function status. <br>
     * Return  <b><code>SC_SUCCESS (0)</code></b> if written successfully. <br>
     *         <b><code>READ_TIME_OUT (-1)</code></b> if read time out occurred. <br>
     *         <b><code>PARAM_ERROR (-2)</code></b> if incorrect parameters have been passed. <br>
     *         <b><code>SC_FAILURE (-3)</code></b> if other failures has occurred. <br>
     *         <b><code>SC_Lc_Length_EXCEEDED (-13)</code></b>If Lc Bytes execeeded. <br>
     *         <b><code>SC_ILLEGAL_LIBRARY (-50)</code></b> if a ILLEGAL LIBRARY is detected. <br>
     *         <b><code>SC_DEMO_VERSION(-51)</code></b> if library is valid in demo version. <br>
     *         <b><code>SC_INACTIVE_PERIPHERAL (-52)</code></b> if this feature is  not supported. <br>
     *         <b><code>SC_INVALID_DEVICE_ID(-53)</code></b> if library  used in invalid device. <br>
     *         <b><code>-2xyz Reader errors </code></b> Refer to Appendix for other response codes <br>
     * <b>NOTE: </b> For PRIMARY Smartcard Reader use  SC_ISO_MODE mode.
     *     <p>On Demo version it returns <b><code>SC_DEMO_VERSION(-51)</code></b>.
     */
    public int iSCWriteBinary(byte P1, byte P2, String stBinaryData, byte[] bResponseBuffer) {
        // Same gate as the other file calls. P1 reaches the card unchanged.
        if (!this.setup.isActivated())
        {
            return SC_DEMO_VERSION;
        }

        if ((setup.getModeIndex() == Setup.primarySmartcardCode) && !this.setup.isPrimarySmartcardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if ((setup.getModeIndex() == Setup.secondarySmartcardCode) && !this.setup.isSecondarySmartcardSelected()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (this.setup.isStreamsReinitialized() && this.setup.isSmartcardStreamsChanged()) {
            reinitStreams();
        }

        int result = validateSetup();
        if (result != 0) {
            return result;
        }

        if ((!needsActivation && (this.setup.getModeIndex() == Setup.primarySmartcardCode || this.setup.getModeIndex() == Setup.secondarySmartcardCode))
                || activateReader() == 0) {
            if ((this.inStream != null) && (this.outStream != null)) {
                return writeBinary(this.outStream, this.inStream, P1, P2, stBinaryData,
                        bResponseBuffer);
            } else {
                return SC_FAILURE;
            }
        } else {
            return SC_INACTIVE_PERIPHERAL;
        }
    }

    /**
     * 
     * @param out Output byte stream
     * @param in Input byte stream
     * @param P1 P1
     * @param P2 P2
     * @param stBinaryData Binary data
     * @param bResponseBuffer Response buffer
     * @return status of operation
     */
    private int writeBinary(OutputStream out, InputStream in, byte P1, byte P2,
            String stBinaryData, byte[] bResponseBuffer) {

        if ((in == null) || (out == null)) {
            return PARAM_ERROR;
        }
        byte[] stBinaryDataBytes = new byte[] {};
        byte stBinaryDataLength = (byte) 0x00;
        byte ins = 0x00;
        byte le = 0x00;

        try {

            if ((stBinaryData != null) && !stBinaryData.equals("")) {
                // File Attributes are passed, Check parameters
                // Check of Parameters

                stBinaryDataBytes = HexString.hexToBuffer(stBinaryData);
                if (help)
                    Log.d(TAG, "The stBinaryData Length is: " + stBinaryDataBytes.length);
                if (stBinaryDataBytes.length > 249) {
                    // Data Length
                    Log.e(TAG,
                            "The Binary Data Length <" + stBinaryDataBytes.length
                            + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }
                stBinaryDataLength = (byte) stBinaryDataBytes.length;
                if (help)
                    Log.d(TAG,
                            "The Lc Length is: " + stBinaryDataLength + " : "
                                    + String.format("%d - %02X", stBinaryDataLength, stBinaryDataLength));
            }
            // Le is appended as 00 even for a write, e.g. AABBCC at offset 0 gives 00 D0 00 00 03
            // AA BB CC 00.
            ins = INS_WRITE_BINARY;
            le = 0x00;
            return buildAndSendApdu(ins, P1, P2, stBinaryDataLength, stBinaryDataBytes,
                    le, out, in, bResponseBuffer);
        } catch (NumberFormatException e) {
            return PARAM_ERROR;
        }
    }

    /**
     * Function is used to write a record to the elementary file of LINEAR FIXED/CYCLIC type.<br>
     * @param bRecNo  RecNo Record number:
     * <li>0000 0000 : Current</li>
     * <li>0000 0001 : Current</li>
     * <li>anyRecNo  : Record Number = anyRecNo</li>
     * @param P2  High-order six bits of P2b.b8 to b3 indicate SFI or b8 to b4 indicate selected EF.
     * @param stBinaryData Binary data to be written.
     * @param bResponseBuffer  Response data buffer.
     * @return  Returns Function status.<br>
     * Return  <b><code>SC_SUCCESS (0)</code></b> if written successfully. <br>
     *         <b><code>READ_TIME_OUT (-1)</code></b> if read time out occurred. <br>
     *         <b><code>PARAM_ERROR (-2)</code></b> if incorrect parameters have been passed. <br>
     *         <b><code>SC_FAILURE (-3)</code></b> if other failures has occurred. <br>
     *         <b><code>SC_Lc_Length_EXCEEDED (-13)</code></b>If Lc Bytes execeeded. <br>
     *         <b><code>SC_ILLEGAL_LIBRARY (-50)</code></b> if a ILLEGAL LIBRARY is detected.<br>
     *         <b><code>SC_DEMO_VERSION(-51)</code></b> if library is valid in demo version. <br>
     *         <b><code>SC_INACTIVE_PERIPHERAL (-52)</code></b> if this feature is  not supported. <br>
     *         <b><code>SC_INVALID_DEVICE_ID(-53)</code></b>  if library used in invalid device. <br>
     *         <b><code>-2xyz Reader errors </code></b>  Refer to Appendix for other response codes <br>
     * <b>NOTE: </b>For PRIMARY Smartcard Reader use  SC_ISO_MODE mode.
     *     <p>On Demo version it returns <b><code>SC_DEMO_VERSION(-51)</code></b>.
     */
    public int iSCWriteRecord(byte bRecNo, byte P2, String stBinaryData, byte[] bResponseBuffer) {
        if (!this.setup.isActivated())
        {
            return SC_DEMO_VERSION;
        }

        if ((setup.getModeIndex() == Setup.primarySmartcardCode) && !this.setup.isPrimarySmartcardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if ((setup.getModeIndex() == Setup.secondarySmartcardCode) && !this.setup.isSecondarySmartcardSelected()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (this.setup.isStreamsReinitialized() && this.setup.isSmartcardStreamsChanged()) {
            reinitStreams();
        }

        int result = validateSetup();
        if (result != 0) {
            return result;
        }

        if ((!needsActivation && (this.setup.getModeIndex() == Setup.primarySmartcardCode || this.setup.getModeIndex() == Setup.secondarySmartcardCode))
                || activateReader() == 0) {
            if ((this.inStream != null) && (this.outStream != null)) {
                return writeRecord(this.outStream, this.inStream, bRecNo, P2, stBinaryData,
                        bResponseBuffer);
            } else {
                return SC_FAILURE;
            }
        } else {
            return SC_INACTIVE_PERIPHERAL;
        }
    }

    /**
     * 
     * @param out Output stream
     * @param in Input stream
     * @param recNo Record no
     * @param P2 Parameter 2
     * @param stBinaryData Binary data
     * @param bResponseBuffer Response buffer
     * @return operation status
     */
    private int writeRecord(OutputStream out, InputStream in, byte recNo, byte P2,
            String stBinaryData, byte[] bResponseBuffer) {

        if ((in == null) || (out == null)) {
            return PARAM_ERROR;
        }
        byte[] stBinaryDataBytes = new byte[] {};
        byte stBinaryDataLength = (byte) 0x00;
        byte ins = 0x00;
        byte le = 0x00;

        try {

            if ((stBinaryData != null) && !stBinaryData.equals("")) {
                // File Attributes are passed, Check parameters
                // Check of Parameters

                stBinaryDataBytes = HexString.hexToBuffer(stBinaryData);

                stBinaryDataLength = (byte) stBinaryDataBytes.length;
                if (stBinaryDataBytes.length > 249) {
                    // Data Length
                    Log.e(TAG,
                            "The stBinaryData Length <" + stBinaryDataBytes.length
                            + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }

            }
            ins = INS_WRITE_RECORD;

            le = 0x00;

            // The record number goes out as P1, with INS D2 and Le 00.
            return buildAndSendApdu(ins, recNo, P2, stBinaryDataLength, stBinaryDataBytes, le,
                    out, in, bResponseBuffer);
        } catch (NumberFormatException e) {
            return PARAM_ERROR;
        }
    }

    /**
     * Function writes the Binary data to the  Elementary File( EF) in various Structures.<br>
     * 
     * @param blShortFileId Set to <code>false</code> for Read the selected file,
     * or  set to<code>true</code> for Read the file using given short file identifier ( SFI).
     * @param P1 Short File Identifier( or) Offset Value. For the 1st Method User has to pass Short File identifier and in the 2nd User has to pass 1st byte of the offset.
     * @param P2 Offset Value. For the 1st Method User has to pass Offset value which is the last byte of the offset and in the 2nd Method User has to pass 2nd byte of the offset value.
     * @param stBinaryData Binary data to be written.
     * @param bResponseBuffer Response data buffer
     * @return  Returns Function status. <br>
     * Return  <b><code>SC_SUCCESS (0)</code></b> if written successfully. <br>
     *         <b><code>READ_TIME_OUT (-1)</code></b> if read time out occurred. <br>
     *         <b><code>PARAM_ERROR (-2)</code></b> if incorrect parameters have been passed. <br>
     *         <b><code>SC_FAILURE (-3)</code></b> if other failures has occurred. <br>
     *         <b><code>SC_Lc_Length_EXCEEDED (-13)</code></b>If Lc Bytes execeeded. <br>
     *         <b><code>SC_ILLEGAL_LIBRARY (-50)</code></b> if a ILLEGAL LIBRARY is detected. <br>
     *         <b><code>SC_DEMO_VERSION(-51)</code></b> if library is valid in demo version. <br>
     *         <b><code>SC_INACTIVE_PERIPHERAL (-52)</code></b> if this feature is  not supported. <br>
     *         <b><code>SC_INVALID_DEVICE_ID(-53)</code></b>  if library used in invalid device. <br>
     *         <b><code>-2xyz Reader errors </code></b>  Refer to Appendix for other response codes <br>
     * <b>NOTE: </b>For PRIMARY Smartcard Reader use  SC_ISO_MODE mode.
     *     <p>On Demo version it returns <b><code>SC_DEMO_VERSION(-51)</code></b>.
     */
    public int iSCUpdateBinary(boolean blShortFileId, byte P1, byte P2, String stBinaryData,
            byte[] bResponseBuffer) {
        if (!this.setup.isActivated())
        {
            return SC_DEMO_VERSION;
        }

        if ((setup.getModeIndex() == Setup.primarySmartcardCode) && !this.setup.isPrimarySmartcardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if ((setup.getModeIndex() == Setup.secondarySmartcardCode) && !this.setup.isSecondarySmartcardSelected()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (this.setup.isStreamsReinitialized() && this.setup.isSmartcardStreamsChanged()) {
            reinitStreams();
        }

        int result = validateSetup();
        if (result != 0) {
            return result;
        }

        if ((!needsActivation && (this.setup.getModeIndex() == Setup.primarySmartcardCode || this.setup.getModeIndex() == Setup.secondarySmartcardCode))
                || activateReader() == 0) {
            if ((this.inStream != null) && (this.outStream != null)) {
                return updateBinary(this.outStream, this.inStream, blShortFileId, P1, P2, stBinaryData,
                        bResponseBuffer);
            } else {
                return SC_FAILURE;
            }
        } else {
            return SC_INACTIVE_PERIPHERAL;
        }
    }

    /**
     * 
     * @param out Output byte stream
     * @param in Input byte stream
     * @param blShortFileId Short file ID
     * @param P1  P1
     * @param P2  P2
     * @param stBinaryData Binary data
     * @param bResponseBuffer Response buffer
     * @return operation status
     */
    private int updateBinary(OutputStream out, InputStream in, boolean blShortFileId, byte P1,
            byte P2, String stBinaryData, byte[] bResponseBuffer) {
        if ((in == null) || (out == null)) {
            return PARAM_ERROR;
        }

        byte[] stBinaryDataBytes = new byte[] {};
        byte stBinaryDataLength = (byte) 0x00;
        byte ins = 0x00;
        byte le = 0x00;

        try {

            if ((stBinaryData != null) && !stBinaryData.equals("")) {
                // File Attributes are passed, Check parameters
                // Check of Parameters

                stBinaryDataBytes = HexString.hexToBuffer(stBinaryData);
                stBinaryDataLength = (byte) stBinaryDataBytes.length;
                if (stBinaryDataBytes.length > 249) {
                    // Data Length
                    Log.e(TAG,
                            "The stBinaryData Length <" + stBinaryDataBytes.length
                            + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }

            }

            if (blShortFileId) {
                ins = INS_UPDATE_BINARY;
                // For a short file id, bit 8 of P1 is flipped by subtracting 0x80 (0x05 and 0x85
                // swap), not set as in iSCWriteBinary.
                P1 = (byte) (P1 - (byte) 0x80);
                return buildAndSendApdu(ins, P1, P2, stBinaryDataLength, stBinaryDataBytes,
                        le, out, in, bResponseBuffer);
            } else {
                ins = INS_UPDATE_BINARY;

                return buildAndSendApdu(ins, P1, P2, stBinaryDataLength, stBinaryDataBytes,
                        le, out, in, bResponseBuffer);
            }
        } catch (NumberFormatException e) {
            return PARAM_ERROR;
        }
    }

    /**
     *  Function overwrites the record identified by RecNo
     * @param bRecNo Record No
     * <li>0000 0000 : Current Record (Q)</li>
     * <li>0000 0001 : Current Record (Q)</li>
     * <li>any RecNo  : Record Number  =  RecNo > 3</li>
     * @param P2 High-order six bits of P2   b8 to b3 indicate SFI or b8 to b4 indicate selected EF.
     * @param stBinaryData Binary data 
     * @param bResponseBuffer Response data buffer
     * @return  Returns Function status.
     * Return  <b><code>SC_SUCCESS (0)</code></b> if written successfully. <br>
     *         <b><code>READ_TIME_OUT (-1)</code></b> if read time out occurred. <br>
     *         <b><code>PARAM_ERROR (-2)</code></b> if incorrect parameters have been passed. <br>
     *         <b><code>SC_FAILURE (-3)</code></b> if other failures has occurred. <br>
     *         <b><code>SC_Lc_Length_EXCEEDED (-13)</code></b>If Lc Bytes execeeded. <br>
     *         <b><code>SC_ILLEGAL_LIBRARY (-50)</code></b> :if a ILLEGAL LIBRARY is detected.<br>
     *         <b><code>SC_DEMO_VERSION(-51)</code></b> if library is valid in demo version. <br>
     *         <b><code>SC_INACTIVE_PERIPHERAL (-52)</code></b> if this feature is  not supported. <br>
     *         <b><code>SC_INVALID_DEVICE_ID(-53)</code></b> if library used in invalid device.<br>
     * 		   <b><code>-2xyz Reader errors </code></b>  Refer to Appendix for other response codes<br>
     * <b>NOTE: </b>For PRIMARY Smartcard Reader use  SC_ISO_MODE mode.<br>
     *     <p>On Demo version it returns <b><code>SC_DEMO_VERSION(-51)</code></b>.
     */
    public int iSCUpdateRecord(byte bRecNo, byte P2, String stBinaryData, byte[] bResponseBuffer) {
        if (!this.setup.isActivated())
        {
            return SC_DEMO_VERSION;
        }

        if ((setup.getModeIndex() == Setup.primarySmartcardCode) && !this.setup.isPrimarySmartcardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if ((setup.getModeIndex() == Setup.secondarySmartcardCode) && !this.setup.isSecondarySmartcardSelected()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (this.setup.isStreamsReinitialized() && this.setup.isSmartcardStreamsChanged()) {
            reinitStreams();
        }

        int result = validateSetup();
        if (result != 0) {
            return result;
        }

        if ((!needsActivation && (this.setup.getModeIndex() == Setup.primarySmartcardCode || this.setup.getModeIndex() == Setup.secondarySmartcardCode))
                || activateReader() == 0) {
            if ((this.inStream != null) && (this.outStream != null)) {
                return updateRecord(this.outStream, this.inStream, bRecNo, P2, stBinaryData,
                        bResponseBuffer);
            } else {
                return SC_FAILURE;
            }
        } else {
            return SC_INACTIVE_PERIPHERAL;
        }
    }

    /**
     * 
     * @param out Output byte stream
     * @param in Input byte stream
     * @param recNo Record No
     * @param P2 Parameter 2
     * @param stBinaryData Binary Data
     * @param bResponseBuffer Response Buffer
     * @return operation status
     */
    private int updateRecord(OutputStream out, InputStream in, byte recNo, byte P2,
            String stBinaryData, byte[] bResponseBuffer) {
        if ((in == null) || (out == null)) {
            return PARAM_ERROR;
        }

        byte[] stBinaryDataBytes = new byte[] {};
        byte stBinaryDataLength = (byte) 0x00;
        byte ins = 0x00;
        byte le = 0x00;

        try {

            if ((stBinaryData != null) && !stBinaryData.equals("")) {
                // File Attributes are passed, Check parameters
                // Check of Parameters

                stBinaryDataBytes = HexString.hexToBuffer(stBinaryData);
                stBinaryDataLength = (byte) stBinaryDataBytes.length;
                if (stBinaryDataBytes.length > 249) {
                    // Data Length
                    Log.e(TAG,
                            "The stBinaryData Length <" + stBinaryDataBytes.length
                            + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }

            }
            // The record number goes out as P1, with INS DC and Le 00.
            ins = INS_UPDATE_RECORD;

            return buildAndSendApdu(ins, recNo, P2, stBinaryDataLength, stBinaryDataBytes, le,
                    out, in, bResponseBuffer);
        } catch (NumberFormatException e) {
            return PARAM_ERROR;
        }
    }

    /**
     * Erase the data from the binary file.
     * @param blShortFileId Short file ID
     * @param P1 P1
     * @param P2  P2
     * @param stBinaryData Binary data
     * @param bResponseBuffer Response Buffer
     * @return operation status
     */
    public int iSCEraseBinary(boolean blShortFileId, byte P1, byte P2, String stBinaryData,
            byte[] bResponseBuffer) {
        if (!this.setup.isActivated())
        {
            return SC_DEMO_VERSION;
        }

        if ((setup.getModeIndex() == Setup.primarySmartcardCode) && !this.setup.isPrimarySmartcardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if ((setup.getModeIndex() == Setup.secondarySmartcardCode) && !this.setup.isSecondarySmartcardSelected()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (this.setup.isStreamsReinitialized() && this.setup.isSmartcardStreamsChanged()) {
            reinitStreams();
        }

        int result = validateSetup();
        if (result != 0) {
            return result;
        }

        if ((!needsActivation && (this.setup.getModeIndex() == Setup.primarySmartcardCode || this.setup.getModeIndex() == Setup.secondarySmartcardCode))
                || activateReader() == 0) {
            if ((this.inStream != null) && (this.outStream != null)) {
                return eraseBinary(this.outStream, this.inStream, blShortFileId, P1, P2,
                        stBinaryData, bResponseBuffer);
            } else {
                return SC_FAILURE;
            }
        } else {
            return SC_INACTIVE_PERIPHERAL;
        }
    }

    /**
     * 
     * @param out Output byte stream
     * @param in Input byte stream
     * @param blShortFileId Short file ID
     * @param P1  P1
     * @param P2  P2
     * @param stBinaryData Binary data
     * @param bResponseBuffer Response buffer
     * @return operation status
     */
    private int eraseBinary(OutputStream out, InputStream in, boolean blShortFileId, byte P1,
            byte P2, String stBinaryData, byte[] bResponseBuffer) {

        if ((in == null) || (out == null)) {
            return PARAM_ERROR;
        }

        byte[] stBinaryDataBytes = new byte[] {};
        byte stBinaryDataLength = (byte) 0x00;
        byte ins = 0x00;
        byte le = 0x00;

        try {
            if ((stBinaryData != null) && !stBinaryData.equals("")) {
                // File Attributes are passed, Check parameters
                // Check of Parameters

                stBinaryDataBytes = HexString.hexToBuffer(stBinaryData);
                stBinaryDataLength = (byte) stBinaryDataBytes.length;
                if (stBinaryDataBytes.length > 249) {
                    // Data Length
                    Log.e(TAG,
                            "The stBinaryData Length <" + stBinaryDataBytes.length
                            + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }

            }
            if (blShortFileId) {
                ins = INS_ERASE_BINARY;
                // Same bit-8 flip of P1 as updateBinary. The data, if given, is sent as the
                // command body.
                P1 = (byte) (P1 - (byte) 0x80);
                return buildAndSendApdu(ins, P1, P2, stBinaryDataLength, stBinaryDataBytes,
                        le, out, in, bResponseBuffer);
            } else {
                ins = INS_ERASE_BINARY;

                return buildAndSendApdu(ins, P1, P2, stBinaryDataLength, stBinaryDataBytes,
                        le, out, in, bResponseBuffer);
            }
        } catch (NumberFormatException e) {
            return PARAM_ERROR;
        }
    }

    /**
     * Function appends a record to the end of the transparent file identified by its SFI (or selected).
     * @param P1 P1
     * @param P2   Offset Value. This is the second byte of the offset value.
     * @param stBinaryData Binary data
     * @param bResponseBuffer Response Buffer
     * @return operation status
     */
    public int iSCAppendRecord(byte P1, byte P2, String stBinaryData, byte[] bResponseBuffer) {
        if (!this.setup.isActivated())
        {
            return SC_DEMO_VERSION;
        }

        if ((setup.getModeIndex() == Setup.primarySmartcardCode) && !this.setup.isPrimarySmartcardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if ((setup.getModeIndex() == Setup.secondarySmartcardCode) && !this.setup.isSecondarySmartcardSelected()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (this.setup.isStreamsReinitialized() && this.setup.isSmartcardStreamsChanged()) {
            reinitStreams();
        }

        int result = validateSetup();
        if (result != 0) {
            return result;
        }

        if ((!needsActivation && (this.setup.getModeIndex() == Setup.primarySmartcardCode || this.setup.getModeIndex() == Setup.secondarySmartcardCode))
                || activateReader() == 0) {
            if ((this.inStream != null) && (this.outStream != null)) {
                return appendRecord(this.outStream, this.inStream, P1, P2, stBinaryData,
                        bResponseBuffer);
            } else {
                return SC_FAILURE;
            }
        } else {
            return SC_INACTIVE_PERIPHERAL;
        }
    }

    /**
     * 
     * @param out Output Stream
     * @param in Input Stream
     * @param P1 Parameter 1
     * @param P2 Parameter 2
     * @param stBinaryData Binary Data
     * @param bResponseBuffer  Response Buffer
     * @return status of operation
     */
    private int appendRecord(OutputStream out, InputStream in, byte P1, byte P2,
            String stBinaryData, byte[] bResponseBuffer) {

        if ((in == null) || (out == null)) {
            return PARAM_ERROR;
        }
        byte[] stBinaryDataBytes = new byte[] {};
        byte stBinaryDataLength = (byte) 0x00;
        byte ins = 0x00;
        byte le = 0x00;
        try {
            if ((stBinaryData != null) && !stBinaryData.equals("")) {
                // File Attributes are passed, Check parameters
                // Check of Parameters

                stBinaryDataBytes = HexString.hexToBuffer(stBinaryData);
                stBinaryDataLength = (byte) stBinaryDataBytes.length;
                if (stBinaryDataBytes.length > 249) {
                    // Data Length
                    Log.e(TAG,
                            "The stBinaryData Length <" + stBinaryDataBytes.length
                            + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED;
                }

            }
            // P1 and P2 go out as given, with INS E2 and Le 00.
            ins = INS_APPEND_RECORD;

            return buildAndSendApdu(ins, P1, P2, stBinaryDataLength, stBinaryDataBytes,
                    le, out, in, bResponseBuffer);
        } catch (NumberFormatException e) {
            return PARAM_ERROR;
        }
    }

    /**
     * 
     * @param ins Instruction
     * @param P1 Parameter 1
     * @param P2 Parameter 2
     * @param lc Length
     * @param data Data
     * @param readable_bytes Data length
     * @param out Output Stream
     * @param in Input Stream
     * @param bResponseData Response Data
     * @return status of operation or -2
     */
    private int buildAndSendApdu(byte ins, byte P1, byte P2, byte lc, byte[] data,
            byte readable_bytes, OutputStream out, InputStream in, byte[] bResponseData) {
        ByteBuffer byteBuffer = new ByteBuffer();
        int iLc = 0x0000;
        int iLe = 0x0000;
        // The class byte is always 0x00, and INS, P1 and P2 come straight from the caller.
        byte[] header = { 0x00, ins, P1, P2 };
        // Lc and Le are treated as unsigned, 0 to 255. The byte arguments are negative for values
        // above 127, e.g. Lc 200 arrives as -56 and is masked back to 200.
        iLc = lc & 0x00FF;
        iLe = readable_bytes & 0x00FF;
        if (in == null || out == null) {
            return PARAM_ERROR;
        }

        // With both values masked to 0..255, only two layouts come out. Lc 0 gives header + Le (5
        // bytes), and any other Lc gives header + Lc + data + Le. Le is always appended, even as
        // 00. The data array is appended whole, so its length must equal Lc. Example: read binary
        // at offset 0 with Le 10 gives 00B0000010, and writing AABBCC at offset 0 gives
        // 00D0000003AABBCC00.
        if ((iLc < 0) && (iLe < 0)) {
            byteBuffer.appendBytes(header);
        } else if ((iLc <= 0) && (iLe >= 0)) {
            byteBuffer.appendBytes(header);
            byteBuffer.appendByte(readable_bytes);
        } else if ((iLc > 0) && (iLe < 0)) {
            byteBuffer.appendBytes(header);
            byteBuffer.appendByte(lc);
            byteBuffer.appendBytes(data);
        } else if ((iLc > 0) && (iLe >= 0)) {
            byteBuffer.appendBytes(header);
            byteBuffer.appendByte(lc);
            byteBuffer.appendBytes(data);
            byteBuffer.appendByte(readable_bytes);
        } else {
            return PARAM_ERROR;
        }

        String hexCmd = HexString.bufferToHex(byteBuffer.getBuffer());
        if (help)
            Log.e(TAG, "APDU Command: <" + hexCmd + ">");
        return sendApduHex(out, in, hexCmd, bResponseData);
    }

    /**
     * User has to pass mode in which the user wants to get the data (or) send the data.
     * <li>Use SC_ISO_MODE for EMV or ISO or SLE4442  </li>
     * <li>Use SC_EMV_MODE for ASYNCRONOUS Cards </li>
     * @param iMode  Mode in which the user want to works.
     * @return Returns Function status.
     * Return <b><code>SC_SUCCESS (0)</code></b>  if  success.  <br>
     *        <b><code>READ_TIME_OUT (-1)</code></b>  if read time out occurred.  <br>
     *        <b><code>PARAM_ERROR (-2)</code></b>  if incorrect parameters have been passed.  <br>
     *        <b><code>SC_FAILURE (-3)</code></b>   if other failures has occurred. <br>
     *        <b><code>SC_ILLEGAL_LIBRARY (-50)</code></b> if a ILLEGAL LIBRARY is detected.  <br>
     *        <b><code>SC_DEMO_VERSION(-51)</code></b> if library is valid in demo version. <br>
     *        <b><code>SC_INACTIVE_PERIPHERAL (-52)</code></b> if this feature is  not supported.  <br>
     *        <b><code>SC_INVALID_DEVICE_ID(-53)</code></b>   if library used in invalid device.  <br>
     *        <b><code>-2xyz Reader errors </code></b>  Refer to Appendix for other response codes  <br>
     * <b>NOTE: </b>For PRIMARY Smartcard Reader use  SC_ISO_MODE mode.<br>
     *     <p>On Demo version it returns <b><code>SC_DEMO_VERSION(-51)</code></b>.
     */

    public int iSetOperatingMode(int iMode) {
        if (!this.setup.isActivated())
        {
            return SC_DEMO_VERSION;
        }

        if ((setup.getModeIndex() == Setup.primarySmartcardCode) && !this.setup.isPrimarySmartcardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if ((setup.getModeIndex() == Setup.secondarySmartcardCode) && !this.setup.isSecondarySmartcardSelected()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (this.setup.isStreamsReinitialized() && this.setup.isSmartcardStreamsChanged()) {
            reinitStreams();
        }
        int result = validateSetup();
        if (result != 0) {
            return result;
        }

        if ((!needsActivation && (this.setup.getModeIndex() == Setup.primarySmartcardCode || this.setup.getModeIndex() == Setup.secondarySmartcardCode))
                || activateReader() == 0) {
            if ((this.inStream != null) && (this.outStream != null)) {
                // Only 21 (ISO) and 22 (EMV) are accepted, and only after the reader has been
                // activated.
                if ((iMode != SC_ISO_MODE) && (iMode != SC_EMV_MODE)) {
                    return PARAM_ERROR;
                }
                String hexCmd = "";
                // sendModeCommand needs at least 260 bytes; 270 are allocated.
                byte[] bResponseBuffer = new byte[270];

                // ISO sends 17 00 47 and EMV sends 17 00 45. The first reply byte is compared with
                // 47 or 45 below.
                if (iMode == SC_ISO_MODE) {
                    hexCmd = "170047";
                } else if (iMode == SC_EMV_MODE) {
                    hexCmd = "170045";
                }
                int iResponseLen = sendModeCommand(this.outStream, this.inStream, hexCmd,
                        bResponseBuffer);
                // Negative codes pass straight through. A 5-byte reply with status 0 gives 0 and
                // so returns SC_SUCCESS without the echo check below.
                if (iResponseLen < 1) {
                    return iResponseLen;
                }
                if (help)
                    Log.d(TAG, "Resp: " + HexString.bufferToHex(bResponseBuffer, 0, 1));
                String sHexResponse = HexString.bufferToHex(bResponseBuffer, 0, 1);

                // Either 47 or 45 counts as success, whichever mode was requested.
                if (sHexResponse.equals("47") || sHexResponse.equals("45")) {
                    if (help)
                        Log.d(TAG, "Resp:.......... " + sHexResponse);
                    return SC_SUCCESS;
                } else {
                    return SC_FAILURE;
                }

            } else {
                return SC_FAILURE;
            }
        } else {
            return SC_INACTIVE_PERIPHERAL;
        }
    }

    /**
     * 
     * @param out Output byte stream
     * @param in Input byte stream
     * @param hex Hex code
     * @param bRespData Response Data
     * @return operation status 
     */
    private int sendModeCommand(OutputStream out, InputStream in, String hex, byte[] bRespData) {
        // Sends a raw reader command, not an APDU, framed for the reader Setup currently selects.
        // The response layout matches sendApduHex: header, status, data, final byte.
        byte[] cmd = HexString.hexToBuffer(hex);
        byte[] frame;
        byte[] buffer;
        int len = 0;

        buffer = new byte[300];

        if (help)
            Log.d(TAG, "b " + this.primaryMode);
        if (help)
            Log.d(TAG, "b " + HexString.bufferToHex(cmd));
        updateReaderState();
        if (this.primaryMode)
        {
            frame = this.buildPrimaryFrame(cmd);
        }
        else if (this.secondaryMode)
        {
            frame = this.buildSecondaryFrame(cmd);
        }
        else
        {
            return PARAM_ERROR;
        }

        if (help)
            Log.d(TAG, "b " + HexString.bufferToHex(frame));
        if ((in == null) || (out == null)) {
            return PARAM_ERROR;
        }
        // This check runs after the frame has been built, so a short buffer still advances N(S).
        if (bRespData.length < 260) {
            return PARAM_ERROR;
        }

        if (help)
            Log.d(TAG, "d " + frame);
        SystemClock.sleep(200);
        try {
            startTimeout();
            len = transceive(frame, (byte) 0x07, out, in, buffer);
            cancelTimeout();
        } catch (Exception ex) {
            if (this.lastError == 6) {
                return READ_TIME_OUT;
            }
        }
        // -1 and -2 both become READ_TIME_OUT. 0 falls to the length check and becomes SC_FAILURE.
        // An exception escaping transceive leaves len at 0 unless lastError is 6.
        if (len < 0) {
            return READ_TIME_OUT;
        }
        if ((len < 5) || (len - 5 > bRespData.length)) {
            return SC_FAILURE;
        }

        if (help)
            Log.d(TAG, "Respose is: " + buffer.length + "\n" + HexString.bufferToHex(buffer, 0, len));

        int valCard = this.mapStatusByte(buffer[3]);
        if (buffer[3] == 0) {

            System.arraycopy(buffer, 4, bRespData, 0, len - 5);
            return len - 5;
        } else
            if ((buffer[3] == (byte) 0xE7) && (buffer[4] == 0x61)) {
                // Card reports more data available: fetch it with GET RESPONSE
                String hexData = "FF";
                SystemClock.sleep(200);
                try {
                    hexData = HexString.bufferToHex(buffer, 5, 1);
                    if (help)
                        Log.d(TAG, "> Ruccursing Get Respose Command : 00C00000<" + hexData + ">");

                } catch (Exception e) {
                    Log.e(TAG, "> Idea didnt work");
                    e.printStackTrace();
                }

                byte[] bResponseBuffer = new byte[300];
                // GET RESPONSE goes through sendApduHex, which adds the 0x15 prefix and needs a
                // buffer of 256 or more bytes, hence 300.
                int iResponseLen = sendApduHex(out, in, "00C00000" + hexData, bResponseBuffer);
                if (iResponseLen > bRespData.length) {
                    return SC_FAILURE;
                }
                if (iResponseLen > 0) {
                    System.arraycopy(bResponseBuffer, 0, bRespData, 0, iResponseLen);
                    if (help)
                        Log.d(TAG,
                                "> Ruccursed Get Respose is : "
                                        + HexString.bufferToHex(bRespData, 0, iResponseLen));

                } else {
                    if (help)
                        Log.d(TAG, "> Ruccursed Failed : " + iResponseLen);
                }
                return iResponseLen;
            } else
                if (buffer[3] != 0) {
                    // Unlike sendApduHex, any nonzero status other than the 61xx case returns the
                    // mapped negative code, 0xE7 included.
                    System.arraycopy(buffer, 4, bRespData, 0, len - 5);
                    return valCard;

                } else {
                    return SC_FAILURE;
                }

    }

    /**
     * This function is used to Send and receive the APDU commands and responses between smart card reader and Host application.
     * @param stApduCommand APDU Command
     * @param bRespData Response buffer
     * @return Returns Function status.
     * Return <code>Positive Value : Length of Response data from Card on success. <br>
     *     <b><code>SC_SUCCESS (0)</code></b> if  success.  <br>
     *        <b><code>READ_TIME_OUT (-1)</code></b> if read time out occurred.  <br>
     *        <b><code>PARAM_ERROR (-2)</code></b> if incorrect parameters have been passed.  <br>
     *        <b><code>SC_FAILURE (-3)</code></b> if other failures has occurred. <br>
     *        <b><code>SC_ILLEGAL_LIBRARY (-50)</code></b> if a ILLEGAL LIBRARY is detected. <br>
     *        <b><code>SC_DEMO_VERSION(-51)</code></b> if library is valid in demo version. <br>
     *        <b><code>SC_INACTIVE_PERIPHERAL (-52)</code></b> if this feature is  not supported.  <br>
     *       <b><code>SC_INVALID_DEVICE_ID(-53)</code></b>  if library  used in invalid device.  <br>
     *        <b><code>-2xyz Reader errors </code></b> Refer to Appendix for other response codes.  <br>
     * <b>NOTE: </b>
     * For PRIMARY Smartcard Reader use  SC_ISO_MODE mode.<br>
     * For make the function simple; from our point of view APDU commands and response are in hex format.<br>
     *     <p>On Demo version it returns <b><code>SC_DEMO_VERSION(-51)</code></b>.
     */
    public int iSendReceiveApduCommand(String stApduCommand, byte[] bRespData) {
        // The argument is the hex text of a full APDU. sendApduHex prefixes it and limits the APDU
        // to 254 bytes.
        if (!this.setup.isActivated())
        {
            return SC_DEMO_VERSION;
        }

        if ((setup.getModeIndex() == Setup.primarySmartcardCode) && !this.setup.isPrimarySmartcardEnabled()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if ((setup.getModeIndex() == Setup.secondarySmartcardCode) && !this.setup.isSecondarySmartcardSelected()) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (this.setup.isStreamsReinitialized() && this.setup.isSmartcardStreamsChanged()) {
            reinitStreams();
        }
        int result = validateSetup();
        if (result != 0) {
            return result;
        }

        if ((!needsActivation && (this.setup.getModeIndex() == Setup.primarySmartcardCode || this.setup.getModeIndex() == Setup.secondarySmartcardCode))
                || activateReader() == 0) {
            if ((this.inStream != null) && (this.outStream != null)) {
                return sendApduHex(this.outStream, this.inStream, stApduCommand, bRespData);
            } else {
                return SC_FAILURE;
            }
        } else {
            return SC_INACTIVE_PERIPHERAL;
        }
    }

    /**
     * 
     * @param out OutputStream
     * @param in  InputStream
     * @param hex Commands
     * @param bRespData Response data
     * @return operation Status
     */
    private int sendApduHex(OutputStream out, InputStream in, String hex, byte[] bRespData) {
        // Every APDU sent to the reader gets this 0x15 prefix byte. The GET RESPONSE path below
        // calls back into this method, so its APDU gets the prefix too.
        hex = "15" + hex;
        byte[] cmd = HexString.hexToBuffer(hex);
        // The prefixed command may be at most 255 bytes, which leaves 254 for the APDU, e.g. 4
        // header + 1 Lc + 248 data + 1 Le. Longer input returns SC_Lc_Length_EXCEEDED before any
        // frame is built, so N(S) is not touched.
        if (cmd.length > 255) {
            Log.e(TAG, "The stBinaryData Length <" + cmd.length + "> Exceeded 249(0xF9)+6 bytes ");
            return SC_Lc_Length_EXCEEDED;
        }
        byte[] frame;
        byte[] buffer;
        int len = 0;

        buffer = new byte[300];
        updateReaderState();
        if (this.primaryMode)
        {
            frame = this.buildPrimaryFrame(cmd);
        }
        else if (this.secondaryMode)
        {
            frame = this.buildSecondaryFrame(cmd);
        }
        else
        {
            return PARAM_ERROR;
        }

        if ((in == null) || (out == null)) {
            return PARAM_ERROR;
        }
        // This check runs after the frame has been built, so a short buffer still advances this
        // reader's N(S). The buffer needs 256 bytes even when a shorter answer is expected.
        if (bRespData.length < 256) {
            return PARAM_ERROR;
        }
        SystemClock.sleep(20);
        try {
            startTimeout();
            len = transceive(frame, (byte) 0x07, out, in, buffer);

            cancelTimeout();
        } catch (Exception ex) {
            if (this.lastError == 6) {
                return READ_TIME_OUT;
            }
        }
        // Both -1 (timeout seen) and -2 from transceive become READ_TIME_OUT. A result of 0 (no
        // bytes, or an exception without a timeout) falls through to the length check and becomes
        // SC_FAILURE.
        if (len < 0) {
            return READ_TIME_OUT;
        }
        // A usable reply has three header bytes, the status byte and one final byte, so the
        // minimum is 5. Example: len 14 copies the 9 bytes buffer[4..12] and returns 9. The final
        // byte is never copied.
        if ((len < 5) || (len - 5 > bRespData.length)) {
            return SC_FAILURE;
        }

        if (help)
            Log.d(TAG, "Respose is: " + buffer.length + "\n" + HexString.bufferToHex(buffer, 0, len));

        int valCard = this.mapStatusByte(buffer[3]);
        // Status 0: the card's answer lies between the status byte and the final byte.
        if (buffer[3] == 0) {

            System.arraycopy(buffer, 4, bRespData, 0, len - 5);
            return len - 5;
        } else

            if ((buffer[3] == (byte) 0xE7) && (buffer[4] == 0x61)) {
                // Card reports more data available: fetch it with GET RESPONSE
                String hexData = "FF";
                // buffer[5] is the second status byte after 0x61 and is used as Le for GET
                // RESPONSE 00 C0 00 00. Example: a reply carrying E7 61 1C sends 00C000001C. If
                // the conversion throws, Le stays FF.
                SystemClock.sleep(200);
                try {

                    hexData = HexString.bufferToHex(buffer, 5, 1);
                    if (help)
                        Log.d(TAG, "> Ruccursing Get Respose Command : 00C00000<" + hexData + ">");
                } catch (Exception e) {
                    Log.e(TAG, "> Idea didnt work");
                    e.printStackTrace();
                }

                byte[] bResponseBuffer = new byte[300];
                // This call recurses. The nested call builds its own frame (flipping N(S) again)
                // and needs its own buffer of 256 or more bytes, hence 300. A further 61xx answer
                // recurses once more. Its result, negative codes included, is returned unchanged,
                // and bytes reach bRespData only when it is positive.
                int iResponseLen = sendApduHex(out, in, "00C00000" + hexData, bResponseBuffer);
                if (iResponseLen > bRespData.length) {
                    return SC_FAILURE;
                }
                if (iResponseLen > 0) {
                    System.arraycopy(bResponseBuffer, 0, bRespData, 0, iResponseLen);
                    if (help)
                        Log.d(TAG,
                                "> Ruccursed Get Respose is : "
                                        + HexString.bufferToHex(bRespData, 0, iResponseLen));

                } else {
                    if (help)
                        Log.d(TAG, "> Ruccursed Failed : " + iResponseLen);
                }
                return iResponseLen;
            } else if (buffer[3] == (byte) 0xE7)
            {
                // Any other 0xE7 reply is passed back as data with a positive length rather than
                // as -2024 (CARD_RESP_ERROR).
                System.arraycopy(buffer, 4, bRespData, 0, len - 5);
                return len - 5;
            } else if (buffer[3] != 0) {
                // Other nonzero statuses also copy the reply bytes into bRespData, but return the
                // mapped negative code.
                System.arraycopy(buffer, 4, bRespData, 0, len - 5);
                return valCard;

            } else {
                return SC_FAILURE;
            }

    }

    /**
     * 
     * @param retCode Return Code
     * @return value
     */
    private int mapStatusByte(byte retCode) {
        // Maps a reader status byte to -(2000 + its index in errorTable), or to -3 (SC_FAILURE)
        // when the byte is not in the table. Example: 0xA2 sits at index 14 and gives -2014
        // (CARD_MALFUNCTION), and 0xF8 at index 26 gives -2026 (CARD_CONSUMING_MORE_POWER).
        // errorNames and the -20xx constants follow the same order, so an entry cannot be moved or
        // inserted without renumbering all three. Index 0 (status 0x00) would give -2000, but
        // every caller treats status 0 as success before it uses the mapped value.
        int val = -3;
        for (int i = 0; i < errorTable.length; i++) {
            if (errorTable[i] == retCode) {
                val = -1 * (2000 + i);
                break;
            }
        }

        return val;
    }

    /**
     * creates a task to stop the flush thread
     * @return stop thread task
     */
    private TimerTask createFlushStopTask() {
        // Runs on the Timer thread flushDelayMs after the drain starts. It interrupts and drops
        // the drain thread, then sets flushDone, which is volatile. That releases both the drain
        // loop and the wait in flushJunkData.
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
     * starts the thread to flush the data from buffer
     */
    private void startJunkFlush() {
        try {
            flushThread = new JunkFlushThread();
            flushThread.start();

            this.flushTimer = new Timer();
            this.flushTask = createFlushStopTask();
            this.flushTimer.schedule(this.flushTask, this.flushDelayMs);
        } catch (Exception ex) {
            this.lastError = -3;
        }
    }

    /**
     * stops the thread to flush the data from buffer
     */
    private void stopJunkFlush() {
        try {
            if (flushThread != null) {
                flushThread.interrupt();
            }
            flushThread = null;
            this.flushTimer.cancel();
            this.flushTask = null;
            this.flushTimer = null;
            flushThread = null;
            flushDone = true;
        } catch (Exception ex) {
            this.lastError = -3;
        }
    }

    /**
     * flushes the data from buffer
     */
    private void flushJunkData() {
        // Drains input for flushDelayMs. A thread reads and discards whatever arrives, and a timer
        // task stops it by setting flushDone. This method polls every 15 ms, so it returns about
        // 300 to 315 ms later, plus the 70 ms pause.
        try {

            if (help)
                Log.i(TAG, "FlushJunkData");
            // flushDone must be cleared before the thread starts, because both the thread's loop
            // and the wait below end on it.
            flushDone = false;
            startJunkFlush();
            do {
                SystemClock.sleep(15);
            } while (!flushDone);
            // Any exception inside stopJunkFlush only sets lastError to -3, and callers compare
            // lastError only with 6.
            stopJunkFlush();
            stopJunkFlush();
            SystemClock.sleep(70);
        } catch (Exception ex) {

            ex.printStackTrace();
        }

    }

    /**
     * Thread for flushing the junk data. 
     */
    private class JunkFlushThread extends Thread {
        /**
         * Discards input until flushDone is set. Each pass checks available() every 10 ms under
         * the stream's monitor.
         */
        @Override
        public void run() {
            try {
                while (true) {
                    int available;
                    do {
                        synchronized (inStream) {
                            available = inStream.available();
                        }
                        SystemClock.sleep(10);
                    } while ((available == 0) && !flushDone);

                    SystemClock.sleep(15);
                    // flushDone is checked again after the pause, so no read starts once the stop
                    // task has run.
                    if (flushDone) {
                        break;
                    }
                    if ((available > 0) && !flushDone) {
                        byte[] reader = new byte[available];
                        // The bytes are read and dropped. If the read returns fewer than
                        // available, the rest is taken on the next pass.
                        inStream.read(reader);
                    }
                    SystemClock.sleep(15);
                }

            } catch (Exception ex) {
                if (help)
                    Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
                // An exception ends the drain early, and setting flushDone here also ends the
                // caller's wait. SystemClock.sleep does not throw on interrupt, so the interrupt
                // from the stop task does not by itself end the loop; flushDone does.
                flushDone = true;
                ex.printStackTrace();

            }
            super.run();
        }

    }

    /**
     * 
     * @param data Data to Send
     * @param readMode Read Mode
     * @param out Output byte stream
     * @param in Input byte stream
     * @param respData Response Data
     * @return operation status length
     */
    private int transceive(byte[] data, byte readMode, OutputStream out, InputStream in,
            byte[] respData) {
        // Sends one frame and reads one reply into respData. It returns the count from the read,
        // or 0 when the streams are null, no read was done or an exception occurred. It returns -1
        // when the timeout flag was seen. Callers wrap it in startTimeout and cancelTimeout,
        // because the wait below ends only on input or on timedOut.
        int available = 0;
        // Both fields are cleared for each exchange. Callers then test lastError == 6 to tell a
        // timeout from other failures.
        this.timedOut = false;
        this.lastError = 0;
        if ((in == null) || (out == null)) {
            return 0;
        }

        try {
            // Stale input is drained first so it cannot be read as this reply. This adds
            // flushDelayMs (300 ms) plus a 70 ms pause to every exchange.
            flushJunkData();
            out.flush();
            out.write(data);
            // Adding this 25 ms, the flush and the 50 ms read delay, one exchange takes at least
            // about 300 + 70 + 25 + 50 = 445 ms.
            SystemClock.sleep(25);
            if (help)
                Log.d(TAG, "Sent Data:" + HexString.bufferToHex(data));

            // Polls available() in a tight loop while holding the stream's monitor, until a byte
            // arrives or the timeout task sets timedOut after 10 s. The drain thread takes the
            // same monitor, so it cannot read while this loop runs.
            synchronized (in) {
                while (true) {
                    if (this.timedOut) {
                        if (help)

                            Log.d(TAG, "Timeout Occourred");

                        this.lastError = 6;
                        return -1;
                    }
                    if (in.available() > 0) {
                        break;
                    }

                }
                // Only the sign of readMode matters here. The values 0x02, 0x05 and 0x07 used by
                // callers all read the same way.
                if (readMode > 0) {
                    SystemClock.sleep(50);
                    // There is exactly one read after 50 ms, and its size is limited by
                    // respData.length. Bytes that arrive later are discarded by the flush before
                    // the next exchange. The read can itself return -1 at end of stream.
                    available = in.read(respData);
                }
            }

            return available;
        } catch (Exception e) {

            if (help)
                Log.d(TAG, "Send Exception generated");
            if (this.lastError == 6) {
                return -2;
            }
            return 0;
        }
    }

    /**
     * Reset the PCBs and sequences of both readers.
     * Seq starts with 0.
     */
    private void resetPcbs() {
        // Same values as resetPrimaryPcb plus resetSecondaryPcb: PCB 0x42 (66, the field
        // initialiser) and N(S) 0 for both readers.
        this.primarySeq = 0;
        this.primaryPcb = (byte) 0x42;
        this.secondarySeq = 0;
        this.secondaryPcb = (byte) 0x42;
    }

    /**
     * primary sequence to 0 or 64 (value of N(S)).
     */
    private void togglePrimarySeq() {
        // Any nonzero N(S) becomes 0x00 and 0x00 becomes 0x40, so after this call N(S) is one of
        // those two values.
        if (this.primarySeq == 0x00) {
            this.primarySeq = 0x40;
        } else {
            this.primarySeq = 0x00;
        }
    }

    /**
     * secondary Sequence to 0 or 64 (value of N(S)).
     */
    private void toggleSecondarySeq() {
        if (this.secondarySeq == 0x00) {
            this.secondarySeq = 0x40;
        } else {
            this.secondarySeq = 0x00;
        }
    }

    /**
     * Function Used to Build up the Primary Frame from the Received Data.
     * @param data Data
     * @return  Frame
     */
    private byte[] buildPrimaryFrame(byte[] data) {
        // Builds one reader frame: PCB, N(S), length byte, payload, then an XOR checksum. The
        // frame is always payload length + 4 bytes. A 1-byte payload such as power-down gives a
        // 5-byte frame, and a 255-byte payload gives 259 bytes.
        byte[] respData;
        int dataLen = data.length;
        int crLen = dataLen;
        // The length field is a single byte, so a 256-byte payload is clamped to 255 and its last
        // byte is not copied. sendApduHex rejects anything over 255 bytes and the other callers
        // send 1 to 3 bytes, so no caller in this class hits this case.
        if (dataLen == 256) {
            crLen = dataLen - 1;
        }
        int cmdSize = crLen & 0x000000FF;
        if (help)
            Log.d(TAG,
                    "makeCmdFmtPri Gbp i/p Size of Command : " + cmdSize + ", ipLen: " + data.length
                    + ", crLen: " + crLen);

        int apduCmdIdx = 0x00;

        int minLen = 0x05;
        int totalLen = cmdSize + minLen;

        // 2 header bytes, 1 length byte, the command and 1 checksum byte
        respData = new byte[totalLen - 1];

        respData[apduCmdIdx++] = this.primaryPcb;
        respData[apduCmdIdx++] = this.primarySeq;

        // The length byte is the first byte decoded from crLen's hex text. crLen is at most 255
        // here, so that text has one or two digits.
        byte[] cmdLen = HexString.hexToBuffer(Integer.toHexString(crLen));
        respData[apduCmdIdx++] = cmdLen[0];

        for (int index = 0; index < cmdSize;) {
            respData[apduCmdIdx++] = data[index++];
        }

        respData = this.appendChecksum(respData, apduCmdIdx);

        // N(S) flips between 0x00 and 0x40 every time a frame is built, before anything is sent. A
        // frame that is later refused by a buffer check, fails to send or times out still advances
        // the sequence. updateReaderState may reset or flip it again before the next frame.
        if (this.primarySeq == 0x00) {
            this.primarySeq = 0x40;
        } else {
            this.primarySeq = 0x00;
        }

        byte[] frameData = new byte[totalLen - 1];
        System.arraycopy(respData, 0, frameData, 0, respData.length);

        return frameData;
    }

    /**
     * Function Used to Build up the Secondary Frame from the Received Data.
     * 
     * @param data Data
     * @return Frame
     */
    private byte[] buildSecondaryFrame(byte[] data) {
        // Same layout as buildPrimaryFrame, but it uses secondaryPcb and secondarySeq. The two
        // readers keep separate sequence state, so a command on one reader never moves the other's
        // N(S).
        byte[] respData;
        int dataLen = data.length;
        int crLen = dataLen;
        if (dataLen == 256) {
            crLen = dataLen - 1;
        }

        int cmdSize = crLen & 0x000000FF;
        if (help)
            Log.d(TAG,
                    "makeCmdFmtSec Gbp i/p Size of Command : " + cmdSize + ", ipLen: " + data.length
                    + ", crLen: " + crLen);

        int apduCmdIdx = 0x00;

        int minLen = 0x05;
        int totalLen = cmdSize + minLen;

        // 2 header bytes, 1 length byte, the command and 1 checksum byte
        respData = new byte[totalLen - 1];

        respData[apduCmdIdx++] = this.secondaryPcb;
        respData[apduCmdIdx++] = this.secondarySeq;

        byte[] cmdLen = HexString.hexToBuffer(Integer.toHexString(crLen));
        respData[apduCmdIdx++] = cmdLen[0];

        for (int index = 0; index < cmdSize;) {
            respData[apduCmdIdx++] = data[index++];
        }

        respData = this.appendChecksum(respData, apduCmdIdx);

        if (this.secondarySeq == 0x00) {
            this.secondarySeq = 0x40;
        } else {
            this.secondarySeq = 0x00;
        }

        byte[] frameData = new byte[totalLen - 1];
        System.arraycopy(respData, 0, frameData, 0, respData.length);

        return frameData;
    }

    /**
     * 
     * @param data Data
     * @param lastIndex Last INdex
     * @return Response Data
     */
    private static byte[] appendChecksum(byte[] data, int lastIndex) {
        // The checksum is the XOR of data[0] to data[lastIndex - 1] and is stored at
        // data[lastIndex]. The array is changed in place and the same array is returned, so
        // lastIndex must be below data.length. Example: 42 00 01 11 gives 0x42 ^ 0x00 ^ 0x01 ^
        // 0x11 = 0x52. As a result, the XOR of every byte of a finished frame is 0.
        byte checksum = (byte) 0x00;
        byte[] respData = data;
        for (int i = 0; i < lastIndex; i++) {
            checksum = (byte) (checksum ^ respData[i]);
        }
        respData[lastIndex] = checksum;
        return respData;
    }

    /**
     * Create a Task for the timeout.
     * @return assign the values
     */
    private TimerTask createTimeoutTask() {
        // Runs on the Timer thread and sets timedOut, which the wait loop in transceive polls.
        // transceive then records lastError 6, replacing the -1 stored here.
        return new TimerTask() {
            @Override
            public void run() {
                if (help)
                    Log.d(TAG, "Timeout Happened..........!");
                timedOut = true;
                lastError = (-1);

            }
        };
    }

    /**
     * Start the Timeout for Card to timer.
     */
    private void startTimeout() {
        try {
            if (help)
                Log.d(TAG, "Start the Timeout Timer");
            // Each start replaces this instance's reference with a new Timer.
            timeoutTimer = new Timer();
            this.timeoutTask = createTimeoutTask();
            // The exchange timeout is a fixed 10000 ms.
            timeoutTimer.schedule(this.timeoutTask, 10000L);
        } catch (Exception ex) {
            this.lastError = 10;
        }
    }

    /**
     * Cancel the Timeout Timer method, if any occurred.
     */
    private void cancelTimeout() {
        // Stops the Timer thread. A failure here, e.g. when no timer was started, is recorded as
        // lastError 10, a value callers do not test.
        try {
            if (help)
                Log.d(TAG, "Cancel the Timeout Timer");
            timeoutTimer.cancel();
            this.timeoutTask = null;
            timeoutTimer = null;
        } catch (Exception ex) {
            this.lastError = 10;
        }
    }

}
