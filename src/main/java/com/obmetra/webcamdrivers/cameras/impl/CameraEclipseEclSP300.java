/*
 * Fetches one still frame per call over a fresh TCP connection to the URL's host, using port 9008
 * when the URL gives none. It first checks the camera's greeting byte, then sends a login block
 * patched with the credentials, checks the reply and sends a fixed start block, each block
 * preceded by the 8-byte header from sendHeader. The H.264 still fragment that follows is copied
 * to a borrowed temp file, which the native decoder turns into a BMP decoded with the current
 * scale-down. Only the native decoder call is serialized; socket sessions from different calls can
 * overlap.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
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

public class CameraEclipseEclSP300 extends CameraInterface.Stub {
	public static final String CAMERA_ECLIPSE_ECL_SP300 = "Eclipse ECL-SP300";

	static final int CAPABILITIES = 1;

	static final String TAG = CameraEclipseEclSP300.class.getSimpleName();

	static final int DEFAULT_PORT = 9008;

	/**
	 * Login request template; getBitmap patches a copy of it in the read buffer. Its length is
	 * also sent through sendHeader's byte cast, so it must stay below 256 bytes.
	 */
	static final byte[] LOGIN_BLOCK = {
		0x01,
		0x01,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x74,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x25,
		(byte)0xD3,
		(byte)0x88,
		(byte)0xAF,
		(byte)0x82,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00
	};

	/**
	 * Sent unchanged after the start header.
	 */
	static final byte[] START_BLOCK = {
		0x01,
		0x02,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x1c,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x31,
		0x31,
		0x31,
		0x31,
		0x2c,
		0x00,
		0x00,
		0x00,
		0x02,
		0x02,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x1c,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x01,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x31,
		0x31,
		0x31,
		0x31,
		0x18,
		0x00,
		0x00,
		0x00,
		0x0b,
		0x04,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x08,
		0x00,
		0x00,
		0x00,
		0x10,
		0x08,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x31,
		0x31,
		0x31,
		0x31,
		0x00,
		0x00,
		0x00,
		0x00
	};

	int m_iChannel;

	public CameraEclipseEclSP300(CameraProviderInterface classStub, String strUrl, String strUsername, String strPassword) {
		super(classStub, strUrl, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Socket s = null;
		Bitmap bm = null;
		String strTempFilename = null;

		OutputStream os = null;
		FileOutputStream fos = null;

		try {
			URL url = new URL(m_strUrlRoot);
			String strHost = url.getHost();
			int iPort = url.getPort();
			if (iPort < 0)
				iPort = DEFAULT_PORT;

			// A new connection is opened on each call and closed before decoding.
			s = WebCamUtils.createSocketAndConnect(strHost, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			InputStream is = s.getInputStream();
			// Plain socket streams do not support mark and reset, so they are wrapped in a buffer
			// of READBUF_SIZE bytes.
			if(!is.markSupported())
				is = new BufferedInputStream(is, ResourceUtils.READBUF_SIZE);
			os = s.getOutputStream();

			byte[] readbuf = ResourceUtils.getReadBuf();
			// A single read takes whatever greeting has arrived; end of stream or a first byte
			// other than 0x68 gives null.
			if(is.read(readbuf) < 0 || readbuf[0] != 0x68)
				return null;

			// login block: username at offset 20, password at 52
			System.arraycopy(LOGIN_BLOCK, 0, readbuf, 0, LOGIN_BLOCK.length);
			// getBytes uses the platform default charset; only as many bytes as the string has are
			// overwritten.
			byte[] bUsername = getUsername().getBytes();
			System.arraycopy(bUsername, 0, readbuf, 20, bUsername.length);
			byte[] bPassword = getPassword().getBytes();
			System.arraycopy(bPassword, 0, readbuf, 52, bPassword.length);
			// The header carries the login length, so it must go out before the block.
			sendHeader(os, LOGIN_BLOCK.length);
			os.write(readbuf, 0, LOGIN_BLOCK.length);

			int iNumRead = ResourceUtils.readIntoBuffer(is, readbuf, 0, 8);
			// Bytes are signed, so e.g. 0xF0 (-16) aborts while 0xF4 (-12) and 0x05 continue.
			if(iNumRead <= 0 || readbuf[4] < -12) {
				return null;
			}

			// The header announces 44 bytes, and the whole START_BLOCK array follows it.
			sendHeader(os, 44);
			os.write(START_BLOCK);

			strTempFilename = H264Utils.borrowTempCacheBitmapFilename();
			final String strRawFilename = strTempFilename + ".raw";
			fos = new FileOutputStream(strRawFilename);

			// Copies the H.264 still fragment from the socket into the raw file; false gives null.
			if(!H264Utils.readAndWriteH264StillFragment(is, fos)) {
				return null;
			}
			// Closing flushes the raw file before the native decoder reads it, and nulling it
			// keeps the finally block from closing it again.
			CloseUtils.close(fos);
			fos = null;

			// The connection is released before the slower native decode.
			CloseUtils.close(s);
			s = null;

			String strBmpFile = strTempFilename + ".bmp";
			File fBmp = new File(strBmpFile);
			// Removing a stale BMP means the exists check only passes for a file written by this
			// decode.
			fBmp.delete();

			BitmapFactory.Options opts = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));

			// serialize calls into the native decoder
			synchronized(WebCamUtils.class) {
				NativeLib h264 = NativeLib.getNativeLib();
				// The BMP is decoded only when the native call returns 0 and the file exists;
				// otherwise bm stays null.
				bm = h264.extractRawH264StillToBmp(strRawFilename, strBmpFile, 0) == 0 && fBmp.exists() ? BitmapFactory.decodeFile(strBmpFile, opts) : null;
			}
		}
		catch (Exception e) {
			// Any failure is only logged at debug level, and the call returns null.
			Log.d(TAG, "failed to get h264 image", e);
		}
		finally {
			// Runs on every exit: closes what is still open, hands the borrowed filename back, and
			// closes the output stream separately.
			CloseUtils.close(s);
			if(fos != null)
				CloseUtils.close(fos);
			if(strTempFilename != null) {
				H264Utils.returnTempCacheBitmapFilename(strTempFilename);
			}
			if(os != null)
				CloseUtils.close(os);
		}

		return bm;
	}

	/**
	 * Writes the ASCII bytes of "1111", then the count as one byte and three zero bytes; read
	 * little-endian, the last four give the count for values up to 255, e.g. 44 gives 31 31 31 31
	 * 2C 00 00 00.
	 */
	void sendHeader(OutputStream os, int iNumBytes) throws IOException {
		os.write("1111".getBytes());
		os.write((byte)iNumBytes);
		os.write(0);
		os.write(0);
		os.write(0);
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo probeInfo) {
		// Probes the default data port.
		return canConnectPort(probeInfo, DEFAULT_PORT, false, false, true);
	}

	//////////////////////////////////////////////////////////////////////////

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strMakeModel) {
			super(strCategory, strMakeModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "The default Data Port is " + DEFAULT_PORT;
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Data Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}
}
