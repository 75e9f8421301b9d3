/*
 * Drives a network camera through CGI URLs appended to the camera's root address: snapshot and
 * MJPEG stream URLs for viewing, decoder_control and set_motion_alarm URLs for movement, presets,
 * relay and motion alarm. Each command fills the username and password into the URL with
 * String.format, passes them again to WebCamUtils.loadWebCamTextManual, and counts any non-null
 * response as success. Pan and zoom key-down requests are bracketed by downCmdStart and
 * downCmdEnd. The matching key-up calls upCmdStart(100) and then send a single stop command.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraApexisApmH804Ws extends CameraStubMjpeg {

    public static final String CAMERA_APEXIS_H_SERIES          = "Apexis H Series";
    public static final String CAMERA_X10_AIRSIGHT_XX39        = "X10 AirSight XX39";
    public static final String CAMERA_APEXIS_APM_H804_WS       = "Apexis APM-H804-WS";

    static final String TAG = CameraApexisApmH804Ws.class.getSimpleName();

    /**
     * Handed to the provider stub as this model's capability value.
     */
    static final int CAPABILITIES = 783;

    /**
     * %1$s and %2$s are positional format arguments, filled with the username and then the
     * password; every command URL in this class uses the same pair.
     */
    static final String URL_PATH_IMAGE = "/cgi-bin/video_snapshot.cgi?user=%1$s&pwd=%2$s";
    static final String URL_PATH_MJPEG = "/cgi-bin/videostream.cgi?user=%1$s&pwd=%2$s";

    static final String URL_PATH_IMAGE_SMALL = "/cgi-bin/mobile_snapshot.cgi?user=%1$s&pwd=%2$s";

	/**
	 * Array position is the extra-button index, so index 0 maps to FOCUS_DECR and index 8 to
	 * MOTION_ON through ExtraButtons.getExtraButtonLabel.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
        ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
        ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
        ExtraButtons.EXTRA_LABEL.IRIS_DECR,
        ExtraButtons.EXTRA_LABEL.IRIS_INCR,
        ExtraButtons.EXTRA_LABEL.PAN_HORZ,
        ExtraButtons.EXTRA_LABEL.PAN_VERT,
        ExtraButtons.EXTRA_LABEL.STOP,
        ExtraButtons.EXTRA_LABEL.MOTION_OFF,
        ExtraButtons.EXTRA_LABEL.MOTION_ON
    };

    /**
     * Registers a category and model name together with this class's CAPABILITIES value.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }

    public CameraApexisApmH804Ws(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	// small screens get the smaller mobile snapshot
	@Override
    protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    	// Only width is tested, and strictly: a width of 320 gets the mobile snapshot while 321
    	// gets the full one; height and visibility do not affect the URL.
    	String strUrl = m_strUrlRoot + String.format(iScreenWidth>320 ? URL_PATH_IMAGE : URL_PATH_IMAGE_SMALL, getUsername(), getPassword());
        return strUrl;
    }

	@Override
    protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// The stream URL depends only on the root address and credentials, never on screen size or
		// visibility.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getUsername(), getPassword());
        return strUrl;
    }
	
    @Override
    public boolean gotoHomePosition() {
    	String strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=11&user=%1$s&pwd=%2$s";
    	strUrl	= String.format(strUrl, getUsername(), getPassword());
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml!=null;
    }

    @Override
    public boolean gotoPreset(int iPreset)  {
    	// camera presets are zero-based
    	String strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=2&cmd=" + (iPreset-1) + "&user=%1$s&pwd=%2$s";
    	strUrl	= String.format(strUrl, getUsername(), getPassword());
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml!=null;
    }

    @Override
    public boolean panKeyDown(PanDirection pan) {
		boolean bSuccess = false;
		String strUrl = null;
		// The switch has no default branch, so a direction other than these four leaves strUrl
		// null and the method returns false without sending a request.
		switch (pan) {
			case Left:
		    	strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=2&user=%1$s&pwd=%2$s";
		    	break;
			case Right:
		    	strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=3&user=%1$s&pwd=%2$s";
		    	break;
			case Up:
		    	strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=0&user=%1$s&pwd=%2$s";
		    	break;					
			case Down:
		    	strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=1&user=%1$s&pwd=%2$s";
		    	break;					
		}

		if (strUrl != null) {
			strUrl	= String.format(strUrl, getUsername(), getPassword());
			// downCmdStart runs only once a URL exists, and downCmdEnd always follows with the
			// request result, so every start is paired with an end.
			downCmdStart();

			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = (strHtml!=null);

			downCmdEnd(bSuccess);
		}
		return bSuccess;
    }

    @Override
    public boolean panKeyUp(PanDirection pan) {
        // The direction is ignored: releasing any pan key sends the same stop command (cmd=10).
        upCmdStart(100);
    	String strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=10&user=%1$s&pwd=%2$s"; //stop
    	strUrl	= String.format(strUrl, getUsername(), getPassword());
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return strHtml!=null;
    }

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bSuccess = false;
		String strUrl = null;
		// Same pattern as panKeyDown: IN sends cmd=7 and OUT sends cmd=6, and any other value
		// returns false with no request.
		switch (dir) {
			case IN:
		    	strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=7&user=%1$s&pwd=%2$s";
		    	break;
			case OUT:
		    	strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=6&user=%1$s&pwd=%2$s";
		    	break;					
		}
		if (strUrl != null) {
			strUrl	= String.format(strUrl, getUsername(), getPassword());
			downCmdStart();

			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = (strHtml!=null);

			downCmdEnd(bSuccess);
		}
		return bSuccess;	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
        // Zoom release sends the same cmd=10 stop as pan release.
        upCmdStart(100);
    	String strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=10&user=%1$s&pwd=%2$s"; //stop
    	strUrl	= String.format(strUrl, getUsername(), getPassword());
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return strHtml!=null;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
    	// iRelay is ignored, so every relay index controls the same output: true sends cmd=1 and
    	// false sends cmd=0.
    	String strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=3&cmd=" + (value ? "1" : "0") + "&user=%1$s&pwd=%2$s";
    	strUrl	= String.format(strUrl, getUsername(), getPassword());
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return strHtml!=null;
	}
	
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean bSuccess = false;
		String strUrl = null;
		// Extra buttons send one request per press, without the downCmdStart and downCmdEnd
		// pairing used for pan and zoom. Labels missing from this switch return false.
		switch (extra) {
			case FOCUS_DECR:
		    	strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=4&user=%1$s&pwd=%2$s";
		    	break;
			case FOCUS_INCR:
		    	strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=5&user=%1$s&pwd=%2$s";
		    	break;					
			case IRIS_DECR:
		    	strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=8&user=%1$s&pwd=%2$s";
		    	break;					
			case IRIS_INCR:
		    	strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=9&user=%1$s&pwd=%2$s";
		    	break;					
			case PAN_HORZ:
		    	strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=17&user=%1$s&pwd=%2$s";
		    	break;					
			case PAN_VERT:
		    	strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=18&user=%1$s&pwd=%2$s";
		    	break;					
			case STOP:
		    	strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=19&user=%1$s&pwd=%2$s";
		    	break;					
			case MOTION_OFF:
		    	// Motion on and off use set_motion_alarm.cgi instead of decoder_control.cgi.
		    	strUrl = m_strUrlRoot + "/cgi-bin/set_motion_alarm.cgi?motion_enable=0&user=%1$s&pwd=%2$s";
		    	break;					
			case MOTION_ON:
		    	strUrl = m_strUrlRoot + "/cgi-bin/set_motion_alarm.cgi?motion_enable=1&user=%1$s&pwd=%2$s";
		    	break;					
		}
		if (strUrl != null) {
			strUrl	= String.format(strUrl, getUsername(), getPassword());
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bSuccess = (strHtml!=null);
		}
		return bSuccess;
	}


	
    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        // Returns true unconditionally for this camera type.
        return true;
    }
}
