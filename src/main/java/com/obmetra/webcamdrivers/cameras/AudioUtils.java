/*
 * Reads multipart-style streams in which each part has a text header ended by a blank line,
 * followed by a body. getNextBoundaryBlock takes the body length from the digits after a "gth:"
 * sequence in the header. The other readers skip to the blank line and then read one fixed-size
 * body, a run of fixed-size chunks up to a "--" boundary, or bytes up to a marker. Four static
 * scratch arrays are grown on demand and shared by every caller, so a returned array is
 * overwritten by the next call and may be longer than its valid data.
 */
package com.obmetra.webcamdrivers.cameras;

import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;

public class AudioUtils
{
	
	/**
	 * Each getter reallocates only when its array is null or shorter than requested, so asking for
	 * 100 and then 50 returns the same 100-element array, still holding the older data.
	 */
	static short[] _recInBuf;
	static byte[] _recOutBuf;
	static byte[] _micInBuf;
	static short[] _micOutBuf;
	
	public static short[] getRecordInputBuffer(int iSize)
	{
		if (_recInBuf == null || _recInBuf.length < iSize)
			_recInBuf = new short[iSize];
		return _recInBuf;
	}

	public static byte[] getRecordOutputBuffer(int iSize)
	{
		if (_recOutBuf == null || _recOutBuf.length < iSize)
			_recOutBuf = new byte[iSize];
		return _recOutBuf;
	}	
	
	public static byte[] getMicrophoneInputBuffer(int iSize)
	{
		if (_micInBuf == null || _micInBuf.length < iSize)
			_micInBuf = new byte[iSize];
		return _micInBuf;
	}

	public static short[] getMicrophoneOutputBuffer(int iSize)
	{
		if (_micOutBuf == null || _micOutBuf.length < iSize)
			_micOutBuf = new short[iSize];
		return _micOutBuf;
	}
	
	/**
	 * Returns the shared microphone input buffer with resultLength valid bytes. It returns null on
	 * end of stream, on a length too large for an int, or when the length is smaller than
	 * iSkipBytes. A non-null bufHeader receives the header bytes as they are read.
	 */
	public static byte[] getNextBoundaryBlock(InputStream is, int iSkipBytes, Ptr<Integer> resultLength, StringBuilder bufHeader) throws IOException
	{
		resultLength.set(0);
		int iRead;
		int i = 0;
		// look for the end of "Content-Length:"
		search:
		while ((iRead = is.read()) >= 0)
		{
			if (bufHeader != null)
				bufHeader.append((char)iRead);
			// i counts how many of 'g', 't', 'h' have matched in a row, and a ':' after them ends
			// the search. Any other byte falls through to reset i to 0.
			switch(i)
			{
			case 0:
				if (iRead == 'g')
				{
					i = 1;
					continue;
				}
				break;
			case 1:
				if (iRead == 't')
				{
					i = 2;
					continue;
				}
				break;
			case 2:
				if (iRead == 'h')
				{
					i = 3;
					continue;
				}
				break;
			case 3:
				if (iRead == ':')
				{
					break search;
				}
				break;
			}
			i = 0;
		}
		if (iRead < 0)
			return null;  
		
		int iLength = 0;
		iRead = is.read();
		// Spaces are skipped and digits are accumulated, so " 320\r" gives 320. The '\r' that
		// stops the loop becomes the first byte of the blank-line window below.
		while (iRead >= '0' && iRead <= '9' || iRead == ' ')
		{
			if (iRead != ' ')
			{
				int iDigit = iRead - '0';
				if (iLength > (Integer.MAX_VALUE - iDigit) / 10)
					return null;
				iLength = iLength*10 + iDigit;
			}
			if (bufHeader != null)
				bufHeader.append((char)iRead);
				
			iRead = is.read();
		}
		if (iRead < 0)
			return null;
		// The skipped bytes count toward the declared length but are not returned: a length of 320
		// with iSkipBytes 8 leaves 312 body bytes.
		iLength -= iSkipBytes;
		if (iLength < 0)
			return null;
		resultLength.set(iLength);
		
		// skip to the blank line that ends the header
		byte bPre3 = (byte)iRead;
		byte bPre2 = (byte)is.read();
		byte bPre1 = (byte)is.read();
		int iRead2 = is.read();
		while (true)
		{
			if (iRead2 < 0)
				return null;
			if (bPre3 == '\r')
			if (bPre2 == '\n')
			if (bPre1 == '\r')
			if ((byte)iRead2 == '\n')
				break;
			
			bPre3 = bPre2;
			bPre2 = bPre1;
			bPre1 = (byte)iRead2;
			if (bufHeader != null)
				bufHeader.append((char)iRead2);
			iRead2 = is.read();
		}

		while (iSkipBytes > 0)
		{
			int iSkipped;
			// When the header is being captured, skipped bytes are read one at a time so they can
			// be appended to it. Otherwise InputStream.skip is used.
			if (bufHeader != null) 
			{
				iRead = is.read();
				if (iRead < 0)
					return null;
				bufHeader.append((char)iRead);
				iSkipped = 1;
			}
			else
				iSkipped = (int)is.skip(iSkipBytes);
			if (iSkipped < 0)
				return null;
			iSkipBytes -= iSkipped;
		}
		
		byte[] bufReturn = AudioUtils.getMicrophoneInputBuffer(iLength);
		int iOffset = 0;
		while (iLength > 0)
		{
			// Reads are repeated until iLength bytes have arrived, because a single read may
			// return fewer.
			int iNum = ResourceUtils.readIntoBuffer(is, bufReturn, iOffset, iLength);
			if (iNum < 0)
				return null;
			iOffset += iNum;
			iLength -= iNum;
		}
		
		return bufReturn;
	}
	public static byte[] getNextBoundaryBlock(InputStream is, Ptr<Integer> resultLength) throws IOException
	{
		return AudioUtils.getNextBoundaryBlock(is, 0, resultLength, null);
	}
	
	/**
	 * j counts consecutive '\n' bytes and ignores '\r', so both "\r\n\r\n" and "\n\n" end the
	 * header. Exactly iFixedSize bytes are then read into output. The method returns iFixedSize,
	 * or 0 on end of stream.
	 */
	public static int getNextBoundaryBlockFixedLength(InputStream is, byte[] output, int iFixedSize) throws IOException
	{
		int iRead;
		int j = 0;
		search:
		while ((iRead = is.read()) >= 0)
		{
			switch (iRead)
			{
			case '\r':
				break;
			case '\n':
				j++;
				if (j == 2)
					break search;
				break;
			default:
				j = 0;
				break;
			}
		}
		if (iRead < 0)
			return 0;
		if (j < 2)
			return 0;
		
		int iOffset = 0;
		while (iFixedSize > 0)
		{
			int iRead2 = ResourceUtils.readIntoBuffer(is, output, iOffset, iFixedSize);
			if (iRead2 < 0)
				return 0;
			iOffset += iRead2;
			iFixedSize -= iRead2;
		}
		return iOffset;
	}
	
	/**
	 * Before each chunk it reads two bytes. If they are "--" it stops, otherwise they become the
	 * chunk's first two bytes, followed by iMinSize - 2 more. With iMinSize 4, "ABCDEFGH--"
	 * returns 8. The result is 0 when the body starts with "--", and output must hold every chunk.
	 */
	public static int getNextBoundaryBlockFixedMultipleLength(InputStream is, byte[] output, int iMinSize) throws IOException
	{
		int iRead;
		int j = 0;
		search:
		while ((iRead = is.read()) >= 0)
		{
			switch (iRead)
			{
			case '\r':
				break;
			case '\n':
				j++;
				if (j == 2)
					break search;
				break;
			default:
				j = 0;
				break;
			}
		}
		if (iRead < 0)
			return 0;
		if (j < 2)
			return 0;
		
		int iOffset = 0;
		int iRead2 = is.read();
		int iRead3 = is.read();
		if (iRead2 < 0 || iRead3 < 0)
			return 0;
		if (iRead2 == '-')
		if (iRead3 == '-')
			return 0;
		output[iOffset++] = (byte)iRead2;
		output[iOffset++] = (byte)iRead3;
		
		int iRemaining = iMinSize - 2;

		while (true)
		{
			while (iRemaining > 0)
			{
				int iNum = ResourceUtils.readIntoBuffer(is, output, iOffset, iRemaining);
				if (iNum < 0)
					return 0;
				iOffset += iNum;
				iRemaining -= iNum;
			}	
	
			iRead2 = is.read();
			iRead3 = is.read();
			if (iRead2 < 0 || iRead3 < 0)
				break;
			if (iRead2 == '-')
			if (iRead3 == '-')
				break;
			output[iOffset++] = (byte)iRead2;
			output[iOffset++] = (byte)iRead3;
			
			iRemaining = iMinSize - 2;
		}
		
		return iOffset;
	}
	
	/**
	 * Copies bytes until END_MARKER has been stored and returns the count before it: with marker
	 * "--mybo", the input "xy--mybo" returns 2. The result is 0 on end of stream, or once
	 * iMaxLength bytes are stored and one more byte is read.
	 */
	public static int getNextBoundaryBlockNoLength(InputStream is, byte[] output, int iMaxLength, byte[] END_MARKER) throws IOException
	{
		int iRead;
		int j = 0;
		search:
		while ((iRead = is.read()) >= 0)
		{
			switch (iRead)
			{
			case '\r':
				break;
			case '\n':
				j++;
				if (j == 2)
					break search;
				break;
			default:
				j = 0;
				break;
			}
		}
		if (iRead < 0)
			return 0;
		if (j < 2)
			return 0;
		
		int iOffset = 0;
		j = 0;
		
		while (true)
		{
			int iRead2 = is.read();
			if (iRead2 < 0)
				return 0;
			if (iOffset >= iMaxLength)
				break;
			
			output[iOffset++] = (byte)iRead2;
			
			// j is the number of marker bytes matched by the newest stored bytes.
			if ((byte)iRead2 == END_MARKER[j])
			{
				j++;
				if (j == END_MARKER.length)
					return (iOffset - END_MARKER.length);
			}
			else 
			{
				// continue from the longest marker prefix that ends at this byte
				j = 0;
				// The longest k is tried first. With marker "--mybo" and input "---", the test at
				// k=3 fails and k=2 succeeds, so the third dash keeps j at 2.
				for (int k = Math.min(iOffset, END_MARKER.length - 1); k > 0 && j == 0; k--)
				{
					int m = 0;
					while (m < k && output[iOffset - k + m] == END_MARKER[m])
						m++;
					if (m == k)
						j = k;
				}
			}
		}
		return 0;
	}
}
