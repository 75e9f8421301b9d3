/*
 * Variant of the IB-CAM200x driver that takes video through the RTSP base class from the stream
 * picked by the camera instance. Presets, pan and zoom send the same camctrl.cgi requests as the
 * MJPEG driver and count any text reply as success. createAudio keeps the base class's audio and
 * adds a record-only delegate that posts recorded audio to send_audio.cgi.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraIcyBoxIbCam200xRtsp extends CameraStubRtsp
{
	final static String TAG = CameraIcyBoxIbCam200xRtsp.class.getSimpleName();

	final static int CAPABILITIES = 20765; 
	public final static String CAMERA_ICYBOX_IBCAM200X_RTSP = "Icy Box IB-CAM200x RTSP";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES); 
		}

		@Override
		public String getComment() {
			return "Requires operator/admin account. Enter stream number in Ch.# field.";
		}

		@Override
		public boolean isDvr() {
			return false;
		}
	}

	public CameraIcyBoxIbCam200xRtsp(CameraProviderInterface provider, String strUrlRoot, String strLogin, String strPassword)
	{
		super(provider, strUrlRoot, strLogin, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		// Instance "1" gives root + "/stream1", which convertHttpUrlToRtsp turns into the RTSP
		// address together with the login and password.
		String strUrl = m_strUrlRoot + String.format("/stream%1$s", getCamInstance());
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		final String URL_PATH_GOTO = "/operator/camctrl.cgi?go_preset=";
		// A null reply means failure, so an unreachable camera makes the preset call return false.
		String strUrl = m_strUrlRoot + URL_PATH_GOTO + iPreset;
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return text != null;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		final String URL_PATH_PAN = "/operator/camctrl.cgi?move=";
		boolean output = false;

		String strUrl = null;
		// Directions other than Left, Right, Up and Down send nothing and return false.
		switch (pan) {
			case Left:
				strUrl = m_strUrlRoot + URL_PATH_PAN + "left";
				break;
			case Right:
				strUrl = m_strUrlRoot + URL_PATH_PAN + "right";
				break;
			case Up:
				strUrl = m_strUrlRoot + URL_PATH_PAN + "up";
				break;
			case Down:
				strUrl = m_strUrlRoot + URL_PATH_PAN + "down";
				break;
		}

		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (text != null) {
				output = true;
			} else {
				output = false;
			}
		}

		return output;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
		final String URL_PATH_ZOOM = "/operator/camctrl.cgi?zoom=";
		boolean output = false;

		String strUrl = null;
		// Only IN and OUT map to a request; other values return false.
		switch (dir) {
			case IN:
				strUrl = m_strUrlRoot + URL_PATH_ZOOM + "in";
				break;
			case OUT:
				strUrl = m_strUrlRoot + URL_PATH_ZOOM + "out";
				break;
		}

		if (strUrl != null) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if (text != null) {
				output = true;
			} else {
				output = false;
			}
		}

		return output;
	}

	@Override
	public AudioStub createAudio() {
		// Holds the _nativeLib lock for the whole creation. The cast requires the base class to
		// return an AudioPushBlocks, and a null result is returned without a delegate.
		synchronized (_nativeLib) {
			AudioStub output = super.createAudio();
			if (output != null) {
				String strUrlRecord = m_strUrlRoot + "/operator/send_audio.cgi";
				((AudioPushBlocks) output).setRecordOnlyDelegate(
						new AudioIcyBoxIbCam200x.RecordPart(output, strUrlRecord, getUsername(), getPassword()));
			}
			
			return output;
		}
	}
}
