/*
 * Static helpers shared by camera drivers: normalising a root URL, remapping pan and tilt
 * directions, tearing down a camera while ignoring errors, scraping preset names from camera web
 * pages, picking a multipart end marker out of a Content-Type value, and parsing a
 * "channel,stream" setting. Each preset scraper fetches one page through
 * WebCamUtils.loadWebCamTextManual with a timeout of 15000 and walks the text with indexOf, so it
 * depends on the exact markup of that page.
 */
package com.obmetra.webcamdrivers.cameras;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.util.List;

import org.apache.http.Header;

public class CameraUtils
{
	/**
	 * Each value selects both the page getPresetNames fetches and the parsing rules applied to it.
	 */
	public static enum PRESETNAMES_TYPE { LEFTMAIN_VSPX, LEFTMAIN_PZ_VSPX, MAIN_HTML, CAMERA_LEFT_ASP, PUBINFO_CGI, LEFTMAIN_HTML, ABELCAM_INDEX_HTML, LIVEVIEW_CGI_XML, PTZ_DLINK_JS };
	public static enum PRESETNAME_TYPE { CAMCTRL_C0_PRESET };

	public static String fixUrlRoot(String strUrlRoot)
	{
		String output = strUrlRoot;
		if (strUrlRoot == null) {
			output = null;
		}
		else {
			if (strUrlRoot.endsWith("/")) {
				strUrlRoot = strUrlRoot.substring(0, strUrlRoot.length()-1);
			}
			if ((strUrlRoot.trim().length() > 0) && (! strUrlRoot.startsWith("http")) && (! strUrlRoot.contains("://"))) {
				strUrlRoot = "http://" + strUrlRoot;
			}
			strUrlRoot = strUrlRoot.replaceAll("[\r\n]", ""); // get rid of any new lines
			output = strUrlRoot;
		}
		return output;
	}

	public static String decrementInteger(String value)
	{
		// For example, "3" gives "2".
		int iChannel = StringUtils.toint(value, 1);
		iChannel--;
		String output = Integer.toString(iChannel);
		return output;
	}

	public static PanDirection invertPan(PanDirection dir)
	{
		// Only Left and Right are swapped; every other direction is returned unchanged, and a null
		// dir throws NullPointerException in the switch.
		switch (dir) {
			case Left:
				dir = PanDirection.Right;
				break;
			case Right:
				dir = PanDirection.Left;
				break;
			default:
				break;
		}
		return dir;
	}

	public static PanDirection invertTilt(PanDirection dir)
	{
		// Only Up and Down are swapped; any other direction passes through unchanged.
		switch (dir) {
			case Up:
				dir = PanDirection.Down;
				break;
			case Down:
				dir = PanDirection.Up;
				break;
			default:
				break;
		}
		return dir;
	}

	/**
	 * Maps a pan direction onto the tilt axis and a tilt direction onto the pan axis; the sign of iLeftRight selects the rotation sense.
	 */
	public static PanDirection swapPanTiltAxis(int iLeftRight, PanDirection dir)
	{
		// For example, iLeftRight 1 turns Left into Up and Up into Right, while 0 or a negative
		// value takes the opposite branch, turning Left into Down.
		switch (dir) {
			case Left:
				if (iLeftRight > 0) {
					dir = PanDirection.Up;
				}
				else {
					dir = PanDirection.Down;
				}
				break;
			case Right:
				if (iLeftRight > 0) {
					dir = PanDirection.Down;
				}
				else {
					dir = PanDirection.Up;
				}
				break;
			case Up:
				if (iLeftRight > 0) {
					dir = PanDirection.Right;
				}
				else {
					dir = PanDirection.Left;
				}
				break;
			case Down:
				if (iLeftRight > 0) {
					dir = PanDirection.Left;
				}
				else {
					dir = PanDirection.Right;
				}
				break;
			default:
				break;
		}
		return dir;
	}

	public static void disconnect(CameraInterface cam, boolean bStopAudio, boolean bStopVideo)
	{
		if (cam != null) {
			if (bStopAudio) {
				// Each call sits in its own try so that one failing call does not skip the ones
				// after it.
				try {cam.turnMicrophoneOff();} catch (Exception e) {}
				try {cam.turnSpeakerOff();} catch (Exception e) {}
			}
			if (bStopVideo) {
				try {cam.lostFocus();} catch (Exception e) {}
			}
		}
	}

	public static void logout(CameraInterface cam)
	{
		if (cam != null) {
			// Audio and video are stopped before the session logout is sent.
			disconnect(cam, true, true);
			try {cam.logout();} catch (Exception e) {}
		}
	}

	public static String[] getPresetNames(String strUrlRoot, String strUsername, String strPassword, PRESETNAMES_TYPE presetType)
	{
		String strRet;
		// The method returns null when the fetch fails or the type matches no branch; otherwise it
		// returns a 20-slot array whose unfilled slots stay null, and that array is all nulls when
		// the start marker is missing.
		String _presetNames[] = (String[])null;
		if ((presetType == PRESETNAMES_TYPE.LEFTMAIN_VSPX) || (presetType == PRESETNAMES_TYPE.LEFTMAIN_PZ_VSPX)) {
			String strUrlPresetNames = strUrlRoot + ((presetType == PRESETNAMES_TYPE.LEFTMAIN_VSPX) ? "/leftmain.vspx" : "/leftmain_pz.vspx");
			strRet = WebCamUtils.loadWebCamTextManual(strUrlPresetNames, strUsername, strPassword, 15000);
			if (strRet != null) {
				_presetNames = new String[20];
				int iStart = strRet.indexOf("Select One");
				// A marker found at index 0 is treated the same as a missing one.
				if (iStart > 0) {
					int iEnd = strRet.indexOf("</SELECT>", iStart);
					String strPresetNames = strRet.substring(iStart, iEnd);
					int iNumFound = 0;
					int idx = 0;
					String strName;
					String strTag = "<option>";
					int iTagLen = strTag.length();
					while (true) {
						iStart = strPresetNames.indexOf(strTag, idx);
						// The substring begins with the marker text, so a tag can't sit at index
						// 0. This test ends the loop when no tag remains or the array is full.
						if ((iStart <= 0) || (iNumFound >= _presetNames.length)) {
							break;
						}
						idx = iStart + iTagLen;
						// A name runs from the end of the tag to the end of its line.
						iEnd = strPresetNames.indexOf('\n', idx);
						strName = strPresetNames.substring(idx, iEnd);
						strName = strName.trim();
						// For example, "Front Door" ends up as "Front%20Door".
						strName = EncodingUtils.urlEncode(strName);
						strName = strName.replace("+", "%20"); // spaces are encoded as %20
						_presetNames[iNumFound++] = strName;
					}
				}
			}
		}
		else if ((presetType == PRESETNAMES_TYPE.MAIN_HTML) || (presetType == PRESETNAMES_TYPE.LEFTMAIN_HTML)) {
			// main.html (or leftmain.html)
			String strUrlPresetNames = strUrlRoot + ((presetType == PRESETNAMES_TYPE.MAIN_HTML) ? "/main.html" : "/leftmain.html");
			strRet = WebCamUtils.loadWebCamTextManual(strUrlPresetNames, strUsername, strPassword, 15000);
			if (strRet != null) {
				_presetNames = new String[20];
				int iStart = strRet.indexOf("Select one");
				if (iStart > 0) {
					int iEnd = strRet.indexOf("</select>", iStart);
					String strPresetNames = strRet.substring(iStart, iEnd);
					int iNumFound = 0;
					int idx = 0;
					String strName;
					String strTag = "<option";
					int iTagLen = strTag.length();
					while (true) {
						// The tag has no closing '>', so attributes such as value=... are skipped
						// by jumping to the next '>'; e.g. "<option value=2>Gate\n" yields "Gate".
						iStart = strPresetNames.indexOf(strTag, idx);
						if ((iStart <= 0) || (iNumFound >= _presetNames.length)) {
							break;
						}
						idx = iStart + iTagLen;
						iEnd = strPresetNames.indexOf('>', idx);
						idx = iEnd + 1;
						iEnd = strPresetNames.indexOf('\n', idx);
						strName = strPresetNames.substring(idx, iEnd);
						strName = strName.trim();
						strName = EncodingUtils.urlEncode(strName);
						// Unlike the vspx pages, '+' is not rewritten here, so spaces stay in
						// whatever form urlEncode gives them.
						_presetNames[iNumFound++] = strName;
					}
				}
			}
		}
		else if (presetType == PRESETNAMES_TYPE.CAMERA_LEFT_ASP) {
			String strUrlPresetNames = strUrlRoot + "/camera_left.asp";
			strRet = WebCamUtils.loadWebCamTextManual(strUrlPresetNames, strUsername, strPassword, 15000);
			if (strRet != null) {
				_presetNames = new String[20];
				int iStart = strRet.indexOf("--------------------");
				if (iStart > 0) {
					int iEnd = strRet.indexOf("</SELECT>", iStart);
					String strPresetNames = strRet.substring(iStart, iEnd);
					int iNumFound = 0;
					int idx = 0;
					String strName;
					String strTag = "<option";
					int iTagLen = strTag.length();
					while (true) {
						iStart = strPresetNames.indexOf(strTag, idx);
						if (iStart <= 0) {
							break;
						}
						idx = iStart + iTagLen;
						iEnd = strPresetNames.indexOf('>', idx);
						idx = iEnd + 1;
						iEnd = strPresetNames.indexOf('<', idx);
						// Here a name ends at the next '<' rather than at a line end, and it is
						// stored without URL encoding.
						strName = strPresetNames.substring(idx, iEnd);
						strName = strName.trim();
						_presetNames[iNumFound++] = strName;
					}
				}
			}
		}
		else if (presetType == PRESETNAMES_TYPE.PUBINFO_CGI) {
			String strUrlPresetNames = strUrlRoot + "/cgi-bin/pubinfo.cgi";
			strRet = WebCamUtils.loadWebCamTextManual(strUrlPresetNames, strUsername, strPassword, 15000);
			if (strRet != null) {
				_presetNames = new String[20];
				int iStart = 0;
				int iEnd = 0;
				String strName;
				// At most 10 names fill slots 0 to 9, and each search starts where the last one
				// ended, so the keys must appear in order; e.g. camctrl_presetname_0="Door" puts
				// "Door" in slot 0.
				for (int i=0; i<10; i++) {
					String strTag = "camctrl_presetname_" + i + "=\"";
					iStart = strRet.indexOf(strTag, iStart);
					if (iStart < 0) {
						break;
					}
					iStart += strTag.length();
					iEnd = strRet.indexOf('"', iStart);
					strName = strRet.substring(iStart, iEnd);
					strName = EncodingUtils.urlEncode(strName);
					_presetNames[i] = strName;
				}
			}
		}
		else if (presetType == PRESETNAMES_TYPE.ABELCAM_INDEX_HTML) {
			String strUrlPresetNames = strUrlRoot + "/java/index.html?cam=0";
			strRet = WebCamUtils.loadWebCamTextManual(strUrlPresetNames, strUsername, strPassword, 15000);
			if (strRet != null) {
				_presetNames = new String[20];
				int iStart = 0;
				int iEnd = 0;
				String strName;
				for (int i=0; i<10; i++) {
					String strTag = "\"/pos-";
					// The text between "/pos- and the next double quote is taken verbatim as the
					// name.
					iStart = strRet.indexOf(strTag, iStart);
					if (iStart < 0) {
						break;
					}
					iStart += strTag.length();
					iEnd = strRet.indexOf('"', iStart);
					strName = strRet.substring(iStart, iEnd);
					_presetNames[i] = strName;
				}
			}
		}
		else if (presetType == PRESETNAMES_TYPE.LIVEVIEW_CGI_XML) {
			String strUrlPresetNames = strUrlRoot + "/eng/liveView.cgi";
			strRet = WebCamUtils.loadWebCamTextManual(strUrlPresetNames, strUsername, strPassword, 15000);
			if (strRet != null) {
				_presetNames = new String[20];
				int iStart = 0;
				int iEnd = 0;
				String strName;
				for (int i=0; i<10; i++) {
					String strTag = "<presetName>";
					iStart = strRet.indexOf(strTag, iStart);
					if (iStart < 0) {
						break;
					}
					iStart += strTag.length();
					// A name ends at the first "</" after its opening tag.
					iEnd = strRet.indexOf("</", iStart);
					strName = strRet.substring(iStart, iEnd);
					strName = EncodingUtils.urlEncode(strName);
					_presetNames[i] = strName;
				}
			}
		}
		else if (presetType == PRESETNAMES_TYPE.PTZ_DLINK_JS) {
			String strUrlPresetNames = strUrlRoot + "/ptz_dlink.js";
			strRet = WebCamUtils.loadWebCamTextManual(strUrlPresetNames, strUsername, strPassword, 15000);
			if (strRet != null) {
				_presetNames = new String[20];
				int iStart = 0;
				int iEnd = 0;
				String strName;
				for (int i=0; i<10; i++) {
					// The tags are ";1-", ";2-" and so on, and the name runs to the next ';'; e.g.
					// ";1-Door;" gives "Door" in slot 0.
					String strTag = ";" + (i+1) + "-";
					iStart = strRet.indexOf(strTag, iStart);
					if (iStart < 0) {
						break;
					}
					iStart += strTag.length();
					iEnd = strRet.indexOf(';', iStart);
					strName = strRet.substring(iStart, iEnd);
					_presetNames[i] = strName;
				}
			}
		}
		return _presetNames;
	}

	public static String getPresetName(String strUrlRoot, String strUsername, String strPassword,
			PRESETNAME_TYPE presetType, int iPreset)
	{
		String output = null;
		String strRet;
		// iPreset is one-based, while the query index is zero-based: preset 1 asks for
		// camctrl_c0_preset_i0_name.
		String strUrlPresetName = strUrlRoot + "/cgi-bin/viewer/getparam.cgi?camctrl_c0_preset_i" + (iPreset-1) + "_name";
		strRet = WebCamUtils.loadWebCamTextManual(strUrlPresetName, strUsername, strPassword, 15000);
		if (strRet != null) {
			int iStart = 0;
			int iEnd = 0;
			String strName;
			// The name is read between the first pair of single quotes; a quote at index 0 counts
			// as none, and empty quotes give null.
			iStart = strRet.indexOf('\'', 0);
			if (iStart > 0) {
				++iStart;
				iEnd = strRet.indexOf('\'', iStart);
				if (iEnd > iStart) {
					strName = strRet.substring(iStart, iEnd);
					output = EncodingUtils.urlEncode(strName);
				}
			}
		}
		return output;
	}

	public static byte[] getEndMarkerFromContentType(String strContentType, byte endMarkerDfl[])
	{
		byte output[] = endMarkerDfl;
	
		if (strContentType != null) {
			int iStart = StringUtils.indexOf(strContentType, "dary=", 0, true);
			// From iStart, skipping one opening quote, up to four characters are taken, stopping
			// early when the third or fourth is a quote, ';' or CR. A result of 2 or 3 characters
			// is padded with '-' to four, and a result shorter than 2 keeps the default. For
			// example, text "xy;" gives "--xy" and "abc\"" gives "-abc".
			if (iStart > 0) {
				if (strContentType.charAt(iStart) == '\"') {
					++iStart;
				}
				int iEnd = iStart + 4;
				iEnd = Math.min(iEnd, strContentType.length());
				if (iStart+2 < iEnd) {
					char ch = strContentType.charAt(iStart+2);
					if ((ch != '\"') && (ch != ';') && (ch != '\r')) {
						if (iStart+3 < iEnd) {
							ch = strContentType.charAt(iStart+3);
							if ((ch == '\"') || (ch == ';') || (ch == '\r')) {
								iEnd = iStart+3;
							}
						}
					}
					else {
						iEnd = iStart+2;
					}
				}
				String strEndMarker = strContentType.substring(iStart, iEnd);
				if (strEndMarker.length() >= 2) {
					if (strEndMarker.length() != 4) {
						if (strEndMarker.length() == 3) {
							strEndMarker = "-" + strEndMarker;
						}
						else if (strEndMarker.length() == 2) {
							strEndMarker = "--" + strEndMarker;
						}
					}
					output = strEndMarker.getBytes();
				}
			}
		}
		return output;
	}

	public static byte[] getEndMarkerFromHeader(Header contentType, byte[] endMarkerDfl)
	{
		// A null header leaves the default marker.
		byte[] output = endMarkerDfl;
		if (contentType != null) {
			String strContentType = contentType.getValue();
			output = getEndMarkerFromContentType(strContentType, endMarkerDfl);
		}
		return output;
	}
	
	public static byte[] getEndMarkerFromHeaders(List<Header> responseHeaders, byte[] endMarkerDfl)
	{
		byte output[] = endMarkerDfl;
		// Only the first Content-Type header, matched case-insensitively, is used; with none, the
		// default is returned.
		for (Header h : responseHeaders) {
			if ("Content-Type".equalsIgnoreCase(h.getName())) {
				String strContentType = h.getValue();
				output = getEndMarkerFromContentType(strContentType, endMarkerDfl);
				break;
			}
		}
		return output;
	}

	public static boolean isGenericUrl(String strCameraMakeModel) {
		// The spaces on both sides mean "Generic" at the very start or end of the name does not
		// match.
		boolean output = strCameraMakeModel.contains(" Generic ");
		return output;
	}

	public static int getChannelAndStream(String strValue, Ptr<Integer> pStream)
	{
		// Both channel and stream default to 1. For example, "2,3" returns 2 and stores stream 3,
		// "4" returns 4 with stream 1, an empty value gives 1 and 1, and parts after the second
		// are ignored.
		int output = 1;
		int iStream = 1;
		if (! StringUtils.isEmpty(strValue)) {
			String[] parts = strValue.split(",");

			if (parts != null) {
				output = StringUtils.toint(parts[0], 1);
				if (parts.length > 1) {
					iStream = StringUtils.toint(parts[1], 1);
				}
			}
		}
		// pStream is optional, and a caller passing null gets only the channel.
		if (pStream != null) {
			pStream.set(iStream);
		}
		return output;
	}
}
