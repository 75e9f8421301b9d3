/*
 * Fetches MPEG-4 frames from a 16-channel recorder over a binary control protocol. Every control
 * message is 1308 bytes: a 1280-byte field followed by a 28-byte postfix. Login sends the
 * username, the password and two more messages; the last reply names the data port, which is
 * opened and sent "1" before a final control message. Sockets and per-channel buffers live in the
 * HostInfo for this URL and class, and getBitmap locks on it, so instances on the same recorder
 * share one stream. Packets for other channels are kept in those buffers and decoded when their
 * own instance asks.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;

public class CameraEverfocusEdvr16D1 extends CameraEverfocusEdvr9di {
	public static final String CAMERA_EVERFOCUS_EDVR16D1 = "Everfocus EDVR16D1";
	final static int CAPABILITIES = 4113;

	final static int DEFAULT_PORT = 1600;
	final static int MAX_CHANNELS = 16; // the largest cam

	/**
	 * The 28-byte postfix is written at offset 1280, so 1280 + 28 = 1308, the size of every
	 * message on the control socket.
	 */
	final static byte[] LOGIN_USERNAME_POSTFIX = new byte[] { // <username>(1280bytes) + LOGIN_USERNAME_POSTFIX
			0x00, 0x00, 0x04, 0x02, (byte) 0xBC, (byte) 0xD0, (byte) 0x8E, (byte) 0xDC,
			(byte) 0x9B, 0x7A, 0x4E, (byte) 0xF8, (byte) 0xF0, 0x7C, (byte) 0xE3, 0x1F, (byte) 0xF2, 0x14, (byte) 0x8C, 0x65, 0x30, 0x37, 0x31, 0x36, 0x32, 0x31, 0x30, 0x34
	};

	static final byte[] LOGIN_PASSWORD_POSTFIX = new byte[] { // <password>(1280bytes) + LOGIN_PASSWORD_POSTFIX
			0x00, 0x00, 0x05, 0x02, (byte) 0x9C, (byte) 0xA3, 0x39, (byte) 0xFB, 0x60, (byte) 0xFA, 0x3A, 0x36, 0x69, (byte) 0xE3, 0x62, (byte) 0x92, (byte) 0x8C, (byte) 0xB9, (byte) 0xB1,
			0x0E, 0x30, 0x37, 0x31, 0x36, 0x32, 0x31, 0x30, 0x34
	};

	final static byte[] CONTROL_MISC_1_POSTFIX = new byte[] { // send to control right after the password exchange
			0x00, 0x00, 0x0D, 0x02, 0x4c, (byte) 0xeb, (byte) 0x88, 0x26, 0x7b, 0x32, 0x1e, (byte) 0x92, 0x10, 0x64, 0x7f, 0x22, (byte) 0x87, (byte) 0xd2, (byte) 0x9a, 0x31, 0x30, 0x30, 0x30, 0x30, 0x31,
			0x00, 0x00, 0x00
	};

	final static byte[] CONTROL_MISC_2_PREFIX = new byte[] { // start of the message that carries CONTROL_MISC_2_POSTFIX (4 leading 0xff bytes)
			(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff
	};
	final static byte[] CONTROL_MISC_2_POSTFIX = new byte[] { // send to control after CONTROL_MISC_1_POSTFIX, reply contains the data port
			0x00, 0x00, 0x01, 0x01, 0x3b, 0x66, (byte) 0x87, (byte) 0xbc, 0x40, 0x0b, (byte) 0xef, (byte) 0xf7, 0x70, (byte) 0xe9, (byte) 0xfb, 0x45, (byte) 0xe6, (byte) 0xbb, 0x74, 0x69, 0x30, 0x37,
			0x31, 0x36, 0x32, 0x31, 0x30, 0x34
	};

	final static byte[] CONTROL_MISC_3_POSTFIX = new byte[] { // send to control right after writing "1" to the data connection
			0x00, 0x00, 0x03, 0x02, 0x1c, (byte) 0xc3, 0x5f, 0x08, (byte) 0xa7, 0x27, (byte) 0x98, 0x52, (byte) 0xc8, 0x4d, 0x66, 0x01, (byte) 0x8c, 0x54, (byte) 0xb6, (byte) 0x80, 0x30, 0x30, 0x30,
			0x30, 0x31, 0x00, 0x00, 0x00
	};

	/**
	 * The decoder is created per instance on first use, while the sockets it decodes from are
	 * shared through HostInfo.
	 */
	Mpeg4Utils.VideoDecoderWrapper _decoder;

	public CameraEverfocusEdvr16D1(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmp = null;

		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hi) {
			try {
				if (_decoder == null) {
					_decoder = new Mpeg4Utils.VideoDecoderWrapper();
				}

				// use a frame already buffered for this channel if there is one
				HostInfo.PerChannel pc = hi.getPerChannel(MAX_CHANNELS, _iCamInstance);
				// Another instance may have left a frame for this channel. Its length is reset
				// whether or not decoding works, so each buffered frame is decoded at most once.
				if (pc._data != null && pc._dataLength > 0) {
					bmp = _decoder.decodeVideoFrame(pc._dataDirect, pc._dataLength, iScreenWidth, iScreenHeight);
					pc._dataLength = 0;
					if (bmp != null) {
						return bmp;
					}
				}
				// Taken before login. While it is true, or when the view is hidden, video packets
				// whose fourth data byte is non-zero are skipped below.
				boolean bNewConn = hi._sControl == null ? true : false;
				if (hi._sControl == null) {
					URL url = new URL(m_strUrlRoot);
					String strIp = url.getHost();
					int iPort = url.getPort();
					if (iPort < 0) {
						iPort = DEFAULT_PORT;
					}

					hi._sControl = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream isControl = hi._sControl.getInputStream();
					OutputStream osControl = hi._sControl.getOutputStream();

					// read the first byte, 0xff means the connection was refused
					int iRead = isControl.read();
					if (iRead < 0) {
						return null;
					} else if ((byte) iRead == (byte) 0xff) {
						// Records an error response before giving up. The finally block then
						// disconnects because bmp is null.
						WebCamUtils.getLastUrlResponse().set(null, -9301, -1, null);
						return null;
					}

					byte[] buf = ResourceUtils.getReadBuf();
					// buf is the shared read buffer, so it is zeroed before each message.
					// Otherwise bytes from the previous reply would be sent in the unused part of
					// the 1280-byte field.
					Arrays.fill(buf, 0, 1308, (byte) 0);
					byte[] field = getUsername().getBytes();
					System.arraycopy(field, 0, buf, 0, field.length);
					System.arraycopy(LOGIN_USERNAME_POSTFIX, 0, buf, 1280, LOGIN_USERNAME_POSTFIX.length);
					osControl.write(buf, 0, 1308);
					iRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, 1308);
					// expect a reply starting with "He"
					if (iRead < 1308 || buf[0] != (byte) 0x48 || buf[1] != (byte) 0x65) {
						// bad user/pass etc,
						return null;
					}

					Arrays.fill(buf, 0, 1308, (byte) 0);
					field = getPassword().getBytes();
					System.arraycopy(field, 0, buf, 0, field.length);
					System.arraycopy(LOGIN_PASSWORD_POSTFIX, 0, buf, 1280, LOGIN_PASSWORD_POSTFIX.length);
					osControl.write(buf, 0, 1308);
					iRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, 1308);
					if (iRead < 1308 || (buf[0] == 'W' && buf[1] == 'r')) { // 'Wro' means wrong password
						return null;
					}

					Arrays.fill(buf, 0, 1308, (byte) 0);
					// This message carries only the postfix; its 1280-byte field stays all zeros.
					System.arraycopy(CONTROL_MISC_1_POSTFIX, 0, buf, 1280, CONTROL_MISC_1_POSTFIX.length);
					osControl.write(buf, 0, 1308);
					iRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, 1308);
					if (iRead < 1308) {
						return null;
					}

					Arrays.fill(buf, 0, 1308, (byte) 0);
					System.arraycopy(CONTROL_MISC_2_PREFIX, 0, buf, 0, CONTROL_MISC_2_PREFIX.length);
					System.arraycopy(CONTROL_MISC_2_POSTFIX, 0, buf, 1280, CONTROL_MISC_2_POSTFIX.length);
					osControl.write(buf, 0, 1308);
					iRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, 1308);
					if (iRead < 1308) {
						return null;
					}

					// extract the port value following "data port "
					String strValue = new String(buf, 0, 15);
					strValue = StringUtils.getValueBetween(strValue, "data port ", null);
					int iDataPort = StringUtils.toint(strValue, -1);
					if (iDataPort < 0) {
						return null;
					}

					hi._sData = WebCamUtils.createSocketAndConnect(strIp, iDataPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					OutputStream os = hi._sData.getOutputStream();
					// The "1" goes to the data socket before CONTROL_MISC_3_POSTFIX goes to the
					// control socket, the order the constants' comments describe.
					os.write("1".getBytes());

					Arrays.fill(buf, 0, 1308, (byte) 0);
					System.arraycopy(CONTROL_MISC_3_POSTFIX, 0, buf, 1280, CONTROL_MISC_3_POSTFIX.length);
					osControl.write(buf, 0, 1308);
					iRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, 1308);
					if (iRead < 1308) {
						return null;
					}
				}

				if (hi._sData != null) {
					InputStream is = hi._sData.getInputStream();

					Ptr<Integer> pChannel = new Ptr<>();
					Ptr<Integer> pType = new Ptr<>();
					// Only packets kept for other channels count toward the 48. Skipped packets,
					// audio packets and failed decodes on this channel do not count, so the loop
					// otherwise ends only on a frame, an interrupt or a read failure.
					int iWrongChannel = 0;
					int iMaxTries = 48;
					while (iWrongChannel < iMaxTries && !Thread.currentThread().isInterrupted()) {
						int iLength = getDataPacket(is, hi, 0, pChannel, pType);
						if (iLength < 0) {
							// lost connection
							return null;
						}

						int iGotChannel = pChannel.get();

						HostInfo.PerChannel pcGot = hi.getPerChannel(MAX_CHANNELS, iGotChannel);
						// this packet was read into the channel's buffer, so any frame saved there is gone
						pcGot._dataLength = 0;

						if (pType.get() == -1) {
							if (bNewConn || !bIsVisible) {
								// we havent gotten a full frame, so just keep getting them
								if (pcGot._data[3] != 0) {
									continue;
								}
							}

							if (iGotChannel != _iCamInstance) {
								// frame for another channel, keep it buffered for later
								pcGot._dataLength = iLength;
								bmp = null;
								iWrongChannel++;
							} else {
								bmp = _decoder.decodeVideoFrame(pcGot._dataDirect, iLength, iScreenWidth, iScreenHeight);
								if (bmp != null) {
									break;
								}
								// A packet on this channel that fails to decode is dropped, and
								// reading continues with the next packet.
								pcGot._dataLength = 0;
							}
						} else {
							// try playing audio
							if (pType.get() == 1 && iGotChannel == _iCamInstance && bIsVisible && _audio != null) {
								synchronized (_audioLock) {
									if (_audio != null) {
										((AudioPushBlocks) _audio).addPlaybackBlock(pcGot._data, 0, iLength - 28);
									}
								}
							}
						}
					}

					// Once 48 packets for other channels have arrived without a frame for this
					// one, the last cached bitmap for this URL is returned instead.
					if (iWrongChannel >= iMaxTries && bmp == null) {
						bmp = LastBitmapCache.getLastBitmap(getUrlRoot());
					}
				}
			} catch (OutOfMemoryError e) {
				// Frees cached bitmaps after running out of memory; bmp stays null, so the finally
				// block disconnects.
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e);
			} catch (Exception e) {
				Log.d(TAG, "failed to get frame", e);
			} finally {
				// This also runs for every early return during login, so a partly finished
				// handshake is torn down and the next call starts over. An interrupted thread
				// keeps its connection.
				if (bmp == null && !Thread.currentThread().isInterrupted()) {
					disconnect();
				}
			}
		}
		return bmp;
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
			return "Username/password must be admin/11111111. The default " + getPortLabel() + " is " + getDefaultPort();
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
