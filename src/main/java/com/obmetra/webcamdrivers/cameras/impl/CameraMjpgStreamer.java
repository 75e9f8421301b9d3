/*
 * Shows a camera served over HTTP. While visible, getBitmap keeps one MJPEG stream open and
 * decodes the next frame on each call; while hidden, it closes that stream and fetches single
 * snapshots instead. The stream and its end marker are set up together on the first visible call
 * and cleared together by lostFocus, so a failed frame forces a reconnect on the next call. Pan,
 * tilt, home and light control are plain command requests to the same URL root, each with a 15
 * second timeout.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraMjpgStreamer extends CameraInterface.Stub
{
	public static final String CAMERA_MJPG_STREAMER = "MJPG-Streamer SourceForge Project";
	final static int CAPABILITIES = 523;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	public CameraMjpgStreamer(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	static final String URL_PATH_IMAGE = "/?action=snapshot";
	static final String URL_PATH_MJPEG = "/?action=stream";
	
	InputStream _is;
	/**
	 * End marker taken from the stream response headers, with CameraInterface.END_MARKER_BINARY
	 * passed to that lookup.
	 */
	byte[] endMarker;
	WebCamUtils.CreateSocketResponse _s;
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;
		if(!bIsVisible)
		{
			lostFocus();
			String strUrl = m_strUrlRoot+URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		else
		{
			if(_is == null)
			{
				String strUrl = m_strUrlRoot+URL_PATH_MJPEG;
				try
				{
					// A failure here is only logged and leaves _is null, so this call returns null
					// and the next visible call tries again.
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers,CameraInterface.END_MARKER_BINARY);
				}
				catch(Exception ex)
				{
					Log.d(TAG, "create mjpeg connection failed", ex);
				}
			}
	
			if(_is != null)
			{
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try
				{
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is,false,iScaleDown,endMarker,null,0);
				}
				catch(Exception innerEx)
				{
				}
				// Dropping the stream after a failed frame or an interrupt makes the next visible
				// call open a new one.
				if(output == null || Thread.currentThread().isInterrupted())
				{
					lostFocus();
				}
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

	@Override
	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot+"/?action=command&command=reset_pan_tilt";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}
	
	/**
	 * Left maps to pan_plus and Right to pan_minus. True means a request was sent, not that the
	 * server accepted it; any other direction sends nothing and returns false.
	 */
	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean output = false;
		String strUrl = null;
		switch(pan)
		{
			case Left:
				strUrl = m_strUrlRoot+"/?action=command&command=pan_plus";
				break;
			case Right:
				strUrl = m_strUrlRoot+"/?action=command&command=pan_minus";
				break;
			case Up:
				strUrl = m_strUrlRoot+"/?action=command&command=tilt_minus";
				break;
			case Down:
				strUrl = m_strUrlRoot+"/?action=command&command=tilt_plus";
				break;
		}
		if(strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
		}
		return output;
	}

	/**
	 * iRelay is not used, so any relay number switches the led; success only means the server gave
	 * a text reply.
	 */
	@Override
	public boolean setRelay(int iRelay, boolean bOn)
	{
		String strUrl = m_strUrlRoot+"/?action=command&command="+(bOn?"led_on":"led_off");
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml != null;
	}

	/**
	 * True because hidden views load snapshots while visible ones read the stream.
	 */
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return true;
	}
	
}
