/*
 * Reads JPEG frames from an OpenEye E Series recorder over a binary protocol on its media port.
 * getBitmap finds that port once from the SitePort attribute of the HTTP root page. It then opens
 * a socket and sends a header, a login built from the LOGIN template with the real username and
 * password, and a channel selection, and afterwards decodes one frame per call from the same
 * stream. The socket stays open between calls only while the view is visible and frames succeed;
 * lostFocus closes it, and the next call repeats the login.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class CameraOpenEyeESeries extends CameraInterface.Stub {
	public static final String CAMERA_OPENEYE_E_SERIES = "OpenEye E Series";
	public static final String CAMERA_HONEYWELL_HDRP_H264 = "Honeywell HDRP H.264";
	static final int CAPABILITIES = 17;
	
    static final String TAG = CameraOpenEyeESeries.class.getSimpleName();

    static final byte[] HEADER = new byte[] {
    		0x0b, 0, 0, 0x1, 0, 0, 0, 0, 0, 0, 0, 0
	};

	static final byte[] LOGIN = new byte[] {
		// first header block message
		0x0b, 0x0, 0, 0x3, 0x0, 0x0, 0x0, 0x0,
		0x0, 0x0, 0x0, 0x0,
	
		// second header block message
		0x0b, 0x0, 0x0, 0x2, 0x0, 0x0, 0x0, 0x0,
		0x0, 0x0, 0x0, 0x0,
	
		// third block message
		0x0b, 0x1, 0x0, 0x1, 0, 0, 0, 0,
		0x0, 0x0, 0x0,
		0x0a, // length of entire login data payload
		 
		// payload
		0, 5, 'a', 'd', 'm', 'i', 'n',
		
		0x0, 0x0, 0x1
	};

	static final byte[] SET_CHANNEL = new byte[] {
        0x0b, 0x1, 0, 0x3, 0, 0, 0, 0, 
        0, 0, 0, 0xb,
		0, 0, 0, 0,
		0, 0, 0, 0,
		0, 0, 0
	};

	Socket m_socket;
	InputStream m_in;
	/**
	 * Zero means not yet looked up; once found, it is kept for the life of the object, even across
	 * lostFocus.
	 */
	int m_iMediaPort;
	/**
	 * Zero-based channel written into the SET_CHANNEL request.
	 */
	int m_iChannel;
	
	public CameraOpenEyeESeries(CameraProviderInterface cpi,
			String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public void setCamInstance(String cam) {
		super.setCamInstance(cam);
		// The cam instance is one-based with a default of 1, so "1" or an unparsable value selects
		// channel 0.
		m_iChannel = StringUtils.toint(cam, 1) - 1;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bitmapRet = null;
		
		try {
			String strIp = new URL(m_strUrlRoot).getHost();
			
			// lookup media port
			if (m_iMediaPort == 0) {
				String strUrl = m_strUrlRoot + "/";
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
				// A missing page or attribute returns null with the port still zero, so the lookup
				// is retried on the next call.
				if (strHtml == null)
					return null;
	    		String strStart = "SitePort=\"";
	    		int iStart = strHtml.indexOf(strStart);
	    		if (iStart < 0)
	    			return null;
	    		iStart += strStart.length();
	    		int iEnd = strHtml.indexOf("\"", iStart);
	    		strHtml = strHtml.substring(iStart, iEnd);
	    		
				// A SitePort value that is present but not a number falls back to 2000.
				m_iMediaPort = StringUtils.toint(strHtml, 2000);
			}
			
			if (m_iMediaPort > 0 && m_socket == null) {
				// connect to the media port, log in and select the channel
				m_socket = WebCamUtils.createSocketAndConnect(strIp, m_iMediaPort, false, 
					WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				m_in = m_socket.getInputStream();
				if (!m_in.markSupported()) {
					m_in = new BufferedInputStream(m_in, ResourceUtils.READBUF_SIZE);
				}

				OutputStream out = m_socket.getOutputStream();
				out.write(HEADER);

				byte[] abBuf = ResourceUtils.getReadBuf();
				
				// check code
				if (m_in.read(abBuf) < 1 || (abBuf[0] != -86 && abBuf[0] != -85)) { 
			        return null;
				}
				
				System.arraycopy(LOGIN, 0, abBuf, 0, LOGIN.length);
				// Index 35 is the payload length byte in LOGIN, after blocks of 12, 12 and 11
				// bytes, and the payload starts at 36; the template's own payload is overwritten
				// by the copied credentials.
				int iIndexUsernamePayloadLength = 35;
				int iIndexAfterLogin = iIndexUsernamePayloadLength + 1;
			
				// each field: a byte kept from the template, a length byte, then the text
				byte[] abLogin = getUsername().getBytes();
				abBuf[iIndexAfterLogin + 1] = (byte) abLogin.length;
				System.arraycopy(abLogin, 0, abBuf, iIndexAfterLogin + 2, abLogin.length);
				iIndexAfterLogin += abLogin.length + 2;
				
				abLogin = getPassword().getBytes();
				abBuf[iIndexAfterLogin + 1] = (byte) abLogin.length;
				System.arraycopy(abLogin, 0, abBuf, iIndexAfterLogin + 2, abLogin.length);
				iIndexAfterLogin += abLogin.length + 2;
				
				abBuf[iIndexAfterLogin++] = 1; // trailing flag byte
				
				// Worked example with username "admin" and password "1234": the username length
				// goes to 37 and its text to 38..42, and the index moves to 43. The password
				// length goes to 44 and its text to 45..48, giving index 49. The flag at 49 makes
				// 50 bytes to send, and the payload length is 50 - 36 = 14.
				int iLoginPayloadLength = iIndexAfterLogin - (iIndexUsernamePayloadLength + 1);
				abBuf[iIndexUsernamePayloadLength] = (byte) iLoginPayloadLength;
				
				out.write(abBuf, 0, iIndexAfterLogin);
				
				if (m_in.read(abBuf) < 1 || (abBuf[0] != -86 && abBuf[0] != -85)) { // check code
			        return null;
				}

				// set channel
				System.arraycopy(SET_CHANNEL, 0, abBuf, 0, SET_CHANNEL.length);
				int iChannelIndex = 12;
				// Overwrites the first byte after the 12-byte header with the channel; the rest of
				// the template is sent unchanged.
				abBuf[iChannelIndex] = (byte) m_iChannel;
				out.write(abBuf, 0, SET_CHANNEL.length);
				
				// The reply is read and dropped without a status check, so frame reads begin after
				// it.
				m_in.read(abBuf); // consume the set channel response
			}

    		if (m_in != null) {
    			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				bitmapRet = WebCamUtils.readBitmapFromInputStream(m_in, false, 
						iScaleDown, END_MARKER_BINARY, null, -1);
    		}
    	} catch (Exception ex) {
    		// cleanup is done in finally
    	} finally {
			// Return-null paths inside the try also reach here, so every failed or hidden call
			// closes the connection.
			if (bIsVisible && bitmapRet != null && !Thread.currentThread().isInterrupted()) // keep the connection open for the next frame
				;
			else {
				lostFocus();
			}
    	}
		
		return bitmapRet;
	}
	
	@Override
	public void lostFocus() {
		// Only closes the stream and socket; the media port and channel are kept, so reconnecting
		// skips the page lookup.
		CloseUtils.close(m_in);
		m_in = null;
		CloseUtils.close(m_socket);
		m_socket = null;
	}
	

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strMake, String strCategory) {
			super(strMake, strCategory, CAPABILITIES);
		}
		
	}

}
