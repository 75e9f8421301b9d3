/*
 * Drives a family of network cameras over HTTP CGI endpoints for live frames, pan/tilt/zoom,
 * presets, a relay output, IR light, patrol and audio. getBitmap prefers a persistent MJPEG stream
 * held in _s and _is. It opens the stream lazily on the first visible request and reuses it across
 * calls. If a fresh stream yields no frame, it clears m_bUseMjpeg for good and serves single JPEG
 * snapshots instead. lostFocus clears the shared stream state, and getBitmap calls it itself
 * whenever a read fails or the thread is interrupted.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

public class CameraDlinkDcs2121Series extends CameraInterface.Stub
{
  public static class CameraProvider extends CameraProviderInterface.ClassStub
  {
    public CameraProvider(String strCategory, String strModel)
    {
      // The 5222L model string gets its own capability value; every other model string uses
      // CAPABILITIES.
      super(strCategory,strModel,"DLink DCS-5222L".equals(strModel) ? 21007 : CAPABILITIES);
    }
  }
  public static final String CAMERA_DLINK_1130="DLink DCS-1130 Series";
  public static final String CAMERA_DLINK_2102="DLink DCS-2102 Series";
  public static final String CAMERA_DLINK_2121="DLink DCS-2121 Series";
  public static final String CAMERA_DLINK_3410="DLink DCS-3410 Series";
  public static final String CAMERA_DLINK_5222L="DLink DCS-5222L";
  public static final String CAMERA_DLINK_5230="DLink DCS-5230 Series";
  public static final String CAMERA_DLINK_5605="DLink DCS-5605";
  public static final String CAMERA_DLINK_942="DLink DCS-942";
  public static final String CAMERA_SPARKLAN_673="SparkLan CS-673";
  public static final String CAMERA_TRENDNET_512="TRENDnet TV-IP512";
  public static final String CAMERA_TRENDNET_602="TRENDnet TV-IP602";
  public static final String CAMERA_TRENDNET_612="TRENDnet TV-IP612";
  static final String URL_PATH_IMAGE="/image/jpeg.cgi";
  static final String URL_PATH_MJPEG="/video/mjpg.cgi";
  /**
   * Passed to the MJPEG reader as its end marker on every frame read.
   */
  static final byte[] END_MARKER="--ox".getBytes();
  static final int CAPABILITIES=21263;
  /**
   * Top-level extra buttons; each opens a submenu that getExtraButtonList resolves from its label.
   */
  static final ExtraButtons.EXTRA_LABEL[] g_extraLabels={
    ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
    ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS
  };
  static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol={
    ExtraButtons.EXTRA_LABEL.PAN_HORZ,
    ExtraButtons.EXTRA_LABEL.PATROL,
    ExtraButtons.EXTRA_LABEL.STOP
  };
  /**
   * _is and _s hold the open MJPEG stream; they are set together in getBitmap and nulled together
   * by lostFocus, so both are null when no stream is open.
   */
  InputStream _is;
  WebCamUtils.CreateSocketResponse _s;
  /**
   * Starts true; once set false it is never reset for this instance, so every later frame comes
   * from the snapshot URL.
   */
  boolean m_bUseMjpeg=true;
  /**
   * Fetched on the first gotoPreset; if the fetch returns null it stays null and is fetched again
   * on the next call.
   */
  String[] _presetNames;
  public CameraDlinkDcs2121Series(CameraProviderInterface provider,String strUrlRoot,String strUsername,String strPassword)
  {
    super(provider,strUrlRoot,strUsername,strPassword);
  }
  @Override
  public Bitmap getBitmap(int iScreenWidth,int iScreenHeight,boolean bIsVisible)
  {
    Bitmap output=null;
    if (bIsVisible && m_bUseMjpeg)
    {
      // Marks that this call opened the stream, so a failed first read is treated as MJPEG not
      // working at all rather than as a dropped connection.
      boolean bNewConn=false;
      if (_s==null)
      {
        bNewConn=true;
        String strUrl=m_strUrlRoot+URL_PATH_MJPEG;
        try
        {
          _s=WebCamUtils.createSocketResponse(strUrl,getUsername(),getPassword(),null,WebCamUtils.READ_TIMEOUT,null,true);
          _is=_s.getInputStream();
        }
        catch (Exception e)
        {
          Log.d(TAG,"create mjpeg connection failed",e);
          // _s stays null, so the read block below is skipped and this call returns null; later
          // calls go straight to snapshots.
          m_bUseMjpeg=false;
        }
      }
      if (_s!=null)
      {
        int iScaleDown=getScaleState().getScaleDown(bIsVisible);
        try
        {
          // Read exceptions are swallowed; output stays null and is handled below like any failed
          // read.
          output=WebCamUtils.readBitmapFromInputStreamMjpeg(_is,false,iScaleDown,END_MARKER,null,0);
        }
        catch (Exception e)
        {
        }
        // Closing here lets the next visible call open a new stream instead of reading a broken
        // one.
        if (output==null || Thread.currentThread().isInterrupted())
        {
          //close mjpeg
          lostFocus();
        }
        // Example: the first call opens the stream and the read returns null, so the stream is
        // closed, the flag is cleared and the recursive call takes the snapshot branch; the
        // recursion runs at most once because the flag is now false.
        if (bNewConn && output==null)
        {
          //mjpeg failed on a fresh connection, fall back to single images
          m_bUseMjpeg=false;
          if (!Thread.currentThread().isInterrupted()) output=getBitmap(iScreenWidth,iScreenHeight,bIsVisible);
        }
      }
    }
    else
    {
      //close mjpeg if we are using it
      lostFocus();
      String strUrl=m_strUrlRoot+URL_PATH_IMAGE;
      int iScaleDown=getScaleState().getScaleDown(bIsVisible);
      output=WebCamUtils.loadWebCamBitmapManual(strUrl,getUsername(),getPassword(),iScaleDown);
    }
    return output;
  }
  @Override
  public void lostFocus()
  {
    //just tell mjpeg to stop
    CloseUtils.close(_is);
    _is=null;
    WebCamUtils.close(_s);
    _s=null;
  }
  @Override
  public boolean gotoHomePosition()
  {
    String strUrl=m_strUrlRoot+"/cgi/ptdc.cgi?command=go_home";
    WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
    return true;
  }
  @Override
  public boolean gotoPreset(int iPreset)
  {
    if (_presetNames==null) _presetNames=CameraUtils.getPresetNames(m_strUrlRoot,getUsername(),getPassword(),CameraUtils.PRESETNAMES_TYPE.LIVEVIEW_CGI_XML);
    // Preset numbers are 1-based: preset 1 reads _presetNames[0].
    String strPresetName=(_presetNames==null) ? null : _presetNames[iPreset-1];
    // With no name list or an empty name, the preset number itself is sent as the name, e.g.
    // preset 3 sends presetName=3.
    if (strPresetName==null || strPresetName.length()==0) strPresetName=Integer.toString(iPreset);
    String strUrl=m_strUrlRoot+"/cgi/ptdc.cgi?command=goto_preset_position&presetName="+strPresetName;
    WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
    return true;
  }
  @Override
  public boolean panKeyDown(PanDirection pan)
  {
    boolean output=false;
    String strMakeModel=getProvider().getCameraMakeModel();
    // Step size per key press; e.g. Left on models other than the 5222L sends posX=-20&posY=0.
    int incr=CAMERA_DLINK_5222L.equals(strMakeModel) ? 10 : 20;
    String strUrl=null;
    switch (pan)
    {
      case Left:
      {
        strUrl=m_strUrlRoot+String.format("/cgi/ptdc.cgi?command=set_relative_pos&posX=-%1$d&posY=0",incr);
        break;
      }
      case Right:
      {
        strUrl=m_strUrlRoot+String.format("/cgi/ptdc.cgi?command=set_relative_pos&posX=%1$d&posY=0",incr);
        break;
      }
      case Up:
      {
        // Up sends a positive posY and Down a negative one.
        strUrl=m_strUrlRoot+String.format("/cgi/ptdc.cgi?command=set_relative_pos&posX=0&posY=%1$d",incr);
        break;
      }
      case Down:
      {
        strUrl=m_strUrlRoot+String.format("/cgi/ptdc.cgi?command=set_relative_pos&posX=0&posY=-%1$d",incr);
        break;
      }
    }
    // Directions without a case leave strUrl null, so no request is sent and false is returned.
    if (strUrl!=null)
    {
      String text=WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
      output=false;
      // Success means only that a response body came back, not that the camera moved.
      if (text!=null) output=true;
    }
    return output;
  }
  
  @Override
  public boolean zoomKeyDown(CameraInterface.ZOOM dir)
  {
    boolean output=false;
    String strUrl=null;
    switch (dir)
    {
      case IN:
      {
        // Each key press changes the zoom by a relative 0.3 in or out.
        strUrl=m_strUrlRoot+"/cgi/ptdc.cgi?command=set_relative_zoom&zoom_mag=0.3";
        break;
      }
      case OUT:
      {
        strUrl=m_strUrlRoot+"/cgi/ptdc.cgi?command=set_relative_zoom&zoom_mag=-0.3";
        break;
      }
    }
    if (strUrl!=null)
    {
      WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
      // True as soon as a request was sent, whatever the response.
      output=true;
    }
    return output;
  }
  @Override
  public boolean setRelay(int iRelay,boolean value)
  {
    // The request always targets out1; value true sends 1 and false sends 0.
    String strUrl=m_strUrlRoot+"/dev/gpioCtrl.cgi?out1="+(value?"1":"0");
    WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
    return true;
  }
  //MIC. [URL]/audio/ACAS.cgi
  //SPEAKER. [URL]/dev/speaker.cgi
  @Override
  public AudioStub createAudio()
  {
    // Only builds the audio object from both endpoint URLs and the camera credentials; no request
    // is made here.
    String strUrlPlayback=m_strUrlRoot+"/audio/ACAS.cgi";
    String strUrlRecord=m_strUrlRoot+"/dev/speaker.cgi";
    AudioStub output=new AudioDlinkAcasSeries(strUrlPlayback,strUrlRecord,getUsername(),getPassword());
    return output;
  }
  @Override
  public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
  {
    return ExtraButtons.getExtraButtonLabel(g_extraLabels,buttonIndex);
  }
  @Override
  public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
  {
    ExtraButtons.EXTRA_LABEL[] output=null;
    // Matched by label text; any other label returns null.
    if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
    {
      output=g_extraLabelsPatrol;
    }
    else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
    {
      output=ExtraButtons.g_extraLabelsLight;
    }
    return output;
  }
  @Override
  public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
  {
    String strUrl=null;
    // Maps each submenu label to one CGI command; LIGHT_ON and LIGHT_OFF set ir to 1 and 0.
    switch (extra)
    {
      case LIGHT_OFF:
      {
        strUrl=m_strUrlRoot+"/dev/ir_ctrl.cgi?ir=0";
        break;
      }
      case LIGHT_ON:
      {
        strUrl=m_strUrlRoot+"/dev/ir_ctrl.cgi?ir=1";
        break;
      }
      case PAN_HORZ:
      {
        strUrl=m_strUrlRoot+"/cgi/ptdc.cgi?command=single_pan";
        break;
      }
      case PATROL:
      {
        strUrl=m_strUrlRoot+"/cgi/ptdc.cgi?command=single_patrol";
        break;
      }
      case STOP:
      {
        strUrl=m_strUrlRoot+"/cgi/ptdc.cgi?command=stop";
        break;
      }
    }
    WebCamUtils.loadWebCamTextManual(strUrl,getUsername(),getPassword(),15000);
    return true;
  }
  
  @Override
  public boolean isBackgroundForegroundBitmapMethodsDifferent()
  {
    // Matches getBitmap, which streams MJPEG when visible and fetches snapshots otherwise.
    return true;
  }
}
