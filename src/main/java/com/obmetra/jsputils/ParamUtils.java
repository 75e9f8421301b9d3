/*
 * Finds one query parameter in a URL string, ignoring any fragment after '#'.
 */
package com.obmetra.jsputils;

public class ParamUtils
{
	/**
	 * Returns the URL-decoded value of the named query parameter of the URL, "" when it has no
	 * value, or null when it is absent.
	 */
	public static String getParameterValue(String strUrl, String strName)
	{
		if(strUrl == null || strName == null)
			return null;

		int iQuery = strUrl.indexOf('?');
		if(iQuery < 0)
			return null;

		String strQuery = strUrl.substring(iQuery + 1);
		int iFragment = strQuery.indexOf('#');
		if(iFragment >= 0)
			strQuery = strQuery.substring(0, iFragment);

		// The first match wins, and keys are decoded before comparing. In "?x=1&y&x=2", x gives
		// "1" and y gives "".
		for(String strPair : strQuery.split("&"))
		{
			int iEquals = strPair.indexOf('=');
			String strKey = iEquals < 0 ? strPair : strPair.substring(0, iEquals);
			if(strName.equals(EncodingUtils.urlDecode(strKey)))
				return iEquals < 0 ? "" : EncodingUtils.urlDecode(strPair.substring(iEquals + 1));
		}
		return null;
	}
}
