/*
 * Represents one camera record and converts it between several forms: ContentValues for writes, a
 * Cursor row read by position, an XML element, and a link URL with numbered query parameters that
 * createFromIpcamScheme parses back. Membership in named sets is kept in the single string
 * setNames, as a run of tokens each written as quote, name, quote, comma, space. addSetName,
 * removeSetName and isInSetName search for that exact token, and getSetNames splits the string
 * back into a list. Bit options are an int changed through PerCameraBitOptions and stored as text.
 */
package com.obmetra.webcamdatabase;

import android.content.ContentValues;
import android.database.Cursor;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraRow implements Serializable
{
	/**
	 * Enforced by filterName, which truncates rather than rejects.
	 */
	public static final int MAX_LENGTH_NAME	= 50;

	public int				_id;
	public String			name;
	public String			type;
	public String			url;
	public String			username;
	public String			password;
	/**
	 * Stored in column extra1; extra2 to extra4 hold enabled, setNames and bitOptions.
	 */
	public String			camInstance;
	/**
	 * Text "true" or "false"; WebCamCamerasDb treats null as enabled.
	 */
	public String			enabled;
	public String			setNames;
	public int				bitOptions		= 0;
	public int				ordinal;

	/**
	 * Keys are the table's column names; _id is left out, so insert assigns it and update targets
	 * it through its where clause.
	 */
	public ContentValues createContentValues()
	{
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("type", type);
		values.put("url", url);
		values.put("username", username);
		values.put("password", password);
		values.put("extra1", camInstance);
		values.put("extra2", enabled);
		values.put("extra3", setNames);
		values.put("extra4", Integer.toString(bitOptions));
		values.put("ordinal", ordinal);

		return values;
	}

	/**
	 * Reads columns by position, so the cursor must follow the projection order of
	 * WebCamCamerasDb: _id, name, type, url, username, password, extra1 to extra4, ordinal.
	 * Reordering either side shifts every field.
	 */
	public void setFromCursor(Cursor c)
	{
		int colIdx = 0;

		_id = c.getInt(colIdx++);
		name = c.getString(colIdx++);
		type = c.getString(colIdx++);
		url = c.getString(colIdx++);
		username = c.getString(colIdx++);
		password = c.getString(colIdx++);
		camInstance = c.getString(colIdx++);
		enabled = c.getString(colIdx++);
		setNames = c.getString(colIdx++);
		// The literal text "null" is turned into an empty string like a real null, so the set
		// lookups never see it.
		if (setNames == null || setNames.equals("null"))
		{
			setNames = "";
		}
		// Missing or non-numeric text becomes 0.
		bitOptions = StringUtils.toint(c.getString(colIdx++), 0);
		ordinal = c.getInt(colIdx++);
	}

	/**
	 * Example: "'Home', 'Work', " splits into 'Home' and 'Work' (split drops the trailing empty
	 * piece), and the quotes are then stripped to give Home and Work. Names already in append are
	 * not added again.
	 */
	public static void getSetNames(String strSetNames, List<String> append)
	{
		String[] names = strSetNames.split(", ");
		for (String setName : names)
		{
			if (setName != null && setName.length() > 0)
			{
				// Removes every single quote, including any inside the name itself.
				setName = setName.replaceAll("'", "");
				if (!append.contains(setName))
				{
					append.add(setName);
				}
			}
		}
	}

	/**
	 * Returns a new list each call; changing it does not change setNames.
	 */
	public List<String> getSetNames()
	{
		List<String> output = new ArrayList<String>();
		getSetNames(setNames, output);
		return output;
	}

	public boolean addSetName(String strSetName)
	{
		boolean bChanged = false;
		// Because the token includes both quotes and the trailing ", ", "Home" does not match
		// inside "'HomeOffice', ". Example: adding Home to "" gives "'Home', ".
		String key = "'" + strSetName + "', ";
		if (setNames == null)
		{
			setNames = "";
		}
		if (!setNames.contains(key))
		{
			setNames = setNames + key;
			bChanged = true;
		}
		return bChanged;
	}

	public boolean removeSetName(String strSetName)
	{
		boolean bChanged = false;
		String key = "'" + strSetName + "', ";
		// replace removes every occurrence of the token.
		if (setNames.contains(key))
		{
			setNames = setNames.replace(key, "");
			bChanged = true;
		}
		return bChanged;
	}

	public boolean isInSetName(String strSetName)
	{
		String key = "'" + strSetName + "', ";
		boolean output = setNames.contains(key);
		return output;
	}

	public boolean isOptionSet(int checkOption)
	{
		return PerCameraBitOptions.isOptionSet(bitOptions, checkOption);
	}

	public int setOption(int setOption, boolean bEnable)
	{
		bitOptions = PerCameraBitOptions.setOption(bitOptions, setOption, bEnable);
		return bitOptions;
	}

	/**
	 * Example: a 60-character name keeps its first 50 characters; null passes through unchanged.
	 */
	public static String filterName(String strName)
	{
		if (strName != null && strName.length() > CameraRow.MAX_LENGTH_NAME)
		{
			strName = strName.substring(0, CameraRow.MAX_LENGTH_NAME);
		}
		return strName;
	}

	public void appendXml(StringBuilder buf)
	{
		buf.append("<camera ");
		buf.append("name=\"").append(EncodingUtils.xmlEscape(name, true)).append("\" ");
		buf.append("type=\"").append(EncodingUtils.xmlEscape(type, true)).append("\" ");
		buf.append("url=\"").append(EncodingUtils.xmlEscape(url, true)).append("\" ");
		buf.append("camInstance=\"").append(EncodingUtils.xmlEscape(camInstance, true)).append("\" ");
		buf.append("username=\"").append(EncodingUtils.xmlEscape(username, true)).append("\" ");
		// Only the password is passed through encodeVar before escaping; enabled and bitOptions
		// are written as they are.
		buf.append("password=\"").append(EncodingUtils.xmlEscape(EncodingUtils.encodeVar(password), true)).append("\" ");
		buf.append("enabled=\"").append(enabled).append("\" ");
		buf.append("setNames=\"").append(setNames == null ? "" : EncodingUtils.xmlEscape(setNames, true)).append("\" ");
		// _id and ordinal are not written.
		buf.append("bitOptions=\"").append(bitOptions).append("\" ");

		buf.append("/>");
	}

	/**
	 * Derived from the XML form, so two rows that differ only in _id or ordinal hash the same.
	 */
	@Override
	public int hashCode()
	{
		StringBuilder buf = new StringBuilder();
		appendXml(buf);
		int output = buf.toString().hashCode();
		return output;
	}

	public static CameraRow createFromIpcamScheme(String strUrl)
	{
		CameraRow output = null;

		try
		{
			if (strUrl != null)
			{
				// Parameters are read from this match onward; with no match the result stays null.
				int iStart = StringUtils.indexOf(strUrl, ".ipcam?", 0, true);
				if (iStart >= 0)
				{
					String[] arrParams = strUrl.substring(iStart).split("&");

					HashMap<String, String> mapParams = new HashMap<String, String>();
					for (String s : arrParams)
					{
						// Only pieces that split into exactly two parts are kept, so an empty
						// value or one with a raw "=" is dropped; getIpcamSchemeUrl URL-encodes
						// values, which keeps "=" out of them.
						String[] arrParts = s.split("=");
						if (arrParts.length == 2 && arrParts[0] != null && arrParts[1] != null)
						{
							mapParams.put(arrParts[0], arrParts[1]);
						}
					}
                    // Numbered keys follow getIpcamSchemeUrl: 0 name, 1 type, 2 scheme, 3 host, 4
                    // port, 5 path, 6 instance, 7 username, 8 password, 9 bit options, 10 set
                    // names.
                    String strCameraName = EncodingUtils.urlDecode(mapParams.get("0"));
                    String strCameraType = EncodingUtils.urlDecode(mapParams.get("1"));
					String strScheme = EncodingUtils.urlDecode(mapParams.get("2"));
					String strIp = EncodingUtils.urlDecode(mapParams.get("3"));
					String strPort = EncodingUtils.urlDecode(mapParams.get("4"));
					String strPath = EncodingUtils.urlDecode(mapParams.get("5"));
					String strCamInstance = EncodingUtils.urlDecode(mapParams.get("6"));
					String strUsername = EncodingUtils.urlDecode(mapParams.get("7"));
					// Username and password were passed through encodeVar when the link was built,
					// so they are decoded after URL decoding.
					strUsername = EncodingUtils.decodeVar(strUsername);
					String strPassword = EncodingUtils.urlDecode(mapParams.get("8"));
					strPassword = EncodingUtils.decodeVar(strPassword);
					int iBitOptions = StringUtils.toint(EncodingUtils.urlDecode(mapParams.get("9")), 0);
					String strSetNames = EncodingUtils.urlDecode(mapParams.get("10"));
					
					if (strScheme != null)
					{
						strIp = strScheme + "://" + strIp;
						if (strPort != null && strPort.length() > 0)
						{
							strIp += ":" + strPort;
						}
						if (strPath != null && strPath.length() > 0)
						{
							strIp += strPath;
						}
					}

					CameraRow row = new CameraRow();
					try
					{
						row.name = strCameraName;
						row.type = strCameraType;
						row.url = strIp;
						row.username = strUsername;
						row.password = strPassword;
						row.camInstance = strScheme != null ? strCamInstance : strPath;
						// Imported cameras always start enabled; ordinal stays 0 and _id is unset.
						row.enabled = "true";
						row.setNames = strSetNames;
						row.bitOptions = iBitOptions;
						output = row;
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return output;
	}

	/**
	 * Builds the link that createFromIpcamScheme parses; optional parts are omitted when they are
	 * empty.
	 */
	public String getIpcamSchemeUrl()
	{
		StringBuilder buf = new StringBuilder("http://link-host.example/link.ipcam?");
		buf.append("0=").append(EncodingUtils.urlEncode(name));
		buf.append("&1=").append(EncodingUtils.urlEncode(type));

		String strScheme = null;
		String strIp = null;
		String strPort = null;
		String strPath = null;
		String strCamInstance = null;

		try
		{
			// Only urls starting with "http" are split with java.net.URL; others go whole as the
			// host, with camInstance as the path, which matches the no-scheme branch on import.
			if (url.startsWith("http"))
			{
				URL tempUrl = new URL(url);
				strScheme = tempUrl.getProtocol();
				strIp = tempUrl.getHost();
				int iPort = tempUrl.getPort();
				// getPort returns -1 when the url names no port, so no port parameter is written.
				if (iPort > 0)
				{
					strPort = Integer.toString(iPort);
				}
				strPath = tempUrl.getPath();
				String strQuery = tempUrl.getQuery();
				if (strQuery != null && strQuery.length() > 0)
				{
					// The query string travels inside the path parameter.
					strPath = strPath + "?" + strQuery;
				}
				strCamInstance = camInstance;
			}
			else
			{
				strIp = url;
				strPath = camInstance;
			}
		}
		catch (Exception e)
		{
		}

		if (!StringUtils.isEmpty(strScheme))
		{
			buf.append("&2=").append(EncodingUtils.urlEncode(strScheme));
		}
		buf.append("&3=").append(EncodingUtils.urlEncode(strIp));
		if (!StringUtils.isEmpty(strPort))
		{
			buf.append("&4=").append(EncodingUtils.urlEncode(strPort));
		}
		if (!StringUtils.isEmpty(strPath))
		{
			buf.append("&5=").append(EncodingUtils.urlEncode(strPath));
		}
		if (!StringUtils.isEmpty(strCamInstance))
		{
			buf.append("&6=").append(EncodingUtils.urlEncode(strCamInstance));
		}

		if (!StringUtils.isEmpty(username))
		{
			buf.append("&7=").append(EncodingUtils.urlEncode(EncodingUtils.encodeVar(username)));
		}
		if (!StringUtils.isEmpty(password))
		{
			buf.append("&8=").append(EncodingUtils.urlEncode(EncodingUtils.encodeVar(password)));
		}
		// 0 is the default on import, so it is left out, and so are negative values.
		if (bitOptions > 0)
		{
			buf.append("&9=").append(Integer.toString(bitOptions));
		}
		if (!StringUtils.isEmpty(setNames))
		{
			buf.append("&10=").append(EncodingUtils.urlEncode(setNames));
		}

		return buf.toString();
	}
}
