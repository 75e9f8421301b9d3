/*
 * Fetches a still image from a networked DVR over a raw TCP socket. On the first call, getBitmap
 * reads the device's root web page to find a media port and caches it in m_iMediaPort. Each call
 * then opens a new socket to that port and sends a text image request naming the camera instance.
 * It checks for an OK reply, skips a header and decodes the rest of the stream as a bitmap. The
 * socket is closed on every exit path, and any exception yields null.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class CameraOpenEyeIDvr extends CameraInterface.Stub {
	static final String TAG = CameraOpenEyeIDvr.class.getSimpleName();
	public static final String CAMERA_OPENEYE_IDVR = "OpenEye iDVR";

	static final int CAPABILITIES = 17;

	/**
	 * Media port read from the root page. It stays 0 if the page fails to load or lacks the
	 * marker, so the page is fetched again on the next call until parsing succeeds.
	 */
	int m_iMediaPort;

	public CameraOpenEyeIDvr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword){
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp = null;
		Socket s = null;
		try{
			// Only the host part of the root URL is used, because the socket goes to m_iMediaPort
			// rather than the web port.
			String strIp = new URL(m_strUrlRoot).getHost();

			if (m_iMediaPort == 0){
				String strUrl = m_strUrlRoot + "/";
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);

				if (strHtml == null)
					return null;

				// The text from iStart up to the next double quote is taken as the port number.
				int iStart = StringUtils.indexOf(strHtml, "Port\" value=\"", 0, true);
				if (iStart < 0)
					return null;

				int iEnd = strHtml.indexOf("\"", iStart);

				strHtml = strHtml.substring(iStart, iEnd);
				// 4004 is given as the default in case the text does not parse.
				m_iMediaPort = StringUtils.toint(strHtml, 4004);
			}

			if (m_iMediaPort <= 0)
				return bmp;

			s = WebCamUtils.createSocketAndConnect(strIp, m_iMediaPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

			InputStream is = s.getInputStream();
			// Wrapping in BufferedInputStream gives the stream mark and reset support, with a
			// buffer of READBUF_SIZE.
			if (!is.markSupported()){
				is = new BufferedInputStream(is, ResourceUtils.READBUF_SIZE);
			}

			OutputStream os = s.getOutputStream();

			// The request carries the camera instance as text. For example, instance 2 sends
			// IMAG:2 with CRLF, followed by two lines each holding 0.
			String strCmd = "IMAG:" + this.getCamInstance() + "\r\n";
			os.write(strCmd.getBytes());

			byte[] abCmd = new byte[]{'0', '\r', '\n', '0', '\r', '\n'};
			os.write(abCmd);

			byte[] buf = ResourceUtils.getReadBuf();

			// Exactly 4 reply bytes are read, and the first two must be O and K. A short read or
			// any other prefix returns null before any image data is touched.
			if (ResourceUtils.readIntoBuffer(is, buf, 0, 4) < 4
				|| buf[0] != 'O' || buf[1] != 'K'){
				return null;
			}

			// read in real header
			if (ResourceUtils.readIntoBuffer(is, buf, 0, 8) < 8)
				return null;

			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			// The 8 header bytes are discarded, and the image is decoded straight from the socket
			// at the current scale-down, with no end marker and -1 as the last argument.
			bmp = WebCamUtils.readBitmapFromInputStream(is, false, iScaleDown, null, null, -1);
		}
		catch (Exception e){
		}
		finally {
			// Runs on every exit, including the early null returns, so no socket stays open
			// between calls.
			CloseUtils.close(s);
		}
		return bmp;
	}

	// Camera class provider info
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMatchString, String strMake){
			super(strMatchString, strMake, CAPABILITIES);
		}
	}
}
