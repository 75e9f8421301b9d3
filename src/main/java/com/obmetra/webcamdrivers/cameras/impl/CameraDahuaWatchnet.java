/*
 * Logs in to a DVR over a raw TCP control socket and stores the 4-byte control key from the reply
 * in m_controlKey, next to the open m_controlSocket, both inherited from CameraDahuaDvr.
 * getControlKey caches the key, so the handshake runs only while m_controlKey is null. On success
 * the socket stays open; on any failure it is closed and cleared. The provider advertises a custom
 * TCP port that defaults to 4000, the same port canConnect probes.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;

public class CameraDahuaWatchnet extends CameraDahuaDvr {

	 final static int CAPABILITIES=17;
	 final static int DEFAULT_PORT = 4000;
	 public final static String CAMERA_WATCHNET_E96032RT ="WatchNET E-96032RT";
	 final static String TAG = CameraDahuaWatchnet.class.getSimpleName();

	 public CameraDahuaWatchnet(CameraProviderInterface rc, String strUrl, String strUsername, String strPassword) {
		 super(rc, strUrl, strUsername, strPassword);
	 }

	 @Override
	 byte[] getControlKey() {
		 if (m_controlKey == null) {
			 try {
				 m_controlSocket = createSocket();
				 InputStream is = m_controlSocket.getInputStream();
				 OutputStream out = m_controlSocket.getOutputStream();
				 byte[] buf = ResourceUtils.getReadBuf();
				 // Zeroing the 32-byte header makes every byte not set below zero, whatever the
				 // buffer held before.
				 Arrays.fill(buf, 0, 32, (byte) 0);
				 
				 // WatchNet username needs encoding
				 byte[] field = PasswordUtils.encodeDahuaWatchnet(getUsername());
				 // The encoded username goes at offset 8 and the raw password at offset 16, both
				 // inside the 32-byte header. That header is all that is sent.
				 System.arraycopy(field, 0, buf, 8, field.length);
				 
				 // WatchNet password doesn't need encoding
				 field = getPassword().getBytes();
				 System.arraycopy(field, 0, buf, 16, field.length);

				 buf[0] = (byte) 0xA0;
				 buf[24] = 4;
				 buf[25] = (byte) 1;
				 buf[3] = 0x60;
				 buf[30] = (byte) 0xA1;
				 buf[31] = (byte) 0xAA;
				 out.write(buf, 0, 32);

				 int iRead = is.read(buf);
				 // A reply counts only if this single read returned exactly 32 bytes and the first
				 // is 0xB0. Otherwise null is returned and the finally block closes the socket.
				 if (iRead != 32 || (buf[0] != (byte) 0xB0)) return null;
				 // A nonzero byte 8 means the login was refused. It is recorded as HTTP 401 in the
				 // last URL response before returning null.
				 if (buf[8] != 0) {
					 // 401 => invalid/no authentication
					 WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
					 return null;
				 }
				 m_controlKey = new byte[4];
				 // The key is reply bytes 16 to 19. Setting m_controlKey here also makes the
				 // finally block keep the socket open.
				 System.arraycopy(buf, 16, m_controlKey, 0, m_controlKey.length);
			 } catch (Exception e) {
				 m_controlKey = null;
			 } finally {
				 if (m_controlKey == null) {
					 CloseUtils.close(m_controlSocket);
					 m_controlSocket = null;
				 }
			 }
		 }
		 return m_controlKey;
	 }

	 @Override
	 public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		 // The probe is given DEFAULT_PORT (4000) as its port argument.
		 boolean bResult = canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
		 return bResult;
	 }

	 static public class CameraProvider extends CameraProviderInterface.ClassStub {
		 public CameraProvider(String strCategory, String strModel) {
			 super(strCategory, strModel, CAPABILITIES);
		 }

		 @Override
		 public String getComment() {
			 return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
		 }
		 
		 @Override
		 public CameraProviderInterface.PROTOCOL getProtocol() {
			 return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		 }
		 
		 @Override
		 public String getPortLabel() {
			 return "TCP Port";
		 }

		 @Override
		 public int getDefaultPort() {
			 return DEFAULT_PORT;
		 }
	 }
}
