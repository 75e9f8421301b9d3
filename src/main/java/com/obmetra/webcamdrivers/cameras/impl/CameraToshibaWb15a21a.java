/*
 * Drives a pan/tilt network camera over HTTP. Frames come from one long-lived MJPEG multipart
 * connection, and each pan, zoom, preset, home or extra-button command is a separate authenticated
 * GET that counts as a success when any text comes back within 15 seconds. getBitmap opens the
 * stream lazily and keeps the connection and its input stream in fields across calls. lostFocus
 * closes both, so the next getBitmap reconnects. createAudio builds a listening stream against its
 * own fixed path, and the nested provider registers the model with a fixed capability value.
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

/**
 * "Toshiba IK-WB15A" "Toshiba IK-WB21A"
 */
public class CameraToshibaWb15a21a extends CameraInterface.Stub {
	
	public static final String CAMERA_WB15A = "Toshiba IK-WB15A";
	public static final String CAMERA_WB21A = "Toshiba IK-WB21A";
	
	static final String URL_PATH_MJPEG = "/user/cgi-bin/getstream.cgi?10&&&&0&0&0&0&0";
	/**
	 * Boundary bytes handed to CameraUtils.getEndMarkerFromHeaders together with the response
	 * headers; frames are split on the marker that call returns, not necessarily on this one.
	 */
	static final byte[] END_MARKER = "--TOS".getBytes();
	static final int CAPABILITIES = 4367;
	
	static final String URL_PATH_LISTEN = "/user/cgi-bin/getstream.cgi?1S005056C000089&000001288693199&cm9vdA&aWt3Yg&1&1&1&0&60000";
	
	/**
	 * extraButtonKeyDown sends a request for each of these two labels; any other label does
	 * nothing.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = new ExtraButtons.EXTRA_LABEL[] {
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.PAN_HORZ,
	};
	
	/**
	 * Frame boundary found when the stream is opened; it stays null until the first successful
	 * connect.
	 */
	byte[] endMarker;
	/**
	 * The open MJPEG connection, or null when there is none; getBitmap sets it and lostFocus
	 * clears it together with _is.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;

	public CameraToshibaWb15a21a(CameraProviderInterface app, String strUrlRoot, String strUsername, String strPassword) {
		// The root URL goes to the base class as null and is normalized here, because every
		// request path below is appended to m_strUrlRoot.
		super(app, null, strUsername, strPassword, 2);
		m_strUrlRoot = CameraUtils.fixUrlRoot(strUrlRoot);
	}
		
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		// Connect only when no stream is open. A failure is only logged; if _s was never assigned,
		// this call returns null and the next call retries.
		if (_s == null) {
			String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				_is = _s.getInputStream();
				List<Header> headers = _s.getResponseHeadersMap();
				endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}		
		}
		
		if (_s != null)
		{
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
			try {
				// read next frame from the mjpeg/multipart stream
				output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
			} catch (Exception e) {
			}
			
			// A hidden view, a missing frame or an interrupted thread drops the connection, so the
			// next visible call starts on a fresh stream instead of a stale or broken one.
			if (!bIsVisible || output == null || Thread.currentThread().isInterrupted())
			{
				lostFocus();
			}
		}
		
		return output;
	}
	
	@Override
	public void lostFocus()
	{
		// Both fields are nulled after closing so that getBitmap sees no connection and reopens
		// one.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}	
	
	@Override
	public boolean gotoHomePosition() {
		// Home uses command 16 on the same pan/tilt endpoint as the direction keys.
		String strUrl = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=16";
		String s = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		return s != null;
	}
	@Override
	public boolean gotoPreset(int iPreset) {
		// Preset numbers are offset by 256: preset 0 sends cont_4=256 and preset 3 sends 259.
		String strUrl = m_strUrlRoot + "/user/cgi-bin/presetapi.cgi?cont_4=" + (iPreset+256);
		String s = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		return s != null;
	}	

	@Override
	public boolean panKeyDown(PanDirection dir)
	{
		boolean output;
		
		String strUrl = null;
		// Direction codes are 1, 2, 4 and 8; any other direction leaves strUrl null and returns
		// false without a request.
		switch (dir) {
		case Left:	strUrl = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=1"; break;
		case Right:	strUrl = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=2"; break;
		case Up:	strUrl = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=4"; break;
		case Down:	strUrl = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=8"; break;
		}
		if (strUrl == null)
		{
			output = false;
		}
		else
		{
			String s = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			output = s != null;
		}
		
		return output;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean output;
		
		String strUrl = null;
		// Tele zooms in and Wide zooms out; any other value returns false without a request.
		switch (dir) {
		case IN:
			strUrl = m_strUrlRoot + "/user/cgi-bin/wbsetzoom.cgi?type=Set&Zoom=Tele"; break;
		case OUT:
			strUrl = m_strUrlRoot + "/user/cgi-bin/wbsetzoom.cgi?type=Set&Zoom=Wide"; break;
		}
		if (strUrl == null)
		{
			output = false;
		}
		else
		{
			String s = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			output = s != null;
		}
		
		return output;
	}
	
	@Override
	public AudioStub createAudio()
	{
		// The listening stream uses its own fixed path on the same root, with the camera
		// credentials.
		String strUrl = m_strUrlRoot + URL_PATH_LISTEN; 
		AudioToshibaIkWb15 output = new AudioToshibaIkWb15(strUrl, getUsername(), getPassword());
		output.setExtraSkip(14);
		output.setIgnoreWaveLength(false);
		return output;
	}	
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		boolean output = false;

		// PATROL sends pan/tilt command 64 and PAN_HORZ sends 32; any other label sends nothing
		// and returns false.
		switch (extra)
		{
		case PATROL:
		{
			String strUrl = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=64";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			output = strHtml != null;
		}
		break;
		
		case PAN_HORZ:
		{
			String strUrl = m_strUrlRoot + "/user/cgi-bin/pantiltapi.cgi?cont_2=32";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
			output = strHtml != null;
		}
		break;
		}

		return output;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
}
