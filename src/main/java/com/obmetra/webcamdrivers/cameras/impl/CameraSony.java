/*
 * Drives a Sony network camera over HTTP: it fetches frames, sends pan, zoom, preset and
 * alarm-output commands, and builds an audio stub. getBitmap probes a single-shot image URL once;
 * if that works, the camera is marked oneshot-capable, and frames wider than 640 pixels switch
 * visible fetches to a kept-open MJPEG socket. The socket, its input stream and the frame end
 * marker are shared fields that lostFocus closes and clears. Every single-image fetch calls
 * lostFocus first, so only one path holds a connection at a time. Each control command sends one
 * text request and reports success when the response text is non-null.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraSony extends CameraInterface.Stub {
    public static final String CAMERA_SONY_IP_CAM = "Sony IP Camera";
    public static final String CAMERA_SONY_SNC_RZ25 = "Sony SNC-RZ25";
    public static final String CAMERA_SONY_WEB_CAM = "Sony Web Cam";
    static final int CAPABILITIES = 20767;
    /**
     * Order matters: ExtraButtons.getExtraButtonLabel maps a button index into this array, and
     * extraButtonKeyDown handles both entries.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = { ExtraButtons.EXTRA_LABEL.TRIGGER_ON, ExtraButtons.EXTRA_LABEL.TRIGGER2_ON };
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
    	public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

    	@Override
    	public boolean isDvr() { return false; }
    	
		@Override
		public String getComment() {
			return "Set Video Mode to JPEG in the camera settings. Supported audio codecs are G711, G726 at 24/32kps. Enter stream number in Ch.# field.";
		}    	
    }
    
	/**
	 * Holds the instance string parsed as an int, with 1 passed as the fallback to toint; 1 picks
	 * the resolution-query URLs, and other values append the raw instance string to the path.
	 */
	int m_iCamInstance;
    /**
     * Cleared after the first probe even when it fails, so the oneshot probe runs only once per
     * object.
     */
    boolean m_bFirstLoad = true;
    boolean m_bUseOneShotImage = false;
    /**
     * Set only when the probe returns a frame wider than 640; cleared for good once a stream fails
     * to deliver a JPEG part.
     */
    boolean m_bUseMjpeg = false;
    
    
    /**
     * Formats taking %1$s get the getCamInstance() string, for example "2" gives "/oneshotimage2";
     * the _1 form takes width and height ints, for example 800 and 480 give
     * "/oneshotimage.jpg?resolution=800x480".
     */
    static final String URL_PATH_IMAGE_ONESHOT_RESOLUTION = "/oneshotimage%1$s";
    static final String URL_PATH_IMAGE_ONESHOT_RESOLUTION_1 = "/oneshotimage.jpg?resolution=%1$dx%2$d";
    static final String URL_PATH_IMAGE_NOT_VISIBLE = "/jpeg/qvga.jpg";
    static final String URL_PATH_IMAGE_VISIBLE = "/jpeg/vga.jpg";
    static final String URL_PATH_MJPEG = "/image%1$s";
    
    
    @Override
    public void setCamInstance(String strCamInstance) {
    	super.setCamInstance(strCamInstance);
    	m_iCamInstance = StringUtils.toint(strCamInstance, 1);
    }
 
    /**
     * Non-null only while an MJPEG stream is open; lostFocus nulls all three stream fields
     * together.
     */
    WebCamUtils.CreateSocketResponse socketResponse;
    InputStream inputStream;
    byte[] endMarker;
    
	public CameraSony(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1, 1);
	}


	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		if (m_bFirstLoad) {
			// we test to see if this is an oneshotimage capable Sony
			String strUrl;
			
			if (m_iCamInstance==1)
				strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE_ONESHOT_RESOLUTION_1, iScreenWidth, iScreenHeight);
			else {
				strUrl = m_strUrlRoot + 
					String.format(URL_PATH_IMAGE_ONESHOT_RESOLUTION, getCamInstance());
			}
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
			output = WebCamUtils.loadWebCamBitmapManual(
					strUrl, 
					getUsername(), getPassword(), 
					iScaleDown);
			
			// A failed probe falls through to the single-image branch below, which uses the jpeg
			// paths because m_bUseOneShotImage stays false.
			m_bFirstLoad = false;
			if (output!=null) {
				m_bUseOneShotImage = true;
				int iWidth = output.getWidth();
				if (iWidth>640) {
					// large images are streamed as mjpeg instead
					m_bUseMjpeg = true;
				}
			
				return output;
			}
		}
		

		// Streaming is used only while visible; background fetches always take the single-image
		// branch, which closes any open stream.
		if (bIsVisible && m_bUseMjpeg) {
			boolean bNewConn = false;			
			if (socketResponse==null) {
				bNewConn = true;
				
				String strUrl = m_strUrlRoot + 
					String.format(URL_PATH_MJPEG, m_iCamInstance>1 ? getCamInstance() : "");
				try {
					socketResponse = WebCamUtils.createSocketResponse(
							strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT,
							null, true);
					inputStream = socketResponse.getInputStream();
					List<Header> headers = socketResponse.getResponseHeadersMap();
					
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
				} catch (Exception e) {
					Log.d(TAG, "create mjpeg connection failed", e);
					// Closes anything half-opened and nulls socketResponse, so the read block
					// below is skipped.
					lostFocus();
				}
			}
			if (socketResponse!=null) {
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				
				// now do the load
				try {
					if (bNewConn) {
						// a new stream must start with a jpeg part, otherwise fall back to single images
						byte[] buf = ResourceUtils.getReadBuf();
						// Reads up to 64 bytes at the start of the stream to check that the first
						// part declares image/jpeg; these bytes are consumed before the frame
						// reader runs.
						int iRead = 
								ResourceUtils.readIntoBuffer(inputStream, buf, 0, 64);
						String strHeader = new String(buf, 0, iRead);
						if (strHeader.contains("image/jpeg")==false) {
							m_bUseMjpeg = false;
						}
					}
					
					if (m_bUseMjpeg) {
						output = WebCamUtils.readBitmapFromInputStreamMjpeg(
								inputStream, false, iScaleDown, endMarker, null, 0);
					}
				} catch (Exception e) {
					Log.d(TAG, "read mjpeg frame failed", e);
					lostFocus();
				}
			}
			// A fresh connection that yields no frame disables MJPEG and retries. Because
			// m_bFirstLoad and m_bUseMjpeg are now both false, the recursive call takes the
			// single-image branch and does not recurse again.
			if (output==null && bNewConn) {
				m_bUseMjpeg = false;
				lostFocus();
				if (!Thread.currentThread().isInterrupted())
					output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
		} else {
			// Single images do not use the socket, so any stream left from a visible period is
			// closed here.
			lostFocus();
			String strUrl;
			if (m_iCamInstance==1) {
				// Without oneshot support the size picks the path: width 480 gives "/jpeg/vga.jpg"
				// and width 320 gives "/jpeg/qvga.jpg". String.format ignores the unused width and
				// height arguments.
				strUrl = m_strUrlRoot + String.format(
						m_bUseOneShotImage ? URL_PATH_IMAGE_ONESHOT_RESOLUTION_1 :
								(iScreenWidth > 320) ? URL_PATH_IMAGE_VISIBLE : URL_PATH_IMAGE_NOT_VISIBLE,
						iScreenWidth, iScreenHeight);
			} else {
				strUrl = m_strUrlRoot + 
					String.format(m_bUseOneShotImage ? URL_PATH_IMAGE_ONESHOT_RESOLUTION :
						(iScreenWidth > 320) ? URL_PATH_IMAGE_VISIBLE : URL_PATH_IMAGE_NOT_VISIBLE, 
						getCamInstance());
			}
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
			output = WebCamUtils.loadWebCamBitmapManual(
					strUrl, 
					getUsername(), getPassword(), 
					iScaleDown);
		}
		
		return output;
	}	



	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// getBitmap branches on bIsVisible, streaming only in the foreground.
		return true;
	}	

	@Override
	public void lostFocus() {
		CloseUtils.close(inputStream);
		inputStream = null;
		WebCamUtils.close(socketResponse);
		socketResponse = null;
	}
	
	@Override
	public boolean gotoHomePosition() {
		String strUrl = m_strUrlRoot + "/command/presetposition.cgi?HomePos=ptz-recall";
		
		String text = WebCamUtils.loadWebCamTextManual(
				strUrl, 
				getUsername(), getPassword(),
				15000);
		
		// Success only means some text came back; the response body is not inspected.
		return (text!=null) ? true : false;
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		// The preset number is joined with ",10"; for example, preset 3 gives "PresetCall=3,10".
		String strUrl = m_strUrlRoot + 
				"/command/presetposition.cgi?PresetCall=" + iPreset + ",10";
		
		String text = WebCamUtils.loadWebCamTextManual(
				strUrl, 
				getUsername(), getPassword(),
				15000);
		
		return (text!=null) ? true : false;
	}	
	

	@Override
	public boolean panKeyDown(PanDirection pan) {
		boolean output = false;
		String strUrl = null;
		// Directions not listed leave strUrl null, so no request is sent and false is returned.
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot + "/command/ptzf.cgi?relative=0405";
			break;
		case Right:
			strUrl = m_strUrlRoot + "/command/ptzf.cgi?relative=0605";
			break;
		case Up:
			strUrl = m_strUrlRoot + "/command/ptzf.cgi?relative=0805";
			break;
		case Down:
			strUrl = m_strUrlRoot + "/command/ptzf.cgi?relative=0205";
			break;
		}
		if (strUrl!=null) {
			String text = WebCamUtils.loadWebCamTextManual(
					strUrl, 
					getUsername(), getPassword(),
					15000);
			if (text!=null)
				output = true;
			else
				output = false;
		}
		return output;
	}	
	

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean output = false;
		String strUrl = null;
		// Any other zoom value leaves strUrl null and returns false without a request.
		switch (dir) {
		case IN:
			strUrl = m_strUrlRoot + "/command/ptzf.cgi?Relative=1101";
			break;
		case OUT:
			strUrl = m_strUrlRoot + "/command/ptzf.cgi?Relative=1001";
			break;
		}
		if (strUrl!=null) {
			String text = WebCamUtils.loadWebCamTextManual(
					strUrl, 
					getUsername(), getPassword(),
					15000);
			if (text!=null)
				output = true;
			else
				output = false;
		}
		return output;
	}	
	

	@Override
	public AudioStub createAudio() {
		String strUrlPlayback = m_strUrlRoot + "/audio";
		String strUrlRecord = m_strUrlRoot + "/audio-out/g711_64.cgi";
		
		// Playback reads from "/audio" and recording posts to the G.711 64 kbps endpoint; both use
		// the camera's credentials.
		AudioStub output = new AudioAxisSeries(
				strUrlPlayback, 
				strUrlRecord,
				getUsername(), getPassword());
		
		return output;		
	}	
	

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);		
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL button) {
		boolean output = false;
		String strUrl = null;
		// Each trigger label sends a trigger command to its own alarm output, alarmout1 or
		// alarmout2.
		switch (button) {
		case TRIGGER_ON:
			strUrl = m_strUrlRoot + "/command/main.cgi?Trigger=alarmout1";
			break;
		case TRIGGER2_ON:
			strUrl = m_strUrlRoot + "/command/main.cgi?Trigger=alarmout2";
			break;
		}
		String strHtml = WebCamUtils.loadWebCamTextManual(
				strUrl, 
				getUsername(), getPassword(),
				15000);
		
		// As with the other commands, any non-null response counts as success.
		if (strHtml!=null)
			output = true;
		return output;
	}


}
