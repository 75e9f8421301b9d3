/*
 * Reads one block from a boundary-separated stream: first its header block, then its body. The
 * body is sized by a Content-Length header when one is present, or otherwise found by scanning for
 * a boundary marker. The two overloads share this logic: one copies the body into the caller's
 * array and returns its length, and the other returns it in a ByteArrayOutputStream. The marker
 * scan needs a stream that supports mark and reset.
 */
package com.obmetra.webcamdrivers.cameras;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MjpegUtils {
	
	// reads the block headers, then the block data either by content length or up to the end marker
	static public int getNextBoundaryBlock(InputStream is, byte[] endMarker, byte[] bufDest, int iMaxSize, Ptr<String> pBlockHeaders) throws IOException {
		int output = -1;

		// A null header result gives -1 without reading a body.
		String strBlockHeaders = WebCamUtils.readResponseHeaders(is);
		if (strBlockHeaders == null)
			output = -1;
		else {
			if (pBlockHeaders != null)
				pBlockHeaders.set(strBlockHeaders);

			int iLength = -1;
			// Matching "ength: " catches both "Content-Length" and "content-length". A missing or
			// unparsable value leaves the length at -1.
			String strLength = StringUtils.getValueBetween(strBlockHeaders, "ength: ", "\n");
			if (strLength != null) {
				strLength = strLength.trim();
				iLength = StringUtils.toint(strLength, iLength);
			}
			
			// With no usable length and no marker there is no way to find the end, so the block is
			// rejected. A length of 0 goes to the marker scan.
			if (iLength < 0 && endMarker == null) {
				output = -1;
			}
			else if (iLength <= 0) {
				byte[] buf = ResourceUtils.getReadBuf();
				int iCurr = 0; 
				int iEndIndex = 0;
				Thread currThread = Thread.currentThread();
				
				final byte bEndByte0 = endMarker[0];
				// Marking before every chunk read lets the code rewind once the marker is seen and
				// then skip forward only to where the marker begins. The mark limit equals the
				// chunk size, which is all that is read between a mark and its reset.
				is.mark(buf.length);
				for (;;) {
					int iRead = is.read(buf);
					if (iRead < 0 || currThread.isInterrupted())
						break;
					
					int i;
					for (i = 0; i < iRead; ++i) {
						// A byte equal to the next expected marker byte advances the match. A byte
						// equal to the marker's first byte keeps the match where it is, and any
						// other byte restarts it.
						if (iEndIndex == 0) {
							if (buf[i] == bEndByte0)
								++iEndIndex;
						}
						else if (buf[i] == endMarker[iEndIndex])
							++iEndIndex;
						else if (buf[i] == bEndByte0)
							; // leave as is. Maybe we're just looping back around to the beginning
						else
							iEndIndex = 0;
						
						if (iEndIndex >= endMarker.length) {
							// Converts the index of the marker's last byte into the count of data
							// bytes before the marker. For example, a 12-byte marker ending at i =
							// 61 gives 50, so 50 bytes are kept and the stream is left at the
							// marker's start.
							iRead = i - (endMarker.length-1);
							if (iRead <= 0)
								iRead = 0;
							is.reset();
							is.skip(iRead);
							break;
						}
					}
					
					if (iRead > 0) {
						// The block must stay strictly below iMaxSize and fit in bufDest. For
						// example, with iMaxSize 100, 60 bytes already held and 40 more read, 100
						// >= 100 rejects it.
						if (iCurr + iRead >= iMaxSize || iCurr + iRead > bufDest.length)
							return -1;
						System.arraycopy(buf, 0, bufDest, iCurr, iRead);
						iCurr += iRead;
					}
					
					// If the stream ends or the thread is interrupted before the marker is found,
					// output stays at -1.
					if(iEndIndex >= endMarker.length) {
						output = iCurr;
						break;
					}
					
					is.mark(buf.length);
				}
				
			}
			else {
				// Here a length equal to iMaxSize is still accepted, unlike in the marker path.
				if (iLength > iMaxSize)
					return -1;
				int iOffset = 0;
				
				output = ResourceUtils.readIntoBuffer(is, bufDest, iOffset, iLength, iLength);
			}
			
			if (output > 0) {
				// When the marker does not itself end with a newline, input is read and discarded
				// up to and including the next newline.
				if (endMarker != null && endMarker[endMarker.length-1] != '\n' && !Thread.currentThread().isInterrupted()) {
					for (;;) {
						int iForward = is.read();
						if (iForward < 0 || iForward == '\n')
							break;
					}
				}
			}
			
		}
		
		return output;
	}	
		
	/**
	 * Uses the same parsing and limits as the byte-array overload, but returns the body in a
	 * ByteArrayOutputStream and returns null where the other returns -1. Its only size bound is
	 * iMaxSize.
	 */
	static public ByteArrayOutputStream getNextBoundaryBlock(InputStream is, byte[] endMarker, int iMaxSize, Ptr<String> pBlockHeaders) throws IOException {
		ByteArrayOutputStream output = null;
		
		String strBlockHeaders = WebCamUtils.readResponseHeaders(is);
		if (strBlockHeaders == null)
			output = null;
		else {
			if (pBlockHeaders != null)
				pBlockHeaders.set(strBlockHeaders);

			int iLength = -1;
			String strLength = StringUtils.getValueBetween(strBlockHeaders, "ength: ", "\n");
			if (strLength != null) {
				strLength = strLength.trim();
				iLength = StringUtils.toint(strLength, iLength);
			}
			
			if (iLength < 0 && endMarker == null) {
				output = null;
			}
			else if (iLength <= 0) {
				ByteArrayOutputStream baBuf = ResourceUtils.getBaBuf();
				byte[] buf = ResourceUtils.getReadBuf();
				int iEndIndex = 0;
				Thread currThread = Thread.currentThread();
				
				final byte bEndByte0 = endMarker[0];
				is.mark(buf.length);
				for (;;) {
					int iRead = is.read(buf);
					if (iRead < 0 || currThread.isInterrupted())
						break;
					
					int i;
					for (i = 0; i < iRead; ++i) {
						if (iEndIndex == 0) {
							if (buf[i] == bEndByte0)
								++iEndIndex;
						}
						else if (buf[i] == endMarker[iEndIndex])
							++iEndIndex;
						else if (buf[i] == bEndByte0)
							; // leave as is. Maybe we're just looping back around to the beginning
						else
							iEndIndex = 0;
						
						if (iEndIndex >= endMarker.length) {
							iRead = i - (endMarker.length-1);
							if (iRead <= 0)
								iRead = 0;
							is.reset();
							is.skip(iRead);
							break;
						}
					}
					
					if (iRead > 0) {
						baBuf.write(buf, 0, iRead);
						// The size is checked after writing, so a block that reaches iMaxSize
						// bytes returns null.
						if (baBuf.size() >= iMaxSize)
							return null;
					}
					
					if(iEndIndex >= endMarker.length) {
						output = baBuf;
						break;
					}
					
					is.mark(buf.length);
				}
				
			}
			else {
				if (iLength > iMaxSize)
					return null;
				
				output = ResourceUtils.readIntoBuffer(is, iLength, iLength);
			}
			
			if (output != null) {
				if (endMarker != null && endMarker[endMarker.length-1] != '\n' && !Thread.currentThread().isInterrupted()) {
					for (;;) {
						int iForward = is.read();
						if (iForward < 0 || iForward == '\n')
							break;
					}
				}
			}
			
		}
		
		return output;
	}	}
