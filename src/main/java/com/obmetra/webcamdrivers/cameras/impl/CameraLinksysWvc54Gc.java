/*
 * Gives a group of camera models video through CameraStubRtsp plus pan, zoom and preset control.
 * getRtspUrl builds the stream address as an HTTP path with the credentials embedded in it. Each
 * movement method sends one HTTP GET to a camera CGI command through
 * WebCamUtils.loadWebCamTextManual and ignores the reply. The nested provider picks a capability
 * set from the model name and declares host and port addressing on port 80.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraLinksysWvc54Gc extends CameraStubRtsp {
	public static final String CAMERA_LINKSYS_WVC54GC = "Linksys WVC54GC";
	public static final String CAMERA_CISCO_2500 = "Cisco 2500 IP Camera";
	public static final String CAMERA_PLANET_ICA150_MPEG4 = "Planet ICA-150 MPEG4";
	public static final String CAMERA_SONY_SNC_M1M3_MPEG4 = "Sony SNC-M1/M3 MPEG4";
	public static final String CAMERA_LINKSYS_WVC54G_MPEG4 = "Linksys WVC54G MPEG4";

	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			// Only the exact Sony model string gets CAPABILITIES_SONY_M1M3; every other model,
			// including unknown strings, gets CAPABILITIES.
			super(strCategory, strModel, CAMERA_SONY_SNC_M1M3_MPEG4.equals(strModel) ? CAPABILITIES_SONY_M1M3 : CAPABILITIES);
		}
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.WEB_HOST_PORT;
		}
		public int getDefaultPort() {
			return 80;
		}
	}
    
	static final String TAG = CameraLinksysWvc54Gc.class.getSimpleName();
	static final int CAPABILITIES = 4097;
	static final int CAPABILITIES_SONY_M1M3 = 4367;
	
    static final String URL_PATH_VIDEO = "/img/video.asf";

    public CameraLinksysWvc54Gc(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
        super(cp, strUrlRoot, strUsername, strPassword);
    }

    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl = m_strUrlRoot + URL_PATH_VIDEO;
		// The credentials go into the URL through addAuthToHttpUrl instead of being passed to the
		// caller separately.
		strUrl = addAuthToHttpUrl(strUrl, getUsername(), getPassword());
		return strUrl;
	}

    public boolean gotoHomePosition() {
		// The home position is sent as preset 0, with the same ",10" suffix that gotoPreset uses.
		String strUrl = m_strUrlRoot + "/command/presetposition.cgi?PresetCall=0,10";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		// The reply from loadWebCamTextManual is discarded, so true means only that the request
		// was sent, not that the camera moved.
		return true;
    }

    public boolean gotoPreset(int iPreset) {
		// iPreset is inserted unchecked; for example gotoPreset(3) requests PresetCall=3,10.
		String strUrl = m_strUrlRoot + "/command/presetposition.cgi?PresetCall=" + iPreset + ",10";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
    }

	public boolean panKeyDown(PanDirection pan) {
		String strUrl = null;

		// AreaZoom takes a horizontal offset in the first field and a vertical offset in the
		// second: Left and Right send -200 and 200, Up sends 150 and Down sends -150.
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + "/command/ptzf.cgi?AreaZoom=-200,0,0,0";
			break;
		case Right:
    		strUrl = m_strUrlRoot + "/command/ptzf.cgi?AreaZoom=200,0,0,0";
			break;
		case Up:
    		strUrl = m_strUrlRoot + "/command/ptzf.cgi?AreaZoom=0,150,0,0";
			break;
		case Down:
    		strUrl = m_strUrlRoot + "/command/ptzf.cgi?AreaZoom=0,-150,0,0";
			break;
		// Any other direction builds no URL, so no request is sent and false is returned.
		default:
			break;
		}
		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		String strUrl = null;

		// IN and OUT each send a fixed RelativeZoom code; any other value sends nothing and
		// returns false.
		switch (dir) {
		case IN:
    		strUrl = m_strUrlRoot + "/command/ptzf.cgi?RelativeZoom=0200";
			break;
		case OUT:
    		strUrl = m_strUrlRoot + "/command/ptzf.cgi?RelativeZoom=FE00";
			break;
		default:
			break;
		}

		if (strUrl != null) {
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return true;
		}
		return false;
	}
}
