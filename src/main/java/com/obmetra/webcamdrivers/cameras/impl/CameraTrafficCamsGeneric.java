/*
 * Provides the traffic-cam provider base on top of the beach-cam provider. It points the camera
 * list at the tc/ asset folder, swaps any beach-cam object the base creates for a traffic-cam one,
 * and reports the Traffic Cams category, which the region providers inherit unchanged.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;

import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * Traffic cams: the same asset listing as the beach cams, read from the "tc/" asset folder. Region
 * classes extend it where a site needs its own way of fetching the picture.
 */
public class CameraTrafficCamsGeneric extends CameraBeachCamsGeneric {

	static final String ASSET_PREFIX = "tc/";

	public CameraTrafficCamsGeneric(Context context, CameraProviderInterface provider, String strUrlRoot, String filenameCameras) {
		super(context, provider, strUrlRoot, filenameCameras);
	}

	public static class CameraProvider extends CameraBeachCamsGeneric.CameraProvider {

		public CameraProvider(String strModel, String filenameCameras) {
			super(strModel, filenameCameras);
			// This runs after the base constructor, so the field ends up holding the prefixed
			// name: a name "list" becomes "tc/list". Region providers pass their name through
			// here, so each gets the prefix exactly once.
			_filenameCameras = ASSET_PREFIX + filenameCameras;
		}

		@Override
		public CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot, String strUsername, String strPassword, String strCamInstance) {
			// The base provider picks the camera first. The instanceof test below matches
			// CameraBeachCamsGeneric and every subclass, so any such result is swapped, while
			// other CameraInterface types pass through unchanged.
			CameraInterface output = super.createCamera(context, strCameraMakeModel, strUrlRoot, strUsername, strPassword, strCamInstance);
			// the beach cams' fallback camera is replaced by this class's own
			if (output instanceof CameraBeachCamsGeneric)
				output = new CameraTrafficCamsGeneric(context, this, strUrlRoot, _filenameCameras);
			return output;
		}

		@Override
		public String getCategory() {
			// No region provider overrides this, so all of them report this category.
			return "Traffic Cams";
		}
	}
}
