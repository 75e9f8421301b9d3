/*
 * makeH264 is public and static because Mpeg4UtilsTest uses it to build its frame. The test cuts
 * one still fragment from a generated stream and checks that splitting the input changes nothing.
 * It then converts the fragment natively and checks the bitmap header and the file size.
 */
package com.obmetra.h264;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/* The H.264 still path of the DVR drivers: a fragment cut from a stream becomes a .bmp file. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/* An H.264 stream of frames pictures from an ffmpeg lavfi source, made by Debian's ffmpeg. */
	public static byte[] makeH264(File dir, String source, int frames) throws Exception
	{
		File f = new File(dir, "stream.h264");
		// Needs ffmpeg on the PATH; inheritIO sends its errors to the test output, and any nonzero
		// exit fails the test.
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", source, "-frames:v", "" + frames,
				"-c:v", "libx264", "-profile:v", "baseline", "-pix_fmt", "yuv420p", "-f", "h264", f.getPath()).inheritIO().start();
		assertEquals(0, p.waitFor());
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void stillFragmentBecomesBmp() throws Exception
	{
		// Twenty 320x240 frames of the lavfi test pattern at 10 frames per second.
		byte[] stream = makeH264(tmp.getRoot(), "testsrc=size=320x240:rate=10", 20);
		File raw = tmp.newFile("image0.raw"), bmp = new File(tmp.getRoot(), "image0.bmp");
		try(FileOutputStream os = new FileOutputStream(raw))
		{
			assertTrue(H264Utils.readAndWriteH264StillFragment(new java.io.ByteArrayInputStream(stream), os));
		}

		// the same fragment when a read ends right after the first start code's 01
		java.io.ByteArrayOutputStream split = new java.io.ByteArrayOutputStream();
		assertTrue(H264Utils.readAndWriteH264StillFragment(new java.io.SequenceInputStream(new java.io.ByteArrayInputStream(stream, 0, 4),
				new java.io.ByteArrayInputStream(stream, 4, stream.length - 4)), split));
		assertArrayEquals(Files.readAllBytes(raw.toPath()), split.toByteArray());

		assertEquals(0, NativeLib.getNativeLib().extractRawH264StillToBmp(raw.getPath(), bmp.getPath(), 0));
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(bmp.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals('B', b.get(0));
		assertEquals('M', b.get(1));
		// BMP header fields, little endian: the width is at offset 18, the height at 22, the bits
		// per pixel at 28 and the pixel data offset at 10.
		assertEquals(320, b.getInt(18));
		assertEquals(240, b.getInt(22));
		assertEquals(24, b.getShort(28));
		// A 24-bit row of 320 pixels takes 960 bytes, already a multiple of 4, so rows need no
		// padding and the file is the data offset plus 960 * 240 = 230400 bytes.
		assertEquals(b.getInt(10) + 320 * 3 * 240, b.capacity());

		// a file that holds no picture fails
		Files.write(raw.toPath(), H264Utils.NAL_END);
		// A failure gives a negative result, while success gives 0.
		assertTrue(NativeLib.getNativeLib().extractRawH264StillToBmp(raw.getPath(), bmp.getPath(), 0) < 0);
	}
}
