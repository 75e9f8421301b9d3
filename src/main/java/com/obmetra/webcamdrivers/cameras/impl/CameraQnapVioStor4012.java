/*
 * Reads a multiplexed recorder stream over one persistent HTTP connection and returns at most one
 * Bitmap per getBitmap call. Each call parses 56-byte block headers tagged by four ASCII bytes.
 * QIVG and QMP4 blocks end the call with a decoded frame. G726 blocks first set the audio encoding
 * and later feed the AudioPushBlocks sink that createAudio builds. FAAC blocks are skipped.
 * lostFocus closes the connection and drops the sink, so the next getBitmap reconnects and audio
 * is skipped until createAudio runs again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraQnapVioStor4012 extends CameraInterface.Stub {

	public static final String CAMERA_QNAP_VIOSTOR_4012 = "QNAP VioStor 4012";
	static final String URL_PATH_STREAM = "/cgi-bin/getstream.cgi?ch=%1$d&stream_id=%2$d";
	static final int CAPABILITIES = 4113;	

	/**
	 * Created together with _bufSrc on the first QMP4 block.
	 */
	Mpeg4Utils.VideoDecoderWrapper _decoder;
	/**
	 * Open stream connection. Null means the next getBitmap call opens a new one.
	 */
	WebCamUtils.CreateSocketResponse _s;
	/**
	 * Stays -1 until the first connection. It then steps 2, 1, 0 on failed requests and keeps its
	 * value across reconnects.
	 */
	int _iStream = -1;
	int _iCamInstance;
	
	/**
	 * Set from the first G726 block. It stays null if that block's code byte is not 3, 4 or 16.
	 */
	AudioPushBlocks.ENCODING _audioEncoding;
	AudioPushBlocks _lastAudioStub;
	/**
	 * Direct buffer of 100 * 1024 = 102400 bytes that holds one MPEG-4 frame.
	 */
	ByteBuffer _bufSrc;
	
	public CameraQnapVioStor4012(
			CameraProviderInterface camProvider,
			String strUrlRoot,
			String strUsername,
			String strPassword) {
		super(camProvider, strUrlRoot, strUsername, strPassword);
		
	}
	
	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Converts the one-based Ch.# value to the zero-based channel used in the stream URL, so
		// "3" becomes 2.
		_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}
	
	// reads the 56-byte block header; the block payload length is at offset 52
	byte[] readBlockHeader(InputStream _is, Ptr<Integer> pLength) throws IOException {
		byte[] buf = ResourceUtils.getReadBuf();
		// The header goes into the shared read buffer from ResourceUtils. A short read returns
		// null instead of a partial header.
		int iLen = ResourceUtils.readIntoBuffer(_is, buf, 0, 56);
		if (iLen < 56)
			buf = null;
		else {
			// The length is little-endian, and it counts only the payload that follows the header.
			int length = ByteUtils.convert4BytesLittleEndianToInt(buf, 52);
			pLength.set(length);
		}
		return buf;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		if (_s == null) {
			// The first connection asks for stream 2 when visible and stream 1 otherwise.
			if (_iStream < 0)
				_iStream = bIsVisible ? 2 : 1;
			// For example, instance "1" while visible requests ch=0&stream_id=2.
			String strUrl = m_strUrlRoot + String.format(CameraQnapVioStor4012.URL_PATH_STREAM, _iCamInstance, _iStream); 
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
				// On a non-200 reply the connection is closed, _iStream steps down, and the method
				// recurses unless the thread is interrupted. Because _iStream cannot go below 0,
				// there are at most three attempts before null.
				if (_s.getStatusCode() != 200) {
					lostFocus();
					// fall back to the next lower stream
					if (_iStream != 0) {
						_iStream = _iStream == 2 ? 1 : 0;
						if (!Thread.currentThread().isInterrupted())
							return getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
					}
					return null;
				}
			}
			catch (Exception e) {
				// When socket creation throws, _s stays null, the read below is skipped and null
				// is returned.
				Log.d(this.TAG, "create connection failed", e);
			}
		}
		if (_s != null) {
			try {
				InputStream is = _s.getInputStream();
				Ptr<Integer> pLength = new Ptr<Integer>();
				byte[] buf;
				// Blocks are read until a video block ends the call or an unknown tag or bad
				// length stops the loop. A null header makes buf[0] throw, and the catch below
				// absorbs it.
				while (true) {
					buf = readBlockHeader(is, pLength);
					if (buf[0] == 'Q' && buf[1] == 'I' && buf[2] == 'V' && buf[3] == 'G') {
						int iSample = getScaleState().getScaleDown(bIsVisible);
						output = WebCamUtils.readBitmapFromInputStream(is, false, iSample, null, null, pLength.get());
						break;
					}
					else if (buf[0] == 'G' && buf[1] == '7' && buf[2] == '2' && buf[3] == '6') {
						if (_audioEncoding == null) {
							// The first audio block's 8-byte sub-header is read into the header
							// buffer, and byte 4 picks the encoding. Its samples are then skipped,
							// not played.
							ResourceUtils.readIntoBuffer(is, buf, 0, 8);
							if (buf[4] == 3)
								_audioEncoding = AudioPushBlocks.ENCODING.G726_24K;
							else if (buf[4] == 4)
								_audioEncoding = AudioPushBlocks.ENCODING.G726_32K;
							else if (buf[4] == 16)
								_audioEncoding = AudioPushBlocks.ENCODING.PCM_16BIT;
							ResourceUtils.skipBytes(is, pLength.get() - 8);
						}
						else if (_lastAudioStub == null) {
							ResourceUtils.skipBytes(is, pLength.get());
						}
						else {
							byte[] audioBuf = _lastAudioStub.getPlaybackInBuf();
							// The 8-byte sub-header is read into the sink's buffer and then
							// overwritten by the payload at offset 0. A payload outside 0..buffer
							// length, or a short read, ends the loop without a frame.
							ResourceUtils.readIntoBuffer(is, audioBuf, 0, 8);
							int iLenToRead = pLength.get() - 8;
							if (iLenToRead < 0 || iLenToRead > audioBuf.length)
								break;
							int iBytesRead = ResourceUtils.readIntoBuffer(is, audioBuf, 0, iLenToRead);
							if (iBytesRead == iLenToRead)
								_lastAudioStub.addPlaybackBlock(audioBuf, 0, iLenToRead);
							else
								break;
						}
					}
					else if (buf[0] == 'Q' && buf[1] == 'M' && buf[2] == 'P' && buf[3] == '4') {
						if (_bufSrc == null) {
							_bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(100 * 1024);
							_decoder = new Mpeg4Utils.VideoDecoderWrapper(1, 0);
						}
						
						byte[] srcArray = _bufSrc.array();
						int iFrameLen = pLength.get();
						// A frame longer than 102400 bytes or a negative length ends the call with
						// no frame.
						if (iFrameLen < 0 || iFrameLen > srcArray.length)
							break;
						int iBytesRead = ResourceUtils.readIntoBuffer(is, srcArray, 0, iFrameLen);
						// A partial read still passes the bytes received to the decoder with the
						// screen size.
						if (iBytesRead > 0)
							output = _decoder.decodeVideoFrame(_bufSrc, iBytesRead, iScreenWidth, iScreenHeight);
						break;
					}
					else if (buf[0] == 'F' && buf[1] == 'A' && buf[2] == 'A' && buf[3] == 'C') {
						ResourceUtils.skipBytes(is, pLength.get());
					}
					else {
						// An unrecognised tag leaves output null, so the connection is closed
						// below.
						break;
					}
				}
			}
			catch (Exception e) {
			
			}
		
			// The connection stays open only while the view is visible, a frame was produced and
			// the thread is not interrupted. Otherwise the next call reconnects with the current
			// _iStream.
			if (!bIsVisible || output == null || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}
		
		return output;
	}
	
	@Override
	public void lostFocus() {
		
		WebCamUtils.close(_s);
		// Clearing _s and _lastAudioStub forces a reconnect, and audio blocks are skipped until
		// createAudio is called again.
		_s = null;
		_lastAudioStub = null;
		if (_decoder != null)
			_decoder.discard();
	}
	
	@Override
	public AudioStub createAudio() {
		_lastAudioStub = null;
		// A sink can exist only after a G726 header has set the encoding. Before that null is
		// returned, and any previous sink is always replaced.
		if (_audioEncoding != null)
			_lastAudioStub = new AudioPushBlocks(_audioEncoding, 4132);
		return _lastAudioStub;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

}
