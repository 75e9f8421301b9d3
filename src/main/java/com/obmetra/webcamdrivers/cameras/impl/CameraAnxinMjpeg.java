/*
 * Pulls single JPEG frames from a camera over a raw TCP data port. On the first getBitmap call it
 * opens a socket and sends a fixed 112-byte login block carrying encoded credentials and, for DVR
 * providers, a camera index, then reads one reply packet. Later calls reuse the open socket and
 * rebuild one JPEG from length-prefixed packets, which getPacket reads into _bufImage. Any call
 * that ends without a bitmap closes the streams and socket through lostFocus, so the next call
 * logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

public class CameraAnxinMjpeg extends CameraInterface.Stub 
{
	static final String TAG = CameraAnxinMjpeg.class.getSimpleName();
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public PROTOCOL getProtocol() {
			return PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Data Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}	
		
		@Override
		public String getComment()
		{
			return "Must use MJPEG coding in camera settings for stream 1. Default Data Port is " + DEFAULT_PORT + ".";
		}
	}
	
	/**
	 * Provider variant whose capability mask is the base CAPABILITIES value with bit 0x10 set, so
	 * 1 | 0x10 = 17.
	 */
	public static class DvrProvider extends CameraProvider
	{
		public DvrProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel);
			_iCapabilities |= 0x10;
		}
	}
	
	static final int CAPABILITIES = 1;
	static final int DEFAULT_PORT = 5000;
	public static final String CAMERA_BEWARD_B_SERIES_MJPEG = 
		"Beward B Series (MJPEG)";
	public static final String CAMERA_GT_DVS_WH900 = 
		"GOING GT-DVS-WH900";
	public static final String CAMERA_GT_NMS_D2W = 
		"GOING GT-NMS-D2W";
	static final byte[] END_MARKER = { 103, 69, 0, 0 };
	static final byte[] LOGIN_PART1 = { 103, 69, 0, 0, 1 };
	static final byte[] LOGIN_PART2 = { 100, 126, 114, 118, 21, 21, 19, 109 };
	
	/**
	 * Holds one rebuilt JPEG; its 150 KiB size caps how many packets are appended before the frame
	 * loop stops.
	 */
	byte[] _bufImage = new byte[1024 * 150];
	
	public CameraAnxinMjpeg(CameraProviderInterface provider, 
			String strUrlRoot, String strUsername, String strPassword) 
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Connection state kept across getBitmap calls; a non-null _sData means login is already done,
	 * and lostFocus sets it back to null.
	 */
	Socket _sData;
	InputStream isData;
	OutputStream osData;
	
	/**
	 * Reads a fixed-size header from isData and takes the payload length from the 16-bit
	 * little-endian field four bytes before the header end. It then loops until that many bytes
	 * are stored at bufPacket[iPacketOffset]. For a 32-byte header with bytes 28 and 29 equal to
	 * 0x10 and 0x04, the length is 0x0410 = 1040. Returns -1 if the length is over 16000 or the
	 * stream ends mid-payload; a zero length reads nothing and returns 0.
	 */
	int getPacket(InputStream is, int iHeaderLen, byte[] bufPacket, 
			int iPacketOffset) throws IOException
	{
		int iPacketLen = -1;
		byte[] bufHeader = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(isData, bufHeader, 
				0, iHeaderLen);
		if (iRead >= 0)
		{
			iPacketLen = (bufHeader[iHeaderLen - 4] & 0xFF) | 
				(bufHeader[iHeaderLen - 3] & 0xFF) << 8;
			if (iPacketLen > 16000) iPacketLen = -1;
			else if (iPacketLen > 0)
			{
				int iRemaining = iPacketLen;
				while (iRemaining > 0)
				{
					iRead = ResourceUtils.readIntoBuffer(isData, bufPacket, 
						iPacketOffset, iRemaining);
					if (iRead < 0) return -1;
					iPacketOffset += iRead;
					iRemaining -= iRead;
				}
			}
		}
		
		return iPacketLen;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) 
	{
		Bitmap bm = null;
		try
		{
			if (_sData == null)
			{
				// Only host and port are used; with no explicit port, getPort returns -1 and
				// DEFAULT_PORT 5000 is used.
				URL url = new URL(m_strUrlRoot);
				String strIp = url.getHost();
				int iPort = url.getPort();
				if (iPort < 0) iPort = DEFAULT_PORT;
				
				_sData = WebCamUtils.createSocketAndConnect(strIp, iPort, 
					false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				
				isData = _sData.getInputStream();
				osData = _sData.getOutputStream();

				byte[] bufLogin = ResourceUtils.getReadBuf();
				// Login block layout: 112 zeroed bytes, LOGIN_PART1 at offset 0, encoded username
				// at 12, encoded password at 29, LOGIN_PART2 at 46.
				Arrays.fill(bufLogin, 0, 112, (byte)0);
				int iLoginLen = LOGIN_PART1.length;
				System.arraycopy(LOGIN_PART1, 0, bufLogin, 0, iLoginLen);
				System.arraycopy(LOGIN_PART2, 0, bufLogin, 46, LOGIN_PART2.length);
				
				byte[] bufEncoded = PasswordUtils.encodeSzGoingCn(getUsername());
				System.arraycopy(bufEncoded, 0, bufLogin, 12, bufEncoded.length);
				bufEncoded = PasswordUtils.encodeSzGoingCn(getPassword());
				System.arraycopy(bufEncoded, 0, bufLogin, 29, bufEncoded.length);

				if (getProvider().isDvr())
				{
		            // Ch.# is one-based in settings, so "1" or an unparsable value puts camera
		            // index 0 into byte 8.
		            int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
					bufLogin[8] = (byte)iCamInstance;// cam select, starts at 0
				}

				osData.write(bufLogin, 0, 112);

				// The login reply, with a 28-byte header, is read into the login buffer and
				// discarded; only a failed read aborts, and the finally block then closes the
				// socket.
				int iPacketLen = getPacket(isData, 28, bufLogin, 0);
				if (iPacketLen < 0)
				{
					return null;
				}
			}
			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);

			ResourceUtils.getReadBuf();
			
			int iSkipped = 0;
			int iImageLen = 0;
			for (;;)
			{
				int iPacketLen = getPacket(isData, 32, _bufImage, iImageLen);
				if (iPacketLen < 0) break;

				// With nothing collected yet, the packet sits at offset 0, so payload bytes 44 and
				// 45 must be the JPEG start marker FF D8. Earlier packets are dropped, and more
				// than 10000 skipped bytes ends the call with no bitmap.
				if (iImageLen == 0 && (_bufImage[44] != (byte)0xFF || _bufImage[45] != (byte)0xD8))
				{
					// not at a JPEG start yet, skip the packet
					iSkipped += iPacketLen;
					if (iSkipped > 10000)
					{
						break;
					}
					continue;
				}
				else
				{
					boolean bIsFirstJpegPacket = false;
					if (iImageLen == 0)
					{
						// first packet has 44 bytes ahead of the JPEG data
						bIsFirstJpegPacket = true;
						// Shifting out the 44 leading bytes and subtracting 44 first leaves
						// iImageLen = iPacketLen - 44; for example, a 1040-byte first packet gives
						// 996 bytes of JPEG.
						System.arraycopy(_bufImage, 44, _bufImage, 0, iPacketLen - 44);
						iImageLen -= 44;
					}
					
					// The first JPEG packet never completes a frame, even when short; later
					// packets do when they end in FF D9 or are under 1024 bytes.
					iImageLen += iPacketLen;

					// end of image on JPEG end marker or short packet
					if (!bIsFirstJpegPacket && 
						((_bufImage[iImageLen - 2] == (byte)0xFF && _bufImage[iImageLen - 1] == (byte)0xD9) ||
						iPacketLen < 1024))
					{
						bm = WebCamUtils.decodeBitmapFromBuf(_bufImage, iScaleDown);
						break;
					}
					
					// Reading goes on until the thread is interrupted or the buffer is full;
					// either exit leaves bm null and so drops the connection.
					if (!Thread.currentThread().isInterrupted() &&
						iImageLen < _bufImage.length)
					{
						continue;
					}
					break;
				}				
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "failed to get anxin mjpeg", e);
		}
		finally
		{
			// Every null outcome, including exceptions and the early login return, closes the
			// connection, so the next call starts again from a fresh login.
			if (bm == null) lostFocus();
		}
			
		return bm;
	}

	@Override
	public void lostFocus() 
	{
		CloseUtils.close(isData);
		CloseUtils.close(osData);
		CloseUtils.close(_sData);
		_sData = null;		
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{		
		// Probes the fixed default data port 5000, not any port given in the URL.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}
}
