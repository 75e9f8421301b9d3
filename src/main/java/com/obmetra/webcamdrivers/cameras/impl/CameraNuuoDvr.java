/*
 * Streams camera frames from a NUUO DVR over its text-based NUSP protocol, using up to three TCP
 * connections to the same host and port. The first call to getBitmap logs in on a control socket
 * to get a user session. It then sends SETUP on a data socket to get a data session, and sends
 * PLAY on a third socket that is closed before the call returns. Later calls reuse the open
 * control and data sockets and request one frame per call. lostFocus ends both sessions and clears
 * all shared fields, so the next getBitmap logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class CameraNuuoDvr extends CameraInterface.Stub {
	public static final String CAMERA_NUUO_DVR = "NUUO DVR";
	public static final String CAMERA_DLINK_DNS722 = "DLink DNS-722";
	static final int CAPABILITIES = 17;

	/**
	 * Used when the URL has no port, for the reachability probe and as the port shown by the
	 * provider.
	 */
	static final int DEFAULT_PORT = 5150;
	/**
	 * Written on the data socket before each frame is read, to ask the DVR for the next image.
	 */
	static final byte[] NEXT_FRAME_BLOCK = new byte[] {
		-1, -1, -1, -1
	};
	
	public static final String TAG = CameraNuuoDvr.class.getSimpleName();
	
	/**
	 * Zero-based channel index, derived from the configured camera instance minus one; for example
	 * instance "3" gives 2, and a missing value falls back to 1, giving 0.
	 */
	int _iCamInstance;
	
	String _strIp;
	
	/**
	 * A non-null control socket marks an established session and makes getBitmap skip the login
	 * steps.
	 */
	Socket _sControl;
	Socket _sData;
	InputStream _isData;

	String _strUserSession;
	String _strDataSession;

	public CameraNuuoDvr(CameraProviderInterface cpi,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);

    	// manually set these here since there is no web address to query
	    getScaleState().setInitialScaleDown(1, 1);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmapRet = null;
		Socket sPlay = null;
		
		try {
    		// The handshake runs only when no session exists; lostFocus nulls the control socket
    		// to force a new one.
    		if (_sControl == null) {
				_iCamInstance = StringUtils.toint(getCamInstance(), 1) - 1;
					
				// The encoded password bytes are written raw right after the header block, while
				// Password-Length counts the characters of the plain password.
				byte[] abPassword = PasswordUtils.encodeNuuo(getPassword());
				
				URL url = new URL(m_strUrlRoot);
				_strIp = url.getHost();
				// URL.getPort returns -1 when the URL names no port, so the default 5150 is used
				// then.
				int iPort = url.getPort();
				if (iPort < 0)
					iPort = DEFAULT_PORT;
				
				// login
				StringBuilder sbufLogin = new StringBuilder();
				
				sbufLogin.append("USERLOGIN nusp://" + _strIp + " NUSP/1.0\r\n");
				sbufLogin.append("CSeq: 0\r\n");
				sbufLogin.append("Username: " + getUsername() + "\r\n");
				sbufLogin.append("Password-Length: " + getPassword().length() + "\r\n");
				sbufLogin.append("HasTextSession:1\r\n");
				sbufLogin.append("NUSP-Version: 2.0\r\n");
				sbufLogin.append("ClientCodepageCap: 65001\r\n");
				sbufLogin.append("Client-GUID: 78636027-6216-6216-6216-001056693003\r\n\r\n");
								
				_sControl = WebCamUtils.createSocketAndConnect(_strIp, iPort, false, 
						WebCamUtils.CONN_TIMEOUT, 15000);
				
		    	int iRead;

		    	InputStream isControl = _sControl.getInputStream();
		    	OutputStream osControl = _sControl.getOutputStream();
				byte[] abBuf = ResourceUtils.getReadBuf();

				osControl.write(sbufLogin.toString().getBytes());
				osControl.write(abPassword);
			    
				iRead = isControl.read(abBuf);
				// In a reply such as "NUSP/1.0 200 OK", index 9 is the first digit of the status
				// code.
				if (iRead < 24 || abBuf[9] != '2') { // non success status code with CSeq like 2xx
	        		lostFocus();
					return null;
				}
			    
				String strResponse = new String(abBuf, 0, iRead);
				
				int iStart, iEnd;
				iStart = StringUtils.indexOf(strResponse, "User-Session-No:", 0, true);
				if (iStart < 0) {
	        		lostFocus();
					return null;
				}
				iEnd = strResponse.indexOf('\n', iStart);
				// The session value runs from the match to the next newline, and trim drops the
				// trailing carriage return.
				_strUserSession = strResponse.substring(iStart, iEnd).trim();
				
				// setup
		    	_sData = WebCamUtils.createSocketAndConnect(_strIp, iPort, false, 
		    			WebCamUtils.CONN_TIMEOUT, 15000);
		    	_isData = _sData.getInputStream();
		    	// Ensures the data stream supports mark and reset, wrapping it in a buffer of the
		    	// read-buffer size when the socket stream does not.
		    	if (!_isData.markSupported()) {
		    		_isData = new BufferedInputStream(_isData, ResourceUtils.READBUF_SIZE);
		    	}
		    	OutputStream osData = _sData.getOutputStream();
				
				sbufLogin.setLength(0);
				// SETUP always asks for the Minimum profile, and only PLAY picks the quality from
				// visibility.
				sbufLogin.append("SETUP nusp://" + _strIp + "/live#" + _iCamInstance + "_Minimum NUSP/2.0\r\n");
				sbufLogin.append("User-Session-No: " + _strUserSession + "\r\n");
				sbufLogin.append("Transport: TCP\r\n");
				sbufLogin.append("EnableAudio: 0\r\n");
				sbufLogin.append("EnableVideo: 1\r\n");
				sbufLogin.append("Client-GUID: 78636027-6216-6216-6216-001056693003\r\n\r\n");
				
				osData.write(sbufLogin.toString().getBytes());
			    
				iRead = _isData.read(abBuf);
				if (iRead < 24 || abBuf[9] != '2') { // non success status code with CSeq like 2xx
	        		lostFocus();
					return null;
				}
			    
				strResponse = new String(abBuf, 0, iRead);
				
				iStart = StringUtils.indexOf(strResponse, "Session:", 0, true);
				iEnd = strResponse.indexOf('\n', iStart);
				_strDataSession = strResponse.substring(iStart, iEnd).trim();

				// play (listening)
				
		    	sPlay = WebCamUtils.createSocketAndConnect(_strIp, iPort, false, 
		    			WebCamUtils.CONN_TIMEOUT, 15000);
		    	InputStream isPlay = sPlay.getInputStream();
		    	OutputStream osPlay = sPlay.getOutputStream();
				
				sbufLogin.setLength(0);
				// A visible view requests the Low profile; a hidden one requests Minimum.
				String strMode = bIsVisible ? "Low" : "Minimum";
				sbufLogin.append("PLAY nusp://" + _strIp + "/live#" + _iCamInstance + "_" + strMode + " NUSP/2.0\r\n");
				sbufLogin.append("CSeq: 2\r\n");
				sbufLogin.append("Session: " + _strDataSession + "\r\n\r\n");
				
				osPlay.write(sbufLogin.toString().getBytes());
			    
				if (isPlay.read(abBuf) < 24 || abBuf[9] != '2') { // non success status code with CSeq like 2xx
	        		lostFocus();
					return null;
				}
    		}
			
			// loop
    		
    		if (_sControl != null) {
    			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
    			
    			try {
	    			byte[] abBuf = ResourceUtils.getReadBuf();
		    		OutputStream osData = _sData.getOutputStream();
					osData.write(NEXT_FRAME_BLOCK);
				    
					// Reads and discards up to 60 bytes that precede the image data.
					_isData.read(abBuf, 0, 60);
		    		
	    			bitmapRet = WebCamUtils.readBitmapFromInputStream(_isData, false, 
							iScaleDown, END_MARKER_BINARY, null, -1);
		    	} catch (Exception ex) {
		    		Log.d(TAG, "read nuuo bitmap failed", ex);
		    	}
			
    			// When the view is hidden, the session is torn down after a single frame, so each
    			// hidden refresh repeats the full login.
    			if (!bIsVisible || bitmapRet == null || Thread.currentThread().isInterrupted()) {
	            	// cleanup when either fail and we are done with the current thread
	    			lostFocus();
	    		}
    		}
		} catch (Exception ex) {
    		// Any failure during the handshake or URL parsing drops the whole session and returns
    		// null.
    		lostFocus();
		} finally {
			CloseUtils.close(sPlay);
		}
		
		return bitmapRet;
	}
	
	@Override
	public void lostFocus() {
		// TEARDOWN is sent with the user session and CSeq 3, and errors are ignored so the sockets
		// below are still closed.
		try {
			if (_sData != null && !_sData.isOutputShutdown() &&
					_strUserSession != null) {
		    	OutputStream osData = _sData.getOutputStream();
				
				String strReq;
				strReq = "TEARDOWN nusp://" + _strIp + "/live#" + _iCamInstance + "_Minimum NUSP/2.0\r\n";
				
				osData.write((strReq + "CSeq: 3\r\n" + "Session: " + _strUserSession + "\r\n\r\n").getBytes());
			}
		} catch (Exception ex) {
		}
		
		try {
			if (_sControl != null && !_sControl.isOutputShutdown()) {
		    	OutputStream osControl = _sControl.getOutputStream();
				String strReq;
				strReq = "USERLOGOUT NUTEXTSESSION/1.0\r\n";
				strReq += "Content-Length:0\r\n\r\n";
				
				osControl.write(strReq.getBytes());
			}
		} catch (Exception ex) {
		}

		// Every field is reset so the next getBitmap starts a fresh handshake.
		CloseUtils.close(_sData);
		_sData = null;
		
		CloseUtils.close(_sControl);
		_sControl = null;

		_isData = null;
		_strUserSession = null;
		_strDataSession = null;
	}
	
 	@Override
 	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
 		// Reachability is probed only on the default port, not on a port taken from the URL.
 		return (canConnectPort(tcpProbeInfo, DEFAULT_PORT, true, false, true));
 	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strMake, String strCategory) {
			super(strMake, strCategory, CAPABILITIES);
		}

		@Override
		public String getComment() {
			// Shown to the user as setup advice: the channel must stream MJPEG.
			return "Must set channel to MJPEG in NVR. The default Server Port is " + DEFAULT_PORT + ".";
		}

		@Override
		public PROTOCOL getProtocol() {
			return (PROTOCOL.CUSTOM_PORT);
		}

		@Override
		public String getPortLabel() {
			return "Server Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		
	}
	
}
