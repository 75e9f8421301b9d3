/*
 * Streams live frames from a recorder over three TCP connections: a login connection at the
 * configured port plus one, an RTSP-style control connection at the configured port, and a data
 * connection at the server port named in the control reply. getBitmap opens these lazily in that
 * order and keeps them in fields across calls. It then reads RTP payloads until one decodes,
 * either as a JPEG or through an MPEG-4 decoder. While frames are visible, a keep-alive goes out
 * on the login connection at most every ten seconds. Any failure, missing frame or hidden view
 * ends in lostFocus, which closes all sockets so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.mpeg4.RtspUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;

public class CameraSamsungSrd extends com.obmetra.webcamdrivers.cameras.CameraInterface.Stub
{
	public static final String CAMERA_SAMSUNG_SDE_DVR = "Samsung SDE DVR";
	public static final String CAMERA_SAMSUNG_SHR_DVR = "Samsung SHR DVR";
	public static final String CAMERA_SAMSUNG_SRD_DVR = "Samsung SRD DVR";
	public static final String TAG = CameraSamsungSrd.class.getSimpleName();

	static final int CAPABILITIES = 17;
	/**
	 * Used as the control port when the URL has no port; the login connection then uses 555.
	 */
	static final int DEFAULT_PORT = 554;
	
	// 44-byte command headers: "SV", length at offset 4, command name at offset 8, data type at offset 34
	static final byte[] LOGIN_HEADER = new byte[] 
			{ 83,86,(byte)0,(byte)0,0x3e,(byte)0,(byte)0,(byte)0,
	  	    65,85,84,72,69,78,84,73,67,65,84,69,(byte)0,(byte)0,(byte)0,(byte)0,
	  		(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,
	  		84,69,88,84,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,
	  		};

	static final byte[] AUTH_PACKET = new byte[] 
			{ 83,86,(byte)0,(byte)0,0x2c,(byte)0,(byte)0,(byte)0,
	  	    68,69,83,67,82,73,66,69,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,
	  		(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,
	  		84,69,88,84,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,
	  		};

	static final byte[] KEEP_ALIVE_PACKET = new byte[] 
			{ 83,86,(byte)0,(byte)0,0x2c,(byte)0,(byte)0,(byte)0,
	  	    72,69,65,82,84,66,69,65,84,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,
	  		(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,
	  		66,73,78,65,82,89,(byte)0,(byte)0,(byte)0,(byte)0,
	  		};

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		public String getComment()
		{
			return String.format("The default %1$s Port is %2$d. This driver has problem and may drop connections.", getPortLabel(), getDefaultPort());
		}
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		public String getPortLabel()
		{
			return "RTSP Port";
		}
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}
	}
	
	String _strIp;
	int _iPort;
	String _strRtspUrl;
	/**
	 * When true, the first login attempt sends an encoded username and a lowercase MD5-hex
	 * password, and falls back to plain text if that is not accepted.
	 */
	boolean _bTryObfuscatedLogin;
	/**
	 * When true, a sequence byte is written at offset 41 of each packet: 1 for login, 2 for the
	 * second command and 3 for keep-alives.
	 */
	boolean _bCmdSeqCount;
	boolean _bUppercaseUsername;
	/**
	 * A null _sAuth marks a fresh connection and makes getBitmap repeat the whole login and RTSP
	 * setup.
	 */
	Socket _sAuth, _sControl, _sData;
	/**
	 * 100 KiB buffer that receives RTP payloads, allocated once and kept across reconnects; its
	 * array is also reused as scratch space for keep-alive replies.
	 */
	ByteBuffer _bufSrc;
	RtspUtils.RtpHeader _rtpHeader;
	Mpeg4Utils.VideoDecoderWrapper _decoder;
	/**
	 * _strAuthId comes from the login connection's "authority:" line and is sent as Authorization
	 * on every RTSP request. _strSessionId comes from the SETUP reply and is null once torn down.
	 */
	String _strAuthId, _strSessionId;
	/**
	 * Time of the last keep-alive in milliseconds; 0 means none has been sent on the current
	 * connection, so no reply is pending.
	 */
	long _lastHeartBeat;
	
	public CameraSamsungSrd(CameraProviderInterface clazz, final String strUrlRoot, final String strUsername, final String strPassword)
	{
		super(clazz, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1, 1);
		
		_bTryObfuscatedLogin = true;
		_bCmdSeqCount = false;
		_bUppercaseUsername = false;
	}

	/**
	 * Pads a one-character instance to two, so "3" becomes "03" and the stream path becomes
	 * "/live.003".
	 */
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		strCamInstance = getCamInstance();
		if (strCamInstance.length() == 1) super.setCamInstance("0" + strCamInstance);
	}

	/**
	 * Reads one reply of the form "SV" plus a 16-bit little-endian total length at offsets 4–5,
	 * which includes the 8-byte header. For example, bytes 0x2c,0x00 give 44, so 36 more bytes are
	 * read into offset 8. Returns that length, or -1 on a short read or wrong magic.
	 */
	int internalReadResponse(InputStream is, final byte[] baReadBuf) throws IOException
	{
		int iRead, iBytesRead, iRespLen;

		iRespLen = -1;
		iBytesRead = 8;

		iRead = ResourceUtils.readIntoBuffer(is, baReadBuf, 0, iBytesRead);
		if (iRead < iBytesRead) return iRespLen;
		if (baReadBuf[0] != 'S' || baReadBuf[1] != 'V') return iRespLen;

		iRespLen = (baReadBuf[4]&0xFF) | ((baReadBuf[5]&0xFF)<<8);
		// Rejects lengths below the header size or larger than the buffer, so a bad length cannot
		// overrun baReadBuf.
		if (iRespLen < 8 || iRespLen > baReadBuf.length) return -1;
		iBytesRead = iRespLen - 8;

		iRead = ResourceUtils.readIntoBuffer(is, baReadBuf, 8, iBytesRead);
		if (iRead < iBytesRead) iRespLen = -1;
		
		return iRespLen;
	}

	/**
	 * Returns the length of the first reply whose command does not start with "HE" or "SY" when
	 * skipping is on, or -1 once a read fails.
	 */
	int readResponse(InputStream is, final byte[] baReadBuf, boolean bIgnoreHeartbeat) throws IOException
	{
		int iRespLen;
		
		for (;;)
		{
			iRespLen = internalReadResponse(is, baReadBuf);
			if (iRespLen < 0) break;
			
			// optionally skip "HE" and "SY" responses
			if (   (bIgnoreHeartbeat && baReadBuf[8] == 'H' && baReadBuf[9] == 'E')
				|| (bIgnoreHeartbeat && baReadBuf[8] == 'S' && baReadBuf[9] == 'Y')
			   ) continue;
			
			break;
		}
		
		return iRespLen;
	}

	int readResponse(InputStream is, final byte[] baReadBuf) throws IOException
	{
		return readResponse(is, baReadBuf, true);
	}

	/**
	 * Returns the next decoded frame or null. When option 32 is set, the view is treated as
	 * hidden, so the finally block closes all connections after every frame.
	 */
	public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;

		if (isOptionSet(32))
		{
			bIsVisible = false;
		}

		try
		{
			InputStream isAuth, isControl, isData;
			OutputStream osAuth, osControl, osData;
			
			int iRead, iRespLen;
			String strResponse;
			int iStart, iEnd;
			boolean bLoggedIn, bNewConn;
			int iDataPort;
			byte[] baReadBuf;
			StringBuilder strBuf;
			byte[] baResp;
			int iTries=0, iMaxTries=10;
			String strLogin;
			
			// Remembers whether this call performed the login, so a flagged first frame of payload
			// type 95 can be skipped below.
			if (_sAuth == null) bNewConn = true; else bNewConn = false;

			if (_sAuth == null)
			{
				if (_bufSrc==null)
				{
					_rtpHeader = new RtspUtils.RtpHeader();
					_bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(100*1024);
				}

				{
					URL url = new URL(m_strUrlRoot);
					_strIp = url.getHost();
					_iPort = url.getPort();
					// A URL without a port yields -1 here, giving control port 554 and login port
					// 555.
					if (_iPort < 0) _iPort = DEFAULT_PORT;

					_strRtspUrl = "rtsp://" + _strIp + "/live.0" + getCamInstance();
				}

				// The login connection is always one above the control port.
				_sAuth = WebCamUtils.createSocketAndConnect(_strIp, _iPort+1, false, WebCamUtils.CONN_TIMEOUT, 15000);

				isAuth = _sAuth.getInputStream();
				osAuth = _sAuth.getOutputStream();

				baReadBuf = ResourceUtils.getReadBuf();
				
				System.arraycopy(LOGIN_HEADER, 0, baReadBuf, 0, LOGIN_HEADER.length);
				
				if (_bCmdSeqCount)
				{
					baReadBuf[41] = 1;
				}
				
				bLoggedIn = false;
				if (_bTryObfuscatedLogin)
				{
					// encoded username and md5 password
					baReadBuf[33] = 1;
					
					String strUsername = getUsername();
			        if (_bUppercaseUsername && strUsername != null) strUsername = strUsername.toUpperCase();
					strUsername = PasswordUtils.encodeSamsungSrd(strUsername);
					String strPassword = EncodingUtils.md5EncodeHex(getPassword()).toLowerCase();

					strLogin =
							"ID:" + strUsername + "\r\n" +
							"PW:" + strPassword + "\r\n";

					// The credentials follow directly after the 44-byte header.
					System.arraycopy(strLogin.getBytes(), 0, baReadBuf, LOGIN_HEADER.length, strLogin.length());

					iRead = LOGIN_HEADER.length + strLogin.length();

					// Only the low byte of the total length is written; byte 5 stays zero from the
					// header. For example, 40 bytes of login text give 84.
					baReadBuf[4] = (byte) iRead;

					osAuth.write(baReadBuf, 0, iRead);

					iRespLen = readResponse(isAuth, baReadBuf);
					// A reply shorter than 53 bytes or lacking 'O' at offset 21 aborts the whole
					// attempt. An 'S' at offset 44 means accepted; anything else falls through to
					// the plain-text login on the same socket.
					if (iRespLen < 53 || baReadBuf[21] != 'O') return null;

					if (baReadBuf[44] == 'S')
					{
						bLoggedIn = true;
					}
				}
				if (!bLoggedIn)
				{
					// Byte 33 is cleared to mark a plain-text login.
					baReadBuf[33] = 0;
					
					String strUsername = getUsername();
			        if (_bUppercaseUsername && strUsername != null) strUsername = strUsername.toUpperCase();
					strLogin =
							"ID:" + strUsername + "\r\n" +
							"PW:" + getPassword() + "\r\n";

					System.arraycopy(strLogin.getBytes(), 0, baReadBuf, LOGIN_HEADER.length, strLogin.length());

					iRead = LOGIN_HEADER.length + strLogin.length();

					baReadBuf[4] = (byte) iRead;

					osAuth.write(baReadBuf, 0, iRead);

					iRespLen = readResponse(isAuth, baReadBuf);
					// The plain-text login must also return at least 53 bytes with 'S' at offset
					// 44, or the call gives up.
					if (iRespLen < 53) return null;

					if (baReadBuf[44] == 'S') { }
					else
					{
						return null;
					}
				}

				
				// The second command on the login connection; its reply text carries the
				// "authority:" line.
				System.arraycopy(AUTH_PACKET, 0, baReadBuf, 0, AUTH_PACKET.length);
				
				if (_bCmdSeqCount)
				{
					baReadBuf[41] = 2;
				}
				
				osAuth.write(baReadBuf, 0, AUTH_PACKET.length);

				iRespLen = readResponse(isAuth, baReadBuf);
				if (iRespLen < 0) return null;

				// The reply text starts after the 44-byte header.
				strResponse = new String(baReadBuf, 44, iRespLen-44);

				iStart = StringUtils.indexOf(strResponse, "authority:", 0, true);
				if (iStart < 0) return null;
				iEnd = strResponse.indexOf('\r', iStart);
				// Keeps everything from the match up to the next carriage return.
				_strAuthId = strResponse.substring(iStart, iEnd);
			}

			if (_sControl == null && _sAuth != null)
			{
				// Resetting to 0 makes the first visible frame send a keep-alive at once without
				// reading a reply first.
				_lastHeartBeat = 0;

				_sControl = WebCamUtils.createSocketAndConnect(_strIp, _iPort, false, WebCamUtils.CONN_TIMEOUT, 15000);

				isControl = _sControl.getInputStream();
				osControl = _sControl.getOutputStream();
				
				baReadBuf = ResourceUtils.getReadBuf();

				strBuf = new StringBuilder();
				strBuf.append("DESCRIBE " + _strRtspUrl + " RTSP/1.0\r\n");
				strBuf.append("CSeq: 1\r\n");
				strBuf.append("Accept: application/sdp, application/rtsl\r\n");
				strBuf.append("Authorization: " + _strAuthId + "\r\n\r\n");
				baResp = strBuf.toString().getBytes();
				
				System.arraycopy(baResp, 0, baReadBuf, 0, baResp.length);
				// Each RTSP request is sent with a trailing zero byte.
				baReadBuf[baResp.length] = 0;
				osControl.write(baReadBuf, 0, baResp.length+1);

				iRead = isControl.read(baReadBuf);
				// A single read must return at least 16 bytes, and index 9 (the first status digit
				// after "RTSP/1.0 ") must be '2'.
				if (iRead < 16 || baReadBuf[9] != '2') return null;

				strBuf = new StringBuilder();
				strBuf.append("SETUP " + _strRtspUrl + " RTSP/1.0\r\n");
				strBuf.append("CSeq: 2\r\n");
				strBuf.append("Transport: RTP/AVP/TCP;unicast\r\n");
				strBuf.append("Authorization: " + _strAuthId + "\r\n\r\n");
				baResp = strBuf.toString().getBytes();
				
				System.arraycopy(baResp, 0, baReadBuf, 0, baResp.length);
				baReadBuf[baResp.length] = 0;
				osControl.write(baReadBuf, 0, baResp.length+1);

				iRead = isControl.read(baReadBuf);
				if (iRead < 16 || baReadBuf[9] != '2') return null;

				{
					strResponse = new String(baReadBuf, 0, iRead);

					iStart = StringUtils.indexOf(strResponse, "Session: ", 0, true);
					if (iStart >= 0)
					{
						iEnd = strResponse.indexOf('\r', iStart);
						_strSessionId = strResponse.substring(iStart, iEnd);
					}
					else return null;

					// The search starts after the Session line. Port + 2 (556 by default) is
					// passed as toint's fallback value.
					iStart = StringUtils.indexOf(strResponse, "server_port=", iEnd, true);
					if (iStart >= 0)
					{
						iEnd = strResponse.indexOf('\r', iStart);
						iDataPort = StringUtils.toint(strResponse.substring(iStart, iEnd), _iPort+2);
					}
					else return null;

					_sData = WebCamUtils.createSocketAndConnect(_strIp, iDataPort, false, WebCamUtils.CONN_TIMEOUT, 15000);

					isData = _sData.getInputStream();
					osData = _sData.getOutputStream();

					// announce the session on the data connection
					strBuf = new StringBuilder();
					strBuf.append("Session: " + _strSessionId + "\r\n");
					baResp = strBuf.toString().getBytes();
					
					System.arraycopy(baResp, 0, baReadBuf, 0, baResp.length);
					baReadBuf[baResp.length] = 0;
					osData.write(baReadBuf, 0, baResp.length+1);

					// PLAY goes on the control connection only after the data connection has been
					// opened and announced.
					strBuf = new StringBuilder();
					strBuf.append("PLAY " + _strRtspUrl + " RTSP/1.0\r\n");
					strBuf.append("CSeq: 3\r\n");
					strBuf.append("Session: " + _strSessionId + "\r\n");
					strBuf.append("Range: clock=20110606T123956Z-\r\n");
					strBuf.append("Speed: +1.0\r\n");
					strBuf.append("Bandwidth: 2048\r\n");
					strBuf.append("Authorization: " + _strAuthId + "\r\n\r\n");
					baResp = strBuf.toString().getBytes();
					
					System.arraycopy(baResp, 0, baReadBuf, 0, baResp.length);
					baReadBuf[baResp.length] = 0;
					osControl.write(baReadBuf, 0, baResp.length+1);

					iRead = isControl.read(baReadBuf);
					if (iRead < 16 || baReadBuf[9] != '2') return null;
				}
			}

			// Each call reads up to 10 frames, counting skipped and undecodable ones, and stops
			// early if the thread is interrupted.
			if (_sData != null)
			{
				isData = _sData.getInputStream();

				while (iTries < iMaxTries && !Thread.currentThread().isInterrupted())
				{
					// Fills the buffer's backing array with payloads up to the RTP marker and
					// returns their length; a negative value ends the call.
					iRead = _rtpHeader.readPayloadsUntilMarker(isData, 0, _bufSrc.array(), 0);
					if (iRead < 0) return null;

					if (_rtpHeader._payloadType == 93)
					{
						// jpeg
						int iScaleDown = getScaleState().getScaleDown(bIsVisible);
						// JPEG data is decoded from offset 48 of the buffer.
						output = WebCamUtils.decodeBitmapFromBuf(_bufSrc.array(), 48, iScaleDown);
					}
					else if (_rtpHeader._payloadType == 95)
					{
						if (bNewConn)
						{
							byte[] baBuf = _bufSrc.array();
							
							// On a fresh connection, frames with 1 at offset 51 and 'A' at offset
							// 52 are dropped and counted as a try.
							if (baBuf[51] == 1 && baBuf[52] == 'A')
							{
								// skip this frame on a new connection
								iTries++;
								continue;
							}
						}
						
						// The decoder is created once, with its arguments chosen by the first
						// payload type seen; later frames of any type reuse it.
						if (_decoder == null) _decoder = new Mpeg4Utils.VideoDecoderWrapper(0, 0);
						output = _decoder.decodeVideoFrame(_bufSrc, iRead, iScreenWidth, iScreenHeight);
					}
					else if (_rtpHeader._payloadType == 96)
					{
						if (_decoder == null) _decoder = new Mpeg4Utils.VideoDecoderWrapper(1, 0);
						output = _decoder.decodeVideoFrame(_bufSrc, iRead, iScreenWidth, iScreenHeight);
					}
					else if (_rtpHeader._payloadType == 97)
					{
						// decode starting 32 bytes into the payload
						if (_decoder == null) _decoder = new Mpeg4Utils.VideoDecoderWrapper(1, 0);
						output = _decoder.decodeVideoFrame(_bufSrc, 32, iRead, iScreenWidth, iScreenHeight);
					}

					// An unknown payload type leaves output null and also counts as a try.
					if (output == null)
					{
						iTries++;
						continue;
					}

					break;
				}

				if (output != null && bIsVisible)
				{
					// Keep-alives are rate-limited to one per ten seconds. For example, last at
					// 1000 ms and now 9000 ms returns the frame without sending one.
					if (System.currentTimeMillis() - _lastHeartBeat <= 10*1000) return output;
					
					// After an earlier keep-alive, one reply is read from the login connection
					// without skipping heartbeats, using the payload array as scratch.
					if (_lastHeartBeat > 0)
					{
						isAuth = _sAuth.getInputStream();
						
						baReadBuf = _bufSrc.array();

						readResponse(isAuth, baReadBuf, false);
					}

					osAuth = _sAuth.getOutputStream();

					baReadBuf = ResourceUtils.getReadBuf();
					
					System.arraycopy(KEEP_ALIVE_PACKET, 0, baReadBuf, 0, KEEP_ALIVE_PACKET.length);
					
					if (_bCmdSeqCount)
					{
						baReadBuf[41] = 3;
					}
					
					osAuth.write(baReadBuf, 0, KEEP_ALIVE_PACKET.length);
					
					_lastHeartBeat = System.currentTimeMillis();
				}
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "get samsung srd", e);
		}
		finally
		{
			// Closes everything on a null frame or a hidden view, so the next call reconnects from
			// the login step.
			if (output == null || (output != null && !bIsVisible)) lostFocus();
		}

		return output;
	}

	/**
	 * Sends TEARDOWN when a session exists, ignoring any error, then always closes and nulls all
	 * three sockets and discards the decoder.
	 */
	public void lostFocus()
	{
		OutputStream osControl;
		byte[] baReadBuf;
		StringBuilder strBuf;
		byte[] baResp;

		if (_sControl != null && _strSessionId != null)
		{
			try
			{
				baReadBuf = ResourceUtils.getReadBuf();

				osControl = _sControl.getOutputStream();

				strBuf = new StringBuilder();
				strBuf.append("TEARDOWN " + _strRtspUrl + " RTSP/1.0\r\n");
				strBuf.append("CSeq: 4\r\n");
				strBuf.append("Session: " + _strSessionId + "\r\n");
				strBuf.append("Authorization: " + _strAuthId + "\r\n\r\n");
				baResp = strBuf.toString().getBytes();
				
				System.arraycopy(baResp, 0, baReadBuf, 0, baResp.length);
				baReadBuf[baResp.length] = 0;
				osControl.write(baReadBuf, 0, baResp.length+1);

				_strSessionId = null;
			}
			catch (Exception e) { }
		}
		CloseUtils.close(_sData); _sData = null;
		CloseUtils.close(_sControl); _sControl = null;
		CloseUtils.close(_sAuth); _sAuth = null;
		if (_decoder != null) _decoder.discard();
	}

	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		// Probes the default control port 554.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true); 
	}
}
