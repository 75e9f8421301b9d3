/*
 * Callback interface with two endings for audio recording: a failure and a normal stop.
 */
package com.obmetra.audio;

/**
 * Told when recording to a camera's speaker ends.
 */
public interface AudioRecordListener
{
	void recordFailed();

	void recordStopped();
}
