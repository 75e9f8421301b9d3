/*
 * Fetches one still image from a networked recorder over a binary TCP protocol. getBitmap logs in
 * on a control socket with a packet built from the LOGIN header plus username and password,
 * base64-decodes the reply, and sends a second login step whose credentials are encoded by a
 * Login2Encoder using that reply, then takes a four-byte login id from the answer. A second socket
 * to the same host and port sends the START_VIDEO header carrying that id and the channel. One
 * H.264 fragment is copied to a temporary file, which native code converts to a BMP that is
 * decoded as the Bitmap.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.jsputils.EncodingUtils;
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
import java.util.Arrays;

public class CameraHikDvr84 extends CameraInterface.Stub {
	static final String TAG = CameraHikDvr84.class.getSimpleName();

	static final int CAPABILITIES = 17;

	/**
	 * Used when the URL has no port, by the port probe, and in the provider's comment text.
	 */
	static final int DEFAULT_PORT = 8000;
	static final byte[] LOGIN;
	static final byte[] START_VIDEO;

	// Size of the login packet: header followed by username at 36 and password at 68
	static final int LOGIN_PACKET_LEN = 84;

	static {
		// Login packet header
		byte[] baLogin = new byte[36];
		baLogin[3] = (byte)0x54;
		baLogin[4] = (byte)0x5A;
		baLogin[13] = (byte)1;
		baLogin[16] = 3;

		baLogin[17] = 1;
		baLogin[18] = 0x25;
		baLogin[19] = (byte) 0xDE;

		baLogin[24] = 77;
		baLogin[25] = 1;
		baLogin[26] = (byte)0xA8;
		baLogin[27] = (byte)0xC0;
		baLogin[29] = (byte)0x25;
		baLogin[30] = (byte)0xD3;
		baLogin[31] = (byte)0x88;
		baLogin[32] = (byte)0xAF;
		baLogin[33] = (byte)0x82;

		// Neither header table is written after this block; each request copies them into the read
		// buffer and fills in its own fields there.
		LOGIN = baLogin;

		// Start video packet header; login id goes at 20, channel at 35
		byte[] baStartVideo = new byte[40];
		baStartVideo[3] = (byte)0x28;
		baStartVideo[4] = (byte)0x5A;
		baStartVideo[13] = (byte)3;
		baStartVideo[16] = 77;
		baStartVideo[17] = 1;
		baStartVideo[18] = (byte)0xA8;
		baStartVideo[19] = (byte)0xC0;
		baStartVideo[20] = (byte)0x39;
		baStartVideo[21] = (byte)0x52;
		baStartVideo[22] = (byte)0x08;
		baStartVideo[23] = (byte)0x95;
		baStartVideo[25] = (byte)0x25;
		baStartVideo[26] = (byte)0xD3;
		baStartVideo[27] = (byte)0x88;
		baStartVideo[28] = (byte)0xAF;
		baStartVideo[29] = (byte)0x82;
		baStartVideo[35] = 1;

		START_VIDEO = baStartVideo;
	}
	
	/**
	 * Tells the app that this driver talks on a custom control port whose default is DEFAULT_PORT.
	 */
	static public class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strDriverName, String strCamName) {
			super(strDriverName, strCamName, CAPABILITIES);
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public String getPortLabel() {
			return "Control Port";
		}

		@Override
		public String getComment() {
			return "The default control port is " + DEFAULT_PORT + ".";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}
	
	public final static String CAMERA_ALIEN_PROLITE = "Alien ProLite DVR";
	public final static String CAMERA_EPCOM_EV = "EPCOM EV Series";
	public final static String CAMERA_HIK_TYPE84 = "Hikvision DS-81xx DVR";

	/**
	 * Sent as byte 35 of the start-video packet; the default is 1 unless setCamInstance replaces
	 * it.
	 */
	int m_iChannel = 1;
	HikUtils.Login2Encoder m_login2Encoder = new HikUtils.Login2Encoder();

	public CameraHikDvr84(CameraProviderInterface driver,
			String strUrl, String strUsername, String strPassword) {
		super(driver, strUrl, strUsername, strPassword);		
	}
	
	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);

		// A null or empty instance keeps the current channel; only the low 8 bits reach the
		// packet, so 257 is sent as 1.
		if(strCamInstance != null && strCamInstance.length() > 0) {
			m_iChannel = StringUtils.toint(strCamInstance);
		}
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Stays null, and is returned as null, when the login is refused, the fragment or
		// conversion fails, or an exception is caught and logged.
		Bitmap b = null;
		Socket sControl = null;
		Socket sData =  null;
		OutputStream os = null;
		String strTempBmpFilename = null;

		try {
			URL url = new URL(m_strUrlRoot);
			String strIp = url.getHost();
			int iPort = url.getPort();
			// URL.getPort gives -1 when the URL names no port.
			if(iPort < 0) {
				iPort = DEFAULT_PORT;
			}

			sControl = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			InputStream isControl = sControl.getInputStream();
			OutputStream osControl = sControl.getOutputStream();

			// Send control channel login.  We get back the login info for the second step
			byte[] buf = ResourceUtils.getReadBuf();

			// The shared buffer is zeroed over the whole packet so bytes not covered by the
			// header, username (from 36) or password (from 68) go out as zero.
			Arrays.fill(buf, 0, LOGIN_PACKET_LEN, (byte)0);
			System.arraycopy(LOGIN, 0, buf, 0, LOGIN.length);
			
			byte[] baUsername = HikUtils.createStringBytes(getUsername().getBytes());
			System.arraycopy(baUsername, 0, buf, 36, baUsername.length);
			byte[] baPassword = HikUtils.createStringBytes(getPassword().getBytes());
			System.arraycopy(baPassword, 0, buf, 68, baPassword.length);

			osControl.write(buf, 0, LOGIN_PACKET_LEN);

			int iResponseLen = readResponse(isControl, buf);
			// A reply under 16 bytes has no payload, and byte 11 must be 100 for the login to go
			// on.
			if(iResponseLen < 16) {
				return null;
			}
			if(buf[11] != 100) {
				return null;
			}		
			// Bytes 16 up to the reply length form the base64 text; a 40-byte reply gives 24
			// characters.
			String strLoginInfoBase64 = new String(buf, 16, iResponseLen - 16);

			byte[] baLogin2Info = EncodingUtils.base64Decode(strLoginInfoBase64);
			// Send "login 2nd step".  We get back the login id that we will use on the data channel
			Arrays.fill(buf, 0, LOGIN_PACKET_LEN, (byte)0);
			System.arraycopy(LOGIN, 0, buf, 0, LOGIN.length);
			// The second-step header differs from the first login only in byte 4, set to 99.
			buf[4] = 99;
			// Put encoded username and password in buffer
			byte[] baEncodedData = m_login2Encoder.encode(getUsername().getBytes(), getUsername().length(), baLogin2Info, baLogin2Info.length);
			System.arraycopy(baEncodedData, 0, buf, 36, baEncodedData.length);
			baEncodedData = m_login2Encoder.encode(getPassword().getBytes(), getPassword().length(), baLogin2Info, baLogin2Info.length);
			System.arraycopy(baEncodedData, 0, buf, 68, baEncodedData.length);

			osControl.write(buf, 0, LOGIN_PACKET_LEN);

			// Only the framing is checked here before the id is taken from bytes 16 to 19.
			if(readResponse(isControl, buf) < 0) {
				return null;
			}

			byte[] baLoginId = new byte[4];
			baLoginId[0] = buf[16];
			baLoginId[1] = buf[17];
			baLoginId[2] = buf[18];
			baLoginId[3] = buf[19];

			// Send video streaming
			sData = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

			InputStream isData = sData.getInputStream();
			OutputStream osData = sData.getOutputStream();

			// Only the first 40 bytes are sent; the login id and channel overwrite the template's
			// bytes at 20 and 35.
			System.arraycopy(START_VIDEO, 0, buf, 0, START_VIDEO.length);
			System.arraycopy(baLoginId, 0, buf, 20, baLoginId.length);
			buf[35] = (byte) m_iChannel;

			osData.write(buf, 0, START_VIDEO.length);

			// Let's get a bitmap from the h264 stream
			strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
			String strRawFilepath = strTempBmpFilename + ".raw";
			os = new FileOutputStream(strRawFilepath);

			// A false result means no usable fragment was written, and the method gives null.
			if(!H264Utils.readAndWriteH264StillFragment(isData, os)) {
				return null;
			}

			// Each is set to null after closing so finally does not close it again; the sockets
			// are released before the slow conversion.
			CloseUtils.close(os); os = null;
			CloseUtils.close(sData); sData = null;
			CloseUtils.close(sControl); sControl = null;

			// Convert the still fragment to a bitmap that we can use
			String strBitmapFilepath = strTempBmpFilename + ".bmp";
			File fBitmap = new File(strBitmapFilepath);
			// Removing any old file ensures that only a bitmap written by this conversion can be
			// decoded.
			fBitmap.delete();

			BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(this.getScaleState().getScaleDown(bIsVisible));
			// The native converter runs under the WebCamUtils class lock, so callers using that
			// lock convert one at a time; a return of 0 plus an existing file is needed before
			// decoding, and frame position 0 asks for the first frame.
			synchronized(WebCamUtils.class) {
				NativeLib ffmpegLib = NativeLib.getNativeLib();
				int iFramePos = 0;
				if(0 == ffmpegLib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, iFramePos)) {
					if(fBitmap.exists()) {
						b = BitmapFactory.decodeFile(strBitmapFilepath, options);
					}
				}
			}

		} catch(OutOfMemoryError oom) {
			// Emptying the last-bitmap cache frees memory; the method then returns null.
			LastBitmapCache.clearCache();
			// Try memory cleanup, may help us recover
			System.gc();
			Log.e(TAG, "OutOfMemoryError", oom);
		} catch (Exception ex) {
			Log.d(TAG, "failed to get hik type84 image", ex);
		} finally {
			// Cleanup
			CloseUtils.close(sData);
			CloseUtils.close(sControl);
			CloseUtils.close(os);
			if(strTempBmpFilename != null) {
				H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
			}
		}

		return b;
	}

	// Reads a response packet; its total length is in byte 3 of the header
	int readResponse(InputStream is, byte[] buf) throws IOException {
		// Reads the four-byte header, then the rest of the packet, returning its total length or
		// -1 on a short read or a length under 4 or over the buffer size; for example buf[3] = 40
		// reads 36 more bytes and returns 40. As a signed byte, a value from 128 to 255 reads as
		// negative and is rejected.
		int iReadLen = 4;
		int iBytesRead = ResourceUtils.readIntoBuffer(is, buf, 0, iReadLen);
		if(iBytesRead < iReadLen) {
			return -1;
		}

		int iTotalLen = buf[3];
		if(iTotalLen < iReadLen || iTotalLen > buf.length) {
			return -1;
		}

		iBytesRead = ResourceUtils.readIntoBuffer(is, buf, 4, iTotalLen - 4);
		if(iBytesRead < iTotalLen - 4) {
			return -1;
		}
		
		return iTotalLen;
	}
}
