/*
 * Fetches still images from a web appliance whose picture page lists per-camera image URLs in a
 * script. The first successful getBitmap call loads that page, finds the entry for the stored
 * camera instance and caches its path in m_strImagePath. Every call then loads the bitmap from the
 * root URL plus that path. setCamInstance passes the user's Ch.# through
 * CameraUtils.decrementInteger, and the stored result is the index looked up in the page.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraApcNetbotz extends CameraInterface.Stub
{

	static final int CAPABILITIES = 17;

	public static final String CAMERA_MAKE_MODEL = "APC Netbotz";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	public CameraApcNetbotz(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) 
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		
	}
		
	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(CameraUtils.decrementInteger(strCamInstance));
	}
	
	/**
	 * Set once from the picture page; while non-null, the page is not loaded again.
	 */
	String m_strImagePath;
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) 
	{
	    Bitmap output = null;
    	final String IMAGE_URL = "imageurl[";
    	
	    if (m_strImagePath == null)
	    {
	    	final String CAM_HTML_PATH_STR = "/pages/pictures.html?camid=TILED&cammodeid=VGA&camrate=1000";
		    
			String strUrl = m_strUrlRoot + CAM_HTML_PATH_STR;
		    String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

		    // Returning null leaves m_strImagePath null, so the next call retries the page.
		    if (strHtml == null) return null;
		    
		    // For stored instance 0 the search text is imageurl[0] = " and the path runs up to the
		    // next double quote.
		    strUrl = IMAGE_URL + getCamInstance() + "] = \"";
	
		    int iStart = strHtml.indexOf(strUrl);
		    if (iStart < 0) return null;
		    
		    iStart += strUrl.length();
		    int iEnd = strHtml.indexOf('"', iStart);
		    
		    m_strImagePath = strHtml.substring(iStart, iEnd);
	    }
	    
	    String strUrl = m_strUrlRoot + m_strImagePath;
	    
	    // When visible, a QVGA path is switched to the VGA image; the scale state still chooses
	    // the decode scale-down.
	    if (bIsVisible) strUrl = strUrl.replace("QVGA", "VGA");
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
	    output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);	    

	    return output;
	}

}
