/*
 * Streams mjpeg from an i-Catcher Console by first reading its feed list to find a feed id, then
 * reusing that id for pan, zoom and preset commands. getMjpegUrl fetches feedlist.json, picks the
 * id matching the camera instance, stores it in _strSessionKey and returns the stream URL. Each
 * PTZ method builds a control.htm request from that stored id and reports success only when the
 * response contains "OK", so these methods depend on getMjpegUrl having found an id.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraICatcherConsole extends CameraStubMjpeg {
	public static final String CAMERA_ICATCHER_CONSOLE = "i-Catcher Console";

	public static class CameraProvider extends CameraProviderInterface.ClassStub{
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	static final int CAPABILITIES = 287;

	/**
	 * %% yields a literal %, so the id is wrapped in encoded braces: id abc gives feed=%7Babc%7D.
	 */
	static final String URL_PATH_MJPEG = "/video.mjpg?feed=%%7B%1$s%%7D";

	/**
	 * Holds the feed id from the last successful feed-list parse; it stays null until one is
	 * found.
	 */
	String _strSessionKey;
	
	public CameraICatcherConsole(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		String output = null;

		String strUrl = m_strUrlRoot + "/feedlist.json?assignto=feeds";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), WebCamUtils.CONN_TIMEOUT);

		if (strHtml != null){
			String strPrefix = "\"id\":\"{";
			String strSuffix = "}";
			
			// getValueBetween is called instance-number times, each time continuing from pCurr, so
			// camera instance 2 takes the second id in the list.
			int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
			Ptr<Integer> pCurr = new Ptr<Integer>();
			pCurr.set(0);
			for (int i = 0; i <= iCamInstance; i++){
				_strSessionKey = StringUtils.getValueBetween(strHtml, strPrefix, strSuffix, pCurr);
			}
		}
		// If the feed-list fetch failed, an id from an earlier call is reused; the method returns
		// null only if no id was ever found.
		if (_strSessionKey != null){
			output = m_strUrlRoot + String.format(URL_PATH_MJPEG, _strSessionKey);
		}

		return output;
	}

	@Override
	public boolean gotoHomePosition(){
		// The home position is sent as preset 0.
		String strUrl = m_strUrlRoot + String.format("/ptz/control.htm?feed=%%7B%1$s%%7D&move=preset&preset=0", _strSessionKey);
		final int timeout = 15000;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), timeout);
		boolean output = text != null && text.contains("OK");
		return output;
	}

	@Override
	public boolean gotoPreset(int iPreset){
		// The preset number is joined onto the format string before formatting.
		String strUrl = m_strUrlRoot + String.format("/ptz/control.htm?feed=%%7B%1$s%%7D&move=preset&preset=" + iPreset, _strSessionKey);
		final int timeout = 15000;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), timeout);
		boolean output = text != null && text.contains("OK");
		return output;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;
		// Only these four directions build a URL. Any other direction sends nothing and returns
		// false. Each move uses a step of angle=5.
		switch (pan){
		case Left:
			strUrl = m_strUrlRoot + String.format("/ptz/control.htm?feed=%%7B%1$s%%7D&move=left&angle=5", _strSessionKey);
			break;
		case Right:
			strUrl = m_strUrlRoot + String.format("/ptz/control.htm?feed=%%7B%1$s%%7D&move=right&angle=5", _strSessionKey);
			break;
		case Up:
			strUrl = m_strUrlRoot + String.format("/ptz/control.htm?feed=%%7B%1$s%%7D&move=up&angle=5", _strSessionKey);
			break;
		case Down:
			strUrl = m_strUrlRoot + String.format("/ptz/control.htm?feed=%%7B%1$s%%7D&move=down&angle=5", _strSessionKey);
			break;
		}

		if (strUrl != null){
			final int timeout = 15000;
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), timeout);
			output = text != null && text.contains("OK");
		}
		return output;
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output = false;

		String strUrl = null;
		// Zoom follows the pan pattern: other values send nothing and return false.
		switch (dir){
		case IN:
			strUrl = m_strUrlRoot + String.format("/ptz/control.htm?feed=%%7B%1$s%%7D&zoom=in&angle=5", _strSessionKey);
			break;
		case OUT:
			strUrl = m_strUrlRoot + String.format("/ptz/control.htm?feed=%%7B%1$s%%7D&zoom=out&angle=5", _strSessionKey);
			break;
		}
		
		if (strUrl != null){
			final int timeout = 15000;
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), timeout);
			output = text != null && text.contains("OK");
		}
		return output;
	}
}
