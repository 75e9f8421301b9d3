/*
 * Drives a group of network cameras that share one HTTP interface. Visible frames come from a
 * kept-open MJPEG connection, and background frames, or frames after MJPEG is turned off, come
 * from single JPEG snapshot requests. Pan, preset, home, zoom, motion-detection and infrared
 * commands are plain requests to CGI paths under the URL root. getBitmap keeps the socket, its
 * stream and the frame end marker in fields across calls, and lostFocus closes and clears them so
 * that the next visible call reconnects. A nested provider registers models with this class's
 * capability mask.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraHamaEdimaxLogilink extends CameraInterface.Stub {

	public static final String CAMERA_HAMA_M360 = "Hama M360";
	public static final String CAMERA_EDIMAX_IC1520 = "Edimax IC-1520";
	public static final String CAMERA_EDIMAX_IC7010 = "Edimax IC-7010PTn";
	public static final String CAMERA_EDIMAX_IC7000 = "Edimax IC-7000";
	public static final String CAMERA_PLANET_ICA = "Planet ICA-M220";
	public static final String CAMERA_LOGILINK_WC0004 = "Logilink WC0004A";
	public static final String CAMERA_LOGILINK_WC0007 = "Logilink WC0007";
	public static final String CAMERA_PLANEX_CSWMV04 = "Planex CS-WMV04";
	public static final String CAMERA_INTELLINET_NSC18 = "Intellinet NSC18";
	public static final String CAMERA_MICRONET_SP5532SPSW = "Micronet SP5532SP/SW";
	public static final String CAMERA_PROCCTV_CAMVIEW_H = "PROCCTV CamView H Series";
	
	/**
	 * Capability bit mask passed to the provider constructor.
	 */
	final static int CAPABILITIES = 20495;
	
	/**
	 * Top-level extra buttons indexed by getExtraButtonLabel. Each label opens a sub-list chosen
	 * in getExtraButtonList.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]
	{
		ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
		ExtraButtons.EXTRA_LABEL.MORE_OPTIONS
	};
	/**
	 * Sub-list for MORE_OPTIONS. In extraButtonKeyDown these two labels send zoom=0 and zoom=1.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabelsMore = new ExtraButtons.EXTRA_LABEL[]
	{
		ExtraButtons.EXTRA_LABEL.MODE_DECR,
		ExtraButtons.EXTRA_LABEL.MODE_INCR
	};
	
	public CameraHamaEdimaxLogilink(CameraProviderInterface classstub, String strUrlRoot, String strUsername, String strPassword) {
		super(classstub, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(2, 2);
	}
	
	@Override
	public void setBitOptions(int options) {
		super.setBitOptions(options);
		// bit option 32 disables mjpeg streaming
		m_bUseMjpeg = !isOptionSet(32);
	}

	/**
	 * Both paths go through String.format with username and password arguments. They hold no
	 * format specifiers, so the extra arguments are ignored and the path is appended unchanged.
	 */
	final static String URL_PATH_MJPEG = "/snapshot.cgi";
	final static String URL_PATH_IMAGE = "/snapshot.jpg";
	
	/**
	 * Starts true. It is cleared by bit option 32 or by a failed or empty MJPEG connection, and it
	 * stays cleared until setBitOptions runs again.
	 */
	boolean m_bUseMjpeg = true;
	/**
	 * Stream, socket response and end marker belong to one open MJPEG connection. They are set
	 * together in getBitmap and released together in lostFocus.
	 */
	InputStream _is; 
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		
		Bitmap dbm = null;
		int iScaleDown;

        // Only visible calls stream. Background calls take the snapshot branch even when MJPEG is
        // enabled.
        if (bIsVisible && m_bUseMjpeg) {
	        
			boolean bNewConn = false;
			// An open connection is reused, so each visible call reads just the next frame from
			// it.
			if (_s == null) {
				
				bNewConn = true;
				String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getUsername(), getPassword());
		        try {
		        	_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
		        	_is = _s.getInputStream();
		    		List<Header> headers = _s.getResponseHeadersMap();
		    		endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
		        }
		        catch (Exception e) {
		        	// Any failure here turns MJPEG off, so later calls fall through to snapshots.
		        	Log.d(TAG, "create mjpeg connection failed", e);
		        	m_bUseMjpeg = false;
		        }
			}
			if (_s != null) {
		        
				iScaleDown = getScaleState().getScaleDown(bIsVisible);
	        	// Read errors are swallowed and handled the same as a missing frame.
	        	try { dbm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);}
	        	catch (Exception e) {}
				
				// Closing on a null frame or an interrupt makes the next visible call open a new
				// connection instead of reading a broken stream.
				if (dbm == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
				// a fresh mjpeg connection that yields nothing: fall back to single snapshots
				if (bNewConn && dbm == null) {
					m_bUseMjpeg = false;
					// The recursion runs at most once. The flag is now false, so the nested call
					// takes the snapshot branch: fresh stream, no frame, flag cleared, one
					// snapshot returned.
					if (!Thread.currentThread().isInterrupted())
						dbm = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
		}
		else {
			// Releases any stream left from visible mode, so a background poll does not hold the
			// MJPEG connection open.
			lostFocus();
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsername(), getPassword());
			iScaleDown = getScaleState().getScaleDown(bIsVisible);
        	dbm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		
		return dbm;
	}
	
	@Override
	public void lostFocus() {
		// Stream and socket are nulled after closing, which is what getBitmap tests to decide
		// whether to reconnect.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	
	@Override
	public boolean gotoHomePosition() {
		String strUrl;
		String text;
		
		strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?move=center";
        text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
        
		// Success means only that a response body came back, not that the camera moved.
		return text != null;
	}
	
	@Override
	public boolean gotoPreset(int iPreset) {
		String strUrl;
		String text;
		
		// Presets are numbered from 1 here and from 0 on the camera: preset 1 sends
		// gotoserverpresetIndex=0.
		strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?gotoserverpresetIndex=" + (iPreset-1);
        text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
        
		return text != null;
	}	
	@Override
	public boolean panKeyDown(PanDirection pan) {
		
		boolean success = false;
		String strUrl = null;
		
    	switch (pan) {
        	default: break;
        	case Left: {
        		strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?move=left&ptspeed=20";
        	} break;
        	case Right: {
        		strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?move=right&ptspeed=20";
        	} break;
        	case Up: {
        		strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?move=up&ptspeed=20";
        	} break;
        	case Down: {
        		strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?move=down&ptspeed=20";
        	} break;
    	}
    	// Returns true for any of the four directions whatever the request's outcome. Other
    	// directions send nothing and return false.
    	if (strUrl != null) {
            WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
            success = true;
    	}
		
		return success;
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// Matches getBitmap, which picks streaming or snapshots from bIsVisible.
		return true;
	}

	@Override
	public AudioStub createAudio() {
		String strUrlPlayback = m_strUrlRoot + "/camera-cgi/audio/receive.cgi";
		String strUrlRecord = m_strUrlRoot + "/camera-cgi/audio/transmit.cgi";
		// The playback and record CGI URLs share the camera's credentials.
		AudioStub audio = new AudioEdimaxGsm0610(strUrlPlayback, strUrlRecord, getUsername(), getPassword());
		return audio;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strExtraLabel) {
		
		ExtraButtons.EXTRA_LABEL[] extraLabels = null;
		
		// Maps a sub-menu label to its button list. A label that matches none of the three returns
		// null.
		if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strExtraLabel)) {
			extraLabels = ExtraButtons.g_extraLabelsMotion;
		}
		else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strExtraLabel)) {
			extraLabels = ExtraButtons.g_extraLabelsLight;
		}
		else if (ExtraButtons.EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(strExtraLabel)) {
			extraLabels = g_extraLabelsMore;
		}
				
		return extraLabels;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		
		String strUrl = null;
		
		switch (extraLabel) {
	    	default: break;
			case MOTION_ON: {
				strUrl = m_strUrlRoot + "/form/enet?enet_source=md.asp&enet_avs_md_enable=Yes";
			} break;
			case MOTION_OFF: {
				strUrl = m_strUrlRoot + "/form/enet?enet_source=md.asp&enet_avs_md_enable=No";
			} break;
			case LIGHT_ON: {
				strUrl = m_strUrlRoot + "/form/enet?enet_avs_ir_type=1";
			} break;
			case LIGHT_OFF: {
				strUrl = m_strUrlRoot + "/form/enet?enet_avs_ir_type=0";
			} break;
			case MODE_DECR: {
				strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?zoom=0";
			} break;
			case MODE_INCR: {
				strUrl = m_strUrlRoot + "/camera-cgi/com/ptz.cgi?zoom=1";
			} break;
		}
		// The result of the request is not checked, and the method always reports true.
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		
		return true;
	}
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        
        public CameraProvider(String strCategory, String strModel) {
            // Every model registered through this provider gets the same CAPABILITIES mask.
            super(strCategory, strModel, CAPABILITIES);
        }

	} 

}
