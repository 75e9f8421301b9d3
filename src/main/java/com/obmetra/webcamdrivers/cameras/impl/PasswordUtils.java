/*
 * Static helpers that turn a username or password into the byte or string form a given device
 * login expects. Each method is independent, and several use a fixed key table with XOR or
 * addition. String.getBytes uses the platform default charset, while the char-based methods keep
 * only the low 8 bits of each char.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.HexUtils;
import com.obmetra.jsputils.EncodingUtils;

public class PasswordUtils {

	static byte[] _gSzGoingCnXorBytes = new byte[] { 0, 2, 11, 106, 9, 14, 15, 116, 68, 42, 68, 89, 66, 42, 68, 89 };
	/**
	 * The string is first XORed byte by byte with 0x2a, so 'a' (0x61) becomes 0x4b, and the result
	 * is then XORed with the key table.
	 */
	public static byte[] encodeSzGoingCn(String strUsername) {
		byte[] usernameBytes = strUsername.getBytes();
		
		for (int i = 0; i < usernameBytes.length; i++) {
			usernameBytes[i] ^= 0x2a;
		}

		byte[] encodedUserNameBytes = EncodingUtils.arrayXor(usernameBytes, _gSzGoingCnXorBytes); 
		return encodedUserNameBytes;
	}

	static byte[] _gNuuoXorBytes = new byte[] { (byte) 0x92, (byte) 0x9f, (byte) 0x80, (byte) 0x89, (byte) 0xed, (byte) 0xef, (byte) 0xf8, (byte) 0xc8, (byte) 0xb9, (byte) 0x5a, (byte) 0xba, (byte) 0x60, (byte) 0xf8, (byte) 0x2a, (byte) 0x0c};
	public static byte[] encodeNuuo(String strUsername) {
		byte[] usernameBytes = strUsername.getBytes();
		byte[] encodedUserNameBytes = EncodingUtils.arrayXor(usernameBytes, _gNuuoXorBytes); 
		return encodedUserNameBytes;
	}
	
	static byte[] _gWebguardAddBytes = new byte[] { 0, 79, (byte) 0x9e, (byte) 0xed, 60, (byte) 0x8b, (byte) 0xda, 41 };
	public static byte[] encodeWebguard(String strPassword) {
		// The output is always 8 bytes. Characters past the eighth are ignored, and missing ones
		// count as 0, so an empty password returns the table itself.
		byte[] encodedPasswordBytes = new byte[_gWebguardAddBytes.length];

		for (int i = 0; i < _gWebguardAddBytes.length; i++) {
			char pw = (i < strPassword.length()) ? strPassword.charAt(i) : 0;
			encodedPasswordBytes[i] = (byte) (_gWebguardAddBytes[i] + pw);
		}
		
		return encodedPasswordBytes;
	}
	
	static byte[] _gWebguardAddBytesPanasonic = new byte[] { (byte) 0xf0, (byte) 0x40, (byte) 0x90, (byte) 0xe0, (byte) 0x30, (byte) 0x80, (byte) 0xd0, (byte) 0x20 };
	public static byte[] encodeWebguardPanasonic(String strPassword) {
		// Starts from a fixed 8-byte array, so positions beyond the password keep these values.
		// For 'a' at index 0: 0x61 + (byte)0xf0 = 0x51 gives high nibble 0x50; 0x61 ^ 9 = 0x68
		// gives low nibble 0x08; the result is 0x58, minus 0.
		byte[] encodedPasswordBytes = new byte[] { 0x0, 0x04f, (byte) 0x9e, (byte) 0xed, 60, (byte) 0x8b, (byte) 0xda, 41 };
		
		int iCount = Math.min(encodedPasswordBytes.length, strPassword.length());
		for (int i = 0; i < iCount; i++) {
			byte value = (byte) strPassword.charAt(i);
			encodedPasswordBytes[i] = (byte) (
					(((value + _gWebguardAddBytesPanasonic[i]) & 0xf0)) | ((value ^ 9) & 0x0f));
			encodedPasswordBytes[i] -= i;
		}

		return encodedPasswordBytes;
	}
	
	public static byte[] encodeXtsXx5x(String strPassword, byte xorValue) {
		byte[] output = new byte[strPassword.length()];
		// Reverses the string while XORing each char with xorValue, so "ab" gives { 'b'^x, 'a'^x
		// }; an empty password returns an empty array.
		for (int i = strPassword.length() - 1; i >= 0; i--) {
			char ch = strPassword.charAt(i);
			byte xformChar = (byte) (ch ^ xorValue);
			output[strPassword.length() - 1 - (i)] = xformChar;
		}
		return output;
	}

	public static String encodePanasonicWjNd(String strPassword, String strMac, int iSizeToCompute) {
		// Each code byte is chained with the previous one and mixed with every key character
		byte[] resultBytes = new byte[iSizeToCompute];

		int old = 0;
		
		int nCodeIndex = 0;
		for (nCodeIndex = 0; nCodeIndex < iSizeToCompute; nCodeIndex++) {
			int nCodeValue = 0;
			// A null password or one shorter than iSizeToCompute contributes 0 for the missing
			// positions, so the mixing still runs for every byte.
			if (strPassword != null && nCodeIndex < strPassword.length()) {
				nCodeValue = strPassword.charAt(nCodeIndex);
			}
			
			if (nCodeIndex != 0) {
				nCodeValue ^= old;
			}
			
			int i = 0;
			for (i = 0; i < strMac.length(); i++) {
				
				int macIndexValue = strMac.charAt(i);
				// For example, password "a" and mac "A" give a first byte of (97 ^ 65) - 65 = -33,
				// which keeps 0xdf.
				nCodeValue = (nCodeValue ^ macIndexValue) - macIndexValue;
			}
			
			old = nCodeValue & 0x0ff;
			resultBytes[nCodeIndex] = (byte) old;
		}
		
		String digestHexString = HexUtils.bytesToHexStr(resultBytes, 0, iSizeToCompute, false);
		
		// Hex digits are expected in lower case.
		String encodePassword = digestHexString.toLowerCase();
		return encodePassword;
	}

	static byte[] _gSamsungSrdXorBytes = new byte[] { 0x70, (byte) 0xb3, 0x36, 0x6a, (byte) 0xc0, (byte) 0xa3, 0x75, (byte) 0xaa, 0x3d };
	public static String encodeSamsungSrd(String strPassword) {
		// XOR with the key, then base64 encode.
		byte[] encodedPasswordBytes = strPassword.getBytes();
		encodedPasswordBytes = EncodingUtils.arrayXor(encodedPasswordBytes, _gSamsungSrdXorBytes);
		String base64 = EncodingUtils.base64Encode(encodedPasswordBytes);
		return base64;
	}
	
	public static byte[] encodeHoneywellHdrp(String strPassword) {
		// Each character is multiplied by 2.
		byte[] encodedPasswordBytes = new byte[strPassword.length()];
		
		for (int i = 0; i < encodedPasswordBytes.length; i++) {
			// Only the low 8 bits are kept, so 'A' (65) becomes 130, stored as (byte)-126.
			encodedPasswordBytes[i] = (byte) (strPassword.charAt(i) << 1);
		}
		
		return encodedPasswordBytes;
	}
	
	static byte[] _gDahuaNetflag2 = new byte[] { 100, 102, 53, 52, 54, 98, 106, 110, 55, 56 };
	public static byte[] encodeDahuaNetflag2(String strPassword) {
		byte[] passwordBytes = strPassword.getBytes();
		return EncodingUtils.arrayXor(passwordBytes, _gDahuaNetflag2);
	}
	
	public static byte[] encodeDahuaWatchnet(String strPassword) {
		byte[] resultBytes = new byte[strPassword.length()];
		
		for (int i = 0; i < resultBytes.length; i++) {
			// Each char is truncated to a byte before 3 is added, with wraparound, so "abc"
			// becomes "def".
			byte value = (byte) strPassword.charAt(i);
			resultBytes[i] = (byte) (value + 3);
		}
		
		return resultBytes;
	}
}
