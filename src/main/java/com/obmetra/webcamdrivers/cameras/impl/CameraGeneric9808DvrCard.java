/*
 * Pulls MPEG-4 video packets from a DVR card over a TCP data socket and decodes them into bitmaps.
 * getBitmap opens the socket lazily on the port after the configured one, sends a 12-byte request
 * carrying the camera instance and checks a 28-byte reply. The source buffer and decoder are
 * allocated only while _bufSrc is still null. Each call then reads one packet through
 * getVideoPacket into that buffer and hands it to the decoder. A failure, a null frame or a hidden
 * view closes the socket through disconnect, so the next call reconnects and repeats the
 * handshake.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraGeneric9808DvrCard extends CameraInterface.Stub
{
	static final int			CAPABILITIES				= 17;

	/**
	 * Used when the URL has no port; video is read from this port plus one, so 9001 by default.
	 */
	static final int			DEFAULT_PORT				= 9000;

	public CameraGeneric9808DvrCard(CameraProviderInterface cp, String strUrlRoot, String strUsername,
			String strPassword)
	{
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Data connection; null means not connected, and getBitmap reconnects whenever it finds it
	 * null.
	 */
	Socket	_sData;

	/**
	 * Returns -1 or -9 if fails.
	 * 
	 * @param is
	 * @param bufDest
	 * @param pType
	 *            - set to get the type number from the first header byte
	 * @return
	 * @throws IOException
	 */
	int getVideoPacket(InputStream is, byte[] bufDest, Ptr<Integer> pType) throws IOException
	{
		int iOutSize = -1;
		byte[] bufSmallTemp = ResourceUtils.getReadBuf();

		/* read headers, first byte is the type */
		int iReadBytes = ResourceUtils.readIntoBuffer(is, bufSmallTemp, 0, 12);
		// A read shorter than the 12-byte header leaves the result at -1.
		if (iReadBytes >= 12)
		{
			/* get the type if pointer provided */
			if (pType != null)
				pType.set(new Integer(bufSmallTemp[0]));

			// The two bytes at offset 2 give the payload length in little-endian order, e.g. 0x00
			// then 0x10 gives 4096.
			iOutSize = ByteUtils.convert2BytesLittleEndianToInt(bufSmallTemp, 2);
			// An oversized payload returns -9 without consuming it, so the stream is out of step;
			// getBitmap then gets no bitmap and drops the connection.
			if (iOutSize > bufDest.length)
				iOutSize = -9;
			else
			{
				/* read frame data */
				iOutSize = ResourceUtils.readIntoBuffer(is, bufDest, 0, iOutSize);
			}
		}

		return (iOutSize);
	}

	Mpeg4Utils.VideoDecoderWrapper	_decoder;
	ByteBuffer						_bufSrc;

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmpOut = null;

		try
		{
			/* get the data port address and port, data on port+1 */
			if (_sData == null)
			{
				Ptr<String> pstrHost = new Ptr<String>();
				Ptr<Integer> piPort = new Ptr<Integer>();
				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, DEFAULT_PORT, pstrHost, piPort, /* piDefaultPort= */null);
				int iDataPort = piPort.get() + 1;
				// The read timeout is 10 seconds longer than the shared READ_TIMEOUT.
				_sData = WebCamUtils.createSocketAndConnect(pstrHost.get(), iDataPort, /* bUdp= */false,
						WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT + 10000);

				InputStream is = _sData.getInputStream();
				OutputStream os = _sData.getOutputStream();

				byte[] bufSmallTemp = ResourceUtils.getReadBuf();
				// The request is zeroed first, and the camera instance goes into bytes 2 and 4; an
				// instance that is not a number counts as 1, and instance 3 puts 3 in both bytes.
				Arrays.fill(bufSmallTemp, 0, 12, (byte) 0);
				int iCamInstance = StringUtils.toint(m_strCamInstance, 1);
				bufSmallTemp[2] = bufSmallTemp[4] = (byte) iCamInstance;
				os.write(bufSmallTemp, 0, 12);
				// A single read must return at least 28 bytes starting 0,1,0,0; a short read
				// counts as a failed handshake.
				int iRead = is.read(bufSmallTemp, 0, 28);
				if (iRead >= 28 && bufSmallTemp[0] == 0 && bufSmallTemp[1] == 1 && bufSmallTemp[2] == 0
						&& bufSmallTemp[3] == 0)
				{
					if (_bufSrc == null)
					{
						// 50 KiB caps the packet size, since getVideoPacket returns -9 for
						// anything larger.
						_bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(50 * 1024);
						_decoder = new Mpeg4Utils.VideoDecoderWrapper(1, 0);
					}
				}
				else
					/* start over */
					return (null);
			}

			if (_sData != null)
			{
				InputStream is = _sData.getInputStream();
				// getVideoPacket writes into the backing array of _bufSrc, so the decoder sees the
				// same bytes through the buffer.
				byte[] bufSmall = _bufSrc.array();
				Ptr<Integer> pType = new Ptr<Integer>();
				int iReadBytes = getVideoPacket(is, bufSmall, pType);
				if (iReadBytes >= 0)
				{
					bmpOut = _decoder.decodeVideoFrame(_bufSrc, iReadBytes, iScreenWidth, iScreenHeight);
				}

			}
		}
		catch (OutOfMemoryError e)
		{
			// Drops cached bitmaps and requests garbage collection; bmpOut stays null, so the
			// finally block disconnects.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e)
		{
			Log.d(TAG, "failed to get frame", e);
		} finally
		{
			// Disconnecting when hidden stops an unseen view from holding the socket open; the
			// next visible call reconnects.
			if (!bIsVisible || bmpOut == null)
			{
				disconnect();
			}
		}

		return (bmpOut);
	}

	/**
	 * Closes and clears the socket so the next getBitmap reconnects, and discards the decoder if
	 * one was created.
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
		disconnect();
	}

	public static final String	CAMERA_GENERIC_9808	= "9404/9808 DVR PC Card";

	/**
	 * Advertises a custom-port protocol; getComment yields "The default Connection Port is 9000."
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
			return String.format("The default %1$s is %2$s.", getPortLabel(), getDefaultPort());
		}

		@Override
		public PROTOCOL getProtocol()
		{
			return PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel()
		{
			return "Connection Port";
		}

		@Override
		public int getDefaultPort()
		{
			return (DEFAULT_PORT);
		}
	}
}
