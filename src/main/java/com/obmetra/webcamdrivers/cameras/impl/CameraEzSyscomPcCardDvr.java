/*
 * Fetches frames from a DVR that needs a form login. The session cookie is cached per host in a
 * shared HostInfo object, so all instances for the same root reuse it. Each call loads the
 * channel's frame page, reads the current image name from it and loads that JPEG. When no bitmap
 * results, the cached cookie is cleared, so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class CameraEzSyscomPcCardDvr extends CameraInterface.Stub
{
  public static final String CAMERA_EZSYSCOM_PCCARD_DVR = "PCBased DVR (EZ Syscom)";

  static final int CAPABILITIES = 17;
  
  /**
   * The first placeholder is the channel and the second is the image name read from the frame
   * page.
   */
  static final String URL_PATH_JPEG = "/Live/%1$sCH/%2$s.JPG";

  public static class CameraProvider extends CameraProviderInterface.ClassStub
  {
    public CameraProvider(String strCategory, String strModel)
    {
      super(strCategory, strModel, CAPABILITIES);
    }
  }

  public CameraEzSyscomPcCardDvr(CameraProviderInterface mainProvider, String strUrlRoot, String strUsername, String strPassword)
  {
    super(mainProvider, strUrlRoot, strUsername, strPassword);
  }

  @Override 
  public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
  {
    Bitmap bmp = null;

    // The HostInfo is keyed by URL root and class, so every instance pointing at the same DVR
    // reads and writes the same _headers.
    HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
    List<Header> headers = hi._headers;

    // determine the headers
    if(headers == null)
    {
      // The login and its store happen under the same monitor on hi that guards the clearing at
      // the end of the method.
      synchronized(hi)
      {
        // try to load 
        String strUrlLogin = m_strUrlRoot + "/m_pre.html";
        // Both credentials are URL-encoded so that an '&' or '=' in them cannot break the form
        // fields.
        String strPost = String.format("FRM_ID=%1$s&FRM_PW=%2$s&FRM_OK=OK", EncodingUtils.urlEncode(getUsername()), EncodingUtils.urlEncode(getPassword()));

        List<Header> headersResponse = new ArrayList<Header>();
        // headersResponse collects the response headers, which are read afterwards for Set-Cookie.
        String strResultText = WebCamUtils.postWebCamTextManual(strUrlLogin, null, null, null, 15000, strPost, headersResponse);

        // A failed request returns null and leaves the cache empty, so the next call tries the
        // login again.
        if(strResultText == null)
          return null;

        // If the reply still points back to the login page, the credentials were rejected. A 401
        // is then stored as the last response status instead of returning a bitmap.
        if(strResultText.contains("\"m_pre_1"))
        {
          // manually set 401
          WebCamUtils.getLastUrlResponse().set(null, 401, -1, (String) null);
          return null;
        }

        // A successful login page must reference "Live/"; any other reply is treated as a failure.
        if(strResultText.contains("\"Live/") == false)
          return null;

        // get the cookie
        String strCookie = WebCamUtils.getHeaderValue(headersResponse, "Set-Cookie");
        if(strCookie == null)
          return null;

        headers = new ArrayList<Header>();
        headers.add(new BasicHeader("Cookie", strCookie));
  
        // Storing the cookie here lets later calls on any instance skip the login.
        hi._headers = headers;
      }
    }

    // authenticated, so send a request for the main page
    String strUrlMainPage = m_strUrlRoot + String.format("/Live/%1$sCH/frame2.html", getCamInstance());
    // headers is either the cached cookie or the one just obtained.
    String strResultText = WebCamUtils.loadWebCamTextManual(strUrlMainPage, null, null, headers, 15000);

    // find the image
    String strNewImage = StringUtils.getValueBetween(strResultText, "imagetimecount\" value=\"", "\"");

    // For instance "2" and the value "123", the image URL is /Live/2CH/123.JPG.
    if(strNewImage != null)
    {
      String strUrlImage = m_strUrlRoot + String.format(URL_PATH_JPEG, getCamInstance(), strNewImage);
      int iScaleDown = getScaleState().getScaleDown(bIsVisible);
      bmp = WebCamUtils.loadWebCamBitmapManual(strUrlImage, null, null, iScaleDown, null, headers);
    }
    
    // Any failure, including an expired session or a missing image name, drops the shared cookie.
    if(bmp == null)
    {
      synchronized(hi) { hi._headers = null; }
    }

    return bmp;
  }
}
