/*
 * Pulls single JPEG frames from a camera over a raw TCP data port, keeping one socket open across
 * calls. getBitmap connects lazily to the host of the URL root, sends the request bytes, reads a
 * 4-byte reply, sends the request again and then decodes a JPEG up to END_MARKER_BINARY. Any call
 * that ends without a bitmap goes through lostFocus, which closes the socket so the next call
 * reconnects. The nested provider reports a custom data port with a default of 4321.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class CameraHawkingTechHnc230 extends CameraInterface.Stub {
	static final String TAG = CameraHawkingTechHnc230.class.getSimpleName();

	public static final String CAMERA_HAWKING_HNC210 = "Hawking Tech HNC210";
	public static final String CAMERA_HAWKING_HNC230 = "Hawking Tech HNC230";

	static final int CAPABILITIES = 1;
	static final int DEFAULT_PORT = 4321;

	/**
	 * Resolved on the first connect and kept afterwards, so a reconnect after lostFocus reuses the
	 * same port without parsing the URL again.
	 */
	int _iPortJpeg = -1;
	boolean _bParsedJpegPort;
	InputStream isData;
	Socket _sData;

	// "0110\r\n" request sent on the data port
	static final byte[] DATA_HEADER = new byte[] { 0x30, 0x31, 0x31, 0x30, 0xD, 0xA };
	
	public CameraHawkingTechHnc230(CameraProviderInterface cp, String strUrlRoot, String strUsername,
			String  strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bMax) {
		Bitmap bmp = null;
		try {
			byte[] buf = ResourceUtils.getReadBuf();

			if (_sData == null) {
				final URL url = new URL(m_strUrlRoot);
				final String strIp = url.getHost();
				if (_iPortJpeg < 0) {
					_iPortJpeg = url.getPort();
					if (_iPortJpeg < 0) {
						_iPortJpeg = DEFAULT_PORT;
					}
				}
				
				_sData = WebCamUtils.createSocketAndConnect(strIp, _iPortJpeg,
						false, WebCamUtils.CONN_TIMEOUT,
						WebCamUtils.READ_TIMEOUT);

				isData = _sData.getInputStream();
				// The stream is wrapped in a buffered one only when it lacks mark support, so the
				// frame reader always gets a stream that supports mark.
				if (!isData.markSupported()) {
					isData = new BufferedInputStream(isData, ResourceUtils.READBUF_SIZE);
				}
			}

			OutputStream osData = _sData.getOutputStream();
			osData.write(DATA_HEADER);
			// The four reply bytes go into the shared buffer but are never inspected. Only end of
			// stream stops the call, and the finally block then closes the socket because bmp is
			// still null.
			final int iRead = ResourceUtils.readIntoBuffer(isData, buf, 0, 4);
			if (iRead < 0) {
				return null;
			}
			
			osData.write(DATA_HEADER);
			
			final int iScaleDown = getScaleState().getScaleDown(bMax);
			
			bmp = WebCamUtils.readBitmapFromInputStream(isData, false,
					iScaleDown, END_MARKER_BINARY, null, -1);
		} catch (Exception e) {
			Log.d(TAG, "failed to get hawking mjpeg", e);
		} finally {
			if (bmp == null) {
				lostFocus();
			}
		}

		return bmp;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_sData);
		_sData = null;
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// The probe checks the fixed default data port, not a port taken from the URL.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}

	// ////////////////////////////////////////////////////////////////////////
	// //
	// Provider implementation //
	// //
	// ////////////////////////////////////////////////////////////////////////
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public String getComment() {
			return "The default Data Port is " + DEFAULT_PORT + ".";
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
