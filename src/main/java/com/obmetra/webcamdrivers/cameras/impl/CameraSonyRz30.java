/*
 * Drives a pan-tilt camera over HTTP from m_strUrlRoot: frames come from a one-shot JPEG path, and
 * home, preset and zoom moves send command strings to ptzf.cgi. Each command is a text request
 * with the stored credentials and a 15-second timeout, and it counts as a success only when a
 * non-null response comes back. Zoom key down is wrapped by the inherited downCmdStart/downCmdEnd
 * calls, and key up calls upCmdStart(200) before it sends its request.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSonyRz30 extends CameraSony
{
	public static final String CAMERA_SONY_SNC_RZ30 = "Sony SNC-RZ30";
	public static final String CAMERA_SONY_SNC_RZ50 = "Sony SNC-RZ50";
	
	static final String URL_PATH_JPEG = "/oneshotimage.jpg";
	
	static final int CAPABILITIES = 20767;

    /**
     * Registers the model under a category with the fixed CAPABILITIES value, reports no DVR, and
     * shows a setup note.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
    	public CameraProvider(String strCategory, String strModel)
    	{
    		super(strCategory, strModel, CAPABILITIES);
    	}
    	
		@Override
		public boolean isDvr() {
			return false;
		}

		@Override
		public String getComment() {
			return "Set Video Mode to JPEG in the camera settings. " +
					"Supported audio codecs are G711, G726 at 24/32kps.";
		}
    }
    
	public CameraSonyRz30(CameraProviderInterface provider, String strUrlRoot, String strUsername,
			String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
    	String strUrlSmallImage = m_strUrlRoot + URL_PATH_JPEG;        	

    	// The scale-down factor depends on visibility, so the loader can decode a smaller image.
    	int iScaleDown = getScaleState().getScaleDown(bIsVisible);  

		Bitmap output = WebCamUtils.loadWebCamBitmapManual(
				strUrlSmallImage, getUsername(), getPassword(), iScaleDown);

		return output;
	}

	@Override
	public boolean gotoHomePosition() {
		
		String strUrl = m_strUrlRoot + "/command/ptzf.cgi?visca=81010604FF";
		String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
		boolean bState = (str != null);
		return bState;		
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// Callers pass 1-based presets and the command gets iPreset - 1, so preset 3 builds
		// visca=8101043F0202FF.
		String strUrl = m_strUrlRoot + "/command/ptzf.cgi?visca=8101043F020" + (iPreset - 1) + "FF";
		String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
		boolean bState = (str != null);
		return bState;		
	}
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
		String strUrl = null;
		
		switch(zoom)
		{
		case IN:  strUrl = m_strUrlRoot + "/command/ptzf.cgi?visca=8101040724FF"; break;
		case OUT: strUrl = m_strUrlRoot + "/command/ptzf.cgi?visca=8101040734FF"; break;
		}
		
		boolean bState = false;
		// A null URL means neither case matched, so no request is sent, the start/end bracket is
		// skipped, and false is returned.
		if (strUrl != null)
		{
			downCmdStart();
			String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
			bState = (str != null);
			downCmdEnd(bState);
		}
		
		return bState;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
		// The same command string is sent whether zoom was IN or OUT.
		upCmdStart(200);
		String strUrl = m_strUrlRoot + "/command/ptzf.cgi?visca=8101040700FF";
		String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15 * 1000);
		boolean bState = (str != null);
		return bState;
	}
	
}
