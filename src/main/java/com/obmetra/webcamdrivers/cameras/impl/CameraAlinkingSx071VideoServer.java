/*
 * Camera driver for a video server that serves JPEG frames over HTTP. When the view is visible,
 * getBitmap reads a motion JPEG stream that stays open across calls in shared fields. If that
 * stream gives no frame on a fresh connection, it falls back to single snapshots for the rest of
 * the object's life. Pan, zoom, presets, relay, focus, patrol and image settings each send one
 * authenticated GET to ptz.cgi or param.cgi, and success means only that some text came back.
 * Brightness, contrast and saturation are read from the device on first use, then stepped locally
 * by 10 and written back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraInterface.ZOOM;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraAlinkingSx071VideoServer extends CameraInterface.Stub
{

	public static class CameraProvider extends
			CameraProviderInterface.ClassStub
	{

		public CameraProvider(String strCategory, String strModel)
		{
			// Every provider of this model passes the same CAPABILITIES value to the base class.
			super(strCategory,strModel,CAPABILITIES);
		}

	}

	public static final String CAMERA_S2071_4071 = "Alinking S2071/4071 Video Server";
	static final int CAPABILITIES = 799;

	static final String URL_PATH_IMAGE = "/image.cgi?camera=%1$s";
	static final String URL_PATH_MJPEG = "/image.cgi?type=motion&camera=%1$s";

	/**
	 * Handed to getEndMarkerFromHeaders together with the response headers to choose the separator
	 * between streamed frames.
	 */
	static final byte[] END_MARKER = "--mj".getBytes();
	/**
	 * The position in this array is the button index that getExtraButtonLabel resolves;
	 * PATROL_OPTIONS opens the g_extraLabelsPatrol submenu through getExtraButtonList.
	 */
	static final EXTRA_LABEL[] g_extraLabels =
	{
			EXTRA_LABEL.PATROL_OPTIONS, EXTRA_LABEL.FOCUS_DECR, EXTRA_LABEL.FOCUS_INCR,
			EXTRA_LABEL.BRIGHTNESS_DECR, EXTRA_LABEL.BRIGHTNESS_INCR, EXTRA_LABEL.CONTRAST_DECR,
			EXTRA_LABEL.CONTRAST_INCR, EXTRA_LABEL.SATURATION_DECR, EXTRA_LABEL.SATURATION_INCR
	};

	static final EXTRA_LABEL[] g_extraLabelsPatrol =
	{ EXTRA_LABEL.PATROL, EXTRA_LABEL.STOP };

	/**
	 * -1 means not yet read from the device; updateCustomState tests only m_iContrast to decide
	 * whether all three still need loading.
	 */
	int m_iContrast = -1;
	int m_iBrightness = -1;
	int m_iSaturation = -1;

	/**
	 * Open MJPEG stream and its socket, both null when not streaming; lostFocus closes and clears
	 * them together.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;

	/**
	 * Set once per new stream connection from that connection's response headers.
	 */
	byte[] endMarker;
	
	/**
	 * Only the constructor sets this true, so once getBitmap clears it the object uses snapshots
	 * until it is recreated.
	 */
	boolean m_bUseMjpeg;

	public CameraAlinkingSx071VideoServer(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider,strUrlRoot, strUsername, strPassword);

		getScaleState().setInitialScaleDown(2,2);
		
		m_bUseMjpeg = true;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,boolean bIsVisible)
	{
		Bitmap output = null;
		// A hidden view, or one where streaming has been turned off, takes the snapshot branch
		// below.
		if (bIsVisible && m_bUseMjpeg)
		{
			boolean bNewConn = false;
			// Reuses the stream left open by an earlier call; a new connection is made only after
			// lostFocus has cleared it.
			if (_is == null)
			{
				bNewConn = true;
				String strUrl = m_strUrlRoot
						+ String.format(URL_PATH_MJPEG, getCamInstance());
				try
				{
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(),
							null,WebCamUtils.READ_TIMEOUT,null,true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers,END_MARKER);
				}
				catch (Exception e)
				{
					Log.d(TAG, "create mjpeg connection failed", e);
					// Turns off streaming for every later call.
					m_bUseMjpeg = false;
				}
			}
			if (_is != null)
			{
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try
				{
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false,
							iScaleDown,endMarker,null,0);
				}
				catch (Exception e)
				{
				}
				// Closing on a missing frame or an interrupt makes the next call open a fresh
				// connection rather than read from a broken stream.
				if (output == null || Thread.currentThread().isInterrupted())
				{
					lostFocus();
				}
				// Only a brand-new connection that yields no frame turns streaming off; an
				// established stream that drops is simply reopened next time.
				if (bNewConn && output == null)
				{
					// mjpeg not working on a fresh connection, fall back to snapshots
					m_bUseMjpeg = false;
					if (!Thread.currentThread().isInterrupted())
					{
						// With m_bUseMjpeg now false, this call goes straight to the snapshot
						// branch, so it recurses only one level.
						output = getBitmap(iScreenWidth, iScreenHeight,bIsVisible);
					}
				}
			}
		}
		else
		{
			// Closes any stream still open, for example one left from when the view was visible,
			// before fetching a single image.
			lostFocus();
			String strUrl = m_strUrlRoot
					+ String.format(URL_PATH_IMAGE, getCamInstance());
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl,
					getUsername(), getPassword(),iScaleDown);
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
		String strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance()
				+ "&move=home";
		String text = WebCamUtils.loadWebCamTextManual(
				strUrl, getUsername(), getPassword(),15000);
		return (text != null);
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		String strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance()
				+ "&gotoserverpresetno=" + (iPreset-1);
		String text = WebCamUtils.loadWebCamTextManual(
				strUrl, getUsername(), getPassword(),15000);
		return (text != null);
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean output = false;
		String strUrl = null;
		switch (pan)
		{
		case Left:
			strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance()
					+ "&move=left";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance()
					+ "&move=right";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance()
					+ "&move=up";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance()
					+ "&move=down";
			break;
		default:
			break;
		}

		// Directions other than the four handled above send nothing and return false.
		if (strUrl != null)
		{
			String text = WebCamUtils.loadWebCamTextManual(
					strUrl, getUsername(), getPassword(),15000);
			if (text != null)
			{
				output = true;
			}
			else
			{
				output = false;
			}
		}
		return output;
	}

	@Override
	public boolean zoomKeyDown(ZOOM dir)
	{
		boolean output = false;
		String strUrl = null;
		switch (dir)
		{
		case IN:
			strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance()
					+ "&rzoom=10";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance()
					+ "&rzoom=-10";
			break;
		default:
			break;
		}

		if (strUrl != null)
		{
			String text = WebCamUtils.loadWebCamTextManual(
					strUrl, getUsername(), getPassword(),15000);
			if (text != null)
			{
				output = true;
			}
			else
			{
				output = false;
			}
		}
		return output;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value)
	{
		// value true sends aux=on and false sends aux=off, always on auxchannel 1.
		String strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance()
				+ "&aux=" + (value ? "on" : "off") + "&auxchannel=1";
		String text = WebCamUtils.loadWebCamTextManual(
				strUrl, getUsername(), getPassword(),15000);
		return (text != null);
	}

	@Override
	public EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		EXTRA_LABEL[] output = null;
		if (EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
		{
			output = g_extraLabelsPatrol;
		}
		return output;
	}

	/**
	 * Returns the text between the quotes after key=", e.g. key Brightness on text containing
	 * Brightness="55" gives "55"; returns null when the key is not found.
	 */
	public static String getConfigValue(String strConfig, String strKey)
	{
		String output = null;
		String strFind = strKey + "=\"";
		int iStart = strConfig.indexOf(strFind);
		if (iStart > 0)
		{
			iStart += strFind.length();
			int iEnd = strConfig.indexOf('"', iStart);
			output = strConfig.substring(iStart, iEnd);
		}
		return output;
	}

	/**
	 * Loads the three image values in one request the first time; on a failed request the fields
	 * stay -1 and false is returned, so the next key press retries.
	 */
	public boolean updateCustomState()
	{

		if (m_iContrast == -1)
		{
			String strUrl = m_strUrlRoot + "/param.cgi?camera="
					+ getCamInstance()
					+ "&action=list&group=ImageSource.I0.Sensor.*";
			String strHtml = WebCamUtils.loadWebCamTextManual(
					strUrl, getUsername(), getPassword(),15000);
			if (strHtml != null)
			{
				String strValue = getConfigValue(strHtml, "Brightness");
				// Each value gets 50 as the fallback argument when its key is missing or
				// unreadable, which keeps later steps within range.
				m_iBrightness = StringUtils.toint(strValue, 50);
				m_iContrast = StringUtils.toint(
						getConfigValue(strHtml, "Contrast"), 50);
				m_iSaturation = StringUtils.toint(
						getConfigValue(strHtml, "Saturation"), 50);
			}
			if (m_iContrast == -1)
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra)
	{
		boolean output = false;
		String strUrl = null;
		switch (extra)
		{
		case BRIGHTNESS_DECR:
			if (!updateCustomState())
			{
				return false;
			}
			// Steps are clamped to 10..90: brightness 15 becomes max(10, 5) = 10, and 85 plus 10
			// becomes min(90, 95) = 90; the cached value changes even if the write below fails.
			m_iBrightness = Math.max(10, m_iBrightness - 10);
			strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance()
					+ "&action=update&ImageSource.I0.Sensor.Brightness="
					+ m_iBrightness;
			break;
		case BRIGHTNESS_INCR:
			if (!updateCustomState())
			{
				return false;
			}
			m_iBrightness = Math.min(90, m_iBrightness + 10);
			strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance()
					+ "&action=update&ImageSource.I0.Sensor.Brightness="
					+ m_iBrightness;
			break;

		case CONTRAST_DECR:
			if (!updateCustomState())
			{
				return false;
			}
			m_iContrast = Math.max(10, m_iContrast - 10);
			strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance()
					+ "&action=update&ImageSource.I0.Sensor.Contrast="
					+ m_iContrast;
			break;
		case CONTRAST_INCR:
			if (!updateCustomState())
			{
				return false;
			}
			m_iContrast = Math.min(90, m_iContrast + 10);
			strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance()
					+ "&action=update&ImageSource.I0.Sensor.Contrast="
					+ m_iContrast;
			break;
		case SATURATION_DECR:
			if (!updateCustomState())
			{
				return false;
			}
			m_iSaturation = Math.max(10, m_iSaturation - 10);
			strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance()
					+ "&action=update&ImageSource.I0.Sensor.Saturation="
					+ m_iSaturation;
			break;
		case SATURATION_INCR:
			if (!updateCustomState())
			{
				return false;
			}
			m_iSaturation = Math.min(90, m_iSaturation + 10);
			strUrl = m_strUrlRoot + "/param.cgi?camera=" + getCamInstance()
					+ "&action=update&ImageSource.I0.Sensor.Saturation="
					+ m_iSaturation;
			break;
		// Focus and patrol work without the cached image values, so they skip updateCustomState.
		case FOCUS_DECR:
			strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance()
					+ "&rfocus=-10";
			break;
		case FOCUS_INCR:
			strUrl = m_strUrlRoot + "/ptz.cgi?camera=" + getCamInstance()
					+ "&rfocus=10";
			break;
		case PATROL:
			// Starts auto-pan tour T0; STOP sends the same parameters with Active=no.
			strUrl = m_strUrlRoot
					+ "/param.cgi?camera="
					+ getCamInstance()
					+ "&action=update&PTZ.Tour.T0.Type=autopan&PTZ.Tour.T0.Active=yes&PTZ.Tour.T0.Speed=14";
			break;
		case STOP:
			strUrl = m_strUrlRoot
					+ "/param.cgi?camera="
					+ getCamInstance()
					+ "&action=update&PTZ.Tour.T0.Type=autopan&PTZ.Tour.T0.Active=no&PTZ.Tour.T0.Speed=14";
			break;
		default:
			break;
		}
		// Labels with no case above, such as PATROL_OPTIONS, send nothing and return false.
		if (strUrl != null)
		{
			String strHtml = WebCamUtils.loadWebCamTextManual(
					strUrl, getUsername(), getPassword(),15000);
			if (strHtml != null)
			{
				output = true;
			}
			else
			{
				output = false;
			}
		}
		return output;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		// getBitmap streams only when bIsVisible is true and takes snapshots otherwise, so the two
		// modes behave differently.
		return true;
	}

}
