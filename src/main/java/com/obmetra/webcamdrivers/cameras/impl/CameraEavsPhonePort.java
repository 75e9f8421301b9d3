/*
 * Fetches one still frame per call over a raw TCP session to the URL's host, using port 2003 when
 * the URL gives none. It sends a fixed login block patched with the credentials and channel,
 * checks the reply, and copies the H.264 still fragment that follows into a borrowed temp file.
 * The socket is closed before the native decoder turns that raw file into a BMP, which is then
 * decoded with the current scale-down. The nested provider reports the custom-port protocol and
 * the same default port.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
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

public class CameraEavsPhonePort extends CameraInterface.Stub {
	public static final String CAMERA_EAVS = "EAVS-1204/1208 Phone Port";

	/**
	 * Passed to the provider's super constructor.
	 */
	static final int CAPABILITIES = 17;

	static final String TAG = CameraEavsPhonePort.class.getSimpleName();

	static final int DEFAULT_PORT = 2003;

	/**
	 * Login request template; getBitmap copies it into the shared read buffer and patches the
	 * copy, so only the copy is altered.
	 */
	static final byte[] LOGIN_BLOCK = {
		0x00,
		0x00,
		0x00,
		0x70,
		0x01,
		0x00,
		0x00,
		0x00,
		0x28,
		0x00,
		0x04,
		0x00,
		0x03,
		0x00,
		0x07,
		0x00,
		0x48,
		0x00,
		0x24,
		0x00,
		0x30,
		0x30,
		0x30,
		0x31,
		0x30,
		0x30,
		0x30,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x4D,
		0x4F,
		0x42,
		0x49,
		0x4C,
		0x45,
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
		0x29,
		0x00,
		0x38,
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
		0x01,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00,
		0x00	};

	/**
	 * Zero-based channel written into the login request; e.g. cam instance "3" gives 2.
	 */
	int m_iCamInstance;

	public CameraEavsPhonePort(CameraProviderInterface classStub, String strUrl, String strUsername, String strPassword) {
		super(classStub, strUrl, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// toint is given 1 as its default, which makes channel 0.
		m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Socket s = null;
		Bitmap bm = null;
		String strTempFilename = null;
		FileOutputStream fos = null;

		try {
			URL url = new URL(m_strUrlRoot);
			String strHost = url.getHost();
			// getPort returns -1 when the URL has no explicit port, which selects the default.
			int iPort = url.getPort();
			if (iPort < 0)
				iPort = DEFAULT_PORT;

			String strRawFilename;
			// only one phone port session at a time
			synchronized(CameraEavsPhonePort.class) {
				// The lock is on the class object, so sessions from every instance wait on one
				// another; the socket is closed before the block ends, so a waiting call connects
				// only after this one has read its frame.
				s = WebCamUtils.createSocketAndConnect(strHost, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream is = s.getInputStream();
				OutputStream os = s.getOutputStream();

				// The buffer must hold at least 144 bytes, the reply length requested below.
				byte[] readbuf = ResourceUtils.getReadBuf();

				// login block: username at offset 60, password at 92, channel at 113
				System.arraycopy(LOGIN_BLOCK, 0, readbuf, 0, LOGIN_BLOCK.length);
				// getBytes uses the platform default charset; only as many bytes as the string has
				// are overwritten, and the rest of each slot keeps the template's bytes.
				byte[] bUsername = getUsername().getBytes();
				System.arraycopy(bUsername, 0, readbuf, 60, bUsername.length);
				byte[] bPassword = getPassword().getBytes();
				System.arraycopy(bPassword, 0, readbuf, 92, bPassword.length);
				// The byte cast keeps only the low 8 bits of the channel.
				readbuf[113] = (byte)m_iCamInstance;
				// Only the template's length is sent, not the whole buffer.
				os.write(readbuf, 0, LOGIN_BLOCK.length);

				int iNumRead = ResourceUtils.readIntoBuffer(is, readbuf, 0, 4 + 140);
				// A reply shorter than 4 bytes or with a zero third byte ends the call with null;
				// the finally block still closes the socket.
				if(iNumRead < 4 || readbuf[2] == 0) {
					return null;
				}

				// The borrowed name is the base for both the .raw and .bmp files and is handed
				// back in the finally block.
				strTempFilename = H264Utils.borrowTempCacheBitmapFilename();
				strRawFilename = strTempFilename + ".raw";
				fos = new FileOutputStream(strRawFilename);

				if(!H264Utils.readAndWriteH264StillFragment(is, fos)) {
					return null;
				}
				// Closing flushes the raw file before the native decoder reads it; nulling it
				// stops the finally block from closing it again.
				CloseUtils.close(fos);
				fos = null;

				// Nulling the socket leaves nothing for the finally block to close on the success
				// path.
				CloseUtils.close(s);
				s = null;
			}

			String strBmpFile = strTempFilename + ".bmp";
			File fBmp = new File(strBmpFile);
			// Removing a stale BMP means the exists check below only passes for a file written by
			// this decode.
			fBmp.delete();

			BitmapFactory.Options opts = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));

			// serialize calls into the native decoder
			synchronized(WebCamUtils.class) {
				NativeLib h264 = NativeLib.getNativeLib();
				// The BMP is decoded only when the native call returns 0 and the file exists;
				// otherwise bm is null.
				bm = h264.extractRawH264StillToBmp(strRawFilename, strBmpFile, 0) == 0 && fBmp.exists() ? BitmapFactory.decodeFile(strBmpFile, opts) : null;
			}
		}
		catch(OutOfMemoryError e) {
			// Frees cached bitmaps and requests a collection before returning null.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
			bm = null;
		}
		catch (Exception e) {
			Log.d(TAG, "failed to get h.264 frame", e);
		}
		finally {
			// Runs on early returns and exceptions alike, closing whatever is still open and
			// always returning the borrowed filename.
			CloseUtils.close(s);
			if(fos != null)
				CloseUtils.close(fos);
			if(strTempFilename != null) {
				H264Utils.returnTempCacheBitmapFilename(strTempFilename);
			}
		}

		return bm;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo probeInfo) {
		return canConnectPort(probeInfo, DEFAULT_PORT, false, false, true);
	}

	//////////////////////////////////////////////////////////////////////////

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strMakeModel) {
			super(strCategory, strMakeModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "The default Phone Port is " + DEFAULT_PORT + ".";
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Phone Port";
		}

		/**
		 * The same port that getBitmap falls back to.
		 */
		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}
}
