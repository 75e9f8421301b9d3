/*
 * Drives a pan/tilt/zoom network camera that streams video over RTSP and takes every control
 * command as an HTTP GET to a ptzctrl endpoint, with the credentials in the query string. The
 * first bitmap request resolves the root URL through any HTTP 302 redirect and caches it in
 * _strRealUrlRoot. setup() then builds the zoom and stop URLs once from that root. Stream, preset,
 * pan and button URLs are built from the same cached root, so a bitmap call must succeed before
 * any control call. Visible frames come from the parent's RTSP path and background frames from a
 * JPEG snapshot.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraShixin109HRtsp extends CameraStubRtsp {
	public static final String CAMERA_SMARTINDUSTRY_DOZ27_RTSP = "SmartIndustry DOZ27 RTSP";
	
	public static final String CAMERA_EASYN_H7_SERIES = "EasyN H7 Series";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider( String strCategory, String strModel ) {
			super( strCategory, strModel, CAPABILITIES );
		}
		
		public String getComment() {
			return "Need firmware v1.0.5.3 for pan/tilt and zoom. Enter stream number in Ch.# field. RTSP may not work on older firmware.";
		}
		
		public boolean isDvr() {
			return false;
		}
	}
	
	/**
	 * Passed to the provider stub through CameraProvider's constructor.
	 */
	static final int CAPABILITIES = 4381;

	/**
	 * %1$d is the zero-based stream number: a Ch.# field of "2" gives toint 2, minus 1, so the
	 * path is /0/video1.
	 */
	static final String URL_PATH_RTSP = "/0/video%1$d";
	static final String URL_PATH_IMAGE = "/snapshot.jpg?user=%1$s&pwd=%2$s&strm=%3$d";
	
	/**
	 * The order of this array decides which label each extra-button index gets through
	 * ExtraButtons.getExtraButtonLabel.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {ExtraButtons.EXTRA_LABEL.PATROL, ExtraButtons.EXTRA_LABEL.STOP, ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR};
	
	/**
	 * Selects zoomKeyDown's second request: stop when true, the opposite zoom command when false.
	 */
	boolean _bZoomStopWorks = true;
	
	// url root after following any HTTP 302 redirect
	String _strRealUrlRoot;
	
	/**
	 * These three stay null until setup() runs after the root has been resolved.
	 */
	String _strZoomIn;
	String _strZoomOut;
	String _strStop;
	
	public CameraShixin109HRtsp( CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword ) {
		super( cpi, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * The null check on _strZoomIn makes this body run once, because all three URLs are assigned
	 * together; the username and password in effect at that first call are baked in.
	 */
	void setup() {
		if ( null == _strZoomIn ) {
			_strZoomIn = _strRealUrlRoot + String.format("/ptzctrl?username=%1$s&userpwd=%2$s&act=zoomin&para=1", getUsername(), getPassword() );
			_strZoomOut = _strRealUrlRoot + String.format("/ptzctrl?username=%1$s&userpwd=%2$s&act=zoomout&para=1", getUsername(), getPassword() );
			_strStop = _strRealUrlRoot + String.format("/ptzctrl?username=%1$s&userpwd=%2$s&act=stop", getUsername(), getPassword() );
		}
	}
	
	public Bitmap getBitmapBackground( int iScreenWidth, int iScreenHeight, boolean bIsVisible ) {
		// Only a non-null result is cached, so a failed resolution is retried on every later call.
		if ( null == _strRealUrlRoot )
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect( m_strUrlRoot );
		
		if ( null == _strRealUrlRoot ) 
			return null;
		
		setup();
		
		// Gives the same zero-based stream index as getRtspUrl, so snapshot and stream show the
		// same channel.
		int iCamInstance = StringUtils.toint( m_strCamInstance, 1)-1;
		String strUrl = _strRealUrlRoot + String.format( URL_PATH_IMAGE, getUsername(), getPassword(), iCamInstance );
		int iScaleDown = getScaleState().getScaleDown( bIsVisible );
		return WebCamUtils.loadWebCamBitmapManual( strUrl, getUsername(), getPassword(), iScaleDown );
	}

	/**
	 * Reads the root cached by getBitmap, which resolves it before it hands visible frames to the
	 * parent.
	 */
	@Override
	protected String getRtspUrl(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		int iCamInstance = StringUtils.toint( m_strCamInstance, 1)-1;
		String strUrl = _strRealUrlRoot + String.format( URL_PATH_RTSP, iCamInstance );
		return convertHttpUrlToRtsp( strUrl, getUsername(), getPassword(), false, true );
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible) {
		if ( null == _strRealUrlRoot )
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect( m_strUrlRoot );
		
		if ( null == _strRealUrlRoot ) 
			return null;
		
		setup();
		
		Bitmap bitmap = null;
		// Background frames use the lighter snapshot request, scaled down through getScaleState().
		if ( !bIsVisible ) {
			bitmap = getBitmapBackground( iScreenWidth, iScreenHeight, bIsVisible );
		} else {
			bitmap = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		}
		
		return bitmap;
	}

	/**
	 * The index is appended unchanged, so index 3 sends act=callpsp&para=3. Formatting runs after
	 * concatenation, which fills only the two credential placeholders. Any non-null reply within
	 * the 15000 ms timeout counts as success.
	 */
	@Override
	public boolean gotoPreset(int index) {
		String strUrl = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=callpsp&para=" + index;
		strUrl = String.format(strUrl, getUsername(), getPassword() );
		String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000 );
		return ( text != null );
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection) {
		boolean bWorked = false;
		String strUrl = null;
		// Any direction other than these four leaves strUrl null, so no request is sent and the
		// method returns false.
		switch ( panDirection ) {
		case Up:
			strUrl = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=up&para=1";
			break;
		case Down:
			strUrl = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=down&para=1";
			break;
		case Left:
			strUrl = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=left&para=1";
			break;
		case Right:
			strUrl = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=right&para=1";
			break;
		}
		
		if ( null != strUrl ) {
			strUrl = String.format(strUrl, getUsername(), getPassword() );
			String text = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000 );
			bWorked = ( text != null );		
		}
		return bWorked;
	}

	/**
	 * The direction is ignored: releasing any pan key sends the shared stop command.
	 */
	@Override
	public boolean panKeyUp(PanDirection panDirection) {
		String text = WebCamUtils.loadWebCamTextManual(_strStop, getUsername(), getPassword(), 15000 );
		return ( text != null );
	}

	/**
	 * For example, IN with _bZoomStopWorks true sends zoomin and then stop. The second request
	 * goes out only if the first reply starts with "OK", and the result is true only if both
	 * replies do.
	 */
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
		boolean bStopWorked = false;
		String strUrl1 = null;
		String strUrl2 = null;

		// zoom one step, then stop (or step back the other way if stop does not work)
		switch ( zoom ) {
		case IN:
			strUrl1 = _strZoomIn;
			strUrl2 = _bZoomStopWorks ? _strStop : _strZoomOut;
			break;
		case OUT:
			strUrl1 = _strZoomOut;
			strUrl2 = _bZoomStopWorks ? _strStop : _strZoomIn;
			break;
		}
		
		if ( null != strUrl1 ) {
			String text = WebCamUtils.loadWebCamTextManual(strUrl1, getUsername(), getPassword(), 15000 );
			bStopWorked = ( text != null && text.startsWith("OK") );
			if ( bStopWorked ) {
				text = WebCamUtils.loadWebCamTextManual(strUrl2, getUsername(), getPassword(), 15000 );
				bStopWorked = ( text != null && text.startsWith("OK") );
			}
		}
		return bStopWorked;
	}

	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, index );
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
		String strUrl = null;
		switch (extraLabel ) {
		case PATROL:
			strUrl = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=auto";
			break;
		case STOP:
			strUrl = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=stop";
			break;
		case FOCUS_DECR:
			strUrl = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=focusout&para=1";
			break;
		case FOCUS_INCR:
			strUrl = _strRealUrlRoot + "/ptzctrl?username=%1$s&userpwd=%2$s&act=focuson&para=1";
			break;
		}
		strUrl = String.format(strUrl, getUsername(), getPassword() );
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000 );
		return ( strHtml != null );
	}
}
