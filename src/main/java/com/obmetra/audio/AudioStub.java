/*
 * Runs a subclass's run() on one daemon thread that playback and recording share, started by
 * whichever of startPlayback or startRecord comes first. Each side keeps a volatile on flag and a
 * listener. The stop methods clear their own flag and interrupt the thread only once both flags
 * are off. Subclasses call the notify methods when a side ends; these clear the flag, try to stop
 * the thread, and tell the listener only if that side had been on.
 */
package com.obmetra.audio;

import android.util.Log;

public abstract class AudioStub 
	implements Runnable
{
	private static final String TAG = AudioStub.class.getSimpleName();

	protected boolean _bFullDuplex;
	
	//Threads
	Thread _threadAudio;
	public void setFullDuplex()
	{
		_bFullDuplex = true;
	}
	
	void startAudio()
	{
		if(_threadAudio == null)
		{
			_threadAudio = new Thread(this);
			_threadAudio.setDaemon(true);
			try
			{
				// Raising priority to the group maximum can throw; the failure is logged and the
				// thread still starts.
				_threadAudio.setPriority(_threadAudio.getThreadGroup().getMaxPriority());
			}
			catch(Exception e)
			{
				Log.w(TAG, "could not increase thread priority", e);
			}
			_threadAudio.start();
		}
	}
	
	void stopAudio()
	{
		// Both flags must be off, so stopping playback leaves a running record side with its
		// thread.
		if(_threadAudio != null && !_bIsPlaybackOn && !_bIsRecordOn)
		{
			_threadAudio.interrupt();
			// Dropping the reference lets the next startAudio build a new Thread, since a finished
			// Thread cannot be started again.
			_threadAudio = null;
		}
	}


	protected volatile boolean _bIsPlaybackOn;
	AudioPlaybackListener _playbackListener;
	public boolean isPlaybackOn()
	{
		return _threadAudio != null && _bIsPlaybackOn;
	}
	
	public void startPlayback(AudioPlaybackListener playbackListener)
	{
		_playbackListener = playbackListener;
		_bIsPlaybackOn = true;
		startAudio();
	}
	
	public synchronized void stopPlayback()
	{		
		_bIsPlaybackOn = false;
		
		stopAudio();
	}
	
	protected void notifyPlaybackFailed()
	{
		// Capturing the old flag makes the listener fire once, because a second notify sees false
		// and stays quiet; exceptions from the listener are swallowed.
		boolean bPrevState = _bIsPlaybackOn;
		_bIsPlaybackOn = false;
		
		stopAudio();
		
		if(_playbackListener != null && bPrevState)
		{
			try
			{
				_playbackListener.playbackFailed();
			}
			catch (Exception e) { }
		}
	}

	protected void notifyPlaybackStopped()
	{
		boolean bPrevState = _bIsPlaybackOn;
		_bIsPlaybackOn = false;
		
		stopAudio();
		
		if(_playbackListener != null && bPrevState)
		{
			try
			{
				_playbackListener.playbackStopped();
			}
			catch(Exception e) { }
		}
	}
	

	
	protected volatile boolean _bIsRecordOn;
	AudioRecordListener _recordListener;
	
	public boolean isRecordOn()
	{
		return _threadAudio != null && _bIsRecordOn;
	}
	
	public void startRecord(AudioRecordListener recordListener)
	{
		_recordListener = recordListener;
		_bIsRecordOn = true;
		startAudio();
	}
	
	public synchronized void stopRecord()
	{
		_bIsRecordOn = false;
		
		stopAudio();
	}
	
	protected void notifyRecordFailed()
	{
		boolean bPrevState = _bIsRecordOn;
		_bIsRecordOn = false;
		
		stopAudio();
		
		if(_recordListener != null && bPrevState)
		{
			try
			{
				_recordListener.recordFailed();
			}
			catch (Exception e) { }
		}
	}
	protected void notifyRecordStopped()
	{
		boolean bPrevState = _bIsRecordOn;
		_bIsRecordOn = false;
		
		stopAudio();
		
		if(_recordListener != null && bPrevState)
		{
			try
			{
				_recordListener.recordStopped();
			}
			catch(Exception e) { }
		}
	}

	
	public interface RecordOnlyDelegate
	{
		
		public boolean recordSocketPlay()
			throws Exception;
		public void recordSocketStop();
		public void recordAudioDispose();
	}
	
}
