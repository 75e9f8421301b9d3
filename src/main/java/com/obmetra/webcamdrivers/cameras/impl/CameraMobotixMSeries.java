/*
 * Fetches JPEG snapshots from Mobotix M and Q series cameras over HTTP, and cycles the camera's
 * display mode through two extra buttons. getBitmap prefers a sized image URL when a username is
 * set. After a sized request fails, it falls back to the fixed-path image. The flag _bUseImageSize
 * is shared with extraButtonKeyDown: MODE_INCR turns it off and MODE_DEFAULT turns it back on. The
 * display mode index starts unknown (-1), so the first MODE_INCR press only reads the current
 * mode, and later presses advance and set it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

import java.io.InputStream;

public class CameraMobotixMSeries extends CameraInterface.Stub {

	public static final String CAMERA_MOBOTIX_Q_SERIES = "Mobotix Q Series";
	public static final String CAMERA_MOBOTIX_M_SERIES = "Mobotix M Series";
	
	static final int CAPABILITIES = 1;
	
	static final String URL_PATH_IMAGE = "/record/current.jpg?sync=-99";
	static final String URL_PATH_IMAGE_SIZE = "/cgi-bin/image.jpg?size=%1$dx%2$d";
	
	/**
	 * Display mode names in cycle order; _iDisplayMode indexes this array and wraps from the last
	 * entry back to the first.
	 */
	static final String[] g_displayModes = { "simple", "lenscorr_l11",
			"surround", "panorama", "pano_focus", "pano_dbl" };

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.MODE_INCR, ExtraButtons.EXTRA_LABEL.MODE_DEFAULT };;

	boolean _bIncreaseImageSize;
	
	InputStream _is;
	byte[] endMarker;

	/**
	 * -1 means the camera's current mode has not been read yet.
	 */
	int _iDisplayMode = -1;
	boolean _bUseImageSize = true;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraMobotixMSeries(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		// Only the Q series model string enables the enlarged request sizes in getBitmap.
		_bIncreaseImageSize = CAMERA_MOBOTIX_Q_SERIES.equals( provider.getCameraMakeModel() );
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		
		// Small widths are raised to fixed request sizes: 700 wide becomes 800x600, and 400 wide
		// becomes 600x480. Widths below 320 or at least 800 pass through unchanged.
		if( _bIncreaseImageSize ) {
			if( iScreenWidth >= 640 && iScreenWidth < 800 ) {
				iScreenWidth = 800;
				iScreenHeight = 600;
			} else if( iScreenWidth >= 320 && iScreenWidth < 640 ) {
				iScreenWidth = 600;
				iScreenHeight = 480;				
			}
		}
		
		lostFocus();

		String strUrlPathImage;
		if( getUsername() != null && getUsername().length() != 0 && _bUseImageSize )
			strUrlPathImage = m_strUrlRoot + String.format( URL_PATH_IMAGE_SIZE,
					iScreenWidth, iScreenHeight );
		else {
			// The fixed-path URL carries no size parameter, so initial scale-down values of 2 and
			// 4 are set here instead.
			getScaleState().setInitialScaleDown(2, 4);
			strUrlPathImage = m_strUrlRoot + URL_PATH_IMAGE;				
		}
		
		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		
		Bitmap result = WebCamUtils.loadWebCamBitmapManual(strUrlPathImage, this.getUsername(), this.getPassword(), iScaleDown );

		// retry once with the fixed-size image path if the sized request failed
		if( result==null && _bUseImageSize && getUsername()!=null && getUsername().length()>0 && !Thread.currentThread().isInterrupted() ) {
			// Clearing the flag before recursing makes the nested call take the fixed-path branch,
			// so at most one extra request is made. The flag stays off for later calls until
			// MODE_DEFAULT sets it again.
			_bUseImageSize = false;
			result = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		}
		
		return result;

	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int buttonIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL b) {

		boolean result = false;

		String strSet = null;

		switch (b) {
		case MODE_INCR:
			// Later getBitmap calls switch to the fixed-path image URL.
			_bUseImageSize = false;
			// On the first press the mode is only read and its index stored, with no set command
			// sent. The result is true only if the reply text matches an entry of g_displayModes.
			if (_iDisplayMode < 0) {
				// read current display mode
				String strQuery = "/control/control?read&section=quickcontrol&display_mode";
				strQuery = m_strUrlRoot + strQuery;
				String strHtml = WebCamUtils.loadWebCamTextManual(strQuery,
						this.getUsername(), this.getPassword(),
						15000);
				if (strHtml != null) {
					int iStart = StringUtils.indexOf(strHtml, "=", 0, true);
					if (iStart > 0) {
						String strDisplayMode = strHtml.substring(iStart)
								.trim();
						for (int i = 0; i < g_displayModes.length; i++) {
							if (g_displayModes[i].equals(strDisplayMode)) {
								_iDisplayMode = i;
								result = true;
								break;
							}
						}
					}
				}
			} else {
				// From index 5 ("pano_dbl") the next press gives (5+1)%6 = 0, "simple".
				_iDisplayMode = (_iDisplayMode + 1) % g_displayModes.length;
				strSet = "/control/control?set&section=quickcontrol&display_mode="
						+ g_displayModes[_iDisplayMode];
			}
			break;

		case MODE_DEFAULT:
			_bUseImageSize = true;
			_iDisplayMode = -1;
			result = true;
			break;
		}

		// Only the advancing branch builds strSet. Its success then depends solely on whether the
		// set request returned any text.
		if( strSet != null ) {
			strSet = m_strUrlRoot + strSet; 
			String strHtml = WebCamUtils.loadWebCamTextManual(strSet, getUsername(), getPassword(), 15000);
			if( strHtml != null )
				result = true;
			else
				result = false;
		}

		return result;
	}
	
}
