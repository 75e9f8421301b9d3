/*
 * Fetches one still image per call from a DVR over a custom binary TCP protocol and decodes it
 * with a native H.264 library. Inside a class-wide lock, it logs in on the command port and opens
 * a data connection on the next port. It then requests a frame for the camera mask set by
 * setCamInstance and saves the raw H.264 fragment to a borrowed temp file. Outside that lock, a
 * second lock guards the native decoder, which turns the raw file into a BMP that BitmapFactory
 * loads with the scale-down setting. Sockets, the file stream and the temp filename are released
 * in finally on every path.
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
import java.util.Arrays;

public class CameraCTRingH264Dvr extends CameraInterface.Stub {
	final static String TAG = CameraCTRingH264Dvr.class.getSimpleName();

	public static final String CAMERA_CTRING_H264_DVR = "CTRing H264 DVR";

	public CameraCTRingH264Dvr(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Used when the root URL has no port; the data port is always this command port plus one.
	 */
	static final int DEFAULT_PORT = 5920;

	// Login packet header; username follows at offset 8, password at offset 72.
	static final byte[] START_HEADER = { 00, 01, 00, 00, (byte) 0x80,
			00, 00, 00 };
	/**
	 * Two-byte camera bit mask sent in the image request, low byte first.
	 */
	byte m_iCamInstance1;
	byte m_iCamInstance2;

	@Override
	public void setCamInstance(final String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// These defaults select the first camera when no instance is given.
		m_iCamInstance1 = 01;
		m_iCamInstance2 = 00;
		if ((strCamInstance != null) && (strCamInstance.length() > 0)) {
			// Instance numbers are 1-based. For example, "3" gives 2, so the low byte is 0x04;
			// "10" gives 9, so the low byte shifts out to 0 and the high byte becomes 1 << 1 =
			// 0x02.
			final int iCamInstance = StringUtils.toint(strCamInstance) - 1;
			m_iCamInstance1 = (byte) (1 << iCamInstance);
			if (iCamInstance >= 8) {
				m_iCamInstance2 = (byte) (1 << (iCamInstance - 8));
			}
		}
	}

	@Override
	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight,
			final boolean bIsVisible) {
		String strTempBmpFilename = null;
		Socket sData = null;
		Socket sControl = null;
		OutputStream os = null;

		try {
			Bitmap output = null;

			// The shared read buffer is reused for the outgoing packets and for each reply.
			final byte[] buf = ResourceUtils.getReadBuf();
			final URL url = new URL(m_strUrlRoot);
			final String strIp = url.getHost();
			int iPort = url.getPort();
			// A root URL without an explicit port yields -1 from getPort and therefore 5920.
			iPort = iPort < 0 ? DEFAULT_PORT : iPort;

			final String strRawFilepath;
			// Only one instance talks to the DVR at a time.
			synchronized (CameraCTRingH264Dvr.class) {
				sControl = WebCamUtils.createSocketAndConnect(strIp, iPort,
						false, WebCamUtils.CONN_TIMEOUT,
						WebCamUtils.READ_TIMEOUT);
				final InputStream is = sControl.getInputStream();
				final OutputStream out = sControl.getOutputStream();

				System.arraycopy(START_HEADER, 0, buf, 0, START_HEADER.length);
				// Zeroing bytes 8 to 127 pads the username and password fields before they are
				// copied in.
				Arrays.fill(buf, 8, 128, (byte) 0);
				byte[] bytes = getUsername().getBytes();
				System.arraycopy(bytes, 0, buf, 8, bytes.length);
				bytes = getPassword().getBytes();
				System.arraycopy(bytes, 0, buf, 72, bytes.length);
				out.write(buf, 0, 128 + 8);

				final int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
				// Returns null when the reply is shorter than 8 bytes or its third byte is 2 or 3;
				// the finally block still closes the control socket.
				if ((iRead < 8) || (buf[2] == 2) || (buf[2] == 3)) {
					return null;
				}

				Thread.sleep(250);
				// The data connection (5921 by default) is opened before the image request goes
				// out, so the reply can be read from it.
				sData = WebCamUtils.createSocketAndConnect(strIp, iPort + 1,
						false, WebCamUtils.CONN_TIMEOUT,
						WebCamUtils.READ_TIMEOUT);
				final InputStream isData = sData.getInputStream();

				// Image request: 01 07 followed by the 16-bit camera mask.
				Arrays.fill(buf, 0, 8, (byte) 0);
				buf[0] = 01;
				buf[1] = 07;
				buf[2] = m_iCamInstance1;
				buf[3] = m_iCamInstance2;
				// The request goes out on the control socket, while its 8-byte reply and the image
				// data are read from the data socket.
				out.write(buf, 0, 8);

				final int iRead2 = ResourceUtils
						.readIntoBuffer(isData, buf, 0, 8);
				if (iRead2 < 8) {
					return null;
				}

				// The borrowed base name is handed back in finally; the .raw and .bmp paths both
				// derive from it.
				strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();

				strRawFilepath = strTempBmpFilename + ".raw";
				os = new FileOutputStream(strRawFilepath);
				// Copies the still fragment from the data stream into the .raw file; a false
				// result aborts with null.
				if (!H264Utils.readAndWriteH264StillFragment(isData, os)) {
					return null;
				}
				// Closing everything inside the lock frees the DVR connections before the next
				// caller enters. The variables are nulled so finally receives null rather than the
				// already-closed objects.
				CloseUtils.close(os);
				os = null;
				CloseUtils.close(sData);
				sData = null;
				CloseUtils.close(sControl);
				sControl = null;
			}

			// Decode the raw H264 still into a bitmap file under a shared lock.
			final String strBitmapFilepath = strTempBmpFilename + ".bmp";
			final File fBitmap = new File(strBitmapFilepath);
			// Removing any old .bmp means the exists check below can only see a file written by
			// this decode.
			fBitmap.delete();
			BitmapFactory.Options options;
			options = WebCamUtils.getScaleDownOptions(getScaleState()
					.getScaleDown(bIsVisible));
			// The native decoder is entered by one thread at a time, and a bitmap is loaded only
			// when it returns 0 and the file exists.
			synchronized (WebCamUtils.class) {
				final NativeLib lib = NativeLib.getNativeLib();
				if (lib.extractRawH264StillToBmp(strRawFilepath,
						strBitmapFilepath, 0) == 0) {
					if (fBitmap.exists()) {
						output = BitmapFactory.decodeFile(strBitmapFilepath,
								options);
					}
				}
			}

			return output;
		} catch (OutOfMemoryError e) {
			// When memory runs out, cached bitmaps are cleared and a collection is requested
			// before falling through to return null.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			Log.d(TAG, "failed to get ctring image", e);
		} finally {
			CloseUtils.close(os);
			CloseUtils.close(sData);
			CloseUtils.close(sControl);
			if (strTempBmpFilename != null) {
				H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
			}
		}
		return null;
	}

	@Override
	public boolean canConnect(final NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Probes the fixed default port rather than a port from the configured URL.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}

	static final int CAPABILITIES = 17;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			// Setup text telling the user which port to enter and that streaming uses the next
			// port up.
			return "Default Command Port is 5920.  Assumes Streaming Port is Command Port + 1.";
		}

		@Override
		public PROTOCOL getProtocol() {
			return PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Command Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}
}
