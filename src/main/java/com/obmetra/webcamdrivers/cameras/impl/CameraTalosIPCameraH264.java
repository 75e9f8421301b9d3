/*
 * Drives a family of IP cameras that share one CGI interface. Frames come first from the ffmpeg
 * audio/video stream and otherwise from JPEG snapshot URLs. Pan, zoom, presets, focus, iris,
 * patrol, infrared light and motion detection are sent as GET requests, and each counts as
 * successful when the response text is non-null. getBitmap resolves the real URL root after any
 * HTTP 302 redirect and caches it in _strRealUrlRoot, which the control, snapshot and audio URLs
 * are all built from. createAudio builds an ffmpeg stream and attaches a RecordPart, which
 * negotiates a talk session with call_invite and call_ack and then streams encoded microphone
 * packets over a raw socket.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraTalosIPCameraH264 extends CameraInterface.Stub
{
	public static final String CAMERA_ICAM_H264 = "ICam+ H264";
	public static final String CAMERA_EASYN_HS691 = "EasyN HS-691";
	public static final String CAMERA_TALOS_IPCAM_H264 = "Talos IP Camera H264";
	public static final String CAMERA_WANSVIEW_NC530 = "Wansview NC530";
	public static final String CAMERA_SMARTEYE_NC530 = "SmartEye NC530";
	public static final String CAMERA_FOSCAM_FI8602 = "Foscam FI8602";
	public static final String CAMERA_FOSCAM_FI8608 = "Foscam FI8608";
	public static final String CAMERA_FOSCAM_FI8620 = "Foscam FI8620";
	public static final String CAMERA_FOSCAM_FI9820 = "Foscam FI9820";
	public static final String CAMERA_EASYSE_H2 = "EasySE H2";
	public static final String CAMERA_VONNIC_C909IP = "Vonnic C909IP";
	public static final String CAMERA_DERICAM_H501 = "Dericam H501";
	public static final String CAMERA_PROCCTV_H5523W = "PROCCTV H5523w";
	public static final String CAMERA_LOFTEK_HDX2640 = "Loftek HDX 2640";
	public static final String CAMERA_TIMHILLONE_UC7008WH = "Timhillone UC7008WH";
	
	/**
	 * Full-size snapshot path, used only when the screen is wider than 160 pixels and full-size
	 * snapshots have not failed yet; otherwise the small path below is used.
	 */
	static final String URL_PATH_IMAGE = "/snap.jpg";
	static final String URL_PATH_IMAGE_SMALL = "/tmpfs/auto.jpg";
	
	/**
	 * URL root after following any 302 redirect from m_strUrlRoot. It is resolved on the first
	 * getBitmap that needs a snapshot and then reused; while the lookup returns null it is retried
	 * on every call.
	 */
	String _strRealUrlRoot;
	/**
	 * Cleared once a full-size snapshot load fails and never set back, so every later frame uses
	 * the small path.
	 */
	boolean _bSnapAvailable = true;
	
	/**
	 * Registers a model under the fixed CAPABILITIES mask, always reports that it is not a DVR,
	 * and supplies a user hint through getComment.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		@Override
		public String getComment()
		{
			return "Audio may take some time to start. Enter stream number in Ch.# field.";
		}
		
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public boolean isDvr()
		{
			return false;
		}
	}  
	
	public CameraTalosIPCameraH264(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Capability mask handed unchanged to every CameraProvider.
	 */
	static final int CAPABILITIES = 53535;

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		// The ffmpeg stream's latest frame wins; HTTP snapshots are tried only when it yields
		// null.
		Bitmap output = getLastFrameFromAudioFfmpeg();
		if (output == null)
		{
			if (_strRealUrlRoot == null) _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
			if (_strRealUrlRoot == null)
			{
				output = null;
			}
			else
			{
				// Example: a width of 320 with snapshots still available loads _strRealUrlRoot +
				// "/snap.jpg", while a width of 160 or less always loads "/tmpfs/auto.jpg".
				String path = ((iScreenWidth > 160) && _bSnapAvailable) ? URL_PATH_IMAGE : URL_PATH_IMAGE_SMALL;
				String strUrl = _strRealUrlRoot + path;
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
				// The interrupt check stops a cancelled load from being taken as a missing
				// snapshot, which would otherwise disable the full-size path for good.
				if (output == null && _bSnapAvailable && (! Thread.currentThread().isInterrupted()))
				{
					_bSnapAvailable = false;
					getScaleState().setInitialScaleDown(1, 1);
					// This recursion goes only one level deep, because the flag is now false, so
					// the second call picks the small path and cannot reach this branch again.
					output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
		}
		return output; 
	}
	  
	@Override
	public boolean gotoHomePosition()
	{
		// Goes to camera preset index 0, which is the same index that gotoPreset(1) sends in its
		// second request.
		String strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=goto&-number=" + 0;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (text != null);
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		// Each user preset is sent twice, first at index (iPreset-1)*2+30 and then at iPreset-1;
		// for example, preset 3 sends 34 and then 2. The first result is ignored, and only the
		// second decides the return value.
		String strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=goto&-number=" + ((iPreset-1) * 2 + 30);
		WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(), null, 15000);
		strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=goto&-number=" + (iPreset-1);
		return (WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(), null, 15000) != null);
	}
	
	
	@Override
	public boolean setPreset(int iPreset)
	{
		// Stores the current position under both indices that gotoPreset uses, so either request
		// reaches the same position.
		String strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=set&-status=1&-number=" + ((iPreset-1) * 2 + 30);
		WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(), null, 15000);
		strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/preset.cgi?-act=set&-status=1&-number=" + (iPreset-1);
		return (WebCamUtils.loadWebCamText(strUrl, getUsername(), getPassword(), null, 15000) != null);
	}

	/**
	 * Moves one step in the given direction. Directions other than the four listed build no URL
	 * and return false without any request. downCmdStart and downCmdEnd bracket the request, and
	 * downCmdEnd receives its result.
	 */
	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean bResult = false;
		String strUrl = null;
		switch (pan)
		{
			case Left:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=left";
				break;
			case Right:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=right";
				break;
			case Up:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=up";
				break;
			case Down:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=down";
				break;
		}
		if (strUrl != null)
		{
			downCmdStart();
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bResult = (text != null);
			downCmdEnd(bResult);
		}
		return bResult;
	}
	
	/**
	 * Whatever the direction, this sends one stop command, after upCmdStart(200).
	 */
	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		upCmdStart(200);
		String strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=stop";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (text != null);
	}
	

	/**
	 * Works like panKeyDown, using the zoomin and zoomout actions of the same CGI.
	 */
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir)
	{
		boolean bResult = false;
		String strUrl = null;
		switch (dir)
		{
			case IN:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=zoomin";
				break;
			case OUT:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=zoomout";
				break;
		}
		if (strUrl != null)
		{
			downCmdStart();
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			bResult = (text != null);
			downCmdEnd(bResult);
		}
		return bResult;
		
	}
	 
	/**
	 * Zoom uses the same stop action as panning, so releasing zoom also stops any pan in progress.
	 */
	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM dir)
	{
		upCmdStart(200);
		String strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=stop";
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (text != null);
	}
	
	////////////////////////////////
	//AUDIO
	////////////////////////////////
	static final byte[] AUDIO_HEADER_G711 = new byte[]{
		   0x24, 0x00, 0x00, (byte) 0xb0, (byte) 0x80, 0x61, 0x00, 0x00,
		   0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		   0x00, 0x01, 0x50, 0x00
		};
	  
	/**
	 * Fixed prefix written before every G.726 packet, just as AUDIO_HEADER_G711 precedes every
	 * G.711 packet; the bytes are sent as they stand.
	 */
	static final byte[] AUDIO_HEADER_G726_16K = new byte[]{
		   0x24, 0x00, 0x00, 0x38, (byte) 0x80, 0x61, 0x00, 0x00, 0x00,
		   0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x14, 0x00
		};
	    
	
	/**
	 * Talk codec chosen during negotiation. It starts as G711 and becomes G726_16K only when the
	 * G.711 invite's status read returns -1.
	 */
	enum ENCODING
	{
		G711,
		G726_16K,
	}

	  
	
	/**
	 * Talk-back delegate for the ffmpeg audio stub. It owns the microphone AudioRecord, the talk
	 * socket and the sample buffers. Negotiation happens only while _recordSocket is null, and
	 * each call to recordSocketPlay then sends at most one packet. recordSocketStop drops the
	 * socket but keeps the microphone, and recordAudioDispose releases the microphone.
	 */
	public class RecordPart implements AudioStub.RecordOnlyDelegate
	{
		Socket _recordSocket = null;
		OutputStream _recordOutputStream = null;
		short[] _record_in_buf;
		byte[] _record_out_buf;
		AudioRecord _record = null;
		int _recMinSize;
		NativeLib _recordNativeLib;
		AudioStub _parent;
		/**
		 * Samples per packet; at 8000 Hz, 160 samples are 20 ms of audio.
		 */
		static final int SAMPLE_SIZE = 160;
		
		public RecordPart(AudioStub parent)
		{
			_parent = parent;
		}
		
		/**
		 * Used only for g726_init. The encoder state it fills lives in the static
		 * NativeLib._g726EncoderState, so every RecordPart shares it.
		 */
		NativeLib nativeLib = NativeLib.getNativeLib();
		ENCODING _encoding = ENCODING.G711;
		
		
		public boolean recordSocketPlay() throws Exception
		{
			if (_recordNativeLib == null) _recordNativeLib = NativeLib.getNativeLib();
			if (_recordSocket == null)
			{
				if (_record == null) //setup audio
				{
					// getMinBufferSize returns bytes; raising the result to at least SAMPLE_SIZE
					// keeps the sizes derived from it no smaller than 160.
					_recMinSize = AudioRecord.getMinBufferSize(8000,
							AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT);

					_recMinSize = Math.max(SAMPLE_SIZE , _recMinSize);
					_record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
					_record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize*2);
					_record = new AudioRecord(
							MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
					// Releasing and nulling on a failed init makes the next call try the
					// microphone setup again from scratch.
					if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
						_record.release();
						_record = null;
						return false;
					}
					_record.startRecording();
				}
				
				//Make a new socket and start the recording HTTP request
				_recordSocket = WebCamUtils.createSocketAndConnect(_strRealUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
				InputStream recordInputStream = _recordSocket.getInputStream();
				_recordOutputStream = _recordSocket.getOutputStream();
				
				StringBuilder request = new StringBuilder();
				request.append("POST " + m_strUrlRoot + "/call_invite HTTP/1.1\r\n");
				request.append("User-Agent: hisilicon-Client\r\n");
				request.append("Content-Type: application/octet-stream\r\n");
				// The value counts the body lines after the blank line: 19 + 36 + 36 + 18 = 109
				// bytes. It must be recounted if any body line changes.
				request.append("Content-Length: 109\r\n");
				request.append("Authorization: " + getUsername() + " " + getPassword() + "\r\n");
				request.append("\r\n");
				request.append("Audio-Channel: 12\r\n");
				request.append("AEnc-Ability: g711A 2115901700 0 1\r\n");
				request.append("Transport-Ability: udp RTP/tcp RTP\r\n");
				request.append("Audio-Port: 1200\r\n");
				_recordOutputStream.write(request.toString().getBytes());
				
				// A status read of -1 leads to a second offer, using G.726 on a fresh socket; any
				// other status except 200 aborts.
				int iStatusCode = WebCamUtils.readStatusCode(recordInputStream);
				if (iStatusCode == -1)
				{
					//start over with G726
					CloseUtils.close(_recordOutputStream);
					_recordOutputStream = null;
					CloseUtils.close(_recordSocket);
					_recordSocket = null;
					_recordSocket = WebCamUtils.createSocketAndConnect(_strRealUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
					recordInputStream = _recordSocket.getInputStream();
					_recordOutputStream = _recordSocket.getOutputStream();
					request.setLength(0);
					request.append("POST " + m_strUrlRoot + "/call_invite HTTP/1.1\r\n");
					request.append("User-Agent: hisilicon-Client\r\n");
					request.append("Content-Type: application/octet-stream\r\n");
					// The body is 19 + 31 + 36 + 18 = 104 bytes, because the G.726 ability line is
					// 5 bytes shorter than the G.711 one.
					request.append("Content-Length: 104\r\n");
					request.append("Authorization: " + getUsername() + " " + getPassword() + "\r\n");
					request.append("\r\n");
					request.append("Audio-Channel: 12\r\n");
					request.append("AEnc-Ability: g726 245636 0 1\r\n");
					request.append("Transport-Ability: udp RTP/tcp RTP\r\n");
					request.append("Audio-Port: 1200\r\n");
					_recordOutputStream.write(request.toString().getBytes());
					if (WebCamUtils.readStatusCode(recordInputStream) != 200) return false;
					_encoding = ENCODING.G726_16K;
				}
				else if (iStatusCode != 200)
				{
					return false;
				}
				
				
				switch (_encoding)
				{
					case G711:
						break;
					case G726_16K:
						// The encoder state is re-initialised with these arguments each time a
						// G.726 session is negotiated, before any packet is encoded.
						NativeLib._g726EncoderState = nativeLib.g726_init(NativeLib._g726EncoderState, 16000, 0, 2);
						break;
					default:
						return false;
				}
				
				// After the status line, this reads the headers and then exactly Content-Length
				// bytes of body; a missing or non-positive length aborts the session.
				String strHeaders = WebCamUtils.readResponseHeaders(recordInputStream);
				String strLength = WebCamUtils.getHeaderValue(WebCamUtils.getHeaders(strHeaders), "Content-Length");
				int iLength = StringUtils.toint(strLength, -1);
				if (iLength <= 0) return false;
				
				String strHtml = ResourceUtils.readAsStringFromInputStream(recordInputStream, iLength, iLength);
				
				
				// The session ID is the body text after "Session-ID: " up to the next carriage
				// return; without it there is nothing to acknowledge.
				String strSessionId = StringUtils.getValueBetween(strHtml, "Session-ID: ", "\r");
				if (strSessionId == null) return false;

				// The acknowledgement echoes the session ID and no response is read. From here on
				// the socket carries only audio packets.
				request.setLength(0);
				request.append("POST " + m_strUrlRoot + "/call_ack HTTP/1.1\r\n");
				request.append("User-Agent: hisilicon-Client\r\n");
				request.append("Content-Type: application/octet-stream\r\n");
				request.append("Authorization: " + getUsername() + " " + getPassword() + "\r\n");
				request.append("\r\n");
				request.append("Session-ID : " + strSessionId + "\r\n");
				request.append("\r\n");
				_recordOutputStream.write(request.toString().getBytes());
			}
			

			// Collects up to SAMPLE_SIZE samples. For example, reads of 100 and then 60 samples
			// reach 160 and stop. A short read keeps waiting only while playback or recording is
			// still on, and a negative read ends the loop with whatever was already captured.
			int iSamples = 0;
		    while (true)
		    {
		    	//fill buffer
		    	int iRemain = SAMPLE_SIZE - iSamples;
		    	int iSamplesCaptured = _record.read(_record_in_buf, iSamples, iRemain);
		    	
		    	if (iSamplesCaptured < 0)
		    	{
		    		Log.e(TAG, "not enough audiorecord samples!");
		    		break;
		    	}
		    	
		    	iSamples += iSamplesCaptured;
		    	if (iSamples < SAMPLE_SIZE)
		    	{
		    		if (! (_parent.isPlaybackOn() || _parent.isRecordOn()))
		    		{
		    			break;
		    		}
		    	}
		    	else
		    	{
		    		break;
		    	}
		    }
		    
		    // A-law produces one byte per sample, so G.711 writes iSamples bytes; G.726 writes the
		    // byte count returned by the encoder. Zero samples send nothing and still return true.
		    if (iSamples > 0)
		    {
				switch (_encoding)
				{
					case G711:
						_recordNativeLib.g711_linear2alawBlock(_record_in_buf, iSamples, _record_out_buf);
						_recordOutputStream.write(AUDIO_HEADER_G711);
						_recordOutputStream.write(_record_out_buf, 0, iSamples);
						return true;
					case G726_16K:
						int iBytes = _recordNativeLib.g726_encode(NativeLib._g726EncoderState, _record_out_buf, _record_in_buf, iSamples);
						_recordOutputStream.write(AUDIO_HEADER_G726_16K);
						_recordOutputStream.write(_record_out_buf, 0, iBytes);
						return true;
					default:
						return false;
				}
		    }
		    else
		    {
		    	return true;
		    }
		    
		}
		
		/**
		 * Closes the stream before the socket and nulls both, so the next recordSocketPlay
		 * negotiates a new session; the microphone keeps running.
		 */
		public void recordSocketStop()
		{
			if (_recordOutputStream != null || _recordSocket != null)
			{
				CloseUtils.close(_recordOutputStream);
				_recordOutputStream = null;
				CloseUtils.close(_recordSocket);
				_recordSocket = null;
			}
	    }

		/**
		 * Errors from stop or release are swallowed, and the field is nulled regardless, so the
		 * next play rebuilds the recorder.
		 */
		public void recordAudioDispose()
		{
			if (_record != null)
			{
				try
				{
					_record.stop();
					_record.release();
				}
				catch (Exception e) { }
				_record = null;
			}
	    }
		

	}

	@Override
	public AudioStub createAudio()
	{
		String strUrl = String.format("%1$s/iphone/1%2$s?%3$s:%4$s&", _strRealUrlRoot, getCamInstance(), getUsername(), getPassword());
		AudioRtspFfmpeg output = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
		// Video retrieval is switched on unless option 32 is set.
		if (! isOptionSet(32))
		{
			output.setRetrieveVideo(true);
		}
		// The stub is passed in as parent so that RecordPart's capture loop can check isPlaybackOn
		// and isRecordOn.
		RecordPart recordPart = new RecordPart(output);
		output.setRecordOnlyDelegate(recordPart);
		return output;
	}
	
	/**
	 * Array order defines the button indices resolved by getExtraButtonLabel; the last three
	 * labels open the submenus returned by getExtraButtonList.
	 */
	final static EXTRA_LABEL[] g_extraLabels = new EXTRA_LABEL[]
	{
		EXTRA_LABEL.FOCUS_DECR,
		EXTRA_LABEL.FOCUS_INCR,
		EXTRA_LABEL.IRIS_DECR,
		EXTRA_LABEL.IRIS_INCR,
		EXTRA_LABEL.LIGHT_OPTIONS,
		EXTRA_LABEL.PATROL_OPTIONS,
		EXTRA_LABEL.MOTION_OPTIONS,
	};
	
	@Override
	public EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	/**
	 * Matches the label text against the three option labels; any other label gets null.
	 */
	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		EXTRA_LABEL[] output = null;
		if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
		{
			output = ExtraButtons.g_extraLabelsLight;			
		}
		else if (EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel))
		{
			output = g_extraLabelsPatrol;
		}
		else if (EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
		{
			output = ExtraButtons.g_extraLabelsMotion;
		}
			
		return output;
	}
	
	/**
	 * Patrol submenu; extraButtonKeyDown maps these entries to hscan, vscan and stop.
	 */
	final static EXTRA_LABEL[] g_extraLabelsPatrol = new EXTRA_LABEL[]
	{
		EXTRA_LABEL.PAN_HORZ,
		EXTRA_LABEL.PAN_VERT,
		EXTRA_LABEL.STOP,
	};

	/**
	 * Sends one GET for the button. Focus and iris use single steps like panning, the scans send
	 * no step, the infrared light is switched open or closed, and motion detection sets -enable to
	 * 1 for MOTION_ON or 0 for MOTION_OFF.
	 */
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra)
	{
		String strUrl = null;
		switch (extra)
		{
			case FOCUS_DECR:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=focusout";
				break;
			case FOCUS_INCR:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=focusin";
				break;
			case IRIS_DECR:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=apertureout";
				break;
			case IRIS_INCR:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=aperturein";
				break;
			case PAN_VERT:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-act=vscan";
				break;
			case PAN_HORZ:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-act=hscan";
				break;
			case STOP:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=stop";
				break;
			case LIGHT_ON:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/param.cgi?cmd=setinfra&-status=open";
				break;				
			case LIGHT_OFF:
				strUrl = _strRealUrlRoot + "/web/cgi-bin/hi3510/param.cgi?cmd=setinfra&-status=close";
				break;
			case MOTION_ON:					
			case MOTION_OFF:
				strUrl = _strRealUrlRoot + String.format("/web/cgi-bin/hi3510/param.cgi?cmd=setmdattr&-name=1&-enable=%1$d&-chn=1", (extra == EXTRA_LABEL.MOTION_ON) ? 1 : 0);
				break;
		}
		
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return (strHtml != null);
		
	}

}
