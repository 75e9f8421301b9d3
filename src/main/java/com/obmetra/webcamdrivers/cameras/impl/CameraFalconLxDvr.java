/*
 * Loads one frame per call from a single CGI URL. The channel number is converted from 1-based to
 * 0-based, and the username and password are put into the query string and also given to the
 * loader for HTTP authentication.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraFalconLxDvr extends CameraInterface.Stub
{
  public static final String CAMERA_FALCON_LX           = "Falcon LX Series DVR";
  public static final String CAMERA_APOSONIC_A_BR18B8   = "Aposonic A-BR18B8-C500";

  public static final String CAMERA_FALCO_CL_4PRO       = "Falco CL-4PRO";
  public static final String CAMERA_TECHVISION_T8XX     = "TechVision T-8xx DVR";

  public static final String CAMERA_SVAT_CLEARVU11     = "SVAT CLEARVU11";

  static final int CAPABILITIES = 17;
  /**
   * The placeholders take the channel, username and password as given. The animation and pic_size
   * values are always fixed.
   */
  static final String URL_PATH_IMAGE = "/cgi-bin/wappaint?camera_no=%1$s&animation=0&name=%2$s&password=%3$s&pic_size=2";

  public static class CameraProvider extends CameraProviderInterface.ClassStub
  {
    public CameraProvider(String strCategory, String strModel)
    {
      super(strCategory, strModel, CAPABILITIES);
    }
  }

  public CameraFalconLxDvr(CameraProviderInterface mainProvider, String strUrlRoot, String strUsername, String strPassword)
  {
    super(mainProvider, strUrlRoot, strUsername, strPassword);
  }

  /**
   * For example, an entered "3" becomes camera_no=2 in the URL.
   */
  @Override
  public void setCamInstance(String strCamInstance)
  {
    // 1-based, 0-based
    super.setCamInstance(CameraUtils.decrementInteger(strCamInstance));
  }

  @Override
  public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
  {
    // The username and password are inserted without URL-encoding, straight from the stored
    // values.
    String strUrlSmallImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance(), getUsername(), getPassword());
    int iScaleDown = getScaleState().getScaleDown(bIsVisible);
    // The credentials are passed here as well, so the loader can answer an authentication
    // challenge.
    Bitmap bmp = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);

    return bmp;
  }
}
