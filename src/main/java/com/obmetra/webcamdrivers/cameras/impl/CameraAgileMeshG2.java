/*
 * Streams frames from an AgileMesh G2 camera over a raw TCP port and turns each into a bitmap.
 * getBitmap connects to the host and port of the root URL, or the provider's default port, sends a
 * fixed 21-byte login record and reads a one-byte status. Each later call reads exactly one
 * "FRME"-framed packet through getDataPacket and sends it either to the bitmap decoder or to the
 * shared video decoder depending on its first bytes. The socket, buffer and decoder persist across
 * calls until disconnect runs after a failed or hidden frame.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.CloseUtils;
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
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraAgileMeshG2 extends CameraInterface.Stub {
	public static final String CAMERA_AGILEMESH_G2 = "AgileMesh G2";
	static final int DEFAULT_PORT = 7000;
	/**
	 * Largest payload getDataPacket accepts; longer frames are refused with -9.
	 */
	static final int PACKET_SIZE = 100*1024;
	static final int CAPABILITIES = 1;
	
	Socket _sData = null;
	ByteBuffer _bufSrc;        
	Mpeg4Utils.VideoDecoderWrapper _decoder;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public PROTOCOL getProtocol() {
			return PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public String getPortLabel() {
			return "Video Port";
		}
		
		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		
		@Override
		public String getComment() {
			return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
		}
	}

	public CameraAgileMeshG2(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Requires the magic "FRME" in bytes 0 to 3, then a big-endian length in bytes 4 to 7; it
	 * returns -2 on a short or wrong header, -9 if the frame would overflow bufSrc, and otherwise
	 * the count read into bufSrc from index 0.
	 */
	int getDataPacket(InputStream is, byte[] bufSrc, int iOffset) throws IOException {
		int iLength;

		byte[] buf = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
		if (iRead < 8 || buf[0] != 'F' || buf[1] != 'R' || buf[2] != 'M' || buf[3] != 'E') {
			iLength = -2;
		} else {
			// Bytes 00 00 01 00 decode to 256, with byte 4 as the most significant.
			iLength = buf[7] & 0xff;
			int iTemp = buf[6] & 0xff; iLength |= iTemp << 8;
			iTemp = buf[5] & 0xff; iLength |= iTemp << 16;
			iTemp = buf[4] & 0xff; iLength |= iTemp << 24;

			// The bound includes iOffset although the read always starts at index 0; callers pass
			// 0.
			if (iOffset + iLength > bufSrc.length) {
				iLength = -9;
			} else {
				iLength = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
			}
		}
		
		return iLength;
	}
	
	@Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		try {
			if (_sData == null) {
				if (_bufSrc == null) {
					_bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(PACKET_SIZE);
					_decoder = new Mpeg4Utils.VideoDecoderWrapper(0,0);
				}

				URL url = new URL(m_strUrlRoot);
				String strIP = url.getHost();
				int iPort = url.getPort();

				// URL.getPort gives -1 when the URL has no explicit port, so the default applies.
				if (iPort < 0) {
					iPort = DEFAULT_PORT;
				}
				
				_sData = WebCamUtils.createSocketAndConnect(strIP, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream is = _sData.getInputStream();
				OutputStream out = _sData.getOutputStream();

				byte[] buf = ResourceUtils.getReadBuf();
				// Username and password each sit in a zero-padded 10-byte slot, followed by a
				// single 0x01 byte.
				Arrays.fill(buf, 0, 0+10+10, (byte) 0);
				byte[] field;
				
				field = getUsername().getBytes();
				System.arraycopy(field, 0, buf, 0, field.length);
				field = getPassword().getBytes();				
				System.arraycopy(field, 0, buf, 10, field.length);
				buf[0+10+10] = 0x01;
				out.write(buf, 0, 0+10+10+1);
				
				// Reads one status byte; end of stream, an unknown user reported as 401, a wrong
				// password reported as -9301, or any other non-zero value all end the call without
				// a frame.
				int iRead = is.read();
				if (iRead < 0) {
					return null;
				}
				else if (iRead == 0x01) {
					WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					return null;
				}
				else if (iRead == 0x02) {
					WebCamUtils.getLastUrlResponse().set(null, -9301, -1, null);
					return null;
				}
				else if (iRead != 0x00) {
					return null;
				}
				
				// 0 - auth okay
				// 1 - unknown user
				// 2 - password incorrect
			}
			
			if (_sData == null) 
				return null;
			
			InputStream isData = _sData.getInputStream();

			byte[] buf = _bufSrc.array();
			// Exactly one packet is read per call, so one bad packet yields null and forces a
			// reconnect.
			int iLength = getDataPacket(isData, buf, 0);
			if (iLength >= 0) {
				// A first byte of 0xFF is decoded as a still image, scaled down according to
				// visibility; a payload starting 00 ?? ?? 01 goes to the video decoder, and
				// anything else yields null.
				if (buf[0] == -1) {
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					output = WebCamUtils.decodeBitmapFromBuf(buf, iScaleDown);
				} else if (buf[0] == 0 && buf[3] == 1) {
					output = _decoder.decodeVideoFrame(_bufSrc, iLength, iScreenWidth, iScreenHeight);
				}
			}
		} catch(OutOfMemoryError e) {
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		} finally {
			// Either case closes the socket so the next call logs in again.
			if (output == null || !bIsVisible) {
				disconnect();
			}
		}

		return output;
    }
    
	void disconnect() {
		CloseUtils.close(_sData); _sData = null;
		
		if (_decoder != null)
			_decoder.discard();
	}

	@Override
	public void lostFocus() {
		disconnect();
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Probes the fixed default port, ignoring any port set in the camera URL.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}
}
