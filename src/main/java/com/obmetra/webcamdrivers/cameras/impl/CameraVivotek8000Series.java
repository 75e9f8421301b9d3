/*
 * Camera driver that gets frames either as single JPEG snapshots or from a long-lived MJPEG
 * stream, falls back from one to the other on failure, and sends image and light changes as CGI
 * requests. getBitmap first returns a frame from getLastFrameFromAudioFfmpeg if there is one.
 * Otherwise it picks snapshot or stream mode from m_bDisableSnapshot, m_bUseMjpeg, visibility and
 * the camera instance. The stream fields _s, _is and endMarker stay open across calls until
 * lostFocus closes them. Adjustment buttons read the current settings once through
 * gotCurrentValues, then step and clamp each value before sending it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraVivotek8000Series extends CameraVivotekPz71x1 {

	public static final String CAMERA_DLINK_6111 = "DLink DCS-6111";
	public static final String CAMERA_VIVOTEK_7160 = "Vivotek IP7160";
	public static final String CAMERA_VIVOTEK_81x1 = "Vivotek SD81x1";
	public static final String CAMERA_VIVOTEK_81xx = "Vivotek FD81xx";
	public static final String CAMERA_VIVOTEK_83xx = "Vivotek 83xx";
	public static final String CAMERA_ABUS_TVIP41550 = "ABUS TVIP41550";
	public static final String CAMERA_DLINK_DCS7110 = "DLink DCS-7110";
	public static final String CAMERA_TOSHIBA_IKWB70A = "Toshiba IK-WB70A";
	public static final String CAMERA_VIVOTEK_8161 = "Vivotek 8161";
	/**
	 * The snapshot path takes width as %1 and height as %2; for example 640 and 480 give
	 * video.jpg?resolution=640x480.
	 */
	static final String URL_PATH_IMAGE = "/cgi-bin/viewer/video.jpg?resolution=%1$dx%2$d";
	/**
	 * The stream path takes an instance suffix: empty for instance 1 (/video.mjpg), otherwise the
	 * number (for example /video2.mjpg).
	 */
	static final String URL_PATH_MJPEG = "/video%1$s.mjpg";
	static final int CAPABILITIES = 4895;

	/**
	 * These labels come after the parent's extra buttons; getExtraButtonLabel offsets into this
	 * array by the parent array's length.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels=new ExtraButtons.EXTRA_LABEL[] {ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, ExtraButtons.EXTRA_LABEL.MORE_OPTIONS};
	/**
	 * Submenu returned for MORE_OPTIONS; each decrement/increment pair has a matching case in
	 * extraButtonKeyDown.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsMore=new ExtraButtons.EXTRA_LABEL[] {ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR, ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR, 
										ExtraButtons.EXTRA_LABEL.CONTRAST_DECR, ExtraButtons.EXTRA_LABEL.CONTRAST_INCR,
										ExtraButtons.EXTRA_LABEL.SATURATION_DECR, ExtraButtons.EXTRA_LABEL.SATURATION_INCR, 
										ExtraButtons.EXTRA_LABEL.SHARPNESS_DECR, ExtraButtons.EXTRA_LABEL.SHARPNESS_INCR};

	/**
	 * When set, getBitmap skips snapshots and uses only the stream; it is cleared when a fresh
	 * stream connection yields no frame.
	 */
	boolean m_bDisableSnapshot;
	/**
	 * Cached image settings read from the camera; -9999 in _iBrightness means they have not been
	 * read successfully yet.
	 */
	int _iBrightness;
	int _iContrast;
	int _iSaturation;
	int _iSharpness;
	/**
	 * Open MJPEG stream and its socket response, both set on connect and nulled by lostFocus.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Set once a snapshot wider than 320 fails or takes over 5 seconds; after that, snapshots
	 * request 320x240.
	 */
	boolean m_bLowerResolution=false;
	/**
	 * Cleared when a new stream connection yields no frame, which sends later calls to snapshots.
	 */
	boolean m_bUseMjpeg=true;
	/**
	 * Frame terminator taken from the stream's response headers, with END_MARKER passed as the
	 * default.
	 */
	byte[] endMarker;
	
	public CameraVivotek8000Series(CameraProviderInterface provider, String strUrlRoot, String strUsername,String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		// Sentinel value, so the first adjustment button makes gotCurrentValues fetch the
		// settings.
		_iBrightness=-9999;
		// Starts with a scale-down of 2,2; this is reset to 1,1 when snapshots drop to 320x240.
		getScaleState().setInitialScaleDown(2,2);
	}

	@Override
	public void setBitOptions(int bitOptions) {
		super.setBitOptions(bitOptions);

		String strMakeModel=getProvider().getCameraMakeModel();
		// Option 32, or the FD81xx and 83xx models, put the driver in stream-only mode.
		m_bDisableSnapshot=isOptionSet(32) ||
						   CAMERA_VIVOTEK_81xx.equals(strMakeModel) ||
						   CAMERA_VIVOTEK_83xx.equals(strMakeModel);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output=getLastFrameFromAudioFfmpeg();
		if (output!=null) {
			return output;
		}

		// In stream-only mode, once MJPEG has failed there is no fallback, so null is returned.
		if (m_bDisableSnapshot) {
			if (!m_bUseMjpeg)
				return null;
		}
		else if (!bIsVisible || !m_bUseMjpeg || StringUtils.isEmpty(m_strCamInstance)) {
			// Snapshot mode applies when the view is hidden, when MJPEG has failed, or when no
			// camera instance is set. Any open stream is closed first.
			lostFocus();

			if (!bIsVisible || m_bLowerResolution) {
				iScreenWidth=320;
				iScreenHeight=240;

				// want to scale back
				getScaleState().setInitialScaleDown(1,1);
			}

			String strRootTemp=m_strUrlRoot + String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight);
			int iScaleDown=getScaleState().getScaleDown(bIsVisible);

			long lStart=System.currentTimeMillis();
			output=WebCamUtils.loadWebCamBitmapManual(strRootTemp, getUsername(), getPassword(), iScaleDown);
			long lDuration=System.currentTimeMillis()-lStart;
			// Example: a 640x480 request that returns null or takes 6000 ms sets
			// m_bLowerResolution. On a null result the recursive retry asks for 320x240. That
			// retry cannot recurse again, because its width is 320 and the flag is already set.
			if (iScreenWidth>320 && !m_bLowerResolution && (output==null || lDuration>5000)) {
				m_bLowerResolution=true;

				if (output==null && !Thread.currentThread().isInterrupted())
					output=getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
			return output;
		}

		// Records whether this call opens the stream, so only a failed first read causes the
		// switch to snapshots.
		boolean bNewConn = _is==null;

		try {
			if (null==_is)
			{
				// Instance 1 is used when the configured instance does not parse.
				int iCamInstance=StringUtils.toint(getCamInstance(), 1);
				String strInstance = (iCamInstance==1)? "" : ""+iCamInstance;

				String strRootTemp=m_strUrlRoot + String.format(URL_PATH_MJPEG, strInstance);
				_s=WebCamUtils.createSocketResponse(strRootTemp, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_is=_s.getInputStream();
				List<Header> headers=_s.getResponseHeadersMap();
				endMarker=CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
			}

			if (_is!=null) {
				int iScaleDown=getScaleState().getScaleDown(bIsVisible);
				output=WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
			}
		}
		catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		}
		finally {
			// Closes the stream after a failed read or an interrupt, so the next call reconnects.
			if (output==null || Thread.currentThread().isInterrupted())
				lostFocus();
			// A new connection with no frame turns off both MJPEG and stream-only mode, then
			// retries once. The retry takes the snapshot branch because m_bUseMjpeg is now false.
			if (bNewConn && output==null) {
				m_bUseMjpeg=false;
				m_bDisableSnapshot=false;
				if (!Thread.currentThread().isInterrupted())
					output=getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
		}
		return output;
	}

	@Override
	public void lostFocus() {
		// Closing and nulling both fields makes the next stream call reconnect.
		CloseUtils.close(_is);
		_is=null;
		WebCamUtils.close(_s);
		_s=null;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		// Indexes below the parent's count go to the parent; with a parent array of length n,
		// index n gives LIGHT_OPTIONS and n+1 gives MORE_OPTIONS.
		if (buttonIndex<CameraVivotekPz71x1.g_extraLabels.length)
			return super.getExtraButtonLabel(buttonIndex);
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex-CameraVivotekPz71x1.g_extraLabels.length);
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL[] output=null;

		// Submenus defined here take precedence; any other label falls through to the parent.
		if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
			output=ExtraButtons.g_extraLabelsLight;
		else
			if (ExtraButtons.EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(strLabel))
				output=g_extraLabelsMore;

		if (output==null)
			output=super.getExtraButtonList(strLabel);

		return output;
	}

	/**
	 * initialize current values
	 * @return boolean. true if have values
	 */
	boolean gotCurrentValues()
	{
		// Fetches the settings page only while brightness is unread. If brightness cannot be
		// parsed it stays -9999, so every later button press fetches again.
		if (-9999==_iBrightness) {
			String strUrl=m_strUrlRoot + "/cgi-bin/admin/getparam.cgi?image_c0";
			String strHtml=WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			_iBrightness=StringUtils.toint(StringUtils.getValueBetween(strHtml, "brightness='", "'"), -9999);
			_iContrast=StringUtils.toint(StringUtils.getValueBetween(strHtml, "contrast='", "'"), -9999);
			_iSaturation=StringUtils.toint(StringUtils.getValueBetween(strHtml, "saturation='", "'"), -9999);
			_iSharpness=StringUtils.toint(StringUtils.getValueBetween(strHtml, "sharpness='", "'"), -9999);
		}
		return -9999!=_iBrightness;
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean output=false;
		String strUrl=null;

		switch (extra) {
			case BRIGHTNESS_DECR:
			case BRIGHTNESS_INCR: {
				if (gotCurrentValues()) {
					// Steps by one, then clamps into -5..5; for example brightness 5 plus INCR
					// gives 6, which is clamped to 5, and 5 is sent again.
					_iBrightness+=(extra==ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR)? 1 : -1;
					_iBrightness=Math.min(_iBrightness, 5);
					_iBrightness=Math.max(_iBrightness, -5);
					strUrl=m_strUrlRoot + "/cgi-bin/admin/setparam.cgi?image_c0_brightness="+_iBrightness;
				}
			}
			break;
			
			case CONTRAST_DECR:
			case CONTRAST_INCR: {
				if (gotCurrentValues()) {
					_iContrast+=(extra==ExtraButtons.EXTRA_LABEL.CONTRAST_INCR)? 1 : -1;
					_iContrast=Math.min(_iContrast, 5);
					_iContrast=Math.max(_iContrast, -5);
					strUrl=m_strUrlRoot + "/cgi-bin/admin/setparam.cgi?image_c0_contrast="+_iContrast;
				}
			}
			break;

			case SATURATION_DECR:
			case SATURATION_INCR: {
				if (gotCurrentValues()) {
					_iSaturation+=(extra==ExtraButtons.EXTRA_LABEL.SATURATION_INCR)? 1 : -1;
					_iSaturation=Math.min(_iSaturation, 5);
					_iSaturation=Math.max(_iSaturation, -5);
					strUrl=m_strUrlRoot + "/cgi-bin/admin/setparam.cgi?image_c0_saturation="+_iSaturation;
				}
			}
			break;

			case SHARPNESS_DECR:
			case SHARPNESS_INCR: {
				if (gotCurrentValues()) {
					_iSharpness+=(extra==ExtraButtons.EXTRA_LABEL.SHARPNESS_INCR)? 1 : -1;
					_iSharpness=Math.min(_iSharpness, 5);
					_iSharpness=Math.max(_iSharpness, -5);
					strUrl=m_strUrlRoot + "/cgi-bin/admin/setparam.cgi?image_c0_sharpness="+_iSharpness;
				}
			}
			break;

			// FD81xx models switch the IR LED through a parameter; other models drive digital
			// output 1.
			case LIGHT_OFF:
				if (CAMERA_VIVOTEK_81xx.equals(getProvider().getCameraMakeModel()))
					strUrl=m_strUrlRoot + "/cgi-bin/admin/setparam.cgi?ircutcontrol_disableirled=1";
				else
					strUrl=m_strUrlRoot + "/cgi-bin/dido/setdo.cgi?do1=0";
				break;

			case LIGHT_ON:
				if (CAMERA_VIVOTEK_81xx.equals(getProvider().getCameraMakeModel()))
					strUrl=m_strUrlRoot + "/cgi-bin/admin/setparam.cgi?ircutcontrol_disableirled=0";
				else
					strUrl=m_strUrlRoot + "/cgi-bin/dido/setdo.cgi?do1=1(20)";
				break;

			default:
				output=super.extraButtonKeyDown(extra);
				break;
		}

		// Success means the camera returned a response. Adjustment cases whose settings could not
		// be read leave strUrl null and return false.
		if (strUrl!=null) {
			String strHtml=WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output=strHtml!=null;
		}

		return output;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

	/**
	 * Registers the driver with the fixed CAPABILITIES value and gives users a hint on MJPEG
	 * setup.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enable MJPEG video in camera settings for faster refresh. Enter stream number in the Ch.# field";
		}

		@Override
		public boolean isDvr() {
			return false;
		}
	}
}
