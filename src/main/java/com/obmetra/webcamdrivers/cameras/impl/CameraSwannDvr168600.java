/*
 * Fetches one still frame from a networked video recorder over a single TCP socket, using one of
 * two packet layouts chosen by the first byte of the device greeting. getBitmap reads the greeting
 * and picks layout 1 (0x68) or layout 2 (0x31), then sends a login packet in that layout and
 * checks a flag bit in the reply. Next it sends a channel-select packet and captures the H.264
 * stream to a borrowed temp file, which the native library turns into a BMP for decoding. Every
 * packet is preceded by the 8-byte header from sendHeader. setCamInstance sets the zero-based
 * channel used in the select packet.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

public class CameraSwannDvr168600 extends CameraInterface.Stub
{
	static final String TAG = CameraSwannDvr168600.class.getSimpleName();
	
	static final int CAPABILITIES = 17;

	public static final String CAMERA_DVR16_8600 = "Swann DVR16-8600";
	public static final String CAMERA_QSD2316L = "Q-See QSD2316L";
	public static final String CAMERA_QSDT8DP = "Q-See QSDT8DP";
	public static final String CAMERA_DVR_C264 = "COP-USA DVR C264";
	public static final String CAMERA_LTS_HS8308 = "LTS HS8308 DVR";
	public static final String CAMERA_LTS_LTD2508 = "LTS LTD2508 DVR";
	public static final String CMAERA_TVT_TD23_TD24 = "TVT Digital TD-23xx/24xx";
	static final int DEFAULT_PORT = 2000;
	
	/**
	 * Zero-based channel, sent as one bit of a two-byte mask, so channels 0 to 15 can be selected.
	 */
	int m_iChannel;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		public CameraProviderInterface.PROTOCOL getProtocol() { return CameraProviderInterface.PROTOCOL.CUSTOM_PORT; }
		public int getDefaultPort() { return DEFAULT_PORT;	}
		public String getPortLabel() { return "Server Port";	}
		public String getComment() 
		{
			// The text is fixed and must be kept in step with DEFAULT_PORT by hand.
			return "The default Server Port is 2000.";
		}
	}

	public CameraSwannDvr168600(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1, 1);
		
	}
	
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}

	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		
		// Instance text is one-based: "10" gives channel 9, and text that falls back to 1 gives
		// channel 0.
		m_iChannel = StringUtils.toint(strCamInstance, 1) - 1;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmp = null;

		Socket sock = null;
		OutputStream rawos = null;
		boolean bTempCacheBitmapInUse = false;
		String strTempBmpFilename = null;
		
		try
		{
			URL url = new URL(m_strUrlRoot);
			String strIp = url.getHost();
			int iPort = url.getPort();
			if ( iPort < 0 )
				iPort = DEFAULT_PORT;
			
			sock = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			
			InputStream is = sock.getInputStream();
			// This makes sure the stream handed to the read helpers supports mark.
			if ( !is.markSupported() )
				is = new BufferedInputStream(is, ResourceUtils.READBUF_SIZE);
			OutputStream os = sock.getOutputStream();

			int iDvrVersion;

			byte[] bufStart = ResourceUtils.getReadBuf();
			int iRead = is.read(bufStart);

			// the first byte of the greeting tells which protocol layout the DVR uses
			if ( iRead > 0 && bufStart[0] == 0x68 )
				iDvrVersion = 1;
			else if ( iRead > 0 && bufStart[0] == 0x31 )
			{
				iDvrVersion = 2;
				// A layout-2 greeting under 16 bytes gets one more read. The data is then dropped,
				// because the same buffer is reused for the login packet.
				if ( iRead < 16 )
					is.read(bufStart);
			}
			else
				return null;
			
			// bufPart and bufStart are the same array, so building a packet overwrites the
			// greeting and the replies.
			byte[] bufPart = bufStart;
			
			if ( iDvrVersion == 1 )
			{
				// Layout-1 login is 0x84 (132) bytes. Byte 12 holds 0x74, which is 132 minus 16.
				// The username goes at offset 20 and the password at 52 (4+12+20+16); the rest is
				// zero padded.
				Arrays.fill(bufPart, 0, 0x84, (byte)0);
				bufPart[0] = 1;
				bufPart[1] = 1;
				bufPart[12] = 0x74;
				bufPart[112] = 0x4;
				bufPart[113] = (byte)0x80;
				bufPart[114] = 0x1;
				bufPart[115] = 0x1;
				bufPart[116] = 0xa;
				
				byte[] bytes = getUsername().getBytes();
				
				System.arraycopy(bytes, 0, bufPart, 20 , bytes.length);
	
				bytes = getPassword().getBytes();
				
				System.arraycopy(bytes, 0, bufPart, 4 + 12 + 20 + 16 , bytes.length);

				sendHeader(os, (byte)0x84);
				
				os.write(bufPart, 0, 0x84);
				os.flush();
			}
			else
			{
				// Layout-2 login is 0x78 (120) bytes. Byte 4 holds 0x70, which is 120 minus 8. The
				// username goes at offset 12 and the password at 44 (8+12+12+12).
				Arrays.fill(bufPart, 0, 0x78, (byte)0);
				bufPart[0] = 1;
				bufPart[1] = 1;
				bufPart[4] = 0x70;
				bufPart[104] = 0x4;
				bufPart[105] = (byte)0x80;
				bufPart[106] = 0x1;
				bufPart[107] = 0x1;
				bufPart[108] = 0xa;
				
				byte[] bytes = getUsername().getBytes();
				
				System.arraycopy(bytes, 0, bufPart, 12 , bytes.length);
	
				bytes = getPassword().getBytes();
				
				System.arraycopy(bytes, 0, bufPart, 8 + 12 + 12 + 12 , bytes.length);

				sendHeader(os, (byte)0x78);
				
				os.write(bufPart, 0, 0x78);
				os.flush();
			}

			// The 8-byte login reply must have bit 0x80 set in byte 4, or no channel is requested.
			if ( ResourceUtils.readIntoBuffer(is, bufStart, 0, 8) <= 0 )
				return null;
			
			if ( (bufStart[4] & 0x80) == 0 )
				return null;
			
			if ( iDvrVersion == 1 )
			{
				// Layout-1 channel select is 0x2c (44) bytes with the channel mask at bytes 28 to
				// 29. For example, channel 10 is at least 8, so byte 29 gets 1 << 2 = 0x04.
				Arrays.fill(bufPart, 0, 0x2c, (byte)0);
				bufPart[0] = 1;
				bufPart[1] = 2;
				bufPart[12] = 0x1c;
				if ( m_iChannel < 8 )
					bufPart[28] = (byte)(1 << m_iChannel);
				else
					bufPart[29] = (byte)(1 << (m_iChannel-8));
				sendHeader(os, (byte)0x2c);
				os.write(bufPart, 0, 0x2c);
				os.flush();
			}
			else
			{
				// Layout-2 channel select is 0x24 (36) bytes with the mask at bytes 20 to 21.
				// Channel 3 sets byte 20 to 0x08.
				Arrays.fill(bufPart, 0, 0x24, (byte)0);
				bufPart[0] = 1;
				bufPart[1] = 2;
				bufPart[4] = 0x1c;
				if ( m_iChannel < 8 )
					bufPart[20] = (byte)(1 << m_iChannel);
				else
					bufPart[21] = (byte)(1 << (m_iChannel-8));
				sendHeader(os, (byte)0x24);
				os.write(bufPart, 0, 0x24);
				os.flush();
			}

			// The reply to the channel request is read once and discarded; a read of zero or fewer
			// bytes ends the attempt.
			if ( is.read(bufStart) <= 0 )
				return null;
			
			strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
			bTempCacheBitmapInUse = true;

			String strRawFilepath = strTempBmpFilename + ".raw";
			
			rawos = new FileOutputStream(strRawFilepath);
			// The four 0x31 values are the byte value of '1', the same bytes sendHeader writes at
			// the start of every header.
			if ( H264Utils.readAndWriteH264StillFragment(is, rawos, 40000, 
									0x67, (byte)0x31, (byte)0x31, (byte)0x31, (byte)0x31, 32) )
			{
				CloseUtils.close(rawos);
				rawos = null;
				
				CloseUtils.close(sock);
				sock = null;

				String strBitmapFilepath = strTempBmpFilename + ".bmp";
				File fBitmap = new File(strBitmapFilepath);
				// Deleting any old BMP makes the exists() check below reflect only this
				// conversion.
				fBitmap.delete();
				
				BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
				
				// Native conversions are serialized on WebCamUtils.class across all callers.
				synchronized(WebCamUtils.class)
				{
					NativeLib nativeLib = NativeLib.getNativeLib();
					if ( nativeLib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, 0) == 0 )
					{
						if ( fBitmap.exists() )
							bmp = BitmapFactory.decodeFile(strBitmapFilepath, options);
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "failed to get swann dvr16-8600 image", e);
		}
		finally
		{
			CloseUtils.close(sock);
			CloseUtils.close(rawos);
			if ( bTempCacheBitmapInUse && strTempBmpFilename != null )
				H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
		}
		
		return bmp;
	}

	/**
	 * Writes the four bytes of "1111", then the size byte, then three zero bytes. For example,
	 * sendHeader(os, (byte)0x84) writes 31 31 31 31 84 00 00 00. Because the size is a single
	 * byte, a packet body can be at most 255 bytes.
	 */
	void sendHeader(OutputStream os, byte size) throws IOException 
	{
		os.write("1111".getBytes());
		os.write(size);
		os.write(0);
		os.write(0);
		os.write(0);
	}

}
