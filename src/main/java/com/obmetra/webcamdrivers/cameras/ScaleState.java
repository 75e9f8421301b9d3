/*
 * Tracks the scale-down factors used when decoding a camera image, one for when the view is
 * visible and one for when it is not. Both are adjusted from the last decoded bitmap and the
 * screen width. setLastSize multiplies back by the factor for the visibility it is given, so it
 * should get the same flag that getScaleDown had for that bitmap.
 */
package com.obmetra.webcamdrivers.cameras;

import android.graphics.Bitmap;

public class ScaleState {
	int m_iInitialScaleDown;
	int m_iInitialScaleDownNotVisible;
	
	/**
	 * The hidden factor starts at twice the visible one.
	 */
	public ScaleState(int iInitialScaleDown) {
		setInitialScaleDown(iInitialScaleDown, iInitialScaleDown*2);
	}
	
	public void setInitialScaleDown(int iInitialScaleDown, int iInitialScaleDownNotVisible) {
		m_iInitialScaleDown = iInitialScaleDown;
		m_iInitialScaleDownNotVisible = iInitialScaleDownNotVisible;
	}
	
	public int getScaleDown(boolean bIsVisible) {
		final int iInitialScaleDown;
		if (bIsVisible)
			iInitialScaleDown = m_iInitialScaleDown;
		else
			iInitialScaleDown = m_iInitialScaleDownNotVisible;
		return iInitialScaleDown;
	}
	
	public void setLastSize(Bitmap bitmap, int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		if (bitmap != null) {
			final int iLastScaleDown;
			if (bIsVisible)
				iLastScaleDown = m_iInitialScaleDown;
			else
				iLastScaleDown = m_iInitialScaleDownNotVisible;
			
			// Undoes the scale that produced the bitmap to recover the source width; for example,
			// a 320-wide bitmap decoded at scale 2 gives 640.
			int iWidth = bitmap.getWidth() * iLastScaleDown;

			// only allow scale downs of 1, 2, 4 or 8
			m_iInitialScaleDown = iWidth / iScreenWidth;
			
			// Rounds the ratio down to 1, 2, 4 or 8. For example, 640 on a 320-wide screen gives
			// 2. 1920 on 320 gives 6, which has bit 4 set and so becomes 4. A ratio of 0 becomes
			// 1.
			if (m_iInitialScaleDown >= 8)
				m_iInitialScaleDown = 8;							
			else if ((m_iInitialScaleDown & 4) > 0)
				m_iInitialScaleDown = 4;
			else if ((m_iInitialScaleDown & 2) > 0)
				m_iInitialScaleDown = 2;
			else if ((m_iInitialScaleDown & 1) > 0)
				m_iInitialScaleDown = 1;
			else
				m_iInitialScaleDown = 1;
			
			// The hidden factor doubles the visible one only when the source is wider than the
			// screen. For example, 640 on 320 gives 4, while 300 on 320 gives 1.
			if (iWidth > iScreenWidth)
				m_iInitialScaleDownNotVisible = m_iInitialScaleDown*2;
			else
				m_iInitialScaleDownNotVisible = 1;
		}
	}	
	
}
