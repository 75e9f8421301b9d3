/*
 * Drives a network camera over HTTP: it fetches JPEG snapshots and a WAV audio stream, and sends
 * pan, home, preset, patrol and light commands as GET requests to control.cgi under m_strUrlRoot.
 * Snapshot and audio URLs carry base64-encoded credentials in the query string, and every request
 * also hands the username and password to the WebCamUtils loaders. Each control method builds a
 * URL, loads it with a 15-second timeout and reports true when any text comes back. CameraProvider
 * registers the model with the fixed capability value, and the constructor sets the initial
 * scale-down before any frame is fetched.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraToshibaWb01a11a extends CameraInterface.Stub {

	public final static String CAMERA_WB01A = "Toshiba IK-WB01A";
	public final static String CAMERA_WB11A = "Toshiba IK-WB11A";
	
	/**
	 * The base64-encoded username fills %1$s and the encoded password fills %2$s; getBitmap and
	 * createAudio fill both with String.format.
	 */
	static final String URL_PATH_IMAGE = "/__live.jpg?&&%1$s&%2$s";
	static final String URL_PATH_LISTEN = "/__live.wav?null&&%1$s&%2$s";

	final static int CAPABILITIES = 4111;
	
	/**
	 * This order fixes which button index yields which label, and extraButtonKeyDown has a URL for
	 * every entry listed here.
	 */
	final static EXTRA_LABEL[] g_extraLabels = 
		{ EXTRA_LABEL.PATROL, EXTRA_LABEL.PAN_HORZ, 
		  EXTRA_LABEL.LIGHT_ON, EXTRA_LABEL.LIGHT_OFF };

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	public CameraToshibaWb01a11a(CameraProviderInterface p,
	        String strUrlRoot, String strUsername, String strPassword) {
		super(p, strUrlRoot, strUsername, strPassword);

		getScaleState().setInitialScaleDown(2, 4);
	}

	@Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// The bytes come from the platform default charset and are encoded only for the query
		// string; the loader below still gets the unencoded credentials.
		String strUname = EncodingUtils.base64Encode(getUsername().getBytes());
		String strPword = EncodingUtils.base64Encode(getPassword().getBytes());
		String strEncodedLogin;
		strEncodedLogin = String.format(URL_PATH_IMAGE, strUname, strPword);
		String strUrlSmallImage = m_strUrlRoot + strEncodedLogin;

		// bIsVisible selects the scale-down factor from the shared scale state, so visible and
		// hidden views can fetch at different sizes.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);

		long lStart = System.currentTimeMillis();
		long lWait = 4000;
		
		Bitmap bmOutput = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, 
		        getUsername(), getPassword(), iScaleDown);

		// throttle requests when no login is configured
		if (bmOutput != null) {
			// The pause happens only after a successful fetch with both encoded credentials empty;
			// elapsed time is counted from before the request, and nothing sleeps if the thread is
			// already interrupted.
			if (StringUtils.isEmpty(strUname) && StringUtils.isEmpty(strPword)) {
				long lElapsed = System.currentTimeMillis() - lStart;
				long lRemain = lWait - lElapsed;
				if (lRemain > 0) {
					if (!Thread.currentThread().isInterrupted()) {
						try {
							Thread.sleep(lWait);
						} catch (Exception e) { }
					}
				}
			}
		}
		
		return bmOutput;
	}
	
	@Override
    public boolean gotoHomePosition() {
		String strUrl = null;
		strUrl = m_strUrlRoot + "/control.cgi?cont_2=16&ok=dummy.htm";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, 
		        getUsername(), getPassword(), null, 15000);
		// Success means only that the loader returned some text; the response body is never
		// inspected.
		if (strHtml != null) return true;
		return false;
	}

	@Override
    public boolean gotoPreset(int iPreset) {
		String strUrl = null;
		// Presets are offset by 256, so preset 3 sends cont_4=259.
		strUrl = m_strUrlRoot + "/control.cgi?cont_4=" + (256 + iPreset) + "&ok=dummy.htm";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, 
		        getUsername(), getPassword(), null, 15000);
		if (strHtml != null) return true;
		return false;
	}

	@Override
    public boolean panKeyDown(PanDirection pan) {
		String strUrl = null;
		// Directions map to cont_2 values 1, 2, 4 and 8, while home, horizontal pan and patrol use
		// 16, 32 and 64 on the same parameter. Any other direction leaves strUrl null, so no
		// request is sent and false is returned.
		switch (pan) {
		case Up:
			strUrl = m_strUrlRoot +	"/control.cgi?cont_2=4&ok=dummy.htm";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/control.cgi?cont_2=8&ok=dummy.htm";
			break;
		case Left:
			strUrl = m_strUrlRoot + "/control.cgi?cont_2=1&ok=dummy.htm";
			break;
		case Right:
			strUrl = m_strUrlRoot +	"/control.cgi?cont_2=2&ok=dummy.htm";
			break;
		default:
			break;

		}
		boolean bOk = false;
		if (strUrl != null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
			        getUsername(), getPassword(), null, 15000);
			if (strHtml != null) bOk = true;
		} 
		return bOk;
	}

	@Override
    public AudioStub createAudio() {
		String strUname = EncodingUtils.base64Encode(getUsername().getBytes());
		String strPword = EncodingUtils.base64Encode(getPassword().getBytes());
		String strEncodedLogin;
		strEncodedLogin = String.format(URL_PATH_LISTEN, strUname, strPword);
		String strUrlAudio = m_strUrlRoot + strEncodedLogin;
		AudioWavePcm a = new AudioWavePcm(strUrlAudio, getUsername(), getPassword());
		// Both settings are applied before the stream object is handed back, so the caller
		// receives it already configured.
		a.setExtraSkip(14);
		a.setIgnoreWaveLength(false);
		return a;
	}

    @Override
    public EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
    	return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
    }

    @Override
    public boolean extraButtonKeyDown(EXTRA_LABEL extra) {
		String strUrl = null;
		switch (extra) {
		case PATROL:
			strUrl = m_strUrlRoot + "/control.cgi?cont_2=64&ok=dummy.htm";
			break;
		case PAN_HORZ:
			strUrl = m_strUrlRoot + "/control.cgi?cont_2=32&ok=dummy.htm";
			break;
		case LIGHT_ON:
			// Light commands use cont_1 instead: 2 turns the light on and 1 turns it off.
			strUrl = m_strUrlRoot + "/control.cgi?cont_1=2&ok=dummy.htm";
			break;
		case LIGHT_OFF:
			strUrl = m_strUrlRoot + "/control.cgi?cont_1=1&ok=dummy.htm";
			break;
		default:
			break;
		}

		boolean bOk = false;
		if (strUrl != null) {
			// This call leaves out the null argument that the other control requests pass, but
			// keeps the same 15-second timeout.
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
			        getUsername(), getPassword(), 15000);
			if (strHtml != null) bOk = true;
		} 
		return bOk;
    }
	
}
