/*
 * Fetches single JPEG snapshots from one channel of a multi-channel recorder over HTTP, one
 * request per getBitmap call. The constructor builds a Referer and a Cookie header once, and each
 * snapshot request sends them along with the credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class CameraMonopriceH264DvrMobile extends CameraInterface.Stub {

	public static final String CAMERA_MONOPRICE_H264_MOBILE = "MonoPrice H264 DVR (mobile)"; 
	static final int CAPABILITIES = 17; 
	
	static final String URL_PATH_IMAGE = "/image.cgi?img=ch%1$s";

	/**
	 * Built once in the constructor from m_strUrlRoot and the username as they were then; later
	 * changes to either do not reach these headers.
	 */
	ArrayList<Header> _headers = new ArrayList<Header>();
	
	public CameraMonopriceH264DvrMobile(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		_headers.add(new BasicHeader("Referer", m_strUrlRoot+"/view.cgi"));
		_headers.add(new BasicHeader("Cookie", "Q_id="+getUsername() ));
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, 
			int iScreenHeight,
			boolean bIsVisible) {

		String strCamInstance = getCamInstance();
		// Channel number is two digits
		if (strCamInstance.length() == 1)
			strCamInstance = "0"+strCamInstance;
		
		// For instance "3" is padded to "03", giving m_strUrlRoot + "/image.cgi?img=ch03";
		// instances of two or more characters are used unchanged.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, strCamInstance);
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, null, _headers); 
		// Only a successful fetch on a thread that is not interrupted sleeps one second before
		// returning, which spaces out repeated calls; a null result returns at once.
		if (bitmap != null) {
			if (!Thread.currentThread().isInterrupted()) {
				ThreadUtils.sleep(1000);
			}
		}
		return bitmap;
	}	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	} 
}
