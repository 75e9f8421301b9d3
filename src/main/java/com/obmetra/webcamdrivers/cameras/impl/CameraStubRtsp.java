package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.libffmpeg.NativeLib;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.nio.ByteBuffer;

/**
 * Base of the RTSP and container-stream drivers: a subclass builds the stream URL in getRtspUrl,
 * this class opens it through the native container reader, hands back the latest decoded video
 * frame and pushes the decoded audio to the AudioPushBlocks that createAudio returns.
 */
public abstract class CameraStubRtsp extends CameraInterface.Stub implements AudioStub.RecordOnlyDelegate
{
	static final String TAG = CameraStubRtsp.class.getSimpleName();

	static final int AUDIO_BLOCK_SIZE = 8192;

	protected final NativeLib _nativeLib = new NativeLib();

	/** Frames decoded before the first key frame are dropped unless a subclass clears this. */
	protected boolean _bIgnoreInitialNonKeyFrames = true;

	/** Packets read without a decoded video frame before the stream is given up. */
	protected int _iPacketsBeforeGivingUpOnVideo = 300;

	long _decoder;
	ByteBuffer _videoBuffer;
	Bitmap _lastVideoFrame;
	byte[] _audioBlock;

	public CameraStubRtsp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * The stream to open; by default the URL that was entered, with the credentials embedded
	 * (eg. http://user:pass@host:80/stream.asf).
	 */
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		return addAuthToHttpUrl(getUrlRoot(), getUsername(), getPassword());
	}

	/**
	 * Turns an http:// (or rtsp://) URL into an rtsp:// URL carrying the credentials. RTSP over TCP
	 * is asked for with a "tcp" option and RTSP tunnelled over HTTP with an "http" option after the
	 * query, as the ffmpeg RTSP reader takes them; with neither, plain RTSP over UDP is used.
	 */
	public static String convertHttpUrlToRtsp(String strUrl, String strUsername, String strPassword, boolean bTcp, boolean bHttpTunnel)
	{
		if (strUrl == null)
			return null;
		int iScheme = strUrl.indexOf("://");
		String output = "rtsp" + (iScheme >= 0 ? strUrl.substring(iScheme) : "://" + strUrl);
		output = addAuthToHttpUrl(output, strUsername, strPassword);
		if (bTcp || bHttpTunnel)
			output += (output.indexOf('?') >= 0 ? "&" : "?") + (bTcp ? "tcp" : "http");
		return output;
	}

	/**
	 * The credentials are embedded in the returned URL (scheme://user:pass@host...), url-encoded;
	 * a URL without a user name or that already holds credentials is returned as it is.
	 */
	public static String addAuthToHttpUrl(String strUrl, String strUsername, String strPassword)
	{
		if (strUrl == null || strUsername == null || strUsername.length() == 0)
			return strUrl;
		int iStart = strUrl.indexOf("://");
		if (iStart < 0)
			return strUrl;
		iStart += 3;
		int iEnd = strUrl.indexOf('/', iStart);
		if (strUrl.substring(iStart, iEnd < 0 ? strUrl.length() : iEnd).indexOf('@') >= 0)
			return strUrl;
		String strAuth = EncodingUtils.urlEncode(strUsername);
		if (strPassword != null && strPassword.length() > 0)
			strAuth += ":" + EncodingUtils.urlEncode(strPassword);
		return strUrl.substring(0, iStart) + strAuth + "@" + strUrl.substring(iStart);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		if (!NativeLib._bNativeLoaded)
			return null;
		Bitmap bmOutput = null;
		synchronized (_nativeLib)
		{
			try
			{
				if (_decoder == 0 && !connect(iScreenWidth, iScreenHeight, bIsVisible))
					return null;
				for (int iPackets = 0; bmOutput == null && iPackets < _iPacketsBeforeGivingUpOnVideo
						&& !Thread.currentThread().isInterrupted(); iPackets++)
				{
					if (_nativeLib.readNextPacket(_decoder) < 0)
						break;
					pushDecodedAudio();
					if (_nativeLib.isVideoReady(_decoder))
						bmOutput = copyDecodedFrame();
				}
			}
			catch (Exception e)
			{
				Log.d(TAG, "rtsp stream failed", e);
				bmOutput = null;
			}
		}
		if (bmOutput == null || !bIsVisible || Thread.currentThread().isInterrupted())
			lostFocus();
		return bmOutput;
	}

	boolean connect(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		String strUrl = getRtspUrl(iScreenWidth, iScreenHeight, bIsVisible);
		if (strUrl == null)
			return false;
		int iAudioStream = isMicrophoneOn() ? -1 : NativeLib.PREFER_NO_STREAM;
		_decoder = _nativeLib.initContainerPath(strUrl, 0, 0, -1, iAudioStream);
		if (_decoder == 0)
			return false;
		Mpeg4Utils.g_decoderInstanceCount++;
		_nativeLib.setContainerDestVideoColorSpace(_decoder, NativeLib.eDVCS_RGB565);
		if (_bIgnoreInitialNonKeyFrames)
			_nativeLib.setIgnoreInitialNonKeyFrames(_decoder);
		int iResult = _nativeLib.connectContainer(_decoder);
		if (iResult < 0 || (iResult & NativeLib.CONNECT_RESULT_BIT_VIDEO) == 0)
		{
			disconnect();
			return false;
		}
		return true;
	}

	Bitmap copyDecodedFrame()
	{
		int iWidth = _nativeLib.getDecodedVideoWidth(_decoder);
		int iHeight = _nativeLib.getDecodedVideoHeight(_decoder);
		if (iWidth <= 0 || iHeight <= 0)
			return null;
		if (_lastVideoFrame == null || _lastVideoFrame.getWidth() != iWidth || _lastVideoFrame.getHeight() != iHeight)
		{
			// RGB_565 takes 2 bytes a pixel
			_videoBuffer = ByteBuffer.allocateDirect(iWidth * iHeight * 2);
			_lastVideoFrame = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		}
		_videoBuffer.rewind();
		if (_nativeLib.getDecodedVideoRGBDirect(_decoder, _videoBuffer) <= 0)
			return null;
		_videoBuffer.rewind();
		_lastVideoFrame.copyPixelsFromBuffer(_videoBuffer);
		return _lastVideoFrame.copy(Bitmap.Config.RGB_565, false);
	}

	/** Decoded audio goes to the playing AudioPushBlocks, or is dropped so the decoder doesn't fill up. */
	void pushDecodedAudio()
	{
		while (_nativeLib.isAudioReady(_decoder) > 0)
		{
			AudioStub audio = _audio;
			if (audio instanceof AudioPushBlocks && audio.isPlaybackOn())
			{
				if (_audioBlock == null)
					_audioBlock = new byte[AUDIO_BLOCK_SIZE];
				int iRead = _nativeLib.getDecodedAudio(_decoder, _audioBlock, _audioBlock.length);
				if (iRead <= 0)
					break;
				((AudioPushBlocks) audio).addPlaybackBlock(_audioBlock, 0, iRead);
			}
			else
				_nativeLib.clearDecodedAudio(_decoder);
		}
	}

	void disconnect()
	{
		if (_decoder != 0)
		{
			_nativeLib.disconnectContainer(_decoder);
			_nativeLib.deallocContainer(_decoder);
			_decoder = 0;
			Mpeg4Utils.g_decoderInstanceCount--;
		}
	}

	/** Stops the stream; the next getBitmap connects again. */
	@Override
	public void lostFocus()
	{
		synchronized (_nativeLib)
		{
			disconnect();
		}
	}

	/** Listening plays the stream's own audio (16-bit PCM, 8 kHz), recording goes to the delegate hooks below. */
	@Override
	public AudioStub createAudio()
	{
		// the stream is reopened with its audio on the next getBitmap
		lostFocus();
		AudioPushBlocks output = new AudioPushBlocks(AudioPushBlocks.ENCODING.PCM_16BIT, AUDIO_BLOCK_SIZE);
		output.setRecordOnlyDelegate(this);
		return output;
	}

	@Override
	public boolean recordSocketPlay() throws Exception
	{
		return false;
	}

	@Override
	public void recordSocketStop()
	{
	}

	@Override
	public void recordAudioDispose()
	{
	}

	/** Provider defaults of the RTSP drivers: a custom port, 554, labelled as the RTSP port. */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel, int iCapabilities)
		{
			super(strCategory, strModel, iCapabilities);
		}

		@Override
		public PROTOCOL getProtocol()
		{
			return PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public int getDefaultPort()
		{
			return 554;
		}

		@Override
		public String getPortLabel()
		{
			return "RTSP Port";
		}
	}
}
