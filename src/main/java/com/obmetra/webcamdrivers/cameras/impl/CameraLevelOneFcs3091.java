/*
 * Supplies frames and controls for a networked camera. getBitmap first takes the latest frame from
 * the ffmpeg stream and falls back to an HTTP snapshot. After a failed admin snapshot it switches
 * to the mobile snapshot path. createAudio reads the RTSP port from the camera's parameter list
 * and builds an rtsp URL for the channel. The single extra button expands into the four sound
 * labels, relabelled as display modes; pressing one sends a display_mode command, and logout
 * removes those labels.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;

public class CameraLevelOneFcs3091 extends CameraInterface.Stub {

    public static final String CAMERA_LEVELONE_FCS3091 = "LevelOne FCS-3091";
	public static final String CAMERA_LEVELONE_FCS0071 = "LevelOne FCS-0071";

	static final int CAPABILITIES= 4113;
	
	static final String URL_PATH_IMAGE= "/cgi-bin/admin/snapshot.cgi";
	
	static final String URL_PATH_IMAGE_MOBILE= "/tmp/snap.jpg";
	
	/**
	 * Starts false; this class sets it only in getBitmap and never clears it, so every later
	 * snapshot uses the mobile path.
	 */
	boolean _bUseMobile;
	
	public CameraLevelOneFcs3091(	CameraProviderInterface camProvider,
												String strPath, 
												String strUsername, 
												String strPassword) {
		super(camProvider, strPath, strUsername, strPassword);
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(final String strCategory,
							final String strDescrOverride) {
			super(strCategory, strDescrOverride, CAPABILITIES);
		}
		@Override
		public String getComment() { return "May require admin username/password. Enter stream number in Ch.# field."; }
		@Override
		public boolean isDvr() { return false; }
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, 
							  int iScreenHeight,
							  boolean bIsVisible) {
		Bitmap bitmapRet= getLastFrameFromAudioFfmpeg();

	    if( null == bitmapRet ) {
	    	String strUrl= m_strUrlRoot + (_bUseMobile 
	    										? URL_PATH_IMAGE_MOBILE
	    										: URL_PATH_IMAGE);
	    	// The divisor comes from the shared scale state and depends on whether the view is
	    	// visible.
	    	int iDivisor= getScaleState().getScaleDown(bIsVisible);
	    	bitmapRet= WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iDivisor);
	    	// fall back to the mobile snapshot path once if the admin snapshot fails
	    	if( ! _bUseMobile && null == bitmapRet ) {
        		// Set before retrying so the recursive call takes the mobile path and cannot
        		// recurse a second time.
        		_bUseMobile= true;
        		// An interrupted thread skips the retry, and null is returned.
        		if( ! Thread.currentThread().isInterrupted())
        			bitmapRet= getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
        	}
		}
		return bitmapRet;
	}
	
	@Override
	public void logout() {
		// The entries are shared EXTRA_LABEL constants, so their overrides must be cleared here or
		// they keep the mode names.
		if(null != _moreLabels ) {
			for(EXTRA_LABEL e : _moreLabels )
				e.setDescriptionOverride(null);
			_moreLabels= null;
		}
	}
	
	@Override
	public AudioStub createAudio() {
		AudioStub audioRet= null;

		String strUrl= m_strUrlRoot + "/cgi-bin/admin/param.cgi?actions=list&Network.RTSP.Port";
		// Reads the text between "Port=" and the next newline; a reply such as
		// "Network.RTSP.Port=554\n" gives 554, while a missing reply gives -1 and no audio object.
		int iPort= StringUtils.toint(StringUtils.getValueBetween(WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000), "Port=", "\n"), -1);
		if( iPort >= 0 ) {
			String strQuery= "/v01";
			// Channel "1" selects stream /v00; any other value, null included, selects /v01.
			if( StringUtils.equals("1", m_strCamInstance))
				strQuery= "/v00";
			// The port is changed while the URL still has its http or https scheme, and only then
			// is the scheme rewritten to rtsp.
			strUrl= WebCamUtils.changePort(m_strUrlRoot + strQuery, iPort);
			strUrl= strUrl.replaceFirst("https://", "rtsp://");
			strUrl= strUrl.replaceFirst("http://", "rtsp://");
			
			AudioRtspFfmpeg audioRtspFfmpeg= new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
			audioRtspFfmpeg.setRetrieveVideo(true);
			audioRet= audioRtspFfmpeg;
		}

		return audioRet;
	}

	static final EXTRA_LABEL[] g_extraLabels= {
			EXTRA_LABEL.MORE_OPTIONS,
	};
	
	@Override
	public EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
	}
	
	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
		EXTRA_LABEL[] rets= null;
		
		if( EXTRA_LABEL.MORE_OPTIONS.getLabel().equals(strLabel))
			rets= getMoreLabels();
		
		return rets;
	}

    static final String[] g_modeLabels= new String[] {
    	"original",
    	"panorama",
    	"quad_source",
    	"triple",
    };

	EXTRA_LABEL[] _moreLabels;
	EXTRA_LABEL[] getMoreLabels() {
		if( null == _moreLabels ) {
			EXTRA_LABEL[] grp= ExtraButtons.g_extraLabelsSounds; 
			// Sized by the four modes, so the sound group must hold at least four entries.
			_moreLabels= new EXTRA_LABEL[g_modeLabels.length]; 
			int iIndex= 0;
			// reuse the sound buttons, relabelled with the display modes
			for( String strModeLabel : g_modeLabels ) {
				_moreLabels[iIndex]= grp[iIndex];
				// Changes the shared constant itself, which is why logout resets it.
				_moreLabels[iIndex].setDescriptionOverride(strModeLabel);
				iIndex++;
			}
		}
		return _moreLabels;
	}

	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extraLabel) {
		boolean bOk= false;

	    String strHtml= null;
	    String strUrl= null;
		
		switch( extraLabel ) {
		case SOUND1:
		case SOUND2:
		case SOUND3:
		case SOUND4:
			// Returns the mode name set in getMoreLabels; for example, SOUND2 gives "panorama".
			String strLabel= extraLabel.getDescription(null, null);
			strUrl= m_strUrlRoot + "/cgi-bin/admin/fe.cgi?action=display_mode&cmd=" + strLabel;
			break;
		default:
			break;
		}
	
		strHtml= WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	
	    // Any reply text counts as success, whatever it contains.
	    if( null != strHtml )
	    	bOk= true;
	
		return bOk;
	}
	
}
