/*
 * Drives a network camera through its HTTP CGI URLs: video frames, pan, zoom, presets, a relay,
 * audio and a set of extra buttons. getBitmap keeps one MJPEG stream open while the view is
 * visible and fetches single JPEGs otherwise. The first single fetch also tests whether the camera
 * accepts the resolution parameter, and _bUseResolutionPostfix stays null until that test or
 * option bit 32 settles it. The open stream lives in _is, _s and endMarker, which lostFocus closes
 * and clears. Sound buttons work only after getSoundLabels has filled _soundIds, because
 * extraButtonKeyDown turns a sound label into a list index and looks up the clip id there.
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
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class CameraAxis extends CameraInterface.Stub {
	
	static final String URL_PATH_IMAGE = "/axis-cgi/jpg/image.cgi?date=1&clock=1";
	static final String URL_PATH_MJPEG = "/axis-cgi/mjpg/video.cgi?date=1&clock=1";	
	/**
	 * String.format fills width then height, so 640 and 480 give "&resolution=640x480".
	 */
	static final String RESOLUTION_POSTFIX = "&resolution=%1$dx%2$d";;
	/**
	 * Three states: null means not yet tested and the postfix is sent, true means the camera
	 * accepted it, and false means it is left out, either because the test fetch failed or because
	 * option bit 32 is set.
	 */
	Boolean _bUseResolutionPostfix = null;

	public CameraAxis(CameraProviderInterface providerInterface, String strUrlRoot, String strUsername, String strPassword) {
		super(providerInterface, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}	

	@Override
	public void setBitOptions(int iBitOptions) {
		super.setBitOptions(iBitOptions);		

		// option bit 32 turns off the resolution parameter in image urls
		if (isOptionSet(32))
		{
			// Only ever sets false, so clearing the bit later does not bring the postfix back.
			_bUseResolutionPostfix = false;
		}
	}

	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		// Streaming needs the parameter test to be done, so the first visible call takes the
		// single-image branch below, runs the test there and then recurses back into this branch.
		if (bIsVisible && _bUseResolutionPostfix != null) {
			if (_is == null) {
				String strUrl = URL_PATH_MJPEG + ((_bUseResolutionPostfix != null && _bUseResolutionPostfix == false)?"":RESOLUTION_POSTFIX);
				strUrl = m_strUrlRoot + String.format(strUrl, iScreenWidth, iScreenHeight);
				try {
					// The stream is opened once and reused by later calls. If opening fails, _is
					// stays null, this call returns null and the next call tries again.
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					// The JPEG end marker is taken from the stream's response headers, with
					// END_MARKER passed as the default.
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				}
				catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);					
				}
			}

			if (_is != null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
				}
				catch (Exception e) { }

				// A failed read or an interrupted thread closes the stream, so the next visible
				// call reconnects from scratch.
				if (output == null || Thread.currentThread().isInterrupted())
				{
					lostFocus();
				}				
			}								
		}
		else {
			// Frames fetched while not visible do not use the stream, so any open one is closed
			// first.
			lostFocus();
			
			String strUrl = URL_PATH_IMAGE + ((_bUseResolutionPostfix != null && _bUseResolutionPostfix == false)?"":RESOLUTION_POSTFIX);
			strUrl = m_strUrlRoot + String.format(strUrl, iScreenWidth, iScreenHeight);
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);		
		
			// Test step. If the first fetch with the postfix works, it stays on. If it fails, the
			// postfix is turned off, the initial scale-down changes from (1, 1) to (1, 2) and the
			// call runs once more. It cannot loop, because the flag is no longer null.
			if (_bUseResolutionPostfix == null)
			{
				_bUseResolutionPostfix = (output != null);
				if (output == null)
				{
					getScaleState().setInitialScaleDown(1, 2);
					if (!Thread.currentThread().isInterrupted())
					{						
						output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}					
				}
			}
		}

		return output;
	}
	
	InputStream _is;
	WebCamUtils.CreateSocketResponse _s;	
	byte[] endMarker;

	/**
	 * Clears both fields so that getBitmap's _is == null check opens a new stream.
	 */
	public void lostFocus() {		
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	/**
	 * getSoundLabels writes camera clip names into shared label objects as description overrides.
	 * This removes them and drops the cached lists, so the next sound menu reads the camera again.
	 */
	public void logout() {	
		if (_soundLabels != null) {			
			for (ExtraButtons.EXTRA_LABEL label : _soundLabels) {
				label.setDescriptionOverride(null);
			}
			_soundLabels = null;
			_soundIds = null;
		}
	}	

	@Override
	public boolean gotoHomePosition() {						
		String strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=home";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// The response text is not checked, so the result is true whenever the request returns.
		return true;
	}	
	
	@Override
	public boolean gotoPreset(int iPreset) {						
		String strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?gotoserverpresetno=" + iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}	
	
	@Override
	public boolean setPreset(int iPreset) {								
		
		String strUrl = m_strUrlRoot + "/axis-cgi/com/ptzconfig.cgi?setserverpresetno=" + iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		return true;
	}	
	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		
		String strUrl = null;
		
		// Any other direction leaves strUrl null, sends nothing and returns false.
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=left";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=right";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=up";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=down";
			break;					
		}
		
		if (strUrl != null) {			
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
		}
		
		return output;		
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output = false;
			
		String strUrl = null;
		
		switch (dir) {
		case IN:
			// rzoom asks for a relative zoom step, +1000 to zoom in and -1000 to zoom out.
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?rzoom=1000";
			break;			
		case OUT:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?rzoom=-1000";
			break;					
		}
		
		if (strUrl != null) {			
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;			
		}
		
		return output;
	}

	@Override
	public boolean setRelay(int relay, boolean bOn) {					
		// The output action ends in "/" when bOn is true and in a single backslash when it is
		// false. The result is true whenever any response text comes back.
		String strUrl = m_strUrlRoot + "/axis-cgi/io/output.cgi?action=1:" + (bOn?"/":"\\");		
		
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		
		boolean output = (strHtml != null);
		
		return output;
	}	

	@Override
	public AudioStub createAudio() {
		String strUrlPlayback = m_strUrlRoot + "/axis-cgi/audio/receive.cgi?httptype=singlepart";
		String strUrlRecord = m_strUrlRoot + "/axis-cgi/audio/transmit.cgi";
		
		// Audio gets two URLs: receive.cgi for playback from the camera and transmit.cgi for
		// sending audio to it.
		AudioStub output = new AudioAxisSeries(strUrlPlayback, strUrlRecord, getUsername(), getPassword());

		return output;
	}	
	
	/**
	 * The order of this array sets the extra-button indices; getExtraButtonLabel picks from it by
	 * position.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new EXTRA_LABEL[] {
		EXTRA_LABEL.FOCUS_DECR, EXTRA_LABEL.AUTO_FOCUS, EXTRA_LABEL.FOCUS_INCR,
		EXTRA_LABEL.IRIS_DECR, EXTRA_LABEL.AUTO_IRIS, EXTRA_LABEL.IRIS_INCR,
		EXTRA_LABEL.LIGHT_OPTIONS, EXTRA_LABEL.TRIGGER_OPTIONS, EXTRA_LABEL.SOUND_OPTIONS
	};
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsTrigger = new EXTRA_LABEL[] {
			EXTRA_LABEL.TRIGGER_OFF, EXTRA_LABEL.TRIGGER_ON
	};	
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButtonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButtonIndex);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		ExtraButtons.EXTRA_LABEL[] output = null;
		
		// Submenus are matched by label text, and an unknown label returns null.
		if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
			output = ExtraButtons.g_extraLabelsLight;
		}
		else if (EXTRA_LABEL.TRIGGER_OPTIONS.getLabel().equals(strLabel)) {			
			output = g_extraLabelsTrigger;
		}
		else if (EXTRA_LABEL.SOUND_OPTIONS.getLabel().equals(strLabel)) {
			// The sound list loads lazily and can be null if the camera page could not be read or
			// held no clips.
			output = getSoundLabels();
		}
		
		return output;
	}	
	
	int[] _soundIds;	
	ExtraButtons.EXTRA_LABEL[] _soundLabels;
	
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra) {					
		String strUrl = null;
		
		switch (extra) {
		case FOCUS_DECR:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?camera=1&rfocus=-2500";
			break;
		case AUTO_FOCUS:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?camera=1&autofocus=on";
			break;			
		case FOCUS_INCR:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?camera=1&rfocus=2500";
			break;
		
		case IRIS_DECR:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?camera=1&riris=-250";
			break;		
		case AUTO_IRIS:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?camera=1&autoiris=on";
			break;			
		case IRIS_INCR:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?camera=1&riris=250";
			break;
		
		case LIGHT_OFF:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?backlight=off";
			break;
		case LIGHT_ON:
			strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?backlight=on";
			break;
			
		case TRIGGER_OFF:
			strUrl = m_strUrlRoot + "/axis-cgi/io/virtualinput.cgi?action=6:\\";
			break;
		case TRIGGER_ON:
			strUrl = m_strUrlRoot + "/axis-cgi/io/virtualinput.cgi?action=6:/";
			break;			
			
		case SOUND1:
		case SOUND2:
		case SOUND3:
		case SOUND4:
		case SOUND5:
		case SOUND6:
		case SOUND7:
		case SOUND8:
		case SOUND9:
		{			
			String strLabel = extra.getLabel();
			// Turns the label into a zero-based index. If the text after its first character is
			// "3", the index is 2, and text that does not parse gives index 0.
			int iSoundIndex = StringUtils.toint(strLabel.substring(1), 1) - 1;
			// getSoundUrl gives null when the sounds have not been loaded or the index is past the
			// end of the list.
			strUrl = getSoundUrl(iSoundIndex);
			break;
		}			
		}
		
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	
		boolean output = (strHtml != null);
	
		return output;				
	}	

	// reads up to 10 media clip ids and names from the camera's view page
	ExtraButtons.EXTRA_LABEL[] getSoundLabels() {					
		// Cached. The page is parsed again only after logout clears _soundLabels.
		if (_soundLabels == null) {
			String strUrl = m_strUrlRoot + "/view/view.shtml";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			
			if (strHtml != null) {
				int iStart;
				iStart = StringUtils.indexOf(strHtml, "root_MediaClip_MaxGroups", 0, true);
				// The parse needs the MaxGroups marker found past position 0; otherwise no sounds
				// are set.
				if (iStart > 0) {
					HashMap<Integer, String> map = new HashMap<Integer, String>();
					while (true) {
						iStart = StringUtils.indexOf(strHtml, "root_MediaClip_M", iStart, true);

						if (iStart >= 0) {
							int iEnd = strHtml.indexOf("_", iStart);
							// The text from iStart to the next underscore is parsed as the clip
							// id, so iStart must point just past the matched prefix. A repeated id
							// overwrites the earlier name, so the map holds distinct ids only.
							Integer soundId = StringUtils.toInteger(strHtml.substring(iStart, iEnd), null);

							iStart = StringUtils.indexOf(strHtml, "=\"", iEnd, true);
							iEnd = strHtml.indexOf("\"", iStart);
							String strName = strHtml.substring(iStart, iEnd);					
							
							map.put(soundId, strName);
							
							// Moves past the current entry so the next search finds the following
							// clip.
							iStart = strHtml.indexOf("_Type", iEnd);
						}
						else {
							break;
						}					
						
						// Stops after 10 distinct clips.
						if (map.size() >= 10)
						{
							break;		
						}
					}
					
					if (map.size() > 0) {														
						final ExtraButtons.EXTRA_LABEL[] defaultLabels = ExtraButtons.g_extraLabelsSounds;
						
						_soundLabels = new ExtraButtons.EXTRA_LABEL[map.size()];
						_soundIds = new int[map.size()];
						
						int i = 0;
						// HashMap order is not the page order, but labels and ids are filled at
						// the same index i. Because of that, the index derived from a label in
						// extraButtonKeyDown finds its matching clip id.
						for (Map.Entry<Integer, String> entry : map.entrySet()) {
							_soundLabels[i] = defaultLabels[i];							
							// Sets the override on the shared label object itself, which is why
							// logout has to reset it.
							_soundLabels[i].setDescriptionOverride(entry.getValue());							
							_soundIds[i] = entry.getKey();;
							i++;
						}						
					}
				}
			}
		}
		
		return _soundLabels;
	}
	
	String getSoundUrl(int iSoundIndex) {
		String output = null;
		
		if (_soundIds != null && iSoundIndex < _soundIds.length) {
			int iSoundId = _soundIds[iSoundIndex];
			output = m_strUrlRoot + "/axis-cgi/playclip.cgi?clip=" + iSoundId;
		}
		
		return output;
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// Tells callers that visible and background frames come from different methods, matching
		// getBitmap's split between the stream and single fetches.
		return true;
	}

	/**
	 * Default capability mask used by the two-argument provider constructor.
	 */
	static final int CAPABILITIES = 54031;	
	
	public static final String CAMERA_AXIS_WEB_CAM = "Axis Web Cam";
	public static final String CAMERA_AXIS_IP_CAM = "Axis IP Camera";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel, int iCapabilities) {
			super(strCategory, strModel, iCapabilities);
		}
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}		
		
		/**
		 * A setup hint for audio, returned as fixed text.
		 */
		public String getComment() {
			return "For audio, select the g726 audio codec in camera's settings and password type to 'encrypted and unencrypted'.";
		}
	}
}
