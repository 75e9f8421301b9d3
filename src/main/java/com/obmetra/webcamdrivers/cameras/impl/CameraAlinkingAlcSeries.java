/*
 * Drives one family of network cameras over HTTP: getBitmap returns frames, and the other methods
 * send CGI requests for pan, zoom, focus, presets, relay, patrol and image tuning. Each command is
 * one authenticated request with a 15000 timeout, and it counts as success when any text comes
 * back. Frames come first from the ffmpeg source that createAudio can open, then from a long-lived
 * MJPEG stream, then from single JPEG fetches. The MJPEG socket and stream are kept between
 * getBitmap calls, and lostFocus releases them. Brightness, contrast and saturation are read once
 * from the camera and then adjusted locally in steps of 10.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

/**
 * One instance per configured camera. The stream fields and tuning values belong to that instance
 * and are not shared.
 */
public class CameraAlinkingAlcSeries extends CameraInterface.Stub
{
	/**
	 * Model names a provider can carry; setRelay compares getCameraMakeModel against
	 * CAMERA_ASANTE_VOYAGER to choose its request.
	 */
	public static final String CAMERA_ALC_SERIES = "Alinking ALC Series";
	public static final String CAMERA_3SVISION_SERIES = "Alinking 3SVision Series";
	public static final String CAMERA_VISIONXIP_9852W = "VISIONxIP 9852w";
	public static final String CAMERA_ASANTE_VOYAGER = "Asante Voyager I/II";
	public static final String CAMERA_TELCA_TC9751 = "TELCA TC-9751";
	public static final String CAMERA_TELCA_TC9852 = "TELCA TC-9852";
	
	/**
	 * Builds providers for this class, each with the same CAPABILITIES value and its own category
	 * and model strings.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	static final int CAPABILITIES = 4879;
	
	static final String URL_PATH_IMAGE = "/image.cgi";
	static final String URL_PATH_MJPEG = "/image.cgi?type=motion";
	
	/**
	 * Buttons shown in the main extra-button row, looked up by index in getExtraButtonLabel;
	 * PATROL_OPTIONS opens g_extraLabelsPatrol.
	 */
	static final ExtraButtons.EXTRA_LABEL [] g_extraLabels =
	{
		ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
		ExtraButtons.EXTRA_LABEL.CONTRAST_DECR,
		ExtraButtons.EXTRA_LABEL.CONTRAST_INCR,
		ExtraButtons.EXTRA_LABEL.SATURATION_DECR,
		ExtraButtons.EXTRA_LABEL.SATURATION_INCR,
	};
	
	static final ExtraButtons.EXTRA_LABEL [] g_extraLabelsPatrol =
	{
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
	};
	
	/**
	 * -1 means the sensor values have not been loaded yet; updateCustomState replaces them with
	 * numbers read from the camera.
	 */
	int m_iContrast, m_iBrightness, m_iSaturation;
	
	/**
	 * Starts true and is set false once an MJPEG connection cannot be opened or yields no first
	 * frame; nothing here sets it back, so later frames come from single images.
	 */
	boolean m_bUseMjpeg;
		
	public CameraAlinkingAlcSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		m_iContrast = -1;
		m_iBrightness = -1;
		m_iSaturation = -1;
		getScaleState().setInitialScaleDown(2, 2);
		m_bUseMjpeg = true;
	}
	
	
	/**
	 * Boundary used to split MJPEG frames when the response headers do not give one; it is passed
	 * to CameraUtils.getEndMarkerFromHeaders together with the headers.
	 */
	static final byte [] END_MARKER = "--mj".getBytes();
	byte [] endMarker;
	
	/**
	 * Open MJPEG connection reused across getBitmap calls; both fields are null when no stream is
	 * open.
	 */
	WebCamUtils.CreateSocketResponse socketResponse;
	InputStream inputStream;
	@Override
	public Bitmap getBitmap(int iScreenWidth,int  iScreenHeight, boolean bIsVisible)
	{
		// A frame from the ffmpeg source, when there is one, takes priority, and no HTTP request
		// is made.
		Bitmap output = getLastFrameFromAudioFfmpeg();
		
		if (output == null)
		{
			if (bIsVisible && m_bUseMjpeg)
			{
				boolean bNewConn = false;
				
				// A null stream means there is no open connection, so one is opened now and
				// bNewConn marks it as fresh.
				if (inputStream == null)
				{
					bNewConn = true;
					String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getUsername(), getPassword());
					try
					{
						socketResponse = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
						inputStream = socketResponse.getInputStream();
						List<Header> headers = socketResponse.getResponseHeadersMap();
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
					}
					catch (Exception e)
					{
						Log.d(TAG, "create mjpeg connection failed", e);
						m_bUseMjpeg = false;
					}
				}
				
				// Still null here if opening the connection failed, and then no frame is read on
				// this call.
				if (inputStream != null)
				{
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					try
					{
						output = WebCamUtils.readBitmapFromInputStreamMjpeg(inputStream, false, iScaleDown, endMarker, null, 0);
					}
					catch (Exception e)	{}
					
					// A failed read or an interrupted thread closes the stream, so the next call
					// reconnects instead of reading a broken stream.
					if (output == null || Thread.currentThread().isInterrupted())
					{
						lostFocus();
					}
					
					//===================================================================================================================
					// if a new connection fails immediately, stop using mjpeg and fall back to single images
					// ==================================================================================================================
					if (bNewConn && output == null)
					{
						// m_bUseMjpeg is now false, so the recursive call takes the single-image
						// branch and recurses no further.
						m_bUseMjpeg = false;
						if (!Thread.currentThread().isInterrupted())
							output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
				}
			}
			else 
			{
				// Closes any MJPEG stream left open while the view is hidden or MJPEG is disabled,
				// so the socket is not held during single-image polling.
				lostFocus();
				
				String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsername(), getPassword());
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			}
		}
		
		return output;
	}

	/**
	 * Safe to call when nothing is open; the fields are nulled so getBitmap knows to reconnect.
	 */
	@Override public void lostFocus()
	{
		CloseUtils.close(inputStream);
		inputStream = null;
		WebCamUtils.close(socketResponse);
		socketResponse = null;
	}
	
	
	@Override public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot + "/ptz.cgi?gotoserverpresetname=Home";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}
	
	@Override public boolean gotoPreset(int iPreset)
	{
		// The caller's preset numbers start at 1 and the camera's at 0, so preset 1 sends
		// gotoserverpresetno=0.
		String strUrl = m_strUrlRoot + "/ptz.cgi?gotoserverpresetno=" + (iPreset-1);
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}
	
	@Override public boolean panKeyDown(PanDirection pan)
	{
		boolean bResult = false;
		String strUrl = null;
		// Any other direction leaves strUrl null, so no request is sent and false is returned.
		switch (pan)
		{
		case Left:
			{
				strUrl = m_strUrlRoot + "/ptz.cgi?move=left";
				break;
			}
		case Right:
			{
				strUrl = m_strUrlRoot + "/ptz.cgi?move=right";
				break;
			}
		case Up:
			{
				strUrl = m_strUrlRoot + "/ptz.cgi?move=up";
				break;
			}
		case Down:
			{
				strUrl = m_strUrlRoot + "/ptz.cgi?move=down";
				break;
			}
		}
		
		if (strUrl != null)
		{
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bResult = text != null;
		}
		
		return bResult;
	}
	
	@Override public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean bResult = false;
		String strUrl = null;
		switch (dir)
		{
		case IN:
			{
				// Relative zoom: each key press sends one step of 10 in or out.
				strUrl = m_strUrlRoot + "/ptz.cgi?rzoom=10";
				break;
			}
		case OUT:
			{
				strUrl = m_strUrlRoot + "/ptz.cgi?rzoom=-10";
				break;
			}
		}
		
		if (strUrl != null)
		{
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bResult = text != null;
		}
		
		return bResult;
	}

	
	@Override public boolean setRelay(int iRelay, boolean bSet)
	{
		String strUrl;
		// The Voyager model is driven through an event definition whose Enabled flag follows bSet;
		// other models toggle aux channel 1 directly.
		if (CAMERA_ASANTE_VOYAGER.equals(getProvider().getCameraMakeModel()))
		{
			strUrl = m_strUrlRoot + "/param.cgi?action=update&group=Event.E0&" +
								   "Event.E0.Name=Trigger&" + 
								   "Event.E0.Type=T&" + 
								   "Event.E0.Enabled=" + (bSet ? "yes":"no") + "&" +
								   "Event.E0.SWInput=IO5:H&" + 
								   "Event.E0.Actions.A0.Type=N&" + 
								   "Event.E0.Actions.A0.Protocol=HW&" + 
								   "Event.E0.Actions.A0.Output=1&" + 
								   "Event.E0.Actions.A0.Duration=48000&";
		}
		else
		{
			strUrl = m_strUrlRoot + "/ptz.cgi?aux=" + (bSet ? "on":"off") + "&auxchannel=1";
		}
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}

	
	@Override public AudioStub createAudio()
	{
		// mpeg4 is the default path; the h264 path is used only when the RTSP property listing can
		// be fetched and contains "h264".
		String strPath = "/cam1/mpeg4";
		String strUrl = m_strUrlRoot + "/param.cgi?action=list&group=Properties.RTSP";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if (strHtml != null && strHtml.contains("h264"))
			strPath = "/cam1/h264-1";

		strUrl = m_strUrlRoot + strPath;
		AudioRtspFfmpeg output = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
		// Asks the RTSP client to deliver video as well as audio.
		output.setRetrieveVideo(true);
		return output;
	}

	@Override public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	/**
	 * Only the PATROL_OPTIONS label has a submenu; any other label returns null.
	 */
	@Override public ExtraButtons.EXTRA_LABEL [] getExtraButtonList(String strLabel)
	{
		ExtraButtons.EXTRA_LABEL [] output = null;
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
			output = g_extraLabelsPatrol;
		return output;
	}
	
	/**
	 * Reads a value written as key="value" in the camera's config text, e.g. Contrast="60" gives
	 * "60".
	 */
	public static String getConfigValue(String strConfig, String strKey)
	{
		String output = StringUtils.getValueBetween(strConfig, strKey + "=\"", "\"");
		return output;
	}
	
	/**
	 * Loads the three sensor values on first use and returns false only while they are still
	 * unknown, so a failed request is tried again on the next press.
	 */
	public boolean updateCustomState()
	{
		if (m_iContrast == -1)
		{
			String strUrl = m_strUrlRoot + "/param.cgi?action=list&group=ImageSource.I0.Sensor.*";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (strHtml != null)
			{
				String strValue;
				strValue = getConfigValue(strHtml, "Brightness");
				// A key missing from the reply falls back to 50, the default passed to
				// StringUtils.toint, so a successful request always leaves all three values set.
				m_iBrightness = StringUtils.toint(strValue, 50);
				
				strValue = getConfigValue(strHtml, "Contrast");
				m_iContrast = StringUtils.toint(strValue, 50);
				
				strValue = getConfigValue(strHtml, "Saturation");
				m_iSaturation = StringUtils.toint(strValue, 50);
			}
			
			if (m_iContrast == -1)
				return false;
		}
		
		return true;
	}
	
	@Override public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean bResult = false;
		String strUrl = null;
		switch (extra)
		{
		case BRIGHTNESS_DECR:
			{
				if (!updateCustomState())
					return false;
				
				// Values move in steps of 10 and are clamped to 10..90, e.g. 15 goes down to 10,
				// not 5, and 85 goes up to 90. The new value is stored before the request is sent,
				// even if the request then fails.
				m_iBrightness = Math.max(10, m_iBrightness-10);
				strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Brightness=" + m_iBrightness;
				break;
			}
		case BRIGHTNESS_INCR:
			{
				if (!updateCustomState())
					return false;
				
				m_iBrightness = Math.min(90, m_iBrightness+10);
				strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Brightness=" + m_iBrightness;
				break;
			}
		case CONTRAST_DECR:
			{
				if (!updateCustomState())
					return false;
				
				m_iContrast = Math.max(10, m_iContrast-10);
				strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Contrast=" + m_iContrast;
				break;
			}
		case CONTRAST_INCR:
			{
				if (!updateCustomState())
					return false;
				
				m_iContrast = Math.min(90, m_iContrast+10);
				strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Contrast=" + m_iContrast;
				break;
			}
		case SATURATION_DECR:
			{
				if (!updateCustomState())
					return false;
				
				m_iSaturation = Math.max(10, m_iSaturation-10);
				strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Saturation=" + m_iSaturation;
				break;
			}
		case SATURATION_INCR:
			{
				if (!updateCustomState())
					return false;
				
				m_iSaturation = Math.min(90, m_iSaturation+10);
				strUrl = m_strUrlRoot + "/param.cgi?action=update&ImageSource.I0.Sensor.Saturation=" + m_iSaturation;
				break;
			}
		// Focus uses relative steps of 10 and needs no stored state, unlike the sensor values.
		case FOCUS_DECR:
			{
				strUrl = m_strUrlRoot + "/ptz.cgi?rfocus=-10";
				break;
			}
		case FOCUS_INCR:
			{
				strUrl = m_strUrlRoot + "/ptz.cgi?rfocus=10";
				break;
			}
		case PATROL:
			{
				// PATROL and STOP differ only in Active=yes or no; both set the autopan tour type
				// at speed 14.
				strUrl = m_strUrlRoot + "/param.cgi?action=update&PTZ.Tour.T0.Type=autopan&PTZ.Tour.T0.Active=yes&PTZ.Tour.T0.Speed=14";
				break;
			}
		case STOP:
			{
				strUrl = m_strUrlRoot + "/param.cgi?action=update&PTZ.Tour.T0.Type=autopan&PTZ.Tour.T0.Active=no&PTZ.Tour.T0.Speed=14";
				break;
			}
		}
		
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bResult = strHtml != null;
		}
		
		return bResult;
	}
	
	/**
	 * getBitmap behaves differently by visibility: MJPEG is used only when bIsVisible is true, and
	 * otherwise single images are fetched.
	 */
	@Override public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return true;
	}
}
