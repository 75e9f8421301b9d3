/*
 * Drives a pan/tilt/zoom camera through CGI requests. getBitmap fetches one JPEG snapshot per
 * call, and the home, preset, pan, zoom and relay methods each send a single GET. Every control
 * method reports success only by whether the response text came back non-null, passing 15000 as
 * the timeout. Preset names are looked up on demand and cached in _presetNames.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraDlinkDcs5610 extends CameraInterface.Stub
{	
	static final String URL_PATH_IMAGE = "/cgi-bin/viewer/video.jpg";
	
	public static final String DLINK_5610 = "DLink DCS-5610";
	public static final String TOSHIBA_IKWB16A = "Toshiba IK-WB16A";
	
	/**
	 * Cache of preset names indexed by preset number minus one, so gotoPreset only accepts presets
	 * 1 to 20. A null slot means no name has been found yet.
	 */
	String[] _presetNames = new String[20];
	
	static final int CAPABILITIES = 783;
	
	public CameraDlinkDcs5610(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{		
		super(provider, strUrlRoot, strUsername, strPassword, 2);
    }
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
		
		// getScaleState supplies the downscale factor for the current visibility, applied while
		// decoding the snapshot.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		
		return output;
	}
	
	@Override
	public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?camid=1&move=home"; 
		
		String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000); 
		
		boolean output = str!=null;
		return output;	
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		String str; 

		str =_presetNames[iPreset-1];
		// A failed lookup leaves the slot null, so it is retried on the next call for that preset.
		if (str==null)
			str = _presetNames[iPreset-1] = CameraUtils.getPresetName(m_strUrlRoot, getUsername(), getPassword(), CameraUtils.PRESETNAME_TYPE.CAMCTRL_C0_PRESET, iPreset);

		// Without a name the number itself is sent, so preset 3 gives recall=3.
		if (str == null)
			str = Integer.toString(iPreset);
		
		String strUrl = m_strUrlRoot + "/cgi-bin/viewer/recall.cgi?channel=0&camid=1&recall=" + str;
		
		str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000); 
		
		boolean output = str!=null;
		return output;	
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean output = false;
		
		String strUrl = null;
		// Only the four directions map to a URL. Any other value leaves strUrl null and returns
		// false without sending a request.
		switch (pan)
		{
		case Left: strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?camid=1&move=left"; break;
		case Right: strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?camid=1&move=right"; break;
		case Up: strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?camid=1&move=up"; break;
		case Down: strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?camid=1&move=down"; break;
		}
		
		if (strUrl!=null)
		{
			String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000); 
			output = str!=null;
		}
		
		return output;	
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean output = false;
		
		String strUrl = null;
		// IN maps to tele and OUT to wide. Any other value sends nothing and returns false.
		switch (dir)
		{
		case IN: strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?camid=1&zoom=tele"; break;
		case OUT: strUrl = m_strUrlRoot + "/cgi-bin/viewer/camctrl.cgi?camid=1&zoom=wide"; break;
		}
		
		if (strUrl!=null)
		{
			String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000); 
			output = str!=null;
		}
		
		return output;	
	}
	
	@Override
	public boolean setRelay(int iRelay, boolean value)
	{
		// The URL names output do0 whatever iRelay is; true sends 1 and false sends 0.
		String strUrl = m_strUrlRoot + "/cgi-bin/dido/setdo.cgi?do0=" + (value? "1" : "0"); 
			
		String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000); 
			
		boolean output = str!=null;
		return output;	
	}	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
			
}
