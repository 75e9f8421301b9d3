/*
 * Logs in to the DVR with a cookie rather than a form: the username and password are each encoded
 * once in the constructor and built into one Cookie header. Every getBitmap call then builds a
 * frame URL from the zero-based channel and a size label, and loads it with that header and the
 * plain credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class CameraEyemaxHx08Dvr extends CameraInterface.Stub
{
  public static final String CAMERA_EYEMAX_HX08 = "EYEMAX HX-08 DVR";

  static final int CAPABILITIES = 17;

  /**
   * The first placeholder takes the channel from getCamInstance and the second takes the size
   * label chosen in getBitmap.
   */
  static final String URL_PATH_IMAGE = "/jstream.cgi?chid=%1$s&size=%2$s&cnt=0";

  public static class CameraProvider extends CameraProviderInterface.ClassStub
  {
    public CameraProvider(String strCategory, String strModel)
    {
      super(strCategory, strModel, CAPABILITIES);
    }
  }

  /**
   * Holds exactly one Cookie header, built only from the constructor's arguments and reused
   * unchanged for every frame request.
   */
  ArrayList<Header> m_headers;

  public CameraEyemaxHx08Dvr(CameraProviderInterface mainProvider, String strUrlRoot, String strUsername, String strPassword)
  {
    super(mainProvider, strUrlRoot, strUsername, strPassword);

    getScaleState().setInitialScaleDown(1, 1);

    String strEncodedUsername = encodeString(strUsername);
    String strEncodedPassword = encodeString(strPassword);

    // With encoded values u and p the header reads "USER=u; PASSWORD=p", so the two fields are
    // split by "; ".
    String strValue = "USER=" + strEncodedUsername + "; PASSWORD=" + strEncodedPassword;

    m_headers = new ArrayList<Header>();
    m_headers.add(new BasicHeader("Cookie", strValue));
  }

  /**
   * A user-entered "1" is stored as the device's channel 0.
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
    // A visible view asks for the "640" size and a hidden one for the smaller "CIF" size.
    String strUrlSmallImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance(), bIsVisible ? "640" : "CIF");
    int iScaleDown = getScaleState().getScaleDown(bIsVisible);
    Bitmap bmp = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown, null, m_headers);

    return bmp;
  }

  /**
   * strValue must not be null. Each char is lowered by 15 code units, so 'a' (97) becomes 'R'
   * (82). Because char is unsigned, a char below 15 wraps around, so code 10 becomes 65531.
   */
  public static String encodeString(String strValue)
  {
    StringBuilder bufEncoded = new StringBuilder();

    for (int ix=0; ix<strValue.length(); ix++)
    {
      char ch = strValue.charAt(ix);
      char chNew = (char) (ch - 15);

      bufEncoded.append(chNew);
    }

    // URL-encoding is needed because the shift can yield cookie separators: 'J' (74) becomes ';'
    // (59), which would otherwise split the cookie.
    String strEncoded = EncodingUtils.urlEncode(bufEncoded.toString());

    return strEncoded;
  }
}
