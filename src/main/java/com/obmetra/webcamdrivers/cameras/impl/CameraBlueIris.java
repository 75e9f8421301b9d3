/*
 * Connects to a Blue Iris server over HTTP to show one of its cameras and steer it. getCamName
 * resolves and caches the camera's short name, and every other method calls it first and returns
 * early when it is null. getBitmap fetches one JPEG snapshot when the view is hidden, but keeps an
 * MJPEG stream open across calls in _s, _is and endMarker while visible. lostFocus closes and
 * clears that stream so the next visible call reconnects. Pan and zoom methods send
 * /cam/<name>/pos=N requests, with updown=1 on key press and updown=2 on release.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public class CameraBlueIris extends CameraInterface.Stub {
	
	/**
	 * Open MJPEG response, kept between getBitmap calls; null means no stream is open.
	 */
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Stream of _s that frames are read from; always cleared together with _s.
	 */
	InputStream _is;
	/**
	 * Frame delimiter taken from the stream's response headers, falling back to END_MARKER_BINARY.
	 */
	byte[] endMarker;
	/**
	 * Cached camera short name; stays null until a lookup succeeds, so failed lookups are retried
	 * on later calls.
	 */
	String m_strCamName;
	
    /**
     * True because getBitmap uses a snapshot request for hidden views and a stream for visible
     * ones.
     */
    @Override public boolean isBackgroundForegroundBitmapMethodsDifferent() { return true; } 

	public CameraBlueIris(CameraProviderInterface camProvider,
            String strUrlRoot, String strUsername, String strPassword) {
		super(camProvider, strUrlRoot, strUsername, strPassword);
	}

	public final static String CAMERA_MAKE_MODEL = "Blue Iris";
	final static String URL_PATH_IMAGE = "/image/%1$s"; // http://host:port/image/<camlabel>
	final static String URL_PATH_MJPEG = "/mjpg/%1$s"; // http://host:port/mjpg/<camlabel>
	final static int CAPABILITIES = 285; 
	
	/**
	 * Registers this driver under a brand and model with the fixed CAPABILITIES value.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strBrand, String strModel) {
			super(strBrand, strModel, CAPABILITIES);
		}
	}

	
	String getCamName() {
		if (m_strCamName==null) {
			// A non-numeric instance yields -1 here and is used as the name itself, e.g.
			// "frontdoor".
			int iCamIndex = StringUtils.toint(getCamInstance(), -1);
			if (iCamIndex<0) {
				m_strCamName = getCamInstance();
			} else {
				// numeric instance (1-based): look up the camera name by its position in the jpegpull page
				iCamIndex--;
				String strUrl =  m_strUrlRoot + "/jpegpull.htm";
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
				if (strHtml!=null) {
		    		int iFind=0;
		    		int iHtreffCnt = 0;
		    		for (;;) {
		    			// Each hit of ";no;" marks a candidate link whose name runs back to the
		    			// preceding '/'; a hit at index 0 or none ends the scan.
		    			iFind = strHtml.indexOf(";no;", iFind);
		    			if (iFind<=0) break;
		    			// Entries with '+' seven characters after the hit are skipped and not
		    			// counted.
		    			if (strHtml.charAt(iFind+7)=='+') {
		    				iFind++;
		    				continue;
		    			}
		    			int iStart = strHtml.lastIndexOf('/', iFind);
		    			String strCamName = strHtml.substring(iStart+1, iFind);
	    				// The "index" page link is not a camera, so it is skipped without
	    				// advancing the count.
	    				if ("index".equals(strCamName)) {
	    					iFind++;
	    					continue;
	    				}
		    			if (iCamIndex==iHtreffCnt) {
		    				m_strCamName = strCamName;
		    				break;
		    			}
		    			iHtreffCnt++;
		    			// Moves past the current hit so indexOf finds the next one.
		    			iFind++;
		    		}
				}
			}
		}
		return m_strCamName;
	}
	
	
	@Override public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp=null;
		String strCam = getCamName();
		if (strCam!=null) {
			if (bIsVisible==false) {
				// Any open stream is dropped first, so a later visible call starts a fresh
				// connection.
				lostFocus();
				String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, strCam);
				int iScale = getScaleState().getScaleDown(bIsVisible);
				bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScale);
			} else {
				if (_s==null) {
					String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, strCam);
					try {
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
						_is = _s.getInputStream();
						List<Header> headers = _s.getResponseHeadersMap();
						// The marker must be read before frames, since
						// readBitmapFromInputStreamMjpeg uses it to split them.
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
					} catch (Exception e) {
						// On failure _s stays null, so this call returns null and the next visible
						// call tries again.
						Log.d(TAG, "create mjpeg connection failed", e);
					}
				}
				if (_s!=null) {
					int iScale = getScaleState().getScaleDown(bIsVisible);
					try {
						bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScale, endMarker, null, 0);
					} catch (Exception e) {
					}
					// A failed read or an interrupted thread closes the stream, so the next call
					// reconnects.
					if (bmp==null||Thread.currentThread().isInterrupted()) {
						lostFocus();
					}
				}
			}
		}
		return bmp;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is=null;
		WebCamUtils.close(_s);
		_s=null;
	}
    
	@Override public boolean gotoPreset(int iPreset) {
		boolean bOk = false;
		String strCamName = getCamName();
		if (strCamName==null) return bOk;
		// Preset numbers are offset by 7 in the pos code, e.g. preset 1 sends pos=8.
		String strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos="+(7+iPreset), strCamName);
		String content = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		// Success means only that the server returned a body.
		if (content==null) return bOk;		
		bOk = true;
		return bOk;
	}

	@Override public boolean panKeyDown(PanDirection dir) {
		boolean bOk = false;
		String strCamName = getCamName();
		if (strCamName==null) return bOk;
		String strUrl = null;
    	// Pos codes 0 to 3 are left, right, up and down; updown=1 starts the move.
    	switch (dir) {
    		case Up   : strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=2&updown=1", strCamName); break;	
    		case Down : strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=3&updown=1", strCamName); break;
    		case Left : strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=0&updown=1", strCamName); break;
    		case Right: strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=1&updown=1", strCamName); break;
    	}
    	if (strUrl==null) return bOk;
		downCmdStart();
		String content = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		if (content==null) {
		} else {
			bOk = true;
		}
		downCmdEnd(bOk);
		return bOk;
	}

	@Override public boolean panKeyUp(PanDirection dir) {
		boolean bOk = false;
		String strCamName = getCamName();
		if (strCamName==null) return bOk;
		String strUrl = null;
    	switch (dir) {
    		// Same direction codes as panKeyDown, with updown=2 to stop the move.
    		case Up   : strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=2&updown=2", strCamName); break;	
    		case Down : strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=3&updown=2", strCamName); break;
    		case Left : strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=0&updown=2", strCamName); break;
    		case Right: strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=1&updown=2", strCamName); break;
    	}
		if (strUrl==null) return bOk;
		upCmdStart(100);
		String content = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		if (content==null) {
		} else {
			bOk = true;
		}
		downCmdEnd(bOk);
		return bOk;
	}

	@Override public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		boolean bOk = false;
		String strCamName = getCamName();
		if (strCamName==null) return bOk;
		String strUrl = null;
		// Pos 5 zooms in and pos 6 zooms out, with updown=1 starting the zoom.
		switch (dir) {
    		case IN : strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=5&updown=1", strCamName); break;	
    		case OUT: strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=6&updown=1", strCamName); break;	
		}
		if (strUrl==null) return bOk;
		downCmdStart();
		String content = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		if (content==null) {
		} else {
			bOk = true;
		}
		return bOk;
	}

	@Override public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
		boolean bOk = false;
		String strCamName = getCamName();
		if (strCamName==null) return bOk;
		String strUrl = null;
   		switch (dir) {
    		// Same codes as zoomKeyDown, with updown=2 ending the zoom.
    		case IN : strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=5&updown=2", strCamName); break;	
    		case OUT: strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=6&updown=2", strCamName); break;	
		}
		if (strUrl==null) return bOk;
		upCmdStart(100);
		String content = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15*1000);
		if (content==null) {
		} else {
			bOk = true;
		}
		return bOk;
	}

}
