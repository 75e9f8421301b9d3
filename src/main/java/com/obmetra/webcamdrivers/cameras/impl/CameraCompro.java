/*
 * Drives a family of network cameras through HTTP CGI requests. Each action builds a URL on
 * m_strUrlRoot, sends it with the stored credentials through WebCamUtils, and reports success when
 * the response is non-null. Frames come first from the audio/ffmpeg stream; otherwise they come
 * from an MJPEG path, which switches to a snapshot path after a failed load. Brightness is tracked
 * only in this object, and the flip mode is fetched once and then cached. The IR light posts reuse
 * that cached mode. The nested provider registers a model with the shared capability bits.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraCompro extends CameraInterface.Stub {

	public static final String CAMERA_PROCCTV_P_SERIES="PROCCTV CamView P Series";
	public static final String CAMERA_ZYXEL_IPC36XX_46XX="ZyXEL IPC36xx/46xx";

	
	public final static String CAMERA_COMPRO_IP50_70 = "Compro IP50/70";
	public final static String CAMERA_COMPRO_IP530 = "Compro IP530";
	public final static String CAMERA_COMPRO_IP540 = "Compro IP540";
	public final static String CAMERA_COMPRO_IP55_60 = "Compro IP55/60";
	public final static String CAMERA_COMPRO_IP570 ="Compro IP570";
	public final static String CAMERA_COMPRO_IP350 = "Compro IP350";
	public final static String CAMERA_COMPRO_NC150_420_500 = "Compro NC150/420/500";

	final static String URL_PATH_IMAGE_MJPEG_MODE = "/mjpegStreamer.cgi";
	final static String URL_PATH_IMAGE_H264_MODE = "/snapshot.jpg";
	
	final static int CAPABILITIES = 21263;

	
	public CameraCompro(CameraProviderInterface provider,final String strUrlRoot, final String strUsername, final String strPassword) {
		super(provider,strUrlRoot, strUsername, strPassword);
	}

	boolean _bUseBackupUrl = false;
	@Override
	public void setBitOptions(int bits) {
		super.setBitOptions(bits);
		// Bit 32 turns on backup mode. Calling this again can turn it back off, even after
		// getBitmap has switched to backup mode on its own.
		_bUseBackupUrl = isOptionSet(32);
	} 
	@Override
	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		// A frame decoded from the audio stream takes priority, so the HTTP requests below run
		// only when that returns null.
		output = getLastFrameFromAudioFfmpeg();

		if( output == null ) {
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE_MJPEG_MODE;

			// In backup mode the snapshot must be refreshed through ss.cgi before it is read. If
			// that refresh fails, the method returns null without trying the image request.
			if( _bUseBackupUrl ) {
				strUrl = m_strUrlRoot + URL_PATH_IMAGE_H264_MODE;

				//	request a snapshot update before loading the image
				String strUpdateUrl = m_strUrlRoot + "/cgi-bin/view/ss.cgi";

				String strHtml = WebCamUtils.loadWebCamTextManual(strUpdateUrl,getUsername(),getPassword(),15000);
				if( null == strHtml )
					return null;
			}

			// The scale-down factor passed to the loader depends on whether the view is currently
			// visible.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl,getUsername(),getPassword(),iScaleDown);

			// A failed MJPEG load switches to backup mode for this call and for every later call.
			// The image is then retried once through recursion. The retry cannot recurse again,
			// because _bUseBackupUrl is already true by then.
			if( null == output ) {
				if( !_bUseBackupUrl ) {
					_bUseBackupUrl = true;
					
					// The retry is skipped when the current thread has been interrupted, so a
					// cancelled load gives up at once.
					if( !Thread.currentThread().isInterrupted() && !Thread.currentThread().isInterrupted() )
					{
						output = getBitmap(iScreenWidth, iScreenHeight,bIsVisible);
					}
				}
			}
		}
		return output;
	}

	
	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=home";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
		boolean output = (strHtml != null);
		return output;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?gotoPresetPoint=" + iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
		boolean output = (strHtml != null);
		return output;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;
		
		switch (pan) {
			case Left:
				strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=left";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=right";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=up";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=down";
				break;
			default:
				break;
		}
		
		if( null != strUrl ) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
			output = (strHtml != null);
		}
		
		return output;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		boolean output = false;
		String strUrl = null;
		
		switch (zoom) {
			case IN:
				strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=rZoomIn";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=rZoomOut";
				break;
			default:
				break;
		}
		
		if( null != strUrl ) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
			output = (strHtml != null);
		}
		
		return output;
	}

	@Override
	public boolean setRelay(int iRelay, boolean on) {
		// Enable is 1 when on is true and 0 when it is false. The device parameter stays 0.
		String strUrl =	m_strUrlRoot + "/cgi-bin/view/digitalio.cgi?device=0&Enable="+(on?"1":"0");
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
		boolean output = (strHtml != null);
		return output;
	}


	
	@Override
	public AudioStub createAudio() {
		String strUrlRecord =	m_strUrlRoot + "/cgi-bin/fifo.cgi";
		// The audio stub gets the camera root together with a separate fifo.cgi URL for recording.
		AudioStub output = new AudioComproIpSeries(m_strUrlRoot,strUrlRecord,getUsername(), getPassword());
		return output;
	}
	
	/**
	 * A value of -1 means the setting has not been fetched yet. The first call to
	 * getFlipModeAppend sets it to 0 or 1, and it is never fetched again.
	 */
	int _iFlipMode = -1;
	String getFlipModeAppend() {
		String strFlip = "";
		if( _iFlipMode < 0 ) {

			String strUrlCameraSettings =	m_strUrlRoot + "/cgi-bin/camera/camera.cgi";
			final String FLIP = "flip\" type=\"checkbox\" value=\"0\" ";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrlCameraSettings,getUsername(),getPassword(),15000);
			// Only the text between the flip checkbox markup and the closing "/>" is kept. The
			// mode becomes 1 only when that text equals "checked"; any other text gives 0.
			strHtml = StringUtils.getValueBetween(strHtml, FLIP, "/>");
			
			_iFlipMode = (StringUtils.equals(strHtml, "checked") ? 1 : 0); 
		}
		
		// The flip line is added to the settings post only when the cached mode is 1. Otherwise an
		// empty string is added.
		if( _iFlipMode == 1 ) {
			strFlip = "flip=0\r\n";
		}
		
		return strFlip;
	}

	
	
	/**
	 * The position of each label in this array is the button index that getExtraButtonLabel
	 * resolves.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
		ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
		ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
		ExtraButtons.EXTRA_LABEL.LIGHT_ON,
		ExtraButtons.EXTRA_LABEL.PATROL
	};

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels,buttonIndex );
	}
	
	
	/**
	 * Brightness is kept locally, starts at 10 and moves in steps of 10 within the range 10 to
	 * 100. For example, from 10 three increments give 40, a decrement at 10 stays at 10, and an
	 * increment at 100 stays at 100.
	 */
	int m_iBrightness = 10;
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL button) {
		boolean output = false;
		
		boolean bSendBrightness = false;
		String strPath = null;
		String strPost = null;
		
		switch( button ) {
			case BRIGHTNESS_DECR:
				m_iBrightness = Math.max(10, m_iBrightness-10);
				bSendBrightness = true;
				break;
			case BRIGHTNESS_INCR:
				m_iBrightness = Math.min(100, m_iBrightness+10);
				bSendBrightness = true;
				break;
			case FOCUS_INCR:
				strPath = "/cgi-bin/view/cammove.cgi?move=fFocus";
				break;
			case FOCUS_DECR:
				strPath = "/cgi-bin/view/cammove.cgi?move=nFocus";
				break;
			case PATROL:
				strPath = "/cgi-bin/view/cammove.cgi?move=patrol";
				break;
				
			case LIGHT_OFF:
				// The light posts send ir_control together with the flip line, so the camera's
				// flip setting goes out in the same request.
				strPost = "ir_control=0\r\n" + getFlipModeAppend();
				break;
			case LIGHT_ON:
				strPost = "ir_control=1\r\n" + getFlipModeAppend();
				break;
			default:
				break;
		}
		
		// Each button sends at most one request. Brightness comes first, then a GET path, then a
		// settings POST. Labels not handled here send nothing and return false.
		if( bSendBrightness ) {
			String strUrl =	m_strUrlRoot + "/cgi-bin/view/bright.cgi?b=" + m_iBrightness;
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
			output = (strHtml != null);
		}
		else if( null != strPath ) {
			String strUrl =	m_strUrlRoot + strPath;
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
			output = (strHtml != null);
		}
		else if( null != strPost ) {
			String strUrl =	m_strUrlRoot + "/cgi-bin/camera/camera_setting.cgi";
			// The light settings go out as a POST body to camera_setting.cgi, unlike the other
			// buttons, which use GET query strings.
			String strHtml = WebCamUtils.postWebCamTextManual(strUrl,getUsername(),getPassword(),15000,strPost);
			output = (strHtml != null);
		}
		return output;
	}

	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

	
	/**
	 * The provider passes the category, the model and the shared CAPABILITIES constant to its
	 * superclass. getComment supplies the note about audio over RTSP.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory,String strModel) {
			super(strCategory,strModel,CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Audio requires RTSP to be port forwarded. Audio may take some time to start.";
		}
	}
}
