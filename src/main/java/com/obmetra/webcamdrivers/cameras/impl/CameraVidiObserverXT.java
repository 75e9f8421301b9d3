/*
 * Registers the Observer XT name on CameraVeoVidiOriteSweex, so image fetching, provider setup and
 * capabilities all come from that class unchanged.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Vidi Observer XT: the /Jpeg/CamImg.jpg and /GetData.cgi protocol of the Observer IP
 * (CameraVeoVidiOriteSweex).
 */
public class CameraVidiObserverXT extends CameraVeoVidiOriteSweex {
	public static final String CAMERA_VIDI_OBSERVER_XT = "Vidi Observer XT";

	/**
	 * Only the category and model are forwarded; the parent provider decides the capabilities.
	 */
	public static class CameraProvider extends CameraVeoVidiOriteSweex.CameraProvider {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel);
		}
	}

	public CameraVidiObserverXT(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword) {
		super(cp, strUrlRoot, strUsername, strPassword);
	}
}
