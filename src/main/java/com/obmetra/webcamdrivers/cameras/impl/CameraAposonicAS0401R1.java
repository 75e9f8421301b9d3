/*
 * Streams MPEG-4 frames from the DVR over one persistent HTTP connection and returns one decoded
 * Bitmap per getBitmap call. The connection, a 102400-byte buffer and a decoder are created lazily
 * on the first call and then reused. Each call reads a 28-byte header that must start with "HUNT",
 * takes the frame length from it, reads that many bytes into the buffer and passes them to the
 * decoder. When a call produces no bitmap or the view is hidden, lostFocus closes the socket and
 * discards decoder state, so the next call reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraAposonicAS0401R1 extends CameraInterface.Stub {
	public final static String CAMERA_ASTAK_CM818DVR4V = "Astak CM-818DVR4V";
	public final static String CAMERA_APOSONIC_AS0401R1 = "Aposonic A-S0401R1";

	final static String URL_PATH_IMAGE = "/GetStream.cgi?Video=%1$d";

	final static String TAG = CameraAposonicAS0401R1.class.getSimpleName();

	final static int CAPABILITIES = 17;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(final String strCategory, final String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraAposonicAS0401R1(final CameraProviderInterface creator, final String strUrlRoot, final String strUsername, final String strPassword) {
		super(creator, strUrlRoot, strUsername, strPassword);
	}
	
	WebCamUtils.CreateSocketResponse _s = null;
	ByteBuffer _bufSrc;
	Mpeg4Utils.VideoDecoderWrapper _decoder;
	int _iCamInstance;

	@Override
	public void setCamInstance(final String camInstance) {
		super.setCamInstance(camInstance);
		// The Ch.# text is 1-based while the stream index is 0-based: "3" becomes 2, and the
		// fallback value 1 becomes 0.
		_iCamInstance = StringUtils.toint(camInstance, 1) - 1;
	}
	
    @Override
	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight, final boolean bIsVisible) {
		Bitmap bitmap = null;
    	try {
   			// Create connection, do authentication
   			if (_s == null) {
   				// The buffer and decoder are allocated only once; lostFocus drops the socket and
   				// calls discard on the decoder but keeps both objects.
   				if (_bufSrc == null) {
   					// This capacity caps the frame size, and a header announcing a larger frame
   					// makes the call return null.
   					_bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(102400);
   					_decoder = new Mpeg4Utils.VideoDecoderWrapper();
   				}

   				final String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, _iCamInstance);
        		_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
        		_s.getInputStream();
   			}
   			
    		if (_s != null) {
    			final InputStream is = _s.getInputStream();
    			final byte[] readBuf = ResourceUtils.getReadBuf();

    			// each frame starts with a 28 byte "HUNT" header
    			int nread = ResourceUtils.readIntoBuffer(is, readBuf, 0, 28);
    			// A short or malformed header returns null, and because bitmap is null, finally
    			// then drops the connection so the next call starts at a fresh frame boundary.
    			if (nread < 28) {
    				return null;
    			}
    			if (readBuf[0] != 'H' || readBuf[1] != 'U' || readBuf[2] != 'N' || readBuf[3] != 'T') {
    				return null;
    			}

    			// little-endian frame length at header offset 18
    			final int iLength = (readBuf[18] & 0xff) | ((readBuf[19] & 0xff) << 8) | ((readBuf[20] & 0xff) << 16) | ((readBuf[21] & 0xff) << 24);
    			// For example, header bytes 18..21 of 00 10 00 00 give 4096, which fits.
    			if (iLength > _bufSrc.capacity()) {
    				return null;
    			}

    			// The decoder receives the byte count actually read, which can be less than
    			// iLength if the stream ends early.
    			final int iRead = ResourceUtils.readIntoBuffer(is, _bufSrc.array(), 0, iLength);
    			if (iRead > 0) {
	            	bitmap = _decoder.decodeVideoFrame(_bufSrc, iRead, iScreenWidth, iScreenHeight);
    			}
    		}
    	} catch (OutOfMemoryError e) {
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
    	} catch (Exception e) {
                Log.d(TAG, "failed to get frame", e);
    	} finally {
    		// A hidden view or a failed frame closes the stream, so no connection stays open in
    		// the background and a broken stream is not read again.
    		if (!bIsVisible || bitmap == null) {
    			lostFocus();
    		}
    	}
		return bitmap;	
    }

	@Override
	public void lostFocus() {
		WebCamUtils.close(_s);
		_s = null;

		// The null check covers lostFocus being called before the first getBitmap has created the
		// decoder.
		if (_decoder != null) {
		_decoder.discard();
		}
	}

	@Override
	public boolean canConnect(final NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort(tcpProbeInfo, -1, true, false, true);		
	}
	
}
