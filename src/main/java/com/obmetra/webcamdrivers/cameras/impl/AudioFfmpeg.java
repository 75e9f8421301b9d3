/*
 * Plays a camera's audio through a native ffmpeg container, can keep the latest decoded video
 * frame as a Bitmap, and hands recording to a RecordOnlyDelegate. run opens the container for the
 * playback URL, which is either fixed at construction or fetched from PlaybackUrlCallback on first
 * use. It then reads packets, writes decoded 8 kHz PCM to an AudioTrack and, when asked, copies
 * video frames into _lastVideoFrame for getLastVideoFrame to hand out. Unless full duplex is set,
 * record mode stops playback; in full duplex, decoded audio is discarded while recording. After a
 * first successful start, the outer loop reconnects on error.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.libffmpeg.NativeLib;
import com.obmetra.mpeg4.Mpeg4Utils;

import java.nio.ByteBuffer;

public class AudioFfmpeg extends AudioStub implements AudioStub.RecordOnlyDelegate {
	static final String TAG = AudioFfmpeg.class.getPackage().getName();

	public interface PlaybackUrlCallback {
		public String getRtspPlaybackUrl();
	}

	/**
	 * Playback URL with credentials added by postProcessPlaybackUrl; stays null until the callback
	 * supplies it when the object is built with a PlaybackUrlCallback.
	 */
	String _strPlayback;
	PlaybackUrlCallback _callback;

	String _strUsername;
	String _strPassword;

	/**
	 * Receives decoded PCM and holds at least 8192 bytes, or the AudioTrack minimum if that is
	 * larger.
	 */
	ByteBuffer _playback_in_buf;

	boolean _bRetrieveVideo;
	/**
	 * Set true once getLastVideoFrame hands out the current frame, and false when run copies in a
	 * new one; run decodes a new frame only while this is true or no frame exists yet.
	 */
	boolean _bLastVideoFrameRetrieved;

	public void setRetrieveVideo(boolean bRetrieveVideo) {
		_bRetrieveVideo = bRetrieveVideo;
	}

	public boolean getRetrieveVideo() {
		return _bRetrieveVideo;
	}

	Bitmap _lastVideoFrame;

	ByteBuffer _videoBuffer;

	/**
	 * Get last video frame if it hasn't already been retrieved
	 */
	public Bitmap getLastVideoFrame() {
		Bitmap bitmap;

		// The returned Bitmap is the same object that run overwrites in place, so its pixels can
		// change as soon as the next frame is decoded.
		if (_bLastVideoFrameRetrieved)
			bitmap = null;
		else {
			_bLastVideoFrameRetrieved = true;
			bitmap = _lastVideoFrame;
		}

		return bitmap;
	}

	/**
	 * Returns last video frame always (even if it was already retrieved)
	 */
	public Bitmap getLastGoodVideoFrame() {
		// Same Bitmap that run overwrites, or null before the first frame.
		return _lastVideoFrame;
	}

	/**
	 * Native container handle, where 0 means none is open; each open handle is counted once in
	 * Mpeg4Utils.g_decoderInstanceCount.
	 */
	long _rtspDecoder;

	public AudioFfmpeg(String strPlayback, String strUsername, String strPassword) {
		_strPlayback = postProcessPlaybackUrl(strPlayback, strUsername, strPassword);
		_callback = null;

		_strUsername = strUsername;
		_strPassword = strPassword;

		_bRetrieveVideo = false;
		_bLastVideoFrameRetrieved = false;
		_lastVideoFrame = null;
		_rtspDecoder = 0;
	}

	public AudioFfmpeg(PlaybackUrlCallback callback, String strUsername, String strPassword) {
		// URL resolution waits until run starts playback, so the callback is called on the worker
		// thread.
		_strPlayback = null;
		_callback = callback;

		_strUsername = strUsername;
		_strPassword = strPassword;

		_bRetrieveVideo = false;
		_bLastVideoFrameRetrieved = false;
		_lastVideoFrame = null;
		_rtspDecoder = 0;
	}

	/**
	 * Adds the credentials to the URL; it is called from the first constructor and from run when
	 * the callback supplies the URL, and subclasses may override it.
	 */
	protected String postProcessPlaybackUrl(String strUrl, String strUsername, String strPassword) {
		String output = CameraStubRtsp.addAuthToHttpUrl(strUrl, strUsername, strPassword);
		return output;
	}

	void rtspDisconnectAndRelease(NativeLib nativeLib) {
		// Disconnects, frees the container and lowers the count raised at open; zeroing the handle
		// makes a second call do nothing, which the finally block relies on.
		if (_rtspDecoder != 0) {
			nativeLib.disconnectContainer(_rtspDecoder);
			nativeLib.deallocContainer(_rtspDecoder);
			_rtspDecoder = 0;
			Mpeg4Utils.g_decoderInstanceCount--;
		}
	}

	@Override
	public void run() {
		boolean bStartupFailed = true;

		AudioTrack audioTrack = null;

		NativeLib nativeLib = new NativeLib();
		Thread currentThread = Thread.currentThread();
		do {
			try {
				com.obmetra.audio.NativeLib.getNativeLib();
				ThreadLocalVariables.getPtrInteger();

				while (true) {
					if (currentThread.isInterrupted()) {
						break;
					}

					// Playback runs when recording is off or in full duplex; in half duplex the
					// delegate's upload is stopped first.
					if (!_bIsRecordOn || _bFullDuplex) {
						if (!_bFullDuplex)
							recordSocketStop();

						if (_bIsPlaybackOn) {
							if (_rtspDecoder == 0) {
								// The callback is consulted only while no URL is known, so the URL
								// it returns is kept for every reconnect.
								if (_strPlayback == null && _callback != null) {
									_strPlayback = postProcessPlaybackUrl(_callback.getRtspPlaybackUrl(), _strUsername,
											_strPassword);
								}

								// Without the native library the stream cannot be read: playback fails.
								if (_strPlayback == null || !NativeLib._bNativeLoaded)
									break;

								if (audioTrack == null) {
									int minBufferSize = AudioTrack.getMinBufferSize(8000,
											AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
									audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
											AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
											minBufferSize, AudioTrack.MODE_STREAM);
									audioTrack.play();

									_playback_in_buf = ByteBufferUtils
											.allocateDirectWithArrayAccessIfPossible(Math.max(8192, minBufferSize));
								}

								// The stream selector passed to initContainerPath depends only on
								// whether video frames are wanted.
								int iDesiredVideoStream = -9999;
								if (_bRetrieveVideo)
									iDesiredVideoStream = -1;

								_rtspDecoder = nativeLib.initContainerPath(_strPlayback, 0, 0, iDesiredVideoStream, -1);
								// Counted here and uncounted in rtspDisconnectAndRelease, so every
								// handle opened here must be released there.
								Mpeg4Utils.g_decoderInstanceCount++;

								// destination color space for decoded video
								nativeLib.setContainerDestVideoColorSpace(_rtspDecoder, 3);

								// bit 2 of the result is set when an audio stream was connected
								int iResult = nativeLib.connectContainer(_rtspDecoder);
								// A negative result or a missing audio stream releases the
								// container and leaves the loop; before any start, this ends run
								// with failure notifications.
								if (iResult < 0 || (iResult & 2) == 0) {
									rtspDisconnectAndRelease(nativeLib);
									break;
								} else
									bStartupFailed = false;
							}
						}

						if (_rtspDecoder != 0) {
							int iRead = nativeLib.readNextPacket(_rtspDecoder);
							// A negative read drops the connection, and the outer loop reopens it
							// if a start had succeeded.
							if (iRead < 0) {
								rtspDisconnectAndRelease(nativeLib);
								break;
							}

							// Drains every decoded audio chunk available after the packet just
							// read.
							while (nativeLib.isAudioReady(_rtspDecoder) > 0
									& !currentThread.isInterrupted()) {
								// While recording in full duplex, decoded audio is thrown away so
								// the container keeps draining without playing.
								if (_bIsRecordOn) {
									nativeLib.clearDecodedAudio(_rtspDecoder);
								} else {
									int actualRead;
									// A direct buffer is filled natively in place, otherwise the
									// backing array is passed; either way the AudioTrack writes
									// the returned byte count from the array.
									if (_playback_in_buf.isDirect()) {
										actualRead = nativeLib.getDecodedAudioDirect(_rtspDecoder, _playback_in_buf);
									} else {
										byte[] array = _playback_in_buf.array();
										actualRead = nativeLib.getDecodedAudio(_rtspDecoder, array, array.length);
									}

									audioTrack.write(_playback_in_buf.array(), 0, actualRead);
								}

								// A new frame is decoded only after the previous one was taken, so
								// frames nobody fetched are skipped rather than queued.
								if (_bRetrieveVideo && (_lastVideoFrame == null || _bLastVideoFrameRetrieved)
										&& nativeLib.isVideoReady(_rtspDecoder) && !currentThread.isInterrupted()) {
									if (_lastVideoFrame == null) {
										// The size is fixed from the first frame, at 2 bytes per
										// RGB_565 pixel, so 640x480 needs 614,400 bytes.
										int iWidth = nativeLib.getDecodedVideoWidth(_rtspDecoder);
										int iHeight = nativeLib.getDecodedVideoHeight(_rtspDecoder);
										_videoBuffer = ByteBuffer.allocateDirect(iWidth * iHeight * 2);
										_lastVideoFrame = Bitmap.createBitmap(iWidth, iHeight,
												Bitmap.Config.RGB_565);
									}
									if (nativeLib.getDecodedVideoRGBDirect(_rtspDecoder, _videoBuffer) > 0) {
										// copyPixelsFromBuffer moves the position on; each frame starts at 0.
										_videoBuffer.rewind();
										_lastVideoFrame.copyPixelsFromBuffer(_videoBuffer);
										_bLastVideoFrameRetrieved = false;
									}
								}
							}
						}
					}

					if (_bIsRecordOn) {
						// Without a delegate, recordSocketPlay returns false; record-only mode
						// then ends the loop, while with playback on, the failure is reported and
						// the upload is tried again on the next pass.
						if (!recordSocketPlay()) {
							if (!_bIsPlaybackOn)
								break;
							notifyRecordFailed();
						} else if (bStartupFailed)
							bStartupFailed = false;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "exception", e);
			} finally {
				// Runs after any break or exception, so the container, the AudioTrack and the
				// delegate's resources are released before the outer loop decides whether to
				// retry.
				rtspDisconnectAndRelease(nativeLib);
				if (audioTrack != null) {
					try {
						audioTrack.stop();
						audioTrack.release();
					} catch (Exception e) {
					}
					audioTrack = null;
				}

				recordSocketStop();
				recordAudioDispose();
			}
		} while (!bStartupFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currentThread.isInterrupted());

		// Failure is reported only when neither playback nor recording ever started.
		if (bStartupFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
		} else {
			notifyPlaybackStopped();
			notifyRecordStopped();
		}
	}

	/**
	 * Receives all recording work; when it is null, recordSocketPlay returns false and stop and
	 * dispose do nothing.
	 */
	RecordOnlyDelegate _recordOnlyDelegate;

	public void setRecordOnlyDelegate(RecordOnlyDelegate recordOnlyDelegate) {
		_recordOnlyDelegate = recordOnlyDelegate;
	}

	@Override
	public boolean recordSocketPlay() throws Exception {
		boolean b;
		if (_recordOnlyDelegate != null)
			b = _recordOnlyDelegate.recordSocketPlay();
		else
			b = false;
		return b;
	}

	@Override
	public void recordSocketStop() {
		if (_recordOnlyDelegate != null)
			_recordOnlyDelegate.recordSocketStop();
	}

	@Override
	public void recordAudioDispose() {
		if (_recordOnlyDelegate != null)
			_recordOnlyDelegate.recordAudioDispose();
	}
}
