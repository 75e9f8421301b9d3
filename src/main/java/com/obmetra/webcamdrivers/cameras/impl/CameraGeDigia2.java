package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;

public class CameraGeDigia2 extends CameraInterface.Stub {
	public static final String CAMERA_GE_DIGIA_2 = "GE Digia 2";
	
	static final int CAPABILITIES = 4113;
	
	Mpeg4Utils.VideoDecoderWrapper _decoder;
	
	int _iCamInstance;
	
	public CameraGeDigia2(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	// Control packets: byte 0 holds the length of the payload that follows, bytes 20-23 are "0001"
	// login user
	static final byte[] LOGIN_USER_PACKET = new byte[] {
		0x04,0x00,0x04,0x02,(byte)0xEA,(byte)0xC0,0x29,(byte)0xE2,(byte)0xF3,(byte)0x82,0x37,(byte)0x85,(byte)0xD6,0x0f,0x7c,(byte)0xb2,
		(byte)0xd3,(byte)0x8b,0x63,0x5c,'0','0','0','1',0x00,0x00,0x00,0x00
	};
	// login password
	static final byte[] LOGIN_PASSWORD_PACKET = new byte[] {
		0x0E,0x00,0x05,0x02,(byte)0xE2,(byte)0xEE,(byte)0xCA,0x0A,0x76,0x19,(byte)0xA5,(byte)0xA4,(byte)0x82,0x25,0x2A,0x0A,
		(byte)0x92,0x67,(byte)0x8C,(byte)0xF0,'0','0','0','1',0x00,0x00,0x00,0x00
	};
	static final byte[] SET_SOCKET_MODE = new byte[] {
		0x01,0x00,0x0d,0x02,'C',(byte)0xB4,0x75,0x41,'6',0x02,0x7E,0x00,(byte)0xBC,(byte)0xBD,(byte)0x93,'+',
		'x',(byte)0x8C,(byte)0xC4,(byte)0xCE,'0','0','0','1',0x00,0x00,0x00,0x00,0x00
	};
	static final byte[] GET_DATA_PORT = new byte[] {
		0x04,0x00,0x01,0x01,(byte)0xfb,(byte)0xe1,0x72,(byte)0xf0,0x7b,(byte)0xce,0x39,(byte)0xd2,(byte)0xf5,(byte)0x89,(byte)0xc1,(byte)0x94,
		0x33,0x61,0x04,(byte)0xe2,'0','0','0','1',0x00,0x00,0x00,0x00,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF
	};
	static final byte[] START_VIDEO = new byte[] {
		0x00,0x00,0x0b,0x02,0x09,(byte)0xd0,(byte)0xc6,0x13,0x15,0x13,0x10,'$','A',(byte)0xd1,'!','J',
		(byte)0xd5,0x18,0x33,'-','0','0','0','1',0x00,0x00,0x00,0x00
	};
	static final byte[] LOGOUT = new byte[] {
		0x00,0x00,0x06,0x02,0x0f,(byte)0xf5,'N',(byte)0xe1,(byte)0xdc,(byte)0xdb,(byte)0xaf,'J',(byte)0xb1,(byte)0xc9,'h',(byte)0xf3,
		(byte)0xb8,(byte)0x97,',',(byte)0xb6,'0','0','0','1',0x00,0x00,0x00,0x00
	};
	
	static final int MAX_CHANNELS = 16;
	static final int DEFAULT_PORT = 1600;
	
	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// The instance string is 1-based and is stored 0-based, so "3" becomes channel 2. An
		// unparseable value falls back to 1 and becomes channel 0.
		_iCamInstance = StringUtils.toint(strCamInstance, 1 /* default */ ) - 1;
	}

	/**
	 * Returns the payload length read into bufSrc at iOffset. Returns -2 when the 28 byte header
	 * is cut short, and -3 when header bytes 20-22 are not "000".
	 */
	int getControlPacket(InputStream is, byte[] bufSrc, int iOffset) throws IOException {
		// Reads a 28 byte header, then the payload whose length is in byte 0
		int iLength;
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 28);
		
		if(iRead < 28) {
			iLength = -2;
		}
		else if((buf[20] == '0') && (buf[21] == '0') && (buf[22] == '0')) {
			// Masking keeps the length in 0..255, so a length byte of 0x80 or more does not turn
			// negative.
			iLength = 0xff&buf[0];
			iLength = ResourceUtils.readIntoBuffer(is, bufSrc, iOffset, iLength);
		}
		else {
			iLength = -3;
		}
		
		return iLength;
	}
	
	// iOffset is where in the channel's data buffer we should begin putting the results
	int getDataPacket(InputStream is, HostInfo hostInfo, int iOffset, Ptr<Integer> pChannel, Ptr<Integer> pType) throws IOException {
		// Reads a 74 byte header, then the frame into the channel's buffer
		int iLength;
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 74);
		
		if(iRead < 74) {
			iLength = -2;
		}
		else if(((0xff&buf[0]) == 0xa7) && ((0xff&buf[1]) == 0x4f) && ((0xff&buf[2]) == 0x80) && ((0xff&buf[3]) == 0xe6)) {
			// Bytes 10-11 are a big-endian length that counts 28 extra bytes. For example, 0x01
			// 0x2C gives 300, so 272 bytes are read.
			iLength = (0xff&buf[10])<<8 | (0xff&buf[11]);

			pChannel.set(new Integer(buf[5]));
			// Byte 71 is sign-extended, so 0xFF arrives as -1, which getBitmap treats as video.
			pType.set(new Integer(buf[71]));
			
			iLength -= 28;
			
			if(iLength < 0 || iOffset < 0 || pChannel.get() < 0 || pChannel.get() >= MAX_CHANNELS) {
				return -3;
			}
						
			HostInfo.PerChannel perChannel = hostInfo.getPerChannel(MAX_CHANNELS, pChannel.get());
			if(perChannel._data == null) {
				// Each channel's buffer is allocated once at 100 KB and is never grown. A larger
				// frame yields -9 instead.
				perChannel._dataDirect = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(100*1024);
				perChannel._data = perChannel._dataDirect.array();
			}
			if(iOffset + iLength > perChannel._data.length) {
				iLength = -9;
			}
			else {
				iLength = ResourceUtils.readIntoBuffer(is, perChannel._data, iOffset, iLength);
			}
		}
		else {
			iLength = -3;
		}

		return iLength;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// Every instance with this URL root shares the sockets and per-channel buffers in
		// hostInfo, so reads must be serialized.
		synchronized(hostInfo) { // Only one at a time can access same host
			try {
				// Wait for a video frame and decode it, or an audio frame and play it
				
				if(_decoder == null) {
					// Camera Gets MPEG-4 Stream, decoding it manually.
					_decoder = new Mpeg4Utils.VideoDecoderWrapper();
				}
				
				HostInfo.PerChannel perChannel = hostInfo.getPerChannel(MAX_CHANNELS, _iCamInstance);
				if(perChannel._data != null && perChannel._dataLength > 0) {
					// Found one stored here because somebody had requested
					// a different channel's frame when we read the connection
					output = _decoder.decodeVideoFrame(perChannel._dataDirect, perChannel._dataLength, iScreenWidth, iScreenHeight);
					// Clearing the length ensures a stored frame is decoded at most once, even if
					// decoding fails.
					perChannel._dataLength = 0;
					if(output != null) {
						return output;
					}
				}
	
				// Captured before connecting, so the byte 3 frame filter below applies to the call
				// that opened the connection.
				boolean bNewConn = (hostInfo._sControl == null);

				if(hostInfo._sControl == null) {					
					URL url = new URL(m_strUrlRoot);
			
					String strIp = url.getHost();
					int iPort = url.getPort();
					if(iPort < 0) {
						iPort = DEFAULT_PORT;
					}

					// First connect with control port
					hostInfo._sControl = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream isControl = hostInfo._sControl.getInputStream();
					OutputStream osControl = hostInfo._sControl.getOutputStream();

					int iRead = isControl.read();
					if(iRead < 0) {
						return null;
					}
					else if(iRead == -1) {
						// max users reached
						WebCamUtils.getLastUrlResponse().set(null, -9301, -1, null);
						return null;
					}

					String strUsername = getUsername().toLowerCase();

					// write username
					byte[] buf = ResourceUtils.getReadBuf();
					System.arraycopy(LOGIN_USER_PACKET, 0, buf, 0, LOGIN_USER_PACKET.length);
					// Byte 0 carries the username length as one byte, so only lengths up to 255
					// fit.
					buf[0] = (byte) strUsername.length();

					osControl.write(buf, 0, LOGIN_USER_PACKET.length);
					osControl.write(strUsername.getBytes());
			
					// Returns 'H' if we were accepted
					if(getControlPacket(isControl, buf, 0) < 0 || buf[0] != 'H') {
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
						return null;
					}
			
					// write password, padded to 14 bytes
					Arrays.fill(buf, 0, 14, (byte)0 );
					byte[] bytes = getPassword().getBytes();
					System.arraycopy(bytes, 0, buf, 0, bytes.length );
					osControl.write(LOGIN_PASSWORD_PACKET);
					osControl.write(buf, 0, 14);
					
					int iResponseLength = getControlPacket(isControl, buf, 0);
					if(iResponseLength < 3 || buf[0] != '\0') {
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
						return null;
					}
		
					osControl.write(SET_SOCKET_MODE);
		
					iResponseLength = getControlPacket(isControl, buf, 0);
					if(iResponseLength < 27 || buf[26] != 'P') {
						return null;
					}

					osControl.write(GET_DATA_PORT);
					iResponseLength = getControlPacket(isControl, buf, 0);
					if(iResponseLength < 13) {
						return null;
					}
					// the data port number follows the first 10 characters of the response
					String strPort = new String(buf, 0, iResponseLength);
					// A non-numeric port throws NumberFormatException. The outer catch handles it,
					// and the finally block drops the connection.
					int iDataPort = Integer.parseInt(strPort.substring(10));
					hostInfo._sData = WebCamUtils.createSocketAndConnect(strIp, iDataPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

					OutputStream out = hostInfo._sData.getOutputStream();

					out.write("1".getBytes());

					osControl.write(START_VIDEO);
					// 00 00 0b 02 09 d0 c6 13 15 13 10 24 41 d1 21 4a d5 18 33 2d 30 30 30 31
		
					if(getControlPacket(isControl, buf, 0) < 0) {
						return null;
					}
				}
				
				if(hostInfo._sData != null) {
					// Now we can finally get a data frame
					InputStream is = hostInfo._sData.getInputStream();
					Ptr<Integer> pChannel = new Ptr<Integer>();
					Ptr<Integer> pType = new Ptr<Integer>();
					
					// Only frames stored for other channels advance i. Audio and filtered frames
					// do not, so the loop ends on a frame for this channel, a read error or an
					// interrupt.
					int iMaxTries = 48;
					int i = 0;
					// only frames stored for other channels count as tries
					while(i<iMaxTries && !Thread.currentThread().isInterrupted()) {
						int iLength = getDataPacket(is, hostInfo, 0, pChannel, pType);
						
						if(iLength < 0) {
							return null;
						}
						
						int iGotChannel = pChannel.get();
						
						HostInfo.PerChannel frameChannel = hostInfo.getPerChannel(MAX_CHANNELS, iGotChannel);
						// this packet was read into the channel's buffer, so any frame saved there is gone
						frameChannel._dataLength = 0;
	
						if(pType.get() != -1) {
							// not a video frame; type 1 carries audio
							if(pType.get() == 1 && iGotChannel == _iCamInstance && bIsVisible && iLength - 28 > 0) {
								if(_audio != null) {
									synchronized(_audioLock) {
										if(_audio != null) {
											((AudioPushBlocks)_audio).addPlaybackBlock(frameChannel._data, 0, iLength - 28);
										}
									}
								}
							}
							continue;
						}
						
						// On a new connection or when not visible, skip frames with byte 3 set
						if((bNewConn || !bIsVisible) && frameChannel._data[3] != 0) {
							continue;
						}

						if(iGotChannel != _iCamInstance) {
							// store it for when that camera instance does need it
							frameChannel._dataLength = iLength;
							output = null;
							i++;
						}
						else {
							output = _decoder.decodeVideoFrame(frameChannel._dataDirect, iLength, iScreenWidth, iScreenHeight);
							if(output != null) {
								break; // done!
							}
							frameChannel._dataLength = 0;
						}
					}
					// The cached bitmap is used only after 48 frames for other channels arrived
					// without one for this channel.
					if(i >= iMaxTries) {
						// tried reading a bunch
						// if we still need a frame, resort to timed out cache
						if(output == null) {
							output = LastBitmapCache.getLastBitmap(getUrlRoot());
						}
					}
				}
			}
			catch(OutOfMemoryError e) {
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e);
			} catch (Exception e) {
				Log.d(TAG, "failed to get frame", e);
			}
			finally {
				// Any failure without an interrupt closes the shared connection for every channel
				// on this host. The next call then logs in again.
				if(output == null && !Thread.currentThread().isInterrupted()) {
					disconnect();

				}
			}
		}
		return output;
	}
	
	/**
	 * Sends LOGOUT on a best-effort basis. The hostInfo.close() call runs even when that write
	 * fails.
	 */
	void disconnect() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized(hostInfo) { // Only one at a time can access same host
			if(hostInfo._sControl != null) {
				try {
					OutputStream os = hostInfo._sControl.getOutputStream();
					// Turn if off
					os.write(LOGOUT);
				}
				catch(Exception e) {
					// important that we call the hostInfo.close!
				}
			}
			hostInfo.close();
		}
		if(_decoder != null) {
			_decoder.discard();
		}
	}
	
	@Override
	public void logout() {
		disconnect();
	}

	@Override
	public AudioStub createAudio() {
		AudioStub output = new AudioPushBlocks(AudioPushBlocks.ENCODING.G711, 2560);	
		return output;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enter 'User' as username and Network Pass Code as password. " +
					"The default " + getPortLabel() + " is " + this.getDefaultPort();
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Control Port";
		}
		
		@Override
		public int getDefaultPort() {
			return 1600;
		}

	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort(tcpProbeInfo, 1600, false, false, true);
	}
}
