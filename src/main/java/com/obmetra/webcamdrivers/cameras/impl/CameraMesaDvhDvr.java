/*
 * Drives a DVR that serves per-channel JPEG snapshots and pan/zoom commands through one CGI, with
 * the credentials carried in the query string. getBitmap builds and caches the image URL on its
 * first call. If that load fails, it fetches the same URL once as text, takes the "/jview/" path
 * found there as the new image URL, and retries. _bTriedHtmlLink limits this fallback to once per
 * instance.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraMesaDvhDvr extends CameraInterface.Stub {

	public final static String CAMERA_MESA_DVH="Mesa DVH DVR";
	public final static String CAMERA_APEX_AL="Apex AL DVR";
	public final static String CAMERA_HUNT_HDR16RP="Hunt HDR-16RP";
	public final static String CAMERA_NUVICO_AL="Nuvico AL DVR";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}}

	final static int CAPABILITIES = 281;

	public CameraMesaDvhDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Placeholders in order: channel from getCamInstance, username, password, width, height.
	 */
	final static String URL_PATH_IMAGE = "/cgi-bin/jpg.cgi?refresh=0&channel=%1$s&id=%2$s&pass=%3$s&resolution=%4$sx%5$s&oldbrowser=1";

	String _strImageUrl = null;
	boolean _bTriedHtmlLink = false;

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Built only when null, so the width and height from the first call stay in the URL even
		// if the screen size changes later.
		if (_strImageUrl==null)
			_strImageUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance(), getUsername(), getPassword(), iScreenWidth, iScreenHeight);
		


		Bitmap output = null;
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		output = WebCamUtils.loadWebCamBitmapManual(_strImageUrl, getUsername(), getPassword(), iScaleDown);
		
		if (output==null && !_bTriedHtmlLink) {
			_bTriedHtmlLink = true;
			// The text is fetched without credentials, because they are already in the query
			// string.
			String strHtml = WebCamUtils.loadWebCamTextManual(_strImageUrl, null, null, 15000);
			// Cleared first, so if no link is found the next call rebuilds the default URL from
			// the template.
			_strImageUrl = null;
			if (strHtml!=null) {
				// look for the real image url
				int iStart = strHtml.indexOf("/jview/");
				if (iStart<0)
					return null;
				// Example: for html containing src='/jview/a.jpg', iStart points at "/jview/" and
				// iEnd at the closing quote, giving "/jview/a.jpg".
				int iEnd = strHtml.indexOf("'", iStart);
				if (iEnd<0)
					return null;
				_strImageUrl = m_strUrlRoot + strHtml.substring(iStart, iEnd);
			}
			if (_strImageUrl!=null && !Thread.currentThread().isInterrupted()) {
				// The recursion ends because _bTriedHtmlLink is already true, so a second failure
				// returns null.
				output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
		}

		
		return output;
	}

	@Override
	public boolean panKeyDown(PanDirection dir) {
		String strUrl = null;
		// Only these four directions produce a URL; any other value leaves strUrl null and returns
		// false.
		switch (dir) {
		case Left:
			strUrl = "/cgi-bin/jpg.cgi?id=%1$s&pass=%2$s&channel=%3$s&ptzcmd=L";
			break;
		case Right:
			strUrl = "/cgi-bin/jpg.cgi?id=%1$s&pass=%2$s&channel=%3$s&ptzcmd=R";
			break;
		case Up:
			strUrl = "/cgi-bin/jpg.cgi?id=%1$s&pass=%2$s&channel=%3$s&ptzcmd=U";
			break;
		case Down:
			strUrl = "/cgi-bin/jpg.cgi?id=%1$s&pass=%2$s&channel=%3$s&ptzcmd=D";
			break;
		}

		if (strUrl!=null) {
			
			// The argument order here is id, pass, channel, unlike the image template, which
			// starts with the channel.
			strUrl = m_strUrlRoot + String.format(strUrl, getUsername(), getPassword(), getCamInstance());
			
			String strData = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// Success only means some response body came back; its content is not checked.
			return (strData!=null);
		}
		return false;
	}
	
	


	@Override
	public boolean zoomKeyDown(ZOOM dir) {
		String strUrl = null;
		switch (dir) {
		case IN:
			strUrl = "/cgi-bin/jpg.cgi?id=%1$s&pass=%2$s&channel=%3$s&ptzcmd=I";
			break;
		case OUT:
			strUrl = "/cgi-bin/jpg.cgi?id=%1$s&pass=%2$s&channel=%3$s&ptzcmd=O";
			break;
		// Any other zoom value sends nothing and returns false.
		default:
			break;
		}
		if (strUrl!=null) {
			strUrl = m_strUrlRoot + String.format(strUrl, getUsername(), getPassword(), getCamInstance());
			String strData = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			return (strData!=null);
		}
		return false;
	}
}
