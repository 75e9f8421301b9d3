/*
 * Drives a networked camera over plain HTTP: each getBitmap fetches one JPEG snapshot, and pan and
 * preset controls send GET requests to ptz.cgi. Every PTZ URL is a format string whose %1$s and
 * %2$s receive the username and password as query parameters, and the same credentials are also
 * passed to the loader. A request counts as successful when any response text comes back.
 * panKeyDown and panKeyUp wrap their requests in the base class's down and up command hooks.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraIntellinet extends CameraInterface.Stub
{
  public static final String CAMERA_MAKE_MODEL = "Intellinet Camera";
  static final int CAPABILITIES = 15;

  static final String URL_PATH_IMAGE = "/jpg/image.jpg";

  public static class CameraProvider extends CameraProviderInterface.ClassStub
  {
    public CameraProvider(String strCategory, String strModel)
    {
      super(strCategory, strModel, CAPABILITIES);
    }

    @Override
    public String getComment()
    {
      return "In the camera settings, enable JPEG mode and image file name of \"image\".";
    }
  }

  public CameraIntellinet(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword)
  {
    super(cp, strUrlRoot, strUsername, strPassword);
  }

  @Override
  public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
  {
    // No connection is kept between calls; each frame is a separate request, scaled down by the
    // current scale state.
    String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
    int scale = getScaleState().getScaleDown(bIsVisible);
    Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), scale);
    return output;
  }

  @Override
  public boolean gotoHomePosition()
  {
    // Home is simply preset 0, the same request that gotoPreset(0) would send.
    String strUrl = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&" + "gotopresetno=" + "0";
    strUrl = String.format(strUrl, getUsername(), getPassword());
    String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null,
        15000);
    return (text != null);
  }

  @Override
  public boolean gotoPreset(int iPreset)
  {
    // For preset 3 the query ends in gotopresetno=3.
    String strUrl = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&" + "gotopresetno=" + iPreset;
    strUrl = String.format(strUrl, getUsername(), getPassword());
    String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null,
        15000);
    return (text != null);
  }

  @Override
  public boolean panKeyDown(PanDirection panDir)
  {
    boolean bSuccess = false;
    String strUrl = null;
    // Only the four listed directions build a URL; any other value leaves strUrl null, so nothing
    // is sent and false is returned.
    switch (panDir)
    {
    case Left:
      strUrl = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&" + "move=left";
      break;
    case Right:
      strUrl = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&" + "move=right";
      break;
    case Up:
      strUrl = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&" + "move=up";
      break;
    case Down:
      strUrl = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&" + "move=down";
      break;
    }

    if (strUrl != null)
    {
      // downCmdStart and downCmdEnd wrap only requests that are actually sent, and downCmdEnd
      // receives the outcome.
      downCmdStart();
      strUrl = String.format(strUrl, getUsername(), getPassword());
      String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null,
          15000);
      bSuccess = (text != null);
      downCmdEnd(bSuccess);
    }
    return bSuccess;
  }

  @Override
  public boolean panKeyUp(PanDirection panDir)
  {
    // Stop is sent whatever the direction, after the base class's upCmdStart(200).
    upCmdStart(200);
    String strUrl = m_strUrlRoot + "/ptz.cgi?id=%1$s&passwd=%2$s&" + "move=stop";
    strUrl = String.format(strUrl, getUsername(), getPassword());
    String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null,
        15000);
    return (text != null);
  }

}
