/*
 * Pulls H.264 video from the camera's stream CGI as a multipart HTTP response and decodes frames
 * into a Bitmap, one per successful getBitmap call. The connection, its input stream, the boundary
 * marker, the buffer and the decoder live in fields across calls, so each call keeps reading the
 * same stream. lostFocus tears the connection down, and the next getBitmap reconnects. Any call
 * that yields no frame also ends in lostFocus.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.http.Header;

public class CameraJvcVnT216vpru extends CameraInterface.Stub {
	public static final String CAMERA_JVC_VN_T216VPRU = "JVC-VN-T216VPRU";
	
	static final int CAPABILITIES = 1;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		String _strCategory;
		String _strModel;
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	static final String URL_PATH_VIDEO = "/cgi-bin/getstream.cgi?VideoType=1";
	InputStream _is;
	byte[] endMarker;
	
	Mpeg4Utils.VideoDecoderWrapper _decoder;
	
	public CameraJvcVnT216vpru(CameraProviderInterface iCameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(iCameraProvider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(2, 4);
	}
	
	WebCamUtils.CreateSocketResponse _s;
	ByteBuffer _bufSrc;
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp = null;
		// Taken before connecting so that the frame filter below applies to every part read during
		// the call that opened the stream.
		boolean bNewConn = _is == null;
		if (_is == null) {
			if (_bufSrc == null) {
				// 307200 bytes, allocated once and reused across reconnects; the code below reads
				// its backing array directly.
				_bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(307200);
			}
			String strUrl = m_strUrlRoot + URL_PATH_VIDEO;
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();
				List<Header> headers = _s.getResponseHeadersMap();
				// Boundary bytes that split the multipart body into parts, derived from the
				// response headers.
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
			}
			catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		if (_is == null) {
			return bmp;
		}
		getScaleState().getScaleDown(bIsVisible);
		
		try {
			Ptr<String> pBlockHeaders = ThreadLocalVariables.getPtrString();
			byte[] bufSrcuint8 = _bufSrc.array();
			int iCount = 0;
			// Reads at most 15 parts per call and stops at the first decoded frame, at an empty
			// read or when the thread is interrupted; parts that are not H.264 are skipped.
			while (bmp == null && iCount++ < 15 && !Thread.currentThread().isInterrupted()) {
				WebCamUtils.readResponseHeaders(_is);
				int iRead = MjpegUtils.getNextBoundaryBlock(_is, endMarker, bufSrcuint8, 2097152, pBlockHeaders);
				if (iRead <= 0) {
					break;
				}
				String strMimeType = StringUtils.getValueBetween(pBlockHeaders.get(), "Content-Type: ", "\n");
				if (strMimeType.startsWith("video/h264")) {
					// The H.264 payload of each part starts 36 bytes into the buffer, so byte0 is
					// the fifth payload byte.
					int iOffset = 36;
					byte byte0 = bufSrcuint8[iOffset + 4];
					// on a new connection, wait for a frame starting with an SPS NAL unit (0x67)
					if (!bNewConn || byte0 == 0x67) {
						if (_decoder == null) {
							// Created once and kept, so decoder state carries over between frames
							// of the same stream.
							_decoder = new Mpeg4Utils.VideoDecoderWrapper(0, 0);
						}
						// Length excludes the 36-byte prefix: a 5000-byte part decodes 4964 bytes
						// starting at offset 36.
						bmp = _decoder.decodeVideoFrame(_bufSrc, iOffset, iRead - iOffset, iScreenWidth, iScreenHeight);
					}
				}
			}
		}
		catch (Exception e) {

		}
		
		// Dropping the connection here makes the next call start a fresh stream and wait again for
		// a frame that passes the new-connection check.
		if (bmp == null || Thread.currentThread().isInterrupted()) {
			lostFocus();
		}
		return bmp;
	}
	@Override
	public void lostFocus() {
		// Clearing these fields is what tells getBitmap to reconnect.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
		if (_decoder != null) {
			_decoder.discard();
		}
	}
}
