/*
 * Controls a network camera: snapshots come over HTTP from a URL that carries the credentials,
 * while pan, preset and relay commands go over one persistent TCP socket. Each control method maps
 * its input to a one-byte command and hands it to sendBinary. sendBinary builds the login packet
 * once, opens the socket and runs the handshake on first use, then writes a fixed-size packet
 * carrying the command. The socket and its streams are shared state, and lostFocus clears them so
 * the next command reconnects and repeats the handshake.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class CameraHungtek extends CameraInterface.Stub {
	public static final String CAMERA_WIFI_CAM = "Hungtek WiFi Cam";
	final static int CAPABILITIES = 523;
	final static byte CMD_UP          = 0;
	final static byte CMD_STOP        = 1;
	final static byte CMD_DOWN        = 2;
	final static byte CMD_LEFT        = 4;
	final static byte CMD_RIGHT       = 6;
	final static byte CMD_CENTER      = 25;
	final static byte CMD_PAN_VERT    = 26;
	final static byte CMD_PAN_HORZ    = 28;
	final static byte CMD_RELAY_ON    = 94;
	final static byte CMD_RELAY_OFF   = 95;
	final static String URL_PATH_IMAGE = "/snapshot.jpg?user=%1$s&pwd=%2$s";
	final static byte[] SZ_START = new byte[] {0x4D, 0x4F, 0x5F, 0x4F, 00, 00, 00, 00, 00, 00, 00, 00,
		00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00};
	final static byte[] SZ_LOGIN = new byte[] {0x4D, 0x4F, 0x5F, 0x4F, 0x02, 00, 00, 00, 00, 00, 00, 00,
		00, 00, 00, 0x1A, 00, 00, 00, 0x1A, 00, 00, 00, 00,
		00, 00, 00, 00, 00, 00, 00, 0x03, 00, 00, 00, 00,
		00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00};
	/**
	 * Built from SZ_LOGIN on the first sendBinary call and reused afterwards, so the credentials
	 * passed to later calls are not applied.
	 */
	byte[] m_szLogin;
	Socket m_socket;
	/**
	 * Streams of m_socket, usable only while m_socket is non-null.
	 */
	InputStream  m_in;
	OutputStream m_out;
	final static byte[] SZ_SET = new byte[] {0x4D, 0x4F, 0x5F, 0x4F, 0x10, 00, 00, 00, 00, 00, 00, 00,
		00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00};
	final static byte[] SZ_PTZ = new byte[] {0x4D, 0x4F, 0x5F, 0x4F, 0x0E, 00, 00, 00, 00, 00, 00, 00,
		00, 00, 00, 0x01, 00, 00, 00, 0x01, 00, 00, 00, 00};
	/**
	 * The array order is the index order passed to ExtraButtons.getExtraButtonLabel.
	 */
	final static ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{ExtraButtons.EXTRA_LABEL.PAN_HORZ, ExtraButtons.EXTRA_LABEL.PAN_VERT, ExtraButtons.EXTRA_LABEL.STOP};

	public CameraHungtek(CameraProviderInterface provider, String urlRoot, String username, String password) {
		super(provider, urlRoot, username, password);
	}

	@Override
	public Bitmap getBitmap(int screenWidth, int screenHeight, boolean isVisible) {
		// The root is followed by the path with the username and password filled in by position
		// (%1$s, %2$s).
		String strSmallImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsername(), getPassword());
		Bitmap bmpLarge = WebCamUtils.loadWebCamBitmapManual(strSmallImage, getUsername(), getPassword(), getScaleState().getScaleDown(isVisible));
		return bmpLarge;
	}

	@Override
	public boolean gotoHomePosition() {
		boolean isSuccess = sendBinary(m_strUrlRoot, getUsername(), getPassword(), CMD_CENTER);
		return isSuccess;
	}

	@Override
	public boolean panKeyDown(PanDirection direction) {
		boolean isSuccess = false;
		String urlRoot = m_strUrlRoot;

		// -1 means no command, since no CMD_ constant equals it. Any other direction returns false
		// without touching the network.
		byte binCmd = -1;
		switch (direction) {
		case Left:
			binCmd = CMD_LEFT;
			break;
		case Right:
			binCmd = CMD_RIGHT;
			break;
		case Up:
			binCmd = CMD_UP;
			break;
		case Down:
			binCmd = CMD_DOWN;
			break;
		}
		if (binCmd != -1) {
			downCmdStart();
			isSuccess = sendBinary(urlRoot, getUsername(), getPassword(), binCmd);
			downCmdEnd(isSuccess);
		}
		return isSuccess;
	}

	@Override
	public boolean panKeyUp(PanDirection direction) {
		upCmdStart(500);
		// Sends STOP whatever the direction, so any key release halts movement.
		boolean isSuccess = sendBinary(m_strUrlRoot, getUsername(), getPassword(), CMD_STOP);
		return isSuccess;
	}

	@Override
	public boolean setRelay(int index, boolean isOn) {
		String urlRoot = m_strUrlRoot;
		boolean isSuccess = sendBinary(urlRoot, getUsername(), getPassword(),
				isOn ? CMD_RELAY_ON : CMD_RELAY_OFF);
		return isSuccess;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(m_socket);
		m_socket = null;
	}

	public boolean sendBinary(String urlRoot, String username, String password, byte binCommand) {
		boolean isSuccess = false;
		if (m_szLogin == null) {
			// login packet: username at offset 23, password at offset 36, each zero-terminated
			m_szLogin = new byte[SZ_LOGIN.length];
			System.arraycopy(SZ_LOGIN, 0, m_szLogin, 0, SZ_LOGIN.length);
			byte[] bUsername = username.getBytes();
			// Copies up to 7 username bytes from offset 23 and zeroes the byte after each one, so
			// the string stays terminated. For example, "admin" fills 23..27 and byte 28 stays
			// zero.
			for (int i=0; bUsername != null && i<bUsername.length && i<7; i++) {
				m_szLogin[i+23] = bUsername[i]; 
				m_szLogin[i+24] = 0;
			}
			byte[] bPassword = password.getBytes();
			// Copies up to 11 password bytes from offset 36 the same way. For example, "1234"
			// fills 36..39 and sets 40 to zero.
			for (int i=0; bPassword != null && i<bPassword.length && i<11; i++) {
				m_szLogin[i+36] = bPassword[i]; 
				m_szLogin[i+37] = 0; 
			}
		}

		byte[] buffer = new byte[1024];
		if (m_socket == null) {
			try {
				URL url = new URL(urlRoot);
				String host = url.getHost();
				int urlPort = url.getPort();
				// URL.getPort returns -1 when the URL names no port, so the default is 80.
				if (urlPort < 0)
					urlPort = 80;
				m_socket = WebCamUtils.createSocketAndConnect(host, urlPort, false, WebCamUtils.CONN_TIMEOUT, 15000);
				m_in  = m_socket.getInputStream();
				m_out = m_socket.getOutputStream();

				// The handshake order is start, login, then set. Each write waits for a reply read
				// into buffer, whose contents are not checked.
				m_out.write(SZ_START);
				m_in.read(buffer);

				m_out.write(m_szLogin);
				m_in.read(buffer);

				m_out.write(SZ_SET);
				m_in.read(buffer);
			} catch (Exception e) {
				// Closes and nulls the socket, so the block below is skipped and the call returns
				// false.
				lostFocus();
			}
		}
		if (m_socket != null) {
			try {
				// Reuses the 1024-byte buffer: the 24-byte PTZ template is copied in, its last
				// byte (index 23) is replaced by the command, and only those 24 bytes are written.
				System.arraycopy(SZ_PTZ, 0, buffer, 0, SZ_PTZ.length);
				buffer[23] = binCommand;
				m_out.write(buffer, 0, SZ_PTZ.length);
				m_out.flush();
				isSuccess = true;
			} catch (Exception e) {
				// On a write failure the socket is dropped, so the next call reconnects.
				lostFocus();
			}
		}
		return isSuccess;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		boolean isSuccess = false;
		String urlRoot = m_strUrlRoot;

		byte binCmd = -1;
		switch (extraLabel) {
		case PAN_HORZ:
			binCmd = CMD_PAN_HORZ;
			break;
		case PAN_VERT:
			binCmd = CMD_PAN_VERT;
			break;
		case STOP:
			binCmd = CMD_STOP;
			break;
		}
		// Labels other than the three listed return false without sending anything.
		if (binCmd != -1)
			isSuccess = sendBinary(urlRoot, getUsername(), getPassword(), binCmd);
		return isSuccess;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String category, String modelName) {
			super(category, modelName, CAPABILITIES);
		}
	}
}
