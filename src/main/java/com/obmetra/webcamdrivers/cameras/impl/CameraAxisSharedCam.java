/*
 * Drives shared public Axis cameras, where pan/tilt/zoom control is queued between viewing
 * sessions. Every PTZ, preset and relay action calls grabControl first. On its first successful
 * call, grabControl gets a session cookie from ptz.cgi and keeps it in _headers as a Cookie
 * header. On each call it asks ptzqueue.cgi where this session stands in the queue. The command is
 * sent with the same cookie only if the position is 0 or 1, and it counts as a success when a
 * non-null response comes back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class CameraAxisSharedCam extends CameraAxis {
	static public final String CAMERA_AXIS_SHARED_WEB_CAM = "Axis Public WebCam";
	
	/**
	 * Holds the single session Cookie header once it has been obtained. It stays null until then,
	 * and the same header goes with every queue query and every command.
	 */
	ArrayList<Header> _headers;

	public CameraAxisSharedCam(CameraProviderInterface camData, String strUrlRoot, String strUsername, String strPassword) {
		super(camData, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}


	final static int CAPABILITIES = 21263;
	
	public static class CameraProvider extends CameraAxis.CameraProvider {
		public CameraProvider(String strCategory,
				String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	// position 0 or 1 in the ptz queue means this session has control
	boolean hasControl(String strHtml) {
		// The queue position is read from the first a name="..." attribute in the response, so a
		// name="1" gives 1 and control. A missing or non-numeric value becomes -1, and a name="3"
		// gives 3, so both mean no control.
		int iQueueOrder = StringUtils.toint(StringUtils.getValueBetween(strHtml, "a name=\"", "\""), -1);
		return iQueueOrder == 0 || iQueueOrder == 1;
	}
	boolean grabControl() {
		boolean bRv = false;
		// The cookie is fetched only once. If that fails, _headers stays null and the next call
		// tries again.
		if (_headers == null) {
			String strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?query=position,limits&camera=1&html=no&imagerotation=0";
			String strCookieOnly = WebCamUtils.getCookieManual(strUrl, getUsername(), getPassword(), null);
			if (strCookieOnly != null) {
				_headers = new ArrayList<Header>();
				_headers.add(new BasicHeader("Cookie", strCookieOnly));
			}
		}
		// The queue is checked again before every command, because this session can lose its place
		// in the queue between calls.
		if (_headers != null) {
			String strUrl = m_strUrlRoot + "/axis-cgi/com/ptzqueue.cgi?control=query&tagresponse=yes&camera=1";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), _headers, 15000);
			bRv = hasControl(strHtml);
		}
		return bRv;
	}

	@Override
	public boolean gotoHomePosition() {
		boolean bRv = false;
		if (!grabControl()) {
			return false;
		}
        String strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?move=home";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), _headers, 15000);
		bRv = strHtml != null;
		return bRv;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		boolean bRv = false;
		if (!grabControl()) {
			return false;
		}
        String strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?gotoserverpresetno=" + iPreset;
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), _headers, 15000);
		bRv = strHtml != null;
		return bRv;
	}

	@Override
	public boolean panKeyDown(PanDirection dir) {
		boolean bRv = false;
		if (!grabControl()) {
			return false;
		}
		String strUrl = null;
		// Directions without a case send no request and return false, even though control was
		// granted.
		switch (dir) {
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
			default:
				break;
		}
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), _headers, 15000);	
			if (strHtml != null) {
				bRv = true;
			}
		}
		return bRv;
	} 

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bRv = false;
		if (!grabControl()) {
			return false;
		}
		String strUrl = null;
		switch (dir) {
			case IN:
				// Zoom is relative: each key press sends a fixed step of +1000 or -1000.
				strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?rzoom=1000";
				break;
			case OUT:
				strUrl = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?rzoom=-1000";
				break;
			default:
				break;
		}
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), _headers, 15000);	
			if (strHtml != null) {
				bRv = true;
			}
		}
		return bRv;
	} 

	@Override
	public boolean setRelay(int iRelay, boolean arg1) {
		boolean bRv = false;
		if (!grabControl()) {
			return false;
		}
        // Output 1 is always the one addressed. When arg1 is true the request carries "/", and
        // when it is false it carries "\".
        String strUrl = m_strUrlRoot + "/axis-cgi/io/output.cgi?action=1:" + (arg1 ? "/" : "\\");
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), _headers, 15000);
		bRv = strHtml != null;
		return bRv;
	}

}
