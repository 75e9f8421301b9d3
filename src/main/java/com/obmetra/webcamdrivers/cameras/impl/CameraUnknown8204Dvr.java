/*
 * Reads MJPEG frames from a DVR over a raw TCP data port rather than over HTTP. getBitmap opens
 * the socket on first use and sends an 8-byte request carrying the 0-based channel that
 * setCamInstance stores. After that it decodes one frame per call from the same stream. Any
 * exception closes the socket through lostFocus, so the following call reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

public class CameraUnknown8204Dvr extends CameraInterface.Stub {
   public static class CameraProvider extends CameraProviderInterface.ClassStub {
      public CameraProvider(String strCategory, String strModel) {
         super(strCategory, strModel, CAPABILITIES);
      }
      public String getComment() {
         return("The default Data Port is 54000");
      }
      public CameraProviderInterface.PROTOCOL getProtocol() {
         return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
      }
      public String getPortLabel() {
         return "Data Port";
      }
      public int getDefaultPort() {
         return DEFAULT_PORT;
      }
   }

   static final String TAG = CameraUnknown8204Dvr.class.getSimpleName();
   public static final String CAMERA_UNKNOWN_8204 = "8204/S/V DVR";

   static final int DEFAULT_PORT = 54000;

   /**
    * Marker the MJPEG reader looks for to end a frame: the JPEG end-of-image bytes FF D9 followed
    * by two zero bytes.
    */
   static final byte[] END_MARKER = { (byte)0xFF, (byte)0xD9, 0, 0 };

   static final int CAPABILITIES = 17;

   Socket _socket;
   InputStream _is;

   int _iCamInstance;

   public CameraUnknown8204Dvr(CameraProviderInterface sfProvider, String strUrlRoot, String strUsername, String strPassword) {
      super(sfProvider, strUrlRoot, strUsername, strPassword);
   }

   /**
    * Stores the 1-based instance as 0-based; e.g. "2" becomes 1, which is the byte later sent as
    * the channel request.
    */
   public void setCamInstance(String strCamInstance) {
      super.setCamInstance(strCamInstance);
      _iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
   }

   public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
      Bitmap output = null;
      try {
         if (_socket == null) {
            URL url = new URL(m_strUrlRoot);
            String strIp = url.getHost();
            // URL.getPort returns -1 when the root URL names no port, so the data port then
            // defaults to 54000.
            int iPort = url.getPort();
            if (iPort < 0)
               iPort = DEFAULT_PORT;
            _socket = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
            _is = _socket.getInputStream(); 
            // BufferedInputStream adds mark/reset support when the socket stream lacks it.
            if (!_is.markSupported())
               _is = new BufferedInputStream(_is, ResourceUtils.READBUF_SIZE);
            OutputStream out = _socket.getOutputStream();
            byte[] buf = ResourceUtils.getReadBuf();
            // The request is 8 bytes, all zero except byte 0, which holds the 0-based channel; it
            // is sent once per connection.
            Arrays.fill(buf, 0, 8, (byte)0);
            buf[0] = (byte)_iCamInstance;
            out.write(buf, 0, 8);
         }
         if (_socket != null) {
            int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, END_MARKER, null, 2*1024*1024);
         }
      }catch(Exception e) {
         // Any failure while connecting or reading closes the socket, so the next call starts a
         // fresh connection.
         Log.d(TAG, "failed to get 8204 image", e);
         lostFocus();
      }
      return(output);
   }

   public void lostFocus() {
      CloseUtils.close(_is); _is = null;
      CloseUtils.close(_socket); _socket = null;
   }

   /**
    * Probes the fixed default port 54000 rather than any port given in the URL.
    */
   public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
      return(canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true));
   }

}
