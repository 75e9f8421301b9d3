/*
 * Static helpers that read and write 16- and 32-bit integers at an offset in a byte array, in
 * little- or big-endian order.
 */
package com.obmetra.common;

/**
 * Reads and writes integers in byte arrays, in either byte order. Reads of 2 bytes are unsigned.
 */
public class ByteUtils
{
	public static int convert2BytesLittleEndianToInt(byte[] buf, int iOffset)
	{
		// Masking each byte with 0xff stops sign extension, so bytes FF 7F give 0x7FFF (32767) and
		// never a negative value.
		return (buf[iOffset] & 0xff) | ((buf[iOffset + 1] & 0xff) << 8);
	}

	public static int convert4BytesLittleEndianToInt(byte[] buf, int iOffset)
	{
		// The top byte lands in bit 31, so 4-byte reads can be negative: FF FF FF FF gives -1.
		return (buf[iOffset] & 0xff) | ((buf[iOffset + 1] & 0xff) << 8)
				| ((buf[iOffset + 2] & 0xff) << 16) | ((buf[iOffset + 3] & 0xff) << 24);
	}

	public static int convert2BytesBigEndianToInt(byte[] buf, int iOffset)
	{
		return ((buf[iOffset] & 0xff) << 8) | (buf[iOffset + 1] & 0xff);
	}

	public static int convert4BytesBigEndianToInt(byte[] buf, int iOffset)
	{
		return ((buf[iOffset] & 0xff) << 24) | ((buf[iOffset + 1] & 0xff) << 16)
				| ((buf[iOffset + 2] & 0xff) << 8) | (buf[iOffset + 3] & 0xff);
	}

	public static void writeIntTo4BytesLittleEndian(int iValue, byte[] buf, int iOffset)
	{
		// Each cast keeps the low 8 bits of its shift, so 0x12345678 is written as 78 56 34 12.
		buf[iOffset] = (byte) iValue;
		buf[iOffset + 1] = (byte) (iValue >> 8);
		buf[iOffset + 2] = (byte) (iValue >> 16);
		buf[iOffset + 3] = (byte) (iValue >> 24);
	}

	public static void writeIntTo2BytesBigEndian(int iValue, byte[] buf, int iOffset)
	{
		// Only the low 16 bits are kept: 0x12345 is written as 23 45.
		buf[iOffset] = (byte) (iValue >> 8);
		buf[iOffset + 1] = (byte) iValue;
	}
}
