package com.evdetra.api;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class exposes interface for transferring FPS image
 * to/from different file formats
 *
 */
public class FpsImageAPI {

	private static final String TAG = "Prowess SDK 1.1.9" + FpsImageAPI.class.getSimpleName();
	private static final boolean help = Setup.help;
	
	private static final int MASK_16 = 0xffff;		
	/**
	 * With MASK_16 = 0xffff these are 16384, 32768 and 49152, the quarter points of the 16-bit
	 * coding interval.
	 */
	private static final int QUARTER_16 = (MASK_16 + 1) / 4;
	private static final int HALF_16 = QUARTER_16 * 2;
	private static final int THREE_QUARTER_16 = QUARTER_16 * 3;
	private static int defaultLevel = 5;
	
	private static int[] freqHigh;
	private static int[] freqLow;
	private static int freqTotal;
									// Define constants
	private static final int	ERR_BAD_PARAM				= -691;
	private static final int	ERR_BAD_HEADER				= -692;
	private static final int	ERR_ALLOC					= -6;
	private static final int	ERR_INVALID_INPUT			= -5;
	private static final int	ERR_BAD_DATA				= -376;
	private static final int	ERR_DATA_END				= -690;
	private static final int	ERR_ALLOC_ALT				= -6;
	private static final int	ERR_GENERIC					= -1;
	private static final int	RESULT_OK					= 0;
	private static final int	CHANNELS_ALT				= 4;	//0..3
	private static final int	CHANNELS_MAX				= 3;
	
	/**
	 * This method Decompresses the Compressed RAW Data into Uncompressed RAW Data
	 * @param bCompressedRawData
	 * 				Compressed RAW Data
	 * @return byte[] Uncompressed RAW Data
	 */
	public static byte[] bGetUncompressedRawData(byte[] bCompressedRawData)
	{
		if (help)
			Log.d(TAG, "bGetUncompressedRawData");
		
		if (bCompressedRawData == null
				|| bCompressedRawData.length == 0) {
			if (bCompressedRawData == null)
				Log.e(TAG, "Invalid bCompressedRawData ");
			else
				Log.e(TAG, "Invalid bCompressedRawData Length "
						+ bCompressedRawData.length);
			return null;
		}
		// Inputs shorter than six bytes, or a negative size from getUncompressedSize making the
		// allocation throw, end up in the catch and return null; so does an error from decodeRaw.
		try {
			// Getting the size of Uncompressed_Raw_Data
			int iUncompressedRawDataLength = getUncompressedSize(
					bCompressedRawData, bCompressedRawData.length);

			// Initializing the Uncompressed_Raw_Data 
			byte[] bUncompressedRawData = new byte[iUncompressedRawDataLength];

			if (decodeRaw(bCompressedRawData, bCompressedRawData.length,
					bUncompressedRawData, bUncompressedRawData.length) != RESULT_OK)
				return null;

			return bUncompressedRawData;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * This method returns the Uncompressed RAW image length form the
	 * Compressed RAW Data
	 * @param i_ucCompressed
	 * 				Compressed RAW Data
	 * @param i_iCompressedSize
	 * 				Size of the Compressed RAW Data
	 * @return Uncompressed RAW Data Size
	 */
	private static int getUncompressedSize(byte[] i_ucCompressed,
			int i_iCompressedSize) {
		int l_iSize = 0;		
		if (i_ucCompressed == null)
			return ERR_INVALID_INPUT;
		if (i_iCompressedSize <= 0)
			return ERR_INVALID_INPUT;
		// Header layout: bytes 0-1 are the format id 0x00 0x0a, bytes 2-3 the rows and bytes 4-5
		// the columns, both little-endian. The size is rows * columns + 12; e.g. 400 rows by 256
		// columns give 102412.
		if (((i_ucCompressed[0] & 0xff) == 0x00)				// Check Format-Id
						&& ((i_ucCompressed[1] & 0xff) == 0x0a))
		{
			l_iSize = ((i_ucCompressed[4] & 0xff) + ((i_ucCompressed[5] & 0xff) * 256))	// Number of columns
					* ((i_ucCompressed[2] & 0xff) + ((i_ucCompressed[3] & 0xff) * 256));	// Number of rows
			l_iSize += 12;				// header length
		}		
		else
		{
			l_iSize = ERR_INVALID_INPUT;			// Invalid Data
		}
		return l_iSize;
	}
	
	/**
	 * This method Decodes Uncompressed RawData from Compressed
	 * @param io_ucCompressed
	 * 			Compressed RAW Data
	 * @param i_iCompressedSize
	 * 			Size of Compressed RAW Data
	 * @param io_ucUncompressed
	 * 			Uncompressed RAW Data(to be decompressed)
	 * @param i_iUncompressedSize
	 * 			Uncompressed RAW Data Size
	 * @return result of Decoding
	 */
	private static int decodeRaw(byte[] io_ucCompressed, int i_iCompressedSize,
			byte[] io_ucUncompressed, int i_iUncompressedSize) {
		int l_iSize;
		int l_iNoofRows;
		int l_iNoofColumns;		
		byte[] l_ucUncompressed, l_ucCompressed;
		if (io_ucCompressed == null)
			return ERR_INVALID_INPUT;
		if (!(i_iCompressedSize >= 12))
			return ERR_INVALID_INPUT;
		if (io_ucUncompressed == null)
			return ERR_INVALID_INPUT;
		// Input that is not smaller than the decoded size is rejected.
		if (!(i_iUncompressedSize > i_iCompressedSize))
			return ERR_INVALID_INPUT;		
		l_ucUncompressed = new byte[i_iUncompressedSize - 12];
		// The working buffer is sized to the decoded payload. Since that exceeds the compressed
		// size, the copy of the compressed payload always fits.
		l_ucCompressed = new byte[i_iUncompressedSize - 12];		
		System.arraycopy(io_ucCompressed, 12, l_ucCompressed, 0, i_iCompressedSize - 12);
		l_iNoofColumns = (io_ucCompressed[4] & 0xff)
				+ (io_ucCompressed[5] & 0xff) * 256; // Number of columns
		l_iNoofRows = (io_ucCompressed[2] & 0xff)
				+ (io_ucCompressed[3] & 0xff) * 256; // Number of rows
		if (help)
			Log.d(TAG, "NoofRows : " + l_iNoofRows);
		if (help)
			Log.d(TAG, "NoofColumns: " + l_iNoofColumns);
		
		l_iSize = decodeChannels(0, l_ucUncompressed, l_iNoofColumns,
				l_iNoofRows, l_ucCompressed, i_iCompressedSize - 12);
		// Maps internal decoder codes onto the smaller set of codes this method returns.
		if (l_iSize < 0) { // Error Handling
			switch (l_iSize) {
			case ERR_ALLOC:
				return ERR_ALLOC;
			case ERR_BAD_HEADER:
			case ERR_BAD_DATA:
			case ERR_DATA_END:
				return ERR_INVALID_INPUT;
			case ERR_BAD_PARAM:
				return ERR_GENERIC;
			default:
				return ERR_GENERIC;
			}
		}
		// Header bytes 0..9 come from the compressed input. Bytes 10 and 11 are always set to
		// these fixed values.
		System.arraycopy(io_ucCompressed, 0, io_ucUncompressed, 0, 10);
		io_ucUncompressed[10] = 44;
		io_ucUncompressed[11] = 8;
		System.arraycopy(l_ucUncompressed, 0, io_ucUncompressed, 12, i_iUncompressedSize - 12);
		return (RESULT_OK);
	}

	/**
	 * This method decode raw Buffer channels
	 * @param i_iVersion
	 * @param io_ucUncompressed
	 * @param i_iNoofColumns
	 * @param i_iNoofRows
	 * @param i_ucCompressed
	 * @param i_iCompressedSize
	 * @return decode result if successful
	 */
	private static int decodeChannels(int i_iVersion, byte[] io_ucUncompressed,
			int i_iNoofColumns, int i_iNoofRows, byte[] i_ucCompressed,
			int i_iCompressedSize) {
		int i_iRows = i_iNoofRows;
		int i_iColumns = i_iNoofColumns;

		int[] l_ucLevel = new int[CHANNELS_ALT];
		int[] l_iOffset = new int[CHANNELS_ALT];
		int[] l_iRowsChannel = new int[CHANNELS_ALT];
		int l_iPosition;
		
		int l_i_Ret = RESULT_OK;
		
		if (i_iVersion != 0x0)	// check version number
				return ERR_BAD_PARAM;
		
		if (io_ucUncompressed == null)
			return ERR_BAD_PARAM;
		// Get quantization levels from header
				l_ucLevel[0] = i_ucCompressed[0] >> 4;
				l_ucLevel[1] = i_ucCompressed[0] & 15;
				l_ucLevel[2] = i_ucCompressed[1] >> 4;
				l_ucLevel[3] = i_ucCompressed[1] & 15;

				// Make sure quantization levels are valid
				if (l_ucLevel[1] == 0)
					return ERR_BAD_HEADER;

				if (l_ucLevel[2] == 0 && l_ucLevel[3] != 0)
					return ERR_BAD_HEADER;

				// channel height
				l_iRowsChannel[0] = i_iRows / 4;
				l_iRowsChannel[1] = (l_ucLevel[2] != 0) ? i_iRows / 2 : 0;
				l_iRowsChannel[2] = (l_ucLevel[3] != 0) ? i_iRows / 4 : 0;

				// Allocate data buffers
				switch (l_ucLevel[0]) {
				// Level 0 says how many separately coded blocks follow: 0 means one block of all
				// rows, 1 means the approximation plus one combined detail block, 2 means three
				// blocks. For 400 rows that is 400; 100+300; or 100+200+100.
				case 0:
					l_iOffset[0] = 0;
					l_iRowsChannel[0] = l_iRowsChannel[0] + l_iRowsChannel[1]
							+ l_iRowsChannel[2];
					break;

				case 1:
					if (l_ucLevel[1] == 0)
						return ERR_BAD_HEADER;
					l_iOffset[0] = 0;
					l_iRowsChannel[0] = l_iRowsChannel[0];
					l_iOffset[1] = l_iOffset[0] + l_iRowsChannel[0] * i_iColumns;
					l_iRowsChannel[1] = l_iRowsChannel[1] + l_iRowsChannel[2];
					break;

				case 2:
					if (l_ucLevel[2] == 0)
						return ERR_BAD_HEADER;
					l_iOffset[0] = 0;
					l_iRowsChannel[0] = l_iRowsChannel[0];

					l_iOffset[1] = l_iOffset[0] + l_iRowsChannel[0] * i_iColumns;
					l_iRowsChannel[1] = l_iRowsChannel[1];
					l_iOffset[2] = l_iOffset[1] + l_iRowsChannel[1] * i_iColumns;
					l_iRowsChannel[2] = l_iRowsChannel[2];
					break;

				default:
					return ERR_BAD_HEADER;
			
				}

				// Set number of quantization bins for levels 2,3
				if (l_ucLevel[1] != 0)
					l_ucLevel[1] = 1 << (l_ucLevel[1] - 1);
				if (l_ucLevel[2] != 0)
					l_ucLevel[2] = 1 << (l_ucLevel[2] - 1);
				if (l_ucLevel[3] != 0)
					l_ucLevel[3] = 1 << (l_ucLevel[3] - 1);

				// channel data starts after the two level bytes
				l_iPosition = 2;
				// Sets up the shared frequency arrays. Each channel reads its own table into them
				// before decoding.
				initModel();
				byte[] l_ucPic = new byte[i_iRows * i_iColumns];
				if (l_ucPic == null) {
					if (help)
						Log.d(TAG, "COMPRESS_RET_ALLOC_FAILED");
					return ERR_ALLOC_ALT;
				}
				// Decompress image channels (level 0 most significant)
				for (int l_i_Cnt = 0; l_i_Cnt <= l_ucLevel[0]; l_i_Cnt++) {

					// Both readers index their input from 0, so the rest of the stream is copied
					// from the current position for each step.
					byte[] bHoldingBuffer = new byte[i_iCompressedSize - l_iPosition];
					System.arraycopy(i_ucCompressed, l_iPosition,
							bHoldingBuffer, 0,
							i_iCompressedSize - l_iPosition);
					int l_i_iFrequencyParse = readFrequencyTable(bHoldingBuffer);
					if (l_i_iFrequencyParse < 0) {
						l_i_Ret = l_i_iFrequencyParse;
						break;
					}
					l_iPosition += l_i_iFrequencyParse;
					
					byte[] bHoldingBuff = new byte[i_iCompressedSize
							- l_iPosition];
					System.arraycopy(i_ucCompressed, l_iPosition,
							bHoldingBuff, 0,
							i_iCompressedSize - l_iPosition);
					l_i_iFrequencyParse = arithDecode(bHoldingBuff,
							(i_iCompressedSize - l_iPosition),
							i_iColumns, l_iRowsChannel[l_i_Cnt], l_ucPic,
							l_iOffset[l_i_Cnt]);
					if (l_i_iFrequencyParse < 0) {
						l_i_Ret = l_i_iFrequencyParse;
						break;
					}

					l_iPosition += l_i_iFrequencyParse;
				}
				// Reconstruct image pixels from channels
				if (l_i_Ret >= 0) {
					reconstruct(io_ucUncompressed, i_iColumns, i_iRows, l_ucPic,
							l_ucLevel[1], l_ucLevel[2], l_ucLevel[3]);
					l_i_Ret = RESULT_OK;
				}

				// Runs after both the success path and a broken-out loop, but not when an
				// exception escapes.
				releaseModel();

				l_ucPic = null;
				if (help)
					Log.d(TAG, "retval l_i_Ret : " + l_i_Ret);
				return (l_i_Ret);
	}	
	
	/**
	 * This function allocates data structures for the arithmetic
	 * encoding/decoding and initializes frequency counters.  It must be
	 * called before calling encode/decode routines for each image.
	 */
	private static int initModel() {
		freqTotal = 0;
		freqHigh = new int[1024];
		freqLow = new int[1024];
		return (0);
	}

	/**
	 * This method reads frequency counts from a buffer. 
	 * @param l_ucBuffer
	 * @return number of bytes read from the buffer
	 */
	private static int readFrequencyTable(byte[] l_ucBuffer) {
		int l_iFreq, l_iCount;
		int l_iBufferPointer = 0;
		// Each table entry is a single byte with the top bit clear, giving a count of 0..127. A
		// byte of the form 10xxxxxx is a run of xxxxxx zero counts. A byte of the form 11xxxxxx is
		// a two-byte count: the low six bits plus the next byte shifted left by 6. Example: 0x85
		// is five zeros, and 0xC3 0x02 is 3 + (2 << 6) = 131.
		for (int it_i_Values = 0; it_i_Values < 256; ++it_i_Values) {
			l_iCount = (l_ucBuffer[l_iBufferPointer++]);
			if ((l_iCount & 0x80) == 0) { // single byte
				if (freqHigh != null)
					freqHigh[it_i_Values] = l_iCount & 0x7f;
				continue;
			}
			l_iCount &= 0x7f;
			if ((l_iCount & 0x40) == 0) { // zero run
				while (l_iCount-- != 0) {
					// A run that would pass symbol 255 returns -11. That is not one of the named
					// codes, so decodeRaw maps it to ERR_GENERIC.
					if (it_i_Values == 256)
						return (-11);
					if (freqHigh != null)
						freqHigh[it_i_Values++] = 0;
				}
				// The run has already moved the index past its last zero. This undoes the loop's
				// ++ so no symbol is skipped.
				it_i_Values--;
				continue;
			}

			// two-byte count
			l_iFreq = l_iCount & 0x3f;
			if (freqHigh != null)
				freqHigh[it_i_Values] = l_iFreq
						+ ((l_ucBuffer[l_iBufferPointer++] & 0xff) << 6);
		}
		// Convert counts to cumulative frequencies
		if (freqLow != null)
			freqLow[0] = 0;
		// After this loop, symbol s owns the range [freqLow[s], freqHigh[s]). Example: counts 3,
		// 0, 5 give freqHigh 3, 3, 8 and freqLow 0, 3, 3. Symbol 1 then has an empty range and can
		// never be decoded.
		for (int it_i_Values = 1; it_i_Values < 256; ++it_i_Values) {
			if (freqHigh != null && freqLow != null) {
				freqHigh[it_i_Values] += freqHigh[it_i_Values - 1];
				freqLow[it_i_Values] = freqHigh[it_i_Values - 1];
			}
		}
		// freqTotal is the sum of all 256 counts. An all-zero table leaves it at 0, and the
		// division in arithDecode then throws ArithmeticException.
		if (freqHigh != null)
			freqTotal = freqHigh[255];
		return (l_iBufferPointer);
	}

	/**
	 * This method arithmetic-decodes one channel of 8 bit gray pixels.
	 */
	private static int arithDecode(byte[] l_ucCompressed, int l_iCompressedSize,
			int i_iColumns, int i_iRows, byte[] l_ucOutput, int i_iOffset) {
		int counts, s, freq, l_i_Cnt;
		int code, bits;
		long low, high, range;
		int l_iInputPointer = 0;
		int l_iCompressedSizePointer = l_iCompressedSize;

		bits = 7;
		code = counts = 0;
		low = 0;
		high = MASK_16;

		// fill code register
		for (l_i_Cnt = 0; l_i_Cnt < 16; ++l_i_Cnt) {
			code = (code << 1) +
					((l_ucCompressed[l_iInputPointer] >> bits) & 1);
			// Bits are read most significant first. After bit 0 of a byte, the pointer moves to
			// the next byte and the remaining count drops. The post-decrement test fails only when
			// the count was already zero.
			if (bits-- == 0) {
				bits = 7;
				l_iInputPointer++;
				if (l_iCompressedSizePointer-- == 0) {
					return ERR_DATA_END; // error premature end of data
				}
			}
		}
		// The channel is written from the offset that decodeChannels set up for it
		int it_j_OutputPixels = i_iOffset;
		
		// // --Begin--- decoding loop
		while (counts < i_iColumns * i_iRows) {
			// decode next symbol
			range = high - low + 1;
			// Maps the code register into the cumulative-frequency scale, giving a value in
			// 0..freqTotal-1. Example: low 0, high 0xffff (range 65536), code 32768 and freqTotal
			// 100 give (32769*100-1)/65536 = 50.
			freq = (int) (((code - low + 1) * freqTotal - 1) / range);

			//arith-decode
			s = findSymbol(freq);
			l_ucOutput[it_j_OutputPixels++] = (byte) (s);
			counts++;

			// Update code range
			high = (low + range * freqHigh[s] / freqTotal - 1);
			// low must be updated after high, because the high formula reads the old low; swapping
			// the two lines would narrow the interval from the wrong base.
			low = (low + range * freqLow[s] / freqTotal);

			// short version
			for (;;) {
				// Renormalise. If the interval lies in the upper half, both ends and the code
				// shift down by HALF_16. If it straddles the middle within the second and third
				// quarters, they shift down by QUARTER_16. Otherwise it still spans more than a
				// quarter, so decoding continues with the next symbol.
				if (high >= HALF_16) {
					if (low >= HALF_16) {
						low -= HALF_16;
						code -= HALF_16;
						high -= HALF_16;
					} else if (low >= QUARTER_16
							&& high < THREE_QUARTER_16) {
						low -= QUARTER_16;
						code -= QUARTER_16;
						high -= QUARTER_16;
					} else
						break;
				}
				// Doubles the interval and pulls one more bit into code, keeping low, high and
				// code inside the 16-bit window.
				low = (low << 1);
				high = (high << 1) + 1;
				code = (code << 1) +
						((l_ucCompressed[l_iInputPointer] >> bits) & 1);
				if (bits-- == 0) {
					bits = 7;
					l_iInputPointer++;
					if (l_iCompressedSizePointer-- == 0) {
						if (help)
							Log.d(TAG , "loop :end y " +l_iInputPointer);
						if (help)
							Log.d(TAG , "loop :end " + l_iCompressedSizePointer);
						return ERR_DATA_END; // error premature end of data
					}
				}
			}
		} // --end-- decoding loop
		// A partly used last byte still counts as consumed, so the returned length ends on a byte
		// boundary where the next channel's table starts.
		if (bits != 7) { // if end of data, skip to next byte
			if (l_iCompressedSizePointer-- == 0) {
				if (help)
					Log.d(TAG , "COMP_arit_decode i_i_CompressedSize in if loop :end " + l_iCompressedSizePointer);

				return ERR_DATA_END;
			}
		}

		// Returns the number of bytes consumed. decodeChannels adds this to its read position.
		return (l_iCompressedSize - l_iCompressedSizePointer);
	}
	
	/**
	 * This method reconstructs FPS image from linearly transformed 2x2 pixel blocks.
	 * @param l_ucImage
	 * @param i_iColumns
	 * @param i_iRows
	 * @param l_ucPic
	 * @param l_iNoQuant0
	 * @param l_iNoQuant12
	 * @param l_iNoQuant3
	 * @return transformed pixels
	 */
	private static int reconstruct(byte[] l_ucImage, int i_iColumns, int i_iRows, byte[] l_ucPic,
               int l_iNoQuant0, int l_iNoQuant12, int l_iNoQuant3) {

        byte[] l_ucPic0 = new byte[i_iColumns * i_iRows / 4];	// unquantized approximation image
        byte[]l_ucPic1 = new byte[i_iColumns * i_iRows / 4];	// vertical detail image
        byte[] l_ucPic2 = new byte[i_iColumns * i_iRows / 4];	// horizontal detail image
        byte[]l_ucPic3 = new byte[i_iColumns * i_iRows / 4];	// diagonal detail image
        System.arraycopy(l_ucPic, 0, l_ucPic0, 0, (i_iColumns * i_iRows / 4));
        if (l_iNoQuant12 != 0) {
        	System.arraycopy(l_ucPic, (i_iColumns * i_iRows / 4), l_ucPic1, 0, (i_iColumns * i_iRows / 4));
        	System.arraycopy(l_ucPic, (2 * (i_iColumns * i_iRows) / 4), l_ucPic2, 0, (i_iColumns * i_iRows / 4));
        }
        if (l_iNoQuant3 != 0)
        	System.arraycopy(l_ucPic, (3 * (i_iColumns * i_iRows) / 4), l_ucPic3, 0, (i_iColumns * i_iRows / 4));

        // Reconstruct image pixels from subband pixels
        int p0, p1, p2, p3;
        int dv, dh, dd, tmp;
        p0 = p1 = p2 = p3 = 0;
        dh = dv = dd = tmp = 0;
        
        int l_i_it_Cnt_Img = 0;

        // Each step writes a 2x2 block at rows r and r+1 and columns c and c+1, so even row and
        // column counts are assumed.
        for (int it_Cnt_Row = 0; it_Cnt_Row < (i_iRows); it_Cnt_Row += 2)
            for (int it_Cnt_Col = 0; it_Cnt_Col < (i_iColumns); it_Cnt_Col += 2) {

                // The approximation channel is delta-coded in scan order. Each value is added to
                // the previous reconstructed one, with byte wraparound, so blocks must be
                // processed in this order.
                if (l_i_it_Cnt_Img != 0)
                	l_ucPic0[l_i_it_Cnt_Img] += l_ucPic0[l_i_it_Cnt_Img - 1];
                // Multiplication binds before &, so this is (value * bins) & 255, giving an
                // unsigned 0..255. The detail terms below are cast to byte and stay signed,
                // -128..127.
                dv = l_ucPic0[l_i_it_Cnt_Img] * l_iNoQuant0 & 255;

                // When a detail level is absent, its term keeps its initial 0.
                if (l_iNoQuant12 != 0) {
                    dh = (byte) (l_ucPic1[l_i_it_Cnt_Img] * l_iNoQuant12);
                    dd = (byte) (l_ucPic2[l_i_it_Cnt_Img] * l_iNoQuant12);
                }
                if (l_iNoQuant3 != 0)
                    tmp = (byte) (l_ucPic3[l_i_it_Cnt_Img] * l_iNoQuant3);
                l_i_it_Cnt_Img++;
                // Inverse 2x2 transform, clamped to 0..255. Example: dv 100, dh 10, dd 5, tmp 2
                // give p0 117, p1 93, p2 103, p3 87.
                p0 = dv + dh + dd + tmp;
                if (p0 < 0)
                    p0 = 0;
                else if (p0 > 255)
                    p0 = 255;
                l_ucImage[(i_iColumns * it_Cnt_Row + it_Cnt_Col)] = (byte) (p0 & 255);

                p1 = dv - dh + dd - tmp;
                if (p1 < 0)
                    p1 = 0;
                else if (p1 > 255)
                    p1 = 255;
                l_ucImage[(i_iColumns * it_Cnt_Row + it_Cnt_Col + 1)] = (byte) (p1 & 255);

                p2 = dv + dh - dd - tmp;
                if (p2 < 0)
                    p2 = 0;
                else if (p2 > 255)
                    p2 = 255;
                l_ucImage[(i_iColumns * (it_Cnt_Row + 1) + it_Cnt_Col)] = (byte) (p2 & 255);

                p3 = dv - dh - dd + tmp;
                if (p3 < 0)
                    p3 = 0;
                else if (p3 > 255)
                    p3 = 255;
                l_ucImage[(i_iColumns * (it_Cnt_Row + 1) + it_Cnt_Col + 1)] = (byte) (p3 & 255);

            }

        return (0);
    }

	/**
	 * This function frees the data structures allocated for the
	 * arithmetic encoding/decoding by initModel().
	 */
	private static int releaseModel() {
		freqLow = null;
		freqHigh = null;
		return (0);
	}
	
	/**
	 * This method finds the symbol whose cumulative frequency exceeds freq.
	 * @param freq
	 * @return symbol value
	 */
	private static int findSymbol(int freq) {
		// Linear search for the first symbol whose upper cumulative bound exceeds freq. If none
		// does, it returns 0.
		for (int i = 0; i < 256; i++)
			if (freqHigh[i] > freq)
				return (i);
		return (0);
	}
	
	/**
	 * This method converts Uncompressed RAW Data to BMP Data
	 * @param bUncompressedRawImageData
	 * 				Uncompressed RAW Data
	 * @return bmp byte array
	 */
	public static byte[] bConvertRaw2bmp(byte[] bUncompressedRawImageData)
	{
		if (help)
			Log.d(TAG, "ConvertRaw2bmp");
		if (bUncompressedRawImageData == null
				|| bUncompressedRawImageData.length == 0) {
			if (bUncompressedRawImageData == null)
				Log.e(TAG, "Invalid bUncompressedRawImageData ");
			else
				Log.e(TAG, "Invalid bUncompressedRawImageData Length "
						+ bUncompressedRawImageData.length);
			return null;
		}
		try {
			int i, k;
			int l_i_CompressedSize;

			int l_i_UncompressedDataSize = bUncompressedRawImageData.length;
			// 256 (color table) * 4 + 54 (headers)
			int l_i_BmpDataSize = bUncompressedRawImageData.length + 1078;

			byte[] l_uc_Uncompressed;
			byte[] l_uc_Bmp = new byte[l_i_BmpDataSize - 12];

			// BitMap File Header (14 bytes)
			class BMPFHDR 
			{
				byte signature1; // should be "BM"
				byte signature2; // should be "BM"
				int fileSize; // Length of File
				int reserved;
				int dataOffset; // Offset to Start of image Data
			}
			BMPFHDR bmpfHdr = new BMPFHDR();

			// BitMap Information Header (40 bytes) Structure
			class BMINFOHEADER 
			{
				int size; // Size of this structure
				int width; // Images width in pixels
				int height; // Images height
				short planes; // Number of planes of the screen
				short bitCount; // Number Of bits Per Pixel
				int compression; // Type of Compression
				int imageSize; // Sizeof image in Bytes
				int xPixelsPerMeter; // Number of X Pixels per meter
				int yPixelsPerMeter; // Number of Y Pixels Per Meter
				int colorsUsed; // Number of colors used
				int colorsImportant; // Number of Important Colors
			}

			BMINFOHEADER bmInfoHdr = new BMINFOHEADER();

			// Copy the Uncompressed Raw Data to local byte array
			l_uc_Uncompressed = new byte[l_i_UncompressedDataSize];
			System.arraycopy(bUncompressedRawImageData, 0, l_uc_Uncompressed, 0,
					l_i_UncompressedDataSize);

			bmpfHdr.signature1 = 0x42; // should be B
			bmpfHdr.signature2 = 0x4D; // should be M
			bmpfHdr.fileSize = l_i_BmpDataSize - 12; // Length of File
			bmpfHdr.reserved = 0; // Reserved
			bmpfHdr.dataOffset = 1078;

			bmInfoHdr.size = 40;
			bmInfoHdr.width = (l_uc_Uncompressed[5] << 8) 
					| (l_uc_Uncompressed[4] & 0xff);
			bmInfoHdr.height = (l_uc_Uncompressed[3] << 8) 
					| l_uc_Uncompressed[2];
			bmInfoHdr.planes = 1;
			// Reads the value decodeRaw writes at byte 11 of the raw header.
			bmInfoHdr.bitCount = l_uc_Uncompressed[11];
			bmInfoHdr.compression = 0;
			bmInfoHdr.imageSize = 0;
			bmInfoHdr.xPixelsPerMeter = 0;
			bmInfoHdr.yPixelsPerMeter = 0;
			bmInfoHdr.colorsUsed = 0;
			bmInfoHdr.colorsImportant = 0;

			// BMP File Header
			l_uc_Bmp[0] = bmpfHdr.signature1; // 0
			l_uc_Bmp[1] = bmpfHdr.signature2; // 1
			l_uc_Bmp[2] = (byte) (bmpfHdr.fileSize);
			l_uc_Bmp[3] = (byte) ((bmpfHdr.fileSize) >> 8);
			l_uc_Bmp[4] = (byte) ((bmpfHdr.fileSize) >> 16);
			l_uc_Bmp[5] = (byte) ((bmpfHdr.fileSize) >> 24);
			l_uc_Bmp[6] = (byte) (bmpfHdr.reserved);
			l_uc_Bmp[7] = (byte) (bmpfHdr.reserved);
			l_uc_Bmp[8] = (byte) (bmpfHdr.reserved);
			l_uc_Bmp[9] = (byte) (bmpfHdr.reserved);
			l_uc_Bmp[10] = (byte) (bmpfHdr.dataOffset);
			l_uc_Bmp[11] = (byte) ((bmpfHdr.dataOffset) >> 8);
			l_uc_Bmp[12] = (byte) ((bmpfHdr.dataOffset) >> 16);
			l_uc_Bmp[13] = (byte) ((bmpfHdr.dataOffset) >> 24);

			// BMP Information Header
			l_uc_Bmp[14] = (byte) bmInfoHdr.size;
			l_uc_Bmp[15] = (byte) ((bmInfoHdr.size) >> 8);
			l_uc_Bmp[16] = (byte) ((bmInfoHdr.size) >> 16);
			l_uc_Bmp[17] = (byte) ((bmInfoHdr.size) >> 24);
			l_uc_Bmp[18] = (byte) (bmInfoHdr.width);
			l_uc_Bmp[19] = (byte) ((bmInfoHdr.width) >> 8);
			l_uc_Bmp[20] = (byte) ((bmInfoHdr.width) >> 16);
			l_uc_Bmp[21] = (byte) ((bmInfoHdr.width) >> 24);
			l_uc_Bmp[22] = l_uc_Uncompressed[2];
			l_uc_Bmp[23] = l_uc_Uncompressed[3];
			l_uc_Bmp[24] = 0;
			l_uc_Bmp[25] = 0;
			l_uc_Bmp[26] = (byte) (bmInfoHdr.planes);
			l_uc_Bmp[27] = (byte) ((bmInfoHdr.planes) >> 8);
			l_uc_Bmp[28] = 8;
			l_uc_Bmp[29] = 0;
			l_uc_Bmp[30] = (byte) (bmInfoHdr.compression);
			l_uc_Bmp[31] = (byte) ((bmInfoHdr.compression) >> 8);
			l_uc_Bmp[32] = (byte) ((bmInfoHdr.compression) >> 16);
			l_uc_Bmp[33] = (byte) ((bmInfoHdr.compression) >> 24);
			l_uc_Bmp[34] = (byte) (bmInfoHdr.imageSize);
			l_uc_Bmp[35] = (byte) ((bmInfoHdr.imageSize) >> 8);
			l_uc_Bmp[36] = (byte) ((bmInfoHdr.imageSize) >> 16);
			l_uc_Bmp[37] = (byte) ((bmInfoHdr.imageSize) >> 24);
			l_uc_Bmp[38] = (byte) (bmInfoHdr.xPixelsPerMeter);
			l_uc_Bmp[39] = (byte) ((bmInfoHdr.xPixelsPerMeter) >> 8);
			l_uc_Bmp[40] = (byte) ((bmInfoHdr.xPixelsPerMeter) >> 16);
			l_uc_Bmp[41] = (byte) ((bmInfoHdr.xPixelsPerMeter) >> 24);
			l_uc_Bmp[42] = (byte) (bmInfoHdr.yPixelsPerMeter);
			l_uc_Bmp[43] = (byte) ((bmInfoHdr.yPixelsPerMeter) >> 8);
			l_uc_Bmp[44] = (byte) ((bmInfoHdr.yPixelsPerMeter) >> 16);
			l_uc_Bmp[45] = (byte) ((bmInfoHdr.yPixelsPerMeter) >> 24);
			l_uc_Bmp[46] = (byte) (bmInfoHdr.colorsUsed);
			l_uc_Bmp[47] = (byte) ((bmInfoHdr.colorsUsed) >> 8);
			l_uc_Bmp[48] = (byte) ((bmInfoHdr.colorsUsed) >> 16);
			l_uc_Bmp[49] = (byte) ((bmInfoHdr.colorsUsed) >> 24);
			l_uc_Bmp[50] = (byte) (bmInfoHdr.colorsImportant);
			l_uc_Bmp[51] = (byte) ((bmInfoHdr.colorsImportant) >> 8);
			l_uc_Bmp[52] = (byte) ((bmInfoHdr.colorsImportant) >> 16);
			l_uc_Bmp[53] = (byte) ((bmInfoHdr.colorsImportant) >> 24);

			// Number of color Indices (256)
			// Color Table
			l_i_CompressedSize = 54;
			// Grey palette: entry i is (i, i, i, 0), so each pixel byte maps to the grey level of
			// the same value.
			for (i = 0; i <= 255; i++) {
				for (k = 0; k < 3; k++)
					l_uc_Bmp[l_i_CompressedSize++] = (byte) i;
				l_uc_Bmp[l_i_CompressedSize++] = 0;
			}

			System.arraycopy(l_uc_Uncompressed, 12, l_uc_Bmp,
					l_i_CompressedSize, (l_i_UncompressedDataSize - 12));
			return l_uc_Bmp;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * This method converts Uncompressed RAW Data to ISOFIR Data
	 * @param bUncompressedRawImageData
	 * 				Uncompressed RAW Data
	 * @return iso fir byte array
	 */
	public static byte[] bConvertRaw2ISOFIR(byte[] bUncompressedRawImageData)
	{
		try {
			if (help)
				Log.d(TAG, "ConvertRaw2ISOFIR");
			if (bUncompressedRawImageData == null
					|| bUncompressedRawImageData.length == 0) {
				if (bUncompressedRawImageData == null)
					Log.e(TAG, "Invalid bUncompressedRawImageData ");
				else
					Log.e(TAG, "Invalid bUncompressedRawImageData Length "
							+ bUncompressedRawImageData.length);
				return null;
			}

			int l_i_UncompressedDataSize = bUncompressedRawImageData.length;
			byte[] l_uc_Uncompressed;
			byte[] l_uc_ISO_FIR = new byte[l_i_UncompressedDataSize + 46 - 12];
			byte[] bHeader = HexString
					.hexToBuffer("464952003031300000000001902e0000001f010101f401f401f401f4080000000001900e00010100000100019000");

			l_uc_Uncompressed = new byte[l_i_UncompressedDataSize];
			System.arraycopy(bUncompressedRawImageData, 0, l_uc_Uncompressed,
					0, l_i_UncompressedDataSize);
			System.arraycopy(bHeader, 0, l_uc_ISO_FIR, 0, bHeader.length);
			System.arraycopy(l_uc_Uncompressed, 12, l_uc_ISO_FIR,
					bHeader.length, (l_i_UncompressedDataSize - 12));
			return l_uc_ISO_FIR;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * This method converts Raw data to WSQ 
	 * @param bRAWImageData
	 * 				Uncompressed RAW Data
	 * @param fBitrate
	 * 				Required Bitrate for Uncompressed RAW Data
	 * @param blNistHdrRequired
	 * 				NIST Header is Requried or Not
	 * @return byte[] WSQ Compressed Data
	 */
	public static byte[] bConvertRaw2Wsq(byte[] bRAWImageData, float fBitrate, boolean blNistHdrRequired)
	{
		try {
			if (bRAWImageData == null
					|| bRAWImageData.length != (256 * 400 + 12)) {
				if (bRAWImageData == null)
					Log.e(TAG, "Invalid bRAWImageData ");
				else
					Log.e(TAG, "Invalid bRAWImageData Length "
							+ bRAWImageData.length);
				return null;
			}
			if (fBitrate < 0.75 || fBitrate > 2.25) {
				Log.e(TAG, "fBitrate out of Range [0.75 - 2.25]");
				return null;
			} else {
				if (help)
					Log.i(TAG, "fBitrate is in Range [0.75 - 2.25]");
			}

			if (help)
				Log.i(TAG, "bConvertRAW2WSQ Raw_Len: " + bRAWImageData.length);

			if (help) {
				if (blNistHdrRequired)
					Log.i(TAG, "NIST Header is Required");
				else
					Log.i(TAG, "NIST Header is NOT Required");
			}

			byte[] l_bRaw_Header = new byte[bRAWImageData.length - 12];
			System.arraycopy(bRAWImageData, 12, l_bRaw_Header, 0,
					l_bRaw_Header.length);

			if (help)
				Log.e(TAG, "Creating Bitmap");
			int i = 0;
			byte[] l_Lit_End_Raw = new byte[l_bRaw_Header.length];
			// Reverses the row order: output row 0 is input row 399, and so on, 256 bytes per row.
			for (int x = 399; x >= 0; x--) {
				for (int y = 0; y < 256; y++)
					l_Lit_End_Raw[i++] = l_bRaw_Header[(x * 256) + y];
			}

			if (help)
				Log.e(TAG, "Bitmap Rotated");

			GrayImage l_Image = new GrayImage(
					l_Lit_End_Raw, 256, 400, -1, 8, 1);

			if (help)
				Log.e(TAG, "Bitmap Generated.... Encoding WSQ.... ");

			String comment = "";
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			WsqEncoder.encode(outputStream, l_Image, fBitrate, 
					blNistHdrRequired, comment);
			byte[] byteArray = outputStream.toByteArray();
			if (help) {
				if (byteArray != null)
					Log.e(TAG, "Error bout len ....... " + byteArray.length);
				else
					Log.e(TAG, "Error due to bytos.......");
			}

			return byteArray;

		} catch (Exception e) {
			if (help) {
				Log.e(TAG, "Exception in conversion.... ");
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * This method converts WSQ to Raw Data
	 * @param bWSQImageData
	 * 				WSQ Compressed Data
	 * @return byte[] Uncompressed RAW Data
	 */
	public static byte[] bConvertWsq2Raw(byte[] bWSQImageData)
	{
		try {
			if (help)
				Log.d(TAG, "bConvertWSQ2RAW");

			if (bWSQImageData == null || bWSQImageData.length == 0) {
				if (bWSQImageData == null)
					Log.e(TAG, "Invalid bWSQImageData ");
				else
					Log.e(TAG, "Invalid bWSQImageData Length "
							+ bWSQImageData.length);
				return null;
			}
			ByteArrayInputStream inputStream = new ByteArrayInputStream(
					bWSQImageData);
			GrayImage decodedImage = WsqDecoder.decode(inputStream);
			byte[] bOut = buildRawData(decodedImage);

			if (help)
				Log.e(TAG, ">>>>> Len of bOut : " + bOut.length);

			// Keeps the 12-byte header that buildRawData added.
			byte[] l_bRaw_Hdr = new byte[12];
			System.arraycopy(bOut, 0, l_bRaw_Hdr, 0, l_bRaw_Hdr.length);

			byte[] l_bRaw_Data = new byte[bOut.length - 12];
			byte[] l_Big_End_Raw = new byte[bOut.length - 12];
			System.arraycopy(bOut, 12, l_bRaw_Data, 0, l_bRaw_Data.length);

			if (help)
				Log.e(TAG, "Copy Complete....");

			int i = 0;
			// Applies the same row reversal as bConvertRaw2Wsq, so converting a raw image to WSQ
			// and back keeps the original row order. A decoded image that is not 256 x 400 throws
			// here and returns null.
			for (int x = 399; x >= 0; x--) {
				for (int y = 0; y < 256; y++) {
					l_Big_End_Raw[i++] = l_bRaw_Data[(x * 256) + y];
				}
			}

			if (help)
				Log.e(TAG, "INVERT Complete....");

			byte[] result_raw = new byte[bOut.length];
			System.arraycopy(l_bRaw_Hdr, 0, result_raw, 0, l_bRaw_Hdr.length);
			System.arraycopy(l_Big_End_Raw, 0, result_raw, 12,
					l_Big_End_Raw.length);

			if (help)
				Log.e(TAG, "Hdr + Data Complete....");
			return result_raw;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * This method converts WSQ to BMP Data
	 * @param bWSQImageData
	 * 				WSQ Compressed Data
	 * @return byte[] bmp Data
	 */
	public static byte[] bConvertWsq2Bmp(byte[] bWSQImageData)
	{
		try {
			if (help)
				Log.d(TAG, "bConvertWSQ2BMP");

			if (bWSQImageData == null || bWSQImageData.length == 0) {
				if (bWSQImageData == null)
					Log.e(TAG, "Invalid bWSQImageData ");
				else
					Log.e(TAG, "Invalid bWSQImageData Length "
							+ bWSQImageData.length);
				return null;
			}
			// A null from bConvertWsq2Raw passes through, and bConvertRaw2bmp returns null for it.
			byte[] bUncompRawData = bConvertWsq2Raw(bWSQImageData);
			byte[] bBmpData = bConvertRaw2bmp(bUncompRawData);
			return bBmpData;

		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * This method adds 12 byte FIR header to the 256x400 dimension raw image.
	 * @param i_GreyPixels
	 * @return raw data
	 */
	private static byte[] buildRawData(GrayImage i_GreyPixels)
	{
		if (help)
			Log.d(TAG, "convertBit");

		int l_iWidth = i_GreyPixels.getWidth();
		int l_iHeight = i_GreyPixels.getHeight();
		byte l_bIntensityData[] = i_GreyPixels.getPixels();

		// 12 byte header
		byte[] header = HexString.hexToBuffer("000a90010001f401f4012c08");

		if (help)
			Log.d(TAG, "Header Data : " + HexString.bufferToHex(header));

		// The header is the same fixed sequence whatever the decoded width and height.
		byte[] result = new byte[l_bIntensityData.length + 12];		// Raw Data Size
		System.arraycopy(header, 0, result, 0, header.length);		// Copying Header
		System.arraycopy(l_bIntensityData, 0, result, 12, l_bIntensityData.length);		// Copying data

		if (help)
			Log.e(TAG, "Processed Image Width:" + l_iWidth + ", Height:"
					+ l_iHeight + ", Len:" + l_bIntensityData.length);

		if (help)
			Log.w(TAG, "Processed Raw Data Len : " + result.length);
		return result;
	}

	/**
	 * This method  returns fps bitmap data as byte[]
	 * @param bFpsImage
	 * 				Fingerprint Image as Bitmap
	 * @return byte[] bmp format data
	 */
	public static byte[] bGetFpsImageBmpData(Bitmap bFpsImage)
	{
		// A null bitmap is not checked and throws NullPointerException.
		if (bFpsImage.getWidth() != 256 || bFpsImage.getHeight() != 400) {
			Log.e(TAG,
					"Invalid Input Fps Image,  Width:" + bFpsImage.getWidth()
							+ ", Height:" + bFpsImage.getHeight());
			return null;
		}

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		paint.setStyle(Paint.Style.FILL); // 充满
		paint.setColor(Color.WHITE);

		// Adds 64 white columns on each side: 64 + 256 + 64 = 384, the only width bGetBmpFileData
		// accepts.
		Bitmap bmp1 = Bitmap.createBitmap(64, 400, Config.RGB_565);
		Canvas cans1 = new Canvas(bmp1); // 画布
		cans1.drawPaint(paint);
		cans1.save();// 保存
		cans1.restore();

		Bitmap bmp2 = Bitmap.createBitmap(64, 400, Config.RGB_565);
		Canvas cans2 = new Canvas(bmp2); // 画布
		cans2.drawPaint(paint);
		cans2.save();// 保存
		cans2.restore();

		Bitmap bmp = mergeBitmap(bmp1, bFpsImage, bmp2);

		if (help)
			Log.d(TAG, "The Final bitmap is   Width:" + bmp.getWidth()
					+ ", Height:" + bFpsImage.getHeight());

		return bGetBmpFileData(bmp);
	}
	
	/**
	 * This method returns an RGB_565 copy of the given Bitmap.
	 * @param bitmap
	 * @return RGB_565 bitmap
	 */
	private static Bitmap convertToRgb565(Bitmap bitmap)
	{
		Bitmap output;

		try {
			// Returns the same instance when it is already RGB_565; otherwise draws a new RGB_565
			// copy.
			if (bitmap.getConfig() == Config.RGB_565)
				return bitmap;
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
					Config.RGB_565);
			Canvas v_Canvas = new Canvas(output);
			Paint paint = new Paint();

			paint.setColor(Color.BLACK);
			v_Canvas.drawBitmap(bitmap, 0, 0, paint);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return output;
	}
	
	/**
	 * This method merges three bitmaps side by side into the final image
	 * @param bitmap1
	 * @param bitmap2
	 * @param bitmap3
	 * @return merged bitmap
	 */
	private static Bitmap mergeBitmap(Bitmap bitmap1, 
			Bitmap bitmap2, Bitmap bitmap3)
	{
		if (help)
			Log.d(TAG, "mergeBitmap");

		// All three bitmaps must have the same height, otherwise the result is null.
		if (bitmap1.getHeight() == bitmap2.getHeight()
				&& bitmap1.getHeight() == bitmap3.getHeight()) {
			int i_width = bitmap1.getWidth() + bitmap2.getWidth()
					+ bitmap3.getWidth();

			if (help)
				Log.d(TAG, "Resultant Width : " + i_width);

			Bitmap newBitmap = Bitmap.createBitmap(i_width,
					bitmap1.getHeight(), Config.RGB_565);
			Canvas canvas = new Canvas(newBitmap);
			canvas.drawBitmap(bitmap1, 0, 0, null);
			canvas.drawBitmap(bitmap2, bitmap1.getWidth(), 0, null);
			canvas.drawBitmap(bitmap3,
					bitmap1.getWidth() + bitmap2.getWidth(), 0, null);
			return newBitmap;
		} else {
			return null;
		}

	}
	
	/**
	 * This method returns a byte array of bitmap
	 * @param bmpInput input bitmap
	 * @return bmp byte array
	 */
	public static byte[] bGetBmpFileData(Bitmap bmpInput)
	{
		if (bmpInput == null) {
			return null;
		}

		// At width 384 a 24-bit row is 1152 bytes, a multiple of 4, so the padding branch below
		// never runs for accepted input.
		if (bmpInput.getWidth() != 384) {
			Log.e(TAG,
					"Invalid Input BMP Image,  Width:" + bmpInput.getWidth()
							+ ", Height:" + bmpInput.getHeight());
			return null;
		}

		Bitmap bitmap;
		if (bmpInput.getConfig() == Config.RGB_565) {
			bitmap = bmpInput;

		} else {

			bitmap = convertToRgb565(bmpInput);
		}

		try {
			int imageDataSize = 0;
			int l_iWidth = bitmap.getWidth();
			int l_iHeight = bitmap.getHeight();
			int paddingPerLine = 0;
			byte[] filler = null;

			if (isPaddingRequired(l_iWidth)) {
				paddingPerLine = 4 - (l_iWidth % 4);
				filler = new byte[paddingPerLine * 3];
				for (int i = 0; i < filler.length; i++) {
					filler[i] = (byte) 0xFF;
				}
			}

			int[] intPixels = new int[l_iWidth * l_iHeight];
			// Example: 384 x 400 gives 153600 * 3 = 460800 bytes of pixels, and 460854 with the
			// 54-byte header.
			imageDataSize = intPixels.length * 3 + l_iHeight * paddingPerLine * 3;
			int TOTAL_FILE_LENGTH = imageDataSize + 54;

			bitmap.getPixels(intPixels, 0, l_iWidth, 0, 0, 
					l_iWidth, l_iHeight);


			ByteBuffer outbuf = ByteBuffer.allocate(TOTAL_FILE_LENGTH);
			outbuf.put((byte) 66);
			outbuf.put((byte) 77);
			outbuf.put(intToBytes(TOTAL_FILE_LENGTH));
			outbuf.put(shortToBytes((short) (0)));
			outbuf.put(shortToBytes((short) (0)));
			// Pixel offset 54, info header size 40, and 24 bits per pixel below.
			outbuf.put(intToBytes(0x36));
			outbuf.put(intToBytes(0x28));
			outbuf.put(intToBytes(l_iWidth));
			outbuf.put(intToBytes(l_iHeight));
			outbuf.put(shortToBytes((short) (1)));
			outbuf.put(shortToBytes((short) (0x18)));
			outbuf.put(intToBytes(0));
			outbuf.put(intToBytes(imageDataSize));
			outbuf.put(intToBytes(0));
			outbuf.put(intToBytes(0));
			outbuf.put(intToBytes(0));
			outbuf.put(intToBytes(0));

			// Read from last line

			for (int iRowCount = l_iHeight; iRowCount > 0; iRowCount--) {
				int startIndex = (iRowCount - 1) * l_iWidth;
				int endIndex = startIndex + (l_iWidth);
				for (int j = startIndex; j < endIndex; j++) {
					// Writes blue, green, red, the BMP pixel byte order, and drops alpha.
					outbuf.put(intToRgbBytes(intPixels[j]));
					if (paddingPerLine > 0 && needsPadding(l_iWidth, j)) {
						outbuf.put(filler);
					}
				}
			}
			return outbuf.array();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}
	
	/**
	 * This method returns boolean value to show padding is required or not
	 * @param l_iWidth
	 * @param j
	 * @return padding supported or not
	 */
	private static boolean needsPadding(int l_iWidth, int j) {
		if (j > 0 && j % (l_iWidth - 1) == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * This method checks whether the width is not divisible by 4
	 * @param l_iWidth
	 * @return true if padding is required
	 */
	private static boolean isPaddingRequired(int l_iWidth){
		if (l_iWidth % 4 > 0) {
			return true;
		}
		return false;
	}

	/**
	 * This method Converts Integer values to Byte Array
	 * @param data
	 * 				Integer Data
	 * @return Byte Array equivalent for data
	 * @throws IOException
	 */
	private static byte[] intToBytes(int data) throws IOException
	{
		// Little-endian, as BMP headers require. The byte cast keeps only the low 8 bits of each
		// shifted value.
		return new byte[]{(byte) (data & 0xFF),
				(byte) ((data & 0xFF00) >> 8),
				(byte) ((data & 0xFF0000) >> 16),
				(byte) ((data & 0xFF000000) >> 24)};
	}

	/**
	 * This method Converts the lower three bytes of an Integer to Byte Array
	 * @param data
	 * 				Integer Data
	 * @return Byte Array equivalent for data
	 * @throws IOException
	 */
	private static byte[] intToRgbBytes(int data) throws IOException
	{
		return new byte[]{(byte) (data & 0xFF),
				(byte) ((data & 0xFF00) >> 8),
				(byte) ((data & 0xFF0000) >> 16)};
	}

	/**
	 * This method Converts Short values to Byte Array
	 * @param data
	 * 				Short Data
	 * @return Byte Array equivalent for data
	 * @throws IOException
	 */
	private static byte[] shortToBytes(short data) throws IOException
	{
		return new byte[]{(byte) (data & 0xFF),
				(byte) ((data & 0xFF00) >> 8)};
	}	
}
