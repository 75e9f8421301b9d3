/*
 * Streams a PCM wave file from an HTTP URL into an Android AudioTrack on the thread that calls
 * run(). Each pass of the outer loop does the same steps: it opens a connection, checks the RIFF
 * id and reads the format and data chunk headers into _buf. It builds the track from the first
 * header it parses, then copies sample bytes from the stream to the track while playback is on.
 * When a stream ends or throws, the loop reconnects unless no header was ever parsed, playback and
 * record are both off, or the thread was interrupted. On exit the track is stopped and released,
 * and run() sends the failed notices if no track was ever created, else the stopped notices.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

/**
 * Audio from a wave file. assumes all samples must be read before next one
 * 
 */
public class AudioWavePcm extends AudioStub {

	
	public static int SOURCE_SAMPLE_RATE=8000;
	public static int SOURCE_DEC_BITS=16;

	final static String TAG = AudioWavePcm.class.getPackage().getName();
	
	/**
	 * Holds the header bytes read after "WAVE"; its 256 bytes mean 32 plus the extra skip must not
	 * exceed 256, so the skip can be at most 224.
	 */
	byte[] _buf;
	
	String _strUrl;
	boolean _bIgnoreWaveLength=true;
	/**
	 * Extra bytes that sit between the format fields and the data chunk header; they shift only
	 * the data length to the last four of the 32 + skip bytes read, while the format fields stay
	 * at fixed offsets.
	 */
	int _iExtraSkip;
	String _strUsername;
	String _strPassword;
	List<Header> _requestHeaders;
	byte[] _in_buf; 
	
	public AudioWavePcm(String strUrl, String strUsername, String strPassword) {
		_strUrl = strUrl;
		_strUsername=strUsername;
		_strPassword=strPassword;
		_buf = new byte[256];
	}

	public void setExtraSkip(int iExtraSkip) {
		_iExtraSkip=iExtraSkip;
	}
	
	/**
	 * When set, the length field of the wave header is ignored and samples are
	 * streamed until the connection ends.
	 */
	public void setIgnoreWaveLength(boolean bIgnoreWaveLength) { 
		_bIgnoreWaveLength=bIgnoreWaveLength; 
	}

	public void setRequestHeaders(List<Header> requestHeaders) {
		_requestHeaders = requestHeaders;
	}

	@Override
	public void run() {
		AudioTrack track = null;
		
		boolean bInitialPlayFailed=true;
		WebCamUtils.CreateSocketResponse response = null;
		int iMinBufSize=0;
		Thread currThread = Thread.currentThread();
		try {
			while (true) {
				try {
					response = WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword, _requestHeaders, WebCamUtils.READ_TIMEOUT, null, false);
					InputStream is = response.getInputStream();

					int iRead=0;
					
					// expect WAVE header
					iRead = ResourceUtils.readIntoBuffer(is,_buf,0,4);
					// A short read or a first chunk id other than "RIFF" breaks the outer loop
					// too, so run() ends instead of reconnecting.
					if (iRead<4 || !(_buf[0]=='R' && 
									_buf[1]=='I' && 
									_buf[2]=='F' && 
									_buf[3]=='F')) break;
					
					int iExpectFileLength=8;
					is.skip(iExpectFileLength);   // skip 4 bytes file length, and "WAVE"
					
					// read the "fmt " chunk and the data chunk header
					iExpectFileLength = 8+24;
					iExpectFileLength += _iExtraSkip;	// extra bytes before the data chunk header
					assert(_buf.length>=iExpectFileLength);
					iRead=ResourceUtils.readIntoBuffer(is,_buf,0,iExpectFileLength);
					if (iRead<iExpectFileLength) break;
					// Long.MAX_VALUE keeps the copy loop going until the stream ends or the thread
					// is interrupted.
					long lLength = Long.MAX_VALUE;
					if (!_bIgnoreWaveLength) {
						// Assembles the little-endian data length from the last four header bytes;
						// e.g. bytes 40 1F 00 00 give 0x1F40 = 8000.
						lLength = (_buf[iExpectFileLength - 4]&0xff)       | 
								  (_buf[iExpectFileLength - 3]&0xff) << 8  | 
								  (_buf[iExpectFileLength - 2]&0xff) << 16 | 
								  (_buf[iExpectFileLength - 1]&0xff) << 24;
					}
					
					// The track is built once from the first parsed header and reused on
					// reconnects, so later streams must share its rate and sample size.
					if (track==null) { 
						// Only the low 16 bits of the little-endian sample rate field are read,
						// which is enough for rates up to 65535 such as 8000 or 44100.
						int iSampleRate = (_buf[12] & 0xff) | (_buf[13] & 0xff) << 8;
						int iBitsPerSample = _buf[22];
						// Cleared only here, so a failed notice is sent only when no header was
						// ever parsed.
						bInitialPlayFailed=false;
						
						
						iMinBufSize = AudioTrack.getMinBufferSize(iSampleRate, 
															      AudioFormat.CHANNEL_CONFIGURATION_MONO, 
															      iBitsPerSample==8?AudioFormat.ENCODING_PCM_8BIT:AudioFormat.ENCODING_PCM_16BIT);
						
						track = new AudioTrack(AudioManager.STREAM_MUSIC, 
											   iSampleRate,
											   AudioFormat.CHANNEL_CONFIGURATION_MONO, 
											   iBitsPerSample==8?AudioFormat.ENCODING_PCM_8BIT:AudioFormat.ENCODING_PCM_16BIT,
											   iMinBufSize, 
											   AudioTrack.MODE_STREAM);
						
						track.play();
						_in_buf = AudioUtils.getMicrophoneInputBuffer(iMinBufSize);
					}
					
					while (!currThread.isInterrupted() && lLength>0) {
						// With playback off nothing is read and the loop only rechecks the length
						// and the interrupt flag.
						if (_bIsPlaybackOn) {
							// Reads at most one track buffer and never past the declared length;
							// e.g. 3000 bytes left with a 1024-byte minimum buffer take reads of
							// 1024, 1024 and 952.
							iRead = (int)(lLength > iMinBufSize? iMinBufSize : lLength);
							iRead = ResourceUtils.readIntoBuffer(is, _in_buf, 0, iRead);
							if (iRead < 0) break;
							lLength -= iRead;
							track.write(_in_buf, 0, iRead);
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "exception", e);
				} finally {				
					WebCamUtils.close(response);
					response=null;
				}
				if (bInitialPlayFailed || (!_bIsPlaybackOn &&!_bIsRecordOn) || currThread.isInterrupted()) {
					break;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "exception", e);
		} finally {
			if (track != null) {
				try {
					track.stop();
					track.release();
				} catch (Exception e) {}
			}
		}
		if (bInitialPlayFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}
}
