package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Driver that keeps one TCP connection across frames. Login and channel selection run only when no
 * socket is held, and later calls just read media packets.
 */
public class CameraHoneywellHdrpPerformanceSeries extends CameraInterface.Stub {
	public static final String CAMERA_HONEYWELL_HDRP_PERFORMANCE_SERIES = "Honeywell HDRP Performance Series";

	static final int CAPABILITIES = 17;

	static final int PACKET_SIZE = 1024 * 100;
	static final int DEFAULT_PORT = 4000;
	static final byte[] SET_CHANNEL;
	static final byte[] LOGIN;
	static {
		// Fixed request template; byte 24 is overwritten with the channel before each send.
		SET_CHANNEL = new byte[35];
		SET_CHANNEL[0] = 0x0A;
		SET_CHANNEL[3] = 0x02;
		SET_CHANNEL[7] = 0x01;
		SET_CHANNEL[11] = 0x17;
		SET_CHANNEL[13] = 0x09;
		SET_CHANNEL[14] = 'S';
		SET_CHANNEL[15] = 'D';
		SET_CHANNEL[16] = 'K';
		SET_CHANNEL[17] = ' ';
		SET_CHANNEL[18] = 'S';
		SET_CHANNEL[19] = 'i';
		SET_CHANNEL[20] = 't';
		SET_CHANNEL[21] = 'e';
	}
	static {
		// Fixed login header; byte 11 is overwritten with the body length.
		LOGIN = new byte[12];
		LOGIN[0] = 0x0A;
		LOGIN[3] = 0x01;
		LOGIN[11] = 0x10;
	}

	Socket s = null;

	ByteBuffer _bufSrc;
	int _iCamInstance;
	Mpeg4Utils.VideoDecoderWrapper _decoder;

	public CameraHoneywellHdrpPerformanceSeries(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(camProvider, strUrlRoot, strUsername, strPassword);
	}

	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Stores the instance minus one; for example, "3" gives 2, which goes into byte 24 of
		// SET_CHANNEL.
		this._iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}

	/**
	 * Leaves the 12-byte header in buf for the caller's type checks. Returns the big-endian length
	 * in bytes 8-11, or -2 if the stream ends first.
	 */
	int getPacketHeader(InputStream is, byte buf[]) throws IOException {
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 12);
		if (iRead < 12)
			return -2;
		// big-endian
		return (buf[11] & 0xFF) | ((buf[10] & 0xFF) << 8) | ((buf[9] & 0xFF) << 16) | ((buf[8] & 0xFF) << 24);
	}

	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmOutput = null;
		try {
			if (s == null) {
				// The decoder is created once, on the first connect, and reused across reconnects.
				if (_bufSrc == null) {
					_bufSrc = ByteBuffer.allocateDirect(PACKET_SIZE);
					_decoder = new Mpeg4Utils.VideoDecoderWrapper(0, 0);
				}
				s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream is = s.getInputStream();
				OutputStream os = s.getOutputStream();

				byte buf[] = ResourceUtils.getReadBuf();
				System.arraycopy(LOGIN, 0, buf, 0, LOGIN.length);
				int iPos = 12;
				// Username and password are each written as 0, length including terminator,
				// encoded bytes, then 0. For example, 5 encoded bytes take 8 bytes. A single 0x0b
				// ends the body.
				byte[] bytes = PasswordUtils.encodeHoneywellHdrp(getUsername());
				buf[iPos++] = (byte) 0;
				buf[iPos++] = (byte) (bytes.length + 1);
				System.arraycopy(bytes, 0, buf, iPos, bytes.length);
				iPos += bytes.length;
				buf[iPos++] = (byte) 0;
				bytes = PasswordUtils.encodeHoneywellHdrp(getPassword());
				buf[iPos++] = (byte) 0;
				buf[iPos++] = (byte) (bytes.length + 1);
				System.arraycopy(bytes, 0, buf, iPos, bytes.length);
				iPos += bytes.length;
				buf[iPos++] = (byte) 0;
				buf[iPos++] = (byte) (0x0b);
				// The body length fits in the single byte 11 of the header.
				buf[11] = (byte) (iPos - 12);
				os.write(buf, 0, iPos);

				int iDataLength = getPacketHeader(is, buf);
				// The reply must start AA 00 and carry 0x01 in byte 3, the same value as the login
				// request.
				if (iDataLength < 0 || buf[0] != (byte) 0xAA || buf[1] != 0 || buf[3] != 0x01) {
					return null;
				}
				// A reply whose length bytes 10-11 are both zero means the credentials were
				// rejected.
				if (buf[10] == 0 && buf[11] == 0) {
					// invalid user name/password
					WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
					return null;
				}
				ResourceUtils.skipBytes(is, iDataLength);

				iDataLength = getPacketHeader(is, buf);
				if (iDataLength < 0 || buf[0] != (byte) 0xAA) {
					return null;
				}
				ResourceUtils.skipBytes(is, iDataLength);

				System.arraycopy(SET_CHANNEL, 0, buf, 0, SET_CHANNEL.length);
				buf[24] = (byte) _iCamInstance;
				os.write(buf, 0, SET_CHANNEL.length);

				iDataLength = getPacketHeader(is, buf);
				// Byte 3 must be 0x02, echoing the channel request.
				if (iDataLength < 0 || buf[0] != (byte) 0xAA || buf[1] != 0 || buf[3] != 0x02) {
					return null;
				}
				ResourceUtils.skipBytes(is, iDataLength);
			}

			if (s != null) {
				InputStream is = s.getInputStream();
				byte buf[] = ResourceUtils.getReadBuf();
				// Examines at most 10 packets per call and stops early if the thread is
				// interrupted.
				for (int i = 0; i < 10 && !Thread.currentThread().isInterrupted(); i++) {
					int iDataLength = getPacketHeader(is, buf);
					if (iDataLength < 0) {
						break;
					}
					// Only AA 02 packets of at least 512 bytes are treated as media; smaller ones
					// are skipped.
					if (buf[0] == (byte) 0xAA && buf[1] == 0x02) {
						if (iDataLength < 512) {
							ResourceUtils.skipBytes(is, iDataLength);
							continue;
						}
						// extract media data
						ResourceUtils.skipBytes(is, 14);
						iDataLength -= 14;
						byte bufSrc[] = ResourceUtils.getArrayMinSize(PACKET_SIZE);
						// With an oversized frame, bmOutput stays null, so the finally block
						// closes the socket.
						if (iDataLength > bufSrc.length) {
							break;
						}
						int iRead = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iDataLength);
						// A frame is decoded only when its whole payload was read.
						if (iRead >= iDataLength) {
							bmOutput = _decoder.decodeVideoFrame(bufSrc, iDataLength, iScreenWidth, iScreenHeight);
						}
						break;
					}
					ResourceUtils.skipBytes(is, iDataLength);
				}
			}
		}
		// out of memory
		catch (OutOfMemoryError e) {
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		} finally {
			// release socket on any error. otherwise, retain for next frame
			if (bmOutput == null || !bIsVisible) {
				disconnect();
			}
		}
		return bmOutput;
	}

	void disconnect() {
		CloseUtils.close(s);
		s = null;
	}

	public void lostFocus() {
		disconnect();
	}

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
			return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
		}

		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Media Port";
		}

		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}

	static final String TAG = CameraHoneywellHdrpPerformanceSeries.class.getSimpleName();

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo env) {
		return canConnectPort(env, DEFAULT_PORT, false, false, true);
	}
}
