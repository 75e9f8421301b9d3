/*
 * Drives one network camera over HTTP. Pan, zoom, focus and iris buttons each send a fixed setptz
 * query to /vb.htm on key down and a shared stop query on key up, and a command counts as done
 * only when the reply body is exactly "OK". Video comes from getBitmap, which opens a streaming
 * connection once and keeps its stream, buffer and decoder in fields across calls. Each call reads
 * one boundary-delimited block and decodes blocks typed image/avc into a Bitmap. lostFocus closes
 * that connection so the next getBitmap call reconnects; it runs after a failed or interrupted
 * frame and on a 500 reply.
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
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.http.Header;

public class CameraWisonA5P201 extends CameraInterface.Stub {
	public static final String CAMERA_WISON_A5P201 = "WS-A5P201";
	static final int CAPABILITIES = 281;
			
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		public boolean isDvr() {
			return false;
		}
	}
	

	public  CameraWisonA5P201(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(camProvider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		// Indexes are resolved against g_extraLabels, so reordering that array changes which
		// control each index triggers.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean bSuccess = false;
		String strUrl = null;
		
		// A direction with no case leaves strUrl null: nothing is sent, the down-command calls are
		// skipped, and false is returned.
		switch (pan) {
		case Up: 
			strUrl = m_strUrlRoot + "/vb.htm?setptz=FF010008002029";
			break;
			
		case Down: 
			strUrl = m_strUrlRoot + "/vb.htm?setptz=FF010010002031";
			break;

		case Left: 
			strUrl = m_strUrlRoot + "/vb.htm?setptz=FF010004200025";
			break;
			
		case Right: 
			strUrl = m_strUrlRoot + "/vb.htm?setptz=FF010002200023";
			break;
		}
		
		if (strUrl != null) {
			// downCmdStart and downCmdEnd bracket the request, and downCmdEnd receives its
			// outcome; zoom uses the same pairing, but the focus and iris buttons send without it.
			downCmdStart();
			final int TIMEOUT = 15000;
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), getPassword(), TIMEOUT);
			bSuccess = "OK".equals(strHtml);
			downCmdEnd(bSuccess);
		}
		
		return bSuccess;
	}
	
	@Override
	public boolean panKeyUp(PanDirection pan) {
		// Releasing any direction sends the same stop query, so the pan argument is never
		// consulted.
		upCmdStart(100);
		boolean bSuccess = false;

		String strUrl = m_strUrlRoot + "/vb.htm?setptz=FF010000000001";
		final int TIMEOUT = 15000;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), getPassword(), TIMEOUT);
		bSuccess = "OK".equals(strHtml);

		return bSuccess;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		boolean bSuccess = false;
		
		String strUrl = null;

		switch (zoom) {
		case IN:
			strUrl = m_strUrlRoot + "/vb.htm?setptz=ff010020000021";
			break;
			
		case OUT: 			
			strUrl = m_strUrlRoot + "/vb.htm?setptz=ff010040000041";
			break;
		}
		
		if (strUrl != null) {
			downCmdStart();
			final int TIMEOUT = 15000;
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), getPassword(), TIMEOUT);
			bSuccess = "OK".equals(strHtml);
			downCmdEnd(bSuccess);
		}
		
		return bSuccess;
	}
	
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		upCmdStart(100);
		boolean bSuccess = false;

		// Same stop query as panKeyUp; which zoom key was released makes no difference.
		String strUrl = m_strUrlRoot + "/vb.htm?setptz=FF010000000001";
		final int TIMEOUT = 15000;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), getPassword(), TIMEOUT);
		bSuccess = "OK".equals(strHtml);

		return bSuccess;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		boolean bSuccess = false;
		String strUrl = null;

		switch (extraLabel) {

		case FOCUS_INCR:				
			strUrl = m_strUrlRoot + "/vb.htm?setptz=ff010080000081";
			break;

		case FOCUS_DECR:				
			strUrl = m_strUrlRoot + "/vb.htm?setptz=ff010100000002";
			break;

		case IRIS_INCR:				
			strUrl = m_strUrlRoot + "/vb.htm?setptz=ff010200000003";
			break;

		case IRIS_DECR:				
			strUrl = m_strUrlRoot + "/vb.htm?setptz=ff010400000005";
			break;
		}

		if (strUrl != null) {
			final int TIMEOUT = 15000;
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), getPassword(), TIMEOUT);
			bSuccess = "OK".equals(strHtml);
		}

		return bSuccess;
	}

	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extraLabel) {
		boolean bSuccess = false;
		String strUrl = null;

		// Labels other than the four focus and iris ones leave strUrl null and return false
		// without a request.
		switch (extraLabel) {

		case FOCUS_INCR:				
		case FOCUS_DECR:				
		case IRIS_INCR:				
		case IRIS_DECR:				
			strUrl = m_strUrlRoot + "/vb.htm?setptz=FF010000000001";
			break;
		}

		if (strUrl != null) {
			final int TIMEOUT = 15000;
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, this.getUsername(), getPassword(), TIMEOUT);
			bSuccess = "OK".equals(strHtml);
		}

		return bSuccess;
	}


	
	
	static final String URL_PATH_VIDEO = "/ipcam/avc.cgi?audiostream=0";
	final static String URL_PATH_VIDEO_LOW = "/ipcam/avccif.cgi?audiostream=0";


		/**
		 * Created on the first image/avc block and kept afterwards; lostFocus calls discard on it
		 * but leaves the reference set.
		 */
		Mpeg4Utils.VideoDecoderWrapper _decoder;
		@Override
		public Bitmap getBitmap(int decodedWidth, int decodedHeight, boolean fHighQuality) {
			Bitmap bmp = null;
			
			/////////////////////////////////////////////////////
			// TODO: this can probably be moved to the Stub class
			
			if (_is == null) {
				if (_bufSrc == null) {
					// Allocated once and reused for every frame, including across reconnects; its
					// backing array is what the block reader fills.
					_bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(320 * 1024);
				}
				
				// Converts the one-based m_strCamInstance to a stream index: "1" gives 0
				// (URL_PATH_VIDEO) and "2" gives 1. Any result below 0 falls back to 1, and
				// low-quality requests also get 1.
				int iCamInstance = StringUtils.toint(m_strCamInstance, -1) - 1;
				if (iCamInstance < 0 || !fHighQuality) {
					iCamInstance = 1;
				}
				// Once _bUseMjpeg is false, index 0 is never chosen again, so every later
				// connection uses URL_PATH_VIDEO_LOW.
				if (iCamInstance == 0 && !_bUseMjpeg) {
					iCamInstance = 1;
				}

				String strUrl = m_strUrlRoot + (iCamInstance == 0 ? URL_PATH_VIDEO : URL_PATH_VIDEO_LOW);
				
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, 
							getUsername(), getPassword(), 
							null, 
							WebCamUtils.READ_TIMEOUT, null, true);
					
					_is = _s.getInputStream();

					
					List<Header> listHeaders = _s.getResponseHeadersMap();

					
					_endMarker = CameraUtils.getEndMarkerFromHeaders(listHeaders, END_MARKER_BINARY);
					
					int iStatus = _s.getStatusCode();
					// A 500 on index 0 closes the connection, clears _bUseMjpeg and retries. The
					// retry cannot choose index 0 again, so the recursion goes only one level
					// deep.
					if (iStatus == 500 && iCamInstance == 0) {
						lostFocus();
						_bUseMjpeg = false;
						return getBitmap(decodedWidth, decodedHeight, fHighQuality);
					}
				} catch (Exception ex) {
					// Errors are only logged; if _is was never opened, this call returns null and
					// the next call tries to connect again.
					Log.d(TAG, "create mjpeg connection failed", ex);
				}
			}
			// end
			////////////////////////////////////////////////////
			
			if (_is != null) {
				try {
					Ptr<String> pHeader = ThreadLocalVariables.getPtrString();
					
					// Fills _bufSrc's array with the next block, returns its length and stores
					// that block's header text in pHeader; only a positive length counts as a
					// frame.
					int iLength = MjpegUtils.getNextBoundaryBlock(_is, _endMarker, _bufSrc.array(), 2097152, pHeader);
					if (iLength > 0) {
						String strContentType = StringUtils.getValueBetween(pHeader.get(), "Content-Type: ", "\n");	
						// Blocks of any other content type yield no Bitmap, which then drops the
						// connection below.
						if (strContentType.startsWith("image/avc")) {
							if (_decoder == null) {
								_decoder = new Mpeg4Utils.VideoDecoderWrapper(0, 0);
							}
							 bmp = _decoder.decodeVideoFrame(_bufSrc, iLength, decodedWidth, decodedHeight);
						}
					}
				} 
				catch (Exception ignore) {
				}
				
				// A null frame or an interrupted thread drops the connection, so the next call
				// starts on a fresh stream.
				if (bmp == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
			
			return bmp;
		}
		
		ByteBuffer _bufSrc;
		InputStream _is;
		
		WebCamUtils.CreateSocketResponse _s;
		/**
		 * Starts true and is cleared only by the 500 fallback, so it is a one-way switch for this
		 * instance.
		 */
		boolean _bUseMjpeg = true;
		@Override
		public void lostFocus() {
			// Nulling the stream and socket after closing them is what makes getBitmap reconnect
			// on its next call.
			CloseUtils.close(_is);
			_is = null;
			WebCamUtils.close(_s);
			_s = null;
			if (_decoder != null) {
				_decoder.discard();
			}
		}
		
		
		
		
		
		
		/**
		 * Set on each connect from the response headers together with END_MARKER_BINARY, then used
		 * to split the stream into blocks.
		 */
		byte[] _endMarker;   
		final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
				ExtraButtons.EXTRA_LABEL.FOCUS_DECR, 
				ExtraButtons.EXTRA_LABEL.FOCUS_INCR, 
				ExtraButtons.EXTRA_LABEL.IRIS_DECR, 
				ExtraButtons.EXTRA_LABEL.IRIS_INCR, 
				};
}
