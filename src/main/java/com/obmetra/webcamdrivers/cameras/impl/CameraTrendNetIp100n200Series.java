package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

/**
 * Driver for TRENDnet TV-IP100/200/400 series and compatible cameras.
 */
public class CameraTrendNetIp100n200Series extends CameraInterface.Stub {
	/**
	 * Supported camera types
	 */
	public static final String
			CAMERA_REPOTEC_370 = "Repotec RP-VP370",
			CAMERA_SPARKLAN_370 = "SparkLan CAS-370",
			CAMERA_DLINK_930 = "DLink DCS-930",
			CAMERA_DLINK_932 = "DLink DCS-932",
			CAMERA_TRENDNET_501 = "TRENDnet TV-IP501",
			CAMERA_TRENDNET_600 = "TRENDnet TV-IP600W",
			CAMERA_AIRLINK_250 = "Airlink AIC250 Series",
			CAMERA_TRENDNET_100_200_400 = "TRENDnet TV-IP100/200/400 Series",
			CAMERA_MARMITEK_ROBOCAM8 = "Marmitek IP RoboCam 8"
	;
	
	/**
	 * Provider exposing the model and capabilities of this driver.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	static final int CAPABILITIES = 4623;

	/**
	 * The order of g_extraLabels sets the button indexes used by getExtraButtonLabel. Each entry
	 * is a group label that getExtraButtonList expands into its sub-buttons.
	 */
	static final ExtraButtons.EXTRA_LABEL[]
		g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{
			ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
			ExtraButtons.EXTRA_LABEL.TRIGGER_OPTIONS,
			ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS,
			ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
	}, g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[]{
			ExtraButtons.EXTRA_LABEL.PATROL,
			ExtraButtons.EXTRA_LABEL.STOP,
	}, g_extraLabelsTrigger = new ExtraButtons.EXTRA_LABEL[]{
			ExtraButtons.EXTRA_LABEL.TRIGGER_OFF,
			ExtraButtons.EXTRA_LABEL.TRIGGER_ON,
	}, g_extraLabelsAcMode = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.DAY_MODE,
		ExtraButtons.EXTRA_LABEL.NIGHT_MODE,
	};
	
	
	/**
	 * Driver constructor
	 * @param provider
	 * @param strUrlRoot		root url of the IP camera (everything up to the end of the url path, not including any trailing slash)
	 * @param strUsername		Username for the camera
	 * @param strPassword		Password for the camera
	 */
	public CameraTrendNetIp100n200Series(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}


	boolean m_bUseMjpeg = true;

	static final String URL_PATH_IMAGE = "/IMAGE.JPG";
	static final String URL_PATH_MJPEG1 = "/MJPEG.CGI", URL_PATH_MJPEG2 = "/VIDEO.CGI";
	/**
	 * 1 selects MJPEG.CGI and 2 selects VIDEO.CGI. It only moves from 1 to 2, so each path gets
	 * one chance before the driver stays on still images for good.
	 */
	int _iMjpegMethod = 1;
	
	/**
	 * Get a bitmap from the camera
	 * @param iScreenWidth width of the screen
	 * @param iScreenHeight height of the screen
	 * @param bInUseByUi if the image will be shown 
	 * @return a bitmap or null
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bInUseByUi) {
		Bitmap output = null;
		// Only UI callers stream MJPEG; background callers always take the still-image path, which
		// also closes any open stream.
		if (bInUseByUi && m_bUseMjpeg) {
			boolean bNewConn = false;
			
			if (_s == null) {
				bNewConn = true;
				String strUrl = m_strUrlRoot + (_iMjpegMethod == 1? URL_PATH_MJPEG1 : URL_PATH_MJPEG2);
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
				}
				catch (Exception ex) {
					Log.d(TAG, "create mjpeg connection failed", ex);
					m_bUseMjpeg = false;
				}
			}
			
			if (_s != null) {
				int iScaleDown = getScaleState().getScaleDown(bInUseByUi);
				try {
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, END_MARKER, null, 0);
				}
				catch (Exception ex) {
					// a failed read leaves output null and is handled below
				}
			
				// Closing here clears _s, so the next call opens a new connection instead of
				// reading from a broken or interrupted stream.
				if (output == null || Thread.currentThread().isInterrupted())
					lostFocus();
	
				// Only a failure on a freshly opened connection disables MJPEG. A failed read on
				// an existing stream just closes it, so the next call reconnects. The single
				// recursive call cannot loop, because m_bUseMjpeg is now false and the retry goes
				// to the still-image branch.
				if (bNewConn && output == null) {
					m_bUseMjpeg = false;
					if (!Thread.currentThread().isInterrupted())
						output = getBitmap(iScreenWidth, iScreenHeight, bInUseByUi);
				}
			}
		}
		else {
			// The stream is closed before the still-image request so that only one connection is
			// open at a time.
			lostFocus();
			
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bInUseByUi);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);	
			// still images work, so retry mjpeg once with the alternate path
			if (output != null && !m_bUseMjpeg) {
				// Once method 2 has also failed, MJPEG stays off for the life of this instance.
				if (_iMjpegMethod == 1) {
					m_bUseMjpeg = true;
					_iMjpegMethod = 2;
				}
			}
		}

		return output;
	}

	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
	
	/** 
	 * Close and release any streaming connection as only one active at a time is allowed 
	 */
	@Override 
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	/**
	 * Move to the pre-defined 'home' or 'center' position
	 * @return true on success
	 */
	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/PANTILTCONTROL.CGI";
		// Preset 0 is used as the home position. This always returns true, whatever the post
		// returns.
		WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, "PanTiltPresetPositionMove=" + 0);
		return true;
	}
	
	/**
	 * Move to a preset position
	 * @return true on success
	 */
	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/PANTILTCONTROL.CGI";
		WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, "PanTiltPresetPositionMove=" + iPreset);
		return true;
	}
	
	/**
	 * Handle pan-tilt direction key press
	 * @return true if handled
	 */
	@Override
	public boolean panKeyDown(PanDirection pan) 
	{
		String strUrl = m_strUrlRoot + "/PANTILTCONTROL.CGI";

		boolean output = false;
		String strPostText = null;
		
		switch (pan) {
        case Left:
			strPostText = "PanSingleMoveDegree=1&TiltSingleMoveDegree=1&PanTiltSingleMove=3";
            break;
        case Right:
			strPostText = "PanSingleMoveDegree=1&TiltSingleMoveDegree=1&PanTiltSingleMove=5";
            break;
        case Up:
			strPostText = "PanSingleMoveDegree=1&TiltSingleMoveDegree=1&PanTiltSingleMove=1";
            break;
        case Down:
			strPostText = "PanSingleMoveDegree=1&TiltSingleMoveDegree=1&PanTiltSingleMove=7";
            break;
        default:
        	break;
		}
		
		// Directions other than the four arrows send nothing and return false.
		if (strPostText != null) {
			WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPostText);
			output = true;
		}
			
		return output;
	}
	

	/**
	 * Trigger a relay on the camera
	 * @param iRelay which relay 0,1... ?
	 * @param value true for On, False for Off
	 * @return true on success value of does not indicate state of relay just control
	 */
	@Override
	public boolean setRelay(int iRelay, boolean value) {
		String strPostText = "Trigger1=" + (value? 1 : 0);
		
		String strUrl = m_strUrlRoot + "/IOCONTROL.CGI";
		// Success only means a response body came back; it does not reflect the relay's state.
		String text = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPostText);
		return text != null;
	}


	/**
	 * Create an object to stream the live audio of the camera.  If camera does not support audio return null.
	 * @return AudioStub implementation or null
	 */
	@Override
	public AudioStub createAudio() {
		String strUrl = m_strUrlRoot + "/audio.cgi";
		AudioStub output = new AudioWavePcm(strUrl, getUsername(), getPassword());
    	return output;
	}
	
	/**
	 * Frame boundary marker passed to the MJPEG reader so it can find where each frame ends.
	 */
	static final byte[] END_MARKER = "--vid".getBytes();
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		// An unrecognised or null label returns null.
		ExtraButtons.EXTRA_LABEL[] output = null;
		if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
			output = g_extraLabelsPatrol;
		else if (ExtraButtons.EXTRA_LABEL.TRIGGER_OPTIONS.getLabel().equals(strLabel))
			output = g_extraLabelsTrigger;
		else if (ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS.getLabel().equals(strLabel))
			output = g_extraLabelsAcMode;
		else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
			output = ExtraButtons.g_extraLabelsMotion;
		return output;
	}

	boolean _bSetDayNightManual;
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		boolean output = false;
		String strUrl = null;
		String strPostText = null;
		
		switch (extra) {
		case TRIGGER_ON:
			strUrl = m_strUrlRoot + "/IOCONTROL.CGI";
			strPostText = "Trigger2=1";
			break;
		case TRIGGER_OFF:
			strUrl = m_strUrlRoot + "/IOCONTROL.CGI";
			strPostText = "Trigger2=0";
			break;
		case MOTION_OFF:
		case MOTION_ON:
			strUrl = m_strUrlRoot + "/setSystemMotion";
			// MOTION_ON posts 1 and MOTION_OFF posts 0, e.g.
			// "MotionDetectionEnable=1&ConfigSystemMotion=Save".
			strPostText = 	String.format(
								"MotionDetectionEnable=%1$d&ConfigSystemMotion=Save",
								(extra == ExtraButtons.EXTRA_LABEL.MOTION_ON? 1 : 0)
							);
			break;
		case NIGHT_MODE:
		case DAY_MODE:
			// switch the camera to manual day/night mode once before controlling the IR LED
			if (!_bSetDayNightManual) {
				strUrl = m_strUrlRoot + "/setDayNightMode";
				strPostText = "ReplySuccessPage=night.htm&ReplyErrorPage=errrnght.htm&DayNightMode=1&ConfigDayNightMode=Save";
				WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPostText);
				
				_bSetDayNightManual = true;
			}
			strUrl = m_strUrlRoot + "/nightmodecontrol.cgi";
			strPostText = "IRLed=" + (extra == ExtraButtons.EXTRA_LABEL.NIGHT_MODE? "1" : "0");
			
			break;
		case PATROL:
			strUrl = m_strUrlRoot + "/PANTILTCONTROL.CGI";
			strPostText = "PanTiltSwingMode=2";
			break;
		case STOP:
			strUrl = m_strUrlRoot + "/PANTILTCONTROL.CGI";
			strPostText = "PanTiltSwingMode=0";
			break; 
		default:
			break;
		}
		
		// The return value is true whenever a request was posted. The camera's reply is not
		// checked.
		if (strPostText != null) {
			WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPostText);
			output = true;
		}
			
		return output;	
	}


	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// Background callers get still images while UI callers get MJPEG frames, so the two fetch
		// paths differ.
		return true;
	}


}
