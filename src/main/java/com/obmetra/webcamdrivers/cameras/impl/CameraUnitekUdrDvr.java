/*
 * Drives a DVR channel through its webapp.cgi interface. getBitmap opens one MJPEG stream over
 * HTTP and decodes a frame from it on each call, while the pan, zoom and preset methods each send
 * a single MODE=5 request. The open stream and its response stay in _is and _response between
 * calls until lostFocus closes both, so the next getBitmap reconnects. The 0-based channel in
 * _iCamInstance is set only when getBitmap opens a stream, and the control methods format it into
 * their CH parameter.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraUnitekUdrDvr extends CameraInterface.Stub {
   public static class CameraProvider extends CameraProviderInterface.ClassStub {
      public CameraProvider(String strCategory, String strModel) {
         super(strCategory, strModel, CAPABILITIES);
      }
   }

   static final String TAG = CameraUnitekUdrDvr.class.getSimpleName();

   public static final String CAMERA_UNITEK_UDR_DVR = "Unitek UDR DVR";
   public static final String CAMERA_UNIMO_UDR_708 = "UNIMO UDR-708";

   /**
    * Stream URL template: %1$s is the user, %2$s the password and %3$s the channel bit mask
    * written as hex; the same credentials are also handed to createSocketResponse.
    */
   static final String URL_PATH_MJPEG = "/cgi-bin/webapp.cgi?MODE=8&ID=%1$s&PW=%2$s&VER=3000&CH=%3$s";

   static final int CAPABILITIES = 285;

   InputStream _is;
   WebCamUtils.CreateSocketResponse _response;
   int _iCamInstance;
   byte[] endMarker;
   /**
    * Default marker passed to getEndMarkerFromHeaders together with the response headers; the
    * result kept in endMarker is what the frame reader splits on.
    */
   final static byte[] END_MARKER = "--Da".getBytes();

   public CameraUnitekUdrDvr(CameraProviderInterface sfProvider, String strUrlRoot, String strUsername, String strPassword) {
      super(sfProvider, strUrlRoot, strUsername, strPassword);
   }

   public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
      Bitmap output = null;
      if (_is == null) {
         // The camera instance is 1-based (1 is toint's default) and becomes a bit mask; e.g. "3"
         // gives _iCamInstance 2 and iCamBit 4, so the high byte 0x00 and then the low byte 0x04
         // are appended as hex.
         _iCamInstance = StringUtils.toint(getCamInstance(), 1) - 1;
         int iCamBit = 1 << _iCamInstance;
         StringBuilder buf = new StringBuilder();
         HexUtils.appendHex(buf, (byte)((iCamBit >> 8) & 0xff));
         HexUtils.appendHex(buf, (byte)((iCamBit >> 0) & 0xff));
         String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getUsername(), getPassword(), buf.toString());
         List<Header> mapHeaders = null;
         try {
            _response = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), mapHeaders, WebCamUtils.READ_TIMEOUT, null, true);
            _is = _response.getInputStream();
            String strContentType = _response.getContentType();
            // An HTML body in place of the stream is taken as an error page; if its first two
            // bytes are both 0xFB, the failure is recorded as a 401 in the last URL response.
            if (StringUtils.equals(strContentType, "text/html")) {
               // need to do some more processing to determine if this is
               // just an error
               int b1 = _is.read();
               int b2 = _is.read();
               if ((byte)b1 == (byte)0xfb && (byte)b2 == (byte)0xfb) {
                  WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
               }
               return null;
            }

            List<Header> headers = _response.getResponseHeadersMap();

            endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
         }catch(Exception e) {
            Log.d(TAG, "create mjpeg connection failed", e);
         }
      }

      if (_is != null) {
         // The scale-down factor depends on visibility and is passed to the decoder for each
         // frame.
         int iScaleDown = getScaleState().getScaleDown(bIsVisible);
         try {
            output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
         }catch(Exception e) {
         }

         // The stream is torn down when the view is hidden, when no frame was decoded or when the
         // thread was interrupted, so the next call opens a new connection.
         if (!bIsVisible || output == null || Thread.currentThread().isInterrupted()) {
            lostFocus();
         }
      }
      return output;
   }

   /**
    * Closes the stream and response and nulls both; getBitmap treats a null _is as the signal to
    * reconnect.
    */
   public void lostFocus() {
      CloseUtils.close(_is);
      _is = null;
      WebCamUtils.close(_response);
      _response = null;
   }

   public boolean gotoPreset(int iPreset) {
      // CH comes from _iCamInstance, which only getBitmap sets (0 before that); the preset number
      // follows the literal 9g, and true is returned whatever the request yields.
      String strUrl = m_strUrlRoot + String.format("/cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=%1$d&LEN=1&REQ=9g%2$d", _iCamInstance, iPreset);
      WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
      return(true);
   }

   /**
    * Maps each direction to its REQ code (Left 5, Right 4, Up 6, Down 7) and sends it between
    * downCmdStart and downCmdEnd; any other direction sends nothing and returns false.
    */
   public boolean panKeyDown(PanDirection pan) {
      boolean output = false;
      String strPath = null;
      switch(pan) {
      case Left:
         strPath = "/cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=%1$d&LEN=1&REQ=5";
         break;
      case Right:
         strPath = "/cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=%1$d&LEN=1&REQ=4";
         break;
      case Up:
         strPath = "/cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=%1$d&LEN=1&REQ=6";
         break;
      case Down:
         strPath = "/cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=%1$d&LEN=1&REQ=7";
         break;
      default:
         break;
      }

      if (strPath != null) {
         downCmdStart();
         String strUrl = m_strUrlRoot + String.format(strPath, _iCamInstance);
         WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
         output = true;
         downCmdEnd(output);
      }
      return(output);
   }

   public boolean panKeyUp(PanDirection pan) {
      // Pan release sends REQ=8 whatever the direction, the same request zoomKeyUp sends.
      upCmdStart(200);
      String strUrl = m_strUrlRoot + String.format("/cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=%1$d&LEN=1&REQ=8", _iCamInstance);
      WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
      return(true);
   }

   /**
    * IN sends REQ=3 and OUT sends REQ=2; any other value sends nothing and returns false.
    */
   public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
      boolean output = false;
      String strPath = null;
      switch(dir) {
      case IN:
         strPath = "/cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=%1$d&LEN=1&REQ=3";
         break;
      case OUT:
         strPath = "/cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=%1$d&LEN=1&REQ=2";
         break;
      default:
         break;
      }

      if (strPath != null) {
         downCmdStart();
         String strUrl = m_strUrlRoot + String.format(strPath, _iCamInstance);
         WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
         output = true;
         downCmdEnd(output);
      }
      return(output);
   }

   public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
      upCmdStart(200);
      String strUrl = m_strUrlRoot + String.format("/cgi-bin/webapp.cgi?MODE=5&CID=1&OP=7&CH=%1$d&LEN=1&REQ=8", _iCamInstance);
      WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
      return(true);
   }
}
