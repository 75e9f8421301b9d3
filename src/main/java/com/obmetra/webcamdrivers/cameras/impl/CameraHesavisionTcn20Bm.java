/*
 * Streams MJPEG from /GetData.cgi at the requested size and returns one decoded frame per
 * getBitmap call. The first call opens the HTTP connection, keeps its input stream and derives the
 * frame end marker from the response headers, with END_MARKER passed as the default. Later calls
 * reuse these while the connection stays open. lostFocus closes the stream and the connection, and
 * getBitmap calls it itself after any frame it does not keep streaming.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraHesavisionTcn20Bm extends CameraInterface.Stub {
	static final String TAG = CameraHesavisionTcn20Bm.class.getSimpleName();

	public final static String CAMERA_HESAVISION_TCN20BM = "Hesavision TCN-20BM";
	public final static String CAMERA_PLANET_ICA_HM132_136_316 = "Planet ICA-HM132/136/316";

	static final int CAPABILITIES = 1;

	static final String URL_PATH_MJPEG = "/GetData.cgi?CH=2&Size=%1$dx%2$d";

	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;

	public CameraHesavisionTcn20Bm(CameraProviderInterface cp,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bMax) {
		Bitmap bmp = null;

		if (_s == null) {
			// The size is set only when the connection opens. For example, 640x480 gives
			// /GetData.cgi?CH=2&Size=640x480, and later calls with other sizes read from the
			// already-open stream.
			String strUrl = m_strUrlRoot
					+ String.format(URL_PATH_MJPEG, width, height);
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(),
						getPassword(), null, WebCamUtils.READ_TIMEOUT, null,
						true/*bGetResponseHeaders*/);
				_is = _s.getInputStream();
				List<Header> responseHeaders = _s.getResponseHeadersMap();
				endMarker = CameraUtils.getEndMarkerFromHeaders(responseHeaders,
						END_MARKER);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		if (_s != null) {
			final int iScaleDown = getScaleState().getScaleDown(bMax);

			try {
				bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false,
						iScaleDown, endMarker, null, 0);
			} catch (Exception e) {
			}

			// The connection is kept only for bMax calls that produced a frame on a thread that is
			// not interrupted. Otherwise it is closed, so the next call reopens it with that
			// call's size.
			if (!bMax || (bmp == null) || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}

		return bmp;
	}

	@Override
	public void lostFocus() {
		// Socket conn
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort(tcpProbeInfo, -1, /* bDefaultToStandardPort */true, false, true);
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
	}
}
