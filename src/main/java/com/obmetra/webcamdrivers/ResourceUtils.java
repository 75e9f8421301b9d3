/*
 * Reads data from input streams into strings, byte arrays, a reusable per-thread output stream or
 * files, refusing sizes above MAX_DATA_IN_MEMORY and, in most readers, stopping when the current
 * thread is interrupted. Each thread owns a fixed read buffer and a ByteArrayOutputStream that
 * getBaBuf empties on every call. A stream returned by a reader is that same shared object and
 * stays valid only until the next getBaBuf on the thread. Reflection exposes the stream's backing
 * array so fixed-length reads can fill it directly. On top of these sit a JPEG frame extractor, an
 * HTTP chunked-body decoder, byte-marker searches and file dumps.
 */
package com.obmetra.webcamdrivers;

import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;

public class ResourceUtils {
	/**
	 * 2 MiB (2,097,152 bytes); each size-checking reader logs and returns null or -1 when asked
	 * for more.
	 */
	public static final int MAX_DATA_IN_MEMORY = 1024*1024*2; 

	//
	// THREAD LOCAL BUFFERS
	//
	
	public static int BYTE_ARRAY_BUF_SIZE = 16384;
	/**
	 * Read only when a thread first touches its read buffer, so a change affects only threads that
	 * have not used the buffer yet.
	 */
	public static int READBUF_SIZE = 1024*2;

	/**
	 * Each thread gets its own array, so the static methods share it without locking; on one
	 * thread its contents are overwritten by whichever reader runs next.
	 */
	private static ThreadLocal _readBuf = new ThreadLocal() {
		protected synchronized Object initialValue() {
			return new byte[READBUF_SIZE];
		}
	};

	/**
	 * Starts at BYTE_ARRAY_BUF_SIZE capacity; resetBaBuf and getArrayMinSize may swap in a new
	 * stream for the thread.
	 */
	private static ThreadLocal<ByteArrayOutputStream> _baBuf = new ThreadLocal<ByteArrayOutputStream>() {
		protected synchronized ByteArrayOutputStream initialValue() {
			ByteArrayOutputStream baBuf = new ByteArrayOutputStream(BYTE_ARRAY_BUF_SIZE); 
			return baBuf;
		}
	};
	
	/**
	 * Same array on every call from a thread, still holding whatever the previous reader left in
	 * it.
	 */
	public static byte[] getReadBuf() {
		return (byte[])_readBuf.get(); 
	}
	
	//
	// READING INTO STRINGS
	//
	
	static public String readAsStringFromInputStream(InputStream is) throws IOException
	{
		String strLine;
		StringBuilder sb = new StringBuilder();
		
		// An already interrupted thread gets null before anything is read.
		Thread currThread = Thread.currentThread();
		if (currThread.isInterrupted()) {
			return null;
		}

		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(is));
			// Ends at end of stream or on interruption; every line gets "\n" appended, so a last
			// line without a terminator gains one and "\r\n" endings become "\n".
			while ((strLine = br.readLine()) != null && !currThread.isInterrupted()) {
				sb.append(strLine).append("\n");
			}
		}
		catch (SocketTimeoutException e) {
			// return what was read so far
		}
		finally {
			CloseUtils.close(br);
		}
		
		return sb.toString();
	}
	
	static public String readAsStringFromInputStream(InputStream is, int length, int maxLength) throws IOException
	{
		String strHtml;
		
		if (length > 0) {
			// Fast path: when the length is known and fits the per-thread backing array, bytes go
			// straight into it with no copy into the stream; e.g. length 500 against the default
			// 16384-byte array. A null array (reflection unavailable) or a bigger length falls
			// through.
			byte[] buf = getBaBufBackingArray(getBaBuf());
			if (buf != null && length <= buf.length) {
				// With a positive limit this reads exactly length bytes and yields -1 if the
				// stream ends first.
				int iRead = readIntoBuffer(is, buf, 0, length, buf.length);
				if (iRead < 0) {
					return null;
				}
				// Decoded with the platform default charset.
				strHtml = new String(buf, 0, iRead);
				return strHtml;
			}
		}
		
		// Fallback: length 0 yields an empty string, a negative length reads up to maxLength and
		// accepts a short read ending at end of stream.
		ByteArrayOutputStream data = readIntoBuffer(is, length, maxLength);
		if (data == null) {
			strHtml = null;
		}
		else {
			strHtml = data.toString();
		}
		return strHtml;
	}
	
	//
	// BYTE ARRAY BUFFER
	//
	
	public static ByteArrayOutputStream getBaBuf() {
		ByteArrayOutputStream baBuf = (ByteArrayOutputStream)_baBuf.get();
		// reset drops the content but keeps the grown capacity for reuse.
		baBuf.reset();
		return baBuf; 
	}
	public static void resetBaBuf() {
		ByteArrayOutputStream baBuf = (ByteArrayOutputStream)_baBuf.get();
		// Decides by bytes currently written, not capacity: under 1 MiB the stream is emptied and
		// kept, otherwise replaced by a new 16 KiB one so the large array can be released.
		if (baBuf.size() < 1024*1024) {
			baBuf.reset();
		}
		else {
			try {
				baBuf.close();
			}
			catch (Exception e) {}
			_baBuf.set(new ByteArrayOutputStream(BYTE_ARRAY_BUF_SIZE));
		}
	}
	
	/**
	 * Handle to the private "buf" field of ByteArrayOutputStream; stays null when the field is
	 * missing or cannot be made accessible, and every caller then falls back to ordinary arrays.
	 */
	static Field g_baBufArrayField;
	static {
		try {
			g_baBufArrayField = ByteArrayOutputStream.class.getDeclaredField("buf");
			if (g_baBufArrayField != null)
				g_baBufArrayField.setAccessible(true);
		}
		catch (Exception e) {
			g_baBufArrayField = null;
		}
	}

	/**
	 * Gives the array the stream holds right now; a later write that grows the stream replaces its
	 * array, so an array fetched earlier no longer belongs to it.
	 */
	public static byte[] getBaBufBackingArray(ByteArrayOutputStream baBuf) {
		byte[] buf = null;
		if (g_baBufArrayField != null) {
			try {
				buf = (byte[])g_baBufArrayField.get(baBuf);
			}
			catch (Exception e) {
			}
		}
		return buf;
	}
	
	/**
	 * Prefers the thread's stream backing array so no new allocation is needed; the result shares
	 * storage with that stream, so the next reader using the stream on this thread overwrites it.
	 * Null when minSize exceeds the limit.
	 */
	public static byte[] getArrayMinSize(int minSize) {
		byte[] buf = null;
		
		if (minSize > MAX_DATA_IN_MEMORY) {
			Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
		}
		else {
			ByteArrayOutputStream baBuf = (ByteArrayOutputStream)_baBuf.get();
			buf = getBaBufBackingArray(baBuf);
			
			if (buf != null && buf.length < minSize) {
				// create bigger Array Backing for the ByteArrayOutputStream
				try {
					baBuf.close();
				}
				catch (Exception e) {}
				// Rounds up to a whole KiB, e.g. 5000 becomes (5000+1023)/1024*1024 = 5120.
				minSize = (minSize + 1023) / 1024 * 1024;
				_baBuf.set(new ByteArrayOutputStream(minSize));
				baBuf = (ByteArrayOutputStream)_baBuf.get();
				buf = getBaBufBackingArray(baBuf);
				if (buf.length < minSize) { // sanity
					Log.e(ResourceUtils.class.getSimpleName(), "failed to set backing array size");
					buf = null;
				}
			}
			
			// Reached when reflection is unavailable or the replacement array is too small; a
			// fresh array of minSize is allocated.
			if (buf == null) {
				buf = new byte[minSize];
			}
		}
		
		return buf;
	}

	//
	// READING INTO BYTE ARRAYS
	//
	
	public static byte[] readFirstJpegFromInputStream(InputStream is, int iMaxSize, byte[] endMarker) throws Exception {
		byte[] buf = null;
		
		// Without an end marker the stream is copied raw up to iMaxSize bytes.
		if (endMarker == null) {
			buf = readFromInputStream(is, iMaxSize);
		}
		else
		{
			if (iMaxSize > MAX_DATA_IN_MEMORY) {
				Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
			}
			else {
				Thread currThread = Thread.currentThread();
				if (!currThread.isInterrupted()) {
					ByteArrayOutputStream baBuf = getBaBuf();
					
					// read initial header
					int b = -1, iTotalRead = 0, iRead = 0, iJpgBytesLeft;
					int initialBytesFound = 0;
					byte[] rbuf = getReadBuf();
					// Marks the start of each chunk so a match can reset to it and skip exactly
					// past the FFD8FF start; the stream must support mark, and the limit covers
					// one read buffer.
					is.mark(rbuf.length);
					while ((iJpgBytesLeft=is.read(rbuf)) >= 0 && !currThread.isInterrupted()) {
						iRead = iJpgBytesLeft;
						iTotalRead += iRead;
						// Gives up once more than 100000 bytes were scanned without finding the
						// start bytes.
						if (iTotalRead > 100000) {
							return null;
						}
						for (int i=0; i<iRead; ++i, --iJpgBytesLeft) {
							b = rbuf[i];
							// State 0 seeks 0xFF; when the current byte and the next one are not
							// 0xFF, up to three more bytes are skipped while each following byte
							// is also not 0xFF. The iJpgBytesLeft > 3 test keeps rbuf[i+1..i+3]
							// inside the bytes actually read, since iJpgBytesLeft equals iRead - i
							// at index i.
							if (initialBytesFound == 0) {
								if (b == -1) {
									initialBytesFound = 1;
								}
								else if (iJpgBytesLeft > 3 && rbuf[i+1] != -1) {
									// skip long serials of 1/0xffff to match pattern of FFD8FF
									++i; --iJpgBytesLeft;
									if (rbuf[i+1] != -1) {
										// skip long serials of 0xfffff to match pattern of FFD8FF
										++i; --iJpgBytesLeft;
										if (rbuf[i+1] != -1) {
											// skip long serials of 0xffffff to match pattern of FFD8FF
											++i; --iJpgBytesLeft;
										}
									}
								}
							}
							else if (initialBytesFound == 1) {
								if (b == -1) {
									// one more 0xFF is still ok
								}
								else if (b == -40) {
									// captured the magic FFD8
									initialBytesFound = 2;
								}
								else {
									// not a marker, restart
									initialBytesFound = 0;
								}
							}
							else if (initialBytesFound == 2 && b == -1) {
								// captured the magic FFD8FF !
								initialBytesFound = 3;
								// Rewinds to this chunk's mark and skips i+1 bytes, leaving the
								// stream just after the FF D8 FF bytes.
								is.reset();
								int iSkip = i + 1;
								is.skip(iSkip);
								break;
							}
							else {
								// all reset
								initialBytesFound = 0;
							}
						}
						if (initialBytesFound == 3) {
							break;
						}
						is.mark(rbuf.length);
					}
					// End of stream or interruption before the start bytes were found.
					if (initialBytesFound < 3) {
						return null;
					}
					
					// restart
					initialBytesFound = 0;
					b = -1;
					// The start bytes were consumed from the stream, so they are written back
					// first; write(-1) stores the low eight bits, 0xFF.
					baBuf.write(b);
					baBuf.write(b = 0xD8);
					baBuf.write(b = 0xFF);
					int iTotalWritten = 3;
					
					int imageBytes = 0;
					// Below the limit, all but the last rbuf.length+128 bytes of iMaxSize are
					// copied without scanning, so the end marker is only searched for in that
					// tail; e.g. iMaxSize 50000 with a 2048-byte buffer copies about 47824 bytes
					// first, the last read possibly overshooting.
					if (iMaxSize < MAX_DATA_IN_MEMORY)
					{
						// we know we need to dump all but reserved bytes till the end
						int skipUnwrittenBytes = rbuf.length + 128;
						imageBytes = iMaxSize - skipUnwrittenBytes;
						if (imageBytes < 0) {
							imageBytes = 0;
						}

						// we dump most of the buffer before the reserved bytes we're waiting on
						while (imageBytes > 0 && (iRead=is.read(rbuf)) >= 0 && !currThread.isInterrupted()) {
							baBuf.write(rbuf, 0, iRead);
							iTotalWritten += iRead;
							imageBytes -= iRead;
						}
						if (iRead < 0) {
							// failed
							return null;
						}
					}
					
					// we started right after ffd8ff
					// look for the endMarker
					
					byte bEndByte0 = endMarker[b=0];
					int postReserveBytesFound = b;
					is.mark(rbuf.length);
					while ((iRead=is.read(rbuf)) >= 0 && !currThread.isInterrupted()) {
						for (int i=0; i<iRead; ++i) {
							b = rbuf[i];
							// A partial match advances on the next expected marker byte; a
							// mismatch that equals the first marker byte keeps the count, any
							// other mismatch restarts it, and the count carries across chunk
							// boundaries.
							if (postReserveBytesFound == 0 && b == bEndByte0) {
								++postReserveBytesFound;
							}
							else if (b == endMarker[postReserveBytesFound]) {
								++postReserveBytesFound;
							}
							else if (b == bEndByte0) {
								// keep searching for ending markers
							}
							else {
								// restart search for ending markers
								postReserveBytesFound = 0;
							}
							if (postReserveBytesFound >= endMarker.length) {
								// Repositions the stream at the last marker byte and keeps
								// rbuf[0..i), so the output holds the earlier marker bytes but not
								// the last one, which stays unread.
								is.reset();
								is.skip(i);
								iRead = i;
								break;
							}
						}
						if (iRead > 0) {
							baBuf.write(rbuf, 0, iRead);
							iTotalWritten += iRead;
							// Hitting the size cap returns the bytes so far without the trailer
							// bytes.
							if (iTotalWritten >= iMaxSize) {
								// reached max allowed size, return what was read
								return baBuf.toByteArray();
							}
						}
						if (postReserveBytesFound >= endMarker.length) {
							// done !
							baBuf.write(b = 0xFF);
							baBuf.write(b = 0xD9);
							baBuf.write(b = 0);
							buf = baBuf.toByteArray();
							break;
						}
						is.mark(rbuf.length);
					}
				}
			}
		}
		
		return buf;
	}
	
	public static byte[] readFromInputStream(InputStream is, int iMaxSize) throws Exception {
		byte[] buf = null;
		
		// Returns up to iMaxSize bytes, or fewer when the stream ends or the thread is
		// interrupted; an empty stream or iMaxSize 0 gives an empty array, and read exceptions are
		// swallowed, keeping the bytes read so far.
		if (iMaxSize > MAX_DATA_IN_MEMORY) {
			Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
		}
		else {
			Thread currThread = Thread.currentThread();
			if (!currThread.isInterrupted()) {
				ByteArrayOutputStream baBuf = getBaBuf();
				int iRead,iBytesLeft = iMaxSize;
				try {
					byte[] rbuf = getReadBuf();
					int maxRead = READBUF_SIZE;
					// Each read asks for no more than remains, so the result never exceeds
					// iMaxSize.
					int readBufSize = iBytesLeft > maxRead ? maxRead : iBytesLeft;
					while ((iRead=is.read(rbuf, 0, readBufSize)) >= 0 && !currThread.isInterrupted()) {
						baBuf.write(rbuf, 0, iRead);
						if ((iBytesLeft -= iRead) <= 0) {
							break;
						}
						readBufSize = iBytesLeft > maxRead ? maxRead : iBytesLeft;
					}
				}
				catch (Exception e) {}
				finally {
					if (iBytesLeft <= iMaxSize) {
						buf = baBuf.toByteArray();
					}
				}
			}
		}
		
		return buf;
	}
	/**
	 * Loops because a single read may return fewer bytes; bytes already placed in buf remain there
	 * even when -1 is returned.
	 */
	public static int readIntoBuffer(InputStream is, byte[] buf, int iBufStart, int iBytes) throws IOException {
		int iResult;
		
		if (iBytes > MAX_DATA_IN_MEMORY) {
			Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
			iResult = -1;
		}
		else {
			Thread currThread = Thread.currentThread();
			if (!currThread.isInterrupted()) {
				// Result is iBytes on success, -1 on early end, interruption or oversize; iBytes 0
				// reads nothing and returns 0.
				iResult = iBytes;
				int iRead;
				int iBytesLeft = iBytes;
				while (iBytesLeft > 0) {
					iRead = is.read(buf, iBufStart, iBytesLeft);
					if (iRead < 0 || currThread.isInterrupted()) {
						iResult = -1;
						break;
					}
					iBufStart += iRead;
					iBytesLeft -= iRead;
				}
			}
			else {
				iResult = -1;
			}
		}
		
		return iResult;
	}
	public static ByteArrayOutputStream readIntoBuffer(InputStream is, int iBytes) throws IOException {
		ByteArrayOutputStream baBuf;
		
		if (iBytes > MAX_DATA_IN_MEMORY) {
			Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
			baBuf = null;
		}
		else {
			Thread currThread = Thread.currentThread();
			if (!currThread.isInterrupted()) {
				// The returned stream is the thread's shared one, valid until the next getBaBuf on
				// this thread.
				baBuf = getBaBuf();
				
				byte[] buf = getReadBuf(); 
				int iRead;
				int bufSize = buf.length;
				int iBytesLeft = iBytes;
				// The do-while issues one read even for iBytes 0, which by the InputStream
				// contract requests zero bytes and leaves the stream empty.
				do {
					iRead = is.read(buf, 0, iBytesLeft < bufSize ? iBytesLeft : bufSize);
					if (iRead < 0 || currThread.isInterrupted()) {
						// On failure, oversized partial content is released before null is
						// returned.
						resetBaBuf();
						baBuf = null;
						break;
					}
					iBytesLeft -= iRead;
					baBuf.write(buf, 0, iRead);
				} while (iBytesLeft > 0);
			}
			else {
				baBuf = null;
			}
		}
		
		return baBuf;
	}
	public static int readIntoBuffer(InputStream is, byte[] buf, int iOffset, int iLimitBytes, int iBufMaxBytes) throws IOException {
		int iRead,iTotalRead=0;
		
		if (iLimitBytes > MAX_DATA_IN_MEMORY || iBufMaxBytes > MAX_DATA_IN_MEMORY) {
			Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
			iRead = -1;
		}
		else {
			// buf must hold iOffset+iBufMaxBytes bytes even when a smaller fixed limit is
			// requested.
			if (buf.length < iOffset+iBufMaxBytes) {
	    		iRead = -1;
	    		Log.e(ResourceUtils.class.getSimpleName(), "buffer too small");
			}
			else {
				if (iLimitBytes == 0) {
					iRead = 0;
				}
				else {
					// Positive limit: exactly that many bytes or -1. Negative limit: up to
					// iBufMaxBytes, where e.g. 30 bytes before end of stream with a limit of 100
					// return 30. Unlike the other readers, interruption is not checked here.
					int iBytesLeft = iLimitBytes > 0 ? iLimitBytes : iBufMaxBytes; 
					do {
						iRead = is.read(buf, iOffset, iBytesLeft);
						// A read returning 0 counts as end of stream, the same as -1.
						if (iRead <= 0) {
							// without a fixed length, a partial read up to end of stream is ok
							return iTotalRead > 0 && iLimitBytes < 0 ? iTotalRead : -1;
						}
						iOffset += iRead;
						iTotalRead += iRead;
						iBytesLeft -= iRead;
					} while (iBytesLeft > 0);
					iRead = iTotalRead;
				}
			}
		}
		
		return iRead;
	}
	
	public static ByteArrayOutputStream readIntoBuffer(InputStream is, int iLimitBytes, int iBufMaxBytes) throws IOException {
		ByteArrayOutputStream baBuf;
		int iRead;
		int iTotalRead = 0;
		
		if (iLimitBytes > MAX_DATA_IN_MEMORY || iBufMaxBytes > MAX_DATA_IN_MEMORY) {
			Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
			baBuf = null;
		}
		else {
			baBuf = getBaBuf();

			// Same limit modes as the array variant; limit 0 returns the empty reset stream, and
			// null means a short fixed-length read or nothing read at all.
			if (iLimitBytes != 0) {
				byte[] buf = getReadBuf();
				int iBytesLeft = iLimitBytes > 0 ? iLimitBytes : iBufMaxBytes; 
				do {
					if (buf.length < iBytesLeft)
						iRead = is.read(buf);
					else
						iRead = is.read(buf, 0, iBytesLeft);
					if (iRead <= 0) {
						if (iTotalRead <= 0 || iLimitBytes >= 0) {
							baBuf = null;
						}
						break;
					}
					baBuf.write(buf, 0, iRead);
					iTotalRead += iRead;
					iBytesLeft -= iRead;
				} while (iBytesLeft > 0);
			}
		}

		return baBuf;
	}

	public static int skipBytes(InputStream is, int iBytes) throws IOException {
		Thread currThread = Thread.currentThread();
		if (!currThread.isInterrupted()) {
	    	 // Discards by reading, not skip(), so exactly iBytes are consumed unless the stream
	    	 // ends; returns iBytes or -1.
	    	 int iAmountLeft = iBytes;
	    	 byte[] skipBuf = getReadBuf();
	    	 long read;
	    	 while (iAmountLeft > 0) {
	    	     int iReadAmount = iAmountLeft > skipBuf.length ? skipBuf.length : iAmountLeft;
	    	     read = is.read(skipBuf, 0, iReadAmount);
	    	     if (read < 0 || currThread.isInterrupted()) {
	    	    	 iBytes = -1;
	    	    	 break;
	    	     }
	    	     iAmountLeft -= read;
	    	 }
		}
		else {
			iBytes = -1;
		}
    	 
		return iBytes;
	}
	
	public static void dumpSomeToFile(InputStream is, String strFilepath, int iLimit)
	{
		FileOutputStream fos = null;
		try {
			byte[] buf = getReadBuf();
			int total = 0;
			
			fos = new FileOutputStream(strFilepath);
			int iRead;
			while ((iRead=is.read(buf)) >= 0) {
				total += iRead;
				fos.write(buf, 0, iRead);
				// The whole last read is kept, so the file can pass the limit: with limit 3000 and
				// 2048-byte reads, 4096 bytes are written. A limit of 0 or less copies to end of
				// stream; errors are swallowed.
				if (iLimit > 0 && total >= iLimit)
					break;
			}
		}
		catch (Exception e) {
		}
		finally {
			CloseUtils.close(fos);
		}
	}
	public static boolean dumpSomeToFile(String strContent, String strFilepath)
	{
		boolean fSuccess = false;
		InputStream is = null;
		try {
			is = new ByteArrayInputStream(strContent.getBytes());
			dumpSomeToFile(is, strFilepath, -1);
			fSuccess = true;
		}
		catch (Exception e) {
		}
		finally {
			CloseUtils.close(is);
		}
		return fSuccess;
	}
	public static void dumpSomeToFile(byte[] buf, int iOffset, int iLimit, String strFilepath)
	{
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(strFilepath);
			// Writes iLimit bytes starting at iOffset; failures are swallowed.
			fos.write(buf, iOffset, iLimit);
		}
		catch (Exception e) {
		}
		finally {
			CloseUtils.close(fos);
		}
	}
	
	public static byte[] readFromInputStreamChunked(InputStream is, int iMaxSize, Ptr<Integer> ptrTotalBytesRead) throws Exception {
		byte[] buf;
		int b,iChunkSize,iTotalRead,iUseBuf,iRead;
		
		// Decodes an HTTP/1.1 chunked body, collecting data up to iMaxSize bytes, or
		// MAX_DATA_IN_MEMORY when iMaxSize is 0 or less; the byte count is reported through
		// ptrTotalBytesRead on every path, including a null result.
		if (iMaxSize > MAX_DATA_IN_MEMORY) {
			Log.e(ResourceUtils.class.getSimpleName(), "beyond max in memory data limit.");
			buf = null;
		}
		else {
			buf = null;
			
			Thread currThread = Thread.currentThread();
			if (currThread.isInterrupted()) {
				buf = null;
			}
			else {
				ByteArrayOutputStream baBuf = getBaBuf();
				iTotalRead = 0;
				iChunkSize = 0;
				boolean fFailed = false;
				int iMaxBytes = iMaxSize > 0 ? iMaxSize : MAX_DATA_IN_MEMORY;
				
				try {
					byte[] rbuf = getReadBuf();
					
					while (true) {
					
						if (iChunkSize == 0) {
							// read chunk length and spaces and \r\n
							boolean fHitSpace = false;
							// Parses the hex size up to LF; CR, space or ';' stop digit parsing,
							// and everything after them, such as chunk extensions, is skipped. The
							// size is checked before each shift, so at most 0x7FFFFFF shifted with
							// one digit fits in an int (0x7FFFFFFF).
							while ((b=is.read()) >= 0) {
								if (b == '\r') {
									fHitSpace = true;
								}
								else if (b == '\n') {
									break;
								}
								else if (fHitSpace) {
								}
								else if (iChunkSize > (Integer.MAX_VALUE >> 4)) {
									// chunk length too large
									fFailed = true;
									break;
								}
								else if (b >= '0' && b <= '9') {
									// E.g. "1A": 0, then 1, then (1<<4)|10 = 26.
									iChunkSize = (iChunkSize<<4) | (b-'0');
								}
								else if (b >= 'a' && b <= 'f') {
									iChunkSize = (iChunkSize<<4) | (b-'a'+10);
								}
								else if (b >= 'A' && b <= 'F') {
									iChunkSize = (iChunkSize<<4) | (b-'A'+10);
								}
								else if (b == ' ') {
									fHitSpace = true;
								}
								else if (b == ';') {
									fHitSpace = true;
								}
								else {
									// invalid chunk header
									fFailed = true;
									break;
								}
							}
							// Stream ended inside a size line.
							if (b < 0) {
								fFailed = true;
							}
							if (fFailed) {
								break;
							}
						}
						
						// A zero size, including an empty size line, ends the body; trailer lines
						// after it are left unread.
						if (iChunkSize == 0) {
							// last chunk
							break;
						}
						
						// Reaching the cap stops without failure, leaving the stream in the middle
						// of a chunk.
						if (iTotalRead >= iMaxBytes) {
							// reached max allowed size, return what was read
							break;
						}
						
						// read into buffer and track total
						iUseBuf = Math.min(Math.min(READBUF_SIZE, iChunkSize), iMaxBytes - iTotalRead);
						if ((iRead=is.read(rbuf, 0, iUseBuf)) <= 0) {
							fFailed = true;
							break;
						}
						baBuf.write(rbuf, 0, iRead);
						iChunkSize -= iRead;
						iTotalRead += iRead;
						
						if (currThread.isInterrupted()) {
							fFailed = true;
							break;
						}
						
						if (iChunkSize == 0) {
							// Consumes the CRLF after each chunk's data; its result is ignored,
							// and a stream ending there fails at the next size line.
							readIntoBuffer(is, rbuf, 0, 2);
						}

					} // while
					
					// A body with no data bytes returns null even when it ended cleanly.
					if (!fFailed && iTotalRead > 0) {
						buf = baBuf.toByteArray();
					}
				}
				catch (Exception e) {
					// An exception keeps whatever was read so far.
					if (iTotalRead > 0) {
						buf = baBuf.toByteArray();
					}
				}
				finally {
					if (ptrTotalBytesRead != null) {
						ptrTotalBytesRead.set(iTotalRead);
					}
				}
			}
		}
		
		return buf;
	}
	
	public static boolean skipUntilMarker(InputStream is, int maxbytes, byte markB0, byte markB1, byte markB2, byte markB3) {
		boolean found = false;
		try {
			int numBytesSkipped = 0;
			int b;
			
			// fill the 4 byte window
			if ((b=is.read()) < 0) {
				return false;
			}
			// Converting to byte makes values 0x80 to 0xFF compare equal to negative marker bytes.
			byte p0 = (byte)b;
			if ((b=is.read()) < 0) {
				return false;
			}
			byte p1 = (byte)b;
			if ((b=is.read()) < 0) {
				return false;
			}
			byte p2 = (byte)b;
			if ((b=is.read()) < 0) {
				return false;
			}
			byte p3 = (byte)b;
			
			// slide the window one byte at a time until it matches the marker
			while (p0 != markB0 || p1 != markB1 || p2 != markB2 || p3 != markB3) {
				if (++numBytesSkipped > maxbytes) {
					return false;
				}
				p0 = p1;
				p1 = p2;
				p2 = p3;
				if ((b=is.read()) < 0) {
					return false;
				}
				p3 = (byte)b;
			}
			found = true;
		}
		catch (Exception e) {
		}
		return found;
	}
	
	/**
	 * Returns the index of the first byte of a match inside [iStart, iEnd), or -1. findBytes needs
	 * at least one byte, because its first byte is read up front.
	 */
	public static int findBytes(byte[] buf, int iStart, int iEnd, byte[] findBytes) {
		int iFound = -1;
		byte ch0 = findBytes[0], ch;
		
		for (int i=iStart, iFindIndex=0; i<iEnd; ++i) {
			ch = buf[i];
			if (iFindIndex == 0) {
				if (ch == ch0) {
					++iFindIndex;
				}
			}
			else if (ch == findBytes[iFindIndex]) {
				++iFindIndex;
			}
			else if (ch == ch0) {
				// keep searching
			}
			else {
				// restart search
				iFindIndex = 0;
			}
			
			if (iFindIndex >= findBytes.length) {
				iFound = i - (findBytes.length - 1);
				break;
			}
		}

		return iFound;
	}
}
