/*
 * Controls a pan/tilt network camera over HTTP. Each command builds a URL under m_strUrlRoot and
 * sends it with the stored credentials through WebCamUtils.loadWebCamTextManual, using a timeout
 * argument of 15000. Most commands report success when the response text is non-null. Snapshots
 * come from a fixed JPEG path and are scaled down according to the scale state, and audio comes
 * from an RTSP stream picked by the camera instance number. The nested provider supplies the
 * capability flags and the setup hint, and the label table must stay in step with the switch in
 * extraButtonKeyDown.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraUnknownPtcam18 extends CameraInterface.Stub
{
	public static final  String CAMERA_PTCAM18       = "PTCam-18";
	public static final  String CAMERA_OVISLINK_OC700       = "OvisLink OC-700";
	public static final  String CAMERA_TCLINK_ADC3008_3018       = "TCLINK ADC-3008/3018";
	public static final  String CAMERA_TCLINK_ANC808_818 = "TCLINK ANC-808/818";
	
	/**
	 * Appended to the root URL in getBitmap to fetch a single still frame.
	 */
	static final String URL_PATH_IMAGE = "/imagep/picture.jpg"; 
	
	/**
	 * Nine labels in three rows: focus, then iris, then auto-pan, patrol and stop. Each one needs
	 * a matching case in extraButtonKeyDown so that a URL gets built for it.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] =
	{ 
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_FOCUS, ExtraButtons.EXTRA_LABEL.FOCUS_INCR
		, ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.AUTO_IRIS, ExtraButtons.EXTRA_LABEL.IRIS_INCR     
		, ExtraButtons.EXTRA_LABEL.PAN_HORZ, ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP
	};
	
	// combined CameraInterface.OPTIONS_* flags
	static final int CAPABILITIES = 4895;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			// Every model created through this provider shares the same CAPABILITIES value,
			// whatever category or model string is passed in.
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public boolean isDvr()
		{
			return false;
		}
		
		@Override
		public String getComment()
		{
			return "Enter stream number in the Ch.# field.";
		}
	}  

	public CameraUnknownPtcam18(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible)
	{
		String strUrlSmallImage = m_strUrlRoot + URL_PATH_IMAGE;
		// The scale-down factor depends on whether the view is visible, and the loader uses it to
		// shrink the decoded bitmap.
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrlSmallImage, getUsername(), getPassword(), iScaleDown);
		return output;
	}

  @Override
  public boolean gotoHomePosition()
  {
    String strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=3";
    String strResp = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    // Only the presence of a response counts as success; the body is never inspected.
    boolean output = strResp != null;
    return output;
  }

	@Override
	public boolean gotoPreset(int iPreset)
	{
		// The preset number goes into the query as given, with no range check, so preset 3 becomes
		// recall=3.
		String strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?recall=" + iPreset;
		String strResp = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean output = strResp != null;
		return output;
	}

  @Override
  public boolean panKeyDown(PanDirection pan)
  {
    boolean output = false;
    String strUrl = null;
    // Only the four listed directions build a URL. Any other value leaves strUrl null, so no
    // request is sent and false is returned.
    switch(pan)
    {
    case Left:
      strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=2";
    break;
    
    case Right:
      strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=4";
    break;
    
    case Up:
      strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=1";
    break;
    
    case Down:
      strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?move=5";
    break;
    
    }
    
    if(strUrl != null)
    {
			String strResp = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = strResp != null;
    }
    
    return output;
  }

  @Override
  public boolean zoomKeyDown(CameraInterface.ZOOM dir)
  {
    boolean output = false;
    String strUrl = null;
    switch(dir)
    {
    case IN:
      strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=1";
    break;
    case OUT:
      strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=2";
    break;
    }
    
    if(strUrl != null)
    {
			// Unlike the other commands, the response is ignored here, so true is returned once a
			// URL exists, even if the request gets no reply.
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
    }
    
    return output;
  }

  @Override
  public boolean setRelay(int iRelay, boolean value)
  {
    // iRelay is not used. Every relay index sends the same request, with Digital=14 to switch on
    // and Digital=15 to switch off.
    String strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?Digital=" + (value ? "14" : "15");
  	String strResp = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
    boolean output = strResp != null;
    return output;
  }
  
  @Override
  public AudioStub createAudio()
  {
    // For an instance value of 3, the stream URL becomes root + /live3.sdp.
    int iCamInstance = StringUtils.toint(m_strCamInstance, 2);
    String strUrl =  m_strUrlRoot + String.format("/live%1$d.sdp", iCamInstance);
    AudioStub output = null;
    output = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
      
    // When option bit 32 is clear, the audio object also pulls video. The cast holds because
    // output was just assigned an AudioRtspFfmpeg.
    if(!isOptionSet(32))
        ((AudioRtspFfmpeg)output).setRetrieveVideo(true);
        
    return output;
  }	

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		// The index is resolved against g_extraLabels by the shared ExtraButtons helper.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}	

  @Override
  public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
  {
    String strUrl = null;
    // Focus and iris labels go to ccdctrl.cgi with a move code, while auto-pan, patrol and stop go
    // to camctrl.cgi with an auto code.
    switch(extra)
    {

    case FOCUS_DECR: strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=3"; break;
    case AUTO_FOCUS: strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=7"; break;
    case FOCUS_INCR: strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=4"; break;
    case IRIS_DECR: strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=6"; break;
    case AUTO_IRIS: strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=8"; break;
    case IRIS_INCR: strUrl = m_strUrlRoot + "/cgi-bin/ccdctrl.cgi?move=5"; break;
    case PAN_HORZ: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=6"; break;
    case PATROL: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=8"; break;
    case STOP: strUrl = m_strUrlRoot + "/cgi-bin/camctrl.cgi?auto=7"; break;
    }
    
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		boolean output = strHtml != null;
    return output;
  }
 
}
