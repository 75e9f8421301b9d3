/*
 * String codecs for web use, each a thin layer over the JDK: URL form coding, base64, XML
 * escaping, MD5 hex, repeating-key XOR, and a tagged base64 form for stored values that decodeVar
 * can tell apart from plain text.
 */
package com.obmetra.jsputils;

import com.obmetra.common.HexUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class EncodingUtils
{
	/**
	 * UTF-8 form encoding (a space becomes '+'). Null gives "".
	 */
	public static String urlEncode(String s)
	{
		if(s == null)
			return "";
		try
		{
			// For example, "a b&c" becomes "a+b%26c".
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Every Java platform must support UTF-8, so this line is not expected to run.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reverse of urlEncode. Null gives null; malformed input is returned unchanged.
	 */
	public static String urlDecode(String s)
	{
		if(s == null)
			return null;
		try
		{
			return URLDecoder.decode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
		catch (IllegalArgumentException e)
		{
			// A lone "%" or "%zz" makes decode throw, so such input comes back as it was.
			return s;
		}
	}

	/**
	 * Base64 on one line (no line breaks), as HTTP headers need it.
	 */
	public static String base64Encode(byte[] buf)
	{
		// The basic encoder pads with '=' and adds no line breaks.
		return Base64.getEncoder().encodeToString(buf);
	}

	/**
	 * Skips characters outside the base64 alphabet. Returns null for null or malformed input.
	 */
	public static byte[] base64Decode(String s)
	{
		if(s == null)
			return null;
		try
		{
			return Base64.getMimeDecoder().decode(s);
		}
		catch (IllegalArgumentException e)
		{
			// Bad padding or a cut-off group still throws, and null lets callers tell that failure
			// apart.
			return null;
		}
	}

	/**
	 * Escapes &amp;, &lt; and &gt;, and with bQuotes also both quote characters. Null gives "".
	 */
	public static String xmlEscape(String s, boolean bQuotes)
	{
		if(s == null)
			return "";
		// The 16 spare chars leave room for a few escapes before the builder must grow.
		StringBuilder output = new StringBuilder(s.length() + 16);
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch(c)
			{
			case '&': output.append("&amp;"); break;
			case '<': output.append("&lt;"); break;
			case '>': output.append("&gt;"); break;
			case '"': output.append(bQuotes ? "&quot;" : "\""); break;
			case '\'': output.append(bQuotes ? "&apos;" : "'"); break;
			default: output.append(c);
			}
		}
		return output.toString();
	}

	/**
	 * MD5 of the UTF-8 bytes as upper-case hex.
	 */
	public static String md5EncodeHex(String s)
	{
		try
		{
			// s must not be null; the 16-byte digest becomes 32 hex digits.
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return HexUtils.bytesToHexStr(digest, 0, digest.length, false);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * XORs each byte of buf with the key, repeating the key as needed. buf is left unchanged.
	 */
	public static byte[] arrayXor(byte[] buf, byte[] key)
	{
		byte[] output = new byte[buf.length];
		for(int i = 0; i < buf.length; i++)
		{
			// key must hold at least one byte. Key {1, 2} over three bytes applies 1, 2, 1, and
			// XOR with the same key again restores buf.
			output[i] = (byte) (buf[i] ^ key[i % key.length]);
		}
		return output;
	}

	private static final String VAR_PREFIX = "~";

	/**
	 * Reverse of encodeVar for the values it wrote (stored settings, exported camera fields). Any
	 * other string, such as the code's own blanked ones, is handed back unchanged: no hidden string
	 * is decoded.
	 */
	public static String decodeVar(String s)
	{
		// Only the "~" tag marks an encoded value; a tagged string that is not valid base64 also
		// comes back unchanged.
		if(s == null || !s.startsWith(VAR_PREFIX))
			return s;
		byte[] buf = base64Decode(s.substring(VAR_PREFIX.length()));
		return buf == null ? s : new String(buf, StandardCharsets.UTF_8);
	}

	/**
	 * Own reversible encoding of a stored value, so that decodeVar tells a stored value from a
	 * plain one (Settings keeps the app password only when decoding changes it). Null and "" stay.
	 */
	public static String encodeVar(String s)
	{
		if(s == null || s.length() == 0)
			return s;
		// For example, "ab" becomes "~YWI=".
		return VAR_PREFIX + base64Encode(s.getBytes(StandardCharsets.UTF_8));
	}
}
