/*
 * Drives a network camera over HTTP CGI requests that carry the username and password in the query
 * string. getBitmap either fetches single snapshots or keeps one multipart stream open across
 * calls in _s and _is. It reads one part per call into a shared buffer and decodes it as JPEG, or
 * through a lazily made video decoder chosen by the part's Content-Type. lostFocus closes that
 * stream, so the next streaming call reconnects. The pan, zoom, preset, relay and extra-button
 * methods each send one request and count a response containing "OK" as success; image settings
 * are read from the camera once and then stepped locally.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.MjpegUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.http.Header;

public class CameraActi extends CameraInterface.Stub
{
	public static final String CAMERA_ACTI_IP_CAMERA = "ACTi IP Camera";
	public static final String CAMERA_SPECO_TECH_IP_CAMERA = "Speco Tech IP Camera";
	
	/**
	 * Capability bits passed to the provider base class for every instance.
	 */
	static final int CAPABILITIES = 4895;
	/**
	 * Cleared by option bit 32 or when a new stream connection yields no frame; while false,
	 * getBitmap only takes snapshots until setBitOptions recomputes it.
	 */
	boolean m_bUseMjpeg = true;
	public CameraActi(	CameraProviderInterface cameraProvider, 
						String strUrlRoot, 
						String strUsername, 
						String strPassword
		)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(2, 4);
	}
	/**
	 * Registers the camera class under a category and model with CAPABILITIES, reports it is not a
	 * DVR and supplies a user hint.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		String	_strCategory;
		String	_strModel;
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		public boolean isDvr()
		{
			return false;
		}
		public String getComment()
		{
			return "Lower frame rate in camera settings if video is delayed."
			;
		}
	}
	public void setBitOptions(int iBitOptions)
	{
		super.setBitOptions(iBitOptions);
		// option bit 32 disables the mjpeg stream connection
		m_bUseMjpeg = !isOptionSet(32);
	}
	
	/**
	 * %1$s is the username, %2$s the password and %3$d the media instance; the MEDIA variant is
	 * used only when m_strCamInstance parses to a non-negative int.
	 */
	static final String URL_PATH_IMAGE = "/cgi-bin/encoder?USER=%1$s&PWD=%2$s&SNAPSHOT";
	static final String URL_PATH_MJPEG = "/cgi-bin/cmd/system?GET_STREAM&USER=%1$s&PWD=%2$s";
	static final String URL_PATH_MJPEG2 = "/cgi-bin/cmd/encoder?GET_STREAM&USER=%1$s&PWD=%2$s&MEDIA=%3$d";
	/**
	 * Stream state shared between getBitmap calls; lostFocus nulls _s and _is, while _bufSrc and
	 * _decoder outlive reconnects.
	 */
	WebCamUtils.CreateSocketResponse	_s;
	InputStream		_is;
	Mpeg4Utils.VideoDecoderWrapper	_decoder;
	ByteBuffer	_bufSrc;
	byte[]		endMarker;
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmpReturn=null;
		// The snapshot path first calls lostFocus, so an open stream is not left unread while
		// snapshots are taken.
		if ( !bIsVisible || !m_bUseMjpeg )
		{
			lostFocus();
			String strUrl = m_strUrlRoot+String.format(URL_PATH_IMAGE, getUsername(), getPassword());
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bmpReturn=WebCamUtils.loadWebCamBitmapManual(strUrl,getUsername(), getPassword(), iScaleDown);
		}
		else
		{
			// Recorded before connecting, so the snapshot fallback below fires only on the call
			// that opened the connection; a frame lost on an established stream just closes it for
			// a reconnect on the next call.
			boolean bNewConn = _is==null;
			if ( _is==null )
			{
				if ( _bufSrc==null )
					_bufSrc=ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(153600);
				// For example "2" selects MEDIA=2, while an instance that does not parse gives -1
				// and the plain stream URL.
				int iCamInstance = StringUtils.toint(m_strCamInstance, -1);
				String strUrl;
				if ( iCamInstance<0 )
					strUrl = m_strUrlRoot+String.format(URL_PATH_MJPEG, getUsername(), getPassword());
				else
					strUrl = m_strUrlRoot+String.format(URL_PATH_MJPEG2, getUsername(), getPassword(), iCamInstance);
				try {
					// On failure the exception is only logged and _is stays null, so the read is
					// skipped and the fallback below switches to snapshots.
					_s=WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is=_s.getInputStream();
					List<Header> headersResponse = _s.getResponseHeadersMap();
					endMarker=CameraUtils.getEndMarkerFromHeaders(headersResponse, END_MARKER_BINARY);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			if ( _is!=null )
			{
				int iScaleDown=getScaleState().getScaleDown(bIsVisible);
				try {					
					Ptr<String> pBlockHeaders = ThreadLocalVariables.getPtrString();
					// Fills the buffer with the next part's body and pBlockHeaders with its
					// headers; only a positive size is decoded.
					int iFrameSize = MjpegUtils.getNextBoundaryBlock(_is, endMarker, _bufSrc.array(), 2097152, pBlockHeaders);
					if ( iFrameSize>0 )
					{
						// Takes the text after "Content-Type: " up to the line end, such as
						// "image/jpeg" or "video/h264".
						String strNewMimeType = StringUtils.getValueBetween(pBlockHeaders.get(), "Content-Type: ", "\n");
						if ( strNewMimeType!=null && strNewMimeType.startsWith("image/jpeg") )
							bmpReturn = WebCamUtils.decodeBitmapFromBuf(_bufSrc.array(), iScaleDown);
						else if ( strNewMimeType.startsWith("video/h264") )
						{
							// The decoder is created lazily, on the first H.264 or MPEG-4 frame.
							if ( _decoder==null ) 
								_decoder=new Mpeg4Utils.VideoDecoderWrapper(0, 0);
							// A decoder already built for one type is reused as is, so the first
							// video type seen fixes the decoder type (0 for H.264, 1 for MPEG-4).
							bmpReturn=_decoder.decodeVideoFrame(_bufSrc, iFrameSize, iScreenWidth, iScreenHeight);
						}
						else if ( strNewMimeType.startsWith("video/mpeg4") )
						{
							if ( _decoder==null ) 
								_decoder=new Mpeg4Utils.VideoDecoderWrapper(1, 0);
							bmpReturn=_decoder.decodeVideoFrame(_bufSrc, iFrameSize, iScreenWidth, iScreenHeight);
						}
					}
				} catch ( Exception e ) {}
				if ( bmpReturn==null || Thread.currentThread().isInterrupted() )
					lostFocus();
			}
			// a fresh stream connection that yields no frame falls back to snapshots
			if ( bNewConn && bmpReturn==null )
			{
				// With m_bUseMjpeg now false, the recursive call takes the snapshot branch, so it
				// recurses only one level.
				m_bUseMjpeg = false;
				if ( !Thread.currentThread().isInterrupted() )
					bmpReturn=getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
		}
		return bmpReturn;
	}
	/**
	 * Also works when nothing is open; the decoder is discarded but the field is kept, so later
	 * frames call decodeVideoFrame on the same wrapper.
	 */
	public void lostFocus()
	{
		CloseUtils.close(_is);
		_is=null;
		WebCamUtils.close(_s);
		_s=null;
		if ( _decoder!=null )
			_decoder.discard();
	}
	@Override public boolean gotoHomePosition()
	{
		String strUrl = m_strUrlRoot+String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=HOME", getUsername(), getPassword());
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (strResponse!=null&&strResponse.contains("OK"));
	}
	@Override public boolean gotoPreset(int iPresetId)
	{
		// The preset id goes after the formatted prefix, e.g. 3 gives PTZ_PRESET_GO=3.
		String strUrl = m_strUrlRoot+String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&PTZ_PRESET_GO=", getUsername(), getPassword())+iPresetId;
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return (strResponse!=null&&strResponse.contains("OK"));
	}
	@Override public boolean panKeyDown(PanDirection enumDirection)
	{
		boolean bReturn = false;
		String s = null;
		// Directions not listed leave s null, so no request is sent and false is returned.
		switch(enumDirection)
		{
		case Left:
			s = m_strUrlRoot+"/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=LEFT,2";
			break;
		case Right:
			s = m_strUrlRoot+"/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=RIGHT,2";
			break;
		case Up:
			s = m_strUrlRoot+"/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=UP,2";
			break;
		case Down:
			s = m_strUrlRoot+"/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=DOWN,2";
			break;
		}
		
		if ( s!=null )
		{
			// downCmdStart and downCmdEnd bracket the request, and downCmdEnd receives its result.
			downCmdStart();
			String strUrl = String.format(s, getUsername(), getPassword());
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bReturn = (strResponse!=null&&strResponse.contains("OK"));
			downCmdEnd(bReturn);
		}
		return bReturn;
	}
	@Override public boolean panKeyUp(PanDirection enumDirection)
	{
		// One STOP command is sent whatever the direction was.
		String strUrl = m_strUrlRoot+String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&MOVE=STOP,5,5", getUsername(), getPassword());
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (strResponse!=null&&strResponse.contains("OK"));
	}
	public boolean zoomKeyDown(CameraInterface.ZOOM enumZoom)
	{
		boolean bReturn = false;
		String s = null;
		// Zoom values other than IN and OUT send nothing and return false.
		switch( enumZoom )
		{
		case IN:
			s = m_strUrlRoot+"/cgi-bin/encoder?USER=%1$s&PWD=%2$s&STEPPED_ZOOM=TELE,200";
			break;
		case OUT:
			s = m_strUrlRoot+"/cgi-bin/encoder?USER=%1$s&PWD=%2$s&STEPPED_ZOOM=WIDE,200";
			break;
		}
		if ( s!=null )
		{
			String strUrl = String.format(s, getUsername(), getPassword());
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bReturn = (strResponse!=null&&strResponse.contains("OK"));
		}
		return bReturn;
	}
	@Override public boolean setRelay(int iRelay, boolean bOn)
	{
		// The on/off digit is appended after "0x1", giving DIO_OUTPUT=0x11 for on and 0x10 for
		// off; unlike the others, success needs the response to start with "OK".
		String strUrl = m_strUrlRoot+String.format("/cgi-bin/encoder?USER=%1$s&PWD=%2$s&DIO_OUTPUT=0x1", getUsername(), getPassword())+(bOn?"1":"0");
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
		return ( strResponse!=null && strResponse.startsWith("OK") );
	}
	public AudioStub createAudio()
	{
		// The credentials go to the audio object rather than into this URL.
		String strUrlPlayback = m_strUrlRoot+"/cgi-bin/cmd/system?GET_STREAM=AUDIO";
		AudioActiCamera audio = new AudioActiCamera(strUrlPlayback, getUsername(), getPassword());
		return audio;
	}
	/**
	 * Returns the text between key=' and the next quote, e.g. "VIDEO_BRIGHTNESS='60'" gives "60";
	 * a key that is not found gives null.
	 */
	public static String getConfigValue(String strConfig, String strKey)
	{
		String strReturn=null;
		String s = strKey+"='";
		int iIndex=strConfig.indexOf(s);
		if ( iIndex>0 )
		{
			int iStart = iIndex+s.length();
			int iEnd=strConfig.indexOf('\'', iStart);
			strReturn = strConfig.substring(iStart, iEnd);
		}
		return strReturn;
	}
	
	boolean _bAutoScanOn;
	/**
	 * -1 means the settings have not been read yet, and m_iContrast alone is tested for this.
	 */
	int m_iBrightness=-1;
	int m_iSaturation=-1;
	int m_iContrast=-1;
	/**
	 * The array order sets which label each extra-button index returns.
	 */
	final static ExtraButtons.EXTRA_LABEL[]	g_extraLabels = new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.AUTO_SCAN, ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR, ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR, ExtraButtons.EXTRA_LABEL.SATURATION_DECR, ExtraButtons.EXTRA_LABEL.SATURATION_INCR, ExtraButtons.EXTRA_LABEL.CONTRAST_DECR, ExtraButtons.EXTRA_LABEL.CONTRAST_INCR };
	@Override public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL eLabel)
	{
		boolean bReturn = false;
		// The first press fetches all settings, and toint turns missing values into 50; if the
		// request fails, contrast stays -1, nothing is sent and the next press retries.
		if ( m_iContrast==-1 )
		{
			String strUrl = m_strUrlRoot+String.format("/cgi-bin/mpeg4?USER=%1$s&PWD=%2$s&CHANNEL=1&VIDEO_BITRATE&VIDEO_RESOLUTION&VIDEO_FPS_NUM&VIDEO_BRIGHTNESS&VIDEO_CONTRAST&VIDEO_HUE&VIDEO_SATURATION", getUsername(), getPassword()); 
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if ( strResponse!=null )
			{
				m_iBrightness=StringUtils.toint(getConfigValue(strResponse, "VIDEO_BRIGHTNESS"), 50);
				m_iSaturation=StringUtils.toint(getConfigValue(strResponse, "VIDEO_SATURATION"), 50);
				m_iContrast=StringUtils.toint(getConfigValue(strResponse, "VIDEO_CONTRAST"), 50);
			}
			if ( m_iContrast==-1 )
				return false;
		}
		String strAddToPath=null;
		switch( eLabel )
		{
		case BRIGHTNESS_DECR:
			// Steps of 10 are clamped to 0..100, e.g. brightness 95 goes to 100 and 5 goes down to
			// 0.
			m_iBrightness=Math.max(0, m_iBrightness-10);
			strAddToPath="/cgi-bin/mpeg4?USER=%1$s&PWD=%2$s&CHANNEL=1&VIDEO_BRIGHTNESS="+m_iBrightness;
			break;
		case BRIGHTNESS_INCR:
			m_iBrightness=Math.min(100, m_iBrightness+10);
			strAddToPath="/cgi-bin/mpeg4?USER=%1$s&PWD=%2$s&CHANNEL=1&VIDEO_BRIGHTNESS="+m_iBrightness;
			break;
		case CONTRAST_DECR:
			m_iContrast=Math.max(0, m_iContrast-10);
			strAddToPath="/cgi-bin/mpeg4?USER=%1$s&PWD=%2$s&CHANNEL=1&VIDEO_CONTRAST="+m_iContrast;
			break;
		case CONTRAST_INCR:
			m_iContrast=Math.min(100, m_iContrast+10);
			strAddToPath="/cgi-bin/mpeg4?USER=%1$s&PWD=%2$s&CHANNEL=1&VIDEO_CONTRAST="+m_iContrast;
			break;
		case SATURATION_DECR:
			m_iSaturation=Math.max(0, m_iSaturation-10);
			strAddToPath="/cgi-bin/mpeg4?USER=%1$s&PWD=%2$s&CHANNEL=1&VIDEO_SATURATION="+m_iSaturation;
			break;
		case SATURATION_INCR:
			m_iSaturation=Math.min(100, m_iSaturation+10);
			strAddToPath="/cgi-bin/mpeg4?USER=%1$s&PWD=%2$s&CHANNEL=1&VIDEO_SATURATION="+m_iSaturation;
			break;
		case AUTO_SCAN:
			// The scan state is kept only locally and starts false, so the first press sends SCAN
			// and the next DISABLE.
			_bAutoScanOn=!_bAutoScanOn;
			strAddToPath="/cgi-bin/encoder?USER=%1$s&PWD=%2$s&PTZ_TOUR_STATE="+(_bAutoScanOn?"SCAN":"DISABLE");
			break;
		}
		if ( strAddToPath!=null )
		{
			String strUrl = m_strUrlRoot+String.format(strAddToPath, getUsername(), getPassword());
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			// The local value has already changed even when this request fails, so it can drift
			// from the camera's value.
			bReturn = (strResponse!=null&&strResponse.contains("OK"));
		}
		return bReturn;
	}
}
