/*
 * Drives a Blue Iris v3 server over HTTP. It logs in once per host with a hashed, cookie-based
 * login, resolves which camera name to put in URLs, then fetches frames, sends pan, zoom and
 * preset commands and builds an audio source. The session key and cookie headers live in the
 * HostInfo shared per URL root and class, and every request here sends those headers. getBitmap
 * calls getSessionId first, and a failed frame calls logout, so the next call logs in again. A
 * visible view keeps one MJPEG connection open across calls, while a hidden view fetches single
 * images.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class CameraBlueIris3 extends CameraInterface.Stub {
	public static final String CAMERA_BLUEIRIS_3 = "Blue Iris v3";
    static final int CAPABILITIES = 4381;

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	/**
	 * %1$s is replaced by the name from getCamName, and the result is appended to m_strUrlRoot.
	 */
	static final String URL_PATH_MJPEG = "/mjpg/%1$s";
	static final String URL_PATH_IMAGE = "/image/%1$s";
	
    /**
     * _s and _is hold the open MJPEG stream between visible getBitmap calls. Both are null when no
     * stream is open, and lostFocus resets them.
     */
    InputStream _is;
	WebCamUtils.CreateSocketResponse _s;
    /**
     * Frame boundary for the MJPEG reader, taken again from the response headers each time a
     * stream opens.
     */
    byte[] endMarker;
    /**
     * Cached result of getCamName. It stays null until a lookup succeeds, so a failed lookup is
     * retried on the next call.
     */
    String m_strCamName;
	
	public CameraBlueIris3(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

    /**
     * Returns the host's session key and logs in only when none is stored. Locking the shared
     * HostInfo stops drivers on the same host from logging in at the same time. The login reads
     * the server's cookie and takes the text from "session=" onward. It sends the lowercase hex
     * MD5 of username:session:password as the login parameter. The session is kept only on a 302
     * whose Location is not login.htm, and null is returned otherwise.
     */
    String getSessionId() {
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        synchronized(hostInfo) {
            try {
                // Redirects are turned off so the 302 from the login request reaches this code
                // instead of being followed. The finally block turns them back on even if a call
                // throws.
                WebCamUtils.setAllowRedirect(false);
                if(hostInfo._strSessionKey == null) {
                    String strCookie = WebCamUtils.getCookieManual(m_strUrlRoot + "/", null, null, null);
                    if(strCookie != null) {
                        final int iStart = StringUtils.indexOf(strCookie, "session=", 0, true);
                        if(iStart > 0) {
                            final String strSessionId = strCookie.substring(iStart);
                            // The cookie header is stored before the login is confirmed, so later
                            // requests send it whatever the login result.
                            hostInfo._headers = new ArrayList<Header>();
                            hostInfo._headers.add(new BasicHeader("Cookie", strCookie));
                            String strHash = getUsername() + ":" + strSessionId + ":" + getPassword();
                            strHash = EncodingUtils.md5EncodeHex(strHash).toLowerCase();
                            String strUrl = m_strUrlRoot + "/?login="+strHash;
                            WebCamUtils.CreateSocketResponse s = WebCamUtils.getClosedSocketResponse(strUrl, null, null, hostInfo._headers, null);
                            if(s != null) {
                                // a redirect away from the login page means the login succeeded
                                if(s.getStatusCode() == 302) {
                                    String strLocation = WebCamUtils.getHeaderValue(s.getResponseHeadersMap(), "Location");
                                    if(strLocation != null && !strLocation.contains("login.htm")) {
                                        hostInfo._strSessionKey = strSessionId;
                                    }
                                }
                            }
                        }
                    }
                }
            } finally {
                WebCamUtils.setAllowRedirect(true);
            }
        }
        
        return hostInfo._strSessionKey;
    }
    
    /**
     * Resolves the camera name used in URLs. A non-numeric camera instance is used as the name
     * itself, and a number is a 1-based position in the list scraped from jpegpull.htm. Each
     * ";no;" ends an entry whose name starts after the preceding '/'. Entries with '+' seven
     * characters after the match, and the name "index", are not counted. For example "2" gives
     * i=1, so the second counted entry is taken. Returns null if the page fails or has too few
     * entries.
     */
    String getCamName() {
        if(m_strCamName == null) {
            int i = StringUtils.toint(getCamInstance(), -1);
            if(i < 0) {
                m_strCamName = getCamInstance();
            } else {
                i = i-1;
                String strUrl = m_strUrlRoot + "/jpegpull.htm";
                HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
                String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), hostInfo._headers, 15000);
                if(strHtml != null) {
                    int iIndex = 0;
                    int j = 0;
                    while(true) {
                        j = strHtml.indexOf(";no;", j);
                        // indexOf gives -1 once no entries remain, which ends the scan; a match at
                        // index 0 also ends it.
                        if(j <= 0) {
                            break;
                        }
                        if(strHtml.charAt(j+7) == '+') {
                            // Moving j one past the match makes the next indexOf search find the
                            // following entry.
                            j++;
                            continue;
                        } else {
                            int iStart = strHtml.lastIndexOf('/', j);
                            String strCam = strHtml.substring(iStart+1, j);
                            if("index".equals(strCam)) {
                                j++;
                                continue;
                            }
                           if(i == iIndex) {
                                m_strCamName = strCam;
                                break;
                            }
                            iIndex++;
                            j++;
                        }
                    }
                }
            }
        }
        
        return m_strCamName;
    }
    
	/**
	 * Returns null without a session or a camera name. A hidden view closes any open stream and
	 * loads one JPEG. A visible view opens an MJPEG stream once and reads one frame from it per
	 * call. Any null result calls logout, which clears the shared session so the next call logs in
	 * again.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap ret = null;
        String strSessionId = getSessionId();
        if(strSessionId == null) return ret;
        String strCam = getCamName();
        if(strCam == null) return ret;
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass()); 
		
		if(bIsVisible == false) {
            // Closes a stream left open by an earlier visible call, so it is not held while
            // hidden.
            lostFocus();
		    String strCameraUrl = String.format(URL_PATH_IMAGE, strCam);
			strCameraUrl = m_strUrlRoot + strCameraUrl;
			int iScale = getScaleState().getScaleDown(bIsVisible);
			ret = WebCamUtils.loadWebCamBitmapManual(strCameraUrl, null, null, iScale, null, hostInfo._headers, null);
            if(ret == null) {
                logout();
            }
		} else {
			if(_s == null) {
                String strCameraUrl = String.format(URL_PATH_MJPEG, strCam);
    			strCameraUrl = m_strUrlRoot + strCameraUrl;
				try {
					// The connection stays open after this call, and later visible calls read
					// frames from _is until lostFocus closes it.
					_s = WebCamUtils.createSocketResponse(strCameraUrl, null, null, hostInfo._headers, WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();
					List<Header> headers = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
				} catch (Exception e) {
                    // If createSocketResponse throws, _s stays null, the read below is skipped and
                    // logout runs.
                    Log.d(TAG, "create mjpeg connection failed", e);
				}
			}
			
			if(_s != null) {
			    int iScale = getScaleState().getScaleDown(bIsVisible);
				try {
                    ret = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScale, endMarker, null, 0);
				} catch(Exception e) {
				}
				// A failed read or an interrupt closes the stream, so the next visible call opens
				// a fresh one.
				if(ret == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
            if(ret == null) {
                logout();
            }
		}

		return ret;
	}
	
	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;

	}

    /**
     * Sends logout.htm only when both a session key and headers exist, then clears both whatever
     * the reply. It takes the same lock as getSessionId. The state is shared, so this ends the
     * session for every driver of this class on the same URL root.
     */
    @Override
    public void logout() {
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        synchronized(hostInfo) {
            if(hostInfo._strSessionKey != null && hostInfo._headers != null) {
                String strUrl = m_strUrlRoot + "/logout.htm";
                WebCamUtils.loadWebCamTextManual(strUrl, null, null, hostInfo._headers, 15000);
            }
            hostInfo._strSessionKey = null;
            hostInfo._headers = null;
        }
    }
	
	/**
	 * Sends the preset number plus 7 as pos, so preset 1 sends pos=8. Success means only that the
	 * request returned text.
	 */
	@Override
	public boolean gotoPreset(int iPreset) {
        String strCam = getCamName();
        if(strCam == null) return false;
		final String strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos="+(iPreset+7), strCam);
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		final String strResult = WebCamUtils.loadWebCamTextManual(strUrl, null, null, hostInfo._headers, 15000);
		return strResult != null;
	}
	
	/**
	 * Each direction maps to pos 0 to 3 and is sent with updown=1, and panKeyUp sends the same pos
	 * with updown=2. downCmdStart and downCmdEnd bracket the request. A direction outside the four
	 * returns false without sending anything.
	 */
	@Override
	public boolean panKeyDown(PanDirection dir) {
	    String strCam = getCamName();
        if(strCam == null) return false;
        boolean bSuccess = false;
		String strUrl = null;
		switch(dir) {
			case Left:
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=0&updown=1", strCam);
				break;
			case Right:
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=1&updown=1", strCam);
				break;
			case Up:
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=2&updown=1", strCam);
				break;
			case Down:
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=3&updown=1", strCam);
				break;
			default:
				break;
		}

		if(strUrl != null) {
			downCmdStart();
            HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            String strResult = WebCamUtils.loadWebCamTextManual(strUrl, null, null, hostInfo._headers, 15000);
			if(strResult != null) {
                bSuccess = true;
			}
			downCmdEnd(bSuccess);
		}
		
		return bSuccess;
	}

	/**
	 * Ends the movement begun by panKeyDown by sending updown=2 with the same pos, after
	 * upCmdStart(100).
	 */
	@Override
	public boolean panKeyUp(PanDirection dir) {
	    String strCam = getCamName();
        if(strCam == null) return false;
        boolean bSuccess = false;
		String strUrl = null;
		switch(dir) {
			case Left:
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=0&updown=2", strCam);
				break;
			case Right:
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=1&updown=2", strCam);
				break;
			case Up:
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=2&updown=2", strCam);
				break;
			case Down:
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=3&updown=2", strCam);
				break;
			default:
				break;
		}

		if(strUrl != null) {
			upCmdStart(100);
            HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            String strResult = WebCamUtils.loadWebCamTextManual(strUrl, null, null, hostInfo._headers, 15000);
			if(strResult != null) {
                bSuccess = true;
			}
			downCmdEnd(bSuccess);
		}
		
		return bSuccess;
	}

	/**
	 * Zoom uses pos 5 for IN and 6 for OUT, sent with updown=1 here and updown=2 in zoomKeyUp.
	 */
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
	    String strCam = getCamName();
        if(strCam == null) return false;
        boolean bSuccess = false;
		String strUrl = null;
		switch(dir) {
			case IN:
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=5&updown=1", strCam);
				break;
			case OUT:
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=6&updown=1", strCam);
				break;
			default:
				break;
		}

		if(strUrl != null) {
			downCmdStart();
            HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            String strResult = WebCamUtils.loadWebCamTextManual(strUrl, null, null, hostInfo._headers, 15000);
			if(strResult != null) {
                bSuccess = true;
			}
		}
		
		return bSuccess;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
        String strCam = getCamName();
        if(strCam == null) return false;
        boolean bSuccess = false;
		String strUrl = null;
		switch(dir) {
			case IN:
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=5&updown=2", strCam);
				break;
			case OUT:
				strUrl = m_strUrlRoot + String.format("/cam/%1$s/pos=6&updown=2", strCam);
				break;
			default:
				break;
		}

		if(strUrl != null) {
			upCmdStart(100);
            HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            String strResult = WebCamUtils.loadWebCamTextManual(strUrl, null, null, hostInfo._headers, 15000);
			if(strResult != null) {
                bSuccess = true;
			}
		}
		
		return bSuccess;
	}

	/**
	 * Returns null when no camera name resolves. Otherwise it builds a WAV PCM source for the
	 * camera's audio URL and gives it the shared cookie headers, so the request carries the
	 * session.
	 */
	@Override
	public AudioStub createAudio() {
		AudioWavePcm ret = null;
        String strCamName = getCamName();
        if(strCamName == null) return ret;
		
		String strUrl = m_strUrlRoot + String.format("/audio/%1$s/temp.wav", strCamName);
		ret = new AudioWavePcm(strUrl, getUsername(), getPassword());
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		ret.setRequestHeaders(hostInfo._headers);
		return ret;
	}
    
    /**
     * Returns true because getBitmap loads hidden frames from the single-image URL and visible
     * frames from the MJPEG stream.
     */
    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        return true;
    }
	

}
