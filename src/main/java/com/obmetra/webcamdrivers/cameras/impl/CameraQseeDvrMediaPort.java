/*
 * Pulls single video frames from a DVR over a raw TCP media port: it sends a 500-byte request
 * carrying a channel bit mask, a fixed login block and the password, then reads framed video data.
 * getBitmap keeps one socket open across calls and turns each framed packet into a Bitmap through
 * an MPEG4 decoder wrapper, while getBitmapOld opens a fresh socket per call and converts an H264
 * still fragment to a BMP file with the native library. Socket use per host is serialized by
 * locking the HostInfo object, and the persistent socket, frame buffer and decoder are shared
 * fields that disconnect tears down. The channel bit comes from m_iCamInstance, which stays 0
 * until setCamInstance is called.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraQseeDvrMediaPort extends CameraInterface.Stub
{
  public static final String CAMERA_QSEE_DVR_MEDIA           = "Q-See DVR w/ Media Port";
  public static final String CAMERA_ZMODO_DVR_MEDIA          = "Zmodo DVR w/ Media Port";
  public static final String CAMERA_SWANN_DVR_MEDIA          = "Swann DVR w/ Media Port";
  public static final String CAMERA_SVAT_DVR_MEDIA           = "SVAT DVR w/ Media Port";
  public static final String CAMERA_IKONIC_IKE_D9004_MEDIA   = "IKONIC IKE-D9004";
  public static final String CAMERA_DEFENDER_SN502_MEDIA     = "Defender SN502 w/ Media Port";
  public static final String CAMERA_DEFENDER_DVR_MEDIA       = "Defender SN301-8CH";
  public static final String CAMERA_NIGHTOWL_DVR_MEDIA       = "Night Owl FS DVR";
  public static final String CAMERA_GADSPOT_DVR_MEDIA        = "Gadspot GS2002 DVR";
  public static final String CAMERA_RAYSHARP_DVR_MEDIA       = "RaySharp H264 DVR";
  public static final String CAMERA_FUHO_HA842_MEDIA         = "FUHO HA-842";
  public static final String CAMERA_KGUARD_KG_MEDIA          = "KGuard KG-SHA108";
  public static final String CAMERA_GADSPOT_GS2101_MEDIA     = "Gadspot GS2101";
  public static final String CAMERA_MONACOR_DMR180SET_MEDIA  = "Monacor DMR-180SET";
  public static final String CAMERA_CCTVHOTDEALS_9008_MEDIA  = "CCTVHotDeals H9008";
  public static final String CAMERA_UNKNOWN_DVR5068B_MEDIA   = "DVR5068B";
  public static final String CAMERA_LTS_HS04CH_MEDIA         = "LTS HS04CH";
  public static final String CAMERA_LTS_LTD_MEDIA            = "LTS LTD2294HM";

  /**
   * Both frame paths connect to this port and canConnect probes it.
   */
  static final int DEFAULT_PORT = 9000;
  
  /**
   * Describes these models to the camera list as using a custom port, with this default port and
   * the class capabilities.
   */
  public static class CameraProvider extends CameraProviderInterface.ClassStub
  {
    public CameraProvider(String strCategory, String strModel)
    {
      super(strCategory, strModel, CAPABILITIES);
    }

    @Override
    public String getComment()
    {
      return "The default Media Port is either 9000 or 7000.";
    }

    @Override
    public CameraProviderInterface.PROTOCOL getProtocol()
    {
      return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
    }

    @Override
    public String getPortLabel()
    {
      return "Media Port";
    }
    
    @Override
    public int getDefaultPort()
    {
      return DEFAULT_PORT;
    }
  }


  static final String TAG = CameraQseeDvrMediaPort.class.getSimpleName();
  static final int CAPABILITIES = 17;
  /**
   * Persistent connection for getBitmap; null means the next call must connect and log in again.
   */
  Socket _sData = null;
  
  public CameraQseeDvrMediaPort(CameraProviderInterface provider, String strUrlRoot,
      String strUsername, String strPassword)
  {
    super(provider, strUrlRoot, strUsername, strPassword);
    getScaleState().setInitialScaleDown(1, 1);
  }

  int m_iCamInstance;
    
  @Override
  public void setCamInstance(String strCamInstance)
  {
    super.setCamInstance(strCamInstance);
    // Turns the 1-based instance string into a 0-based channel index, passing 1 as the default to
    // toint, so "3" becomes 2.
    m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
  }
  
  /**
   * Fetches one still per call on a new connection: the raw H264 fragment goes to a borrowed temp
   * file, then native code converts it to a BMP that is decoded with the current scale-down
   * options.
   */
  public Bitmap getBitmapOld(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
  {
    String strRawFilepath;
    String strBitmapFilepath;
    OutputStream osRaw = null;
    Bitmap rtn = null;
    Socket s = null;
    String strTempBmpFilename = null;
    
    try
    {
      // Locking the per-host object keeps concurrent cameras of this class from talking to the
      // same DVR at the same time.
      HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
      synchronized (hostInfo)
      {
        s = WebCamUtils.createSocketAndConnect(m_strUrlRoot,
            DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

        InputStream is = s.getInputStream();
        OutputStream os = s.getOutputStream();
        byte buf[] = ResourceUtils.getReadBuf();

        // build the 500 byte request: header, channel mask, login block and password
        Arrays.fill(buf, 0, 500, (byte)0);
        buf[3] = 1;
        buf[7] = 3;
        buf[19] = 104;
        buf[23] = 1;

        // channel bit mask
        if(m_iCamInstance > 7)
          buf[30] = (byte)(1 << (m_iCamInstance - 8));
        else
          buf[31] = (byte)(1 << m_iCamInstance);

        buf[35] = 1;
        buf[41] = 0x10;
        buf[44] = 4;

        // The 32-byte block fills offsets 48 to 79; the password then starts at 72, over the
        // block's last eight bytes, which are zero.
        System.arraycopy(LOGIN_BLOCK, 0, buf, 48, LOGIN_BLOCK.length);

        // password
        byte pp[] = getPassword().getBytes();
        System.arraycopy(pp, 0, buf, 72, pp.length);
        
        os.write(buf, 0, 500);

        int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
        if(iRead != 8 && buf[0] != 0x10)
          return null;

        // The borrowed name is handed back in the finally block on every exit path, including
        // early returns.
        strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
        strRawFilepath = strTempBmpFilename + ".raw";

        osRaw = new FileOutputStream(strRawFilepath);
        if(H264Utils.readAndWriteH264StillFragment(is, osRaw)==false)
        {
          return null;
        }
        else
        {
          CloseUtils.close(osRaw);
        }
        osRaw = null;

        // The socket is closed inside the host lock, so the slower native conversion below runs
        // without holding that lock.
        CloseUtils.close(s);
        s = null;
      }
        
      strBitmapFilepath = strTempBmpFilename + ".bmp";
      File fBitmap = new File(strBitmapFilepath);
      // Deleting any earlier BMP means the exists() check below only succeeds for a file written
      // by this conversion.
      fBitmap.delete();
      BitmapFactory.Options options =
        WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
      // A class-wide lock lets only one native extraction run at a time, whatever the host.
      synchronized(WebCamUtils.class)
      {
        NativeLib nl = NativeLib.getNativeLib();
        // A return value of 0 is treated as success; the bitmap is decoded only if the file was
        // also written.
        boolean res = nl.extractRawH264StillToBmp(strRawFilepath,
            strBitmapFilepath, 0) == 0;
        if(res && fBitmap.exists() == true)
          rtn = BitmapFactory.decodeFile(strBitmapFilepath, options);
      }
    }
    catch(OutOfMemoryError oome)
    {
      // Clears cached bitmaps and asks for garbage collection so later frames can allocate; this
      // call returns null.
      LastBitmapCache.clearCache();
      System.gc();
      Log.e(TAG, "OutOfMemoryError", oome);
    }
    catch(Exception e)
    {
      Log.d(TAG, "failed to get q-see dvr image", e);
    }
    finally
    {
      CloseUtils.close(s);
      CloseUtils.close(osRaw);
      if(strTempBmpFilename != null)
        H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
    }
    
    return rtn;
  }

  // packet header (16 bytes): marker 0x48 0x32 at +4, little endian frame length at +8,
  // frame type at +12 (0x08 and 0x10 are I frames with a longer extra header).
  // the frame data is padded to a multiple of 8 bytes.
  int getDataPacket(InputStream is, byte bufSrc[], int iOffset) throws IOException
  {
    // Returns the payload length, or -1 for a short or unmarked header, -9 when the payload would
    // not fit at iOffset, and -10 for a short payload read. Example: length bytes 0xE9 0x03 give
    // 1001, so after the payload 8 - 1001 % 8 = 7 padding bytes are skipped.
    byte buf[] = ResourceUtils.getReadBuf();
    int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 16);
    
    if(iRead < 16 || buf[4] != 0x48 || buf[5] != 0x32)
      return -1;
    
    // Only two bytes are used, so a length never exceeds 65535.
    int len = (buf[8] & 0xff) |  ((buf[9] & 0xff) << 8);
    int iSkip;

    // Type 0x08 skips 16 extra header bytes, type 0x10 skips 24, and every other type skips 8.
    boolean bIframe = buf[12] == 8 || buf[12] == 0x10;
    if(bIframe)
    {
      if(buf[12] == 8)
        iSkip = 16;
      else
        iSkip = 24;
    }
    else
      iSkip = 8;
    
    ResourceUtils.skipBytes(is, iSkip);

    if(iOffset + len >  bufSrc.length)
    {
      return  -9;
    }
    iRead = ResourceUtils.readIntoBuffer(is, bufSrc, iOffset, len);
    if(iRead < len)
      return -10;

    int nPad = len%8;
    if(nPad > 0)
    {
      ResourceUtils.skipBytes(is, 8 - nPad);
    }

    return len;
  }
  
  /** this is the new use MPEG4 codecs version
   * 
   */
  Mpeg4Utils.VideoDecoderWrapper _decoder;
  
  /**
   * Direct buffer with a backing array, allocated once at 100 KB on first use; getDataPacket fills
   * it through array().
   */
  ByteBuffer _bufSrc;
  
  /**
   * Copied verbatim into every request at offset 48.
   */
  static final byte[] LOGIN_BLOCK =
  {
      0x00,0x00,0x00,0x00,
      0x01,0x00,0x00,0x00,
      0x00,0x00,0x00,0x00,
      0x13,0x32,0x46,0x77,
      0x06,0x61,0x48,0x77,
      (byte)0xfa,0x31,0x46,0x77,
      0x00,0x00,0x00,0x00,
      0x00,0x00,0x00,0x00,
  };
  
  /**
   * Frame path that reuses the open socket: the first call logs in, and each later call reads the
   * next packet from the same stream. Option 32 or the global flag sends the call to getBitmapOld
   * instead.
   */
  @Override
  public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
      boolean bIsVisible)
  {
    Bitmap rtn = null;
    
    // option 32 forces the older still image code
    if(H264Utils.g_bUseNewerQseeCode == false || isOptionSet(32))
      return getBitmapOld(iScreenWidth, iScreenHeight, bIsVisible);

    HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
    
    synchronized (hostInfo)
    {
      InputStream is = null;
      OutputStream os = null;
try
{
    // Login happens only while no socket is held; a failure here returns null, and the finally
    // block closes the half-open socket.
    if(_sData == null)
    {
    
      _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot,
          DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

      is = _sData.getInputStream();     
      os = _sData.getOutputStream();
      byte buf[] = ResourceUtils.getReadBuf();
      
      Arrays.fill(buf, 0, 500, (byte)0);
      
      buf[3] = 1;
      buf[7] = 3;

      buf[19] = 104;
      buf[23] = 1;

      // Channels 0 to 7 set a bit in byte 31 and channels 8 and up set one in byte 30. Example:
      // instance "10" gives index 9 and buf[30] = 1 << 1 = 2; instance "3" gives index 2 and
      // buf[31] = 4.
      if(m_iCamInstance > 7)
        buf[30] = (byte)(1 << (m_iCamInstance - 8));
      else
        buf[31] = (byte)(1 << m_iCamInstance);


      buf[35] = 1;
      buf[41] = 0x10;
      buf[44] = 4;

      System.arraycopy(LOGIN_BLOCK, 0, buf, 48, LOGIN_BLOCK.length);

      byte pp[] = getPassword().getBytes();
      System.arraycopy(pp, 0, buf, 72, pp.length);
      
      os.write(buf, 0, 500);

      int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
      // The reply must be exactly 8 bytes, with 0x10 in the first byte and 0 in the fifth.
      if(iRead != 8 || buf[0] != 0x10 || buf[4] != 0)
      {
        if(iRead == 8 && buf[0] != 0x8)
          WebCamUtils.getLastUrlResponse().set(null, 401, -1, null); // induce the return of 'invalid password'
        return null;
      }

      // These 520 bytes follow a good reply and come before the first data packet.
      if(ResourceUtils.skipBytes(is, 520) < 520)
      {
        return null;
      }
      
    }
    if(_sData == null)
      return null;
    is = _sData.getInputStream();     

    // The buffer and decoder are created together on first use and kept for later calls.
    if(_bufSrc ==null)
    {
      _bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(1024*100);
      _decoder = new Mpeg4Utils.VideoDecoderWrapper(0, 0);
    }
    byte bufSrc[] = _bufSrc.array();
    int len = getDataPacket(is, bufSrc, 0);
    if(len < 0)
    {
      return null;  // bad or incomplete packet
    }

    // The decoder is given the screen size along with the packet bytes.
    rtn = _decoder.decodeVideoFrame(_bufSrc, len, iScreenWidth, iScreenHeight);
}
catch(OutOfMemoryError oome)
{
  LastBitmapCache.clearCache();
  System.gc();
  Log.e(TAG, "OutOfMemoryError", oome);
}
catch(Exception e)
{
  Log.d(TAG, "failed to get q-see dvr image", e);
}
finally
{
  // After a failure or an invisible fetch, the socket is dropped, so the next call logs in again.
  // A successful hidden fetch then pauses one second unless the thread is interrupted.
  if(rtn == null || bIsVisible == false)
    disconnect();
  if(rtn != null && bIsVisible == false && Thread.currentThread().isInterrupted() == false)
    ThreadUtils.sleep(1000);  // just so thread gets a sizable break
}
    }
      
    return rtn;
  }
  
  /**
   * Closes the persistent socket, clears it so the next getBitmap logs in again, and discards the
   * decoder's state.
   */
  void disconnect()
  {
    CloseUtils.close(_sData);
    _sData = null;
    if(_decoder != null)
      _decoder.discard();

  }

  
  @Override
  public void lostFocus()
  {
    // Losing focus drops the connection so no open stream is held while the camera isn't shown.
    disconnect();
  }

  @Override
  public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
  {
    return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
  }

  @Override
  public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType()
  {
    return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST;
  }
}
