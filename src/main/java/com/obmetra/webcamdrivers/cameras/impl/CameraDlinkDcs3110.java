/*
 * Fetches frames from the camera. While the view is visible it prefers a persistent MJPEG stream;
 * otherwise it takes one JPEG snapshot per call. getBitmap opens the stream lazily and keeps it in
 * _is and _s across calls, reading one frame each time. lostFocus closes both and nulls them, so
 * the next visible call reconnects. If the stream fails to open, or a fresh connection yields no
 * frame, m_bUseMjpeg is cleared. Nothing here sets it back, so later calls all use snapshots.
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

public class CameraDlinkDcs3110 extends CameraInterface.Stub
{
	static final String TAG = CameraDlinkDcs3110.class.getSimpleName();
	
	/**
	 * Filled by String.format with the screen size, so 640 and 480 give resolution=640x480.
	 */
	static final String URL_PATH_IMAGE = "/cgi-bin/viewer/video.jpg?resolution=%1$dx%2$d";
	static final String URL_PATH_MJPEG = "/video2.mjpg";
	
	public static final String CAMERA_3110 = "DLink DCS-3110 Series";
	
	static final int CAPABILITIES = 1;
	
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s; 
	byte[] endMarker;
	/**
	 * Cleared on the first MJPEG failure; while false, getBitmap always takes the snapshot branch.
	 */
	boolean m_bUseMjpeg = true; 
	
	public CameraDlinkDcs3110(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{		
		super(provider, strUrlRoot, strUsername, strPassword);
    }
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;
		
		if (bIsVisible && m_bUseMjpeg)
		{
			boolean bNewConn = false; 
			if (_is==null)
			{
				bNewConn = true;
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try 
				{
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();	        
					
			        List<Header> headers = _s.getResponseHeadersMap();
			        // The end marker used to split frames is derived from the response headers and
			        // END_MARKER.
			        endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				}
				catch (Exception e)
				{
					Log.d(TAG, "create mjpeg connection failed", e);
					m_bUseMjpeg = false;
					// fall through and do jpeg based on success of other actions
				}
			}
			
			if (_is!=null)
			{
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				}
				catch (Exception e) {}
				
				// A failed read or an interrupted thread drops the stream, so the next call
				// reconnects instead of reading from a broken stream.
				if ((output==null) || Thread.currentThread().isInterrupted())
				{
		        	lostFocus();
				}
				
				// Only a brand-new connection that gives no frame disables MJPEG here. The
				// recursive call then sees m_bUseMjpeg false and takes the snapshot branch, so it
				// recurses at most once.
				if (bNewConn && (output==null))
				{
					m_bUseMjpeg = false;
					// fall through and do jpeg based on success of other actions
					if (!Thread.currentThread().isInterrupted())
					{
						output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}
			}
			
		}
		else
		{
			// Closes any open stream so a hidden view does not hold the connection.
			lostFocus();
			
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight);
			
			int iScaleDown = getScaleState().getScaleDown(bIsVisible); 
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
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
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return true;
	}	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "You need to set Stream2 to JPEG mode in the camera's Audio and Video settings, use the default path of video2.mjpg";
		}
	}

}
