/*
 * Plain JUnit with no Robolectric runner; each test pins the exact output of one helper on fixed
 * input.
 */
package com.obmetra.common;

import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.impl.PasswordUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules the drivers and recording rest on: byte order, capability bits, login encodings, recycling. */
public class SharedTypesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void byteOrder() {
		byte[] buf = { 0x78, 0x56, 0x34, 0x12, (byte) 0xF0, (byte) 0x80 };
		assertEquals(0x12345678, ByteUtils.convert4BytesLittleEndianToInt(buf, 0));
		assertEquals(0x78563412, ByteUtils.convert4BytesBigEndianToInt(buf, 0));
		// F0 80 must come back as the positive values 0x80F0 and 0xF080, so the two-byte readers
		// must not sign-extend.
		assertEquals(0x80F0, ByteUtils.convert2BytesLittleEndianToInt(buf, 4));
		assertEquals(0xF080, ByteUtils.convert2BytesBigEndianToInt(buf, 4));

		byte[] out = new byte[6];
		ByteUtils.writeIntTo4BytesLittleEndian(0x12345678, out, 0);
		ByteUtils.writeIntTo2BytesBigEndian(0xF080, out, 4);
		// Writing both values back must rebuild buf exactly, so the writers are the inverse of the
		// readers.
		assertArrayEquals(buf, out);
	}

	@Test
	public void capabilityMatchesAnyCheckedBit() {
		// 17 is 16 | 1: sharing any bit with the checked mask counts and sharing none does not, so
		// a zero mask never matches.
		assertTrue(CameraCapability.hasCapability(17, 16));
		assertTrue(CameraCapability.hasCapability(17, 2 | 16));
		assertFalse(CameraCapability.hasCapability(17, 2));
		assertFalse(CameraCapability.hasCapability(0, 0));
	}

	@Test
	public void samsungSrdPasswordIsXorThenOneLineBase64() {
		// key repeated over a 63-byte password; base64 must not wrap
		assertEquals("A9ZVGKXXWNlYE8FTHu3QEMlPFccbGaXAB89JXcBTCbLGAYdOFdBED7SOBs9eAtZCR7PGFthYBJ5FD6PREN4Q",
				PasswordUtils.encodeSamsungSrd("secret-secret-secret-secret-secret-secret-secret-secret-secret-"));
	}

	@Test
	public void deleteDirRecursivelyHonoursStopFlag() throws Exception {
		File dir = tmp.newFolder("rec");
		new File(dir, "min").mkdirs();
		new File(dir, "min/a.jpg").createNewFile();

		// With the stop flag already set, the call returns false and the nested file survives;
		// with a null flag everything goes, the root included.
		assertFalse(FileUtils.deleteDirRecursively(dir, new Ptr<Boolean>(true)));
		assertTrue(new File(dir, "min/a.jpg").exists());
		assertTrue(FileUtils.deleteDirRecursively(dir, null));
		assertFalse(dir.exists());
	}
}
