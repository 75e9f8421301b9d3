/*
 * Finds one MPEG-4 still fragment in a byte stream, copies it to an output stream, and decodes
 * such fragments into an RGB_565 Bitmap through the native decoder. The stream scanners hunt for a
 * 00 00 01 prefix followed by a start byte. They copy from there until the same prefix followed by
 * an end byte turns up, and then close the output with MPEG4_END; two of them also cut out
 * embedded "bad frame" byte runs. The decoders feed a frame to NativeLib, pull the RGB pixels into
 * a StillBuffer that the caller keeps, and return that buffer's Bitmap. VideoDecoderWrapper keeps
 * one lazily created decoder context behind a lock on its NativeLib, and
 * DisconnectDisposeDecoderThread frees a container on a background daemon thread.
 */
package com.obmetra.mpeg4;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.libffmpeg.NativeLib;
import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class Mpeg4Utils
{
    private static final String TAG = Mpeg4Utils.class.getSimpleName();
	
	/**
	 * Four bytes appended to the output once the end code is found; they replace the end code's
	 * own 00 01 and end byte. The last byte equals 0x20, the default start and end byte.
	 */
	final public static byte[] MPEG4_END = new byte[] { 0, 0, 1, 32 };
	
	/**
	 * Reusable output for the decoders: an image buffer sized from the first decoded frame and a
	 * bitmap of the same size. Each successful decode overwrites the pixels of the bitmap returned
	 * by the previous decode.
	 */
	public static class StillBuffer
	{
		ByteBuffer _bufImage;
		Bitmap _tempBitmap;
	}
	
	/**
	 * Shared count of live decoders; DisconnectDisposeDecoderThread decrements it after freeing a
	 * container.
	 */
	public static int g_decoderInstanceCount = 0;
	
	/**
	 * Gives up if no start code appears within about 10000 bytes, and uses 0x20 as both start byte
	 * and end byte.
	 */
	public static boolean readAndWriteMpeg4StillFragment(InputStream is, OutputStream os)
	{
		return readAndWriteMpeg4StillFragment(is, os, 10000, 0x20, 0x20);
	}
	
	/**
	 * Returns true only after writing a full fragment and MPEG4_END; returns false on end of
	 * stream, when the search limit is passed, or on an exception.
	 */
	public static boolean readAndWriteMpeg4StillFragment(InputStream is, OutputStream os, int iMaxBytesBeforeStart, int iStartByte, int iEndByte)
	{
		int state = 0;
		int iTotalSkipped = 0;
		byte b;
		int bCur;
		// Shared buffer reused by every read, so its contents are only valid until the next
		// is.read.
		byte[] buf = ResourceUtils.getReadBuf();
		
		try
		{
			int iRead;
			int iLeft;
			int i;
			
			while(true)
			{
				if((iRead = is.read(buf)) < 0)
					return false;
				
				iLeft = iRead;
				
				for(i = 0; i < iRead; i++, iLeft--)
				{
					bCur = buf[i];
					
					switch(state)
					{
					// State counts consecutive zeros seen: 0 means none, 1 means one, 2 means two
					// or more (state 2 holds on further zeros).
					case 0:
						if(bCur == 0)
							state++;
						else if(iLeft > 2)
						{
							// See if we can skip a couple tripplets of zeros all at once.
							// If we can find a pair of non-zeros (or one zero) at positions
							// n + 1 or n + 2, we can safely skip the first three (we might
							// miss a start code including the first one, but we would have
							// caught it eventually with the original algorithm without any
							// significant performance benefit).

							if(buf[i + 1] != 0)
							{
								iLeft--;
								i++;

								if(buf[i + 1] != 0)
								{
									iLeft--;
									i++;
								}
							}
						}
						break;
						
					case 1:
						state = bCur == 0 ? 2 : 0;
						break;
						
					case 2:
						// The start byte must sit in the same read as the 01. For example, with
						// start 0x20, the bytes 00 00 01 20 match, but 00 00 01 at the end of a
						// read resets to state 0.
						if(bCur == 1 && iLeft > 1 && (byte)iStartByte == buf[i + 1])
						{
							// buf[i] is the 01 byte, so the output begins 00 00 01 followed by the
							// start byte and the rest of this read.
							os.write(0x00);
							os.write(0x00);
							os.write(buf, i, iRead - i);
							
							// Copy a fixed amount of data before looking for the end code.
							int iReadMore = 6144;
							
							// Whole reads are copied until at least 6144 bytes have gone out, so
							// the total may exceed 6144; an end code inside these bytes is not
							// searched for.
							while(iReadMore > 0)
							{
								if((iRead = is.read(buf)) < 0)
									return false;

								os.write(buf, 0, iRead);
								iReadMore -= iRead;
							}
							
							// Same zero-counting scheme as the outer search, with case 3 meaning
							// 00 00 01 has just been seen.
							int nPattern = 0;
							
							while(true)
							{
								iRead = is.read(buf);

								if(iRead < 0)
									return false;
								
								iLeft = iRead;
								
								for(i = 0; i < iRead; i++, iLeft--)
								{
									b = buf[i];
									
									switch(nPattern)
									{
									case 0:
										if(b == 0)
											nPattern = 1;
										else if(iLeft > 2)
										{
											if(buf[i + 1] != 0)
											{
												iLeft--;
												i++;							

												if(buf[i + 1] != 0)
												{
													iLeft--;
													i++;
												}
											}
										}
										break;
										
									case 1:
										nPattern = b == 0 ? 2 : 0;
										break;
										
									case 2:
										if(b == 1)
											nPattern = 3;
										else if(b != 0)
											nPattern = 0;
										break;
										
									case 3:
										if((byte)iEndByte == b)
										{
											// Writes buf[0] to buf[i-3]. For example, with the end
											// byte at i=10, bytes 0 to 7 are written and MPEG4_END
											// stands in for 01 and the end byte. Prefix bytes from
											// an earlier read have already been written.
											if(i - 2 > 0)
												os.write(buf, 0, i - 2);
											
											os.write(MPEG4_END);
											return true;
										}
										else
											nPattern = 0;
										break;
									}
								}

								// No end code in this read, so all of it belongs to the fragment.
								os.write(buf, 0, iRead);
							}						
						}
						else
							state = bCur == 0 ? 2 : 0;
						break;
					}
				}
				
				// Only reads made while still searching for the start are counted, and whole reads
				// at a time, so the limit can be passed by up to one read; 0 or less means no
				// limit.
				if(iMaxBytesBeforeStart > 0)
				{
					iTotalSkipped += iRead;
					
					if(iTotalSkipped > iMaxBytesBeforeStart)
						break;
				}
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "readAndWriteMpeg4StillFragment exception", e);
			// This is basically temp. directory fubar.
			try
			{
				// A one-byte test write tells whether the output still works; if that also fails,
				// the temp directory is switched.
				os.write(0);
			}
			catch(IOException ioe)
			{
				H264Utils.switchTempDirectory();
			}
		}
		return false;
	}

	/**
	 * Like the first scanner, but without the fixed 6144-byte copy. Any run starting with the four
	 * bad-frame bytes is dropped, along with iTotalBadByteCount bytes in all; a byteBadFrameCode3
	 * of -1 accepts any fourth byte.
	 */
	public static boolean readAndWriteMpeg4StillFragment(InputStream is, OutputStream os, int iMaxBytesBeforeStart, int iStartByte, int iEndByte, byte byteBadFrameCode0, byte byteBadFrameCode1, byte byteBadFrameCode2, byte byteBadFrameCode3, int iTotalBadByteCount)
	{
		int state = 0;
		int iTotalSkipped = 0;
		byte b;
		int bCur;
		byte[] buf = ResourceUtils.getReadBuf();
		
		try
		{
			int iRead;
			int iLeft;
			int i;
			
			while(true)
			{
				// Search reads are capped at 1024 bytes, so the shared buffer must hold at least
				// that many.
				if((iRead = is.read(buf, 0, 1024)) < 0)
					return false;
				
				iLeft = iRead;
				
				for(i = 0; i < iRead; i++, iLeft--)
				{
					bCur = buf[i];
					
					switch(state)
					{
					case 0:
						if(bCur == 0)
							state++;
						else if(iLeft > 2)
						{
							// See if we can skip a couple tripplets of zeros all at once.
							// If we can find a pair of non-zeros (or one zero) at positions
							// n + 1 or n + 2, we can safely skip the first three (we might
							// miss a start code including the first one, but we would have
							// caught it eventually with the original algorithm without any
							// significant performance benefit).

							if(buf[i + 1] != 0)
							{
								iLeft--;
								i++;

								if(buf[i + 1] != 0)
								{
									iLeft--;
									i++;
								}
							}
						}
						break;
						
					case 1:
						state = bCur == 0 ? 2 : 0;
						break;
						
					case 2:
						if(bCur == 1)
							state++;
						else if(bCur != 0)
							state = 0;
						break;
						
					// Unlike the first scanner, the 00 00 01 and the start byte may fall in
					// different reads because state 3 carries over between them.
					case 3:
						if((byte)iStartByte == (byte)bCur)
						{
							os.write(0x00);
							os.write(0x00);
							os.write(0x01);
							os.write(buf, i, iRead - i);
							
							// Bad frame bytes that still have to be skipped at the start of the next read.
							int iReadMore = 0;
							int nPattern = 0;
							int iOffsetInBuf;
							
							while(true)
							{
								if((iRead = is.read(buf)) < 0)
									return false;
								
								// If the last read ended inside a bad frame, its remaining bytes
								// are skipped at the front of this read.
								iOffsetInBuf = iReadMore;
								iLeft = iRead - iOffsetInBuf;
								iReadMore = 0;
								
								for(i = iOffsetInBuf; i < iRead; i++, iLeft--)
								{
									b = buf[i];
									
									switch(nPattern)
									{
									case 0:
										// The signature must lie wholly in this read (iLeft >= 4);
										// a signature split across reads is not removed.
										if(b == byteBadFrameCode0 && iLeft >= 4 && buf[i + 1] == byteBadFrameCode1 && buf[i + 2] == byteBadFrameCode2 && (byteBadFrameCode3 == -1 || buf[i + 3] == byteBadFrameCode3))
										{
											os.write(buf, iOffsetInBuf, i - iOffsetInBuf);
											
											// Example: iRead=4096, signature at i=4000, so
											// iLeft=96; with a count of 200, iReadMore=104, and
											// the next read resumes at offset 104.
											if(iLeft < iTotalBadByteCount)
												iReadMore = iTotalBadByteCount - iLeft;
											
											// iOffsetInBuf now marks where kept bytes resume;
											// everything from there up to the next bad frame or
											// the end of the read is written out.
											i += iTotalBadByteCount;
											iOffsetInBuf = i;
											iLeft -= iTotalBadByteCount;
										}
										else if(b == 0)
											nPattern = 1;
										break;
										
									case 1:
										nPattern = b == 0 ? 2 : 0;
										break;
										
									case 2:
										if(b == 1)
											nPattern = 3;
										else if(b != 0)
											nPattern = 0;
										break;
										
									case 3:
										if(b == (byte)iEndByte)
										{
											// Writes the kept bytes from iOffsetInBuf up to two
											// bytes before the end byte, as in the first scanner.
											if(i - 2 > 0)
												os.write(buf, iOffsetInBuf, i - 2 - iOffsetInBuf);
											
											os.write(MPEG4_END);
											return true;
										}
										else
											nPattern = 0;
										break;
									}
								}
			
								// Skipped when a bad frame ran past the end of the read, since
								// iOffsetInBuf then lies beyond iRead.
								if(iOffsetInBuf < iRead)
									os.write(buf, iOffsetInBuf, iRead - iOffsetInBuf);
							}						
						}
						else
							state = bCur == 0 ? 2 : 0;
						break;
					}
				}
				
				// Counted on every search read, so a limit of 0 gives up after the first non-empty
				// read that has no start.
				iTotalSkipped += iRead;
				
				if(iTotalSkipped > iMaxBytesBeforeStart)
					break;
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "readAndWriteMpeg4StillFragment exception", e);
			// This is basically temp. directory fubar.
			try
			{
				os.write(0);
			}
			catch(IOException ioe)
			{
				H264Utils.switchTempDirectory();
			}
		}
		return false;
	}
	
	/**
	 * Like the scanner before it, but each bad frame's length is found by searching for a
	 * four-byte end marker; the skipped run includes that marker.
	 */
	public static boolean readAndWriteMpeg4StillFragment(InputStream is, OutputStream os, int iMaxBytesBeforeStart, int iStartByte, int iEndByte, byte byteBadFrameCode0, byte byteBadFrameCode1, byte byteBadFrameCode2, byte byteBadFrameCode3, byte byteEndBadFrameCode0, byte byteEndBadFrameCode1, byte byteEndBadFrameCode2, byte byteEndBadFrameCode3)
	{
		int state = 0;
		int iTotalSkipped = 0;
		byte b;
		int bCur;
		byte[] buf = ResourceUtils.getReadBuf();
		
		try
		{
			int iRead;
			int iLeft;
			int i;
			
			while(true)
			{
				if((iRead = is.read(buf, 0, 1024)) < 0)
					return false;
				
				iLeft = iRead;
				
				for(i = 0; i < iRead; i++, iLeft--)
				{
					bCur = buf[i];
					
					switch(state)
					{
					case 0:
						if(bCur == 0)
							state++;
						else if(iLeft > 2)
						{
							// See if we can skip a couple tripplets of zeros all at once.
							// If we can find a pair of non-zeros (or one zero) at positions
							// n + 1 or n + 2, we can safely skip the first three (we might
							// miss a start code including the first one, but we would have
							// caught it eventually with the original algorithm without any
							// significant performance benefit).

							if(buf[i + 1] != 0)
							{
								iLeft--;
								i++;

								if(buf[i + 1] != 0)
								{
									iLeft--;
									i++;
								}
							}
						}
						break;
						
					case 1:
						state = bCur == 0 ? 2 : 0;
						break;
						
					case 2:
						if(bCur == 1)
							state++;
						else if(bCur != 0)
							state = 0;
						break;
						
					case 3:
						if((byte)iStartByte == (byte)bCur)
						{
							os.write(0x00);
							os.write(0x00);
							os.write(0x01);
							os.write(buf, i, iRead - i);
							
							// Nothing here sets iReadMore, so every read is scanned from offset 0.
							int iReadMore = 0;
							int nPattern = 0;
							int iOffsetInBuf;
							
							while(true)
							{
								if((iRead = is.read(buf)) < 0)
									return false;
								
								iOffsetInBuf = iReadMore;
								iLeft = iRead - iOffsetInBuf;
								iReadMore = 0;
								
								for(i = iOffsetInBuf; i < iRead; i++, iLeft--)
								{
									b = buf[i];
									
									switch(nPattern)
									{
									case 0:
										if(b == byteBadFrameCode0 && iLeft >= 4 && buf[i + 1] == byteBadFrameCode1 && buf[i + 2] == byteBadFrameCode2 && buf[i + 3] == byteBadFrameCode3)
										{
											os.write(buf, iOffsetInBuf, i - iOffsetInBuf);
											
											// Skip up to and including the end marker of the bad frame.
											int iTotalBadByteCount;
											
											// The search begins 4 bytes past the signature and
											// stops 8 bytes short of the read's end. If no marker
											// is found, the skip ends there. For example, with
											// iLeft=100 the skip is 92 bytes, or 4 bytes if iLeft
											// is 12 or less.
											for(iTotalBadByteCount = 4; iTotalBadByteCount < iLeft - 4 - 4; iTotalBadByteCount++)
											{
												if(buf[i + iTotalBadByteCount] == byteEndBadFrameCode0 && buf[i + iTotalBadByteCount + 1] == byteEndBadFrameCode1 && buf[i + iTotalBadByteCount + 2] == byteEndBadFrameCode2 && buf[i + iTotalBadByteCount + 3] == byteEndBadFrameCode3)
												{
													iTotalBadByteCount += 4;
													break;
												}
											}

											// Jumps past the bad bytes; kept bytes resume at the
											// new i.
											i += iTotalBadByteCount;
											iOffsetInBuf = i;
											iLeft -= iTotalBadByteCount;
										}
										else if(b == 0)
											nPattern = 1;
										break;
										
									case 1:
										nPattern = b == 0 ? 2 : 0;
										break;
										
									case 2:
										if(b == 1)
											nPattern = 3;
										else if(b != 0)
											nPattern = 0;
										break;
										
									case 3:
										if(b == (byte)iEndByte)
										{
											if(i - 2 > 0)
												os.write(buf, iOffsetInBuf, i - 2 - iOffsetInBuf);
											
											os.write(MPEG4_END);
											return true;
										}
										else
											nPattern = 0;
										break;
									}
								}
			
								if(iOffsetInBuf < iRead)
									os.write(buf, iOffsetInBuf, iRead - iOffsetInBuf);
							}						
						}
						else
							state = bCur == 0 ? 2 : 0;
						break;
					}
				}
				
				iTotalSkipped += iRead;
				
				if(iTotalSkipped > iMaxBytesBeforeStart)
					break;
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "readAndWriteMpeg4StillFragment exception", e);
			// This is basically temp. directory fubar.
			try
			{
				os.write(0);
			}
			catch(IOException ioe)
			{
				H264Utils.switchTempDirectory();
			}
		}
		return false;
	}

	/**
	 * Feeds the frame to the decoder in pieces until a picture is ready or the input is used up,
	 * and returns the shared bitmap from stillBuffer or null.
	 */
	public static Bitmap extractRawMpeg4Still(NativeLib nativeLib, long ctxDecoder, byte[] bufMPEG4Frame, int iOffset, long lFrameSize, StillBuffer stillBuffer)
	{
		Bitmap bitmap = null;

		if(nativeLib == null)
			return null;
		
		if(ctxDecoder == 0)
			return null;
		
		long lReadOffset = 0;
		int iBytesDecoded;
		
		try
		{
			while(true)
			{
				// The offset and length are longs. Each call is passed the bytes not yet consumed,
				// so with lFrameSize=5000 and 3000 bytes already consumed, it gets offset
				// iOffset+3000 and length 2000.
				iBytesDecoded = nativeLib.decodeFrame(ctxDecoder, bufMPEG4Frame, iOffset + lReadOffset, lFrameSize - lReadOffset);
				
				if(iBytesDecoded < 0)
					break;
				
				// A call that consumes nothing is treated as having taken the rest, which ends the
				// loop rather than repeating the same call forever.
				lReadOffset += iBytesDecoded > 0 ? iBytesDecoded : lFrameSize - lReadOffset;
				
				if(iBytesDecoded > 0 && nativeLib.isFrameReady(ctxDecoder))
				{
					// Allocated only once per StillBuffer, so the size is fixed by the first frame
					// decoded into it.
					if(stillBuffer._bufImage == null)
					{
						int iWidth = nativeLib.getDecodedFrameWidth(ctxDecoder);
						int iHeight = nativeLib.getDecodedFrameHeight(ctxDecoder);
						// RGB_565 uses 2 bytes per pixel; for example, 640x480 needs 614400 bytes.
						int iLength = iWidth * iHeight * 2;
						
						stillBuffer._bufImage = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(iLength);
				        stillBuffer._tempBitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
					}  
		            
					int iBytesRead;
					
					// Direct buffers are filled by the native side in place; otherwise the backing
					// array is passed with its length as the limit.
					if(stillBuffer._bufImage.isDirect())
						iBytesRead = nativeLib.getDecodedFrameRGBDirect(ctxDecoder, stillBuffer._bufImage);
					else
					{
						byte[] byteArray = stillBuffer._bufImage.array();
						iBytesRead = nativeLib.getDecodedFrameRGB(ctxDecoder, byteArray, byteArray.length);
					}
					
		            if(iBytesRead > 0)
		            {
			            // copyPixelsFromBuffer reads from the position and moves it on; the pixels
			            // always start at 0.
			            stillBuffer._bufImage.rewind();
			            stillBuffer._tempBitmap.copyPixelsFromBuffer(stillBuffer._bufImage);
			            // The same Bitmap object is returned on every success, so callers must
			            // copy it if they keep it past the next decode.
			            bitmap = stillBuffer._tempBitmap;
		            	break;
		            }
				}
				
				if(lReadOffset >= lFrameSize)
					break;
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "failed to decode mpeg4 frame", e);
		}
		
		return bitmap;
	}
	
	/**
	 * Decodes from the start of the array.
	 */
	public static Bitmap extractRawMpeg4Still(NativeLib nativeLib, long ctxDecoder, byte[] bufMPEG4Frame, long lFrameSize, StillBuffer stillBuffer)
	{
		return extractRawMpeg4Still(nativeLib, ctxDecoder, bufMPEG4Frame, 0, lFrameSize, stillBuffer);
	}
	
	/**
	 * Builds a decoder just for this frame and frees it before returning, so no state from earlier
	 * frames is used; the returned bitmap belongs to stillBuffer and outlives the decoder.
	 */
	public static Bitmap extractRawMpeg4Still(byte[] bufMPEG4Frame, int iOffset, long lFrameSize, int iWidth, int iHeight, StillBuffer stillBuffer)
	{
		Bitmap bitmap = null;
		
		NativeLib nativeLib = new NativeLib();
		long ctxDecoder = 0;
		
		try
		{
			ctxDecoder = nativeLib.initVideoDecoder(1, 0, iWidth, iHeight, null, 0);
					
			// A context that is nonzero but failed is still freed by the finally block.
			if(ctxDecoder == 0 || nativeLib.getInitVideoResult(ctxDecoder) < 0)
			{
	            int iResult = nativeLib.getInitVideoResult(ctxDecoder);

        		Log.e(TAG, "init decoder failed: " + iResult);
        		return null;
			}
		
			// Output format 3 is set before decoding; the image buffer sizing assumes 2 bytes per
			// pixel.
			nativeLib.setDestVideoColorSpace(ctxDecoder, 3);
			
			bitmap = extractRawMpeg4Still(nativeLib, ctxDecoder, bufMPEG4Frame, iOffset, lFrameSize, stillBuffer);
		}
		catch(Exception e)
		{
			Log.e(TAG, "failed to decode mpeg4 frame", e);
		}
		finally
		{
			if(ctxDecoder != 0)
				nativeLib.deallocVideoDecoder(ctxDecoder);
		}
		
		return bitmap;
	}

	public static Bitmap extractRawMpeg4Still(byte[] bufMPEG4Frame, long lFrameSize, int iWidth, int iHeight, StillBuffer stillBuffer)
	{
		return extractRawMpeg4Still(bufMPEG4Frame, 0, lFrameSize, iWidth, iHeight, stillBuffer);
	}
	
	/**
	 * A heap buffer goes through its whole backing array from index 0, ignoring position and
	 * arrayOffset. A direct buffer is read by the native side from its own index 0.
	 */
	public static Bitmap extractRawMpeg4Still(NativeLib nativeLib, long ctxDecoder, ByteBuffer bufMPEG4Frame, long lFrameSize, StillBuffer stillBuffer)
	{
		Bitmap bitmap = null;
		
		if(!bufMPEG4Frame.isDirect())
		{
			byte[] arrData = bufMPEG4Frame.array();

			bitmap = extractRawMpeg4Still(nativeLib, ctxDecoder, arrData, lFrameSize, stillBuffer);
		}
		else
		{
			if(nativeLib == null)
				return null;
			
			if(ctxDecoder == 0)
				return null;
			
			long lReadOffset = 0;
			int iBytesDecoded;
			
			try
			{
				while(true)
				{
					// Offsets here are relative to the start of the direct buffer, so callers pass
					// a slice that begins at the frame.
					iBytesDecoded = nativeLib.decodeFrameDirect(ctxDecoder, bufMPEG4Frame, lReadOffset, lFrameSize - lReadOffset);
					
					if(iBytesDecoded < 0)
						break;
					
					lReadOffset += iBytesDecoded > 0 ? iBytesDecoded : lFrameSize - lReadOffset;
					
					if(iBytesDecoded > 0 && nativeLib.isFrameReady(ctxDecoder))
					{
						// A recycled bitmap is rebuilt at the decoded size while the existing
						// image buffer is kept.
						if(stillBuffer._bufImage == null || stillBuffer._tempBitmap.isRecycled())
						{
							int iWidth = nativeLib.getDecodedFrameWidth(ctxDecoder);
							int iHeight = nativeLib.getDecodedFrameHeight(ctxDecoder);
							int iLength = iWidth * iHeight * 2;
							
							if(stillBuffer._bufImage == null)
								stillBuffer._bufImage = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(iLength);
					        stillBuffer._tempBitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
						}
			            
						int iBytesRead;
						
						// Unlike the array path, the pixels are always fetched through the
						// direct-buffer call.
						iBytesRead = nativeLib.getDecodedFrameRGBDirect(ctxDecoder, stillBuffer._bufImage);
	
			            if(iBytesRead > 0)
			            {
				            stillBuffer._bufImage.rewind();
				            stillBuffer._tempBitmap.copyPixelsFromBuffer(stillBuffer._bufImage);
				            bitmap = stillBuffer._tempBitmap;
			            	break;
			            }
					}
					
					if(lReadOffset >= lFrameSize)
						break;
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, "failed to decode mpeg4 frame", e);
			}
		}
		
		return bitmap;
	}

	
	/**
	 * ByteBuffer form of the one-shot decode: heap buffers go through the array version, and
	 * direct buffers get their own decoder, freed in the finally block.
	 */
	public static Bitmap extractRawMpeg4Still(ByteBuffer bufMPEG4Frame, long lFrameSize, int iWidth, int iHeight, StillBuffer stillBuffer)
	{
		Bitmap bitmap = null;
		
		if(!bufMPEG4Frame.isDirect())
		{
			byte[] arrData = bufMPEG4Frame.array();
			
			bitmap = extractRawMpeg4Still(arrData, lFrameSize, iWidth, iHeight, stillBuffer);
		}
		else
		{
			NativeLib nativeLib = new NativeLib();
			long ctxDecoder = 0;
			
			try
			{
				ctxDecoder = nativeLib.initVideoDecoder(1, 0, iWidth, iHeight, null, 0);
						
				if(ctxDecoder == 0 || nativeLib.getInitVideoResult(ctxDecoder) < 0)
				{
		            int iResult = nativeLib.getInitVideoResult(ctxDecoder);
	
	        		Log.e(TAG, "init decoder failed: " + iResult);
	        		return null;
				}
			
				nativeLib.setDestVideoColorSpace(ctxDecoder, 3);
				
				bitmap = extractRawMpeg4Still(nativeLib, ctxDecoder, bufMPEG4Frame, lFrameSize, stillBuffer);
			}
			catch(Exception e)
			{
				Log.e(TAG, "failed to decode mpeg4 frame", e);
			}
			finally
			{
				if(ctxDecoder != 0)
					nativeLib.deallocVideoDecoder(ctxDecoder);
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Frees the container off the calling thread; being a daemon, the thread does not keep the
	 * process alive.
	 */
	public static void disconnectDisposeDecoderLater(NativeLib nativeLib, long ctxDecoder)
	{
		Thread t = new DisconnectDisposeDecoderThread(nativeLib, ctxDecoder);

		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * Background task that releases one native container and then lowers the shared decoder count.
	 */
	public static class DisconnectDisposeDecoderThread extends Thread
	{
		NativeLib _nativeLib;
		long _ctx;

		public DisconnectDisposeDecoderThread(NativeLib nativeLib, long ctx)
		{
			_nativeLib = nativeLib;
			_ctx = ctx;
		}

		@Override
		public void run()
		{
			// Disconnect comes before dealloc, and the count drops only after both calls return.
			_nativeLib.disconnectContainer(_ctx);

			_nativeLib.deallocContainer(_ctx);
			Mpeg4Utils.g_decoderInstanceCount--;
		}
	}
	
	/**
	 * One decoder context for many frames, created on first use. The context, its StillBuffer and
	 * every decode are guarded by the lib monitor, so only one thread decodes at a time.
	 */
	public static class VideoDecoderWrapper
	{
		NativeLib lib = new NativeLib();
		long _ctx = 0;
		StillBuffer _stillBuffer;
		int _enumVideoCodecType;
		int _enumVideoColorSpace;
		
		public VideoDecoderWrapper(int enumVideoCodecType, int enumVideoColorSpace)
		{
			_enumVideoCodecType = enumVideoCodecType;
			_enumVideoColorSpace = enumVideoColorSpace;
		}
		
		public VideoDecoderWrapper()
		{
			this(1, 0);
		}
		
		/**
		 * Screen sizes are used only when the context is created; later calls with other sizes
		 * reuse the existing decoder.
		 */
		protected boolean initIfNeeded(int iScreenWidth, int iScreenHeight)
		{
			// Without the native library there is no decoder, and so no bitmap.
			if(!NativeLib._bNativeLoaded)
				return false;

			if(_ctx == 0)
			{
				// Re-checks under the lock so that two threads racing here create only one
				// context.
				synchronized(lib)
				{
					if(_ctx == 0)
					{
						_ctx = lib.initVideoDecoder(_enumVideoCodecType, _enumVideoColorSpace, iScreenWidth, iScreenHeight, null, 0);
								
						if(_ctx == 0 || lib.getInitVideoResult(_ctx) < 0)
						{
				            int iResult = lib.getInitVideoResult(_ctx);
				            
			        		Log.e(TAG, "init decoder failed: " + iResult);
			        		return false;
						}
					
						// A fresh StillBuffer per context, so the first frame from this decoder
						// sets the bitmap size.
						lib.setDestVideoColorSpace(_ctx, 3);

						_stillBuffer = new StillBuffer();
					}
				}
			}

			return true;
		}
		
		/**
		 * Holds the lock across init and decode, and returns the wrapper's shared bitmap or null.
		 */
		public Bitmap decodeVideoFrame(byte[] buf, int iOffset, int iLength, int iScreenWidth, int iScreenHeight)
		{
			Bitmap bitmap = null;
			
			synchronized(lib)
			{
				if(initIfNeeded(iScreenWidth, iScreenHeight))
					bitmap = Mpeg4Utils.extractRawMpeg4Still(lib, _ctx, buf, iOffset, iLength, _stillBuffer);
			}
			
			return bitmap;
		}
		
		public Bitmap decodeVideoFrame(byte[] buf, int iLength, int iScreenWidth, int iScreenHeight)
		{
			return decodeVideoFrame(buf, 0, iLength, iScreenWidth, iScreenHeight);
		}
		
		/**
		 * Heap buffers are read from their backing array at iOffset. Direct buffers are passed as
		 * a slice starting at iOffset.
		 */
		public Bitmap decodeVideoFrame(ByteBuffer buf, int iOffset, int iLength, int iScreenWidth, int iScreenHeight)
		{
			Bitmap bitmap = null;
			
			if(!buf.isDirect())
			{
				byte[] arr = buf.array();
				
				bitmap = decodeVideoFrame(arr, iOffset, iLength, iScreenWidth, iScreenHeight);
			}
			else
			{
				synchronized(lib)
				{
					if(initIfNeeded(iScreenWidth, iScreenHeight))
					{
						// Duplicating leaves the caller's position and limit untouched; slice
						// makes iOffset index 0 for the native side.
						ByteBuffer bufFrame = buf.duplicate();
						bufFrame.position(iOffset);
						bitmap = Mpeg4Utils.extractRawMpeg4Still(lib, _ctx, bufFrame.slice(), iLength, _stillBuffer);
					}
				}
			}
			
			return bitmap;
		}
		
		public Bitmap decodeVideoFrame(ByteBuffer buf, int iLength, int iScreenWidth, int iScreenHeight)
		{
			return decodeVideoFrame(buf, 0, iLength, iScreenWidth, iScreenHeight);
		}
		
		/**
		 * Frees the context and drops the StillBuffer, so the next decode creates a new decoder;
		 * the last returned bitmap is not recycled.
		 */
		public void discard()
		{
			synchronized(lib)
			{
				if(_ctx != 0)
				{
					lib.deallocVideoDecoder(_ctx);
					_ctx = 0;
					_stillBuffer = null;
				}
			}
		}
	}
	
}
