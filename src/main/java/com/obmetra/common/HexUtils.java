/*
 * Turns bytes into hex text using two lookup tables, one upper case and one lower case.
 */
package com.obmetra.common;

public class HexUtils
{
	static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();
	static final char[] HEX_LOWER = "0123456789abcdef".toCharArray();

	/**
	 * Appends the byte as two upper-case hex digits.
	 */
	public static void appendHex(StringBuilder buf, byte b)
	{
		// Masking after the shift drops the sign bits, so byte -1 (0xFF) gives index 15 twice and
		// appends "FF".
		buf.append(HEX_UPPER[(b >> 4) & 0x0f]).append(HEX_UPPER[b & 0x0f]);
	}

	/**
	 * Two hex digits per byte, no separator; upper case unless bLowerCase.
	 */
	public static String bytesToHexStr(byte[] buf, int iOffset, int iLength, boolean bLowerCase)
	{
		char[] digits = bLowerCase ? HEX_LOWER : HEX_UPPER;
		StringBuilder output = new StringBuilder(iLength * 2);
		// Reads buf[iOffset] through buf[iOffset + iLength - 1], and iLength 0 appends no digits.
		for(int i = iOffset; i < iOffset + iLength; i++)
		{
			output.append(digits[(buf[i] >> 4) & 0x0f]).append(digits[buf[i] & 0x0f]);
		}
		return output.toString();
	}
}
