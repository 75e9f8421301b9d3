/*
 * Java binding to two native libraries, loaded once when the class is first used, whose methods
 * work on opaque long handles. `initContainerPath` and `initVideoDecoder` return handles that are
 * passed as `p` to the other methods of their group and released with `deallocContainer` or
 * `deallocVideoDecoder`. Byte-array methods have `Direct` variants taking a `ByteBuffer` instead.
 * `_bNativeLoaded` tells callers whether any native method can be called.
 */
package com.obmetra.libffmpeg;

import android.util.Log;

import java.nio.ByteBuffer;

public class NativeLib
{
	public static final int PREFER_NO_STREAM = -9999;

	/**
	 * Codec type codes, passed as `enumVideoCodecType` to `initVideoDecoder`.
	 */
	public static final int eVCT_H264 = 0, eVCT_MPEG4 = 1, eVCT_JPEG2000 = 2, eVCT_MSVIDEO1 = 3;
	public static final int eVCS_YUV420P = 0, eVCS_RGB24 = 1;
	public static final int eDVCS_RGB24 = 0, eDVCS_BGR24 = 1, eDVCS_ARGB = 2, eDVCS_RGB565 = 3;

	/**
	 * Each value is a single distinct bit, so both can be held in one int.
	 */
	public static final int CONNECT_RESULT_BIT_VIDEO = 1, CONNECT_RESULT_BIT_AUDIO = 2;
	
	/**
	 * Becomes true only after both libraries load; it stays false if either load fails.
	 */
	public static boolean _bNativeLoaded = false;

	static 
	{
		try 
		{ 
			// Loaded in this order; if "ffmpeg" fails, "ndk_ffmpeg" is never attempted.
			System.loadLibrary("ffmpeg");
			System.loadLibrary("ndk_ffmpeg"); 
			_bNativeLoaded = true;
		}
		catch (Exception | UnsatisfiedLinkError e) 
		{ 
			// `UnsatisfiedLinkError` is an `Error`, not an `Exception`, so it is named here.
			// Catching it lets the class still initialise; calling a native method afterwards
			// throws instead.
			Log.e("ffmpeg", "ffmpeg loadLibrary failed: " + e, e); 
		}
	}
	
	public NativeLib() {}
	    
	public native int 		add(int iPrm1, int iPrm2);
	public native String 	hello();

	public native long      initContainerPath(String szContainerPath, int iUnused, int iVideoThreadCount, int iVideoStream, int iAudioStream);
	public native void      deallocContainer(long p);
	public native int       connectContainer(long p);
	public native void      disconnectContainer(long p);
	public native void      setContainerDestVideoColorSpace(long p, int nColorSpace);
	public native int		readNextPacket(long p);
	public native boolean   isVideoConnected(long p);
	public native boolean   isAudioConnected(long p);
	public native boolean   isVideoReady(long p);
	public native int       isAudioReady(long p);
	public native boolean   isFrameReady(long p);
	public native int		getMaxAudioBufLen();

	public native long      initVideoDecoder(int enumVideoCodecType, int enumVideoColorSpace, int width, int height, byte[] abyPrm, int extraData_size);
	public native void      setDestVideoColorSpace(long p, int nColorSpace);
	public native void      clearDecodedAudio(long p);
	public native void      deallocVideoDecoder(long p);
	public native int       decodeFrame(long p, byte[] abyData, long offset, long frameSizeBytes);
	public native int       decodeFrameDirect(long p, ByteBuffer bbData, long offset, long frameSizeBytes);
	
	public native int       getInitVideoResult(long p);
	public native int       getDecodedVideoWidth(long p);
	public native int       getDecodedVideoHeight(long p);
	public native int       getDecodedVideoRGB(long p, byte[] abyData, int iRgbLen);
	public native int       getDecodedVideoRGBDirect(long p, ByteBuffer bbData);
	
	public native int       getDecodedFrameWidth(long p);
	public native int       getDecodedFrameHeight(long p);
	public native int       getDecodedFrameRGB(long p, byte[] abyData, int iRgbLen);
	public native int       getDecodedFrameRGBDirect(long p, ByteBuffer bbData);

	public native int       getDecodedAudio(long p, byte[] abyData, int iMaxLen);
	public native int       getDecodedAudioDirect(long p, ByteBuffer bbData);


	public native boolean 	getDecodedVideo(long p, String szFileName);
	public native boolean 	getDecodedFrame(long p, String szFileName);
	public native void 		setIgnoreInitialNonKeyFrames(long p);
}
