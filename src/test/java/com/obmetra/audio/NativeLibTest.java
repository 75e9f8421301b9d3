/*
 * Each test sends a known tone through a native encoder and decoder and compares the shape of the
 * signal, not exact samples, since the codecs lose detail.
 */
package com.obmetra.audio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/* The camera audio codecs of ndk_audio: what talk encodes, listen decodes back to the same signal. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibTest
{
	/**
	 * A mix of 440 Hz and 1230 Hz at 8000 samples per second; peaks stay within 8000 + 3000 =
	 * 11000, well inside the short range.
	 */
	static short[] tone(int n)
	{
		short[] pcm = new short[n];
		for(int i = 0; i < n; i++)
			pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000) + 3000 * Math.sin(2 * Math.PI * 1230 * i / 8000));
		return pcm;
	}

	/* Correlation of a and b, b shifted back by delay samples, over the second half. */
	static double correlation(short[] a, short[] b, int n, int delay)
	{
		double ab = 0, aa = 0, bb = 0;
		// Starting at n / 2 skips the first half, where an adaptive decoder is still settling. The
		// result is normalised, so 1.0 means the same shape at any scale.
		for(int i = n / 2; i < n - delay; i++)
		{
			ab += a[i] * (double) b[i + delay];
			aa += a[i] * (double) a[i];
			bb += b[i + delay] * (double) b[i + delay];
		}
		return ab / Math.sqrt(aa * bb);
	}

	@Test
	public void g711RoundTripsKeepSignal()
	{
		NativeLib lib = NativeLib.getNativeLib();
		assertNotNull("ndk_audio loads", lib);
		short[] pcm = tone(1600), out = new short[1600];
		// G.711 codes one byte per sample, so 1600 samples need 1600 bytes.
		byte[] coded = new byte[1600];

		lib.g711_linear2ulawBlock(pcm, pcm.length, coded);
		lib.g711_ulaw2linearBlock(coded, coded.length, out);
		assertTrue(correlation(pcm, out, 1600, 0) > 0.99);

		lib.g711_linear2alawBlock(pcm, pcm.length, coded);
		lib.g711_alaw2linearBlock(coded, coded.length, out);
		assertTrue(correlation(pcm, out, 1600, 0) > 0.99);
	}

	@Test
	public void g726RoundTripsKeepSignal()
	{
		NativeLib lib = NativeLib.getNativeLib();
		short[] pcm = tone(1600);
		for(int rate : new int[] { 16000, 24000, 32000 })
		{
			// Each rate gets a new init; the states live in NativeLib's static fields and are
			// passed back to init each time.
			NativeLib._g726EncoderState = lib.g726_init(NativeLib._g726EncoderState, rate, 0, 2);
			NativeLib._g726DecoderState = lib.g726_init(NativeLib._g726DecoderState, rate, 0, 2);
			byte[] coded = new byte[1600];
			short[] out = new short[1600];
			int iBytes = lib.g726_encode(NativeLib._g726EncoderState, coded, pcm, pcm.length);
			// Bytes out equal samples times rate over 64000: 16000 gives 400, 24000 gives 600 and
			// 32000 gives 800.
			assertEquals(1600 * rate / 64000, iBytes);
			assertEquals(1600, lib.g726_decode(NativeLib._g726DecoderState, out, coded, iBytes));
			assertTrue("G.726 " + rate, correlation(pcm, out, 1600, 0) > (rate == 16000 ? 0.7 : 0.9));
		}
	}
}
