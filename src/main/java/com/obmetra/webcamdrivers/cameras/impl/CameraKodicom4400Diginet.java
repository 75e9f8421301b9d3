/*
 * Logs into the recorder's web page with the sitecode and password to learn a control port and a
 * data port. It then opens raw TCP sockets to both, sends an initial packet, a login packet and a
 * channel-select packet, and reads one JPEG from the data stream. Ports are parsed once and kept
 * in fields, but finally closes the sockets after every call, so each getBitmap repeats the
 * connect and handshake. After a visible frame, the call sleeps one second.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

public class CameraKodicom4400Diginet extends CameraInterface.Stub {
	public static final String CAMERA_KODICOM_4400DIGINET = "Kodicom 4400 Diginet";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			// The Username field is sent as the sitecode, both in the page URL and in the login
			// packet.
			return "Enter Sitecode as Username.";
		}
	}

	static final String TAG = CameraKodicom4400Diginet.class.getSimpleName();
	static final byte[] INITIAL_PACKET = new byte[] {(byte)0x90,0x01,0,0,0,0,0,0,0x0c,0,0,0,'H','W','S','e','t','u','p','.','d','a','t',0};
	static final byte[] SET_CHANNEL_PACKET = new byte[] {100,0,0,0,0,0,0,0,2,0,0,0,15,0};
	static final byte[] END_MARKER = new byte[] {(byte)0xff,(byte)0xd9,0,0};
	/**
	 * Holds a channel bit mask rather than a channel number.
	 */
	int m_iCamInstance;
	
	static final int CAPABILITIES = 17;
	
	public CameraKodicom4400Diginet(CameraProviderInterface iCameraProvider, String strUrlRoot,
			String strUsername, String strPassword) {
		super(iCameraProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Channel strings are 1-based, and a missing or unparsable value counts as 1. For example,
		// "3" gives index 2 and then mask 1<<2 = 4, while "1" gives mask 1.
		m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
		m_iCamInstance = 1 << m_iCamInstance;
	}
	
	Socket _sData;
	Socket _sControl;
	InputStream isData;
	OutputStream osData;
	/**
	 * -1 means the ports are not yet known. Once parsed they are kept for all later calls, even
	 * after lostFocus, so the page is fetched only until parsing succeeds.
	 */
	int _iControlPort = -1;
	int _iDataPort;
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp = null;
		try {
			HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			// Calls that get the same HostInfo object run the handshake and the read one at a
			// time.
			synchronized (hi) {
				if (_sData == null) {
					if (_iControlPort < 0) {
						int i;
						String strUrl = m_strUrlRoot + "/webdvr.html?sitecode=" + EncodingUtils.urlEncode(getUsername()) + "&pwd=" + EncodingUtils.urlEncode(getPassword()) + "&x=55&y=13";
						String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
						if (strHtml == null) {
							return null;
						}
						
						// The two numbers after this text are read as the control port and then
						// the data port, separated by ", " and closed by ")". For example, "(ip,
						// pwd, sc, 5000, 5001)" gives control 5000 and data 5001. A missing page
						// or a missing match returns null with _iControlPort still -1, so the next
						// call tries again.
						String strToFind = "(ip, pwd, sc, ";
						if ((i=StringUtils.indexOf(strHtml, strToFind, 0, true)) < 0) {
							return null;
						}
						String strComma = ", ";
						int j = strHtml.indexOf(strComma, i);
						String strPort = strHtml.substring(i, j);
						_iControlPort = StringUtils.toint(strPort);
						i = j + strComma.length();
						j = strHtml.indexOf(")", i);
						_iDataPort = StringUtils.toint(strHtml.substring(i, j));
					}
					// Only the host of the URL root is used, and both sockets go to the parsed
					// ports.
					String strIp = new URL(m_strUrlRoot).getHost();
					_sData = WebCamUtils.createSocketAndConnect(strIp, _iDataPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					isData = _sData.getInputStream();
					if (!isData.markSupported()) {
						// Wrapping gives the stream mark support before it is passed to
						// readBitmapFromInputStream.
						isData = new BufferedInputStream(isData, ResourceUtils.READBUF_SIZE);
					}
					osData = _sData.getOutputStream();

					_sControl = WebCamUtils.createSocketAndConnect(strIp, _iControlPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream isControl = _sControl.getInputStream();
					osData.write(INITIAL_PACKET);	
					
					{
						// login packet: 12-byte header, length at offset 4, then null-terminated text
						byte[] bufReadWrite = ResourceUtils.getReadBuf();
						// Waits for a reply on the control socket before sending each packet. The
						// reply bytes are then overwritten and not examined.
						isControl.read(bufReadWrite);
						Arrays.fill(bufReadWrite, 0, 12, (byte)0);
						bufReadWrite[0] = (byte)200;
						String strUser = String.format("Version \"WebDigiNet`s1.0\" SiteCode \"%s\" Passwd \"%s\"", getUsername(), getPassword());
						// The length counts the text plus its zero terminator, and iLen adds the
						// 12-byte header. A 60-character string gives a length of 61 and writes 73
						// bytes, with the terminator at index 72.
						bufReadWrite[4] = (byte)(strUser.length() + 1);
						System.arraycopy(strUser.getBytes(), 0, bufReadWrite, 12, strUser.length());
						int iLen = bufReadWrite[4] + 12;
						bufReadWrite[iLen - 1] = 0;
						osData.write(bufReadWrite, 0, iLen);
						
						isControl.read(bufReadWrite);
						// The channel mask replaces the packet's last two bytes, low byte first:
						// mask 4 writes 4, then 0.
						System.arraycopy(SET_CHANNEL_PACKET, 0, bufReadWrite, 0, SET_CHANNEL_PACKET.length);
						bufReadWrite[12] = (byte)m_iCamInstance;
						bufReadWrite[13] = (byte)((m_iCamInstance >> 8) & 0xff);
						osData.write(bufReadWrite, 0, SET_CHANNEL_PACKET.length);
					}
				}
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				// Reads the data stream up to END_MARKER, scaled down by the current factor for
				// visible or hidden use.
				bmp = WebCamUtils.readBitmapFromInputStream(isData, false, iScaleDown, END_MARKER, null, -1);
			}
		}
		catch (Exception e) {
			Log.d(TAG, "failed to get diginet mjpeg", e);
		}
		finally {
			// Runs after success, failure and the early null returns alike, so the sockets are
			// closed at the end of every call.
			lostFocus();
			if (bmp != null && bIsVisible) {
				if (!Thread.currentThread().isInterrupted()) {
					// Pauses only after a visible frame on a thread that is not interrupted, which
					// limits the visible refresh to about one frame per second plus handshake
					// time.
					ThreadUtils.sleep(1000L);
				}
			}
		}
		return bmp;
	}

	@Override
	public void lostFocus() {
		// The control input stream is not kept in a field; closing _sControl also closes its
		// streams.
		CloseUtils.close(isData);
		CloseUtils.close(osData);
		CloseUtils.close(_sData);
		_sData = null;
		CloseUtils.close(_sControl);
		_sControl = null;
	}
}
