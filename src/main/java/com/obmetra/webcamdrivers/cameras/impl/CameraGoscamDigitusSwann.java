/*
 * Drives a camera that answers plain HTTP requests. Snapshots come from one JPEG path that carries
 * the account and password in its query string. Home and pan moves go to fixed motor_control
 * paths, and the single extra button posts to an IR settings page. Every motor and button request
 * goes through WebCamUtils with the stored credentials and a 15000 timeout, and its success means
 * only that some reply came back. A pan press is wrapped in the inherited downCmdStart and
 * downCmdEnd calls, and a release calls upCmdStart(200) before sending the stop path.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraGoscamDigitusSwann extends CameraInterface.Stub {

public static final String CAMERA_GOSCAM		= "Goscam IP Camera";

public static final String CAMERA_DIGITUS		= "Digitus IP Camera";
public static final String CAMERA_SWANN			= "Swann IP Camera";
public static final String CAMERA_BLUEPIX_BLUESTORK	= "BluePix Bluestork IPCAM";
public static final String CAMERA_EDIMAX = "Edimax IP Camera";
public static final String CAMERA_RIMAX_7100 = "Rimax 7100";
public static final String CAMERA_GADSPOT_NC800 = "Gadspot NC800";

/**
 * The username fills %1$s and the password fills %2$s exactly as given; for example, user admin
 * and password pw give /snapshot.jpg?account=admin&password=pw.
 */
static final String URL_PATH_IMAGE = "/snapshot.jpg?account=%1$s&password=%2$s";
static final int CAPABILITIES = 11;
/**
 * NIGHT_MODE is the only extra button, and extraButtonKeyDown acts on it.
 */
static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {ExtraButtons.EXTRA_LABEL.NIGHT_MODE};

    public CameraGoscamDigitusSwann(CameraProviderInterface provider, String strUrlRoot, String strUsername,
            String strPassword)
    {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    @Override public Bitmap getBitmap(int iScreenWidth,int iScreenHeight,boolean bIsVisible)
    {
	String strUrlSmallImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsername(), getPassword());
	// The shared scale state picks a scale-down factor from whether the view is visible, and that
	// factor is handed to the bitmap loader.
	int iScaleDown = getScaleState().getScaleDown(bIsVisible);
	// The credentials travel both in the query string and as separate arguments to the loader.
	Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
	return output;
    }

    @Override public boolean gotoHomePosition(){
      boolean bRet=false;
      String strUrl = m_strUrlRoot+"/motor_control_center?webcamPWD=RootCookie00000";
      String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
      // Any non-null reply counts as success; the reply body is never inspected.
      if(strRet!=null){
        bRet = true;
      }
      return bRet;
    }

    @Override public boolean panKeyDown(PanDirection panDirection){
      boolean bRet=false;
      String strUrl = null;
      // Any direction other than the four listed leaves strUrl null, so nothing is sent,
      // downCmdStart is skipped and false is returned.
      switch(panDirection){
      case Left:
        strUrl = m_strUrlRoot+"/motor_control_left?webcamPWD=RootCookie00000";
        break;
      case Right:
        strUrl = m_strUrlRoot+"/motor_control_right?webcamPWD=RootCookie00000";
        break;
      case Up:
        strUrl = m_strUrlRoot+"/motor_control_up?webcamPWD=RootCookie00000";
        break;
      case Down:
        strUrl = m_strUrlRoot+"/motor_control_down?webcamPWD=RootCookie00000";
        break;
      default:
        break;
      }
      if(strUrl!=null){
        // downCmdStart runs before the request and downCmdEnd receives its result, so the two stay
        // paired on every path that sends a command.
        downCmdStart();
        String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        if(strRet!=null){
          bRet = true;
        }
        downCmdEnd(bRet);
      }
      return bRet;
    }

    @Override public boolean panKeyUp(PanDirection panDirection)
    {
        // upCmdStart(200) runs before the stop request whatever the direction, and panDirection is
        // not read because one stop path serves every move.
        upCmdStart(200);
        boolean bRet=false;
        String strUrl = null;
        strUrl = m_strUrlRoot+"/motor_control_stop?webcamPWD=RootCookie00000";
        String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        if(strRet!=null){
          bRet = true;
        }
        return bRet;
    }

    @Override public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButton)
    {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButton);
    }

    @Override public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL iLabelId)
    {
        boolean bRet=false;
        String strUrl = null;
        String strPost = null;
        // Any label other than NIGHT_MODE sends nothing and returns false.
        switch(iLabelId){
        case NIGHT_MODE:
          strUrl = m_strUrlRoot+"/ir_set.html";
          // An empty body is posted, so ir_set.html is reached with POST rather than GET.
          strPost = "";
          break;
        default:
          break;
        }
        if(strUrl!=null){
          String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
          if(strHtml!=null){
            bRet = true;
          }
        }
        return bRet;
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel){
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override public String getComment(){ return "May require admin username/password."; }
    }


}
