/*
 * Fetches camera images from a DVR over its client port in one of two ways, and getBitmap picks
 * the way on each call. The older path keeps one logged-in control socket per URL root in a static
 * map that all instances share. It opens a fresh data socket for each image, saves the returned
 * still fragment to a temporary file and converts it natively to a bitmap. The newer path keeps
 * its own control and data sockets in instance fields, reassembles streamed packets into frames
 * and decodes them with an MPEG-4 decoder wrapper. Both paths log in with the same 96-byte packet
 * and request video with the same 28-byte packet that carries the session id.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

public class CameraZmodoH9106UV extends CameraInterface.Stub {
	static final String TAG = CameraZmodoH9106UV.class.getSimpleName();

	public static final String CAMERA_ZMODO_H9106UV = "Zmodo H9106UV w/ Client Port";
	public static final String CAMERA_LOREX_ECO_2 = "Lorex ECO 2 w/ Client Port";

	static final int CAPABILITIES = 17;

	/**
	 * Used when the URL root has no explicit port, and the only port canConnect probes.
	 */
	static final int DEFAULT_PORT = 9000;

	/**
	 * Shared control sockets of the older path, keyed by normalised URL root; its instance is also
	 * the lock for both static maps.
	 */
	static HashMap<String, Socket> g_mapControlSockets;

	/**
	 * Session ids of the shared control logins, keyed by URL root. Guarded by synchronizing on
	 * g_mapControlSockets.
	 */
	static final HashMap<String, byte[]> g_mapSessionIds = new HashMap<String, byte[]>();

	static final byte[] DATA_HEADER = new byte[] { 0x1e, 0x00, 0x02, 0x00,
			0x01, 0x00, 0x00, 0x00, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02, 0x00 };

	/**
	 * Four-byte session id taken from bytes 176 to 179 of the login reply and sent back at offset
	 * 0x18 of every video request.
	 */
	byte[] _arrSessionId = new byte[4];
	/**
	 * Three bytes read right after the 16-byte data reply header and handed on to the
	 * still-fragment reader.
	 */
	byte[] _arrHeaderMarker = new byte[3];
	/**
	 * Zero-based channel index, written into byte 0x10 of the video request.
	 */
	int m_iCamInstance;

	/**
	 * Connections of the newer path; login sets both and disconnect clears both together.
	 */
	Socket _sControl;
	Socket _sData;
	Mpeg4Utils.VideoDecoderWrapper _decoder;
	/**
	 * Reassembly buffer for one frame, created once and kept across reconnects; getBitmapNew reads
	 * its backing array directly.
	 */
	ByteBuffer _bufSrc;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "The default Client Port is "
					+ CameraZmodoH9106UV.DEFAULT_PORT + ".";

		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Client Port";
		}

		@Override
		public int getDefaultPort() {
			return CameraZmodoH9106UV.DEFAULT_PORT;
		}
	}

	public CameraZmodoH9106UV(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		// The normalised root is the key into both static maps, so every instance aimed at the
		// same root shares one control login on the older path.
		m_strUrlRoot = CameraUtils.fixUrlRoot(strUrlRoot);

		getScaleState().setInitialScaleDown(1, 1);

		if (g_mapControlSockets == null) {
			g_mapControlSockets = new HashMap<String, Socket>();
		}

	}

	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Channel strings are one-based and an unparsable value counts as 1, so "1" or garbage
		// gives index 0 and "3" gives 2.
		m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}

	public Bitmap getBitmapOld(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap ret = null;

		// The lock is held for the whole exchange, so older-path fetches from all instances run
		// one at a time on the shared socket.
		synchronized (g_mapControlSockets) {
			Socket sControl = g_mapControlSockets.get(m_strUrlRoot);
			byte[] arrSharedId = g_mapSessionIds.get(m_strUrlRoot);
			// A stored id is reused only while its socket is still in the map; once logout removes
			// the socket, the next call logs in again and stores a new id.
			if (sControl != null && arrSharedId != null) {
				System.arraycopy(arrSharedId, 0, _arrSessionId, 0,
						_arrSessionId.length);
			}

			if (sControl == null) {
				boolean bConnectOk = false;
				try {
					URL url = new URL(m_strUrlRoot);
					String strIp = url.getHost();
					// URL.getPort returns -1 when the root has no port, so such a root falls back
					// to 9000.
					int iPort = url.getPort();
					if (iPort < 0)
						iPort = DEFAULT_PORT;

					sControl = WebCamUtils.createSocketAndConnect(strIp, iPort,
							false, WebCamUtils.CONN_TIMEOUT,
							WebCamUtils.READ_TIMEOUT);
					InputStream is = sControl.getInputStream();
					OutputStream out = sControl.getOutputStream();

					byte[] buf = ResourceUtils.getReadBuf();
					// Login packet: 96 zeroed bytes with three header fields, the username from
					// offset 0x10 and at most six password bytes from offset 0x34.
					Arrays.fill(buf, 0, 96, (byte) 0);

					buf[4] = 0x1f;
					buf[8] = 0x50;
					buf[0xc] = 0x30;

					byte[] u = getUsername().getBytes();

					System.arraycopy(u, 0, buf, 0x10, u.length);

					byte[] p = getPassword().getBytes();
					System.arraycopy(p, 0, buf, 0x34, (p.length > 0x6) ? 6
							: p.length);

					out.write(buf, 0, 96);

					int iRead = is.read(buf);

					// Replies under 200 bytes count as a failed login; returning here still runs
					// the finally block, which closes the socket because bConnectOk is false.
					if (iRead < 200) {
						return null;
					}

					System.arraycopy(buf, 176, _arrSessionId, 0,
							_arrSessionId.length);

					g_mapControlSockets.put(m_strUrlRoot, sControl);
					// A copy is stored so the map never shares this instance's array.
					g_mapSessionIds.put(m_strUrlRoot, _arrSessionId.clone());

					bConnectOk = true;

				} catch (Exception x) {

				} finally {
					// Any failure, including the exceptions ignored above, leaves sControl null,
					// so the data step is skipped and ret stays null.
					if (!bConnectOk) {
						CloseUtils.close(sControl);
						sControl = null;
					}
				}

			}

			Socket sData = null;

			String strTempBmpFilename = null;
			OutputStream os = null;

			try {
				if (sControl != null) {
					URL url = new URL(m_strUrlRoot);
					String strIp = url.getHost();
					int iPort = url.getPort();
					if (iPort < 0)
						iPort = DEFAULT_PORT;

					sData = WebCamUtils.createSocketAndConnect(strIp, iPort,
							false, WebCamUtils.CONN_TIMEOUT,
							WebCamUtils.READ_TIMEOUT);
					InputStream is = sData.getInputStream();
					OutputStream out = sData.getOutputStream();

					byte[] buf = ResourceUtils.getReadBuf();
					// Video request: 28 bytes with the channel at 0x10, 1 at 0x14 when the view is
					// hidden, and the session id at 0x18.
					Arrays.fill(buf, 0, 0x1c, (byte) 0);

					buf[4] = 0x47;
					buf[8] = 0x0c;
					buf[0xc] = 0x34;

					buf[0x10] = (byte) m_iCamInstance;
					buf[0x14] = (byte) ((!bIsVisible) ? 1 : 0);

					System.arraycopy(_arrSessionId, 0, buf, 0x18,
							_arrSessionId.length);

					out.write(buf, 0, 0x1c);

					// A full 16-byte reply header is needed; a short read leaves ret null, which
					// logs out in the finally block.
					int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 16);

					if (iRead >= 16) {
						ResourceUtils.readIntoBuffer(is, _arrHeaderMarker, 0, 3);

						strTempBmpFilename = H264Utils
								.borrowTempCacheBitmapFilename();

						// The raw fragment goes to the borrowed temp name plus .raw, and the
						// bitmap is written beside it as .bmp.
						String strRawFilepath = strTempBmpFilename + ".raw";

						os = new FileOutputStream(strRawFilepath);

						if (H264Utils.readAndWriteH264StillFragment(is, os,
								40000, 0, _arrHeaderMarker[0],
								_arrHeaderMarker[1], _arrHeaderMarker[2],
								(byte) 0x00, (byte) 0x0c)) {
							// On success the file and data socket are closed at once, so the
							// native converter reads a finished file.
							CloseUtils.close(os);
							os = null;

							CloseUtils.close(sData);
							sData = null;

							String strBitmapFilepath = strTempBmpFilename
									+ ".bmp";

							File fBitmap = new File(strBitmapFilepath);

							// Removes any .bmp left from an earlier use of the same temp name, so
							// fBitmap.exists() reflects only this extraction.
							fBitmap.delete();

							BitmapFactory.Options opts = WebCamUtils
									.getScaleDownOptions(getScaleState()
											.getScaleDown(bIsVisible));

							// only one native extraction runs at a time
							synchronized (WebCamUtils.class) {
								NativeLib lib = NativeLib.getNativeLib();
								if (lib.extractRawH264StillToBmp(strRawFilepath,
										strBitmapFilepath, 0) == 0) {
									if (fBitmap.exists()) {
										ret = BitmapFactory.decodeFile(
												strBitmapFilepath, opts);
									}
								}
							}

							// After a decoded image, a 16-byte packet goes out on the shared
							// control socket and its reply is read into buf; an exception here is
							// logged but ret stays set.
							if (ret != null) {
								Arrays.fill(buf, 0, 16, (byte) 0);
								buf[4] = 0x20;
								buf[0xc] = 0x35;

								sControl.getOutputStream().write(buf, 0, 16);
								sControl.getInputStream().read(buf);
							}
						}

					}
				}
			} catch (OutOfMemoryError e) {
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e);
			} catch (Exception x) {
				Log.d(TAG, "failed to get zmodo image", x);
			} finally {
				CloseUtils.close(os);
				CloseUtils.close(sData);
				if (null != strTempBmpFilename)
					H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);

				// Any failed fetch drops the shared control socket, so the next call from any
				// instance logs in afresh.
				if (ret == null) {
					logout();
				}

			}
		}

		return ret;
	}

	@Override
	public void logout() {
		// Only the socket is removed; the stored session id stays in g_mapSessionIds but is
		// ignored until a new socket and id replace it.
		synchronized (g_mapControlSockets) {
			Socket sControl = g_mapControlSockets.get(m_strUrlRoot);
			if (sControl != null) {
				g_mapControlSockets.remove(m_strUrlRoot);
				CloseUtils.close(sControl);
			}
		}
	}

	/**
	 * Reads one control packet into buf: a 16-byte header whose first two bytes are zero, a
	 * little-endian type at 4 that must equal iExpectedType, and a little-endian body length at 8,
	 * then the body from offset 16. Returns 16 plus the length (192 for a length of 176), or -1
	 * for a bad header, -2 for a wrong type, -9 if it would overrun buf, -10 for a short body.
	 */
	int getControlPacket(InputStream is, byte[] buf, int iExpectedType)
			throws IOException {
		int iRet = 0;
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 0x10);

		out_of_code: {

			if (iRead < 0x10 || buf[0] != 0 || buf[1] != 0) {
				iRet = -1;
				break out_of_code;
			}

			int iType = ByteUtils.convert4BytesLittleEndianToInt(buf, 0x4);

			if (iType != iExpectedType) {
				iRet = -2;
				break out_of_code;
			}

			int iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 0x8);

			int iSrcExpected = 0x10 + iLength;
			
			if(iSrcExpected > buf.length) {
			    iRet = -9;
				break out_of_code; 
			}
			
			iRead = ResourceUtils.readIntoBuffer(is, buf, 0x10, iLength);

			if (iRead < iLength) {
				iRet = -10;
				break out_of_code;
			}

			iRet = iSrcExpected;
		}

		return iRet;
	}

	/**
	 * Reads a 12-byte header into the shared read buffer, then the payload into bufSrc at iOffset.
	 * The size is the little-endian short at 10, and a size under 1400 marks a frame's last
	 * packet. When header bytes 8 and 9 are both zero, 0x28 extra bytes are skipped and
	 * subtracted, so a size of 1000 gives 960 payload bytes. Returns the payload size or a
	 * negative code.
	 */
	int getVideoPacket(InputStream is, byte[] bufSrc, int iOffset,
			Ptr<Boolean> pEndFrame) throws IOException {
		byte[] buf = ResourceUtils.getReadBuf();

		int iRet = 0;

		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 0xc);

		out_of_code: {

			if (iRead < 0xc || buf[0] != 0 || buf[1] != 0) {
				iRet = -1;
				break out_of_code;
			}

			int iSrcSize = ByteUtils.convert2BytesLittleEndianToInt(buf, 0xa);

			boolean bEndFrame = iSrcSize < 1400;
			if (pEndFrame != null) {
				pEndFrame.set(bEndFrame);
			}

			int iSkip = 0;

			if (buf[8] == 0 && buf[9] == 0) {
				iSkip = 0x28;
			}

			if (iSkip > 0) {
				iRead = ResourceUtils.skipBytes(is, iSkip);

				if (iRead < iSkip) {
					iRet = -8;
					break out_of_code;
				}
				iSrcSize -= iRead;
			}

			int iSrcOffset = iOffset;
			int iSrcExpected = iSrcOffset + iSrcSize;

			if (iSrcExpected > bufSrc.length) {
				iRet = -9;
				break out_of_code;
			}

			iRead = ResourceUtils
					.readIntoBuffer(is, bufSrc, iOffset, iSrcSize);

			if (iRead < iSrcSize) {
				iRet = -10;
				break out_of_code;
			}

			iRet = iSrcSize;
		}

		return iRet;
	}

	public Bitmap getBitmapNew(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap ret = null;

		try {
			// Recorded before connecting so the frame loop knows this call started a fresh stream.
			boolean bNewConn = (_sControl == null);

			if (_sControl == null) {
				_sControl = WebCamUtils
						.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT,
								WebCamUtils.CONN_TIMEOUT,
								WebCamUtils.READ_TIMEOUT);
				InputStream isControl = _sControl.getInputStream();
				OutputStream osControl = _sControl.getOutputStream();

				byte[] buf = ResourceUtils.getReadBuf();
				Arrays.fill(buf, 0, 96, (byte) 0);

				buf[4] = 0x1f;
				buf[8] = 0x50;
				buf[0xc] = 0x30;

				byte[] u = getUsername().getBytes();

				System.arraycopy(u, 0, buf, 0x10, u.length);

				byte[] p = getPassword().getBytes();
				System.arraycopy(p, 0, buf, 0x34, (p.length > 0x6) ? 6
						: p.length);

				osControl.write(buf, 0, 96);

				int iRead = getControlPacket(isControl, buf, 0x1f);

				// A 16-byte reply has no body, so it is recorded as a 401 response.
				if (iRead == 0x10) {
					WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);

					return null;
				} else if (iRead < 0) {
					return null;
				}

				System.arraycopy(buf, 176, _arrSessionId, 0,
						_arrSessionId.length);

				_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot,
						DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT,
						WebCamUtils.READ_TIMEOUT);

				InputStream isData = _sData.getInputStream();
				OutputStream osData = _sData.getOutputStream();

				Arrays.fill(buf, 0, 0x1c, (byte) 0);

				buf[4] = 0x47;
				buf[8] = 0xc;
				buf[0xc] = 0x34;

				buf[0x10] = (byte) m_iCamInstance;
				buf[0x14] = (byte) ((!bIsVisible) ? 1 : 0);

				System.arraycopy(_arrSessionId, 0, buf, 0x18,
						_arrSessionId.length);

				osData.write(buf, 0, 0x1c);

				// The data socket must answer with a type 71 (0x47) packet that is at least a full
				// header long.
				iRead = getControlPacket(isData, buf, 71);

				if (iRead < 16) {
					return null;
				}

				// 160*120*4*2 = 153600 bytes; a frame that does not fit makes getVideoPacket
				// return -9 and ends the call.
				if (_bufSrc == null) {
					_bufSrc = ByteBufferUtils
							.allocateDirectWithArrayAccessIfPossible(160 * 120 * 4 * 2);

					_decoder = new Mpeg4Utils.VideoDecoderWrapper(0, 0);
				}
			}

			if (_sData != null) {
				InputStream isData = _sData.getInputStream();

				byte[] buf = _bufSrc.array();
				int iOffset = 0;

				int iMaxTries = 10;// maximum packets read per call
				int iTry = 0;
				int iRead;

				Ptr<Boolean> pEndFrame = new Ptr<Boolean>();

				// Packets accumulate from iOffset; if ten packets pass without a decoded frame,
				// ret stays null and the finally block disconnects.
				while (iTry < iMaxTries) {
					if (Thread.currentThread().isInterrupted())
						break;

					iRead = getVideoPacket(isData, buf, iOffset, pEndFrame);
					if (iRead < 0)
						break;

					iOffset += iRead;
					iTry++;

					if (pEndFrame.get()) {
						// Each finished frame resets iOffset, so a skipped or undecodable frame
						// does not spill into the next one.
						int iSrcSize = iOffset;
						iOffset = 0;

						// on a new connection, wait for a frame whose byte 4 is 0x67
						if (bNewConn && buf[4] != 0x67)
							continue;

						ret = _decoder.decodeVideoFrame(_bufSrc, iSrcSize,
								iScreenWidth, iScreenHeight);

						if (ret != null)
							break;
					}
				}
			}
		} catch (OutOfMemoryError e) {
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception x) {
			Log.d(TAG, "failed to get frame", x);
		} finally {
			// Hidden views are disconnected even after success, so their next call reconnects and
			// again waits for the start frame.
			if (ret == null || !bIsVisible) {
				disconnect();
			}
		}

		return ret;
	}

	/**
	 * The decoder is discarded but its reference and _bufSrc are kept; getBitmapNew reuses both
	 * after reconnecting.
	 */
	void disconnect() {
		CloseUtils.close(_sControl);
		_sControl = null;

		CloseUtils.close(_sData);
		_sData = null;

		if (_decoder != null)
			_decoder.discard();
	}

	public void lostFocus() {
		disconnect();
	}

	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		// option 32 forces the older still-image code
		if (H264Utils.g_bUseNewerQseeCode && !isOptionSet(32)) {
			return getBitmapNew(iScreenWidth, iScreenHeight, bIsVisible);
		} else {
			return getBitmapOld(iScreenWidth, iScreenHeight, bIsVisible);
		}
	}

	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Probes only the default port 9000, not a port given in the URL root.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}

	public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() {
		return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST;
	}
}
