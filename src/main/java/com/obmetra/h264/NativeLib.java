/*
 * Java face of a native H.264 still decoder, handed out as one cached instance once the shared
 * ffmpeg library has loaded.
 */
package com.obmetra.h264;

/*
 * Native H.264 still decoding (in libndk_ffmpeg, on libffmpeg): turns a raw fragment written by
 * H264Utils.readAndWriteH264StillFragment into a .bmp file.
 */
public class NativeLib
{
	static NativeLib _nativeLib;

	/**
	 * Returns null when the native library failed to load (the ffmpeg NativeLib loads it), then
	 * caches one instance.
	 */
	public static NativeLib getNativeLib()
	{
		// Until the flag is set, each call returns null; the first call after that creates the
		// instance that all later calls share.
		if(_nativeLib == null && com.obmetra.libffmpeg.NativeLib._bNativeLoaded)
			_nativeLib = new NativeLib();

		return _nativeLib;
	}

	/**
	 * Decodes picture number iFramePos (0 = the first) of the Annex B H.264 file rawFile and writes
	 * it to bmpFile as a 24-bit BMP. Returns 0 on success, a negative value on failure.
	 */
	public native int extractRawH264StillToBmp(String rawFile, String bmpFile, int iFramePos);
}
