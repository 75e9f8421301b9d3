/*
 * Best-effort closing of streams and audio devices for finally blocks: null is ignored and every
 * error is swallowed, so cleanup never throws.
 */
package com.obmetra.common;

import android.media.AudioRecord;
import android.media.AudioTrack;

import java.io.Closeable;

/**
 * Null-safe closing that swallows any error, for use in finally blocks.
 */
public class CloseUtils
{
	public static void close(Closeable c)
	{
		if(c != null)
		{
			try
			{
				c.close();
			}
			catch (Throwable t) { }
		}
	}

	/**
	 * Stops and releases the track.
	 */
	public static void close(AudioTrack track)
	{
		if(track != null)
		{
			try
			{
				// Stop and release are tried separately, so release still runs when stop throws.
				track.stop();
			}
			catch (Throwable t) { }
			try
			{
				track.release();
			}
			catch (Throwable t) { }
		}
	}

	/**
	 * Stops and releases the recorder.
	 */
	public static void close(AudioRecord record)
	{
		if(record != null)
		{
			try
			{
				record.stop();
			}
			catch (Throwable t) { }
			try
			{
				record.release();
			}
			catch (Throwable t) { }
		}
	}
}
