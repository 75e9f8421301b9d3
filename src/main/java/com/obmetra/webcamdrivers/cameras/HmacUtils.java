package com.obmetra.webcamdrivers.cameras;

import com.obmetra.common.HexUtils;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacUtils
{
	/**
	 * HMAC-MD5 of the password, keyed with the server's shared key, as lower-case hex. Null on
	 * failure.
	 */
	public static String generateHmacMd5ForPassword(String strKey, String strPassword)
	{
		try
		{
			// The MAC is created per call, so concurrent callers never share state.
			Mac mac = Mac.getInstance("HmacMD5");
			// A null key throws here. All exceptions, including missing algorithms or encodings,
			// end in the null return, so callers must check for it.
			mac.init(new SecretKeySpec(strKey.getBytes("UTF-8"), "HmacMD5"));
			// A null password is hashed as an empty string rather than failing.
			byte[] digest = mac.doFinal((strPassword == null ? "" : strPassword).getBytes("UTF-8"));
			return HexUtils.bytesToHexStr(digest, 0, digest.length, true);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
