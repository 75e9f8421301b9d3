/*
 * Reads JPEG frames from a multi-channel recorder that speaks a line-based text protocol over a
 * control socket and streams frames over a second data socket. Sockets, the data port and the last
 * selected channel are static, so every instance of this driver shares one login and one data
 * stream. getBitmap holds the class lock, calls setChannel, then opens the data socket if needed
 * and reads frames. setChannel logs in with PASSWD, learns the data port from START and selects a
 * channel with XSETCAM. Any failure calls closeConnections, which clears that shared state so the
 * next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class CameraEverfocusEdsrSeries extends CameraInterface.Stub {
	final static String TAG = CameraEverfocusEdsrSeries.class.getSimpleName();

	public static final String CAMERA_EDSR = "Everfocus EDSR Series";
	final static int CAPABILITIES = 17;
	final static int DEFAULT_PORT = 6666;

	/**
	 * These statics are read and replaced by getBitmap while it holds the class lock, so a
	 * reconnect made for one instance is seen by every other instance.
	 */
	static Socket _controlSocket;

	static int _dataPort;
	static Socket _dataSocket;
	static InputStream _isData;

	static String _lastCamInstance;

	/**
	 * Zero-based channel that XSETCAM selects and that incoming frame channel bytes are compared
	 * against.
	 */
	byte m_bChannel;

	public CameraEverfocusEdsrSeries(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername == null ? null : strUsername.toUpperCase(), strPassword == null ? null : strPassword.toUpperCase());
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);

		// channel index 0-15
		m_bChannel = (byte) ((StringUtils.toint(strCamInstance, 1) - 1) % 16);
	}

	@Override
	public void lostFocus() {
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp = null;

		int iScaleDown = getScaleState().getScaleDown(bIsVisible);

		synchronized (CameraEverfocusEdsrSeries.class) {
			// Recorded before setChannel runs, so it tells whether a failure happened on a link
			// that already existed.
			boolean bSameConnection = _controlSocket != null ? true : false;

			// get/set the channel
			boolean bSetChannel = setChannel();
			// When an existing link fails, setChannel has already closed the sockets on every
			// failure path. The recursive call therefore starts with bSameConnection false and
			// cannot recurse again.
			if (!bSetChannel && bSameConnection) {
				if (Thread.currentThread().isInterrupted()) {
					return null;
				}
				// if we were already connected before and it failed, try to connect again
				bmp = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			} else if (bSetChannel && !Thread.currentThread().isInterrupted()) {
				try {
					// set up data connection
					if (_dataSocket == null) {
						URL url = new URL(m_strUrlRoot);
						String strIp = url.getHost();
						_dataSocket = WebCamUtils.createSocketAndConnect(strIp, _dataPort, false, WebCamUtils.CONN_TIMEOUT, 15000);
						_isData = _dataSocket.getInputStream();
						if (!_isData.markSupported()) {
							_isData = new BufferedInputStream(_isData, ResourceUtils.READBUF_SIZE);
						}
					}

					// Up to four frames from other channels are accepted while waiting for this
					// channel's frame; each of them is still cached under its own channel.
					int iIntelliTries = 4;

					for (;;) {
						if (Thread.currentThread().isInterrupted() || _dataSocket == null) {
							break;
						}

						// do poll first
						if (!pollControl()) {
							closeConnections();
							return null;
						}

						int iSearchCount = 0;

						// scan the data stream for the 0x12 0x34 frame header
						int c;
						int iPrev = 0;
						// Looks for the two header bytes in a row. After 40000 bytes without a
						// match, the connection is dropped instead of scanning forever.
						for (;;) {
							c = _isData.read();
							if (Thread.currentThread().isInterrupted() || c < 0 || _dataSocket == null) {
								closeConnections();
								return null;
							}

							if (c == (byte) 0x34 && iPrev == (byte) 0x12) {
								break;
							}

							iPrev = c;

							iSearchCount++;
							if (iSearchCount > 40000) {
								// prevent endless loop
								closeConnections();
								return null;
							}
						}

						// got a matching header, next byte is the channel of the frame
						int receivedCamInstance = _isData.read();
						bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_isData, false, iScaleDown, END_MARKER_BINARY, null, 0);
						if (bmp != null) {
							// cache the frame for the channel it belongs to
							String strCamHash = m_strUrlRoot + "/" + (receivedCamInstance + 1);
							LastBitmapCache.setBitmap(strCamHash, bmp);

							if (receivedCamInstance != m_bChannel) {
								// didnt get expected frame, try to get again
								iIntelliTries--;
								if (iIntelliTries <= 0) {
									// After four mismatches the last cached bitmap is returned.
									// The loading and not-available placeholders become null, so
									// the loop ends and the connections close.
									bmp = LastBitmapCache.getLastBitmap(getUrlRoot());
									if (bmp == LastBitmapCache.getBitmapLoading(null) || bmp == LastBitmapCache.getBitmapNotAvailable(null)) {
										bmp = null;
									}
								} else {
									continue;
								}
							}
							break;
						}

						if (bmp == null) {
							closeConnections();
							return null;
						}
					}
				} catch (Exception e) {
					Log.d(TAG, "failed to get everfocus edsr image", e);
					closeConnections();
				}
			}
		}

		return bmp;
	}

	/**
	 * Opens and logs in the shared control socket when none exists, then sends XSETCAM only when
	 * the instance differs from the one last selected. Returns false after a failure, which in
	 * most cases closes all connections.
	 */
	boolean setChannel() {
		try {
			if (_controlSocket == null) {
				URL url = new URL(m_strUrlRoot);
				String strIp = url.getHost();
				int iPort = url.getPort();
				if (iPort < 0) {
					iPort = DEFAULT_PORT;
				}

				_controlSocket = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, 15000);
				InputStream is = _controlSocket.getInputStream();
				OutputStream out = _controlSocket.getOutputStream();
				// The username is copied at offset 7 and the password at offset 15, over the
				// padding spaces. Both were upper-cased in the constructor.
				String strValue = "PASSWD                 \n"; // prefilled capacity, unset values will be space
				byte[] buf = strValue.getBytes();
				byte[] fieldBytes = getUsername().getBytes();
				System.arraycopy(fieldBytes, 0, buf, 7, fieldBytes.length);
				fieldBytes = getPassword().getBytes();
				System.arraycopy(fieldBytes, 0, buf, 15, fieldBytes.length);

				out.write(buf);
				out.flush();

				buf = ResourceUtils.getReadBuf();
				int iRead = is.read(buf);
				if (iRead <= 0) {
					return false;
				}

				strValue = new String(buf, 0, iRead).trim();
				if (strValue != null && !strValue.startsWith("ACKPASSWD 1")) {
					// invalid response or bad password
					closeConnections();
					return false;
				}

				// send start to get data port
				out.write("START\n".getBytes());

				// ACKSTART <DATA_PORT>
				iRead = is.read(buf);
				strValue = new String(buf, 0, iRead).trim();
				if (strValue != null && !strValue.startsWith("ACKSTART")) {
					// invalid response
					closeConnections();
					return false;
				}

				// The port is the text after the last space, so "ACKSTART 6667" gives 6667.
				strValue = strValue.substring(strValue.lastIndexOf(' ') + 1);
				_dataPort = Integer.parseInt(strValue);
			}

			if (_controlSocket != null) {
				// set the camera instance
				String strInstance = getCamInstance();
				if (strInstance != null && strInstance.length() > 0) {
					// _lastCamInstance is shared, so another instance on the same channel also
					// skips the command.
					if (strInstance.equals(_lastCamInstance)) {
						return true;
					}

					InputStream is = _controlSocket.getInputStream();
					OutputStream out = _controlSocket.getOutputStream();

					byte[] buf = ResourceUtils.getReadBuf();
					// "XSETCAM 1 " is ten characters, so the 16-digit mask starts at index 10.
					// Channel 2 sets index 12, giving "0010000000000000".
					byte[] camBuf = "XSETCAM 1 0000000000000000\n".getBytes();
					camBuf[10 + m_bChannel] = '1';
					out.write(camBuf);

					int iRead = is.read(buf);
					if (iRead < 0) {
						closeConnections();
						return false;
					} else {
						String strValue = new String(buf, 0, iRead);
						if (!strValue.startsWith("ACKXSETCAM 1")) {
							closeConnections();
							return false;
						}
					}
					_lastCamInstance = strInstance;
				}
			}

			return true;
		} catch (Exception e) {
			Log.d(TAG, "set channel error", e);
			closeConnections();
		}

		return false;
	}

	/**
	 * Sends POLL and reads exactly nine reply bytes. It accepts the reply when its first byte is
	 * 'A' or its second byte is 'C'; read errors propagate as IOException.
	 */
	boolean pollControl() throws IOException {
		OutputStream os = _controlSocket.getOutputStream();
		os.write("POLL\n".getBytes());

		// read the 9 byte result
		byte[] buf = ResourceUtils.getReadBuf();
		ResourceUtils.readIntoBuffer(_controlSocket.getInputStream(), buf, 0, 9);

		return buf[0] == 'A' || buf[1] == 'C';
	}

	/**
	 * Clearing _lastCamInstance forces XSETCAM to be sent again after the next login. _dataPort is
	 * left as it is and is overwritten at that login.
	 */
	public void closeConnections() {
		CloseUtils.close(_dataSocket);
		CloseUtils.close(_isData);
		_dataSocket = null;

		CloseUtils.close(_controlSocket);
		_controlSocket = null;
		_lastCamInstance = null;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getComment() {
			return "Default port is " + DEFAULT_PORT + ". Use a non-admin user because only one admin user can be logged in.";
		}

		@Override
		public String getPortLabel() {
			return "Control Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}
}
