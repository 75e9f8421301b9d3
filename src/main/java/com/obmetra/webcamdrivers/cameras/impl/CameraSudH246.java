/*
 * Grabs one still from the camera's H.264 HTTP stream and drives its pan, tilt, zoom and preset
 * commands through PtzConfig.cgi requests. getBitmap reads length-prefixed blocks through
 * readMjpegBlock and writes their payloads, minus one leading byte, into a raw file. It starts at
 * an SPS block and continues through the IDR block and onward until a start-code block ends the
 * frame. The raw file is then converted to BMP by NativeLib under a lock and decoded with
 * scale-down options. Every PTZ method counts a non-null text reply as success.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpStatus;

public class CameraSudH246 extends CameraInterface.Stub
{
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{

		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

	}
	
	public static final String CAMERA_SUD_H246 = "SUD-H246 Camera";
	
	static final String TAG = CameraSudH246.class.getSimpleName();
	
	static final int CAPABILITIES = 271;

	public CameraSudH246(CameraProviderInterface cpi,
			String strUrlRoot, 
			String strUsername, 
			String strPassword) 
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

	final static String URL_PATH_H264 = "/cgi-bin/video_post.cgi";
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bHaveExclusiveControl) 
	{
		Bitmap bmOutput = null;
		
		WebCamUtils.CreateSocketResponse s = null;
		OutputStream os = null;
		String strTempBmpFilename = null;
		try
		{
			String strUrl = m_strUrlRoot + URL_PATH_H264;

			s = WebCamUtils.createSocketResponse(
					strUrl, getUsername(), getPassword(), 
					null, WebCamUtils.READ_TIMEOUT, null, true);
			
			if (s.getStatusCode() == HttpStatus.SC_OK)
			{
				InputStream is = s.getInputStream();
				
				// The temp base name is borrowed from H264Utils and always returned in finally.
				// The .raw and .bmp paths are built from it by suffix.
				strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
				String strRawFilepath = strTempBmpFilename + ".raw";
				os = new FileOutputStream(strRawFilepath);

				// Up to 20 blocks are scanned for an SPS, and each non-SPS block uses one try.
				// When the tries run out, os is still open, so no decode happens.
				int iTries = 20;
				while (true)
				{
					// NAL header 0x67: SPS
					byte[] ba = readMjpegBlock(is);
					// Null means end of stream, a bad header, or a zero or overflowing length.
					if (ba == null)
					{
						break;
					}
					else if (ba.length > 5 && ba[5] == 'g')
					{
						//remove leading 1
						os.write(ba, 1, _readMjpegBlockLength - 1);
						while (true) //reading till the IDR slice (NAL header 0x65)
						{
							ba = readMjpegBlock(is);
							// Every block from the SPS up to and including the IDR block is
							// written before the break.
							os.write(ba, 1, _readMjpegBlockLength - 1);
							if (ba.length > 5 && ba[5] == 'e')
							{
								break;
							}
						}
						
						while (true)
						{
							// After the IDR, further blocks are appended until one whose payload
							// starts 0,0,0,0,1. That block itself is not written.
							ba = readMjpegBlock(is);
							if (ba == null)
							{
								break;
							}
							
							if (ba.length > 4 && ba[0] == 0 && ba[1] == 0 && ba[2] == 0 && ba[3] == 0 && ba[4] == 1)
							{
								// Setting os to null in this branch is the only signal to the
								// check below that a whole frame was written.
								os.write(H264Utils.NAL_END);

								ResourceUtils.resetBaBuf();
								CloseUtils.close(os);
								os = null;
								break;
							}
							else
							{
								//remove leading 1
								os.write(ba, 1, _readMjpegBlockLength - 1);
							}
						}
						
						// Only one SPS-led frame is collected per call.
						break;
					}
					
					if (--iTries == 0)
					{
						break;
					}
				}

				// os is only closed and cleared once a complete frame was written
				if (os == null)
				{
					// The connection is released before conversion. Setting s to null keeps
					// finally from closing it a second time.
					WebCamUtils.close(s);
					s = null;

					String strBitmapFilepath = strTempBmpFilename + ".bmp";
					File fBitmap = new File(strBitmapFilepath);
					// Deletes any BMP left under this borrowed name, so fBitmap.exists() reflects
					// only this conversion.
					fBitmap.delete();

					BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bHaveExclusiveControl));

					// Locking on WebCamUtils.class serialises native conversion with any other
					// code that locks that class. Success needs a zero return and the output file
					// to exist.
					synchronized (WebCamUtils.class)
					{
						NativeLib nativeLib = NativeLib.getNativeLib();
						if (nativeLib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, 0) == 0 && fBitmap.exists())
						{
							bmOutput = BitmapFactory.decodeFile(strBitmapFilepath, options);
							// Sleeping inside the lock holds it a further 250 ms after decoding.
							Thread.sleep(250);
						}
					}
				}
			}
		}
		catch (OutOfMemoryError ex)
		{
			// On out-of-memory, clears LastBitmapCache, requests a collection and returns null.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", ex);
		}
		catch (Exception ex)
		{
			if (true)
			{
				Log.d(TAG, "failed to get sud image", ex);
			}
		}
		finally
		{
			// Closes whatever is still held: s if it was not released early, os if no frame was
			// completed.
			WebCamUtils.close(s);
			CloseUtils.close(os);
			s = null;
			os = null;
			
			if (strTempBmpFilename != null)
			{
				H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
			}
		}
		return bmOutput;
	}
	
	
	int MAX_BYTES_BEFORE_NAL_START = 10000;
	/**
	 * Payload length of the last block read. It is instance state, so it holds only until the next
	 * readMjpegBlock call.
	 */
	int _readMjpegBlockLength;
	// reads one block: 8 byte header starting with 'L' and ending with ' ',
	// a decimal length, 3 skipped bytes, then the payload of that length
	byte[] readMjpegBlock(InputStream is) throws Exception
	{
		byte[] baOutput = null;
		_readMjpegBlockLength = 0;
		ByteArrayOutputStream baos = ResourceUtils.getBaBuf();
		byte[] ba = ResourceUtils.getReadBuf();

		// The 8-byte header must start with 'L' and end with a space, or null is returned.
		int iRead = ResourceUtils.readIntoBuffer(is, ba, 0, 8);
		if (iRead >= 0 && ba[0] == 'L' && ba[7] == ' ')
		{
			int iLength = 0;
			// Reads decimal digits until the first non-digit, which is consumed too. For example,
			// "1234X" gives 1234.
			while (true)
			{
				byte b = (byte)is.read();
				if (b < 0 || b < '0' || b > '9')
				{
					break;
				}
				// (2147483647 - 9) / 10 = 214748363. Any larger value times 10 plus a digit could
				// pass Integer.MAX_VALUE, so the length is reset to 0 and null results.
				if (iLength > (Integer.MAX_VALUE - 9) / 10)
				{
					iLength = 0;
					break;
				}
				iLength *= 10;
				iLength += (int)(b - '0');
			}
			if (iLength != 0)
			{
				// Three more bytes after the terminator are discarded before the payload.
				iRead = ResourceUtils.readIntoBuffer(is, ba, 0, 3);
				_readMjpegBlockLength = iLength;
				// The payload is read in chunks no larger than the read buffer. An interrupt ends
				// the loop early and returns what has been read so far.
				while (iLength > 0 && !Thread.currentThread().isInterrupted())
				{
					
					int iNum = iLength > ba.length ? ba.length : iLength;
					iRead = ResourceUtils.readIntoBuffer(is, ba, 0, iNum);
					if (iRead < 0)
					{
						// If the stream ends mid-payload, null is returned while
						// _readMjpegBlockLength already holds the declared length.
						return baOutput;
					}
					iLength -= iRead;
					baos.write(ba, 0, iRead);
				}
				baOutput = baos.toByteArray();
			}
		}
		
		return baOutput;
	}

	@Override
	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/PtzConfig.cgi?Action=Set&Move=Reset";

		String text = WebCamUtils.loadWebCamTextManual(strUrl, 
				getUsername(), getPassword(), 15000);
		return text != null;
	}
	
	@Override
	public boolean gotoPreset(int iPreset) 
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/PtzConfig.cgi?Action=Set&Move=PresetCall&PresetNo=" + iPreset;

		String text = WebCamUtils.loadWebCamTextManual(strUrl, 
				getUsername(), getPassword(), 15000);
		return text != null;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean bOutput = false;
		String strUrl = null;
		switch (pan)
		{
			case Left:
			{
				strUrl = m_strUrlRoot + "/cgi-bin/PtzConfig.cgi?Action=Set&Move=Left&Speed=5";
				break;
			}
			case Right:
			{
				strUrl = m_strUrlRoot + "/cgi-bin/PtzConfig.cgi?Action=Set&Move=Right&Speed=5";
				break;
			}
			case Up:
			{
				strUrl = m_strUrlRoot + "/cgi-bin/PtzConfig.cgi?Action=Set&Move=Up&Speed=5";
				break;
			}
			case Down:
			{
				strUrl = m_strUrlRoot + "/cgi-bin/PtzConfig.cgi?Action=Set&Move=Down&Speed=5";
				break;
			}
		}

		if (strUrl != null)
		{
			// Only pan key-down is bracketed by downCmdStart and downCmdEnd, which receive the
			// request result.
			downCmdStart();
			String text = WebCamUtils.loadWebCamTextManual(strUrl, 
					getUsername(), getPassword(), 15000);
			bOutput = text != null;
			downCmdEnd(bOutput);
		}
		return bOutput;
	}

	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		// upCmdStart(200) runs before the Stop request. zoomKeyUp sends the same Stop URL without
		// it.
		upCmdStart(200);

		String strUrl = m_strUrlRoot + "/cgi-bin/PtzConfig.cgi?Action=Set&Move=Stop";

		String text = WebCamUtils.loadWebCamTextManual(strUrl, 
				getUsername(), getPassword(), 15000);
		return text != null;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) 
	{
		boolean bOutput = false;
		String strUrl = null;
		
		switch (zoom)
		{
			case IN:
			{
				// Zoom uses speed 3, where pan uses 5.
				strUrl = m_strUrlRoot + "/cgi-bin/PtzConfig.cgi?Action=Set&Move=ZoomTele&Speed=3";
				break;
			}
			case OUT:
			{
				strUrl = m_strUrlRoot + "/cgi-bin/PtzConfig.cgi?Action=Set&Move=ZoomWide&Speed=3";
				break;
			}
		}

		if (strUrl != null)
		{
			String text = WebCamUtils.loadWebCamTextManual(strUrl, 
					getUsername(), getPassword(), 15000);
			bOutput = text != null;
		}

		return bOutput;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom)
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/PtzConfig.cgi?Action=Set&Move=Stop";

		String text = WebCamUtils.loadWebCamTextManual(strUrl, 
				getUsername(), getPassword(), 15000);
		return text != null;
	}

}
