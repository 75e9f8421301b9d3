/*
 * Reads the proprietary /stream.av feed of a Y-Cam Original or Sharx camera over a raw HTTP
 * socket, where each packet is a 32-byte header followed by a payload. getBitmap opens the
 * connection lazily and pulls packets through getDataPacket into one reusable buffer. It decodes
 * video packets to a Bitmap and pushes audio packets into the AudioPushBlocks player made by
 * createAudio. The socket, buffer and decoder are shared across calls. disconnect drops the socket
 * when no frame arrived, the view is hidden or focus is lost, so the next call reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.Ptr;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraYcamOriginal extends CameraInterface.Stub {
	public static final String CAMERA_SHARX_ORIGINAL = "Sharx SCNC-2601";
	
	public static final String CAMERA_YCAM_ORIGINAL = "Y-Cam Original";
	final static int CAPABILITIES = 4097;
	final static String URL_PATH_VIDEO  = "/stream.av";

	/**
	 * Payload buffer of 102400 bytes; a 16-bit packet length of at most 65535 always fits when
	 * written from offset 0, as getBitmap does.
	 */
	final static int PACKET_SIZE = 100*1024;

	public CameraYcamOriginal(CameraProviderInterface cameraProvider, String strUrlRoot, String strUser, String strPassword) {
		super(cameraProvider, strUrlRoot, strUser, strPassword);
	}

	ByteBuffer _bufSrc;
	
	WebCamUtils.CreateSocketResponse socket = null;
	Mpeg4Utils.VideoDecoderWrapper _decoder;

	// reads a 32-byte header (type, length) followed by the packet payload into bufSrc
	int getDataPacket(InputStream is, byte[] bufSrc, int i, Ptr<Integer> pType) throws IOException 
	{
		// Return codes: -2 when fewer than 32 header bytes arrive or bytes 2 and 3 are not zero,
		// -9 when the payload would overrun bufSrc from offset i, otherwise the count from
		// readIntoBuffer; pType is set only once the header checks pass.
		int iLength = -9;
		int iType = -9;
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 32);
		if (iRead >= 32 && buf[2] == 0 && buf[3] == 0)	{
			// Length and type are little-endian 16-bit fields; for example header bytes 0x50 0x00
			// give type 80, and length bytes 0x00 0x04 give 1024.
			iLength = buf[4] & 0xff | (buf[5] & 0xff) << 8;
			iType = buf[0] & 0xff | (buf[1] & 0xff) << 8;
			pType.set(iType);			
			if (i+iLength>bufSrc.length)
				iLength = -9;			
			else
				iLength = ResourceUtils.readIntoBuffer(is, bufSrc, i, iLength);
		} 
		else
			iLength = -2;		
		
		return iLength;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap bmnew = null;

		try {
			if (socket == null) {
				// Buffer and decoder are created once and kept after disconnects; only the socket
				// is reopened.
				if (_bufSrc == null) {
					_bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(PACKET_SIZE);
					_decoder = new Mpeg4Utils.VideoDecoderWrapper();
				}

				String strUrl = m_strUrlRoot + URL_PATH_VIDEO;
				socket = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				socket.getInputStream();
			}
			if (socket != null) {
				InputStream is = socket.getInputStream();
				byte[] bufSrc = _bufSrc.array();
				// At most 50 packets are read per call, so a run of audio or other packet types
				// cannot hold the caller indefinitely; packets of unhandled types are skipped but
				// still count.
				int iMax = 50;
				for (int i=0; i < iMax; ++i) {
					if (Thread.currentThread().isInterrupted()) 
						break;

					Ptr<Integer> pType = new Ptr<Integer>();
					int iLength = getDataPacket(is, bufSrc, 0, pType);
					if (iLength < 0) 
						break;
					
					int iType = pType.get();
					// Types 80 and 16 carry video; the decoder may return null for a packet, and
					// the loop ends at the first decoded frame.
					if (iType == 80 || iType == 16) {
						bmnew = _decoder.decodeVideoFrame(_bufSrc, iLength, iScreenWidth, iScreenHeight);
						if (bmnew != null) 
							break;					
					} 
					else if (iType == 336) {
						if (_audio != null) {
							// The null check is repeated while holding _audioLock, which guards
							// _audio; the cast relies on the AudioPushBlocks player that
							// createAudio builds.
							synchronized (_audioLock) {
								if (_audio != null) {
									((AudioPushBlocks)_audio).addPlaybackBlock(_bufSrc.array(), 0, iLength);
								}
							}
						}
					}					
				}
			}
		} catch (OutOfMemoryError e) {
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} 
		catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		}
		finally {
			// The connection stays open across calls only while frames keep arriving and the view
			// is visible; a caught exception leaves bmnew null and so also closes it.
			if (bmnew == null || !bIsVisible)
				disconnect();
		}
		
		return bmnew;		
	}
	
	void disconnect() {
		WebCamUtils.close(socket);
		// Clearing the field makes the next getBitmap open a new connection; the decoder is
		// discarded but the object is kept and reused.
		socket = null;
		if (_decoder != null)
			_decoder.discard();
	}

	@Override
	public void lostFocus() {
		disconnect();
	}
	
	@Override
	public AudioStub createAudio() {
		// G.726 at 32 kbit/s must match the camera setting that the provider comment asks the user
		// to choose.
		AudioStub output = new AudioPushBlocks(AudioPushBlocks.ENCODING.G726_32K, 512);
		
		return output;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String category, String brand) {
			super(category, brand, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Set G.726 audio to 32kbps in camera settings.";
		}
	}
}
