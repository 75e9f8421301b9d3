/*
 * Defines what a camera driver offers: URLs and credentials, capability checks, pan/zoom/preset
 * and relay control, two-way audio, extra buttons and port probing. The Stub base supplies
 * defaults: control methods return false, and pan, zoom and extraButton send a key-down followed
 * by a key-up. Stub caches the URL root per camera instance and turns bit options into
 * rotate/mirror settings. It also owns one lazily created AudioStub shared by the microphone
 * (playback) and speaker (record) paths. Stub registers itself as that object's listener, forwards
 * each event to the caller's listener, and then turns that direction off.
 */
package com.obmetra.webcamdrivers.cameras;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.audio.AudioPlaybackListener;
import com.obmetra.audio.AudioRecordListener;
import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.impl.AudioFfmpeg;

public interface CameraInterface
{
	CameraProviderInterface getProvider();
	String getUrlRoot();
	String getUrlWebAdmin();
	String getUsername();
	String getPassword();
	
	boolean hasCapability(int check);
	
	String getCamInstance();
	void setCamInstance(String strCamInstance);
	ScaleState getScaleState();
	void setBitOptions(int bitOptions);
	boolean isOptionSet(int check);
	void logout();

	Bitmap getBitmap(int iWidth, int iHeight, boolean bHasAutoFit);
	boolean isBackgroundForegroundBitmapMethodsDifferent();

	static final String TAG = CameraInterface.class.getName();
	/**
	 * getBytes() uses the platform default charset, which gives one byte per character for this
	 * ASCII text.
	 */
	static final byte[] END_MARKER = "--mybo".getBytes();
	static final byte[] END_MARKER_BINARY = {(byte)'\377', (byte)'\331'};

	boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo);
	
	boolean gotoHomePosition();
	boolean gotoPreset(int iPreset);
	boolean setPreset(int iPreset);
	boolean pan(PanDirection dir);
	boolean panKeyDown(PanDirection dir);
	boolean panKeyUp(PanDirection dir);

	enum ZOOM {IN, OUT};
	boolean zoom(ZOOM dir);
	boolean zoomKeyDown(ZOOM dir);
	boolean zoomKeyUp(ZOOM dir);
	
	boolean setRelay(int iIndex, boolean bOn);
	
	AudioStub createAudio();
	boolean isMicrophoneOn();
	void turnMicrophoneOn(AudioPlaybackListener listener);
	void turnMicrophoneOff();
	boolean isSpeakerOn();
	void turnSpeakerOn(AudioRecordListener listener);
	void turnSpeakerOff();
	
	void lostFocus();
	com.obmetra.webcamdrivers.WebCamUtils.RotateMirror getRotateMirror();
	
	com.obmetra.webcamdrivers.WebCamUtils.TEST_CAMERA_TYPE getTestCameraType();
	
	String getExtraButtonDescription(Context ctx, ExtraButtons.EXTRA_LABEL extra);
	ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iBit);
	ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strBrand);
	
	boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra);
	boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra);
	boolean extraButton(ExtraButtons.EXTRA_LABEL extra);
	
	public abstract static class Stub implements CameraInterface, AudioPlaybackListener, AudioRecordListener
	{
		protected String m_strUrlRoot;
		protected String m_strCamInstance;
		/**
		 * Caches getUrlRoot's result and is cleared by setCamInstance.
		 */
		protected String m_strCamHash;
		
		String m_strUsername;
		String m_strPassword;
		int m_bitOptions;
		CameraProviderInterface m_provider;
		/**
		 * A string literal is interned, so every Stub instance synchronizes on the same monitor.
		 */
		protected String _audioLock;
		ScaleState m_scaleState;

		protected AudioStub _audio;
		
		com.obmetra.webcamdrivers.WebCamUtils.RotateMirror _rotateMirror;
		
		
		/**
		 * Rotation starts at 0 with no mirroring until setBitOptions is called.
		 */
		public Stub(CameraProviderInterface provider, String strUrl, String strUsername, String strPassword, int initialScaleDown)
		{
			m_strUrlRoot = CameraUtils.fixUrlRoot(strUrl);
			m_provider = provider;
			m_strUsername = strUsername;
			m_strPassword = strPassword;
			m_scaleState = new ScaleState(initialScaleDown);
			m_bitOptions = 0;
			_rotateMirror = new com.obmetra.webcamdrivers.WebCamUtils.RotateMirror(0, false);
			_audioLock = "audioLock";
		}
		
		public Stub(CameraProviderInterface provider, String strUrl, String strUsername, String strPassword)
		{
			this(provider, strUrl, strUsername, strPassword, 1);
		}

		public Stub(CameraProviderInterface provider, String strUsername, String strPassword, int initialScaleDown)
		{
			this(provider, null, strUsername, strPassword, initialScaleDown);
		}

		public CameraProviderInterface getProvider()
		{
			return m_provider;
		}
		
		/**
		 * The value is computed once and reused. When the provider has capability 16 and reports
		 * isDvr, the instance is appended, so root R with no instance set gives R/1.
		 */
		public String getUrlRoot()
		{
			// for dvr cams the hash includes the camera instance
			if (m_strCamHash == null)
			{
				if (m_provider.hasCapability(16) && m_provider.isDvr())
					m_strCamHash = m_strUrlRoot + "/" + getCamInstance();
				else
					m_strCamHash = m_strUrlRoot;
			}
			return m_strCamHash;		
		}
		
		public String getUrlWebAdmin()
		{
			// getUrlRoot could include the camera id, we don't want that here
			return m_strUrlRoot + "/";
		}		
 
		public boolean hasCapability(int check)
		{
			return m_provider.hasCapability(check);
		}
		
		
		public String getUsername() { return m_strUsername; }
		public String getPassword() { return m_strPassword; }

		public boolean gotoHomePosition() { return false; }
		public boolean gotoPreset(int iPreset) { return false; }
		public boolean setPreset(int iPreset) { return false; }
		
		/**
		 * The key-up is sent only after a successful key-down, and the result reflects the
		 * key-down alone.
		 */
		public boolean pan(PanDirection dir)
		{
			boolean bReturn = panKeyDown(dir);
			if (bReturn)
				panKeyUp(dir);
			return bReturn;
		}
		
		public boolean panKeyDown(PanDirection dir)
		{
			return false;
		}
			
		public boolean panKeyUp(PanDirection dir)
		{
			return false;
		}
		
		/**
		 * A null or empty instance defaults to "1".
		 */
		public String getCamInstance()
		{
			String output = m_strCamInstance;
			if (output == null || output.length() == 0)
				output = "1";
			return output;
		}

		/**
		 * Clearing the hash makes the next getUrlRoot call rebuild it with the new instance.
		 */
		public void setCamInstance(String strCamInstance)
		{
			m_strCamInstance = strCamInstance;
			m_strCamHash = null;
		}

		public ScaleState getScaleState()
		{
			return m_scaleState;
		}
		
		public boolean zoom(ZOOM dir)
		{
			boolean bReturn = zoomKeyDown(dir);
			if (bReturn)
				zoomKeyUp(dir);
			return bReturn;
		}
		
		public boolean zoomKeyDown(ZOOM dir) { return false; }
		public boolean zoomKeyUp(ZOOM dir) { return false; }

		
		public boolean setRelay(int iIndex, boolean bOn)
		{
			return false;
		}

		
		public AudioStub createAudio()
		{
			return null;
		}
		
		////////////////// AudioStub messages
		
		public boolean isMicrophoneOn()
		{
			return (_audio != null && _audio.isPlaybackOn());
		}
		
		/**
		 * The audio object is created under the lock only if absent. Option 128 requests full
		 * duplex, and passing this as the listener routes failures through playbackFailed. With
		 * the default createAudio, which returns null, the caller's listener gets playbackFailed
		 * right away.
		 */
		public void turnMicrophoneOn(AudioPlaybackListener listener)
		{
			synchronized(_audioLock)
			{
				if (_audio == null)
					_audio = createAudio();
				if (_audio != null)
				{
					if (isOptionSet(128))
						_audio.setFullDuplex();
					_playbackListener = listener;
					_audio.startPlayback(this);
				}
			}
			if (_audio == null)
			{
				if (listener != null)
					listener.playbackFailed();
			}
		}
		
		/**
		 * The shared audio object is dropped only when neither playback nor record is still
		 * active, so turning the microphone off keeps a running speaker alive.
		 */
		public void turnMicrophoneOff()
		{
			synchronized(_audioLock)
			{
				if (_audio != null)
				{
					_audio.stopPlayback();
					if (!_audio.isPlaybackOn() && !_audio.isRecordOn())
						_audio = null;
					_playbackListener = null;
				}
			}
		}
		
		public boolean isSpeakerOn()
		{
			return (_audio != null && _audio.isRecordOn());
		}
		
		public void turnSpeakerOn(AudioRecordListener listener)
		{
			synchronized(_audioLock)
			{
				if (_audio == null)
					_audio = createAudio();
				if (_audio != null)
				{
					if (isOptionSet(128))
						_audio.setFullDuplex();
					_recordListener = listener;
					_audio.startRecord(this);
				}
			}
			if (_audio == null)
			{
				if (listener != null)
					listener.recordFailed();
			}
		}
		
		public void turnSpeakerOff()
		{
			synchronized(_audioLock)
			{
				if (_audio != null)
				{
					_audio.stopRecord();
					if (!_audio.isPlaybackOn() && !_audio.isRecordOn())
						_audio = null;
					_recordListener = null;
				}
			}
		}
		
		public void lostFocus()
		{
		}
		
		public boolean isOptionSet(int check)
		{
			return PerCameraBitOptions.isOptionSet(m_bitOptions, check);
		}
		
		/**
		 * Rebuilds the rotate/mirror pair from the new bits, with bit 512 selecting mirroring.
		 */
		public void setBitOptions(int bitOptions)
		{
			m_bitOptions = bitOptions;
			int iRotate = PerCameraBitOptions.getRotateOption(m_bitOptions);
			boolean bMirror = PerCameraBitOptions.isOptionSet(m_bitOptions, 512);
			_rotateMirror = new WebCamUtils.RotateMirror(iRotate, bMirror);
		}
	
		public com.obmetra.webcamdrivers.WebCamUtils.RotateMirror getRotateMirror()
		{
			return _rotateMirror;
		}

		AudioPlaybackListener _playbackListener;
		/**
		 * The caller's listener is told first. turnMicrophoneOff then clears that listener and may
		 * release the audio object.
		 */
		public void playbackFailed()
		{
			if (_playbackListener != null)
				_playbackListener.playbackFailed();
			
			turnMicrophoneOff();
		}
		public void playbackStopped()
		{
			if (_playbackListener != null)
				_playbackListener.playbackStopped();
			
			turnMicrophoneOff();
		}


		AudioRecordListener _recordListener;
		public void recordFailed()
		{
			if  (_recordListener != null)
				_recordListener.recordFailed();
			
			turnSpeakerOff();
		}
		public void recordStopped()
		{
			if (_recordListener != null)
				_recordListener.recordStopped();
			
			turnSpeakerOff();
		}

		public com.obmetra.webcamdrivers.WebCamUtils.TEST_CAMERA_TYPE getTestCameraType()
		{
			return WebCamUtils.TEST_CAMERA_TYPE.SEND_JUNK_URL_REQUEST;
		}
		
		public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iBit)
		{
			return null;
		}

		public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strBrand)
		{
			return null;
		}

		public String getExtraButtonDescription(Context ctx, ExtraButtons.EXTRA_LABEL extra)
		{
			return extra.getDescription(ctx);
		}
	
		public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra)
		{
			return false;
		}

		public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extra)
		{
			return false;
		}

		public boolean extraButton(ExtraButtons.EXTRA_LABEL extra)
		{
			boolean bSuccess = extraButtonKeyDown(extra);
			if (bSuccess)
				extraButtonKeyUp(extra);
			return bSuccess;
		}
	
		long _lStartPtz;
		/**
		 * Together with downCmdEnd and upCmdStart this holds a move for a minimum time. downCmdEnd
		 * sets _lStartPtz to now plus three quarters of the down command's duration: starting at
		 * 1000 and ending at 1400 gives 1700. At 1800 with a delay of 500, upCmdStart finds a
		 * duration of 100 and sleeps 400. At 1500 the duration is negative, so it sleeps the full
		 * 500. After a failed down, _lStartPtz is 0 and no sleep happens.
		 */
		protected void downCmdStart()
		{
			_lStartPtz = System.currentTimeMillis();
		}
		protected void downCmdEnd(boolean bCmdSuccess)
		{
			long now = System.currentTimeMillis();
			
			if (bCmdSuccess)
			{
				// we want to account for the time actually taken to start this move cmd
				// if we keep just adding the time, then the up cmd will be almost immediate and won't have any effect
				_lStartPtz = (now - _lStartPtz)*3/4 + now;
			}
			else
				_lStartPtz = 0;
		}

		protected void upCmdStart(int iDelayMillis)
		{
			long lDuration = System.currentTimeMillis() - _lStartPtz;
			if (lDuration < iDelayMillis - 50)
				ThreadUtils.sleep(lDuration > 0 ? iDelayMillis - lDuration : iDelayMillis);  // if not positive, sleep the full delay
		}
		
		public void logout()
		{
		}	

		public boolean isBackgroundForegroundBitmapMethodsDifferent()
		{
			return false;
		}

		/**
		 * Each set flag accepts the port if it speaks that protocol, and the flags are combined by
		 * OR. When no flag is set, any port that can connect is accepted.
		 */
		public static boolean canConnectStatic(NetworkUtils.TcpPortProbeInfo tcpProbeInfo, int iPort, boolean bRequireHttpOrRtspOverHttp, boolean bRequireRtspOverTcpUdp, boolean bRequireBinary)
		{
			NetworkUtils.TcpProtocolProbeInfo protInfo = tcpProbeInfo.tcpProbePort(iPort);
			if (bRequireHttpOrRtspOverHttp)
			if (protInfo.isHttp() || protInfo.isRtspOverHttp())
				return true;
			if (bRequireRtspOverTcpUdp)
			if (protInfo.isRtspOverTcpUdp())
				return true;
			if (bRequireBinary)
			if (protInfo.isBinary())
				return true;
			if (!bRequireHttpOrRtspOverHttp && !bRequireRtspOverTcpUdp && !bRequireBinary)
			if (protInfo.canConnect())
				return true;
			return false;
		}
		
		/**
		 * The port is parsed from m_strUrlRoot, with iDefaultPort passed as the fallback.
		 */
		protected boolean canConnectPort(NetworkUtils.TcpPortProbeInfo tcpProbeInfo, int iDefaultPort, boolean bRequireHttpOrRtspOverHttp, boolean bRequireRtspOverTcpUdp, boolean bRequireBinary)
		{
			int iPort;
			{
				Ptr<Integer> pPort = new Ptr<Integer>();
				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, iDefaultPort, null, pPort, null);
				iPort = pPort.get();
			}
			return canConnectStatic(tcpProbeInfo, iPort, bRequireHttpOrRtspOverHttp, bRequireRtspOverTcpUdp, bRequireBinary);
		}
		
		/**
		 * By default the port must answer as HTTP or RTSP over HTTP, with -1 as the fallback port.
		 */
		public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
		{
			return canConnectPort(tcpProbeInfo, -1, true, false, false);
		}

	

		/**
		 * The unlocked null check avoids taking the lock when there is no audio, and the check is
		 * repeated inside the lock. After a frame it sleeps 250 ms. Without one it waits 500 ms,
		 * tries again, and then falls back to the last good frame. The sleeps happen while holding
		 * _audioLock, so audio on/off calls wait meanwhile, and lostFocus is called whenever a
		 * frame is returned.
		 */
		public Bitmap getLastFrameFromAudioFfmpeg()
		{
			Bitmap output = null;

			if (_audio != null)
			{
				synchronized(_audioLock)
				{
					if (_audio != null)
					if (_audio instanceof AudioFfmpeg)
					if (((AudioFfmpeg)_audio).getRetrieveVideo())
					{
						output = ((AudioFfmpeg)_audio).getLastVideoFrame();
						if (output != null)
							ThreadUtils.sleep(250);
						else
						{
						    ThreadUtils.sleep(500);
							output = ((AudioFfmpeg)_audio).getLastVideoFrame();
							if (output == null)
								output = ((AudioFfmpeg)_audio).getLastGoodVideoFrame();
						}
						if (output != null)
							lostFocus();
					}
				}
			}
			return output;
		}
	}
}
