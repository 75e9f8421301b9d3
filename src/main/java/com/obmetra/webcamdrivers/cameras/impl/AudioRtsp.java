/*
 * Plays an RTSP audio stream with Android's MediaPlayer. The constructor embeds the credentials in
 * the URL. run prepares and starts a player, then idles until the thread is interrupted. It
 * rebuilds the player whenever a pass ends while playback or record is on, provided the first
 * start worked.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;

public class AudioRtsp extends AudioStub
	implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    static final String TAG = AudioRtsp.class.getPackage().getName();
	MediaPlayer _player;
	
	String _strUrl, _strUsername, _strPassword;
	
	public AudioRtsp(String strUrl,
			String strUsername, String strPassword) {
		super();
		_strUrl = strUrl;
		_strUsername = strUsername;
		_strPassword = strPassword;
		
		if (!StringUtils.isEmpty(strUsername) && !StringUtils.isEmpty(strPassword) &&
				_strUsername != null && _strPassword != null) {
			if (Build.VERSION.RELEASE != null) {
				int iStart = Build.VERSION.RELEASE.indexOf(".");
				// releases such as "10" have no minor part
				String strMajor = iStart >= 0 ? Build.VERSION.RELEASE.substring(0, iStart) : Build.VERSION.RELEASE;
				if (StringUtils.toint(strMajor) >= 3) {
					_strUrl = _strUrl.replace("rtsp://", "rtsp://" + _strUsername + ":" + _strPassword + "@");
				}
			}
		}
		
	}

	public void run() {
		boolean bInitialPlayFailed = true;
    	Thread currThread = Thread.currentThread();
		do {
			try {
		        _player = new MediaPlayer();
				_player.setDataSource(_strUrl);
				// prepare blocks until the stream is ready; a throw here on the first pass ends
				// run with failure notices.
				_player.prepare();
				_player.start();
				bInitialPlayFailed = false;
				
				while (!currThread.isInterrupted()) {
					Thread.sleep(5000);
				}
			} catch (Exception e) {
				Log.e(TAG, "exception", e);
			} finally {
				stopPlayer();
			}
		} while (!bInitialPlayFailed && (_bIsPlaybackOn || _bIsRecordOn) && !currThread.isInterrupted());
    	
    	if (bInitialPlayFailed) {
			notifyPlaybackFailed();
			notifyRecordFailed();
    	}
    	else {
    		notifyPlaybackStopped();
			notifyRecordStopped();
    	}
	}

		
    void stopPlayer() {
    	if (_player != null) {
		    //dispose of the hardware access
    		try {
				// stop and release each have their own catch, so release still runs when stop
				// throws.
				_player.stop();
			} catch (Exception e) {}
		    try {
				_player.release();
		    } catch (Exception e) {}
		    
		    _player = null;
    	}
    }

	public void onCompletion(MediaPlayer mp) {
	}

	
	/**
	 * Returning true marks the error as handled, so MediaPlayer does not go on to call
	 * onCompletion.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
        return true;
	}
}
