/*
 * Drives a video server with several camera inputs. The selected input is stored zero-based from
 * its 1-based instance string and picks both the snapshot path and the RTSP path. getBitmap first
 * tries the last frame from AudioFfmpeg and only falls back to an HTTP snapshot. Pan and zoom
 * commands are sent as short text messages over a separate TCP data port, with one socket opened
 * and closed per command. getDataPort caches the host and that port the first time sendCmd or
 * createAudio calls it; getRtspPlaybackUrl reads _iDataPort without calling it, so one of those
 * two must have run first.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.OutputStream;
import java.net.Socket;

public class CameraGrandstreamVideoServer extends CameraInterface.Stub implements AudioFfmpeg.PlaybackUrlCallback {

public static final String CAMERA_MAKE_MODEL = "Grandstream Video Server";
static final String URL_PATH_IMAGE = "/snapshot/view%1$d.jpg";
static final String TAG = CameraGrandstreamVideoServer.class.getSimpleName();
static final int CAPABILITIES = 4377;

/**
 * This is the host taken from m_strUrlRoot. It stays null until getDataPort succeeds, and while it
 * is null sendCmd and createAudio do nothing.
 */
String _strIp;
/**
 * This is zero until getDataPort has run.
 */
int _iDataPort;
int m_iCamInstance;

    public CameraGrandstreamVideoServer(CameraProviderInterface provider, String strUrlRoot, String strUsername,
            String strPassword)
    {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    @Override public void setCamInstance(String strCamInstance){
      super.setCamInstance(strCamInstance);
      // Input numbers are 1-based in the string and 0-based here; for example, "2" becomes 1,
      // which gives the snapshot path /snapshot/view1.jpg.
      m_iCamInstance = StringUtils.toint(strCamInstance, 1)-1;
    }

    @Override public Bitmap getBitmap(int iScreenWidth,int iScreenHeight,boolean bIsVisible)
    {
	// Only when no frame is available from AudioFfmpeg is a snapshot fetched over HTTP.
	Bitmap output = getLastFrameFromAudioFfmpeg();
	if(output==null){
	  String strUrl = m_strUrlRoot+String.format(URL_PATH_IMAGE,m_iCamInstance);
	  int iScaleDown = getScaleState().getScaleDown(bIsVisible);
	  output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
        }
	return output;
    }


    // data port is the http port + 2000, or 554 when the http port is the default one
    void getDataPort()
    {
      try{
        // The port is worked out only once; once the host is cached, later calls return at once.
        // If parsing throws, _strIp stays null and the next call tries again.
        if(_strIp==null){
          java.net.URL url = new java.net.URL(m_strUrlRoot);
          _strIp = url.getHost();
          _iDataPort = url.getPort();
          if(_iDataPort<=0||_iDataPort==80){
            _iDataPort=554;
          }else{
            _iDataPort+=2000;
          }
        }
      }catch(Exception e){
      }
    }

    void sendCmd(String strCmd)
    {
      Socket s = null;
      try{
        getDataPort();
        if(_strIp!=null){
          s = WebCamUtils.createSocketAndConnect(_strIp, _iDataPort, false, WebCamUtils.CONN_TIMEOUT, 15000);
          OutputStream out = s.getOutputStream();
          // Each message is the header line, the command and END, each ending in a newline; for
          // example, Left sends "CMD:PTZ MCTP/1.0\n@0@3@10\nEND\n". The socket is closed as soon
          // as the message is written.
          out.write(("CMD:PTZ MCTP/1.0\n"+strCmd+"\nEND\n").getBytes());
        }
      }catch(Exception e){
      }finally{
        CloseUtils.close(s);
      }
    }
    @Override public boolean panKeyDown(PanDirection pan)
    {
	boolean bRet = false;
	String strCmd = null;
	switch(pan){
	case Left:
	  strCmd = "@0@3@10";
	  break;
	case Right:
	  strCmd = "@0@4@10";
	  break;
	case Up:
	  strCmd = "@0@1@10";
	  break;
	case Down:
	  strCmd = "@0@2@10";
	  break;
	default:
	  break;
	}
	if(strCmd!=null){
          downCmdStart();
          sendCmd(strCmd);
          // sendCmd reports no result, so true here means only that a known direction was chosen
          // and its command was attempted.
          bRet = true;
          downCmdEnd(bRet);
	}
	return bRet;
    }

    @Override public boolean panKeyUp(PanDirection panDirection)
    {
	upCmdStart(200);
        // The same "@0@0@0" message ends both pan and zoom moves.
        sendCmd("@0@0@0");
	return true;
    }
    @Override public boolean zoomKeyDown(CameraInterface.ZOOM zoomDir)
    {
	boolean bRet = false;
	String strCmd = null;
	switch(zoomDir){
	case IN:
	  strCmd = "@0@9@10";
	  break;
	case OUT:
	  strCmd = "@0@10@10";
	  break;
	default:
	  break;
	}
	if(strCmd!=null){
          downCmdStart();
          sendCmd(strCmd);
          bRet = true;
          downCmdEnd(bRet);
	}
	return bRet;
    }

    @Override public boolean zoomKeyUp(CameraInterface.ZOOM zoomDir)
    {
        upCmdStart(200);
        sendCmd("@0@0@0");
	return true;
    }

    @Override public String getRtspPlaybackUrl()
    {
      // The path is the zero-based instance number; for example, instance string "1" gives /0.
      String strUrl = m_strUrlRoot+String.format("/%1$s",m_iCamInstance);
      // The data port is swapped in before the HTTP URL is turned into an RTSP URL with the
      // credentials.
      strUrl = WebCamUtils.changePort(strUrl, _iDataPort);
      String strRet = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, false);
      return strRet;
    }

    @Override public AudioStub createAudio(){
        getDataPort();
	AudioFfmpeg output=null;
	if(_strIp!=null){
          output = new AudioFfmpeg(this, getUsername(), getPassword());
          // Video is requested as well as audio, and getBitmap asks AudioFfmpeg for its last frame
          // before falling back to HTTP.
          output.setRetrieveVideo(true);
        }
        return output;
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel){
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override public String getComment(){ return "Data port must be accessible for ptz or audio."; }
    }
}
