/*
 * Decodes one generated H.264 frame twice through the same VideoDecoderWrapper and checks the size
 * and the centre colour each time. NATIVE graphics mode lets getPixel read real decoded pixels.
 */
package com.obmetra.mpeg4;

import android.graphics.Bitmap;

import com.obmetra.h264.NativeLibTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/* The DVR drivers' video path: H.264 frames through VideoDecoderWrapper to RGB565 bitmaps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Mpeg4UtilsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void h264FramesDecodeToBitmaps() throws Exception
	{
		// A single 176x144 frame of one flat colour, so any pixel should carry that colour.
		byte[] frame = NativeLibTest.makeH264(tmp.getRoot(), "color=c=0x2040C0:size=176x144", 1);
		Mpeg4Utils.VideoDecoderWrapper decoder = new Mpeg4Utils.VideoDecoderWrapper(0, 0);

		// the second frame reuses the wrapper's pixel buffer and bitmap
		for(int i = 0; i < 2; i++)
		{
			// The size comes from the stream, 176x144, not from the 640 and 480 passed here.
			Bitmap bitmap = decoder.decodeVideoFrame(frame, frame.length, 640, 480);
			assertNotNull(bitmap);
			assertEquals(176, bitmap.getWidth());
			assertEquals(144, bitmap.getHeight());
			int px = bitmap.getPixel(88, 72);
			// Each channel may be off by 8, to allow for the loss in the YUV 4:2:0 conversion.
			assertEquals(0x20, (px >> 16) & 0xff, 8);
			assertEquals(0x40, (px >> 8) & 0xff, 8);
			assertEquals(0xC0, px & 0xff, 8);
		}
		// Frees the wrapper once both passes are done.
		decoder.discard();
	}
}
