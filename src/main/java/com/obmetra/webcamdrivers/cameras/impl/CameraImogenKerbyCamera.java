/*
 * Streams a camera's MJPEG feed from /video.cgi and decodes one frame per getBitmap call. The
 * connection (_s), its input stream (_is) and the frame end marker are created lazily after a
 * disconnect and then reused, so successive calls read consecutive frames from one open stream.
 * lostFocus tears all of this down. getBitmap calls it itself whenever a frame is not wanted or
 * not obtained, which forces a fresh connection on the next call.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraImogenKerbyCamera extends CameraInterface.Stub
{
  public static final String CAMERA_IMOGEN_KERBY = "Imogen Kerby Wireless Camera";
  static final int CAPABILITIES = 1;
  static final String TAG = CameraImogenKerbyCamera.class.getSimpleName();
  static final byte END_MARKER[] = "--==".getBytes();
  static final String URL_PATH_MJPEG = "/video.cgi";

  public static class CameraProvider extends CameraProviderInterface.ClassStub
  {
    public CameraProvider(String strCategory, String strModel)
    {
      super(strCategory, strModel, CAPABILITIES);
    }
  }

  InputStream _is;
  WebCamUtils.CreateSocketResponse _s;
  /**
   * Boundary bytes that separate frames in the current stream, worked out again each time a
   * connection opens.
   */
  byte endMarker[];

  public CameraImogenKerbyCamera(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword)
  {
    super(cp, strUrlRoot, strUsername, strPassword);
  }

  @Override
  public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
  {
    Bitmap output = null;
    // A null _s means no open stream, either on first use or after lostFocus; a failed connect
    // leaves it null, so the method returns null and tries again on the next call.
    if (_s == null)
    {
      String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
      try
      {
        _s = WebCamUtils.createSocketResponse(strUrl, getUsername(),
            getPassword(), WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, null, true);
        _is = _s.getInputStream();
        List<Header> headers = _s.getResponseHeadersMap();

        // END_MARKER is handed over together with the response headers, so the marker used for
        // reading depends on what the camera sends back.
        endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
      }
      catch (Exception e)
      {
        Log.d(TAG, "create mjpeg connection failed", e);
      }
    }
    if (_s != null)
    {
      int scale = getScaleState().getScaleDown(bIsVisible);
      try
      {
        // A read failure is swallowed and leaves output null, which the check below turns into a
        // disconnect.
        output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scale, endMarker, null, 0);
      }
      catch (Exception e)
      {
      }

      // Closing when hidden, on a failed frame or on thread interruption keeps no half-read stream
      // around; the next visible call reconnects from scratch.
      if (!bIsVisible || ((output == null) || (Thread.currentThread().isInterrupted())))
        lostFocus();
    }

    return output;
  }

  @Override
  public void lostFocus()
  {
    // close any existing connections so they get re-created next time
    CloseUtils.close(_is);
    _is = null;
    WebCamUtils.close(_s);
    _s = null;
  }

}
