/*
 * Pulls an MPEG-4 stream from the camera at the root URL plus "/vdata.v" and turns it into
 * Bitmaps, and drives pan, zoom, iris, focus and presets through numbered "ptzcmd" HTTP requests.
 * getBitmap opens the stream socket lazily and keeps it open across calls, reading header-prefixed
 * packets through getPacket into one shared buffer until a packet of type 0x65 lets the decoder
 * try a frame. socketResponse, _bufSrc and _decoder are instance state shared by getBitmap and
 * lostFocus. lostFocus closes the socket and discards the decoder, so the next getBitmap
 * reconnects from scratch.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.Ptr;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraHeeToo extends CameraInterface.Stub {
	static final String TAG = CameraHeeToo.class.getSimpleName();

	public static final String CAMERA_HEETOO_HT8260 = "HeeToo HT8260"; 

	static final int CAPABILITIES = 269; 


	/**
	 * Null whenever no stream is open; getBitmap connects when it sees null, and lostFocus resets
	 * it to null after closing.
	 */
	WebCamUtils.CreateSocketResponse socketResponse = null;

	ByteBuffer _bufSrc;

	Mpeg4Utils.VideoDecoderWrapper _decoder;

	/**
	 * Registers this driver under the given category and model with the class's fixed CAPABILITIES
	 * value.
	 */
	static public class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraHeeToo(CameraProviderInterface provider, String strUrlRoot, 
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	// Reads one packet: a 16-byte header (00 00 01 A5, length at bytes 5-6, type at byte 8) followed by the payload.
	int getPacket(InputStream is, byte[]bufSrc, int iOffset, 
			Ptr<Integer>pType) throws IOException {
		// Returns the payload length on success, or a negative code: -1 short header, -2 wrong
		// start marker, -9 payload would overrun bufSrc, -3 stream ended mid-payload. Example:
		// header bytes 5 and 6 of 0x34 and 0x02 give 0x0234 = 564 bytes read at bufSrc[iOffset].
		int iRet = -1;

		final byte[]buf = ResourceUtils.getReadBuf();

		int	 iLength = ResourceUtils.readIntoBuffer(is, buf, 0, 16);
		if (iLength < 16) {
			iRet = -1;
		} else  if (buf[0] != 0 || buf[1] != 0 || buf[2] != 1 || buf[3] != (byte)0xA5) {
			iRet = -2;
		} else {

			iRet = (((int)buf[5]) & 0x00ff) | ((((int)buf[6]) & 0x00ff) << 8);


			// The byte is signed, so types 0x80 and above become negative Integers. The type is
			// set even when the payload later fails with -9 or -3.
			pType.set(new Integer(buf[8]));

			// Keeps the read inside the 100 KB buffer. At iOffset 102000, a 500-byte payload needs
			// 102500 > 102400 and returns -9.
			if (iOffset + iRet > bufSrc.length) {
				iRet = -9;
			} else {
				int iRead = ResourceUtils.readIntoBuffer(is, bufSrc, iOffset, iRet);
				if (iRead < iRet) {
					iRet = -3;
				} 		
			}
		}
		return iRet;		
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmap = null;

		try {
			// Each call refills the buffer from offset 0, so packet data never carries over
			// between calls.
			int	 iOffset = 0;

			try {
				if (socketResponse == null) {
					// The buffer and decoder are created once and reused after reconnects.
					// lostFocus only discards the decoder and never nulls either field.
					if (_bufSrc == null) {
						_bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(100 * 1024);
						_decoder = new Mpeg4Utils.VideoDecoderWrapper();
					}
					String strUrl = String.format("%s" + URL_PATH_MPEG4, m_strUrlRoot);
					socketResponse = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, 
							WebCamUtils.READ_TIMEOUT, null, true);

				}
				if (socketResponse != null) {
					InputStream is = socketResponse.getInputStream();
					// Payloads go into the buffer's backing array, while the decoder is handed the
					// ByteBuffer itself, so both see the same bytes.
					byte[]bufSrc = _bufSrc.array();
					Ptr<Integer>pIntType = new Ptr<Integer>();

					

					// The loop ends on a full buffer, thread interruption, any negative getPacket
					// code, or a decoded frame.
					while (iOffset < bufSrc.length && !Thread.currentThread().isInterrupted()) {
						int iLength = getPacket(is, bufSrc, iOffset, pIntType);

						if (iLength < 0)
							break;

						iOffset += iLength;

						// A type 0x65 packet shorter than 1024 bytes triggers a decode attempt
						// over all bytes gathered so far, from 0 to iOffset.
						if (pIntType.get().intValue() == 0x65 && iLength < 1024) {

							if (!Thread.currentThread().isInterrupted()) {
								bitmap = _decoder.decodeVideoFrame(_bufSrc, iOffset, iScreenWidth, iScreenHeight);
								if (bitmap != null) {
									break;
								} else {

									// A failed decode drops everything accumulated and restarts
									// filling at offset 0.
									iOffset = 0;
								}
							}
						}
					}
				}
				// This early return skips lostFocus, which keeps the socket open for the next
				// call.
				if (bitmap != null && bIsVisible) {
						return bitmap;
				} 

			} catch (OutOfMemoryError e) {
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e);
			} catch (Exception e) {
				Log.d(TAG, "failed to get frame", e);
			} 
		} catch (Throwable e) {
			
			// Anything escaping the inner handlers closes the stream before it is rethrown, unless
			// a visible frame was already obtained.
			if (bitmap == null || !bIsVisible) {
				lostFocus();
			}
			throw e;
		}
		// With no frame or an invisible view, the connection is torn down. A decoded bitmap is
		// still returned when not visible.
		if (bitmap == null || !bIsVisible) {
			lostFocus();
		}
		return bitmap;

	}

	@Override
	public void lostFocus() {

		// Nulling the field after closing is what makes the next getBitmap reconnect. The decoder
		// is null until the first getBitmap, hence the check.
		WebCamUtils.close(socketResponse);
		socketResponse = null;
		if (_decoder != null) {
			_decoder.discard();
		}
	}

	static final String URL_PATH_MPEG4 = "/vdata.v";

	
	@Override
	public boolean gotoPreset(int iPreset) {
		// Code 165 carries the preset number as param2. The method returns true whatever the
		// camera answers.
		String strUrl = m_strUrlRoot + "/ptzcmd&param1=165&param2=" + iPreset;
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}

	@Override
	public boolean panKeyDown(PanDirection dir) {
		boolean bDidAction = false;
		String strUrl = null;
		// Each direction has a start code here and the next code up for stop in panKeyUp: Left
		// 146/147, Right 148/149, Up 142/143, Down 144/145. Any other direction sends nothing and
		// returns false.
		switch (dir) {
		case Left:
			strUrl = String.format(
					"%s/ptzcmd&param1=146&param2=8",
					m_strUrlRoot);
			break;
		case Right:
			strUrl = String.format(
					"%s/ptzcmd&param1=148&param2=8",
					m_strUrlRoot);
			break;
		case Up:
			strUrl = String.format(
					"%s/ptzcmd&param1=142&param2=8",
					m_strUrlRoot);
			break;
		case Down:
			strUrl = String.format(
					"%s/ptzcmd&param1=144&param2=8",
					m_strUrlRoot);
			break;
		}
		if (strUrl != null) {
			// The request is bracketed by downCmdStart and downCmdEnd, reporting that an action
			// was sent.
			downCmdStart();
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bDidAction = true;
			downCmdEnd(bDidAction);
		}


		return bDidAction;
	}
	@Override
	public boolean panKeyUp(PanDirection dir) {
		boolean bDidAction = false;
		String strUrl = null;
		switch (dir) {
		case Left:
			strUrl = String.format(
					"%s/ptzcmd&param1=147&param2=8",
					m_strUrlRoot);
			break;
		case Right:
			strUrl = String.format(
					"%s/ptzcmd&param1=149&param2=8",
					m_strUrlRoot);
			break;
		case Up:
			strUrl = String.format(
					"%s/ptzcmd&param1=143&param2=8",
					m_strUrlRoot);
			break;
		case Down:
			strUrl = String.format(
					"%s/ptzcmd&param1=145&param2=8",
					m_strUrlRoot);
			break;
		}
		if (strUrl != null) {
			// Key-up calls upCmdStart(250) before sending the stop code and makes no matching end
			// call.
			upCmdStart(250);
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bDidAction = true;

		}


		return bDidAction;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		boolean bDidAction = false;
		String strUrl = null;
		// Zoom follows the same start/stop pairing as pan: IN 150/151, OUT 152/153.
		switch (zoom) {
		case IN:
			strUrl = String.format(
					"%s/ptzcmd&param1=150&param2=8",
					m_strUrlRoot);
			break;
		case OUT:
			strUrl = String.format(
					"%s/ptzcmd&param1=152&param2=8",
					m_strUrlRoot);
			break;
		}
		if (strUrl != null) {

			downCmdStart();
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bDidAction = true;
			downCmdEnd(bDidAction);		
		}


		return bDidAction;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		boolean bDidAction = false;
		String strUrl = null;
		switch (zoom) {
		case IN:
			strUrl = String.format(
					"%s/ptzcmd&param1=151&param2=8",
					m_strUrlRoot);
			break;
		case OUT:
			strUrl = String.format(
					"%s/ptzcmd&param1=153&param2=8",
					m_strUrlRoot);
			break;
		}
		if (strUrl != null) {

			upCmdStart(250);
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bDidAction = true;

		}


		return bDidAction;
	}



	/**
	 * Array order fixes the extra-button index passed to getExtraButtonLabel: index 0 is IRIS_DECR
	 * and index 5 is STOP.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.IRIS_DECR,
		ExtraButtons.EXTRA_LABEL.IRIS_INCR,
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.AUTO_SCAN,
		ExtraButtons.EXTRA_LABEL.STOP, 
	};

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean bDidAction = false;
		String strUrl = null;
		// Focus and iris use start/stop pairs: FOCUS_DECR 160/161, FOCUS_INCR 158/159, IRIS_DECR
		// 156/157, IRIS_INCR 154/155. AUTO_SCAN (162) and STOP (163) are sent only on key-down.
		switch (extra) {
		case FOCUS_DECR:
			strUrl = String.format(
					"%s/ptzcmd&param1=160&param2=8",
					m_strUrlRoot);
			break;
		case FOCUS_INCR:
			strUrl = String.format(
					"%s/ptzcmd&param1=158&param2=8",
					m_strUrlRoot);
			break;
		case IRIS_DECR:
			strUrl = String.format(
					"%s/ptzcmd&param1=156&param2=8",
					m_strUrlRoot);
			break;
		case IRIS_INCR:
			strUrl = String.format(
					"%s/ptzcmd&param1=154&param2=8",
					m_strUrlRoot);
			break;
		case AUTO_SCAN:
			strUrl = String.format(
					"%s/ptzcmd&param1=162&param2=8",
					m_strUrlRoot);
			break;
		case STOP:
			strUrl = String.format(
					"%s/ptzcmd&param1=163&param2=8",
					m_strUrlRoot);
			break;
		}
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bDidAction = true;

		}


		return bDidAction;
	}


	@Override
	public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra) {
		boolean bDidAction = false;
		String strUrl = null;
		// With no codes for AUTO_SCAN or STOP, releasing those buttons sends nothing and returns
		// false.
		switch (extra) {
		case FOCUS_DECR:
			strUrl = String.format(
					"%s/ptzcmd&param1=161&param2=8",
					m_strUrlRoot);
			break;
		case FOCUS_INCR:
			strUrl = String.format(
					"%s/ptzcmd&param1=159&param2=8",
					m_strUrlRoot);
			break;
		case IRIS_DECR:
			strUrl = String.format(
					"%s/ptzcmd&param1=157&param2=8",
					m_strUrlRoot);
			break;
		case IRIS_INCR:
			strUrl = String.format(
					"%s/ptzcmd&param1=155&param2=8",
					m_strUrlRoot);
			break;
		}
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bDidAction = true;

		}


		return bDidAction;		
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo info) {
		
		// The result comes entirely from canConnectPort, as this driver adds no probe of its own.
		boolean bIsValid = canConnectPort(info, -1, 
				true, false,
				true);
	return bIsValid;
	}
}
