/*
 * Builds the fixed-size name and password fields for the Hik DVR login. createStringBytes pads or
 * cuts a string to 32 bytes, and Login2Encoder lays the DVR's key over that field by XOR.
 */
package com.obmetra.webcamdrivers.cameras.impl;

/**
 * Login field encodings for the Hik DVR control protocol (CameraHikDvr84).
 */
public class HikUtils
{
	/** Size of a name or password field in the login packet. */
	static final int STRING_FIELD_LEN = 32;

	/**
	 * The string in a zero-padded field of STRING_FIELD_LEN bytes, cut if longer.
	 */
	static byte[] createStringBytes(byte[] baString)
	{
		byte[] output = new byte[STRING_FIELD_LEN];
		// Input longer than 32 bytes is cut. Shorter input leaves trailing zeros: 5 bytes give 5
		// data bytes and 27 zeros.
		System.arraycopy(baString, 0, output, 0, Math.min(baString.length, STRING_FIELD_LEN));
		return output;
	}

	/**
	 * Second login step: each byte of the field is XORed with the login info the DVR sent back
	 * from the first step, the key repeating as needed.
	 */
	static class Login2Encoder
	{
		byte[] encode(byte[] baData, int iLen, byte[] baKey, int iKeyLen)
		{
			byte[] output = createStringBytes(baData);
			int iEnd = Math.min(iLen, STRING_FIELD_LEN);
			// Only the first min(iLen, 32) bytes are keyed. An empty key leaves the field plain
			// instead of dividing by zero. With iKeyLen 3, byte 4 takes baKey[1].
			for(int i = 0; i < iEnd && iKeyLen > 0; i++)
			{
				output[i] ^= baKey[i % iKeyLen];
			}
			return output;
		}
	}
}
