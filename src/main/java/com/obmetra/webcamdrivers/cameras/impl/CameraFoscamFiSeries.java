/*
 * Drives a family of network cameras over plain HTTP CGI requests: it fetches frames, sends pan,
 * tilt, zoom, preset, relay and image-setting commands, and picks an audio source. getBitmap
 * resolves the real URL root once, following an HTTP 302 redirect, and stores it in
 * _strRealUrlRoot. Every command method and createAudio build their URLs on that field without
 * resolving it themselves, so they rely on getBitmap having run first. A visible view reads a
 * persistent MJPEG stream held in _is and _s, while a hidden one takes single snapshots; lostFocus
 * closes the stream so the next visible call reopens it. Brightness, contrast and light-mode
 * values are read from the camera once, then adjusted locally and sent back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraInterface.ZOOM;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

/**
 * The model-name constants are compared with provider.getCameraMakeModel() to switch per-model
 * behaviour, in the constructor and in the light buttons of extraButtonKeyDown.
 */
public class CameraFoscamFiSeries extends CameraInterface.Stub {

	public static final String CAMERA_X10_AIRSIGHT = "X10 AirSight";
	public static final String CAMERA_LOFTEK_CXS_3200 = "Loftek CXS 3200";
	public static final String CAMERA_TENVIS_JPT3815 = "Tenvis JPT3815";
	public static final String CAMERA_WANSVIEW_NC541 = "Wansview NC541";
	public static final String CAMERA_FOSCAM_FI8918W = "Foscam FI8918W";
	public static final String CAMERA_FOSCAM_FI8910W = "Foscam FI8910W";
	public static final String CAMERA_FOSCAM_FI8908W = "Foscam FI8908W";
	public static final String CAMERA_FOSCAM_FI8905W = "Foscam FI8905W";
	public static final String CAMERA_FOSCAM_FI8904W = "Foscam FI8904W";
	public static final String CAMERA_HOOTOO_IPCAM = "HooToo IP Camera";
	public static final String CAMERA_IPCAM1_2 = "IPCAM1, IPCAM2";
	public static final String CAMERA_ICAM_I918W = "iCam+ i918w";
	public static final String CAMERA_ICAM_I908W = "ICam I908W";
	public static final String CAMERA_LOFTEK_SENTINEL_D2_D3 = "Loftek Sentinel D2/D3";
	public static final String CAMERA_INSTAR_IN3010 = "INSTAR IN-3010";
	public static final String CAMERA_STORAGE_OPTIONS_SON_IPC1 = "Storage Options SON-IPC1";
	public static final String CAMERA_EZCAM_PT_V1 = "EZCam Pan/Tilt v1";
	public static final String CAMERA_INSTAR_IN_SERIES = "INSTAR IN-2/3/4 Series";
	public static final String CAMERA_BIQU_F = "BiQu F-Series";
	public static final String CAMERA_APEXIS_J_SERIES = "Apexis J Series";
	public static final String CAMERA_APEXIS_APM_J011 = "Apexis APM-J011";
	public static final String CAMERA_ELRO_C903IP = "Elro C903IP";
	public static final String CAMERA_ZMODO_CM_I11123BK = "Zmodo CM-I11123BK";
	public static final String CAMERA_ACROMEDIA_INEX = "Acromedia IN/EX Series";
	public static final String CAMERA_LOFTEK_CXS_2200 = "Loftek CXS 2200";
	public static final String CAMERA_CVLM_133 = "CVLM 133 IP Camera";
	public static final String CAMERA_TENVIS_PT7131W = "Tenvis PT7131W";
	public static final String CAMERA_TENVIS_IP602W = "Tenvis IP602W";
	public static final String CAMERA_7LINKS_PX3615 = "7Links PX3615";
	public static final String CAMERA_TENVIS_MINI319 = "Tenvis Mini319";
	public static final String CAMERA_EMINENT_EM6564 = "Eminent EM6564";
	public static final String CAMERA_DERICAM_M_SERIES = "DERICAM M2/6/8 Series";
	public static final String CAMERA_DERICAM_M801W = "Dericam M801W";
	public static final String CAMERA_AIRLINKWIFI_FOSCAM = "MyiHome AirLinkWiFi IP Cam";
	public static final String CAMERA_VONNIC_C907IP = "Vonnic C907IP";
	public static final String CAMERA_EASYN_FS613 = "EasyN FS-613";
	public static final String CAMERA_SOLWISE_SEC_C1062 = "Solwise SEC-C1062";
	public static final String CAMERA_EASYSE_FBNI = "EasySE F/B/N/I";
	public static final String CAMERA_PROCCTV_CAMVIEW_J002 = "PROCCTV CamView J Series";
	public static final String CAMERA_PROCCTV_PETZVIEW = "PROCCTV Pet'zView";
	public static final String CAMERA_HEDEN_CAMHED04IP = "Heden CAMHED04IP";
	public static final String CAMERA_SMARTHOME_75790 = "Smarthome IP Cam 75790";
	
	
	static final String TAG = CameraFoscamFiSeries.class.getSimpleName();

	
	/**
	 * Registers a category and model name with the shared CAPABILITIES value, so every model
	 * served by this class reports the same capability set.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}		
	}

	
	
	/**
	 * Capability bits handed to each CameraProvider; one value for all models listed above.
	 */
	static final int CAPABILITIES = 54031;

	static final String URL_PATH_IMAGE = "/snapshot.cgi";
	static final String URL_PATH_MJPEG = "/videostream.cgi?rate=11";
	
    
    /**
     * Both per-model flags are fixed here once. _bInvertZoom swaps the zoom directions, and it
     * also moves panKeyUp onto per-direction stop commands.
     */
    public CameraFoscamFiSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
        
        String strMakeModel = provider.getCameraMakeModel();
        m_bInvertRelayByDefault = CAMERA_FOSCAM_FI8918W.equals(strMakeModel);
    	_bInvertZoom = CAMERA_X10_AIRSIGHT.equals(strMakeModel) || CAMERA_LOFTEK_SENTINEL_D2_D3.equals(strMakeModel);
    }
        
    
    /**
     * A value of -1 means not yet read from the camera; updateCustomState treats m_iContrast == -1
     * as its signal to fetch all three.
     */
    int m_iMode = -1, m_iBrightness = -1, m_iContrast = -1;
    /**
     * Three states: null until the first frame decides, true while a resolution command is still
     * to be sent, and false once it was sent or is not needed.
     */
    Boolean m_bSetResolution;
    /**
     * Frame boundary for the MJPEG reader, taken from the stream's response headers, with
     * END_MARKER passed along to CameraUtils.getEndMarkerFromHeaders.
     */
    byte[] endMarker;
    
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {

		// A frame produced by the ffmpeg audio pipeline takes priority; the HTTP paths below run
		// only when it yields null.
		Bitmap output = getLastFrameFromAudioFfmpeg();

		if (output == null) {

			// Resolved once and cached; if resolution returns null the field stays null and the
			// next call tries again.
			if(_strRealUrlRoot == null)
				_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);

			if(_strRealUrlRoot == null)
				output = null;
			else if(!bIsVisible) {
				lostFocus();
				String strUrl = _strRealUrlRoot + URL_PATH_IMAGE;
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			} else {
				
				// The flag is cleared before the request, so the command is sent only once. The
				// stream is closed first, so it is reopened just below, after the change.
				if(m_bSetResolution != null && m_bSetResolution) {
					m_bSetResolution = false;
					lostFocus();
					String strUrl = _strRealUrlRoot + "/camera_control.cgi?param=0&value=" + "32";
					WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
				}
							
				// The stream is opened lazily and kept open across calls until lostFocus clears
				// _s.
				if(_s == null) {
					String strUrl = _strRealUrlRoot + URL_PATH_MJPEG;
					try {
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				        _is = _s.getInputStream();
				        
				        List<Header> headers = _s.getResponseHeadersMap();
				        endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
					} catch (Exception e) {
						// A failure is only logged; output stays null for this call.
						Log.d(TAG, "create mjpeg connection failed", e);
					}						
				}

				if (_s != null) {
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					try {
						output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
					} catch (Exception e) {
					}
					// A missing frame or an interrupted thread closes the stream, so the next call
					// reconnects instead of reading from a stream left mid-frame.
					if (output == null || Thread.currentThread().isInterrupted())
						lostFocus();
				} 
				
				// decided once from the first frame: a narrow frame with option 32 set asks the camera to switch resolution
				if(m_bSetResolution == null) {
					// Example: if the first frame is 320 pixels wide and option 32 is set, the
					// flag becomes true. The next visible call then sends camera_control.cgi with
					// param=0 and value=32 once. Any other first result, including a null frame,
					// settles the flag at false for good.
					if(output != null && output.getWidth() < 640 && isOptionSet(32))
						m_bSetResolution = true;
					else
						m_bSetResolution = false;						
				}
			}	
		}

		return output;
	}



	/**
	 * Stream state owned by this instance: set in getBitmap, cleared only by lostFocus.
	 */
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;

	
	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	


	/**
	 * Stays null until getBitmap resolves it.
	 */
	String _strRealUrlRoot;
	
	boolean m_bInvertRelayByDefault;
	boolean _bInvertZoom;
	static final byte[] END_MARKER = "--ipcam".getBytes();

	
    @Override
    public boolean gotoHomePosition() {
		// Success only means a response came back; its text is not checked.
		String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=25";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return text != null;
    }
    
	@Override
	public boolean gotoPreset(int iPreset) {
		// Go-to commands use odd numbers, one above the matching set command: preset 1 gives
		// command 31, preset 2 gives 33 and preset 3 gives 35.
		int iCommand = ((iPreset - 1) * 2) + 31;
		String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + iCommand;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}

	

	@Override
	public boolean setPreset(int iPreset) {
		// Set commands use even numbers: preset 1 gives command 30 and preset 2 gives 32, so
		// setPreset(n) and gotoPreset(n) address the same slot.
		int iCommand = ((iPreset - 1) * 2) + 30;
		String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + iCommand;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}
	

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		
		String strUrl = null;

		// Start commands are Left 4, Right 6, Up 0 and Down 2. Any other direction leaves strUrl
		// null, and the method returns false without a request.
		switch (pan) {
			case Left:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=4";
				break;

			case Right:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=6";
				break;

			case Up:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=0";
				break;

			case Down:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=2";
				break;
				
	   		default:
	   			break;			
		}

		if (strUrl != null) {
			// downCmdStart and downCmdEnd bracket the request, and downCmdEnd receives whether it
			// succeeded.
			downCmdStart();
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = text != null ? true : false;
			downCmdEnd(output);
		}

		return output;
	}
	
	
	@Override
	public boolean panKeyUp(PanDirection pan) {
		
		// most models stop with command=1, retried up to 3 times until the camera answers "ok"
		if(!_bInvertZoom) {
			
			boolean output;
			
			upCmdStart(100);
			
			String strUrl =  _strRealUrlRoot + "/decoder_control.cgi?command=1";
			String text;
			
			// The loop sends at most three requests. The pre-decrement takes the counter 3 to 2,
			// then 2 to 1, then 1 to 0, where it stops. The result is true whenever the last
			// response was non-null, even if that response did not start with "ok".
			int countDown = 3;
			do {
				text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			} while(--countDown > 0 && (text == null || !text.startsWith("ok")));
						
			
			output = text != null ? true : false;
			
			return output;
		}
		
		// the remaining models need a stop command per direction
		boolean output = false;
		
		String strUrl = null;

		// Each stop command is its start command plus one: Left 5, Right 7, Up 1 and Down 3.
		switch (pan) {
			case Left:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=5";
				break;

			case Right:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=7";
				break;

			case Up:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=1";
				break;

			case Down:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=3";
				break;

			default:
				break;
		}

		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = text != null ? true : false;
		}

		return output;
	}
	
	
	@Override
	public boolean zoomKeyDown(ZOOM dir) {
		boolean output = false;
		
		// For the flagged models, IN is swapped to OUT, so a zoom-in press sends command 18.
		if(_bInvertZoom) {
			dir = (dir == ZOOM.IN) ? ZOOM.OUT : ZOOM.IN;
		}
		String strUrl = null;

		// Only IN and OUT build a URL; any other value returns false without a request.
		switch (dir) {
			case IN:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=16";
				break;

			case OUT:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=18";
				break;
		}

		if (strUrl != null) {
			downCmdStart();
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = text != null ? true : false;
			downCmdEnd(output);
		}

		return output;
	}

	/**
	 * The direction is swapped here as in zoomKeyDown, so the stop command matches the started zoom.
	 */
	@Override
	public boolean zoomKeyUp(ZOOM dir) {
		boolean output = false;
		if(_bInvertZoom) {
			dir = (dir == ZOOM.IN) ? ZOOM.OUT : ZOOM.IN;
		}
		
		String strUrl = null;

		switch (dir) {
			case IN:
				// The stop commands, 17 and 19, are one above the start commands 16 and 18 in
				// zoomKeyDown.
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=17";
				break;

			case OUT:
				strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=19";
				break;
		}

		if (strUrl != null) {
			upCmdStart(200);
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = text != null ? true : false;
		}

		return output;
	}
	


	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// For the relay-inverted model the requested state is flipped first. After that, true
		// sends command 94 and false sends 95.
		if(m_bInvertRelayByDefault)
			value = !value;
		String strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=" + (value ? "94" : "95");
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		
		// The relay counts as set only when the response starts with "ok". The other command
		// methods accept any non-null response.
		boolean output = text != null && text.startsWith("ok");
		return output;
	}





     @Override
     public AudioStub createAudio() {
        AudioStub output = null;
         
        
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		
		if((hostInfo._miscData != null || isOptionSet(32)) && _strRealUrlRoot.startsWith("http://")) {			
				
			String strUrl = this._strRealUrlRoot + "/videostream.asf";
			output = new AudioFfmpeg(strUrl, getUsername(), getPassword());
			((AudioFfmpeg)output).setRetrieveVideo(true);

		} else {
			output = new AudioFoscamIpcamSeries(this._strRealUrlRoot, getUsername(), getPassword());
		}
       	
        return output;
     }    
    


	@Override
	public void playbackFailed() {
		super.playbackFailed();
		
		// Marks the host so the next createAudio takes the ffmpeg path. An existing value is left
		// unchanged.
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		if(hostInfo._miscData == null)
			hostInfo._miscData = Boolean.TRUE;		
	}




	@Override
	public EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		// Maps a button position to its entry in g_extraLabels.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	};
	
	/**
	 * Top-level buttons. The four OPTIONS entries open the submenus returned by
	 * getExtraButtonList.
	 */
	static final EXTRA_LABEL g_extraLabels[] = {EXTRA_LABEL.AC_MODE_OPTIONS, EXTRA_LABEL.BRIGHTNESS_DECR, EXTRA_LABEL.BRIGHTNESS_INCR, EXTRA_LABEL.CONTRAST_DECR, EXTRA_LABEL.CONTRAST_INCR, EXTRA_LABEL.PATROL_OPTIONS, EXTRA_LABEL.MOTION_OPTIONS, EXTRA_LABEL.LIGHT_OPTIONS, };

	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		
		// Stays null for any label without a submenu.
		EXTRA_LABEL[] output = (EXTRA_LABEL[]) null;
		
		if(EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
			output = g_extraLabelsPatrol;
		else if(EXTRA_LABEL.AC_MODE_OPTIONS.getLabel().equals(strLabel))
			output = g_extraLabelsAcMode;
		else if(EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
			output = ExtraButtons.g_extraLabelsMotion;
		else if(EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
			output = ExtraButtons.g_extraLabelsLight;
		
		return output;		
	}
	
	static final EXTRA_LABEL[] g_extraLabelsPatrol = {EXTRA_LABEL.PAN_HORZ, EXTRA_LABEL.PAN_VERT, EXTRA_LABEL.STOP};
	static final EXTRA_LABEL[] g_extraLabelsAcMode = {EXTRA_LABEL.INDOOR_50HZ_MODE, EXTRA_LABEL.INDOOR_60HZ_MODE, EXTRA_LABEL.OUTDOOR_MODE };

	
	/**
	 * Returns the text between "key=" and the next ';'. For example, "var brightness=128;" with
	 * key "brightness" gives "128". It returns null when the key is not found.
	 */
	public static String getConfigValue(String strConfig, String strKey) {
		String output = null;
		String strFind = strKey + "=";
		int iStart = strConfig.indexOf(strFind);
		if(iStart > 0) {
			iStart += strFind.length();
			int iEnd = strConfig.indexOf(';', iStart);
			output = strConfig.substring(iStart, iEnd);
		}
		
		return output;
	}
	
	
	/**
	 * Runs the request only while m_iContrast is -1, so the values are read at most once per
	 * successful fetch and never refreshed. StringUtils.toint receives 96, 96 and 0 as its second
	 * argument. The method returns false when the contrast is still -1 afterwards, for example
	 * after a null response.
	 */
	public boolean updateCustomState() {
		
		if(m_iContrast == -1) {
			String strUrl = _strRealUrlRoot + "/get_camera_params.cgi";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);			
			if(strHtml != null) {
				String strValue = getConfigValue(strHtml, "brightness");
				m_iBrightness = StringUtils.toint(strValue, 96);
				m_iContrast = StringUtils.toint(getConfigValue(strHtml, "contrast"), 96);
				m_iMode = StringUtils.toint(getConfigValue(strHtml, "mode"), 0);
			}
			
			if(m_iContrast == -1)
				return false;
			
		}			
		
		return true;
	}
	
	
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra) {
		boolean output = false;
		String strUrl = null;
		
		// The mode cases fall through on purpose. Each explicit mode sets m_iMode and drops into
		// AC_MODE, which builds the param=3 URL. AC_MODE alone first loads the state, then cycles
		// the value 0, 1, 2 and back to 0. For example, 2 becomes (2+1)%3 = 0.
		switch (extra) {		

		case OUTDOOR_MODE:
			m_iMode = 2;
		case INDOOR_50HZ_MODE:
			if(extra == EXTRA_LABEL.INDOOR_50HZ_MODE)
				m_iMode = 0;
		case INDOOR_60HZ_MODE:
			if(extra == EXTRA_LABEL.INDOOR_60HZ_MODE)
				m_iMode = 1;
		case AC_MODE:
			
			if(extra == EXTRA_LABEL.AC_MODE) {
				if(!updateCustomState())
					return false;
				m_iMode = (m_iMode + 1) % 3;
			}
			
			strUrl = _strRealUrlRoot + "/camera_control.cgi?param=3&value=" + m_iMode;
			break;

			
		// Brightness moves in steps of 16, kept within 16..240. DECR takes 32 to 16, and 16 stays
		// 16. The case then falls into BRIGHTNESS_INCR, whose check skips the increase, to build
		// the param=1 URL. INCR takes 96 to 112, and 240 stays 240.
		case BRIGHTNESS_DECR:
			if(!updateCustomState())
				return false;
			m_iBrightness = Math.max(16, m_iBrightness - 16);
		case BRIGHTNESS_INCR:
			
			if(extra == EXTRA_LABEL.BRIGHTNESS_INCR) {
				if(!updateCustomState())
					return false;
				m_iBrightness = Math.min(240, m_iBrightness + 16);
			}
			
			strUrl = _strRealUrlRoot + "/camera_control.cgi?param=1&value=" + m_iBrightness;
			break;
			
		// Contrast moves by one within 0..6, falling through in the same way as brightness. For
		// example, 6 stays 6 on INCR and 0 stays 0 on DECR.
		case CONTRAST_DECR:
			if(!updateCustomState())
				return false;
			m_iContrast = Math.max(0, m_iContrast - 1);	
		case CONTRAST_INCR:
			if(extra == EXTRA_LABEL.CONTRAST_INCR) {
				if(!updateCustomState())
					return false;
				m_iContrast = Math.min(6, m_iContrast + 1);			
			}
			
			strUrl = _strRealUrlRoot + "/camera_control.cgi?param=2&value=" + m_iContrast;
			break;
			
			
			
		// This is the same command=1 that panKeyUp sends on its default path.
		case STOP:
			strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=1";
			break;		
			
			
			
			
		case PAN_VERT:
			// command=26 - Start Vertical Patrol
			strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=26";
			break;		
			
		case PAN_HORZ:
			// command=28 - Start Horizontal Patrol
			strUrl = _strRealUrlRoot + "/decoder_control.cgi?command=28";
			break;	
			

		case LIGHT_ON:
		case LIGHT_OFF:
			// One model switches its lamp through set_extra_io.cgi, with one of two fixed value
			// strings. All other models use the relay.
			if ("INSTAR IN-3010".equals(getProvider().getCameraMakeModel())) {
				strUrl = _strRealUrlRoot + "/set_extra_io.cgi?next_url=lamp.htm&value=" + (extra == EXTRA_LABEL.LIGHT_OFF ? "11111111" : "11110111");
			} else {
				// LIGHT_OFF starts as relay true, option 8 flips it, and setRelay may flip it
				// again for the relay-inverted model. For example, LIGHT_ON with neither flip
				// calls setRelay(0, false) and sends command 95. The early return skips the shared
				// request below.
				boolean bRelay = extra == EXTRA_LABEL.LIGHT_OFF;
				if (isOptionSet(8)) {
					bRelay = !bRelay;
				}
				output = setRelay(0, bRelay);
				
				return output;
			}
			

			break;		
			
			
		case MOTION_ON:
		case MOTION_OFF:
			
			// read the current alarm settings so that only motion_armed is changed
			int iArmed = extra == EXTRA_LABEL.MOTION_ON ? 1 : 0;

			// The credentials are placed in the query as well as passed to the loader.
			String strUrlParams = _strRealUrlRoot + String.format("/get_params.cgi?user=%1$s&pwd=%2$s", getUsername(), getPassword());
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrlParams, getUsername(), getPassword(), 15000);

			if(strHtml != null) {
				String alarm_motion_sensitivity = getConfigValue(strHtml, "alarm_motion_sensitivity");
				String alarm_mail = getConfigValue(strHtml, "alarm_mail");
				String alarm_upload_interval = getConfigValue(strHtml, "alarm_upload_interval");
				String alarm_input_armed = getConfigValue(strHtml, "alarm_input_armed");
				String alarm_iolinkage = getConfigValue(strHtml, "alarm_iolinkage");
				String alarm_ioin_level = getConfigValue(strHtml, "alarm_ioin_level");

				// The settings read back are written again unchanged, and only motion_armed is
				// altered. A key that is missing yields null, which String.format writes as the
				// text "null". The schedule and other listed fields are sent empty.
				strUrl = _strRealUrlRoot + String.format("/set_alarm.cgi?user=%1$s&pwd=%2$s&next_url=alarm.htm&motion_armed=%3$d&motion_sensitivity=%4$s&preset=&mail=%5$s&http=&http_url=&upload_interval=%6$s&ioout_level=&schedule_enable=&schedule_sun_0=&schedule_sun_1=&schedule_sun_2=&schedule_mon_0=&schedule_mon_1=&schedule_mon_2=&schedule_tue_0=&schedule_tue_1=&schedule_tue_2=&schedule_wed_0=&schedule_wed_1=&schedule_wed_2=&schedule_thu_0=&schedule_thu_1=&schedule_thu_2=&schedule_fri_0=&schedule_fri_1=&schedule_fri_2=&schedule_sat_0=&schedule_sat_1=&schedule_sat_2=&input_armed=%7$s&iolinkage=%8$s&ioin_level=%9$s", 
								getUsername(), getPassword(), iArmed, alarm_motion_sensitivity, alarm_mail, alarm_upload_interval, alarm_input_armed, alarm_iolinkage, alarm_ioin_level);
			}

			// If the read failed, strUrl is still null, so the method returns false without
			// sending anything.
			break;		
			
		default:
			break;
		}				
			
		
		// A shared send for every case that built a URL; success means any non-null response.
		if(strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strHtml != null;
		}
		
		
		return output;
	}
	
	
	 
	 @Override
	 public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		 return true;
	 }

}
