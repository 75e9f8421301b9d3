/*
 * Fetches MPEG-4 frames from a DVR over a raw TCP socket and decodes them to bitmaps. On the first
 * call, getBitmap finds the data port from a web page, sends a fixed 42-byte login and checks the
 * reply. It then requests a frame for the selected channel and creates the buffer and decoder.
 * Each call reads one packet through getVideoPacket, decodes it and sends the frame request again
 * on the same socket. The socket, buffer, decoder and command strings persist across calls, and
 * disconnect clears the socket so that the next call repeats the whole setup.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.http.HttpStatus;

public class CameraTecVozMpeg4Dvr extends CameraInterface.Stub {

	public static final String CAMERA_TECVOZ_MPEG4_DVR = "TECVOZ MPEG4 DVR";
	public static final String CAMERA_TALON_MPEG4_NVR = "Talon MPEG4 NVR";

	public static class CameraProvider extends
			com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	static final int CAPABILITIES = 17;

	Socket _sData;
	Mpeg4Utils.VideoDecoderWrapper _decoder;
	ByteBuffer _bufSrc;
	String _strGetIFrame;
	String _strGetPFrame;

	public CameraTecVozMpeg4Dvr(CameraProviderInterface camProvider,
			String urlRoot, String username, String password) {
		super(camProvider, urlRoot, username, password);
	}

	/**
	 * Reads a 40-byte header that must start with "DG", then a 10-byte header that must start with
	 * "M4" and whose bytes 4 to 7 hold the big-endian payload length. The payload is read into
	 * bufVideo from offset 0, and 3 trailing bytes are skipped. It returns the readIntoBuffer
	 * count, -9 if the payload is larger than bufVideo, or -1 on a short header read or a wrong
	 * marker.
	 */
	int getVideoPacket(InputStream is, byte[] bufVideo) throws IOException {
		byte[] buf = ResourceUtils.getReadBuf();

		int len = 40;
		int r = ResourceUtils.readIntoBuffer(is, buf, 0, len);
		if (r >= len) {
			if (buf[0] == 'D' && buf[1] == 'G') {
				len = 10;
				r = ResourceUtils.readIntoBuffer(is, buf, 0, len);
				if (r >= len && buf[0] == 'M' && buf[1] == '4') {
					len = ByteUtils.convert4BytesBigEndianToInt(buf, 4);

					// The length comes straight from the stream, so it is checked against the 100
					// KiB backing array of _bufSrc before it is used as a read size.
					if (len > bufVideo.length) {
						return -9;
					}

					r = ResourceUtils.readIntoBuffer(is, bufVideo, 0, len);
					
					ResourceUtils.skipBytes(is, 3);
					return r;
				}
			}
		}
		return -1;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bm = null;
		int iFailures = 0;
		try {
			// Setup runs only while no socket is open, and disconnect nulls _sData to force it
			// again.
			if (_sData == null) {
				String url = m_strUrlRoot + "/void.html";
				String s = WebCamUtils.loadWebCamTextManual(
						url, null, null, 15000);
				int len = 0;
				// The port is the text between "g_nImage = " and ";" on /void.html, or -1 if it
				// cannot be parsed. On -1 the code falls back to the GeneralPort VALUE attribute
				// on the root page.
				int port = StringUtils.toint(StringUtils.getValueBetween(s,
						"g_nImage = ", ";"), -1);
				if (port < 0) {
					url = m_strUrlRoot + "/";
					s = WebCamUtils.loadWebCamTextManual(url,
							null, null, 15000);
					port = StringUtils.toint(StringUtils.getValueBetween(s,
							"GeneralPort\" VALUE=\"", "\""), -1);
					if (port < 0) {
						iFailures++;
						return null;
					}
				}

				url = WebCamUtils.changePort(m_strUrlRoot, port);

				_sData = WebCamUtils.createSocketAndConnect(
						url, port, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream isData = _sData.getInputStream();
				OutputStream osData = _sData.getOutputStream();

				byte[] buf = ResourceUtils.getReadBuf();
				// 42 byte login: "FA", user at offset 2, password at offset 22
				Arrays.fill(buf, 0, 42, (byte) 0);
				buf[0] = 'F';
				buf[1] = 'A';
				byte[] tmp = getUsername().getBytes();
				System.arraycopy(tmp, 0, buf, 2, tmp.length);
				tmp = getPassword().getBytes();
				System.arraycopy(tmp, 0, buf, 22, tmp.length);

				osData.write(buf, 0, 42);
				len = 64;
				int r = ResourceUtils.readIntoBuffer(isData, buf, 0, len);
				// The reply is 64 bytes and starts with "FA" or "FZ". With "FZ", two extra bytes
				// follow and are skipped so that the next packet read starts at a header.
				if (r >= len && buf[0] == 'F' && (buf[1] == 'A' || buf[1] == 'Z')) {
					if (buf[1] == 'Z') {
						ResourceUtils.skipBytes(isData, 2);
					}
				} else {
					iFailures++;
					return null;
				}

				// Any byte 2 other than 'O' counts as a rejected login and is recorded as HTTP 401
				// in the last URL response.
				if (buf[2] != 'O') {
					WebCamUtils.getLastUrlResponse().set(null, HttpStatus.SC_UNAUTHORIZED, -1, null);
					iFailures++;
					return null;
				}
				
				// The command strings are built once per instance and reused across reconnects.
				if (_strGetIFrame == null) {
					// channels are zero based
					int i = StringUtils.toint(m_strCamInstance, 1) - 1;
					String ch = Integer.toString(i);
					if (ch.length() < 2) {
						ch = "0" + ch;
					}

					_strGetIFrame = "DG" + ch + "SS";
					_strGetPFrame = "DG" + ch + "11";
				}

				osData.write(_strGetIFrame.getBytes());

				// The direct buffer and decoder are created only on the first connect.
				if (_bufSrc == null) {
					_bufSrc = ByteBufferUtils
							.allocateDirectWithArrayAccessIfPossible(100 * 1024);

					_decoder = new Mpeg4Utils.VideoDecoderWrapper(1, 0);
				}
			}

			if (_sData != null) {
				InputStream isData = _sData.getInputStream();
				OutputStream osData = _sData.getOutputStream();
				// Payload bytes written into this backing array are what the decoder reads through
				// _bufSrc.
				byte[] bufVideo = _bufSrc.array();
				int len = getVideoPacket(isData, bufVideo);
				if (len >= 0) {
					bm = _decoder.decodeVideoFrame(_bufSrc, len, iScreenWidth,
							iScreenHeight);
					
					if (bm != null) {
						// After a good frame, the request is sent again so that the next call
						// finds a packet waiting.
						osData.write(_strGetIFrame.getBytes());
					} else {
						iFailures++;
					}
					
					return bm;
				} else {
					iFailures++;
				}
			}
		} catch (OutOfMemoryError e) {
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		}
		finally {
			// The connection is dropped after any failure, a null frame, or when not visible.
			if (iFailures != 0 || bm == null || !bIsVisible) {
				disconnect();
			}
		}

		return bm;
	}

	/**
	 * Closes the socket and nulls it so that getBitmap reconnects, and discards decoder state if a
	 * decoder exists.
	 */
	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;

		if (_decoder != null) {
			_decoder.discard();
		}
	}

	@Override
	public void lostFocus() {
		disconnect();
	}

}
