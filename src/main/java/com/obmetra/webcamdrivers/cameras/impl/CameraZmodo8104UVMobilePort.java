/*
 * Fetches single frames from a networked DVR over its custom TCP "mobile port" protocol and
 * decodes them into Android bitmaps. Each connection begins by sending a copy of the fixed login
 * template, with the username, password and zero-based camera index written into it. Two paths
 * exist: a one-shot path that saves a raw H.264 still to a temp file and converts it natively, and
 * a persistent-connection path that reads length-prefixed packets and decodes video frames in
 * memory. The persistent socket and decoder stay between getBitmap calls and are released by
 * disconnect, which runs after any failed or invisible fetch and on lostFocus.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;

public class CameraZmodo8104UVMobilePort extends CameraInterface.Stub
{
	public static final String CAMERA_ZMODO_8104_MOBILE = "Zmodo DVR-8104UV Mobile Port";

	public static final String CAMERA_CCTVHOTDEALS_8108UV_MOBILE = "CCTVHotDeals 8108UV DVR";

	public static final String CAMERA_TALOS_H264_MOBILE = "Talos H.264 DVR Mobile Port";

	public static final String CAMERA_EDR_H116_MOBILE = "EDR-H116 Mobile Port";

	static final int 	DEFAULT_PORT 		= 8888;
	static final int	CAPABILITIES		= 17;

	static final String TAG = CameraZmodo8104UVMobilePort.class.getSimpleName();

	/**
	 * Fixed login request template; it is copied into a read buffer before each login and is never
	 * changed itself.
	 */
	static final byte	LOGIN_HEADER[];
	static
	{
		LOGIN_HEADER = new byte[116];

		LOGIN_HEADER[3] = 112;
		LOGIN_HEADER[4] = 1;
		LOGIN_HEADER[8] = 40;
		LOGIN_HEADER[10] = 4;
		LOGIN_HEADER[12] = 3;
		LOGIN_HEADER[14] = 7;
		LOGIN_HEADER[16] = 72;
		LOGIN_HEADER[18] = 36;
		LOGIN_HEADER[20] = 8*6;

		LOGIN_HEADER[21] = 48;
		LOGIN_HEADER[22] = 48;
		LOGIN_HEADER[23] = 49;
		LOGIN_HEADER[24] = 48;
		LOGIN_HEADER[25] = 48;
		LOGIN_HEADER[26] = 48;

		LOGIN_HEADER[12+12+12] = 77;
		LOGIN_HEADER[13+12+12] = 79;
		LOGIN_HEADER[14+12+12] = 66;
		LOGIN_HEADER[15+12+12] = 73;
		LOGIN_HEADER[16+12+12] = 76;
		LOGIN_HEADER[17+12+12] = 69;

		LOGIN_HEADER[56] = 41;
		LOGIN_HEADER[58] = 56;

		LOGIN_HEADER[64] = 110;

		LOGIN_HEADER[60+8*4] = 98;

		LOGIN_HEADER[108] = 1;
	}



	/**
	 * Describes this driver to the camera list; getComment produces, for example, "The default
	 * Mobile Port is 8888".
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{

		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "The default " + getPortLabel() + " is " + getDefaultPort();
		}
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel()
		{
			return "Mobile Port";
		}

		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}

	};

	/**
	 * Bytes cut from the end of a video packet whose byte at offset 4 is 0x67, only when this
	 * value is positive.
	 */
	int 	_iTrimIFrame;

	/**
	 * Lazily allocated 100 KiB frame buffer, created together with _decoder and reused for every
	 * packet after that.
	 */
	ByteBuffer	_bufSrc;

	int					_iDefaultPort = CameraZmodo8104UVMobilePort.DEFAULT_PORT;
	/**
	 * Zero-based camera index written into the login packet.
	 */
	int 				m_iCamInstance;

	Mpeg4Utils.VideoDecoderWrapper	_decoder;

	/**
	 * Persistent connection for the newer path; null means the next getBitmap must connect and log
	 * in again.
	 */
	Socket				_sData = null;

	public CameraZmodo8104UVMobilePort(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);

		getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// the camera instance given is 1-based
		m_iCamInstance = 0;
		if (strCamInstance != null && strCamInstance.length() > 0) {
			int iParsed = StringUtils.toint(strCamInstance);
			// Maps the 1-based text to a zero-based index, e.g. "3" gives 2; null or empty text
			// keeps index 0.
			m_iCamInstance = iParsed - 1;
		}
	}

	/**
	 * One-shot fetch: connects, logs in, saves one raw H.264 still to a temp file, converts it to
	 * BMP natively and decodes that; returns null on any failure.
	 */
	public Bitmap getBitmapOld(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmp = null;

		Socket sData = null;
		String strTempBitmapFilename = null;
		OutputStream outFile = null;

		try
		{
			byte[] buf = ResourceUtils.getReadBuf();

			URL url = new URL(m_strUrlRoot);
			String strHost = url.getHost();
			int iPort = url.getPort();
			// URL.getPort returns -1 when the URL names no port, so the default 8888 is used.
			if (iPort < 0)
			{
				iPort = _iDefaultPort;
			}

			// set only once the raw still has been written completely
			String strTempFilename = null;

			// The class-wide lock allows only one connect, login and still read at a time across
			// all instances.
			synchronized (CameraZmodo8104UVMobilePort.class)
			{
				sData = WebCamUtils.createSocketAndConnect(strHost, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

				InputStream isData = sData.getInputStream();
				OutputStream osData = sData.getOutputStream();


				// login packet
				System.arraycopy(LOGIN_HEADER, 0, buf, 0, LOGIN_HEADER.length);

				{
					byte[] bytes = getUsername().getBytes();
					// Username goes at offset 60, password at 60 + 32 = 92 and the camera index at
					// 4 + 112 - 3 = 113.
					System.arraycopy(bytes, 0, buf, 12 + 12+12+12+12, bytes.length);
				}
				{
					byte[] bytes = getPassword().getBytes();
					System.arraycopy(bytes, 0, buf, 60 + 8*4, bytes.length);
				}
				buf[4+8*14-3] = (byte) m_iCamInstance;

				osData.write(buf, 0, LOGIN_HEADER.length);

				int iRead = ResourceUtils.readIntoBuffer(isData, buf, 0, 4);

				// A reply of exactly 0,0,0,20 is treated as a login failure and recorded as HTTP
				// 401.
				if ( iRead == 4 &&
					 buf[0] == 0 && buf[1] == 0 && buf[2] == 0 && buf[3] == 20)
				{
					// login failed
					WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);


				}
				else if ( iRead >= 4 && buf[3] == -116)
				{
					// got it
					int iFullJpgLen = buf[3] & 0xff;
					// As a signed byte, -116 masked with 0xff gives 140, so 140 bytes are read and
					// set aside before the still data starts.
					iRead = ResourceUtils.readIntoBuffer(isData, buf, 0, iFullJpgLen);
					if (iRead >= iFullJpgLen)
					{
						strTempBitmapFilename = H264Utils.borrowTempCacheBitmapFilename();

						String strRawFilename = strTempBitmapFilename + ".raw";
						outFile = new FileOutputStream(strRawFilename);
						if (H264Utils.readAndWriteH264StillFragment(isData, outFile))
						{
							CloseUtils.close(outFile);
							outFile = null;

							// Closing the socket inside the lock lets the next caller connect
							// while this one converts the file.
							CloseUtils.close(sData);
							sData = null;

							strTempFilename = strRawFilename;
						}
					}
				}
			}

			if (strTempFilename != null)
			{
				String strBitmapFilename = strTempBitmapFilename + ".bmp";

				File fBitmap = new File(strBitmapFilename);
				// Any old BMP is deleted first, so the exists() check below only succeeds if this
				// conversion wrote the file.
				fBitmap.delete();

				BitmapFactory.Options bmpOpts = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
				// The native converter runs under the WebCamUtils class lock, so only one
				// conversion happens at a time.
				synchronized (WebCamUtils.class)
				{
					int iResult = NativeLib.getNativeLib().extractRawH264StillToBmp(strTempFilename, strBitmapFilename, 0);
					if (iResult == 0 && fBitmap.exists())
					{
						bmp = BitmapFactory.decodeFile(strBitmapFilename, bmpOpts);
					}
				}
			}
		}
		catch(OutOfMemoryError ofm)
		{
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", ofm);
		}
		catch (Exception e)
		{
			Log.d(TAG, "failed to get zmodo image", e);
		}
		finally
		{
			CloseUtils.close(outFile);
			CloseUtils.close(sData);
			if (strTempBitmapFilename != null)
			{
				// The borrowed temp name is always handed back, even when the fetch failed.
				H264Utils.returnTempCacheBitmapFilename(strTempBitmapFilename);
			}
		}

		return bmp;
	}


	/**
	 * Reads one packet: a 4-byte header whose first two bytes must be zero, then a 16-bit
	 * big-endian length. It returns -1 when the header is short or invalid, and -10 when the
	 * payload does not fit bufSrc or arrives short.
	 */
	int getDataPacket(InputStream isData, byte[] bufSrc, Ptr<Boolean> ppIsVideo) throws IOException
	{
		final byte[] buf = ResourceUtils.getReadBuf();

		int iLength = -1;

		// 4-byte header with big-endian length; packets longer than 0xff are
		// video and carry an extra 24-byte header
		int iRead = ResourceUtils.readIntoBuffer(isData, buf, 0, 4);
		if (iRead >= 4)
		{
			if (buf[0] == 0 && buf[1] == 0)
			{
				iLength = (buf[2] & 0xff) << 8 | (buf[3] & 0xff);
				int iFilterSize = 0;
				if (ppIsVideo != null)
				{
					// Example: header 00 00 01 2C gives 300, which is more than 0xff, so the
					// packet is video; 24 bytes are skipped and 276 are read. With a null
					// ppIsVideo nothing is skipped.
					ppIsVideo.set(iLength > 0xff);
					if (iLength > 0xff)
					{
						iFilterSize = 24;
					}
				}

				if (iFilterSize > 0)
				{
					ResourceUtils.skipBytes(isData, iFilterSize);
					iLength -= iFilterSize;
				}

				if (iLength > bufSrc.length)
				{
					return -10;
				}

				iRead = ResourceUtils.readIntoBuffer(isData, bufSrc, 0, iLength);
				if (iRead < iLength)
				{
					iLength = -10;
				}
				else if (_iTrimIFrame > 0 && ppIsVideo != null && ppIsVideo.get() && bufSrc[4] == 0x67)
				{
					iLength -= _iTrimIFrame;
				}
			}
		}

		return iLength;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmp = null;

		// The older one-shot path is used when the newer code is turned off globally or option bit
		// 32 is set.
		if (!H264Utils.g_bUseNewerQseeCode || isOptionSet(32))
		{
			bmp = getBitmapOld(iScreenWidth, iScreenHeight, bIsVisible);
		}
		else
		{
			try
			{
				if (_sData == null)
				{
					_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

					InputStream isData = _sData.getInputStream();
					OutputStream osData = _sData.getOutputStream();


					byte[] buf = ResourceUtils.getReadBuf();

					// login packet
					System.arraycopy(LOGIN_HEADER, 0, buf, 0, LOGIN_HEADER.length);

					{
						byte[] bytes = getUsername().getBytes();
						System.arraycopy(bytes, 0, buf, 12 + 12+12+12+12, bytes.length);
					}
					{
						byte[] bytes = getPassword().getBytes();
						System.arraycopy(bytes, 0, buf, 60 + 8*4, bytes.length);
					}
					buf[4+8*14-3] = (byte) m_iCamInstance;
					osData.write(buf, 0, LOGIN_HEADER.length);

					// The login reply is read without video filtering; negative means a read error
					// and less than 140 bytes means rejection, where exactly 20 is recorded as
					// 401.
					int iLength = getDataPacket(isData, buf, null);

					if (iLength < 0)
					{
						// Returning with bmp still null lets the finally block call disconnect, so
						// the next call logs in again.
						return bmp;
					}
					if (iLength < 140)
					{
						if (iLength == 20)
						{
							// login failed
							WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
						}
						return bmp;
					}
				}

				if (_sData != null)
				{
					InputStream isData = _sData.getInputStream();

					if (_bufSrc == null)
					{
						int DEFAULT_BUFFER_SIZE = 100*1024;

						_bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(DEFAULT_BUFFER_SIZE);
						// Created in the same step as _bufSrc, so a non-null _bufSrc means
						// _decoder exists too.
						_decoder = new Mpeg4Utils.VideoDecoderWrapper(0, 0);
					}
					byte[] buf = _bufSrc.array();

					final int 				DECODE_TRIES = 5;
					Ptr<Boolean> 				pbIsVideo = new Ptr<Boolean>();

					// Up to five packets are read; packets that are not video are skipped, a
					// decoded bitmap ends the loop, and a negative length stops it at once.
					for(int i = 0;i < DECODE_TRIES && !Thread.currentThread().isInterrupted();i++)
					{
						int iLength = getDataPacket(isData, buf, pbIsVideo);
						if (iLength >= 0)
						{
							if (pbIsVideo.get())
							{
								bmp = _decoder.decodeVideoFrame(_bufSrc, iLength, iScreenWidth, iScreenHeight);
								if (bmp != null)
								{
									break;
								}
							}
						}
						else
						{
							break;
						}
					}
				}
			}
			catch(OutOfMemoryError ofm)
			{
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", ofm);
			}
			catch (Exception e)
			{
				Log.d(TAG, "failed to get frame", e);
			}
			finally
			{
				// reconnect next time when no frame was decoded or not visible
				if (bmp == null || !bIsVisible)
				{
					disconnect();
				}
			}
		}

		return bmp;
	}


	/**
	 * Closes and forgets the socket and discards the decoder state; _bufSrc and the _decoder
	 * reference are kept for reuse.
	 */
	void disconnect()
	{
		CloseUtils.close(_sData);
		_sData = null;

		if (_decoder != null)
		{
			_decoder.discard();
		}
	}

	@Override
	public void lostFocus()
	{
		// Drops the persistent connection when the view loses focus, so the next fetch logs in
		// again.
		disconnect();
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		// Probes reachability on the driver's default port.
		return canConnectPort(tcpProbeInfo, _iDefaultPort, false, false, true);
	}

}
