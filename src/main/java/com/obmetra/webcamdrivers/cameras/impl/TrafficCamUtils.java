/*
 * Reads and writes a plain-text catalogue of camera sources grouped into named sections. Each
 * section holds a root URL, a request style, two scale values, an optional referer and cookie, and
 * a map of camera names to values. dumpRootUrlInfosToFile writes the same key lines that
 * createRootUrlInfosFromInputStream reads back. The asset loader wraps that parser and turns any
 * failure into a single placeholder section. Parsing is a three-state machine: it waits for an
 * opening brace, reads header lines until a colon line, then collects entries until the closing
 * brace.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.util.Log;

import com.obmetra.common.CloseUtils;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

//-----------------------------------------------------------------------------
public abstract class TrafficCamUtils {

	//-------------------------------------------------------------------------
	static final String TAG = TrafficCamUtils.class.getSimpleName();
	
	//-------------------------------------------------------------------------
	enum CALL {
		NORMAL,
		MANUAL,
		TRAFFICLAND,
		REFERER,
		CUSTOM
	}
	
	//-------------------------------------------------------------------------
	public static class RootUrlInfo {
		String _strRootUrl;
		String _strReferer;
		String _strCookie;
		/**
		 * Keys are the text left of " : " in an entry line, and values are the text to its right.
		 */
		Map<String, String> _camInstances = new HashMap<String, String>();
		/**
		 * Both scales stay 1 when a section omits its VY or VN line.
		 */
		int  _iScaleVisible = 1;
		int  _iScaleNotVisible = 1;
		
		/**
		 * Written and parsed by constant name on the TY line.
		 */
		CALL _call = CALL.NORMAL;
	}

	//-------------------------------------------------------------------------
	enum PARSE_STATE {
		WAIT_SECTION,
		PARSE_SECTION,
		PARSE_ENTRIES
	}

	//-------------------------------------------------------------------------
	public static void dumpRootUrlInfosToFile(String strFilename,
											  Map<String, RootUrlInfo> rootUrls)
		throws IOException {
		
		// Autoflush is on and output is UTF-8; an existing file is truncated.
		PrintStream out = new PrintStream(new FileOutputStream(strFilename), true, "UTF8"); 

		// Sections come out in the map's iteration order, which for a HashMap is unspecified.
		for (Map.Entry<String, RootUrlInfo> section : rootUrls.entrySet()) {
			String sectionName = section.getKey();
			RootUrlInfo rootUrlInfo = section.getValue();
			
			out.println("{");
			out.println("SN: " + sectionName);
			out.println("RU: " + rootUrlInfo._strRootUrl);
			out.println("TY: " + rootUrlInfo._call);
			out.println("VY: " + rootUrlInfo._iScaleVisible);
			out.println("VN: " + rootUrlInfo._iScaleNotVisible);
			// A null referer or cookie is written as empty text, so a reload gives "" rather than
			// null.
			out.println("RF: " + (rootUrlInfo._strReferer != null ? rootUrlInfo._strReferer : ""));
			out.println("CK: " + (rootUrlInfo._strCookie != null ? rootUrlInfo._strCookie : ""));
			// The lone colon separates header lines from entries and matches the parser's switch
			// into entry mode.
			out.println(":");
	
			for (Map.Entry<String, String> entry : rootUrlInfo._camInstances.entrySet()) {
				String line = entry.getKey() + " : " + entry.getValue();
				out.println(line);
			}
			
			out.println("}");
			out.println("");
		}
		
		out.close();
	}
	
	//-------------------------------------------------------------------------
	public static Map<String, RootUrlInfo> createRootUrlInfosFromInputStream(InputStream is)
		throws Exception {
		
		Map<String, RootUrlInfo> output = new HashMap<String, RootUrlInfo>();
		
		String sectionName = null;
		RootUrlInfo rootUrlInfo = null;
	
		PARSE_STATE state = PARSE_STATE.WAIT_SECTION;
		
		BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF8"));
		String line = null;
		try {
			while (true) {
				line = in.readLine();
				if (line == null) {
					break;
				}
				
				// Blank lines, lines starting with // and lines indented by a space are skipped in
				// every state, so comments may appear anywhere. The length test comes first so
				// charAt never sees an empty line.
				if (line.length() == 0 ||
					line.startsWith("//") ||
					line.charAt(0) == ' ') {
					continue;
				}
					
				switch (state) {
					case WAIT_SECTION: {
						// Any other line while waiting for a section is ignored.
						if (line.startsWith("{")) {
							state = PARSE_STATE.PARSE_SECTION;
							rootUrlInfo = new RootUrlInfo();
						}
					} break;
		
					case PARSE_SECTION: {
						if (line.startsWith("SN: ")) {
							// Each key prefix is four characters, so "SN:  Roads " becomes "Roads"
							// after the trim.
							sectionName = line.substring(4).trim();
						} else if (line.startsWith("RU: ")) {
							rootUrlInfo._strRootUrl = line.substring(4).trim();
						} else if (line.startsWith("TY: ")) {
							// An unknown name makes valueOf throw, and that ends the whole parse.
							rootUrlInfo._call = CALL.valueOf(line.substring(4).trim());
						} else if (line.startsWith("VY: ")) {
							// Non-numeric text throws NumberFormatException, which also ends the
							// parse.
							rootUrlInfo._iScaleVisible = Integer.parseInt(line.substring(4).trim());
						} else if (line.startsWith("VN: ")) {
							rootUrlInfo._iScaleNotVisible = Integer.parseInt(line.substring(4).trim());
						} else if (line.startsWith("RF: ")) {
							rootUrlInfo._strReferer = line.substring(4).trim();
						} else if (line.startsWith("CK: ")) {
							rootUrlInfo._strCookie = line.substring(4).trim();
						} else if (line.startsWith(":")) {
							// Unrecognised header lines fall through and are ignored.
							state = PARSE_STATE.PARSE_ENTRIES;
						}
					} break;
		
					case PARSE_ENTRIES: {
						if (line.startsWith("}")) {
							// A section lacking a name, a root URL or at least one entry is not
							// stored; either way the next section is awaited.
							if (sectionName != null &&
								rootUrlInfo._strRootUrl != null &&
								rootUrlInfo._camInstances.size() > 0) {
								output.put(sectionName, rootUrlInfo);
							}
							state = PARSE_STATE.WAIT_SECTION;
							sectionName = null;
							rootUrlInfo = null;
						} else {
							// An entry line must contain " : ", because otherwise indexOf gives -1
							// and substring throws. For example, "Cam 1 : 42" gives the name "Cam
							// 1" and the value "42".
							int split = line.indexOf(" : ");
							String strName = line.substring(0, split).trim();
							String strValue = line.substring(split+3).trim();
							rootUrlInfo._camInstances.put(strName, strValue);
						}
					} break;
				}
			}
		} catch (Exception e) {
			// The offending line is logged and the exception rethrown, so a partial map is never
			// returned.
			Log.e(TAG, "*** parse error ***: " + line, e);
			throw e;
		}

		// A section still open when input ends is discarded, and the reader is left for the caller
		// to close.
		return(output);
	}

	//-------------------------------------------------------------------------
	public static Map<String, RootUrlInfo> createRootUrlInfosFromAsset(Context context, String strFilename) {
		// Never throws, and it returns either the parsed map or a placeholder.
		Map<String, RootUrlInfo> output = new HashMap<String, RootUrlInfo>();
		
		InputStream is = null;
		try {
			try {
				is = context.getAssets().open(strFilename);
				output = createRootUrlInfosFromInputStream(is);
			} catch (Exception e) {
				Log.e(TAG, "createRootUrlInfosFromAsset exceptioned", e);
				
				// Make output contain one fake rootUrlInfo with an error message.
				RootUrlInfo dummy = new RootUrlInfo();
				dummy._strRootUrl = "";
				// The "" + prefix turns a null message into the text "null", so the caller always
				// sees one section named "Load Cameras Failed" with the error text as its only
				// entry.
				dummy._camInstances.put("" + e.getMessage(), "");
				output.put("Load Cameras Failed", dummy);
			}
		} finally {
			// Runs whether or not the asset opened, so is may still be null here.
			CloseUtils.close(is);
		}
	
		return(output);
	}

}
//-----------------------------------------------------------------------------
