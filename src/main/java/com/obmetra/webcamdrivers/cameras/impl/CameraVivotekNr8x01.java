/*
 * Builds an RTSP address for one channel and stream of a Vivotek NR8x01 recorder, and switches its
 * relay over HTTP. getRtspUrl splits the camera instance into a channel and a stream number. It
 * then downloads device.xml to find that channel's camera uid, formats the stream path, drops the
 * default port, and hands the result to the base class's convertHttpUrlToRtsp. The nested provider
 * registers the model with its capability mask.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraVivotekNr8x01 extends CameraStubRtsp {
	final static String TAG = CameraVivotekNr8x01.class.getSimpleName();
	public final static String CAMERA_VIVOTEK_NR8x01 = "Vivotek NR8x01 NVR";
	final static int CAPABILITIES = 4625;
	final static String URL_PATH_RTSP = "/%1$s/stream%2$d";

	public CameraVivotekNr8x01(CameraProviderInterface crsi,
			String strUrlRoot, String strUsername, String strPassword) {
		super(crsi, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		String output = null;

		Ptr<Integer> pStream = new Ptr<>();
		// The instance "2,3" gives iChannel 2 and puts 3 into pStream, as getComment tells the
		// user.
		int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, pStream);

		String strCameraId = null;

		final String strUrl = m_strUrlRoot + "/device.xml";
		final String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);

		// the n-th camera uid in device.xml belongs to channel n
		Ptr<Integer> pCurr = new Ptr<Integer>();
		// pCurr holds the search position, so each getValueBetween call resumes after the previous
		// uid. After the loop strCameraId holds the iChannel-th uid, and a recorder listing fewer
		// uids than the channel yields null.
		pCurr.set(0);
		for (int i = 0; i < iChannel; i++) {
			strCameraId = StringUtils.getValueBetween(strHtml, "<camera uid='",
					"'", pCurr);
			if (strCameraId == null)
				return null;
		}

		// For example, a uid X with stream 3 gives the path "/X/stream3" under the root.
		output = m_strUrlRoot + String.format(URL_PATH_RTSP, strCameraId, pStream.get());
		output = WebCamUtils.replaceDefaultPort(output, -1);
		// The query is added after port replacement and before RTSP conversion, so it ends up in
		// the final address.
		output += "?skip_options";

		output = convertHttpUrlToRtsp(output, getUsername(), getPassword(),
				true, false);

		return output;
	}

	@Override
	public boolean setRelay(int iRelay, boolean value) {
		// Relay index 0 is always sent, whatever iRelay is. Success only means some response text
		// came back.
		String strUrl = m_strUrlRoot + "/relay.cgi?&index=0&state=" + (value ? "On" : "Off");
		final String text = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), null, 15000);
		return text != null;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "For example: enter 2,3 into Ch.# field for channel 2 and stream 3.";
		}
	}
}
