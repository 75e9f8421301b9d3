/*
 * Fetches still frames from a DVR over its own TCP protocol, on port 37777 by default. A control
 * connection sends the username and password first and keeps a 4-byte key from the reply. A
 * second, data connection then sends that key with the channel number, while the control socket
 * sends a streaming toggle. On the newer path, getBitmap keeps both sockets open between calls and
 * reads packets through getDataPacket into a reused buffer until a frame is complete, then decodes
 * it; the older path writes an H.264 fragment to a temp file and converts it natively. disconnect
 * drops the sockets and key together.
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
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraDahuaDvr extends CameraInterface.Stub {
	
	static final String
		TAG = CameraDahuaDvr.class.getSimpleName()
	;

	public static final String 
		CAMERA_DAHUA_DH_DVR_TCPPORT = "Dahua DH DVR"
	;
	
	static final int
		CAPABILITIES_CAM = 1
	,	CAPABILITIES = 17
	;
	static final int DEFAULT_PORT = 37777;
	
	/**
	 * Passed to readAndWriteH264StillFragment by getBitmapOld.
	 */
	int MAX_BYTES_BEFORE_NAL_START = 10000;
	/**
	 * Zero-based channel index: it is written as index+1 into the data request and flags byte
	 * 0x08+index in the toggle packet, so channel 3 gives 0x0d = 3 and byte 0x0a = 1.
	 */
	int
		m_iCamInstance
	;
	
	/**
	 * Four bytes copied from offset 0x10 of the login reply; null means no login yet, and it is
	 * cleared whenever the control socket is closed.
	 */
	byte[] m_controlKey;
	Socket m_controlSocket;
	
	/**
	 * The frame buffer holds 100 * 1024 = 102400 bytes, and getDataPacket rejects packets that
	 * would overflow it with -9; the stream id is written into byte 0x20 of the toggle packet in
	 * getBitmap.
	 */
	int
		 m_iBufSrcSize = 100 * 1024
		,m_iStreamId = 0
	;
	
	
	public CameraDahuaDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Channel strings are one-based, with 1 passed to toint as the fallback, so "1" or an
		// unparsable value gives index 0.
		m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}
	
	Socket createSocket() throws IOException {
		// The provider's default port (37777 for this provider) is passed along with the URL root.
		int iDefaultPort = getProvider().getDefaultPort();
		Socket s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, iDefaultPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
		return s;
	}

	/**
	 * Logs in lazily and caches the key; on success the control socket stays open because both
	 * bitmap paths later write the streaming toggle to it.
	 */
	byte[] getControlKey() {
		if (m_controlKey == null) {
			try {
				m_controlSocket = createSocket();
				InputStream is = m_controlSocket.getInputStream();
				OutputStream out = m_controlSocket.getOutputStream();
				byte[] buf = ResourceUtils.getReadBuf();
	
				// Write control message
				Arrays.fill(buf, 0, 32, (byte)0);
				byte[] fieldBytes = getUsername().getBytes();
				System.arraycopy(fieldBytes, 0, buf, 8, fieldBytes.length);
				fieldBytes = getPassword().getBytes();
				System.arraycopy(fieldBytes, 0, buf, 0x10, fieldBytes.length);
				buf[0x00] = (byte)0xa0;
				buf[0x18] = 0x04;
				buf[0x19] = 0x01;
				buf[0x03] = 0x60;
				buf[0x1e] = (byte)0xa1;
				buf[0x1f] = (byte)0xaa;
				out.write(buf, 0, 32);
				
				// Read control response
				int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 32);
				// A short reply or a wrong first byte returns null with the key still null, so the
				// finally block closes the socket.
				if (iRead != 32 || buf[0] != (byte)0xb0) {
					return null;
				}
				
				if (buf[0x08] != 0) {
					// unauthorized error
					WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);  
					return null;
				}
				
				m_controlKey = new byte[4];
				System.arraycopy(buf, 0x10, m_controlKey, 0, m_controlKey.length);
			}
			catch (Exception e) {
				m_controlKey = null;
			}
			finally {
				// Every failing path leaves the key null, including exceptions, so the control
				// socket is only kept after a successful login.
				if (m_controlKey == null) {
					CloseUtils.close(m_controlSocket);
					m_controlSocket = null;
				}
			}
		}
		
		return m_controlKey;
	}

	/**
	 * One-shot fetch: the finally block closes the control socket and clears the key, so each call
	 * logs in again.
	 */
	public Bitmap getBitmapOld(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		byte[] key = getControlKey();

		if (key != null) {
			Socket s = null;
			String strTempBmpFilename = null;
			OutputStream os = null;
			
			try {
				s = createSocket();
				InputStream is = s.getInputStream();
				OutputStream out = s.getOutputStream();
				byte[] buf = ResourceUtils.getReadBuf();

				// Write data request
				Arrays.fill(buf, 0, 32, (byte)0);
				System.arraycopy(key, 0, buf, 0x08, key.length);
				buf[0x00] = (byte)0xf1;
				buf[0x0c] = 0x01;
				buf[0x0d] = (byte)(m_iCamInstance+1);
				out.write(buf, 0, 32); // Write data request packet	
				
				// Write control streaming toggle
				OutputStream osControl = m_controlSocket.getOutputStream();
				Arrays.fill(buf, 0, 48, (byte)0);
				buf[0x00] = (byte)0x11;
				buf[0x04] = (byte)0x10;
				buf[0x08+m_iCamInstance] = (byte)0x01; 
				osControl.write(buf, 0, 48);
				
				// Get data response
				int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 32);
				if (iRead != 32) {
					return null;
				}
				strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
				String strRawFilepath = strTempBmpFilename+".raw";
				os = new FileOutputStream(strRawFilepath);
				
				if (H264Utils.readAndWriteH264StillFragment(is, os, MAX_BYTES_BEFORE_NAL_START, 0, (byte)0xbc, (byte)0, (byte)0, (byte)0, 32)) {
					// The file stream is closed before the native converter reads the raw file, so
					// all written bytes are in the file.
					CloseUtils.close(os);
					os = null;
					CloseUtils.close(s);
					s = null;
					
					String strBitmapFilepath = strTempBmpFilename+".bmp";
					File fBitmap = new File(strBitmapFilepath);
					// Deleting any earlier bitmap makes the exists check reflect only this
					// conversion.
					fBitmap.delete();
					BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
					
					// Native conversion is serialized on WebCamUtils.class across all instances.
					synchronized (WebCamUtils.class) {
						NativeLib nativeLib = NativeLib.getNativeLib();
						if (nativeLib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, 0) == 0) {
							if (fBitmap.exists()) {
								output = BitmapFactory.decodeFile(strBitmapFilepath, options);
							}
						}
					}
				}				
			}
			catch (OutOfMemoryError oomError) {
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", oomError);
			}
			catch (Exception e) {
				Log.d(TAG, "failed to get dahua dvr image", e);
			}
			finally {
				CloseUtils.close(s);
				CloseUtils.close(os);
				if (strTempBmpFilename != null) {
					H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
				}
				
				CloseUtils.close(m_controlSocket);
				m_controlSocket = null;
				m_controlKey = null;
			}
		}

		return output;
	}
	
	/**
	 * Reads one packet and appends its payload to bufSrc at iOffset, returning the payload length
	 * or a negative code: -1 short header, -2 wrong marker, -3 or -5 short sub-header, -9 too
	 * large, -10 short payload. An iOffset of 0 means a new frame starts; otherwise the packet
	 * continues one, using _iFrameLeft left by the previous call.
	 */
	int getDataPacket(InputStream is, byte[] bufSrc, int iOffset, Ptr<Boolean> pVideoFrame, Ptr<Boolean> pIFrame, Ptr<Boolean> pEndFrame) throws IOException {
		final byte[] buf = ResourceUtils.getReadBuf();
		int iLength = -1;
		if (ResourceUtils.readIntoBuffer(is, buf, 0, 32) < 32) {
			iLength = -1;			
		}
		else {
			// A leading 0xf1 header is skipped by reading the next 32 bytes in its place.
			if (buf[0] == (byte)0xf1) {
				if (ResourceUtils.readIntoBuffer(is, buf, 0, 32) < 32) {
					return iLength;
				}
			}
			
			if (buf[0] == (byte)0xbc && buf[1] == 0) {
				iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
				int iLengthOrig = iLength;
				int iSkip = 0;
				int iTrimEnd = 0;
				
				pVideoFrame.set(false);
				// At a frame start, the first 8 payload bytes are a sub-header that picks the
				// frame kind and is not copied.
				if (iOffset == 0) {
					int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
					if (iRead < 8) {
						return -3;
					}
					iLength -= iRead;
				
					if (buf[2] == (byte)0x01) {
						_eVideoType = 1;
						if (buf[3] == (byte)0xfb) {
							pVideoFrame.set(true);
							pIFrame.set(true);
	
							iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
							if (iRead < 8) {
								return -5;
							}
							iLength -= iRead;
	
							// Frame size minus payload left: size 50000 in an 8192-byte packet
							// gives 8192-8-8 = 8176 bytes read and 41824 still expected.
							_iFrameLeft = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
							_iFrameLeft -= iLength;
							pEndFrame.set(_iFrameLeft <= 0);
							iSkip = 0;
						}
						else if (buf[3] == (byte)0xfa) {
							pVideoFrame.set(true);
							pIFrame.set(false);
							pEndFrame.set(true);
							iSkip = 0;
						}
					}
					else if (buf[0] == 'D') {
						_eVideoType = 0;
						if (buf[4] == (byte)0xfd) {
							pVideoFrame.set(true);
							pIFrame.set(true);
	
							iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
							if (iRead < 8) {
								return -5;
							}
							iLength -= iRead;
	
							// This branch caps the size to the buffer and subtracts the full
							// packet length, headers included, and then skips 24 more bytes.
							_iFrameLeft = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
							_iFrameLeft = Math.min(bufSrc.length, _iFrameLeft);
							_iFrameLeft -= iLengthOrig;
							pEndFrame.set(_iFrameLeft <= 0);
							iSkip = 24;
						}
						else if (buf[4] == (byte)0xfc) {
							pVideoFrame.set(true);
							pIFrame.set(false);
							pEndFrame.set(true);
							iSkip = 24;
						}
					}
					else if (buf[3] == (byte)0x01) {
						_eVideoType = 0;
						pVideoFrame.set(true);
						pIFrame.set(true);
						pEndFrame.set(true);
						
						if (iLength < 0 || iLength > bufSrc.length - iOffset - 8) {
							return -9;
						}
						System.arraycopy(buf, 0, bufSrc, iOffset, 8);										
						
						if (ResourceUtils.readIntoBuffer(is, bufSrc, iOffset+8, iLength) < iLength) {
							return -10;
						}
						return iLength+8;
					}
				}
				else {
					// A continuation packet counts its full length against the frame; if fewer
					// bytes remained than it carries, the extra is trimmed, e.g. 1000 remaining in
					// a 4096 packet reads 1000 and skips 3096.
					int iFrameLeftOrig = _iFrameLeft;
					_iFrameLeft -= iLengthOrig;
					pVideoFrame.set(true);
					pIFrame.set(true);
					pEndFrame.set(_iFrameLeft <= 0);
					
					if (iFrameLeftOrig > 0 && iFrameLeftOrig < iLengthOrig) {
						iTrimEnd = iLengthOrig - iFrameLeftOrig;
					}
				}
				
				ResourceUtils.skipBytes(is, iSkip);
				iLength -= iSkip;
				
				// A trim is only applied when smaller than the payload; otherwise it is cleared so
				// nothing extra is skipped.
				if (iTrimEnd > 0 && iTrimEnd < iLength) {
					iLength -= iTrimEnd;
				}
				else {
					iTrimEnd = 0;
				}
				
				if (iLength < 0 || iLength > bufSrc.length - iOffset) {
					iLength = -9;
				}
				else if (ResourceUtils.readIntoBuffer(is, bufSrc, iOffset, iLength) < iLength) {
					iLength = -10;
				}
				else {
					if (iTrimEnd > 0) {
						ResourceUtils.skipBytes(is, iTrimEnd);
					}
					if (pVideoFrame.get() && pEndFrame.get()) {
						// strip the trailing 8-byte 'dh' marker from the end of the frame
						if (iLength >= 8 && bufSrc[iOffset + iLength - 8] == 'd' && bufSrc[iOffset + iLength - 7] == 'h') {
							iLength -= 8;
						}
					}
				}
			}
			else {
				iLength = -2;
			}
		}
		
		return iLength;
	}
	
	/**
	 * Option 32 or the global flag being off sends the call to getBitmapOld; the new path locks
	 * the per-host HostInfo so calls to one host do not interleave on the sockets.
	 */
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		if (H264Utils.g_bUseNewerQseeCode && !isOptionSet(32)) {
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			synchronized (hostInfo) {
				try {
					byte[] key = getControlKey();
					if (key == null) {
						return null;
					}
					
					boolean bNewConn = _sData == null;
	
					if (_sData == null) {			
						_sData = createSocket();
						InputStream is = _sData.getInputStream();
						OutputStream out = _sData.getOutputStream();
						byte[] buf = ResourceUtils.getReadBuf();
		
						// Write data request
						Arrays.fill(buf, 0, 32, (byte)0);
						System.arraycopy(key, 0, buf, 0x08, key.length);
						buf[0x00] = (byte)0xf1;
						buf[0x0c] = 0x01;
						buf[0x0d] = (byte)(m_iCamInstance+1);
						out.write(buf, 0, 32); // Write data request packet	
						
						// Write control streaming toggle
						OutputStream osControl = m_controlSocket.getOutputStream();
						Arrays.fill(buf, 0, 48, (byte)0);
						buf[0x00] = (byte)0x11;
						buf[0x04] = (byte)0x10;
						buf[0x08 + m_iCamInstance] = (byte)0x01; 
						// The only difference from the old toggle packet is the stream id at 0x20.
						buf[0x20] = (byte)m_iStreamId;
						osControl.write(buf, 0, 48);		
					}
	
					if (_sData != null) {
						InputStream is = _sData.getInputStream();
					
						// Allocated once and reused; getDataPacket fills its backing array and the
						// decoder reads the ByteBuffer itself.
						if (_bufSrc == null) {
							_bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(m_iBufSrcSize);					
						}
						final byte[] bufSrc = _bufSrc.array();
						int iOffset = 0;
						
						Ptr<Boolean> 
							pVideoFrame = new Ptr<Boolean>()
						,	pIFrame = new Ptr<Boolean>()
						,	pEndFrame = new Ptr<Boolean>()
						;
						
						// Stops after 75 packets, on an error code, a full buffer, an interrupt or
						// the first decoded bitmap.
						final int MAX_LOOPS = 75;
						for (int i = 0; i < MAX_LOOPS && iOffset < bufSrc.length && !Thread.currentThread().isInterrupted(); i++) {
							int iLength = getDataPacket(is, bufSrc, iOffset, pVideoFrame, pIFrame, pEndFrame);
							if (iLength < 0) {
								break;
							}
							// A non-video packet discards anything gathered so far.
							if (!pVideoFrame.get()) {
								iOffset = 0;
								continue;
							}
							iOffset += iLength;
							
							if (pEndFrame.get()) {
								// At frame end the gathered total becomes the decode length and
								// the offset is reset for the next frame.
								iLength = iOffset;
								iOffset = 0;
								
								if (!bNewConn || pIFrame.get()) {
									if (_decoder == null) {
										// Created with the video type from the latest sub-header.
										_decoder = new Mpeg4Utils.VideoDecoderWrapper(_eVideoType, 0);
									}
									
									output = _decoder.decodeVideoFrame(_bufSrc, iLength, iScreenWidth, iScreenHeight);
									if (output != null) {
										break;
									}
								}
							}
						}
					}			
				}
				catch (OutOfMemoryError oomError) {
					LastBitmapCache.clearCache();
					System.gc();
					Log.e(TAG, "OutOfMemoryError", oomError);
				}
				catch (Exception e) {
					Log.d(TAG, "failed to get dahua dvr image", e);
				}
				finally {
					// A visible stream that produced an image keeps its sockets for the next call;
					// otherwise the next call logs in again.
					if (output == null || !bIsVisible) {
						disconnect();
					}
				}
			}
		}
		else {
			output = getBitmapOld(iScreenWidth, iScreenHeight, bIsVisible);
		}
			
		return output;
	}
	
	/**
	 * Clearing the key as well as the sockets forces getControlKey to log in again.
	 */
	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;
		
		CloseUtils.close(m_controlSocket);
		m_controlSocket = null;
		m_controlKey = null;
		
		if (_decoder != null) {
			_decoder.discard();
		}
	}
	
	@Override
	public void lostFocus() {
		disconnect();
	}		
	
	boolean _bIFrame;
	/**
	 * _eVideoType is -1 until getDataPacket reads a sub-header; _iFrameLeft counts bytes of the
	 * current frame still expected across packets.
	 */
	int 
		_eVideoType = -1
	,	_iFrameLeft
	;
	ByteBuffer _bufSrc;
	Mpeg4Utils.VideoDecoderWrapper _decoder;
	/**
	 * Null means getBitmap must open a new data connection and send the request and toggle.
	 */
	Socket _sData = null;
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort(tcpProbeInfo, 37777, false, false, true);
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			// The IPC-HFW model gets CAPABILITIES_CAM; every other model gets CAPABILITIES.
			super(strCategory, strModel,  CAMERA_DAHUA_DH_IPC_HFW.equals(strModel) ? CAPABILITIES_CAM : CAPABILITIES);				
		}
		
		@Override
		public String getComment() {
			// Gives "The default TCP Port is 37777."
			return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
		}
		
		@Override
		public PROTOCOL getProtocol() {
			return PROTOCOL.CUSTOM_PORT;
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

	public static final String
		CAMERA_DAHUA_DH_IPC_HFW = "Dahua DH-IPC-HFW Camera"
	,	CAMERA_ROBOT_AGILITY_DVR_TCPPORT = "Robox Agility DVR"
	,	CAMERA_ADATA_APOLLO_HD_TCPPORT = "AData Apollo HD DVR"
	,	CAMERA_XTS_DVR720_TCPPORT = "XTS DVR720"		
	,	CAMERA_WEBSERVICE2_DVR_TCPPORT = "WebService v2.0 DVR"
	,	CAMERA_QSEE_DVR_TCP = "Q-See DVR w/ TCP Port"
	,	CAMERA_QSEE_QC444_TCPPORT = "Q-See QC444 DVR"
	,	CAMERA_QSEE_QC448_TCPPORT = "Q-See QC448 DVR"
	;
}
