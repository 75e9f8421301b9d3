/*
 * Loads a still by fetching the camera's iMode page, taking the first src attribute found in it,
 * and requesting that path under the URL root. Home, preset and pan moves are each a single GET;
 * their success only means that some text came back. No state is kept between calls.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraSparklanCas670 extends CameraInterface.Stub {
    public static final String CAMERA_CAS_670 = "SparkLan CAS-670";
    public static final String CAMERA_UNKNOWN_IPCAM1W = "IP-CAM1W";
    
	final static int CAPABILITIES = 15; 

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
    	public CameraProvider(String strCategory, String strModel) {
    		super(strCategory, strModel, CAPABILITIES);
    	}
    	public String getComment(){
    		return "Set resolution in camera's iMode setting.";
    	}
    }
	
    public CameraSparklanCas670(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public Bitmap getBitmap(int screenWidth, int screenHeight, boolean isForeground) {
    	String strUrl = m_strUrlRoot + "/iMode.asp";

    	//grab the file
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		Bitmap ret;
		if (strHtml == null)
			ret = null;
		else {

			// The first src=" in the page is used; for a page containing src="img/a.jpg", loc ends
			// up just past the quote, loc2 at the closing quote, and the path becomes "img/a.jpg".
			int loc = strHtml.indexOf("src=\"");
			if(loc<0)
				ret = null;
			else {
				loc += "src=\"".length();
				int loc2 = strHtml.indexOf("\"", loc);
				strUrl = strHtml.substring(loc, loc2);

				// The scraped path is treated as relative to the URL root, giving root +
				// "/img/a.jpg" in the example above.
				strUrl = m_strUrlRoot + "/" + strUrl;
		        int scaleDown = getScaleState().getScaleDown(isForeground);
				ret = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), scaleDown);
	    	}
		}
		return ret;
    }
    
    @Override
	public boolean gotoHomePosition(){
		// Home uses location number 0 on the same endpoint as gotoPreset, so gotoPreset(0) sends
		// the same request.
		String strUrl = m_strUrlRoot + "/goform/CfgPT_SetPos?f_LOCATION_NUM=0";
		//grab the file
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (text !=null);
	}
    
    @Override
	public boolean gotoPreset(int preset){
		// The preset number is appended unchecked and sent as given.
		String strUrl = m_strUrlRoot + "/goform/CfgPT_SetPos?f_LOCATION_NUM="+preset;
		//grab the file
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (text !=null);
	}	
	
    @Override
	public boolean panKeyDown(PanDirection direction){
		boolean ret = false;
		String strUrl = null;
		// Only the four listed directions map to a URL; any other value leaves strUrl null, so no
		// request is sent and false is returned.
		switch (direction) {
			case Left:
				strUrl = m_strUrlRoot + "/goform/CfgPT_Direction?f_PT_DIRECTION=left&PanDegree=&DegreeFlag=pan";
				break;
			case Right:
				strUrl = m_strUrlRoot + "/goform/CfgPT_Direction?f_PT_DIRECTION=right&PanDegree=&DegreeFlag=pan";
				break;
			case Up:
				strUrl = m_strUrlRoot + "/goform/CfgPT_Direction?f_PT_DIRECTION=up&PanDegree=&DegreeFlag=pan";
				break;
			case Down:
				strUrl = m_strUrlRoot + "/goform/CfgPT_Direction?f_PT_DIRECTION=down&PanDegree=&DegreeFlag=pan";
				break;
		}
		if (strUrl != null) {
			//grab the file
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// True only means a response body arrived, not that the camera actually moved.
			ret = (text !=null);
		}
		return ret;
    }
    
}
