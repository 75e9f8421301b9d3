/*
 * Pulls single decoded video frames from a recorder over a raw TCP socket, port 9010 by default.
 * When no socket is open, getBitmap sends a login packet and then a channel-select packet, and
 * checks each reply's 12-byte header, read by getPacketHeader. Later calls reuse the open socket
 * and read packets until one video payload has been handed to the decoder. The socket stays open
 * only while frames arrive and the view is visible; otherwise disconnect drops it, so the next
 * call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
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
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraDigitalWatchdogVmaxTcpDvr extends CameraInterface.Stub {

	public static final String CAMERA_DIGITAL_WATCHDOG_VMAX_TCP = "Digital Watchdog VMAX DVR (tcp)";
	
	/**
	 * Null means not logged in; getBitmap runs the login and channel handshake whenever it finds
	 * this null.
	 */
	Socket socket = null;
	
	/**
	 * Zero-based channel number, set by setCamInstance and written into the channel-select packet.
	 */
	int _iCamInstance;
	/**
	 * Fixed 12-byte header for the login request; byte 11 is overwritten with the payload size
	 * once the fields are appended.
	 */
	static final byte LOGIN[] = { (byte)0x0a, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0x10 };
	/**
	 * Complete channel-select request; only byte 24 is changed before it is sent.
	 */
	static final byte SET_CHANNEL[] = { (byte)0x0a, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0x17, 
		0,
		9, // text length including terminator
		'S', 'D', 'K', ' ', 'S', 'i', 't', 'e',
		0, 0,
		0, 0, 0, 0, // channel, written at index 24
		0, 0, 0, 0, 0, 0, 0,
		};
	
	public CameraDigitalWatchdogVmaxTcpDvr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		_iCamInstance = StringUtils.toint(strCamInstance, 1);
		// Channels are entered from 1 but sent from 0, so "3" becomes 2; 1 is the fallback passed
		// to the parse.
		_iCamInstance--;
	}
	
	/**
	 * Reads one 12-byte header into bufTmp and returns its payload size, or -2 if the stream ends
	 * first. The header bytes stay in bufTmp so the caller can check the type bytes.
	 */
	int getPacketHeader(InputStream is, byte[] bufTmp) throws IOException {
		int iTmp = ResourceUtils.readIntoBuffer(is, bufTmp, 0, 12);
		int output;
		if ( iTmp < 12 )
			output = -2;
		else {
			// Big-endian size from bytes 8..11, e.g. 00 00 01 2C gives 300.
			output = (((bufTmp[11+0] & 0xff)) | ((bufTmp[11-1] & 0xff) << 8) | ((bufTmp[11-2] & 0xff) << 16) | ((bufTmp[11-3] & 0xff) << 24));
		}
		return output;
	}

	ByteBuffer _bufSrc;
	Mpeg4Utils.VideoDecoderWrapper _decoder;
	
	static final int DEFAULT_PORT = 9010;
	static final int PACKET_SIZE = 50 * 1024;
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		
		try {
			if ( socket == null ) {
				// The decoder is created only on the first connect and is reused across
				// reconnects.
				if ( _bufSrc == null ) {
					_bufSrc = ByteBuffer.allocateDirect(PACKET_SIZE);
					_decoder = new Mpeg4Utils.VideoDecoderWrapper(0, 0);
				}
				socket = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				
				InputStream is = socket.getInputStream();
				OutputStream os = socket.getOutputStream();
				
				byte[] bufTmp = ResourceUtils.getReadBuf();
				
				// login
				int iIndex = 0;
				System.arraycopy(LOGIN, 0, bufTmp, iIndex, LOGIN.length);
				iIndex += LOGIN.length;

				// TODO: unicode chars?
				byte[] bufTmp2 = getUsername().getBytes();
				// Each credential field is a zero byte, a length that counts the terminator, the
				// bytes, then a zero terminator; "admin" takes 8 bytes: 0, 6, five letters, 0.
				bufTmp[iIndex++] = 0;
				bufTmp[iIndex++] = (byte) ( bufTmp2.length + 1 ); // length
				System.arraycopy(bufTmp2, 0, bufTmp, iIndex, bufTmp2.length);
				iIndex += bufTmp2.length;
				bufTmp[iIndex++] = 0; // last byte of field

				// TODO: unicode chars?
				bufTmp2 = getPassword().getBytes();
				bufTmp[iIndex++] = 0;
				bufTmp[iIndex++] = (byte)( bufTmp2.length + 1 ); // length
				System.arraycopy(bufTmp2, 0, bufTmp, iIndex, bufTmp2.length);
				iIndex += bufTmp2.length;
				bufTmp[iIndex++] = 0; // last byte of field
				bufTmp[iIndex++] = 0x15;
				// Size excludes the 12-byte header: with "admin" and "1234", iIndex is 12 + 8 + 7
				// + 1 = 28, so byte 11 gets 16.
				int iSize = iIndex - 12;
				bufTmp[11] = (byte)iSize;
				
				os.write(bufTmp, 0, iIndex);
				
				// get the reply
				int iResponseSize = getPacketHeader(is, bufTmp);
				if ( iResponseSize >= 0 ) {
					// Byte 3 of a valid reply equals byte 3 of the request, 1 for login and 2 for
					// channel select.
					if ( bufTmp[0] == (byte) 0xaa && ( bufTmp[1] == 0x00 ) && bufTmp[3] == 0x01 ) {
						// a reply with no data means the login was rejected
						if ( bufTmp[10] == 0 && bufTmp[11] == 0 ) {
							WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
							return null;
						}
	
						// skip the response
						ResourceUtils.skipBytes(is, iResponseSize);
						
						// set_channel
		
						iIndex = 0;
						System.arraycopy(SET_CHANNEL, 0, bufTmp, iIndex, SET_CHANNEL.length);
						iIndex += SET_CHANNEL.length;
						// Only the low byte of the channel is written.
						bufTmp[24] = (byte) _iCamInstance;
						
						os.write(bufTmp, 0, SET_CHANNEL.length);
						
						// get the reply
						iResponseSize = getPacketHeader(is, bufTmp);
						if ( iResponseSize >= 0 ) {
							// Any reply that fails these checks returns null, and the finally
							// block then closes the socket so the next call starts a fresh
							// handshake.
							if ( bufTmp[0] == (byte) 0xaa && ( bufTmp[1] == 0x00 ) && bufTmp[3] == 0x02 ) {
								// skip the response
								ResourceUtils.skipBytes(is, iResponseSize);
							} else
								return null;
						} else
							return null;
					} else
						return null;
				} else
					return null;
			}
			
			if ( socket != null ) {
				// stream video
				// read the data
				InputStream is = socket.getInputStream();
				byte[] bufTmp = ResourceUtils.getReadBuf();

 				// At most 10 packets are read per call, so a stream of only non-video packets
 				// cannot keep the call looping.
 				for (int iTry = 0, iMaxTries = 10; iTry < iMaxTries; iTry++) {
 					if ( Thread.currentThread().isInterrupted() )
 						break;
 					
					int iResponseSize = getPacketHeader(is, bufTmp);
					if ( iResponseSize < 0 )
						break;

					if ( bufTmp[0] == (byte) 0xaa && bufTmp[1] == 0x02 ) {
						// Video packets under 512 bytes are skipped without decoding, which keeps
						// the stream aligned on the next header.
						if ( iResponseSize < 512 ) {
							ResourceUtils.skipBytes(is, iResponseSize);
							continue;
						}
						
						ResourceUtils.skipBytes(is, 13); // some extra stuff at the beginning
						iResponseSize -= 13;
						
						// A payload larger than this array is not read; output stays null and the
						// connection is dropped, so the stream never needs to be realigned.
						byte[] bufSrc = ResourceUtils.getArrayMinSize(100 * 1024);
						if ( iResponseSize <= bufSrc.length ) {
							int iTmp = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iResponseSize);
							if ( iTmp >= iResponseSize )
								output = _decoder.decodeVideoFrame(bufSrc, iResponseSize, iScreenWidth, iScreenHeight);
						}
						
						// The loop ends after the first large video packet, whether or not it
						// decoded.
						break;
					} else
						ResourceUtils.skipBytes(is, iResponseSize);
				}
			}
		}
		catch (OutOfMemoryError e) {
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		}
		catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		}
		finally {
			// Keeping the socket only when a frame was produced and the view is visible lets the
			// next call skip the handshake.
			if ( output == null || !bIsVisible ) {
				disconnect();
			}
		}
		
		return output;
	}
	
	/**
	 * Nulling the socket makes the next getBitmap log in and select the channel again.
	 */
	void disconnect() {
		CloseUtils.close(socket);
		socket = null;
	}

	@Override
	public void lostFocus() {
		disconnect();
	}

	@Override
	public void logout() {
		// The decoder is released here, while disconnect leaves it in place.
		if ( _decoder != null )
			_decoder.discard();
	}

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
			return "TCP Port";
		}
		
		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		
		@Override
		public String getComment() {
			// Produces "The default TCP Port is 9010."
			return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
		}
		
	}

	static final int CAPABILITIES = 17;
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}
	
}
