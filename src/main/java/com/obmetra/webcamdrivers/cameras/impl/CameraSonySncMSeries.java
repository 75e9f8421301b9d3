/*
 * Drives a camera over HTTP relative to m_strUrlRoot: snapshots come from a one-shot JPEG path,
 * presets go through presetposition.cgi, and pan and zoom go through ptzf.cgi AreaZoom and
 * RelativeZoom parameters. Two extra buttons select alarm outputs through main.cgi. Each command
 * is a text request with a 15-second timeout whose response is ignored, so these methods return
 * true once a URL is built, not when the camera acts. Audio comes from a stub that reads an MJPEG
 * CGI URL with the same credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraSonySncMSeries extends CameraInterface.Stub
{
	public final static String CAMERA_SONY_SNC_M1M3 = "Sony SNC-M1/M3 Series";
	public final static String CAMERA_SONY_SNC_P5 = "Sony SNC-P5";
	
	static final String URL_PATH_IMAGE = "/oneshotimage.jpg";
	
	static final int CAPABILITIES = 4367;

    /**
     * Labels for the two extra buttons in display order, which getExtraButtonLabel looks up by
     * index through ExtraButtons.
     */
    static final ExtraButtons.EXTRA_LABEL g_extraLabels [] = new ExtraButtons.EXTRA_LABEL []
    { 
    	ExtraButtons.EXTRA_LABEL.TRIGGER_ON,
    	ExtraButtons.EXTRA_LABEL.TRIGGER2_ON
    };

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
    	public CameraProvider(String strCategory, String strModel)
    	{
    		super(strCategory, strModel, CAPABILITIES);
    	}
    	
		@Override
		public String getComment() {
			return "You must change Video Mode to JPEG in the camera settings.";
		}
    }
    
	public CameraSonySncMSeries(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		
    	String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;

    	int iScaleDown = getScaleState().getScaleDown(bIsVisible);  
    	
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(
				strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		return output;
	}

	@Override
	public boolean gotoHomePosition() {
		
		// Home is called as preset 0 with the same trailing ",10" argument that gotoPreset uses.
		String strUrl = m_strUrlRoot + "/command/presetposition.cgi?PresetCall=0,10";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
		
		return true;		
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		
		// Unlike CameraSonyRz30, the preset number is sent as it is, so iPreset 2 builds
		// PresetCall=2,10.
		String strUrl = m_strUrlRoot + "/command/presetposition.cgi?PresetCall=" + iPreset + ",10";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
		
		return true;		
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		
		String strUrl = null;
		boolean bState = false;
		
		switch(pan)
		{
		// Horizontal moves put ±200 in the first AreaZoom value and vertical moves put ±150 in the
		// second, with the last two values left at 0. Any other direction leaves strUrl null, and
		// the method returns false.
		case Left:  strUrl = m_strUrlRoot + "/command/ptzf.cgi?AreaZoom=-200,0,0,0"; break;
		case Right: strUrl = m_strUrlRoot + "/command/ptzf.cgi?AreaZoom=200,0,0,0"; break;
		case Up:    strUrl = m_strUrlRoot + "/command/ptzf.cgi?AreaZoom=0,150,0,0"; break;
		case Down:  strUrl = m_strUrlRoot + "/command/ptzf.cgi?AreaZoom=0,-150,0,0"; break;
		}
		
		if (strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
			bState = true;
		}
		
		return bState;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
		String strUrl = null;
		boolean bState = false;
		
		switch(zoom)
		{
		// IN sends RelativeZoom=0200 and OUT sends FE00. Any other value leaves strUrl null, and
		// the method returns false.
		case IN:  strUrl = m_strUrlRoot + "/command/ptzf.cgi?RelativeZoom=0200"; break;
		case OUT: strUrl = m_strUrlRoot + "/command/ptzf.cgi?RelativeZoom=FE00"; break;
		}

		if (strUrl != null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
			bState = true;
		}

		return bState;
	}
	
	
    @Override
    public AudioStub createAudio()
    {
        // The stub receives a null second argument and a false flag, as written here.
        String strUrlAudio = m_strUrlRoot + "/img/mjpeg.cgi?Speed=1";
        AudioStub output = new AudioLinksysWvcMjpeg(strUrlAudio, null, getUsername(), getPassword(), false);
        return output;
    }
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		
		String strUrl = null; 
		
		switch(extra)
		{
		// TRIGGER_ON selects alarmout1 and TRIGGER2_ON selects alarmout2, matching the two entries
		// in g_extraLabels.
		case TRIGGER_ON: strUrl = m_strUrlRoot + "/command/main.cgi?Trigger=alarmout1"; break;
		case TRIGGER2_ON: strUrl = m_strUrlRoot + "/command/main.cgi?Trigger=alarmout2"; break;
		}
		
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
		return true;
	}
	
}
