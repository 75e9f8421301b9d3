/*
 * Drives later camera models using the parent's streaming, preset and movement logic unchanged,
 * with larger relative step sizes (700 for pan, 500 for tilt and zoom). The relay is switched
 * through an image.cgi request for a 160x120 JPEG that carries b=ON or b=OFF, and audio uses the
 * same send URL as the parent.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraCanonVbC60Series extends CameraCanonVbC50iSeries {
	public static final String CANON_VB_C60 = "Canon VB-C60 Series";
	public static final String CANON_VB_M40 = "Canon VB-M40";
	public static final String CANON_VB_M600 = "Canon VB-M600";
	public static final String CANON_VB_C500D = "Canon VB-C500D Series";
	
	/**
	 * This field hides the parent's constant, and this class's own CameraProvider passes it to the
	 * provider stub.
	 */
	static final int CAPABILITIES = 4879;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	public CameraCanonVbC60Series(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);

	    getScaleState().setInitialScaleDown(1, 1);
		// Already set by the parent constructor; setting it again keeps this constructor
		// self-contained.
		m_bUseMjpeg = true;
		_iPanOffset = 700;
		_iTiltOffset = 500;
		_zoomOffset = 500;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		boolean bSuccess = false;
		String strUrl = m_strUrlRoot + "/-wvhttp-01-/image.cgi?v=jpg:160x120&b=" + (value ? "ON" : "OFF");
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		if (strHtml != null) {
			bSuccess = true;
		}
		return bSuccess;
	}

	@Override
	public AudioStub createAudio() {
		String strUrlPlayback = m_strUrlRoot + "/-wvaudio-01-/send?t=win-n-300";
		AudioStub audio = new AudioCanonVbc60(strUrlPlayback, getUsername(), getPassword());
		return audio;
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
