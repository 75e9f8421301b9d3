/*
 * Reads numbered JPEG files from an I-View DVR. It first loads the camera's HTML page and takes
 * the image path prefix and starting index from its first src attribute, then requests the next
 * index on each call. A failed image load clears the prefix, so the page is read again on the next
 * call.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIViewPcCardDvr extends CameraInterface.Stub
{
	final static int CAPABILITIES = 17; 
	public final static String CAMERA_MAKE_MODEL = "I-View PC Card DVR";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES); 
		}
	}


	String m_strHtmlPath;
	String m_strImagePathPrefix;
	int m_iImageIndex;
	public CameraIViewPcCardDvr(CameraProviderInterface provider, String strUrlRoot, String strLogin, String strPassword)
	{
		super(provider, strUrlRoot, strLogin, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// getBitmap fetches this page, so setCamInstance must run before the first frame; instance
		// "cam1" gives root + "/cam1.htm".
		m_strHtmlPath = m_strUrlRoot + "/" + strCamInstance + ".htm";
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		if (m_strImagePathPrefix == null) {
			String strHtml = WebCamUtils.loadWebCamTextManual(m_strHtmlPath, getUsername(), getPassword(), 15000);
			if (strHtml == null) {
				return null;
			}
			
			// src holds "<prefix>-<index>.jpg"
			final String SRC = "src=\"";
			int iStart = strHtml.indexOf(SRC);
			if (iStart < 0) {
				return null;
			}
			
			iStart += SRC.length();
			// The prefix keeps the '-': src="img/ch1-57.jpg" gives prefix "img/ch1-" and index 57,
			// so the first request is root + "/img/ch1-57.jpg" and the next uses 58.
			int iEnd = strHtml.indexOf('-', iStart) + 1;
			m_strImagePathPrefix = strHtml.substring(iStart, iEnd);
			
			iStart = iEnd;
			iEnd = strHtml.indexOf('.', iStart);
			m_iImageIndex = StringUtils.toint(strHtml.substring(iStart, iEnd));
		} 
		
		String strUrl = m_strUrlRoot + "/" + m_strImagePathPrefix + m_iImageIndex + ".jpg";
		++m_iImageIndex;
		
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(),
				iScaleDown, END_MARKER_BINARY, null, null);
		
		if (output == null) {
			m_strImagePathPrefix = null;
		}
		
		return output;
	}
}
