/*
 * Drives a pan/tilt/zoom camera over CGI URLs, sending the username and password with each
 * request. It loads JPEG snapshots, moves to presets, starts and stops continuous pan, tilt and
 * zoom, switches the out1 relay and turns the infrared light on or off. Each command is one text
 * request that counts as success whenever any reply comes back, whatever it says. Key-down
 * handlers send a nonzero speed between downCmdStart and downCmdEnd. The matching key-up handlers
 * call upCmdStart and then send the all-zero stop. The constant names list the camera models this
 * driver covers.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraEtrovisionEv8580 extends CameraInterface.Stub {
	public static final String CAMERA_XTS_BU123 = "XTS XTS-BU1/2/3 Cameras";
	public static final String CAMERA_XTS_MDI_MDVP = "XTS XTS-MDI/MDVP Series";
	public static final String CAMERA_ETROVISION_EV8580 = "Etrovision EV8580";
	public static final String CAMERA_ETROVISION_EVxx8x = "Etrovision EVxx8x";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		public String getComment() {
			return "May require admin username/password.";
		}
	}
	
	static final int CAPABILITIES = 781;
	
	/**
	 * Button labels by index: 0 turns the light off and 1 turns it on; getExtraButtonLabel looks
	 * them up in this array.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] =
		new ExtraButtons.EXTRA_LABEL[] {ExtraButtons.EXTRA_LABEL.LIGHT_OFF,ExtraButtons.EXTRA_LABEL.LIGHT_ON};

	public CameraEtrovisionEv8580(CameraProviderInterface cameraProvider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(4, 8);
	}
	
	// the relay is output out1
    public boolean setRelay(int iRelay, boolean value) {
		final String PATH = "/config/io.cgi?out1="+(value ? "on" : "off");		
		String strUrl = m_strUrlRoot+PATH;
		String strResults = WebCamUtils.loadWebCamTextManual(strUrl,  getUsername(), getPassword(), 15000);
		return strResults == null ? false : true;
    }

	static final String URL_PATH_IMAGE = "/config/jpeg.cgi";
	
	@Override public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// URL_PATH_IMAGE has no format specifiers, so String.format returns it unchanged, and the
		// credentials reach the camera only through the load call.
		String strUrlSmallImage = m_strUrlRoot+String.format(URL_PATH_IMAGE, getUsername(), getPassword());
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		return output;
	}

	public boolean gotoPreset(int iPreset) {
		// The preset number is sent as its decimal name, so preset 3 requests name=3.
		String strUrl = m_strUrlRoot+"/config/ptz_preset.cgi?act=go&name=" + iPreset;
		String strResults = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strResults == null ? false : true;
	}

	// ptz_move_cont.cgi: p, t and z give pan, tilt and zoom direction and speed; all zero stops the motion
	
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;
        switch (pan) {
        	case Left:
        		// Speed is 3 in either sign: negative p pans left and positive p pans right;
        		// positive t tilts up and negative t tilts down.
        		strUrl = m_strUrlRoot+"/config/ptz_move_cont.cgi?p=-3&t=0&z=0";
        		break;
        	case Right:
        		strUrl = m_strUrlRoot+"/config/ptz_move_cont.cgi?p=3&t=0&z=0";
        		break;
        	case Up:
        		strUrl = m_strUrlRoot+"/config/ptz_move_cont.cgi?p=0&t=3&z=0";
        		break;
        	case Down:
        		strUrl = m_strUrlRoot+"/config/ptz_move_cont.cgi?p=0&t=-3&z=0";
        		break;
        }

        // A direction without a case leaves strUrl null, so nothing is sent and false is returned.
        if (strUrl != null) {
        	downCmdStart();
    		String strResults = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    		output = strResults == null ? false : true;
    		downCmdEnd(output);
        }
		return output;
	}

	public boolean panKeyUp(PanDirection pan) {
		upCmdStart(200);
		// The same stop request serves every direction because it zeroes all three axes at once.
		String strUrl = m_strUrlRoot+"/config/ptz_move_cont.cgi?p=0&t=0&z=0";
		String strResults = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strResults == null ? false : true;
	}

	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
    {
		boolean output = false;
		String strUrl = null;
 		switch (dir) {
 			case IN:
        		// Positive z zooms in and negative z zooms out, each at speed 3 with pan and tilt
        		// held at zero.
        		strUrl = m_strUrlRoot+"/config/ptz_move_cont.cgi?p=0&t=0&z=3";
        		break;
        	case OUT:
        		strUrl = m_strUrlRoot+"/config/ptz_move_cont.cgi?p=0&t=0&z=-3";
        		break;
        }
    	 
        if (strUrl != null) {
        	downCmdStart();
    		String  strResults = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    		output = strResults == null ? false : true;
            downCmdEnd(output);
        }
		return output;
    }
   
    public boolean zoomKeyUp(CameraInterface.ZOOM dir)
    {
		upCmdStart(200);
        // This is the same request panKeyUp sends, so releasing zoom also halts any pan or tilt in
        // progress.
        String strUrl = m_strUrlRoot+"/config/ptz_move_cont.cgi?p=0&t=0&z=0";
        String strResults = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return strResults == null ? false : true;
    }

    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButton) {
    	return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton);
    }
    
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
		String strUrl = null;
		switch (extra) {
			case LIGHT_ON:
				// ir=on and ir=off switch the infrared light that the LIGHT_ON and LIGHT_OFF
				// labels stand for.
				strUrl = m_strUrlRoot+"/config/led.cgi?ir=on";
				break;
			case LIGHT_OFF:
				strUrl = m_strUrlRoot+"/config/led.cgi?ir=off";
				break;
		}
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return strHtml == null ? false : true;
	}
}
