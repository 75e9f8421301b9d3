/*
 * Gives Belgian traffic cams their own camera type. The provider gets the "tc/" prefixing of the
 * file name from CameraTrafficCamsGeneric, and its createCamera builds this class directly from
 * the root and that prefixed name.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;

import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Belgium
 *
 */
public class CameraTrafficCamsBelgium extends CameraTrafficCamsGeneric {

	public CameraTrafficCamsBelgium(Context context, CameraProviderInterface app, String strUrlRoot, String filenameCameras) {
		super(context, app, strUrlRoot, filenameCameras);
	}

	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {

		public CameraProvider(String strModel, String filenameCameras) {
			super(strModel, filenameCameras);
		}

		@Override
		public CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot, String strUsername, String strPassword, String strCamInstance) {
			CameraInterface output;
			// This check runs only when Java assertions are enabled; otherwise an unsupported
			// model still gets a camera.
			assert supportsCamera(strCameraMakeModel);

			// Username, password and channel are not passed on, and the generic provider's
			// createCamera is bypassed, so its beach-cam swap never runs here.
			output = new CameraTrafficCamsBelgium(context, this, strUrlRoot, _filenameCameras);
			return output;
		}
	}
}
