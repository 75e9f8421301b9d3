/*
 * Drives one pan/tilt network camera over HTTP. Frames come from a persistent MJPEG connection
 * held in _s and _is while visible, streaming is enabled and option 32 is clear; otherwise they
 * come from a single-image request. If the first frame of a freshly opened stream fails, streaming
 * is switched off for this instance and the call falls back to a single image. Movement, preset
 * and day/night actions each send one request, and success means only that reply text came back.
 * lostFocus tears the stream down, and later visible streaming calls reopen it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

public class CameraSeteyeAnc818Ge extends CameraInterface.Stub
{
	static final int CAPABILITIES = 15;
	static final String URL_PATH_IMAGE = "/shot.asp"; 
	static final String URL_PATH_MJPEG = "/getimage?video=1&audio=0"; 
	
	/**
	 * Passed to the stream reader as the frame terminator; 0xFF 0xD9 is the JPEG end-of-image
	 * marker, so each read consumes exactly one frame.
	 */
	static final byte[] END_MARKER = { (byte)0xFF, (byte) 0xD9}; 
	
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
    	public CameraProvider(String strCategory, String strModel)
    	{
    		super(strCategory, strModel, CAPABILITIES);
    	}
    }

    public CameraSeteyeAnc818Ge(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
    
	// this can return null
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bitmap = null;
		
		if (bIsVisible && m_bUseMjpeg && !isOptionSet(32))
		{
			// Recorded before connecting so a failure can be told apart: a dead first frame
			// disables streaming, while a dropped established stream is just closed and reopened
			// next call.
			boolean bNewConn = (null == _s);
			
			if (null == _s)
			{
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				
				try
				{
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
				}
				catch (Exception ex)
				{
					Log.d(TAG, "create mjpeg connection failed", ex);
					// _s stays null, so this call returns null and the next call takes the
					// single-image path.
					m_bUseMjpeg = false;
				}
			}

			if (null != _s)
			{
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				
				try
				{
					// Exceptions are swallowed; a null bitmap is handled by the checks below.
					bitmap = WebCamUtils.readBitmapFromInputStream(_is, false, iScaleDown, END_MARKER, null, -1);
				}
				catch (Exception ex)
				{}
				
				// Closing here nulls _s, which is what makes the next visible call reconnect.
				if (null == bitmap || Thread.currentThread().isInterrupted())
				{
					// fail or cancel, close stream
					lostFocus();
				}
				
				if (bNewConn && null == bitmap)
				{
					// first connection and it failed, don't try again
					m_bUseMjpeg = false;
					
					if (!Thread.currentThread().isInterrupted())
					{
						// don't retry if cancelled
						bitmap = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}
			}
		}
		else
		{
			// close stream that may be waiting for more bits
			lostFocus();

			// single image
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		
		return bitmap;
	}
	
	///////////////////////////////////////////////////////////////////
	// MJPEG stream support. 
	///////////////////////////////////////////////////////////////////
	boolean m_bUseMjpeg = true;
	/**
	 * Opened together in getBitmap and closed together in lostFocus; _is is the input stream of
	 * _s.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;

	// closes the mjpeg stream
	@Override
	public void lostFocus()
	{
		// Both fields are nulled after closing so getBitmap's null check sees no live connection.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	@Override
	public boolean gotoHomePosition()
	{
		boolean bRet = false;
		// Only a non-null reply counts as success; the reply body is not inspected.
		String strUrl = m_strUrlRoot + "/pantilt.cgi?Tools.asp&action=ipcam_mv&speed=-4&direction=home&end";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		if (null != strHtml)
			bRet = true;
		return bRet;
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		boolean bRet = false;
		// The preset number is appended unchecked, so any int reaches the camera.
		String strUrl = m_strUrlRoot + "/preset.cgi?Tools.asp&action=ipcam_mv&preset=" + iPreset + "&end" ;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		if (null != strHtml)
			bRet = true;
		return bRet;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean bRet = false;
		String strUrl = null;
		// Horizontal moves use speed -5 and vertical ones -1; a direction without a case leaves
		// strUrl null, sends nothing and returns false.
		switch (pan)
		{
		case Left:
			strUrl = m_strUrlRoot + "/pantilt.cgi?Tools.asp&action=ipcam_mv&speed=-5&direction=left&end";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/pantilt.cgi?Tools.asp&action=ipcam_mv&speed=-5&direction=right&end";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/pantilt.cgi?Tools.asp&action=ipcam_mv&speed=-1&direction=up&end";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/pantilt.cgi?Tools.asp&action=ipcam_mv&speed=-1&direction=down&end";
			break;
		}

		if (null != strUrl)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
			if (null != strHtml)
				bRet = true;
		}
		
		return bRet;
	}
	
	/**
	 * Handed to ExtraButtons.getExtraButtonLabel to map a button index to a label, so the entry
	 * order sets the button order.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.PAN_HORZ, ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP, ExtraButtons.EXTRA_LABEL.DAY_MODE, ExtraButtons.EXTRA_LABEL.NIGHT_MODE
	};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButton)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label)
	{
		boolean bRet = false;
		String strUrl = null;
		String strPost = null;
		
		// Day and night mode differ only in the led value POSTed to apply.cgi-webcam; the other
		// labels are plain GET requests.
		switch (label)
		{
		case PAN_HORZ:
			strUrl = m_strUrlRoot + "/pantilt.cgi?Tools.asp&action=ipcam_mv&direction=pan&end";
			break;
		case PATROL:
			strUrl = m_strUrlRoot + "/pantilt.cgi?Tools.asp&action=ipcam_mv&direction=patrol&end";
			break;
		case STOP:
			strUrl = m_strUrlRoot + "/pantilt.cgi?Tools.asp&action=ipcam_mv&direction=stop&end";
			break;
		case DAY_MODE:
			strUrl = m_strUrlRoot + "/apply.cgi-webcam";
			strPost = "led=0";
			break;
		case NIGHT_MODE:
			strUrl = m_strUrlRoot + "/apply.cgi-webcam";
			strPost = "led=1";
			break;
		}
		
		// A non-null body selects the POST path; otherwise the URL is fetched with GET.
		if (null != strPost)
		{
			String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000, strPost);
			if (null != strHtml)
				bRet = true;
		}
		else
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (null != strHtml)
				bRet = true;
		}
		
		return bRet;
	}

	static public final String CAMERA_SETEYE = "Seteye ANC818GE";
	static public final String CAMERA_TCLINK_ANC818GER = "TCLINK ANC-818GER";
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		// True because visible calls may stream MJPEG while invisible calls always fetch single
		// images.
		return true;
	}
}
