/*
 * Fetches frames from a camera that serves images over its own socket protocol rather than HTTP.
 * The first getBitmap after a disconnect loads the applet page, reads the port, ID and password
 * from its parameters, opens a socket to that port and logs in. The socket and its buffered input
 * stream are then kept in _controlSocket and _is. Each later call requests one image, reads it up
 * to END_MARKER_BINARY and skips trailing data. A caught failure, a hidden view or an interruption
 * calls lostFocus, so the next call repeats the whole handshake.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class CameraIntellinetMvw100 extends CameraInterface.Stub
{
  public static final String CAMERA_INTELLINET_MVW100 = "Intellinet MVW100";
  static final int CAPABILITIES = 1;
  public static class CameraProvider extends CameraProviderInterface.ClassStub
  {
    public CameraProvider(String strCategory, String strModel)
    {
      super(strCategory, strModel, CAPABILITIES);
    }
    @Override public String getComment(){return "Make sure the data/streaming port is also accessible.";}
  }

  /**
   * Buffered wrapper over the socket input, shared by the login handshake and every frame read.
   */
  InputStream _is;
  Socket _controlSocket;
  
  public CameraIntellinetMvw100(CameraProviderInterface cp, String strUrlRoot, String strUsername,
      String strPassword)
  {
    super(cp, strUrlRoot, strUsername, strPassword);
  }

  /**
   * Finds strKey, then returns the text from the next value= match, as positioned by
   * StringUtils.indexOf, up to the next '>'; returns null when strKey is absent.
   */
  public static String getAppletParam(String strHtml, String strKey)
  {
    String output = null;
    int iStart = strHtml.indexOf(strKey);
    if (iStart < 0)
      output = null;
    else
    {
      iStart = StringUtils.indexOf(strHtml, "value=", iStart, true);
      int iEnd = strHtml.indexOf(">", iStart);
      output = strHtml.substring(iStart, iEnd);
    }
    return output;
  }
  
  @Override
  public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
  {
    Bitmap output = null;
    int scale = getScaleState().getScaleDown(bIsVisible);
    // Login runs only while no socket is open; the returns before the socket is created leave both
    // fields null, so the next call starts over.
    if (_controlSocket == null)
    {
      String strUrl = m_strUrlRoot + "/web/main_applet.asp";
      ArrayList<Header> headers = new ArrayList<Header>();
      // The cookie values select the applet view mode for the page fetched here.
      headers.add(new BasicHeader("Cookie", "mainauthority=image_viewing_authority; " +
          "viewmode=applet; " +
          "behindfirewall=off"));

      String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, headers, 15000);
      if (strHtml == null)  return null;
        
      String strPort = getAppletParam(strHtml, "name=ImageTransferPort");
      String strID = getAppletParam(strHtml, "name=ID");
      String strPASSWORD = getAppletParam(strHtml, "name=PASSWORD");
      // All three parameters are needed; without any one of them no connection is attempted.
      if ((strPort == null) || (strID == null) || (strPASSWORD == null))  return null;

      int iPort = Integer.parseInt(strPort);
      
      try
      {
        String strIp = new URL(m_strUrlRoot).getHost();
        
        _controlSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, 15000);
        _is = _controlSocket.getInputStream();
        // Wrapping adds mark support when the raw socket stream lacks it; the handshake reads and
        // the MJPEG reader both use this one stream.
        if (!_is.markSupported())
          _is = new BufferedInputStream(_is, ResourceUtils.READBUF_SIZE);

        OutputStream out = _controlSocket.getOutputStream();

        byte buf[] = ResourceUtils.getReadBuf();
        // Four greeting bytes are read, of which only the first two are checked below.
        if (ResourceUtils.readIntoBuffer(_is, buf, 0, 4) < 0)  return null;
        
        // expect greeting "01"
        if ((buf[0] != 0x30) || (buf[1] != 0x31))  return null;

        // 48-byte login packet: "0300" header, ID at offset 16, password at offset 32
        Arrays.fill(buf, 0, 48, (byte)0);
        
        // Zero-filling first leaves every byte not written here or by the two copies as 0.
        buf[0] = 0x30;
        buf[1] = 0x33;
        buf[2] = 0x30;
        buf[3] = 0x30;
        
        byte b[] = strID.getBytes();
        System.arraycopy(b, 0, buf, 16, b.length);
        b = strPASSWORD.getBytes();
        System.arraycopy(b, 0, buf, 32, b.length);

        // The full 48-byte packet is sent whatever the lengths of ID and password.
        out.write(buf, 0, 48);

        if (ResourceUtils.readIntoBuffer(_is, buf, 0, 4) < 0)
        {
          lostFocus();
          return null;
        }
        
        // Only the second reply byte is checked: '3' (0x33) accepts the login, and anything else
        // closes the socket.
        if (buf[1] != 0x33)
        {
          lostFocus();
          return null;
        }
      }
      catch(Exception e)
      {
        lostFocus();
        return null;
      }
    }
    if (_controlSocket != null)
    {
      try
      {
        OutputStream out = _controlSocket.getOutputStream();
        // request next image
        out.write("0110".getBytes());
        
        // The image requested with "0110" is read until END_MARKER_BINARY and scaled by the factor
        // computed at the top.
        output = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scale, END_MARKER_BINARY, null, 0);

        // Up to 5000 further bytes are discarded after the image, so the next request's reply is
        // read from after them.
        _is.skip(5000);
      }
      catch(Exception e){}

      // A hidden view, a missing frame or an interrupted thread closes the socket, so the next
      // call logs in again.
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
    CloseUtils.close(_controlSocket);
    _controlSocket = null;
  }

}
