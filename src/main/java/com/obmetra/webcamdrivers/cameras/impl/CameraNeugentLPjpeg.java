/*
 * Fetches JPEG snapshots from a DVR whose single image URL returns whichever channel was last
 * selected on the device. Before grabbing, it may scrape an agent id from the device's web page
 * and send a channel-switch command. It records the selected channel per URL root in a static map,
 * so instances pointing at the same device skip the switch when the channel already matches. All
 * of this runs under a lock on the class, so only one instance at a time switches and grabs. After
 * a switch the image is fetched twice and only the second result is returned.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class CameraNeugentLPjpeg extends CameraInterface.Stub {

	public static final String CAMERA_NEUGENT_JPEG = "Neugent LP jpeg DVR"; 
	public static final String CAMERA_RAPIDOS_LINUX_DVR_CARD = "RapidOS Linux DVR Card";
	static final int CAPABILITIES = 17;
	static final String URL_PATH_IMAGE = "/cgi-bin/grabJPEG?06678"; 
	
	/**
	 * Channel number parsed in setCamInstance, with 1 given to StringUtils.toint as the fallback.
	 */
	int m_iCamInstance;
	ArrayList<Header> m_headers = new ArrayList<Header>(); 

	// Per url root: agent id and the channel currently selected on the device
	static HashMap<String, InstanceInfo> g_lastCamInstance;
	/**
	 * A _lastCamInstance of -1 means no channel is known to be selected; getBitmap also uses it to
	 * tell that the entry is not yet stored in the map.
	 */
	class InstanceInfo {
		int _lastCamInstance = -1;
		String _agentId;
	}
	
	public CameraNeugentLPjpeg(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		m_headers.add(new BasicHeader(
				"Accept",
				"application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5"));
		m_headers.add(new BasicHeader("Accept-Language",
				"en-us"));
		m_headers.add(new BasicHeader("Accept-Encoding", "gzip, deflate"));
		
		// The map is created by the first constructor and shared by all instances afterwards.
		if (g_lastCamInstance == null)
			g_lastCamInstance = new HashMap<String, InstanceInfo>();
	}
	
	@Override
	public void setCamInstance(String camInstance) {
		super.setCamInstance(camInstance);
		m_iCamInstance = StringUtils.toint(camInstance, 1);
	}	
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, 
			int iScreenHeight,
			boolean bIsVisible) {

		Bitmap bitmap;
		// The lock covers the shared map and the whole switch-then-grab sequence, so another
		// instance of this class cannot change the device's channel between this instance's switch
		// and its image requests.
		synchronized (CameraNeugentLPjpeg.class) {
		
			boolean bChannelChanged = false;
			InstanceInfo instanceInfo = g_lastCamInstance.get(m_strUrlRoot); 
			// A missing entry means this URL root has not been set up yet: the agent id is read
			// from the page and a new InstanceInfo, still at -1, is built but not yet stored.
			if (instanceInfo == null) {
				instanceInfo = new InstanceInfo(); 
				// Get agentid
				String strUrl = m_strUrlRoot + "/webview/index2.php"; 
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, m_headers, 15000);
				String agentId = null;
				// The agent id is the text after the literal prefix up to the next single quote; a
				// missing page, prefix or quote leaves it null.
				int iStart = (strHtml == null) ? -1 : strHtml.indexOf("OD-16480-");
				if (iStart >= 0) {
					iStart += "OD-16480-".length();
					int iEnd = strHtml.indexOf('\'', iStart );
					if (iEnd >= 0)
						agentId = strHtml.substring(iStart, iEnd);
				}
				instanceInfo._agentId = agentId;
				
				// If not found, then fail.
				if (instanceInfo._agentId == null) {
					// Nothing has been stored at this point, so the next call fetches the page
					// again.
					return null;
				}
			}
			
			if (instanceInfo._lastCamInstance != m_iCamInstance) {
				bChannelChanged = true;
				
				// For an agent id A and channel 2 the command URL is m_strUrlRoot +
				// "/cgi-bin/ExecCmd.cgi?OD-16480-Acamera2".
				String strAgentStatusUrl = m_strUrlRoot + "/cgi-bin/ExecCmd.cgi?OD-16480-" + instanceInfo._agentId + "camera" + (m_iCamInstance);
				String strHtml = WebCamUtils.loadWebCamTextManual(strAgentStatusUrl, null, null, m_headers, 15000); 
	
				// If the channel switch request fails, then just fail.
				if (strHtml == null) {
					// Resetting to -1 makes the next call retry the switch.
					instanceInfo._lastCamInstance = -1;
					return null;
				}
				
				// Only a new or previously failed entry is still at -1 here, so the entry is
				// stored once it has switched successfully; storing the same object again is
				// harmless.
				if (instanceInfo._lastCamInstance == -1) { // if instance info isn't in table already
					g_lastCamInstance.put(m_strUrlRoot, instanceInfo);
				}

				instanceInfo._lastCamInstance = m_iCamInstance;
			}
		
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			
			// If channel just changed then get the image again.
			if (bChannelChanged) {
				// The first grab's result is overwritten, so after a switch only the second
				// request's image, or its null, is returned.
				bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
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
