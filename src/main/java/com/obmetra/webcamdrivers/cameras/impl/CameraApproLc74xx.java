/*
 * Drives a family of network cameras over HTTP. getBitmap keeps one multipart stream open across
 * calls, and once that stream fails it switches for good to fetching a single image per call. Each
 * stream part passes through CustomBitmapReader, which decodes H.264 parts with a decoder held by
 * the outer instance and sized from the last screen size that getBitmap recorded. lostFocus closes
 * the stream and discards decoder state, so the next visible call reconnects. Pan, zoom, focus,
 * preset, relay and home are each one authenticated request whose text reply decides success, and
 * createAudio probes once for an RTSP description before choosing an audio source.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.http.Header;

public class CameraApproLc74xx extends CameraInterface.Stub {
	public final static String CAMERA_APPRO_LC74XX = "Appro LC-74xx";
	public final static String CAMERA_ENEO_GXC_1606M="eneo GXC-1606M-IR";
	public final static String CAMERA_DLINK_DCS_6815="DLink DCS-6815";
	public final static String CAMERA_HDL_HMEG_80PIR="HDL HMEG-80PIR";
	public final static String CAMERA_HDL_HMEG_70P_70DVIR="HDL HMEG-70P/70DVIR";
	public final static String CAMERA_HDL_HMS1="HDL HMS1 Video Server";
	
	
	/**
	 * Capability flags passed to the provider base class for every category and model this
	 * provider is built with.
	 */
	final static int CAPABILITIES = 4895;

	/**
	 * Pairs a category and model with the fixed capability flags, reports the device as not a DVR
	 * and supplies the setup hint shown to the user.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory,
				String strModel)
		{
			super(strCategory,strModel,CAPABILITIES);
		}
		@Override
		public boolean isDvr()
		{
			return false;
		}
	    @Override
	    public String getComment()
	    {
	    	return "Enter stream number in Ch.# field. Select H264 or MJPEG for video. Select G.726 for audio.";
	    }
	}

	/**
	 * Both paths take the camera instance as the profile id through %1$d; for example, instance 2
	 * gives "/ipcam/stream.cgi?nowprofileid=2".
	 */
	final static String URL_PATH_MJPEG = "/ipcam/stream.cgi?nowprofileid=%1$d";
	final static String URL_PATH_IMAGE = "/dms?nowprofileid=%1$d";
	/**
	 * Profile id parsed from the instance string, with 1 passed to StringUtils.toint as the
	 * fallback.
	 */
	int m_iCamInstance;
	/**
	 * Starts true and is only ever cleared, so once the stream fails this object stays on
	 * single-image fetches.
	 */
	boolean m_bUseMjpeg;
	
	public CameraApproLc74xx(CameraProviderInterface cp, String strUrlRoot, String strUsername,
			String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(2, 4);
		m_bUseMjpeg = true;
		// The reader is an inner class so it can reach _bufSrc, _decoder and the last screen size
		// held by this instance.
		_customBitmapReader = new CustomBitmapReader();
	}
	
	/**
	 * The buffer and decoder are created by the first H.264 part and reused afterwards; getBitmap
	 * records the screen size before each read so the decoder gets a target size.
	 */
	ByteBuffer _bufSrc;
    Mpeg4Utils.VideoDecoderWrapper _decoder;
    int _iLastScreenWidth;
    int _iLastScreenHeight;
	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		m_iCamInstance = StringUtils.toint(strCamInstance,1);
	}
	
	/**
	 * Open stream state; getBitmap treats a non-null _is as a live connection it can keep reading.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte endMarker[];
	CustomBitmapReader _customBitmapReader;
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap ret = null;
		
		if(bIsVisible && m_bUseMjpeg)
		{
			boolean bNewConn = false;
			
			if(_is == null)
			{
				// A failure on a connection opened in this same call means the stream does not
				// work at all, which differs from an existing stream dropping.
				bNewConn = true;
				String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG,m_iCamInstance);
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					// Part boundary taken from the response headers, with END_MARKER passed as the
					// fallback.
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				} catch (Exception e) {
					Log.d(TAG,"create mjpeg connection failed",e);
					// If the socket could not be opened, _is stays null and this call returns
					// null; the cleared flag sends later calls to single images.
					m_bUseMjpeg = false;
				}
			}
			
			if(_is != null)
			{
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try {
					_iLastScreenWidth = iScreenWidth;
					_iLastScreenHeight = iScreenHeight;
					final int iMaxTries = 5;
					// skip "loading" placeholder frames, up to iMaxTries reads
					for(int i=0;i<iMaxTries;++i)
					{
						if(Thread.currentThread().isInterrupted())
							break;
						ret = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, _customBitmapReader, 0);
						// Compared by reference with the shared placeholder; after five
						// placeholder reads the placeholder itself is returned.
						if(ret != LastBitmapCache.getBitmapLoading(null))
							break;						
					}
				} catch (Exception e) {
				}

				// A failed read or an interrupt closes the connection, so the next call opens a
				// fresh one.
				if(ret == null || Thread.currentThread().isInterrupted())
					lostFocus();
				
				// A brand-new stream that yields nothing is abandoned and this call retries once
				// through the image branch; the flag is already false, so the recursion goes only
				// one level deep.
				if(bNewConn && ret == null)
				{
					m_bUseMjpeg = false;
					if(!Thread.currentThread().isInterrupted())
						ret = getBitmap(iScreenWidth,iScreenHeight,bIsVisible);
				}
			}
		}
		else
		{
			// Closes any stream left over from a visible period, because this branch uses one-shot
			// image requests.
			lostFocus();
			
			String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE,m_iCamInstance);
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		
			ret = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(),iScaleDown);
		}
		return ret;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
		if(_decoder != null)
			_decoder.discard();
	}

	@Override
	public boolean gotoHomePosition() {

		boolean ret = false;
		String strUrl = m_strUrlRoot + "/cgi-bin/viscahome.cgi?action=gohome";
		String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
				null,15000);
		if(result != null)
			ret = true;
		return ret;
	}
	
	/**
	 * Preset names are fetched on first use and cached; preset 1 reads element 0, and a missing or
	 * empty name falls back to the number, giving "name=3&number=3" for preset 3.
	 */
	String _presetNames[];
	@Override
	public boolean gotoPreset(int iPreset)
	{
		boolean ret = false;

		if(_presetNames == null)
			_presetNames = CameraUtils.getPresetNames(m_strUrlRoot, getUsername(), getPassword(),CameraUtils.PRESETNAMES_TYPE.PTZ_DLINK_JS);
		String strPresetName;
		if(_presetNames == null)
			strPresetName = null;
		else
			strPresetName = _presetNames[iPreset - 1];
		if(strPresetName == null || strPresetName.length() == 0) strPresetName = Integer.toString(iPreset);
		
		String strUrl = m_strUrlRoot 
				+ "/cgi-bin/viscapreset.cgi?action=goto&name=" + strPresetName + "&number=" + iPreset;
		String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),15000);
		if(result != null)
			ret = true;
		return ret;
	}

	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean ret = false;
		String strUrl = null;
		// Each direction maps to a fixed command; any other direction leaves strUrl null, so no
		// request is sent and false is returned.
		switch(pan)
		{
		case Left:
			{
				strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=5e00040400";
			}
			break;
		case Right:
			{
				strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=5f00040400";
			}
			break;
		case Up:
			{
				strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=5c00040400";
			}
			break;
		case Down:
			{
				strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=5d00040400";
			}
			break;
		}
		
		if(strUrl != null)
		{
			String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),15000);
			// Success needs a reply starting with "OK", not just any reply.
			if(result != null && result.startsWith("OK"))
				ret = true;
		}
		return ret;
	}

	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		boolean ret = false;
		// One stop command serves every direction.
		String strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=6400000000";
		String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),15000);
		if(result != null && result.startsWith("OK"))
			ret = true;
		return ret;
	};

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean ret = false;
		String strUrl = null;
		switch(dir)
		{
		case IN:
			{
				strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=0100000000";
			}
			break;
		case OUT:
			{
				strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=0200000000";
			}
			break;
		}
		
		if(strUrl != null)
		{
			String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),15000);
			if(result != null && result.startsWith("OK"))
				ret = true;
		}
		return ret;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir)
	{
		boolean ret = false;
		// The same stop command ends zoom in either direction.
		String strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=0000000000";
		String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),15000);
		if(result != null && result.startsWith("OK"))
			ret = true;
		return ret;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value)
	{
		boolean ret = false;
		// value is sent as 1 or 0 after the fixed "1:" in the query.
		String strUrl = m_strUrlRoot 
				+ "/vb.htm?language=ie&giooutalwayson=1:" + (value ? "1" : "0");
		String result = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),
				null,15000);
		if(result != null && result.startsWith("OK"))
			ret = true;
		return ret;
	}

    /**
     * Given to readBitmapFromInputStreamMjpeg; preDecode passes the buffer through unchanged.
     */
    public class CustomBitmapReader implements WebCamUtils.BitmapPreDecoder {
    	@Override
    	public byte[] preDecode(byte[] buf)
    	{
    		return buf;
    	}
		@Override
		public Bitmap customReadBitmapFromInputStream(String strHeader,
				int decompressLength, InputStream is, boolean bCloseOnRead,
				int iSubSample, byte useHeader[]) throws IOException {
			Bitmap ret = null;
			
			// H.264 frames inside the multipart stream are decoded here, anything else is left to the caller
			if(strHeader.contains("video/x-h264"))
			{
				// The buffer holds 100*1024 bytes with array access, and the decoder starts at
				// size 0,0; both persist across frames and reconnects.
				if(_bufSrc == null)
				{
					_bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(100*1024);
		    		_decoder = new Mpeg4Utils.VideoDecoderWrapper(0,0);
				}
				ByteBuffer bufSrc = _bufSrc;
				byte buf[] = _bufSrc.array();
				// A part larger than the buffer is not read, for example 150 KiB against 102400
				// bytes, so ret stays null and the exception below is raised.
				if(decompressLength <= buf.length)
				{
					int ct = ResourceUtils.readIntoBuffer(is, buf, 0, decompressLength);
					if(ct == decompressLength)
					{
						ret = _decoder.decodeVideoFrame(bufSrc,ct,_iLastScreenWidth,_iLastScreenHeight);
					}
				}
				// A failed H.264 part is raised as an exception, because a null return means the
				// part was not H.264 and is left to the caller.
				if(ret == null)
					throw new IOException("failed to get frame");
			}
			
			return ret;
		}
    }

	@Override
	public AudioStub createAudio()
	{
		// probe once whether the camera offers an RTSP stream for audio
		if(_iUseRtsp < 0)
		{
			// Setting 0 before the request means a failed probe is never repeated; only status 200
			// selects RTSP.
			_iUseRtsp = 0;
			String strUrl = m_strUrlRoot + "/live2.sdp";
			int iStatusCode = WebCamUtils.getStatusCode(strUrl, getUsername(), getPassword());
			if(iStatusCode == 200)
				_iUseRtsp = 1;
		}
		
		AudioStub ret;
		if(_iUseRtsp == 1)
		{
			String strUrl = m_strUrlRoot + "/live2.sdp";
			ret = new AudioRtspFfmpeg(strUrl,getUsername(),getPassword());
		}
		else
		{
			// Without RTSP, audio is read from the /ipcam/audio.cgi path.
			ret = new AudioDlinkDcs6815(m_strUrlRoot, "/ipcam/audio.cgi", null, getUsername(), getPassword());
		}
		return ret;
	}
	
	/**
	 * -1 means not yet probed, 0 means no RTSP and 1 means RTSP.
	 */
	int _iUseRtsp = -1;
	
	/**
	 * The array order sets the extra buttons: index 0 decreases focus, 1 auto focuses and 2
	 * increases focus.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = 
	{
		ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
		ExtraButtons.EXTRA_LABEL.AUTO_FOCUS,
		ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
	};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
	{
		String strUrl = null;
		String strUrl2 = null;
		// The focus steps send a second command 200 ms after the first succeeds, while auto focus
		// sends one; the result reflects only the first request.
		switch(extra)
		{
		case FOCUS_DECR:
		{
			strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=0d00000000";
			strUrl2 = m_strUrlRoot + "/vb.htm?ipncvisca=0c00000000";
		}
		break;
		case AUTO_FOCUS:
		{
			strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=1200000000";
		}
		break;
		case FOCUS_INCR:
		{
			strUrl = m_strUrlRoot + "/vb.htm?ipncvisca=0e00000000";
			strUrl2 = m_strUrlRoot + "/vb.htm?ipncvisca=0c00000000";
		}
		}
		
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(),15000);
		// Any reply counts as success here, whereas pan and zoom require "OK".
		boolean ret = strHtml != null;
		
		// send the follow-up command shortly after the first one succeeded
		if(strUrl2 != null && ret)
		{
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl2, getUsername(), getPassword(),15000);
		}


		return ret;
	}
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return true;
	}
}
