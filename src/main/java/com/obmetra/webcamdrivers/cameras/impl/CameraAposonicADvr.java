/*
 * Fetches one still image per call from a DVR's H.264 CGI stream. It opens an authenticated HTTP
 * connection for the configured channel, copies a single H.264 still fragment into a borrowed
 * temporary ".raw" file, converts that natively into a ".bmp" file, and decodes the ".bmp" into a
 * Bitmap. The network phase runs while locking the class object, and the native conversion and
 * decode run while locking WebCamUtils.class, so concurrent instances never overlap within either
 * phase. No connection survives between calls, and the finally block closes the socket and file
 * stream and hands back the borrowed filename.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CameraAposonicADvr extends CameraInterface.Stub {
	public final static String CAMERA_A_H264_DVR = "Aposonic A H.264 DVR";

	/**
	 * The channel is appended as the raw getCamInstance() text, so "2" gives
	 * "/cgi-bin/net_video.cgi?channel=2".
	 */
	final static String URL_PATH_H264 = "/cgi-bin/net_video.cgi?channel=";

	final static String TAG = CameraAposonicADvr.class.getSimpleName();

	final static int CAPABILITIES = 17;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(final String strCategory, final String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Experimental driver. Channel switching does not work.";
		}
	}

	public CameraAposonicADvr(final CameraProviderInterface creator, final String strUrlRoot, final String strUsername, final String strPassword) {
		super(creator, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * This is passed as the limit argument of H264Utils.readAndWriteH264StillFragment on every
	 * call; it is an instance field, so each camera object carries its own value.
	 */
	int MAX_BYTES_BEFORE_NAL_START = 10000;
	
    @Override
    public Bitmap getBitmap(final int iScreenWidth, final int iScreenHeight, final boolean bIsVisible) {
		Bitmap bitmap = null;
		WebCamUtils.CreateSocketResponse s = null;
		String tmpBmpFilename = null;
		FileOutputStream fos = null;
   		try {
   			final String strRawFilename;
   			// The class-wide lock lets only one instance of this driver at a time connect, read
   			// the stream and write its raw file.
   			synchronized (CameraAposonicADvr.class) {
   				// Create connection, do authentication, verify we got 200
   				final String strUrl = m_strUrlRoot + URL_PATH_H264 + getCamInstance();
   				s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, false);
   				final InputStream is = s.getInputStream();
       			// On a non-200 status the method returns null, and the finally block still closes
       			// the socket.
       			if (s.getStatusCode() != 200) {
       				return null;
       			}

       			// The borrowed base name yields both work files, so base "X" gives "X.raw" and
       			// "X.bmp"; once it is non-null, finally returns it on every path.
       			tmpBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
       			strRawFilename = tmpBmpFilename + ".raw";
       			fos = new FileOutputStream(strRawFilename);
       			// copy a single H.264 still from the stream into the raw file
       			final boolean receivedStill = H264Utils.readAndWriteH264StillFragment(is, fos, MAX_BYTES_BEFORE_NAL_START, 0,
       					(byte)(int)0x44, (byte)(int)0x44, (byte)0, (byte)0, 28);
       			if (!receivedStill) {
       				return null;
       			}
       			// Closing here and nulling the references keeps finally from closing them twice,
       			// and it releases the socket before the slower native conversion.
       			CloseUtils.close(fos);
       			fos = null;
       			WebCamUtils.close(s);
       			s = null;
   			} // synchronized

   			final String strBmpFilename = tmpBmpFilename + ".bmp";

   			final File fBmp = new File(strBmpFilename);
   			// A leftover ".bmp" from an earlier use of the same base name is removed, so the
   			// exists() check below only passes for a file this conversion wrote.
   			fBmp.delete();

   			// Scaling comes from these decode options rather than from the native step, which is
   			// always called with scaleDown 0.
   			final BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
   			synchronized (WebCamUtils.class) {
   				final NativeLib native_ = NativeLib.getNativeLib();
   				final int scaleDown = 0;
   				final int decodeResult = native_.extractRawH264StillToBmp(strRawFilename, strBmpFilename, scaleDown);
   				// Both a zero result and an existing output file are required; otherwise bitmap
   				// stays null.
   				if (decodeResult == 0 && fBmp.exists()) {
   					bitmap = BitmapFactory.decodeFile(strBmpFilename, options);
   				}
   			}
   		} catch (OutOfMemoryError e) {
   			LastBitmapCache.clearCache();
   			System.gc();
   			Log.e(TAG, "OutOfMemoryError", e);
   		} catch (Exception e) {
            Log.d(TAG, "failed to get aposonic dvr image", e);
   		} finally {
   			WebCamUtils.close(s);
   			CloseUtils.close(fos);
   			if (tmpBmpFilename != null) {
   				H264Utils.returnTempCacheBitmapFilename(tmpBmpFilename);
   			}
   		}

		return bitmap;
    }

	@Override
	public boolean canConnect(final NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		return canConnectPort(tcpProbeInfo, -1, true, false, true);		
	}
}
