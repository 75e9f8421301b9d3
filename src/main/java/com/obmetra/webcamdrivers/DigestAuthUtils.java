package com.obmetra.webcamdrivers;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;

import java.util.HashMap;

/**
 * Builds HTTP Digest (MD5, qop) header values from a WWW-Authenticate challenge, which it caches by
 * method, url without its query, username and password.
 */
public class DigestAuthUtils {

	/**
	 * Created lazily under the class lock and never set back to null.
	 */
	static HashMap<String, String> g_hashDigestCache = null;
	public static void storeDigestCache(String strKey, String strValue) {
		synchronized(DigestAuthUtils.class) { // synchronized for multithreaded access
			if (g_hashDigestCache == null) {
				g_hashDigestCache = new HashMap<String, String>();
			}
			// A null value removes the key.
			if (strValue == null) {
				g_hashDigestCache.remove(strKey);
			} else {
				g_hashDigestCache.put(strKey, strValue);
			}
		}
	}
	public static String getDigestCache(String strKey) {
		String output = null;

		// Read outside the lock. This works because the map, once created, is never replaced or
		// reset.
		if (g_hashDigestCache == null) {
		} else {
			// synchronized for multithreaded access
			synchronized(DigestAuthUtils.class) {
				output = g_hashDigestCache.get(strKey);
			}
		}

		return(output);
	}
	public static String getDigestCacheKeyMethod(String strUrl, String strUsername, String strPassword, String strMethod) {
		if (strUsername == null) { strUsername = ""; }
		if (strPassword == null) { strPassword = ""; }
		String strHostPortPath = strUrl;
		int iStart = strUrl.indexOf("?");
		if (iStart > 0) {
			strHostPortPath = strUrl.substring(0, iStart);
		}
		String strDigestCacheKey = strMethod + "," + strHostPortPath + "," + strUsername + "," + strPassword;

		return(strDigestCacheKey);
	}
	public static String getDigestCacheKeyPost(String strUrl, String strUsername, String strPassword, String strPost) {
		String output = null;
		String strMethod = (strPost != null) ? "POST" : "GET";

		output = getDigestCacheKeyMethod(strUrl, strUsername, strPassword, strMethod);

		return(output);
	}

	public static String getUrlPathAndBeyond(String strUrl) {
		String genericPath = "/";
		int iStart = StringUtils.indexOf(strUrl, "://", 0, true);
		if (iStart > 0) {
			iStart = strUrl.indexOf("/", iStart);
			if (iStart > 0) {
				genericPath = strUrl.substring(iStart);
			}
		}
		
		return(genericPath);
	}
	/**
	 * URLs starting with "http" are returned unchanged. A path starting with "/" replaces the path
	 * of strUrl. Any other path is resolved against the directory of strUrl. If strUrl has no
	 * "://", strNewPath is returned as is.
	 */
	public static String replaceUrlPath(String strUrl, String strNewPath) {
		String output = strNewPath;
		
		if (strNewPath.startsWith("http")) { // already a full path
		} else {
			// if first char is a /, just combine this with the host and port
			int iStart = StringUtils.indexOf(strUrl, "://", 0, true);
			if (iStart > 0) {
				iStart = strUrl.indexOf("/", iStart);
				if (iStart > 0) {
					output = strUrl.substring(0, iStart);
				} else { // no url path, so just use strUrl as is for now
					output = strUrl;
				}

				if (strNewPath.startsWith("/")) {
				} else {
					if (iStart > 0) {
						output += strUrl.substring(iStart);
						int iEnd = output.lastIndexOf("/");
						output = output.substring(0, iEnd + 1);
					} else {
						output += "/";
					}
				}

				output += strNewPath;
			}
		}
		
		return(output);
	}
	public static String storeDigestCacheForResponse(String strUrl, String strUsername, String strPassword, String strPost, String httpHdr) {
		String output = null;

		// Only Digest challenges are handled. For anything else this returns null and leaves the
		// cache untouched.
		String strAuthMethod = WebCamUtils.getHeaderValueFromHeaderBlock(httpHdr, "WWW-Authenticate", "Digest ");
		if (strAuthMethod != null && strAuthMethod.startsWith("Digest ")) {
			// The challenge is cached; getDigestHeader answers it for each request's own uri.
			output = DigestAuthUtils.getDigestCacheKeyPost(strUrl, strUsername, strPassword, strPost);
			DigestAuthUtils.storeDigestCache(output, strAuthMethod);
		}

		return(output);
	}
	/**
	 * The Digest header value for this request, built from the cached challenge, or null when no
	 * challenge is cached for it.
	 */
	public static String getDigestHeader(String strUrl, String strUsername, String strPassword, String strPost) {
		String output = null;

		String strAuthMethod = getDigestCache(getDigestCacheKeyPost(strUrl, strUsername, strPassword, strPost));
		if (strAuthMethod != null) {
			{
				if (strUsername == null) { strUsername = ""; }
				if (strPassword == null) { strPassword = ""; }

				HashMap<String, String> params = StringUtils.parseKeyValuePairs(strAuthMethod.substring("Digest ".length()), ",");

				String strRealm = params.get("REALM");
				String nonce = params.get("NONCE");
				String opaque = params.get("OPAQUE");
				String qop = params.get("QOP");
				// The nonce count is fixed at 1 and cnonce comes from the clock.
				String nc = "00000001";
				String cnonce = Long.toString(System.currentTimeMillis());
				// HA1 = MD5(user:realm:password), HA2 = MD5(method:uri), and response =
				// MD5(HA1:nonce:nc:cnonce:qop:HA2), or MD5(HA1:nonce:HA2) for a challenge without
				// qop, in lower-case hex.
				String ha1 = strUsername + ":" + strRealm + ":" + strPassword;
				String ha11 = EncodingUtils.md5EncodeHex(ha1).toLowerCase();

				String strMethod = "GET";
				if (strPost != null) {
					strMethod = "POST";
				}

				// The uri is the request target, query included.
				String strPath = DigestAuthUtils.getUrlPathAndBeyond(strUrl);

				String ha2 = strMethod + ":" + strPath;
				String ha21 = EncodingUtils.md5EncodeHex(ha2).toLowerCase();
				String ha3 = qop == null ? ha11 + ":" + nonce + ":" + ha21 : ha11 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha21;
				String ha31 = EncodingUtils.md5EncodeHex(ha3).toLowerCase();
				String strHeaderValue = String.format("username=\"%1$s\",realm=\"%2$s\",nonce=\"%3$s\",uri=\"%4$s\",algorithm=MD5,response=\"%5$s\"", strUsername, strRealm, nonce, strPath, ha31);
				if (qop != null) {
					strHeaderValue = String.format("%1$s,cnonce=\"%2$s\",nc=%3$s,qop=\"%4$s\"", strHeaderValue, cnonce, nc, qop);
				}
				// opaque is added only when the challenge carried it.
				if (opaque == null) { // optional
				} else {
					strHeaderValue = String.format("%1$s,opaque=\"%2$s\"", strHeaderValue, opaque);
				}

				output = strHeaderValue;
			}
		}

		return(output);
	}
	
}
