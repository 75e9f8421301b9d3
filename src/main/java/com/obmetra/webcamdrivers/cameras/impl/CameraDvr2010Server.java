/*
 * Reads frames from a video server's MJPEG stream, one frame per getBitmap call. The connection is
 * opened lazily into _is and _s and reused while the view is visible. lostFocus closes both and
 * nulls them, so the next call reconnects. There is no snapshot path: if the connection cannot be
 * made, the call returns null.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraDvr2010Server extends CameraInterface.Stub
{
	static final String URL_PATH_MJPEG = "/axis-cgi/mjpg/video.cgi?camera=%1$s";

	public static final String CAMERA_DVR2010 = "DVR2010 Video Server";
	
	static final int CAPABILITIES = 17;

	InputStream _is;
	WebCamUtils.CreateSocketResponse _s; 
	byte[] endMarker;
	
	public CameraDvr2010Server(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{		
		super(provider, strUrlRoot, strUsername, strPassword);
    }
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;
		
		if (_is==null)
		{
			// Only the camera instance fills the %1$s slot; String.format ignores the extra width
			// and height arguments.
			String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance(), iScreenWidth, iScreenHeight);
			try 
			{
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();
				
		        List<Header> headers = _s.getResponseHeadersMap();
		        endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
			}
			catch (Exception e)
			{
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		
		if (_is!=null)
		{
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			try {
				output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
			}
			catch (Exception e)
			{}
			
			// When the view is hidden, the stream is closed after one frame, so each hidden call
			// opens a new connection. A failed read or an interrupt closes it too.
			if (!bIsVisible || (output==null) || Thread.currentThread().isInterrupted())
			{
	        	lostFocus();
			}
		}
		
		return output;
	}

	@Override
	public void lostFocus()
	{
		CloseUtils.close(_is);
		_is = null;

		WebCamUtils.close(_s);
		_s = null;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}	
}
