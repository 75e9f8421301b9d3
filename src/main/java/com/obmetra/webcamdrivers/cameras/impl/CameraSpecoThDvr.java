/*
 * Captures one still from the recorder's H.264 live feed. Each capture resolves the redirected URL
 * root, logs in for a thread ID, and opens the live video URL. It then writes an H.264 fragment to
 * a temporary raw file, converts that file to BMP in native code and decodes it scaled down.
 * Captures from all instances are serialized on the class lock, shared with login and logout.
 * Every capture ends by logging out, which removes the thread ID, so each call logs in again and
 * lasts at least two seconds.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;

public class CameraSpecoThDvr extends CameraInterface.Stub {
    public static final String CAMERA_SPECO_TH_OLDER = "Speco Tech TH(older) DVR";
    public static final String CAMERA_GE_TRUVISION_30 = "GE Truvision 30 DVR";
    public static final String CAMERA_SPECO_DVR4TL250 = "Speco Tech DVR4TL250";
    public static final String CAMERA_OKINA_ECO = "Okina Eco H.264 DVR";
    public static final String CAMERA_Y3K_XVISION_X8D = "y3k XVision X8D";
    public static final String CAMERA_DYNAMIC_CCTV_EZH = "Dynamic CCTV EZH/D DVR";
    
	final static int CAPABILITIES = 17;

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
    	public CameraProvider(String strCategory, String strModel) {
    		super(strCategory, strModel, CAPABILITIES);
    	}
    	public String getComment(){
    		return "Don't use admin account because only 1 admin accout is allowed online at a time.";
    	}
    }
	
	public CameraSpecoThDvr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
        getScaleState().setInitialScaleDown(1, 1);
    }

    @Override
    public Bitmap getBitmap(int screenWidth, int screenHeight, boolean isForeground) {
        // The redirect target is resolved once per instance and cached; while it stays null, every
        // call returns null and retries the lookup.
        if (_strRealUrlRoot == null) {
        	//get redirect
        	_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
        }
        if (_strRealUrlRoot == null)
        	return null;
        //one capture at a time across all instances
        synchronized (CameraSpecoThDvr.class) {
			Bitmap ret = null;
			Socket s = null;
			String tempbmp = null;
			OutputStream fos_temp = null;
			try{

				String strThreadId = getThreadId();
				// Without a thread ID the call returns null, but the finally block still cleans up
				// and logs out.
				if (strThreadId == null)
					return null;

				//get h264 image
	            String strUrl = _strRealUrlRoot + "/video.vdo?action=live&ch" + getCamInstance() +"=1&THREAD_ID="+strThreadId;
				s = WebCamUtils.createSocketManual(
						strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null);
	            InputStream is = s.getInputStream();
	            
	            // The status line and headers are consumed so that only the raw H.264 bytes remain
	            // on the stream.
	            WebCamUtils.readStatusCode(is);
	            WebCamUtils.readResponseHeaders(is);
	            
	            //now we should just have the h264 binary data
	    		tempbmp = H264Utils.borrowTempCacheBitmapFilename();
                String strRawFilepath = tempbmp + ".raw";
                OutputStream fos_h264 = new FileOutputStream(strRawFilepath);
                // fos_temp tracks the raw file stream until it is closed, so finally closes it if
                // an exception interrupts the write.
                fos_temp = fos_h264;
                // Decoding happens only when a fragment was read and written; otherwise ret stays
                // null.
                if (H264Utils.readAndWriteH264StillFragment(is, fos_h264, 10000, 0)) {
                	CloseUtils.close(fos_h264);
                	fos_temp = null;
                    CloseUtils.close(s);
                    s = null;
                    
        	        //now we have raw h264 data
        			logout();

        	        long start_time = System.currentTimeMillis();
        	        
        	        //extract frames from h264

        	        String bmp = tempbmp+".bmp";
        	    	File f = new File(bmp);
        	    	// A stale BMP is deleted so that the f.exists() check below only sees output
        	    	// from this run.
        	    	f.delete();
        	        BitmapFactory.Options opts = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(isForeground));

        	    	// Native extraction is serialized on the WebCamUtils class lock as well as
        	    	// this class's lock.
        	    	synchronized (WebCamUtils.class) {
            	        NativeLib nativeLib = NativeLib.getNativeLib();
            	        int retNative = nativeLib.extractRawH264StillToBmp(strRawFilepath, bmp, 0);  //0 = just do it
            	        // A native result of 0 counts as success, and the bitmap is decoded only
            	        // if the BMP file was actually written.
            	        if (retNative==0) {
            	        	if (f.exists()) {
            	        		ret = BitmapFactory.decodeFile(bmp, opts);
            	        	}
            	        }
					}
	        	    long end_time = System.currentTimeMillis();
        	        long execution_time = end_time-start_time; 
        	        // If extraction took 500 ms, the thread sleeps 1500 ms; the class lock is held
        	        // meanwhile, so other instances wait too, and an interruption during the sleep
        	        // is ignored.
        	        if (execution_time < 2000){
        	        	try{
        	        		Thread.sleep(2000-execution_time);
        	        	}catch(Exception e){
        	        	}
        	        }
                }
                
			}catch(OutOfMemoryError e1){
				// After an OutOfMemoryError the bitmap cache is cleared and ret stays null.
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e1);
			}
			catch (Exception e) {
				Log.d(TAG, "failed to get speco dvr image", e);
			}
			finally {
				//clean up
				CloseUtils.close(s);
				CloseUtils.close(fos_temp);
				if (tempbmp != null)
					H264Utils.returnTempCacheBitmapFilename(tempbmp);
				//log out
				logout();
			}
			
			return ret;
        }
    }
    
    @Override
    public void logout() {
        // If no login has ever happened, the map is null and nothing is sent.
        if (m_hostInfo != null) {
            synchronized(CameraSpecoThDvr.class) {
	        	String threadId = m_hostInfo.get(m_strUrlRoot);
	        	if (threadId != null) {
	        		String strUrl = _strRealUrlRoot+"/Forcekick.set?ITSELF&THREAD_ID="+ threadId+"&Logout=Logout";
            		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
	        		// The entry is removed whether or not the logout request succeeded, so the
	        		// next capture logs in afresh.
	        		m_hostInfo.remove(m_strUrlRoot);
	        	}
            }
        }
    }
    
    String _strRealUrlRoot;
    
    /**
     * Keyed by the configured URL root rather than the redirected one, so all instances with the
     * same root share one thread ID.
     */
    static HashMap<String, String> m_hostInfo;
	
    /**
     * Returns the cached thread ID for this root, or logs in and caches the ID parsed from the
     * login page; it returns null when login fails.
     */
    String getThreadId() throws InterruptedException {
        synchronized(CameraSpecoThDvr.class) {
			if (m_hostInfo == null) {
				m_hostInfo = new HashMap<String, String>();
			}
			String oldThreadId = m_hostInfo.get(m_strUrlRoot);
			if (oldThreadId == null) {
				//need to get new threadId
	            String strUrl = _strRealUrlRoot + "/auth/login";
	            List<Header> headers = WebCamUtils.getFirefoxRequestHeader();
	            String strHtml = WebCamUtils.loadWebCamTextManual(
	            		strUrl, getUsername(), getPassword(), headers, 15000);
	            if (strHtml != null) {
	        		String find = "ID=[";
	        		int start = strHtml.indexOf(find);
	            	// The marker must be found past index 0; on a "connecting full" page, an error
	            	// code is also recorded in the shared last-response holder before null is
	            	// returned.
	            	if (start <= 0) {
	            		if (strHtml.contains("connecting full")) {
	            			WebCamUtils.getLastUrlResponse().set(null, -9301, -1, null);
	            		}
	            		return null;
	            	}
	            	else {
	            		int end = strHtml.indexOf(']', start + find.length());
	            		// For a page containing "ID=[42]", the text between "ID=[" and the next
	            		// ']' gives "42".
	            		String threadId = strHtml.substring(start + find.length(), end);
	    				m_hostInfo.put(m_strUrlRoot, threadId);
	            		return threadId;
	            	}
	            }
			}
			// Also reached when the login page could not be loaded, in which case oldThreadId is
			// null.
			return oldThreadId;
		}
    }
}
