/*
 * Adds a model name and its own capability mask to CameraAvermediaSebDvr; all video access is
 * inherited.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Avermedia SEB DVR with the mobile service, through the GET_VIDEO_OPEN still of
 * CameraAvermediaSebDvr.
 */
public class CameraAvermediaSebMobile extends CameraAvermediaSebDvr {
	public static final String CAMERA_AVERMEDIA_SEB_MOBILE = "Avermedia SEB w/Mobile";
	/**
	 * This static field hides any CAPABILITIES in the parent. Code in the parent still reads its
	 * own value; only this class's provider uses this one. The value equals 17.
	 */
	static final int CAPABILITIES = 0x1 | 0x10;

	/**
	 * Extends ClassStub directly instead of the parent provider, so the mask above is what gets
	 * registered.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraAvermediaSebMobile(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
}
