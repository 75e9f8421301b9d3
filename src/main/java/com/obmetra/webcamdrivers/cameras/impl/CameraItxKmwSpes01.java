/*
 * Controls a camera through HTTP POSTs to cgi-bin/action.fcgi and streams it over RTSP. getRtspUrl
 * asks the camera for its RTSP port, then points the main or second stream path at that port.
 * zoomKeyDown reads the current zoom once and keeps it in _iCurrZoom. After that it moves the zoom
 * in fixed steps and sends the new absolute value.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

// POST /cgi-bin/action.fcgi
// action=get_live&menu=view
public class CameraItxKmwSpes01 extends CameraStubRtsp
{
  public static final String CAMERA_ITX_KMW_SPES01 = "KMW SPES-01";
  static final int CAPABILITIES = 4369;
  static final String URL_PATH_RTSP_1 = "/live/main";
  static final String URL_PATH_RTSP_2 = "/live/second";
  public static class CameraProvider extends CameraStubRtsp.CameraProvider
  {
    public CameraProvider(String strCategory, String strModel)
    {
      super(strCategory, strModel, CAPABILITIES);
    }
    /**
     * The provider asks for a host and port, defaulting to port 80, and marks the model as not a
     * DVR.
     */
    @Override public CameraProviderInterface.PROTOCOL getProtocol(){return CameraProviderInterface.PROTOCOL.WEB_HOST_PORT;}
    @Override public int getDefaultPort(){return 80;}
    @Override public String getComment(){return "RTSP port must be accessible. Enter stream number in Ch.# field. Slow down framerate if video is delayed.";}
    @Override public boolean isDvr(){return false;}
  }

  /**
   * Last zoom value sent or read; -1 means not yet known, which makes the next zoom press query
   * the camera.
   */
  int _iCurrZoom = -1;
  
  public CameraItxKmwSpes01(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword)
  {
    super(cp, strUrlRoot, strUsername, strPassword);
  }

  @Override
  protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
  {
    String output;
    
    String strUrl = m_strUrlRoot + "/cgi-bin/action.fcgi";
    String strPost = "action=get_live&menu=view";
    String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(),
        15000, strPost);
    // The port is the text between rtsp_port= and the next &; a missing or non-numeric value
    // becomes -1 and yields a null URL.
    String strPort = StringUtils.getValueBetween(strHtml, "rtsp_port=", "&");
    int iRtspPort = StringUtils.toint(strPort, -1);
    if (iRtspPort <= 0)
      output = null;
    else
    {
      // The channel field is one-based and defaults to 1: "1" selects /live/main, while any other
      // number, such as "2", selects /live/second.
      int iCamInstance = StringUtils.toint(m_strCamInstance, 1);
      --iCamInstance;

      strUrl = m_strUrlRoot + (iCamInstance == 0?URL_PATH_RTSP_1:URL_PATH_RTSP_2);
      // The HTTP root's port is swapped for the RTSP port before the URL is converted to RTSP with
      // the credentials.
      strUrl = WebCamUtils.changePort(strUrl, iRtspPort);
      output = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
    }

    
    return output;
  }

  @Override
  public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
  {
    boolean output = false;

    String strUrl = m_strUrlRoot + "/cgi-bin/action.fcgi";
    
    // The camera is queried only while no zoom is cached; after that the local value is used as it
    // stands, even if the camera was zoomed elsewhere.
    if (_iCurrZoom < 0)
    {
      String strPost = "action=get_setup&menu=video.af";
      
      String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(),
          15000, strPost);
  //    result=0&menu=video.af&af_value=1&af=auto&zoom=0&focus=320
      String strValue = StringUtils.getValueBetween(strHtml, "zoom=", "&");
      _iCurrZoom = StringUtils.toint(strValue, -1);
      
      // A failed read keeps _iCurrZoom at -1, so the next key press queries again.
      if (_iCurrZoom < 0)
        return false;
    }
    
    String strPost = null;
    switch(zoom)
    {
    case IN:
    case OUT:
      // Each press moves the zoom by 100, clamped to 0..525; for example, IN at 480 gives 525 and
      // OUT at 50 gives 0.
      _iCurrZoom += (zoom==CameraInterface.ZOOM.IN?1:-1) * 100;
      _iCurrZoom = Math.max(0, _iCurrZoom);
      _iCurrZoom = Math.min(525, _iCurrZoom);
      strPost = "action=set_setup&menu=video.af&af_cmd=zoom&af_value=" + (_iCurrZoom);
      break;
    }
    // Only IN and OUT build a request; any other value sends nothing and returns false, and
    // success means the camera returned any response text.
    if (strPost != null)
    {
      String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(),
          15000, strPost);
      output = (strHtml != null);
    }

    return output;
  }

}
