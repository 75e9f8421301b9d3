/*
 * Fetches still images from a server through HTTP requests of the form /op?sid=...+type=.... It
 * first logs in for a session id, then looks up the bus, device and channel ids of the selected
 * camera. getSessionId caches both the session id and the three ids, so the login runs again only
 * after a failed lookup or a logout. getBitmap relies on _byteIds being set whenever getSessionId
 * returns a non-negative id. logout ends the session on the server and resets the id.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDigiVueEdvEx extends CameraInterface.Stub {

	 final static int CAPABILITIES=17;
	 final static int DEFAULT_PORT = 10063;
	 
	 public final static String CAMERA_DIGIVUE_EDVEX = "DigiVue EDV-EX Server";
	 static final String TAG = CameraDigiVueEdvEx.class.getSimpleName();
	 static final String URL_PATH_IMAGE = "/op?sid=%1$d+type=203+busid=%2$d+devid=%3$d+chanid=%4$d";

	 /**
	  * -1 means there is no session; any non-negative value is a live session id.
	  */
	 long _lSessionId = -1;
	 byte[] _byteIds;
	 
	 
	 public CameraDigiVueEdvEx(CameraProviderInterface rc, String strUrl, String strUsername, String strPassword) {
		 super(rc, strUrl, strUsername, strPassword);
		 
		 int iHostStart = m_strUrlRoot.indexOf("://");
		 if (m_strUrlRoot.indexOf(":", iHostStart < 0 ? 0 : iHostStart + 3) < 0) {
			 m_strUrlRoot = m_strUrlRoot + ":" + DEFAULT_PORT;
		 }
	 }

	 long getSessionId() {
		 
		 if (_lSessionId < 0) {
			 		
			 String strUrl = m_strUrlRoot + java.lang.String.format("/op?sid=-1+type=200+usern=%1$s+passw=%2$s", getUsername(), getPassword());
			 
			 Ptr<Integer> iBufSize = new Ptr<Integer>();				 	
			 byte [] buf = WebCamUtils.loadWebCamBinary(strUrl, null, null, null, iBufSize);
			 if (buf != null) {
				 // The first four reply bytes form the id in little-endian order, so bytes 01 02
				 // 00 00 give 513.
				 if (iBufSize.get() >= 4)
					 _lSessionId = ((buf[0] & 0xFF)) | ((buf[1] & 0xFF) << 8) | ((buf[2] & 0xFF) << 16) | ((buf[3] & 0xFF) << 24);
			 }
		 }
		 
		 if (_lSessionId >= 0) {
			 if (_byteIds == null) {
				 
				 int iCamera = StringUtils.toint(getCamInstance(), 1)-1;
				 // The id table holds 15 bytes per camera, so camera instance "3" gives index 2
				 // and its record starts at byte 30.
				 int iCameraStart = (iCamera)*15;
				 
				 String strUrl = m_strUrlRoot + java.lang.String.format("/op?sid=%1$d+type=202", _lSessionId);
				 
				 Ptr<Integer> iBufSize = new Ptr<Integer>();				 	
				 byte [] buf = WebCamUtils.loadWebCamBinary(strUrl, null, null, null, iBufSize);	
				 // The whole 15-byte record must be present, for example at least 45 bytes for
				 // index 2, though only its first three bytes are read.
				 if (buf != null && iBufSize.get() >= iCameraStart + 15) {
					 _byteIds = new byte[3];
					 _byteIds[0] = buf[iCameraStart++]; //busid
					 _byteIds[1] = buf[iCameraStart++]; //devid
					 _byteIds[2] = buf[iCameraStart++]; //chanid							 
				 } else {
					 // A failed lookup discards the session, so the next call logs in again.
					 _lSessionId = -1;
				 }
			 }			 
		 }		 
		 return _lSessionId;		 
	 }


	 @Override
	 public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		 
		 Bitmap bmp= null;
		 
		 long lSessionId = getSessionId();

		 if (lSessionId < 0)
			 return bmp;


		 // The three id bytes are formatted with %d as signed values.
		 String strUrl = m_strUrlRoot + java.lang.String.format("/op?sid=%1$d+type=203+busid=%2$d+devid=%3$d+chanid=%4$d", lSessionId, _byteIds[0], _byteIds[1], _byteIds[2]);

		 int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		 bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown, END_MARKER_BINARY, null, null);

		 return bmp;
	 }

	 @Override
	 public void logout() {
		 if (_lSessionId >= 0) {
			 
			 String strUrl = m_strUrlRoot + java.lang.String.format("/op?sid=%1$d+type=201", _lSessionId);

			 WebCamUtils.loadWebCamBinary(strUrl, null, null, null, null);
			 // _byteIds is not cleared, so the camera ids found earlier are reused after the next
			 // login.
			 _lSessionId = -1;
		 }

	 }
	 
	 static public class CameraProvider extends CameraProviderInterface.ClassStub {
		 public CameraProvider(String strCategory, String strModel) {
			 super(strCategory, strModel, CAPABILITIES);
		 }
		 

		 @Override
		 public String getComment() {
			 return "Default " + getPortLabel() + " is " + getDefaultPort();
		 }
		 
		 @Override
		 public CameraProviderInterface.PROTOCOL getProtocol() {
			 return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		 }
		 
		 @Override
		 public String getPortLabel() {
			 return "Server Port";
		 }

		 @Override
		 public int getDefaultPort() {
			 return DEFAULT_PORT;
		 }
	 }

}
