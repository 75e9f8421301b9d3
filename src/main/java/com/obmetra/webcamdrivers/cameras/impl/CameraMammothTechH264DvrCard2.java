/*
 * Pulls H.264 frames from a DVR card over a raw TCP socket and decodes them into bitmaps.
 * getBitmap first reads the media port from the device's web page. On a new connection it sends a
 * login packet, reads two replies and selects the channel, then reads packets through
 * getDataPacket until a frame decodes. The socket, discovered ports and last channel live in a
 * HostInfo shared by every instance with the same URL root, and all access to it is synchronized
 * on that object. Any call that ends without a bitmap closes the shared socket, so the next call
 * logs in again; when the view is hidden and a second port answered, frames come from a background
 * driver on that port instead.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;

public class CameraMammothTechH264DvrCard2 extends CameraInterface.Stub {
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	
	public CameraMammothTechH264DvrCard2(CameraProviderInterface classProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(classProvider, strUrlRoot, strUsername, strPassword);
	}
	
	static final int CAPABILITIES = 17;
	
    public static final String CAMERA_WATCHNET_WTE_DVR_H264 = "WatchNET WTE DVR H.264";	
    
	/**
	 * Login packet without credentials; it is 120 bytes long, so the 0x58 written at offset 10
	 * during login is its length past the 32-byte header, and the encoded credential bytes are
	 * appended after it.
	 */
	static final byte[] DATA_LOGIN_PACKET_PREFIX = { 
		0x4e, 0x65, 0x74, 0x46, (byte)0x6c, 0x61, 0x67, 0x32	, 0x00, 0x00 	, 0x60, 0x00, 0x00, 0x00, 0x00, 0x00		// 0x0000
		, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00			, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00			// 0x0010
		, 0x01, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00			, 0x00, 0x00, 0x0b, (byte)0x9c, (byte)0x9a, 0x4e, 0x05, 0x00 // 0x0020
		, 0x00, 0x00, 0x33, 0x32, 0x32, 0x33, 0x33, 0x00			, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00			// 0x0030
		, 0x04, 0x00, 0x08, 0x00, 0x0c, 0x00, 0x00, 0x00			, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00			// 0x0040
		, 0x00, 0x00, 0x04, 0x00, 0x04, 0x00, 0x04, 0x00			, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00			// 0x0050
		, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00			, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00			// 0x0060
		, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00			// 0x0070
		};
	/**
	 * Channel-select packet sent once after login; getBitmap copies it into the read buffer and
	 * overwrites offset 0x70 with the 0-based channel index.
	 */
	static final byte[] DATA_SET_CHANNEL = { 
		0x4e, 0x65, 0x74, 0x46, (byte)0x6c, 0x61, 0x67, 0x32	, 0x00, 0x00 	, 0x64, 0x00, 0x00, 0x00, 0x00, 0x00		// 0x0000
		, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00			, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00			// 0x0010
		, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00			, 0x00, 0x00, 0x0c, (byte)0x9c, (byte)0x9a, 0x4e, 0x05, 0x00 // 0x0020
		, 0x00, 0x00, 0x32, 0x32, 0x32, 0x32, 0x32, 0x00			, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x04, 0x00			// 0x0030
		, 0x08, 0x00, 0x0c, 0x00, 0x10, 0x00, 0x00, 0x00			, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00			// 0x0040
		, 0x04, 0x00, 0x04, 0x00, 0x04, 0x00, 0x04, 0x00			, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00			// 0x0050
		, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00			, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00			// 0x0060
		, 0x2d, 0x00, 0x00, 0x00, 0x6b, 0x00, 0x00, 0x00			, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00			// 0x0070
		, 0x00, 0x00, 0x00, 0x00			// 0x0080
		};
	
	/**
	 * Receive buffer and decoder are created together on the first connected frame and belong to
	 * this instance, not to the shared HostInfo.
	 */
	ByteBuffer _bufSrc;
	Mpeg4Utils.VideoDecoderWrapper _decoder;
	/**
	 * Created lazily and used only by getBitmapPda.
	 */
	CameraInterface _driverBackground;
	
	/**
	 * Reads one packet: a 32-byte header whose first byte must be 'N' and eighth '2', with a
	 * 16-bit little-endian length at offset 10 counting the bytes after the header. Returns the
	 * number of payload bytes left at the start of bufSrc, or a negative code: -1 bad or short
	 * header, -2 length under 8, -3 short 8-byte lead, -9 short read, -10 payload larger than
	 * bufSrc. When given, pVideoFrame and pIFrame report the packet type.
	 */
	int getDataPacket(InputStream is, byte[] bufSrc, Ptr<Boolean> pVideoFrame, Ptr<Boolean> pIFrame) throws IOException {
		int iLength = -1;
		byte[] buf = ResourceUtils.getReadBuf();
		if (ResourceUtils.readIntoBuffer(is, buf, 0, 32) >= 32) {
			if (buf[0] == 'N' && buf[7] == '2') {  // check ID
				iLength = ByteUtils.convert2BytesLittleEndianToInt(buf, 10);
				
				if (iLength < 8)
					iLength = -2;
				else if (ResourceUtils.readIntoBuffer(is, bufSrc, 0, 8) < 8)
					iLength = -3;
				else {
					// The first of the 8 lead bytes marks a video frame; any other packet is read
					// whole into bufSrc, lead bytes included, and its length is returned
					// unchanged.
					boolean bVideoFrame = bufSrc[0] == (byte)0x09;
					if (pVideoFrame != null)
						pVideoFrame.set(bVideoFrame);
					if (!bVideoFrame) {
						if (iLength > bufSrc.length)
							iLength = -10;
						else {
							int iRead = ResourceUtils.readIntoBuffer(is, bufSrc, 8, iLength - 8);
							if (iRead < iLength - 8) 
								iLength = -9;
						}
					}
					else {
						// Video payload: the 8 lead bytes are dropped, then an 80-byte frame
						// header whose last byte flags an I-frame, then 22 more bytes for an
						// I-frame or 4 otherwise; the rest is frame data read to offset 0.
						// Example: length 1000 for a P-frame leaves 1000-8-80-4 = 908 bytes.
						iLength -= 8;
						
						if (ResourceUtils.readIntoBuffer(is, bufSrc, 0, 80) < 80)
							iLength = -9;
						else {
							boolean bIFrame = bufSrc[79] == (byte)0xfb;
							if (pIFrame != null)
								pIFrame.set(bIFrame);
							
							iLength -= 80;
							int iSkip;
							if (bIFrame)
								iSkip = 22;
							else
								iSkip = 4;
							if (ResourceUtils.skipBytes(is, iSkip) < iSkip)
								iLength = -9;
							else {
								iLength -= iSkip;
								if (iLength > bufSrc.length)
									iLength = -10;
								else
								    iLength = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
							}
						}
					}
				}
			}
		}
		return iLength;
	}

    /**
     * Fetches one frame through a second driver aimed at the port stored in hostInfo._miscData,
     * then calls lostFocus on it so no connection stays open between hidden-view polls.
     */
    Bitmap getBitmapPda(int iScreenWidth, int iScreenHeight) {
		if (_driverBackground == null) {
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			String strUrl = WebCamUtils.changePort(m_strUrlRoot, (Integer)hostInfo._miscData);
			_driverBackground = CameraFactory.getSingleton().createCamera(null, "Mammoth Tech h.264 DVR Card", strUrl, getUsername(), getPassword(), m_strCamInstance);
		}
		Bitmap output = _driverBackground.getBitmap(iScreenWidth, iScreenHeight, false);
		_driverBackground.lostFocus();
		return output;
    }
    
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo) {
    		// The media port is found once per host: the root page is loaded, cut at the
    		// "m_WebClient" marker, and the number between the first "\"," and the next "," is
    		// parsed; a failed parse stores -1.
    		if (hostInfo._iMediaPort <= 0) {
    			String strHtml = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/", null, null, 15000);
    			int iStart = strHtml != null ? strHtml.indexOf("m_WebClient") : -1;
    			if (iStart < 0)
    				return null;
    			strHtml = strHtml.substring(iStart);
    			String strPort = StringUtils.getValueBetween(strHtml, "\",", ",");
    			hostInfo._iMediaPort =  StringUtils.toint(strPort, -1);
    			// The next port up is probed once; if it accepts a connection it is kept in
    			// _miscData for hidden-view polling.
    			if (hostInfo._iMediaPort > 0 && hostInfo._miscData == null) {
    				int iPdaPort = hostInfo._iMediaPort + 1;
    				String strUrl = WebCamUtils.changePort(m_strUrlRoot, iPdaPort);
    				if (WebCamUtils.canConnectToUrl(strUrl, iPdaPort, WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST)) {
    					hostInfo._miscData = iPdaPort;
    				}
    			}
    		}
    		
    		// A stored -1 from an earlier failed parse makes every later call return null without
    		// reloading the page.
    		if (hostInfo._iMediaPort < 0)
    			return null;
		}
		if (bIsVisible == false && hostInfo._miscData != null)
			return getBitmapPda(iScreenWidth, iScreenHeight);

		synchronized (hostInfo) {
			// The shared socket is bound to one channel, so switching instances on the same host
			// closes it and forces a fresh login with the new channel.
			if (!StringUtils.equals(m_strCamInstance, hostInfo._strLastChannel)) {
				disconnect();
				hostInfo._strLastChannel = m_strCamInstance;
			}
			
			try {
				// A new connection must start decoding at an I-frame; bNewConn makes the read loop
				// below skip other video frames until one arrives.
				boolean bNewConn = hostInfo._sData == null;
				if (hostInfo._sData == null) {
					String strUrl = WebCamUtils.changePort(m_strUrlRoot, hostInfo._iMediaPort);
					hostInfo._sData = WebCamUtils.createSocketAndConnect(strUrl, hostInfo._iMediaPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream isData = hostInfo._sData.getInputStream();
					OutputStream osData = hostInfo._sData.getOutputStream();
					byte[] buf = ResourceUtils.getReadBuf();
					System.arraycopy(DATA_LOGIN_PACKET_PREFIX, 0, buf, 0, DATA_LOGIN_PACKET_PREFIX.length);
					int iCurr = 0;
					byte[] field = PasswordUtils.encodeDahuaNetflag2(getUsername());
					System.arraycopy(field, 0, buf, DATA_LOGIN_PACKET_PREFIX.length + iCurr, field.length);
					iCurr += field.length;
					field = PasswordUtils.encodeDahuaNetflag2(getPassword());
					System.arraycopy(field, 0, buf, DATA_LOGIN_PACKET_PREFIX.length + iCurr, field.length);
					iCurr += field.length;
					// Offset 10 is the length field that getDataPacket reads; 0x58 plus the
					// credential bytes is everything after the 32-byte header.
					buf[0xa] = (byte)(0x58 + iCurr);
					osData.write(buf, 0, DATA_LOGIN_PACKET_PREFIX.length + iCurr);
					
					// Every early return of null in this block leaves output null, so the finally
					// block closes the half-open socket.
					int iRead = getDataPacket(isData, buf, null, null);
					if (iRead < 0)
						return null;
					// A reply of 0x54 bytes or fewer is taken as a rejected login and recorded as
					// HTTP 401 for the caller.
					if (iRead <= 0x54) { // short reply means login failed
						WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
						return null;
					}
					
					// The second reply is read and discarded before the channel is selected.
					iRead = getDataPacket(isData, buf, null, null);
					if (iRead < 0)
						return null;
					
					// Example: an instance string of "3" writes index 2 at offset 0x70; the
					// default of 1 gives index 0.
					int iCamInstance = StringUtils.toint(m_strCamInstance, 1); // these are 1 based driver registered 
					iCamInstance--; // our protocol is 0 based
					System.arraycopy(DATA_SET_CHANNEL, 0, buf, 0, DATA_SET_CHANNEL.length);
					buf[0x70] = (byte)iCamInstance;
					osData.write(buf, 0, DATA_SET_CHANNEL.length);
					
					iRead = getDataPacket(isData, buf, null, null);
					if (iRead < 0)
						return null;
				}
				
				if (hostInfo._sData != null) {
					if (_bufSrc == null) {
						// A frame longer than this 100 KB buffer makes getDataPacket return -10,
						// which ends the call and closes the connection.
						_bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(100 * 1024);
						_decoder = new Mpeg4Utils.VideoDecoderWrapper(1, 0);
					}
			        InputStream isData = hostInfo._sData.getInputStream();
			        byte[] buf = _bufSrc.array();
					int iTries = 0;
					int iMaxTries = 10;
					Ptr<Boolean> pVideoFrame = new Ptr<Boolean>();
					Ptr<Boolean> pIFrame = new Ptr<Boolean>();
					// Up to 10 packets are read per call; a non-video packet, or a non-I-frame on
					// a new connection, uses up a try without decoding.
					while (iTries < iMaxTries && !Thread.currentThread().isInterrupted()) {
						iTries++;
						
						// expect first frame to be i frame
						int iLength = getDataPacket(isData, buf, pVideoFrame, pIFrame);
						if (iLength < 0) {
							return null;
						} 
						
						if (pVideoFrame.get() && (!bNewConn || pIFrame.get())) {
							// A null result from the decoder just moves on to the next packet.
							output = _decoder.decodeVideoFrame(_bufSrc, iLength, iScreenWidth, iScreenHeight);
							if (output != null) {
								break;
							}
						}
					}
				}
			}
			catch (OutOfMemoryError ex) {
				// On memory exhaustion the bitmap cache is cleared and a collection is requested;
				// output stays null, so the connection is closed below.
				LastBitmapCache.clearCache();
				System.gc();
    			Log.e(TAG, "OutOfMemoryError", ex);
			}
			catch (Exception ex) {
    			Log.d(TAG, "failed to get frame", ex);
			}
			finally {
				// This also covers ten tries that ended without a decoded frame.
				if (output == null) { // if any error, then disconnect
					disconnect();
				}
			}
		}
		return output;
	}

	/**
	 * Closes the shared socket for every instance on this host, then discards this instance's
	 * decoder.
	 */
	public void disconnect() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo) {
			hostInfo.close();
		}
		if (_decoder != null)
			_decoder.discard();
	}
	public void logout() {
		HostInfo.clear(m_strUrlRoot);
	}
}
