/*
 * Smoke check that the camera factory can build an instance for every listed make and model. It
 * uses a placeholder URL and null credentials, logs each make and model that yields null, and logs
 * "done." at the end.
 */
package com.selberio.neteyeFree;

import android.content.Context;
import android.util.Log;

import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;

public class Tests {

	static final String TAG = Tests.class.getSimpleName();

	public static void createAllIpCameras(final Context ctx) {
		String strFakeUrl = "http://www.google.com";


		CameraFactory fac = CameraFactory.getSingleton();
		String[] arrMakeModels = fac.getCameraMakeModels(false);
		for (int i=0; i< arrMakeModels.length ;i++) {
			String strMakeModel = arrMakeModels[i];

			CameraInterface camInstance = CameraFactory.getSingleton().createCamera(ctx, strMakeModel, strFakeUrl, null, null, "1");

			if (camInstance == null) {
				Log.e(TAG, "failed to create camera for make/model: " + strMakeModel);
			}
		}
		Log.d(TAG, "done.");
	}
}
