package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.h264.H264Utils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

/**
 * Driver that logs in over a TCP control socket, opens a second socket for video, grabs one H.264
 * keyframe and decodes it. Both sockets are opened and closed on every call.
 */
public class CameraHisung3016B extends CameraInterface.Stub {
	public static final String CAMERA_HISUNG_DVR = "HISUNG 3016B DVR";
	public static final String CAMERA_DVR9008HV = "DVR-9008HV";
	public static final String CAMERA_ZMODO_DVRH8008 = "Zmodo DVR-H8008";
	public static final String CAMERA_AVSISTEMI_61XX = "A.V. Sistemi 61xx DVR";

	static final int CAPABILITIES = 17;
	static final int DEFAULT_PORT = 34567;

	/**
	 * Each row pairs a password the user may enter with the string sent in its place. A match also
	 * switches the login body to EncryptType MD5.
	 */
	static final String[][] FIXED_PASSWORDS = { { "admin", "6QNMIQGe" }, { "111111", "9kwf1kHJ" }, { "L33ch", "B3XDHsgI" } };

	static final String LOGIN_DATA = "{ \"EncryptType\" : \"None\", \"LoginType\" : \"DVRIP-Web\", \"PassWord\" : \"%2$s\", \"UserName\" : \"%1$s\" }\n";
	static final String CMD_DATA = "{ \"Name\" : \"%1$s\", \"SessionID\" : \"%2$s\" }\n";
	static final String START_DATA = "{ \"Name\" : \"OPMonitor\", \"OPMonitor\" : { \"Action\" : \"%1$s\", \"Parameter\" : { \"Channel\" : %2$s, \"CombinMode\" : \"NONE\", \"StreamType\" : \"Main\", \"TransMode\" : \"TCP\" } }, \"SessionID\" : \"%3$s\" }\n";

	byte[] m_byteSessionId;
	String m_strSessionId;
	String m_strChannel0Based;
	String m_strLoginData;
	String m_hashPassword;
	// decoder objects cached for subsequent android camera invoker calls
	Mpeg4Utils.VideoDecoderWrapper _decoder;
	Socket _sControl;

	static final String TAG = CameraHisung3016B.class.getSimpleName();

	public CameraHisung3016B(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(camProvider, strUrlRoot, strUsername, strPassword);
		// Only an exact match on the whole password selects a fixed row. Any other password is
		// sent as entered, with EncryptType None.
		for (String[] aPass : FIXED_PASSWORDS) {
			if (aPass[0].equals(strPassword)) {
				m_hashPassword = aPass[1];
				m_strLoginData = LOGIN_DATA.replace("None", "MD5");
				break;
			}
		}
		if (m_hashPassword == null) {
			m_hashPassword = getPassword();
			m_strLoginData = LOGIN_DATA;
		}
		// The username fills %1$s and the chosen password fills %2$s, so the login body is built
		// once per instance.
		m_strLoginData = String.format(m_strLoginData, getUsername(), m_hashPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// The Channel field of the monitor requests is filled from this decremented value.
		m_strChannel0Based = CameraUtils.decrementInteger(strCamInstance);
	}

	/**
	 * The search pattern is 00 00 01. A match followed by 0xFA starts a header block that is cut
	 * out before decoding.
	 */
	static final byte[] INNER_PACKET_MARKER = new byte[3];
	static {
		INNER_PACKET_MARKER[2] = 1;
	}

	/**
	 * Reads a 20-byte header, then its payload into bufSrc. Returns -1 on a short header or a lead
	 * byte other than 0xFF, and -9 when the little-endian length at offset 16 exceeds bufSrc.
	 * Otherwise returns the payload bytes read.
	 */
	int getPacket(InputStream is, byte[] bufSrc, Ptr<Integer> ptType) throws IOException {
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 20);
		if (iRead < 20 || (buf[0] != -1)) {
			return -1;
		}
		if (ptType != null) {
			int iType = ByteUtils.convert4BytesBigEndianToInt(buf, 0);
			ptType.set(new Integer(iType));
		}
		int iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 16);
		if (iLength > bufSrc.length) {
			return -9;
		}
		iLength = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
		return iLength;

	}

	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmOutput = null;
		Socket sControl = null;
		Socket sData = null;
		try {
			ByteArrayOutputStream baos = ResourceUtils.getBaBuf();
			if (_decoder == null) {
				_decoder = new Mpeg4Utils.VideoDecoderWrapper(0, 0);
			}
			URL url = new URL(m_strUrlRoot);
			String strIp = url.getHost();
			int iPort = url.getPort();
			// A URL without an explicit port reports -1.
			if (iPort < 0) {
				iPort = DEFAULT_PORT;
			}

			sControl = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			InputStream is = sControl.getInputStream();
			OutputStream os = sControl.getOutputStream();

			byte byteBuf[] = m_strLoginData.getBytes();
			byte buf[] = ResourceUtils.getReadBuf();
			// Send login
			{
				// Header layout: lead byte 0xFF, command in bytes 14-15, and the body length in
				// the single byte 16. The body starts at offset 20.
				Arrays.fill(buf, 0, 20, (byte) 0);
				buf[0] = (byte) -1;
				buf[14] = (byte) -24;
				buf[15] = 3;
				buf[16] = (byte) byteBuf.length;
				System.arraycopy(byteBuf, 0, buf, 20, byteBuf.length);
				os.write(buf, 0, 20 + byteBuf.length);
			}
			{
				// Get session id
				int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 20);
				// The reply's body length is read from byte 16 alone. Below 0x70, it is treated as
				// a failed login before the body is read.
				if (iRead < 20 || (buf[16] & 0xFF) < 0x70) {
					return null;
				}
				// Bytes 4-7 of the login reply are copied into bytes 4-7 of every later request
				// header.
				m_byteSessionId = new byte[] { buf[4], buf[5], buf[6], buf[7] };
				iRead = ResourceUtils.readIntoBuffer(is, buf, 0, (buf[16] & 0xFF));
				String strBuf = new String(buf, 0, iRead);
				// A body without ": 100," is reported as HTTP 401 so the caller can show an
				// authentication error.
				if (!strBuf.contains(": 100,")) {
					WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
					// authentication failed.
					return null;
				}
				// After the 9-letter key come a quote, space, colon, space and opening quote, so
				// the value starts at offset 14. It is taken as exactly 10 characters.
				int iStart = strBuf.indexOf("SessionID") + 14;
				m_strSessionId = strBuf.substring(iStart, iStart + 10);
			}
			// connect data socket
			sData = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			InputStream isData = sData.getInputStream();
			OutputStream osData = sData.getOutputStream();
			{
				byte[] dataBytes = String.format(START_DATA, "Claim", m_strChannel0Based, m_strSessionId).getBytes();
				Arrays.fill(buf, 0, 20, (byte) 0);
				buf[0] = (byte) -1;
				// The Claim goes on the data socket, carrying the binary session id from the login
				// reply.
				System.arraycopy(m_byteSessionId, 0, buf, 4, m_byteSessionId.length);
				buf[14] = (byte) 0x85;
				buf[15] = 0x05;
				buf[16] = (byte) dataBytes.length;
				System.arraycopy(dataBytes, 0, buf, 20, dataBytes.length);
				osData.write(buf, 0, 20 + dataBytes.length);
			}
			{
				// This reuses the header still in buf and changes only byte 14. "Claim" and
				// "Start" are both five characters, so the length in byte 16 still holds. This
				// request goes on the control socket.
				byte[] dataBytes = String.format(START_DATA, "Start", m_strChannel0Based, m_strSessionId).getBytes();
				System.arraycopy(dataBytes, 0, buf, 20, dataBytes.length);
				buf[14] = (byte) 0x82;
				os.write(buf, 0, 20 + dataBytes.length);
			}
			{
				// Discards one reply from each socket before the stream is read; both results are
				// ignored.
				getPacket(isData, buf, null);
				getPacket(is, buf, null);
			}
			// Copies the data stream into baos until an H.264 still fragment is found. False means
			// none arrived within the given limits.
			if (!H264Utils.readAndWriteH264StillFragment(isData, baos, 70000, 0, (byte) 255, (byte) 01, (byte) 0,
					(byte) 255, 20)) {
				// no keyframe ready after a while
				return null;
			}
			// Both sockets close as soon as the frame bytes are in memory. Nulling them stops the
			// finally block from closing them again.
			CloseUtils.close(sData);
			sData = null;
			CloseUtils.close(sControl);
			sControl = null;

			byte[] bufSrc = baos.toByteArray();
			int bufSrcLength = bufSrc.length;
			// remove headers from stream
			if (!isOptionSet(32)) {
				for (int iStart = 0;;) {
					int iSkip = 0;
					iStart = ResourceUtils.findBytes(bufSrc, iStart, bufSrcLength, INNER_PACKET_MARKER);
					if (iStart < 0) {
						break;
					}
					// A block is 8 bytes plus the little-endian length at marker+6. For example,
					// length 16 removes 24 bytes. The loop stops if the length bytes or the block
					// run past the data.
					if (iStart + 3 < bufSrcLength && bufSrc[iStart + 3] == (byte) 0xFA) {
						if (iStart + 8 > bufSrcLength) {
							break;
						}
						iSkip = ByteUtils.convert2BytesLittleEndianToInt(bufSrc, iStart + 6) + (byte) 8;
						iSkip += iStart;
						if (iSkip > bufSrcLength) {
							break;
						}
						// The tail shifts down over the block. iStart is kept, so the bytes now at
						// iStart are searched again.
						System.arraycopy(bufSrc, iSkip, bufSrc, iStart, bufSrcLength - iSkip);
						// adjust buffer length downwards
						bufSrcLength -= (iSkip - iStart);
					} else {
						// Not a header block, so the search resumes just past the three marker
						// bytes.
						iSkip += INNER_PACKET_MARKER.length;
						iStart += iSkip;
					}
					if (iStart >= bufSrcLength) {
						break;
					}
				}
			}
			// Only the first bufSrcLength bytes are valid; bytes past that are left over from the
			// shifts.
			bmOutput = _decoder.decodeVideoFrame(bufSrc, bufSrcLength, iScreenWidth, iScreenHeight);
		}
		// out of memory
		catch (OutOfMemoryError e) {
			// Frees cached bitmaps and requests a collection so a later call can succeed. This
			// call returns null.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			Log.d(TAG, "failed to get hisung dvr image", e);
		} finally {
			CloseUtils.close(sData);
			CloseUtils.close(sControl);
		}
		return bmOutput;
	}

	@Override
	public void logout() {
		if (_decoder != null) {
			_decoder.discard();
		}
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategoryNamespace, String strModel) {
			super(strCategoryNamespace, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			// The listed passwords match the keys of FIXED_PASSWORDS.
			return "Default TCP Port is " + DEFAULT_PORT + ". Newer models *MUST* set DVR password to '111111' or 'admin' or 'L33ch'. Username can be anything.";
		}

		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "TCP Port";
		}

		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo env) {
		return canConnectPort(env, DEFAULT_PORT, false, false, true);

	}
}
