package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;

public class CameraDahuaIpTcp extends CameraDahuaDvr {

	final static String TAG = CameraDahuaIpTcp.class.getSimpleName();
	final static int CAPABILITIES=1;

	/**
	 * The CamInstance value is not active and does not need to be input. 
	 * For scaling, Set the Scale-down options for the TCP Port if desired.
	 * Each additional TCP Port selected will require additional bandwidth.  
	 */
	public final static String CAMERA_DAHUA_CAMERA_TCP = "Dahua Camera TCP";

	public CameraDahuaIpTcp(CameraProviderInterface rc, String strUrl, String strUsername, String strPassword) {
		super(rc, strUrl, strUsername, strPassword);
	}

	/**
	 * Always uses channel 1, whatever is passed in.
	 * @param strCamInstance
	 */
	@Override
	public void setCamInstance(String strCamInstance) {
		// The argument is ignored, so channel 1 is always used.
		super.setCamInstance("1");
	}

	/**
	 * Dahua Camera TCP can use two streams.  We will set one of its bitOptions to distinguish between them.
	 * @param bitOptions
	 */
	@Override
	public void setBitOptions(int bitOptions) {
		//Must do this before we call super()
		m_iStreamId = PerCameraBitOptions.isOptionSet(bitOptions, 32)?0:1;
		// Option bit 32 set means stream 0, with a source buffer of 320*240*2 = 153600 bytes.
		// Otherwise stream 1 is used and the buffer size is left unchanged.
		if (m_iStreamId == 0)
			m_iBufSrcSize = 320*240*2;

		// Bit 32 is cleared before being passed up, so the parent never sees this driver's stream
		// flag.
		super.setBitOptions(PerCameraBitOptions.setOption(bitOptions, 32, false));
	}

	@Override
	byte[] getControlKey() {
		// The key is fetched once and then reused. Any failure leaves it null, so the next call
		// repeats the handshake on a new socket.
		if (m_controlKey == null) {
			try {
				m_controlSocket = createSocket();
				InputStream is = m_controlSocket.getInputStream();
				OutputStream out = m_controlSocket.getOutputStream();
				byte[] buf = ResourceUtils.getReadBuf();
				// A 32-byte header is followed by "user&&password". Byte 4 holds the credential
				// length, truncated to one byte.
				Arrays.fill(buf, 0, 32, (byte) 0);
				String strAuth = getUsername() + "&&" + getPassword();
				byte[] field = strAuth.getBytes();
				System.arraycopy(field, 0, buf, 32, field.length);
				buf[4] = (byte) field.length;
				buf[0] = (byte) 0xA0;
				buf[24] = 4;
				buf[25] = (byte) 1;
				buf[3] = 0x60;
				buf[30] = (byte) 0xA1;
				buf[31] = (byte) 0xAA;
				out.write(buf, 0, 32 + field.length);

				int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 32);
				// The reply must be exactly 32 bytes and start with 0xB0. Early returns still pass
				// through finally, which closes the socket.
				if (iRead != 32 || (buf[0] != (byte) 0xB0)) return null;
				if (buf[8] != 0) {
					// 401 => invalid/no authentication
					WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
					return null;
				}
				m_controlKey = new byte[4];
				// The key is the 4 bytes at offset 16 of the reply.
				System.arraycopy(buf, 16, m_controlKey, 0, m_controlKey.length);
			} catch (Exception e) {
				m_controlKey = null;
			} finally {
				// On success the control socket stays open in m_controlSocket. It is closed only
				// when no key was obtained.
				if (m_controlKey == null) {
					CloseUtils.close(m_controlSocket);
					m_controlSocket = null;
				}
			}
		}
		return m_controlKey;
	}



	static public class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			// For example, "The default TCP Port is 37777."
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
			return 37777;
		}
	}

}
