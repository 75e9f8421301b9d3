/*
 * Fetches one still frame from a networked video recorder over a two-socket TCP protocol and
 * returns it as an Android Bitmap. getBitmap logs in on a control socket, then opens a data socket
 * and sends packets tagged with the channel on both sockets to start the stream. The H.264 data
 * that follows is written to a borrowed temp cache file, converted to BMP by the native library,
 * and decoded with the scale-down from the scale state. setCamInstance should run before getBitmap
 * so that m_iChannel holds the right zero-based channel; otherwise it stays 0.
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

public class CameraSuperDvrTdSeries extends CameraInterface.Stub
{
	static final String TAG = CameraSuperDvrTdSeries.class.getSimpleName();
	
	static final int CAPABILITIES = 17;

	public static final String CAMERA_SUPERDVR_TD_SERIES = "SuperDVR TD Series Card";
	public static final String CAMERA_QSEE_QSDT8PCRC = "Q-See QSDT8PCRC";
	static final int DEFAULT_PORT = 1159;
	/**
	 * Sent unchanged as the first control message. The reply's first byte must be 0x68 before the
	 * login goes out.
	 */
	static final byte[] CONTROL_WELCOME_HEADER = {
												0x54, 0x56, 0x54, 0x4e,
												0, 0, 0, 0,
												0x05, 0, 0, 0, // control command
												0, 0, 0, 0,
												0
									    };
	/**
	 * Forms the first 16 bytes of the 129-byte login packet. Its first four bytes are also sent
	 * alone on the data socket, right after the data greeting.
	 */
	static final byte[] CONTROL_LOGIN_HEADER = {
												(byte)0xfa, 0x03, 0x00, 0x00,
												0x54, 0x56, 0x54, 0x4e,
												(byte)0x30, 0, 0, 0,
												0x6d, 0, 0, 0,
									    };
	/**
	 * Sent on the data socket with byte 12 replaced by the channel.
	 */
	static final byte[] DATA_WELCOME_HEADER = {
												0x54, 0x56, 0x54, 0x4e,
												0, 0, 0, 0,
												0x04, 0, 0, 0, // data command
												0x01, 0, 0, 0,
									    };
	/**
	 * Sent on the control socket once both greetings are out, with bytes 16 and 34 replaced by the
	 * channel.
	 */
	static final byte[] CONTROL_OPEN_DATA = {
												0x54, 0x56, 0x54, 0x4e,
												0x32, 0, 0, 0,
												0x02, 0, 0, 0, // ctrl command
												0, 0, 0, 0,
												(byte)0x04, 0x02,	//channel
												0x54, 0x56, 0x54, 0x4e,
												(byte)0xd3, 0x13, 0, 0,
												0x01, 0x00, 0x00, 0x00,
												0, 0, 0, 0,
												0x04
									    };
	/**
	 * The last packet, sent on the data socket with bytes 12 and 16 replaced by the channel. After
	 * it the data socket is read as H.264.
	 */
	static final byte[] DATA_START_DATA = {
												0x54, 0x56, 0x54, 0x4e,
												0x27, 0, 0, 0,
												0x03, 0, 0, 0, // data command
												0x01, 0, 0, 0,
												(byte)0x01, 0x01, 0x02 // channel
										};

	/**
	 * Zero-based channel, written into packets as one byte, so only its low 8 bits reach the
	 * device.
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
		public String getPortLabel() { return "CMD Port";	}
		public String getComment() 
		{
			// With the values above this reads "The default CMD Port is 1159".
			return "The default " + getPortLabel() + " is " + getDefaultPort();
		}
	}

	public CameraSuperDvrTdSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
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
		
		// Instance text is one-based: "3" gives channel 2, and text that falls back to 1 gives
		// channel 0.
		m_iChannel = StringUtils.toint(strCamInstance, 1) - 1;
	}

	/**
	 * Returns null if any handshake step fails or any exception is thrown; both sockets and the
	 * raw file are closed on every path.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmp = null;

		Socket control = null;
		Socket data = null;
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
			// control connection uses the port after the data port
			int iControlPort = iPort + 1;
			
			control = WebCamUtils.createSocketAndConnect(strIp, iControlPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			
			InputStream controlis = control.getInputStream();
			OutputStream controlos = control.getOutputStream();

			controlos.write(CONTROL_WELCOME_HEADER);

			// One work buffer is reused to build every outgoing packet and to receive every reply,
			// so each packet overwrites the one before it.
			byte[] bufPart = ResourceUtils.getReadBuf();
			int iRead = controlis.read(bufPart);
			if ( iRead < 1 || bufPart[0] != 0x68 )
				return null;
				
			// Zeroing all 129 bytes first pads the credentials: the username starts at offset 21,
			// the password at 71, and shorter values leave zeros after them.
			Arrays.fill(bufPart, 0, 129, (byte)0);
			System.arraycopy(CONTROL_LOGIN_HEADER, 0, bufPart, 0, CONTROL_LOGIN_HEADER.length);
			
			byte[] bytes = getUsername().getBytes();
			System.arraycopy(bytes, 0, bufPart, 21, bytes.length);

			bytes = getPassword().getBytes();
			System.arraycopy(bytes, 0, bufPart, 71, bytes.length);

			controlos.write(bufPart, 0, 129);

			iRead = controlis.read(bufPart);
			// The login reply must come back as more than 0x81 (129) bytes in a single read, or no
			// frame is fetched.
			if ( iRead <= 0x81 )
				return null;

			data = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			
			InputStream datais = data.getInputStream();
			OutputStream dataos = data.getOutputStream();
			
			// The data greeting carries the channel at byte 12, so a session on channel 2 sends 2
			// there.
			System.arraycopy(DATA_WELCOME_HEADER, 0, bufPart, 0, DATA_WELCOME_HEADER.length);
			bufPart[12] = (byte)m_iChannel;
			dataos.write(bufPart, 0, DATA_WELCOME_HEADER.length);
			
			dataos.write(CONTROL_LOGIN_HEADER, 0, 4);

			System.arraycopy(CONTROL_OPEN_DATA, 0, bufPart, 0, CONTROL_OPEN_DATA.length);
			bufPart[16] = (byte)m_iChannel;
			bufPart[34] = (byte)m_iChannel;
			controlos.write(bufPart, 0, CONTROL_OPEN_DATA.length);
			
			System.arraycopy(DATA_START_DATA, 0, bufPart, 0, DATA_START_DATA.length);
			bufPart[12] = (byte)m_iChannel;
			bufPart[16] = (byte)m_iChannel;
			dataos.write(bufPart, 0, DATA_START_DATA.length);

			// The flag is set only after the borrow succeeds, so finally hands the name back only
			// when it was actually taken.
			strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
			bTempCacheBitmapInUse = true;

			String strRawFilepath = strTempBmpFilename + ".raw";
			
			rawos = new FileOutputStream(strRawFilepath);
			
			// Once a fragment is captured, the file and both sockets are closed before the slow
			// native conversion, so the device connection is not held open during it.
			if ( H264Utils.readAndWriteH264StillFragment(datais, rawos) )
			{
				CloseUtils.close(rawos);
				rawos = null;
				
				CloseUtils.close(data);
				data = null;

				CloseUtils.close(control);
				control = null;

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
					// A return of 0 means the conversion succeeded; only then is the BMP decoded.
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
			Log.d(TAG, "failed to get h264 image", e);
		}
		finally
		{
			CloseUtils.close(control);
			CloseUtils.close(data);
			CloseUtils.close(rawos);
			if ( bTempCacheBitmapInUse && strTempBmpFilename != null )
				H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
		}
		
		return bmp;
	}
}
