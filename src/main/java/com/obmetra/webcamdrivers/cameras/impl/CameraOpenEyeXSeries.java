/*
 * Fetches one image per call from a DVR over two binary TCP connections. The control port is read
 * from the device's root web page and cached in a static map keyed by root URL, so all instances
 * for the same device share it. getBitmap logs in on the control connection, then asks for a data
 * port and an 8-byte session block. It opens the data connection, presents the session block on
 * it, selects the channel and reads one image from the data stream. lostFocus closes both
 * connections, and getBitmap calls it in finally, so every call repeats the full handshake.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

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
import java.util.HashMap;

public class CameraOpenEyeXSeries extends CameraInterface.Stub {
	static final String TAG = CameraOpenEyeXSeries.class.getSimpleName();
	/**
	 * Shared by every instance. It is created by the first constructor call and read or filled in
	 * getCamStruct under the class lock.
	 */
	static HashMap<String, CamStruct> g_hashCamStructs;

	public static final String CAMERA_OPENEYE_X_SERIES = "OpenEye X Series";
	public static final String CAMERA_TOSHIBA_SURVEILLIX_DVR = "Toshiba Surveillix DVR Series";

	static final int CAPABILITIES = 17;

	/**
	 * Handed to readBitmapFromInputStream so it knows where an image ends in the data stream.
	 */
	static final byte[] END_MARKER = new byte[]{(byte)0xff, (byte)0xd9, 0x01, 0x41};

	static final byte[] CONTROL_WELCOME;
	static final byte[] CONTROL_LOGIN;
	static final byte[] CONTROL_GET_DATA_PORT;
	static final byte[] CONTROL_GET_DATA_SESSION;
	static final byte[] CONTROL_SET_CHANNEL;

	/**
	 * Zero-based channel index written into the set-channel request; setCamInstance sets it.
	 */
	int m_iCamInstance;

	static{
		// Only the listed bytes are set, and all others stay zero because Java arrays start
		// zeroed. The welcome, data-port and session templates are sent as they are, while the
		// login and set-channel ones are copied into buf and filled in first.
		byte[] abControlWelcome = new byte[12];
		abControlWelcome[ 0] = (byte)0x4d;
		abControlWelcome[ 1] = (byte)0x04;
		abControlWelcome[ 2] = (byte)0x04;
		abControlWelcome[ 3] = (byte)0x05;
		abControlWelcome[ 4] = (byte)0x04;
		abControlWelcome[10] = 0x02;
		abControlWelcome[11] = 0x01;
		CONTROL_WELCOME = abControlWelcome;

		// 72-byte login template. getBitmap writes the username over it from offset 8 and the
		// password from offset 40, each followed by a zero byte.
		byte[] abControlLogin = new byte[72];
		abControlLogin[ 0] = (byte)0x4f;
		abControlLogin[ 1] = (byte)0x04;
		abControlLogin[ 3] = (byte)0x05;
		abControlLogin[ 4] = (byte)0x40;
		abControlLogin[16] = (byte)0x9c;
		abControlLogin[17] = (byte)0x90;
		abControlLogin[18] = (byte)0x59;
		abControlLogin[19] = (byte)0x05;
		abControlLogin[20] = (byte)0x38;
		abControlLogin[21] = (byte)0x2b;
		abControlLogin[22] = (byte)0x9f;
		abControlLogin[23] = (byte)0x08;
		abControlLogin[24] = (byte)0x20;
		abControlLogin[25] = (byte)0x2b;
		abControlLogin[26] = (byte)0x9f;
		abControlLogin[27] = (byte)0x08;
		abControlLogin[32] = (byte)0xb8;
		abControlLogin[33] = (byte)0x97;
		abControlLogin[34] = (byte)0x59;
		abControlLogin[35] = (byte)0x05;
		abControlLogin[36] = (byte)0x73;
		abControlLogin[37] = (byte)0x2a;
		abControlLogin[38] = (byte)0x33;
		abControlLogin[39] = (byte)0x03;
		abControlLogin[48] = (byte)0xb0;
		abControlLogin[49] = (byte)0x97;
		abControlLogin[50] = (byte)0x59;
		abControlLogin[51] = (byte)0x05;
		abControlLogin[52] = (byte)0xa6;
		abControlLogin[53] = (byte)0x1b;
		abControlLogin[54] = (byte)0x3a;
		abControlLogin[55] = (byte)0x03;
		abControlLogin[56] = (byte)0xae;
		abControlLogin[57] = (byte)0x1b;
		abControlLogin[58] = (byte)0x3a;
		abControlLogin[59] = (byte)0x03;
		abControlLogin[64] = (byte)0xb8;
		abControlLogin[65] = (byte)0x22;
		abControlLogin[66] = (byte)0x9f;
		abControlLogin[67] = (byte)0x08;
		CONTROL_LOGIN = abControlLogin;

		byte[] abControlGetDataPort = new byte[8];

		abControlGetDataPort[0] = (byte)0x50;
		abControlGetDataPort[1] = (byte)0x04;
		abControlGetDataPort[2] = (byte)0x02;
		abControlGetDataPort[3] = (byte)0x74;

		CONTROL_GET_DATA_PORT = abControlGetDataPort;


		byte[] abControlGetDataSession = new byte[8];

		abControlGetDataSession[0] = (byte)0x52;
		abControlGetDataSession[1] = (byte)0x04;
		abControlGetDataSession[2] = (byte)0x02;

		CONTROL_GET_DATA_SESSION = abControlGetDataSession;


		// Byte 8 is overwritten with the channel index before sending.
		byte[] abControlSetChannel = new byte[12];

		abControlSetChannel[0] = (byte)0x63;
		abControlSetChannel[1] = (byte)0x04;
		abControlSetChannel[4] = (byte)0x04;
		abControlSetChannel[8 ] = (byte)0x02;

		CONTROL_SET_CHANNEL = abControlSetChannel;
	}

	class CamStruct {
		/**
		 * Control port of the device, 0 until the root page has yielded one.
		 */
		int _iControlPort;
	}

	/**
	 * Per-instance connections that are set during a getBitmap call and closed again by lostFocus
	 * at its end.
	 */
	Socket _sControl;
	Socket _sData;
	OutputStream osData;
	InputStream isData;


	public CameraOpenEyeXSeries(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword){
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		if (g_hashCamStructs == null)
			g_hashCamStructs = new HashMap<String, CamStruct>();
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Converts the one-based instance to a zero-based channel: "3" gives 2, and the default 1
		// gives 0.
		m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}

	CamStruct getCamStruct(){
		// The class lock guards the shared map, so a concurrent first lookup for the same URL
		// waits and then sees the stored port instead of loading the page a second time.
		synchronized (CameraOpenEyeXSeries.class) {
			CamStruct camStruct = g_hashCamStructs.get(m_strUrlRoot);
			if (camStruct == null){
				camStruct = new CamStruct();
				g_hashCamStructs.put(m_strUrlRoot, camStruct);
			}
			// A failed lookup leaves the port at 0, so the page is fetched again on each later
			// call until it yields a port.
			if (camStruct._iControlPort == 0){
				String strHtml = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/", null, null, 15000);
				// The text from i up to the next comma is parsed as the control port, with 3001
				// given as the default.
				int i = StringUtils.indexOf(strHtml, "szDomain, ", 0, true);
				if (i > 0){
					int iEnd = strHtml.indexOf(',', i);
					camStruct._iControlPort = StringUtils.toint(strHtml.substring(i, iEnd), 3001);
				}
			}
			return camStruct;
		}
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp = null;
		try {
			CamStruct camStruct = getCamStruct();

			// Without a control port there is nothing to connect to.
			if (camStruct._iControlPort <= 0)
				return null;

			byte[] buf = ResourceUtils.getReadBuf();

			// Locking the shared CamStruct serialises the whole exchange across all instances that
			// point at the same root URL.
			synchronized (camStruct) {
				if (_sControl == null){
					String strIp = new URL(m_strUrlRoot).getHost();
					_sControl = WebCamUtils.createSocketAndConnect(strIp, camStruct._iControlPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream isControl = _sControl.getInputStream();
					OutputStream osControl = _sControl.getOutputStream();

					osControl.write(CONTROL_WELCOME);

					// The reply to the welcome is read as 8 bytes and then 4. Only the second read
					// is checked for length.
					ResourceUtils.readIntoBuffer(isControl, buf, 0, 8);
					int iRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, 4);
					if (iRead < 4)
						return null;

					// buf is reused for the outgoing login: the template is copied in first so the
					// credentials land on top of it.
					System.arraycopy(CONTROL_LOGIN, 0, buf, 0, CONTROL_LOGIN.length);

					// getBytes uses the platform default charset. For example, user admin fills
					// offsets 8 to 12 and a zero goes at offset 13.
					byte[] ab = getUsername().getBytes();
					System.arraycopy(ab, 0, buf, 8, ab.length);
					buf[8 + ab.length] = 0;

					ab = getPassword().getBytes();
					System.arraycopy(ab, 0, buf, 40, ab.length);
					buf[40 + ab.length] = 0;

					osControl.write(buf, 0, CONTROL_LOGIN.length);


					// Byte 4 of the 8-byte login reply gives the length of a trailing payload, and
					// a value of zero makes the call return null.
					iRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, 8);
					if (iRead < 8 || buf[4] == 0)
						return null;

					// For example, buf[4] of 0x10 means 16 more bytes are read and discarded.
					int iReadData = buf[4] & 0xff;
					iRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, iReadData);
					if (iRead < iReadData)
						return null;

					// get data port
					osControl.write(CONTROL_GET_DATA_PORT);

					// After each of the next two requests, an 8-byte block is skipped and the
					// following 8 bytes hold the answer.
					ResourceUtils.readIntoBuffer(isControl, buf, 0, 8);

					iRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, 8);
					if (iRead < 8)
						return null;

					// The data port is little-endian in bytes 2 and 3, so 0xB9 followed by 0x0B
					// gives 0x0BB9, which is port 3001.
					int iDataPort = ((buf[2] & 0xff) | ((buf[3] & 0xff) << 8));


					// get data session id
					osControl.write(CONTROL_GET_DATA_SESSION);

					ResourceUtils.readIntoBuffer(isControl, buf, 0, 8);

					// These 8 bytes stay in buf and are written unchanged as the first message on
					// the data connection.
					iRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, 8);
					if (iRead < 8)
						return null;

					_sData = WebCamUtils.createSocketAndConnect(strIp, iDataPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

					isData = _sData.getInputStream();
					if (!isData.markSupported()){
						isData = new BufferedInputStream(isData, ResourceUtils.READBUF_SIZE);
					}
					osData = _sData.getOutputStream();
					osData.write(buf, 0, 8);

					// set channel
					System.arraycopy(CONTROL_SET_CHANNEL, 0, buf, 0, CONTROL_SET_CHANNEL.length);

					// Only the low 8 bits of the channel index fit in this byte.
					buf[8] = (byte) m_iCamInstance;

					osControl.write(buf, 0, CONTROL_SET_CHANNEL.length);

					// read setchannel ack
					ResourceUtils.readIntoBuffer(isControl, buf, 0, 8);
				}

				// _sData is only set by the handshake above, so an image is read only after that
				// handshake completed in this call.
				if (_sData != null){
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					// Reading stops at END_MARKER, with 2*1024*1024 = 2097152 passed as the size
					// limit.
					bmp = WebCamUtils.readBitmapFromInputStream(isData, false, iScaleDown, END_MARKER, null, 2*1024*1024);
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "failed to get data", e);
		}
		finally {
			// Closing both connections here means each call logs in from scratch, and nothing
			// stays open between frames.
			lostFocus();
		}

		return bmp;
	}

	// lost focus
	@Override
	public void lostFocus(){
		// close data socket
		CloseUtils.close(isData);
		CloseUtils.close(osData);
		CloseUtils.close(_sData);
		// Clearing the references makes the next getBitmap run the full handshake again.
		_sData = null;

		// close control socket
		CloseUtils.close(_sControl);
		// With _sControl null, the next getBitmap enters the connection branch.
		_sControl = null;
	}

	// Camera class provider info
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMatchString, String strMake){
			super(strMatchString, strMake, CAPABILITIES);
		}
	}
}
