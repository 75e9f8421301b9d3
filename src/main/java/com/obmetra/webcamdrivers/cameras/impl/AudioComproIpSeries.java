/*
 * Gives a Compro IP camera two audio directions on top of AudioFfmpeg. Playback finds an RTSP URL
 * by scraping the camera's view page, and the base class uses it through the PlaybackUrlCallback
 * that this object sets to itself. Recording captures 8 kHz mono PCM from the microphone and
 * encodes it to G.711 µ-law. It streams the result as the body of one long HTTP POST on a raw
 * socket. recordSocketPlay is called repeatedly to send one block per call. recordSocketStop
 * closes only the socket, and recordAudioDispose releases the recorder.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

// Uses RTSP for playback, and POST for recording with G711 ulaw encoding
public class AudioComproIpSeries extends AudioFfmpeg implements AudioFfmpeg.PlaybackUrlCallback
{
	static final String TAG = AudioComproIpSeries.class.getPackage().getName();
	
	String _strUrlRoot;
	String _strUrlRecord;
	String _strUrlPlayback;
	
	NativeLib _recordNativeLib;
	int _recMinSize;
	short[] _record_in_buf;
	byte[] _record_out_buf;
	
	Socket _recordSocket = null;
	OutputStream _recordOutputStream = null;
	AudioRecord _record = null;
	
	public AudioComproIpSeries(String strUrlRoot, String strUrlRecord, String strUsername, String strPassword) 
	{
		// The constructor cannot pass this to super, so it passes null and sets _callback to this
		// object right after.
		super((AudioFfmpeg.PlaybackUrlCallback) null, strUsername, strPassword);
		
		_callback = this;
		
		_strUrlRoot = strUrlRoot;
		_strUrlRecord = strUrlRecord;
	}
	
	@Override
	public String getRtspPlaybackUrl() 
	{
		String rc;
		
		do
		{
			// The URL is cached once found; a failed lookup leaves it null, so the next call
			// fetches the page again.
			if(_strUrlPlayback != null)
			{
				rc = _strUrlPlayback;
				break;
			}
			
			String strUrl = _strUrlRoot + "/cgi-bin/view/index.cgi";
			String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, _strUsername, _strPassword, 15000); 
			if(strHtml == null)
			{
				rc = null;
				break;
			}
			
			final String target = "str+=':";
			int idx = StringUtils.indexOf(strHtml, target, 0, true);
			if(idx < 0)
			{
				rc = null;
				break;
			}
			
			int idx2 = strHtml.indexOf("\"", idx);
			String strPortAndPath = strHtml.substring(idx, idx2);
			
			try
			{
				URL url = new URL(_strUrlRoot);
				String strIp = url.getHost();
				
				_strUrlPlayback = String.format("rtsp://%1$s:%2$s?tcp", strIp, strPortAndPath);
			}
			catch(Exception ignored)
			{
				
			}
			
			rc = _strUrlPlayback;
		}
		while(false);
		
		return rc;
	}

	@Override
	public boolean recordSocketPlay() throws Exception 
	{
		boolean rc;
		int i;
		int iRead;
		
		do
		{
			if(_recordNativeLib == null)
			{
				_recordNativeLib = NativeLib.getNativeLib();
			}
			
			if(_recordSocket == null)
			{
				if(_record == null)
				{
			        _recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);			        
			        // At least 1460 samples per block, so each write carries at least 1460 µ-law
			        // bytes, about 183 ms of audio at 8000 Hz.
			        _recMinSize = Math.max(1460, _recMinSize);
			        
			        _record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
			        _record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize * 4);
					        
					_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
					AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
					        
					// Returning false here is the only failure result. Socket and I/O errors are
					// thrown to the caller instead.
					if(_record.getState() != AudioRecord.STATE_INITIALIZED)
					{
						_record.release();
						_record = null;
						rc = false;
						break;
					}
					_record.startRecording();
				}
				
				URL url = new URL(_strUrlRecord);
				final boolean bSSL = url.getProtocol().startsWith("https");
				String strIpAddress = url.getHost();
				int iPort = url.getPort();				
				if(iPort < 0)
				{
					// Picks the default port when the URL gives none: 443 for https, 80 otherwise.
					iPort = bSSL ? 443 : 80;
				}

				String query = (url.getQuery() != null) ? "?" + url.getQuery() : ""; 
				String strResource = url.getPath() + query;

				_recordSocket = WebCamUtils.createSocketAndConnect(strIpAddress, iPort, bSSL, WebCamUtils.CONN_TIMEOUT, 15000);
				_recordSocket.getInputStream();
				_recordOutputStream = _recordSocket.getOutputStream();
								
				String strReturn = "POST " + strResource + " HTTP/1.1\r\n";
				
				// The request carries no other headers, and the fixed large length lets later
				// calls keep appending audio to the same body without closing the request.
				strReturn += "Content-Length: 409600\r\n\r\n"; // Large content length for a continuous upload
				
				_recordOutputStream.write(strReturn.getBytes());
			}
				        
			i = 0;			
			do
			{
				iRead = _recMinSize - i;
				iRead = _record.read(_record_in_buf, i, iRead);
				if(iRead < 0)
				{
					Log.e(TAG, "not enough audiorecord samples!");
					break;
				}
				
				i += iRead;				
			}
			while((i < _recMinSize) && ( (_bIsPlaybackOn == true) || (_bIsRecordOn == true) ));
				
			do
			{
				if(i > 0)
				{
					// Each 16-bit sample becomes one µ-law byte, so i samples are written as i
					// bytes.
					_recordNativeLib.g711_linear2ulawBlock(_record_in_buf, i, _record_out_buf);					
					_recordOutputStream.write(_record_out_buf, 0, i);
				}
				
				break;
			}
			while(false);
						
			rc = true;
		}
		while(false);
		
		return rc;
	}

	@Override
	public void recordSocketStop() 
	{
		// Closes only the upload connection; the AudioRecord keeps running, so the next
		// recordSocketPlay reconnects without setting up the recorder again.
		if((_recordOutputStream != null) || (_recordSocket != null))
		{
			CloseUtils.close(_recordOutputStream);
			_recordOutputStream = null;
			
			CloseUtils.close(_recordSocket);
			_recordSocket = null;
		}
	}

	@Override
	public void recordAudioDispose() 
	{
		if(_record != null)
		{
			try
			{
				// Errors from stop or release are ignored so that the field is still cleared. A
				// later recordSocketPlay then creates a new recorder.
				_record.stop();
				_record.release();
			}
			catch(Exception e)
			{
				
			}
			
			_record = null;
		}
	}
	
	
}
