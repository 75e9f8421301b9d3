/*
 * Exposes native codec entry points through a lazily created singleton that exists only after
 * NativeLibUtils reports the native library loaded. The codec methods take a long state value, and
 * the init methods return one. Public static fields give callers a place to keep these values per
 * codec, alongside integer constants for the init options.
 */
package com.obmetra.audio;

import com.obmetra.webcamdrivers.NativeLibUtils;

public class NativeLib
{
	static NativeLib _nativeLib;
	
	public static NativeLib getNativeLib()
	{
		// While NativeLibUtils._bNativeLoaded is false this returns null and is checked again on
		// each call, so callers must handle null.
		if(_nativeLib == null)
		{
			if(NativeLibUtils._bNativeLoaded)
			{
				_nativeLib = new NativeLib();
			}
		}
		
		return _nativeLib;
	}
	
	public native int add(int operand1, int operand2);
	public native String hello();
	
	public native void g711_linear2ulawBlock(short[] pcm, int pcmLength, byte[] ulaw);
	public native void g711_ulaw2linearBlock(byte[] ulaw, int ulawLength, short[] pcm);
	public native void g711_linear2alawBlock(short[] pcm, int pcmLength, byte[] alaw);
	public native void g711_alaw2linearBlock(byte[] alaw, int alawLength, short[] pcm);
	

	
	public static long _g722DecoderState;
    /**
     * These are distinct bits (1 and 2), so both can be passed to g722_init's options as 1 | 2 =
     * 3.
     */
    public static final int OPTION_G722_SAMPLE_RATE_8000 = 1;
    public static final int OPTION_G722_PACKED = 2;
	public native long g722_init(long decoderState, int sampleRate, int options);
	public native int g722_decode(long decoderState, short[] pcm, byte[] g722, int g722Length);

	public static long _g723DecoderState;
	public native long g723_24_init(long decoderState);
	public native int g723_24_decodeBlock(long decoderState, byte[] g723, int g723Length, short[] pcm);

	
	public static long _voxDecoderState;
	public native long vox_init(long decoderState);
	public native int vox_adpcm2linear(long decoderState, byte[] adpcm, int adpcmLength, short[] pcm);
	

	
	public static long _g726DecoderState;
	public static long _g726EncoderState;
	public native int g726_decode(long decoderState, short[] pcm, byte[] g726, int g726Length);
	public native long g726_init(long encoderState, int rate, int encodingMode, int packing);
	public native int g726_encode(long encoderState, byte[] g726, short[] pcm, int pcmLength);
	
	/**
	 * Passed as g726_init's encodingMode; the G726_PACKING values below go in its packing
	 * argument.
	 */
	public static final int G726_ENCODING_LINEAR = 0;
	public static final int G726_ENCODING_ULAW = 1;
	public static final int G726_ENCODING_ALAW = 2;

	public static final int G726_PACKING_NONE = 0;
	public static final int G726_PACKING_LEFT = 1;
	public static final int G726_PACKING_RIGHT = 2;
	
	

	public static long _voxEncoderState;
	/**
	 * Unlike the other encoders, this one takes offsets into both arrays, so a caller can encode
	 * part of a larger buffer.
	 */
	public native int vox_linear2adpcm(long encoderState, short[] pcm, int pcmOffset, int pcmLength, byte[] adpcm, int adpcmOffset);
	
	
	

	public static long _gsm0610DecoderState;
	public static long _gsm0610EncoderState;

	/**
	 * Passed as gsm0610_init's wavPacking argument.
	 */
	public static final int GSM0610_PACKING_NONE = 0;
	public static final int GSM0610_PACKING_WAV49 = 1;
	public static final int GSM0610_PACKING_VOIP = 2;

	public native long gsm0610_init(long encoderState, int wavPacking);
	public native int gsm0610_decode(long decoderState, short[] pcm, byte[] gsm0610, int gsm0610Length);
	public native int gsm0610_encode(long encoderState, byte[] gsm0610, short[] pcm, int pcmLength);
	
	
}
