/*
 * Streams MJPEG frames from a server over two TCP connections to the same host and port. A control
 * socket logs in and starts video for one camera, and a data socket carries the frames. getBitmap
 * runs the whole handshake only when _sControl is null, then reads one frame per call from isData.
 * Any exception, early return or missing frame calls lostFocus, which closes both sockets so the
 * next call starts over. The camera index from setCamInstance therefore takes effect only at the
 * next handshake.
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

public class CameraDigiItWebRms extends CameraInterface.Stub {

	
    final static String TAG = CameraDigiItWebRms.class.getSimpleName();
    final static int CAPABILITIES=17;
    final static int DEFAULT_PORT = 9871;
	/**
	 * Frame delimiter passed to the MJPEG reader for each frame on the data stream.
	 */
	final static byte[] END_MARKER = {'I', 'J', 'L', 'M'};
    
    public final static String CAMERA_DIGIIT_WEBRMS = "Digi-IT WebRMS Compatible";

    
    Socket _sControl;
    Socket _sData;
    OutputStream osData;
    InputStream isData;	
	int m_iCamInstance;
	
	final static byte[] CONTROL_WELCOME = {0x18,0x01,0x00,0x00,0x00,0x00,0x00,0x00};
	final static byte[] CONTROL_LOGIN = {
		(byte) 0x80,0x00,0x00,0x28,0x41,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,1,
		0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
		0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
		(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF
	};

	final static byte[] CONTROL_START_VIDEO = {
		(byte) 0x80,0x00,0x00,0x24,0x29,0x00,0x00,0x00,0x00,0x00,0x00,1,0x00,0x00,0x00,1,
		0x00,0x00,0x00,0x20,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
		0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
		0x00,0x00,0x00,0x00
	};
	
	final static byte[] CONTROL_LOGOUT = {
			(byte) 0x80,0x00,0x00,0x00,0x05,0x00,0x00,0x00,0x00,0x00,0x00,0x02,0x00,0x00,0x00,0x01
	};

		
	final static byte[] DATA_WELCOME = {0x18,0x00,0x00,0x00};
		
	
	/**
	 * Supports any number of CamInstances (but only one can be displayed at once).
	 */
	public CameraDigiItWebRms(CameraProviderInterface rc, String strUrl, String strUsername, String strPassword) {
		super(rc, strUrl, strUsername, strPassword);
	}

	/**
	 * Override to preprocess/modify.
	 * @param strCamInstance
	 */
	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// The default is 1, so a camera instance of "4" becomes index 3. The index is used only
		// when the next handshake sends the start-video request.
		m_iCamInstance = StringUtils.toint(strCamInstance, 1)-1;  //1-based => 0-based
	}
	
	@Override
	 public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		
		boolean bSuccess = false;  
		Bitmap bmp = null;
		
		try {
			byte[] b = ResourceUtils.getReadBuf();
			
			if (_sControl==null) {
								
				URL url = new URL(m_strUrlRoot);
				String strIp = url.getHost();
				int iPort = url.getPort();
				// getPort returns -1 when the URL names no port, and 9871 is used then.
				iPort = (iPort>=0)?iPort:DEFAULT_PORT;
								
				_sControl = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);				
				InputStream isControl   = _sControl.getInputStream();
				OutputStream osControl  = _sControl.getOutputStream();				
				
				osControl.write(CONTROL_WELCOME);
				// The 8-byte welcome reply is kept at offset 1024, away from the area reused
				// below, because its bytes 4 to 7 are sent again on the data socket.
				if (ResourceUtils.readIntoBuffer(isControl, b, 1024, 8) < 8) return null;
				// Next comes a 32-byte block whose last byte gives the length of a further block.
				// That block is read and discarded on the next line.
				if (ResourceUtils.readIntoBuffer(isControl, b, 0, 32) < 32) return null;
				if (ResourceUtils.readIntoBuffer(isControl, b, 0, b[31]) < 0) return null;
					
				// The login template is 56 bytes. The username is written over its zeros at offset
				// 16 and the password at offset 32.
				System.arraycopy(CONTROL_LOGIN, 0, b, 0, CONTROL_LOGIN.length);
				byte[] u = getUsername().getBytes();
				System.arraycopy(u, 0, b, 16, u.length);
				u = getPassword().getBytes();
				System.arraycopy(u, 0, b, 32, u.length);
				osControl.write(b, 0, CONTROL_LOGIN.length);
				
				if (isControl.read(b) < 32) return null;								
				// If byte 19 of the login reply is 2, the connection is aborted; other values,
				// including 1, go on.
				if (b[19] == 2) return null; //do not break if 1
				
				// Logged in, open the data connection and request video
				
				_sData = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				isData  = _sData.getInputStream();				
				// Wrapping in BufferedInputStream makes sure the stream handed to the MJPEG reader
				// supports mark and reset.
				if (!isData.markSupported())
					isData = new BufferedInputStream(isData, ResourceUtils.READBUF_SIZE);
				osData = _sData.getOutputStream();
					
				osData.write(DATA_WELCOME);
				// Bytes 1028 to 1031, saved from the control welcome reply, are sent right after
				// the data welcome.
				osData.write(b, 1024+4, 4);
				
				if (ResourceUtils.readIntoBuffer(isData, b, 0, 8) < 8) return null;
				
				System.arraycopy(CONTROL_START_VIDEO, 0, b, 0, CONTROL_START_VIDEO.length);
				// The 52-byte start-video request has one flag byte per camera starting at offset
				// 20. For example, index 0 sets byte 20 and index 2 sets byte 22.
				b[20+m_iCamInstance] = 1;						
				osControl.write(b, 0, CONTROL_START_VIDEO.length);
				if (ResourceUtils.readIntoBuffer(isControl, b, 0, 16) < 16) return null;
			}
						
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			// Each call reads just one frame from the already open data stream. A null result
			// leaves bSuccess false, and the connections are dropped.
			bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(isData, false, iScaleDown, END_MARKER, null, 0);
			bSuccess = bmp != null;
		} catch (Exception e) {
			Log.d(TAG, "failed to get WebRMS mjpeg", e);
		} finally {
			if (!bSuccess) { // close connections so the next call reconnects
				lostFocus();
			}
		}
		return bmp;
	}
	
	@Override
	public void lostFocus() {
		// Streams are closed before their sockets. Both socket fields are nulled so the null check
		// in getBitmap triggers a fresh handshake.
		CloseUtils.close(isData);
		CloseUtils.close(osData);
		CloseUtils.close(_sData);
		_sData = null;
		
		CloseUtils.close(_sControl);
		_sControl = null;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		boolean bResult = canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
		return bResult;
	}

    static public class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			// The port in this text is written out and matches DEFAULT_PORT.
			return "Default " + getPortLabel() + " is 9871";
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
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
