/*
 * Supplies the RTSP stream address for a DVR by overriding getRtspUrl from the CameraStubRtsp base
 * class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIndigoSecurityHdxxP extends CameraStubRtsp
{
  public static final String CAMERA_INDIGO_SECURITY_HDxxP = "Indigo Security HDxxP DVR";
  static final int CAPABILITIES = 17;

  static final String URL_PATH_RTSP = "/live/camera%1$s";

  public static class CameraProvider extends CameraStubRtsp.CameraProvider
  {
    public CameraProvider(String strCategory, String strModel)
    {
      super(strCategory, strModel, CAPABILITIES);
    }
  }

  public CameraIndigoSecurityHdxxP(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword)
  {
    super(cp, strUrlRoot, strUsername, strPassword);
  }

  @Override
  protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
  {
    // The camera instance fills %1$s, so instance 2 gives the root plus /live/camera2; the HTTP
    // root is then rewritten as an RTSP URL carrying the username and password.
    String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance());
    strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, false);
    return strUrl;
  }

}
