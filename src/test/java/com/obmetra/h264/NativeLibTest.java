package com.obmetra.h264;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/* The H.264 still path of the DVR drivers: a raw H.264 picture becomes a .bmp file. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/* One H.264 picture of size w x h in colour rgb (hex), made by Debian's ffmpeg. */
	public static File makeH264(File dir, int w, int h, String rgb) throws Exception
	{
		File f = new File(dir, "still.h264");
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=0x" + rgb + ":size=" + w + "x" + h,
				"-frames:v", "1", "-c:v", "libx264", "-profile:v", "baseline", "-pix_fmt", "yuv420p", "-f", "h264", f.getPath())
				.inheritIO().start();
		assertEquals(0, p.waitFor());
		return f;
	}

	@Test
	public void extractRawH264StillToBmpWritesBmp() throws Exception
	{
		File raw = makeH264(tmp.getRoot(), 176, 144, "2040C0");
		File bmp = new File(tmp.getRoot(), "still.bmp");

		assertEquals(0, NativeLib.getNativeLib().extractRawH264StillToBmp(raw.getPath(), bmp.getPath(), 0));
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(bmp.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals('B', b.get(0));
		assertEquals('M', b.get(1));
		assertEquals(176, b.getInt(18));
		assertEquals(144, b.getInt(22));
		assertEquals(24, b.getShort(28));
		int off = b.getInt(10);
		// BMP pixels are B, G, R
		assertTrue(Math.abs((b.get(off) & 0xff) - 0xC0) < 8 && Math.abs((b.get(off + 1) & 0xff) - 0x40) < 8 && Math.abs((b.get(off + 2) & 0xff) - 0x20) < 8);

		// a file that holds no picture fails
		Files.write(raw.toPath(), new byte[] { 0, 0, 0, 1, 0 });
		assertTrue(NativeLib.getNativeLib().extractRawH264StillToBmp(raw.getPath(), bmp.getPath(), 0) < 0);
	}
}
