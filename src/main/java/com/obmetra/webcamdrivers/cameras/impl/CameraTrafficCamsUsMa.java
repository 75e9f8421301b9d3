/*
 * For custom-call cameras, loads the image straight from the root URL and sends browser-like
 * request headers. Other call types go to the generic base class. The header list is built on the
 * first custom fetch and reused afterwards. The end marker passed to the loader depends on whether
 * the camera is flagged as non-JPEG.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;

import org.apache.http.message.BasicHeader;

public class CameraTrafficCamsUsMa extends CameraTrafficCamsGeneric {
	public CameraTrafficCamsUsMa(Context context, CameraProviderInterface provider, String strUrlRoot, String filenameCameras) {
		super(context, provider, strUrlRoot, filenameCameras);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		Bitmap bmOutput;
		
		final TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
		if (rootInfo == null) {
			bmOutput = null;
		} else {
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			
			if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM) {
				String strUrl = getUrlRoot();
				
				// Send browser-like request headers.
				if (m_headers == null) {
					// The list is built only while it is null, so later calls reuse the same two
					// headers.
					m_headers = new ArrayList<>();
					m_headers.add(new BasicHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.6) Gecko/20100625 Firefox/3.6.6"));
					m_headers.add(new BasicHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"));
				}
				
				// A non-JPEG camera passes no end marker; otherwise the shared binary marker goes
				// to the loader.
				byte[] endMarker = m_bNonJpeg ? null : END_MARKER_BINARY;
				bmOutput = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, endMarker, m_headers, null);
				// Only the custom path calls delayIfNeeded in this method; the base-class branch
				// does not call it here.
				delayIfNeeded(bmOutput, bIsVisible);
			} else {
				bmOutput = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
			}
		}
		return bmOutput;
	}
	
	
	// Explicitly defined class for factory construction.
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {				
		public CameraProvider(String strModel, String filenameCameras) {
			super(strModel, filenameCameras);
		}

		@Override
		public CameraInterface createCamera(Context context,
				String strCameraMakeModel, String strUrlRoot,
				String strUsername, String strPassword, String strCamInstance) {
			assert(supportsCamera(strCameraMakeModel) == true);
			// The username, password and instance arguments are ignored; only the root URL and
			// this provider's camera file reach the camera.
			CameraInterface iface = new CameraTrafficCamsUsMa(context, this, strUrlRoot, _filenameCameras);
			
			return iface;
		}	
	}
}
