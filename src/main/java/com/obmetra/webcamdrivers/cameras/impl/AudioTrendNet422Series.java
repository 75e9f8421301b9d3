/*
 * Streams camera audio both ways on the calling thread. For playback, it opens the PCM audio CGI
 * through a GET socket and writes each boundary block to an AudioTrack, minus a 28-byte header.
 * For recording, it captures microphone PCM after a fixed multipart header and POSTs it in
 * 4000-byte chunks over a raw socket. Unless _bFullDuplex is set, the directions are exclusive:
 * turning record on closes the playback socket, and turning it off closes the record socket, so
 * each pass follows the current AudioStub flags. Exceptions tear everything down and the outer
 * loop retries; the final stopped or failed notifications are sent once, after it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.SystemFeatureUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class AudioTrendNet422Series extends AudioStub {
	static final String TAG=AudioTrendNet422Series.class.getPackage().getName();
	public static int SOURCE_SAMPLE_RATE = 8000;
	public static int SOURCE_DEC_BITS = 16;

	/**
	 * Copied once to the start of the record buffer; every POSTed chunk is this header followed by
	 * exactly 4000 PCM bytes.
	 */
	static final byte[] AUDIO_RECORD_HEADER={
		'-','-','F','I','T','I','V','I','S','I','O','N','_','M','E','D','I','A','C','G','I',13,10,
		'C','o','n','t','e','n','t','-','L','e','n','g','t','h',':',' ',
		'4','0','2','8',13,10,
		13,10,
		0,0,0,0,(byte)0xA0,(byte)0x0F,0,0,
		'A',0,0,0,0,0,0,0,0,0,0,0,
		(byte)0x12,(byte)0xD2,0x07,0,0,0,0,0
	};


	String _strUrlRoot, _strUrlAudio, _strUrlRecordCheck;
	String _strUsername, _strPassword;
	ArrayList<Header> _recordHeaders;
	/**
	 * Held in fields rather than locals so either branch of the loop can close them, and finally
	 * always resets them to null.
	 */
	protected Socket _recordSocket;
	protected OutputStream _recordOutputStream;
	/**
	 * Number of PCM bytes already collected after the header for the current chunk; it is reset
	 * when a chunk is sent or a record socket opens.
	 */
	int _iRecordCurrIndex;
	byte[] _in_buf;
	byte[] _record_out_buf;

	public AudioTrendNet422Series(String strUrl, String strUsername, String strPassword) {
		_strUrlRoot=strUrl;
		_strUrlAudio=_strUrlRoot + "/cgi/audio/audio.cgi?type=PCM";
		_strUrlRecordCheck=_strUrlRoot + "/cgi/query/query.cgi?talking";
		_strUsername=strUsername;
		_strPassword=strPassword;
		_recordHeaders=new ArrayList<Header>();
		_recordHeaders.add(new BasicHeader("Content-Type", "multipart/mixed;boundary=myboundary"));
	}

	@Override
	public void run() {
		boolean bInitialPlayFailed=true;
		WebCamUtils.CreateSocketResponse playbackSocket=null;
		InputStream is=null;
		AudioTrack track=null;
		AudioRecord record=null;

		Thread currThread=Thread.currentThread();
		while(true){
			try {
				int minSize=AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, 
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				track=new AudioTrack(AudioManager.STREAM_MUSIC, SOURCE_SAMPLE_RATE, 
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						minSize, AudioTrack.MODE_STREAM);  
				track.play();

				int recMinSize=0;
				// Without a microphone feature the recorder stays null, so the record branch never
				// runs and only playback is possible.
				boolean bOk=SystemFeatureUtils.hasSystemFeatureUsingCache(PackageManager.FEATURE_MICROPHONE);
				if(bOk){
					recMinSize=AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
					// Sized to at least header plus 4000 bytes so a full chunk always fits,
					// whatever recMinSize is.
					_record_out_buf=AudioUtils.getRecordOutputBuffer(
							Math.max(recMinSize, AUDIO_RECORD_HEADER.length+4000));
	
					System.arraycopy(AUDIO_RECORD_HEADER, 0, 
							_record_out_buf, 0, AUDIO_RECORD_HEADER.length);
					record=new AudioRecord(
							MediaRecorder.AudioSource.MIC,
							8000,
							AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT, 
							recMinSize);
					record.startRecording();
					if(record.getState()!=android.media.AudioRecord.STATE_INITIALIZED) {
						// This break leaves the outer retry loop too; finally still releases
						// everything, and with nothing connected yet failure is reported.
						break;
					}
				}

				Ptr<Integer> resultLength=ThreadLocalVariables.getPtrInteger();
				while(true) {
					// Make sure we're supposed to still be playing
					if(currThread.isInterrupted()) {break;}

					// Playback runs when record is off or in full duplex.
					if(!_bIsRecordOn || _bFullDuplex) {
						// Skip playback if record is on
						if(_recordSocket!=null && !_bFullDuplex) {
							CloseUtils.close(_recordOutputStream);
							_recordOutputStream=null;
							CloseUtils.close(_recordSocket);
							_recordSocket=null;
						}
						// Opened lazily and reused across passes until record mode closes it.
						if(_bIsPlaybackOn && playbackSocket==null) {
							playbackSocket = WebCamUtils.createSocketResponse(_strUrlAudio, _strUsername, _strPassword, null, 
									WebCamUtils.READ_TIMEOUT, null, false);
							is=playbackSocket.getInputStream();
							bInitialPlayFailed=false;
						}
						if(playbackSocket!=null) {
							_in_buf=AudioUtils.getNextBoundaryBlock(is, resultLength);
							track.write(_in_buf, 28, resultLength.get()-28);
						}
					}

					if(_bIsRecordOn && record!=null) {
						if(!_bFullDuplex) {
							CloseUtils.close(is);
							is=null;
							WebCamUtils.close(playbackSocket);
							playbackSocket=null;
						}
						if(_recordSocket==null) {
							URL url=new URL(_strUrlRoot);
							String strIp=url.getHost();
							int iPort=url.getPort();
							// URL.getPort returns -1 when the URL names no port, so HTTP's default
							// 80 is used.
							if(iPort<0) {iPort=80;}
							_recordSocket=WebCamUtils.createSocketAndConnect(strIp, iPort, false, 
									WebCamUtils.CONN_TIMEOUT, 15000);
							_recordOutputStream=_recordSocket.getOutputStream();
							StringBuilder headers=new StringBuilder();
							headers.append("POST /cgi/audio/audio.cgi?type=PCM HTTP/1.1" + "\r\n");
							String strAuth=WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
							if(strAuth!=null) {
								headers.append("Authorization: Basic " + strAuth + "\r\n");
							}
							headers.append("Content-Type: multipart/mixed;boundary=myboundary\r\n\r\n");
							_recordOutputStream.write(headers.toString().getBytes());
							// A fresh socket starts a fresh chunk.
							_iRecordCurrIndex=0;
							bInitialPlayFailed=false;
						}
						// Reads no more than what completes the chunk; if recMinSize were 1280 and
						// 3200 bytes were buffered, at most 800 are read, filling it to 4000.
						int iBytes=Math.min(4000-_iRecordCurrIndex, recMinSize);
						iBytes=record.read(_record_out_buf, AUDIO_RECORD_HEADER.length+_iRecordCurrIndex, iBytes);
						_iRecordCurrIndex+=iBytes;
						if(iBytes<0) {
							notifyRecordFailed();
						} else {
							// A full chunk goes out as one write; a write error reports record
							// failure but the loop continues and the index resets either way,
							// reusing the same header.
							if(_recordSocket!=null && _iRecordCurrIndex>=4000) {
								try {
									_recordOutputStream.write(_record_out_buf,0,AUDIO_RECORD_HEADER.length+4000);
									_recordOutputStream.flush();
								} catch(Exception ex) {
									notifyRecordFailed();
								}
								_iRecordCurrIndex=0;
							}
						}
					}
				}
			} catch(Exception ex) {
				Log.e(TAG, "exception", ex);
			} finally {
				// Both directions and both audio objects are released so each retry starts from
				// nothing.
				CloseUtils.close(is);
				is=null;
				WebCamUtils.close(playbackSocket);
				playbackSocket=null;
				if(track!=null) {
					try {
						track.stop();
						track.release();
					} catch(Exception ex) {}
					track=null;
				}
				if(record!=null) {
					try {
						record.stop();
						record.release();
					} catch(Exception ex) {}
					record=null;
				}
				CloseUtils.close(_recordOutputStream);
				_recordOutputStream=null;
				CloseUtils.close(_recordSocket);
				_recordSocket=null;
			}
			if(bInitialPlayFailed || (!_bIsPlaybackOn && !_bIsRecordOn) || currThread.isInterrupted()) {
				break;
			}
		}
		// Notifications are sent once per run, after the loop, whichever way it ended.
		if(bInitialPlayFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}
}
