/*
 * Callback interface with two endings for audio playback: a failure and a normal stop.
 */
package com.obmetra.audio;

/**
 * Told when audio playback from a camera ends.
 */
public interface AudioPlaybackListener
{
	void playbackFailed();

	void playbackStopped();
}
