/*
 * Answers camera counts, manages named selections, and moves cameras to and from XML over a
 * WebCamCamerasDb. The count checks try a cached count first, then a cached row list, and only
 * then a database cursor, caching the cursor's count. A selection is a name stored in each row's
 * setNames. Saving one records which cameras are enabled, loading one enables exactly its members,
 * and deleting one strips the name from every row. Import skips names that already exist, stops at
 * a camera limit and appends each new row after the highest ordinal.
 */
package com.obmetra.webcamdatabase;

import android.database.Cursor;
import android.util.Log;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WebCamCamerasDbUtils {
	/**
	 * Reserved names for loadSelectionName: All enables every camera and None disables every
	 * camera, whatever sets the rows belong to.
	 */
	public static final String SET_ALL = "All";
	public static final String SET_NONE = "None";

	private static final String TAG = WebCamCamerasDbUtils.class.getSimpleName();

	/**
	 * With a cached count of 5 this returns 5 without touching the database; with no cache and a
	 * null db it returns 0.
	 */
	public static int getTotalCameraCount(WebCamCamerasDb db) {
		int output = 0;

		output = WebCamCamerasDbCache.countAllRows(false);
		// Empty branch: a non-negative cached count is already the answer.
		if (output >= 0) {
		} else {
			List<CameraRow> rows = WebCamCamerasDbCache.fetchAllRows(false);
			if (rows != null) {
				output = rows.size();
			} else if (db != null) {
				Cursor c = db.fetchAllCursor();
				output = c.getCount();
				c.close();

				// Caches only the count; the row list stays uncached.
				WebCamCamerasDbCache.setCountAllRows(false, output);
			} else {
				output = 0;
			}
		}

		return(output);
	}
	
	public static boolean hasOneOrMoreCameras(WebCamCamerasDb db) {
		int count = getTotalCameraCount(db);

		return(count > 0);
	}

	/**
	 * Same cascade as getTotalCameraCount, but over the enabled-only cache and cursor; with no
	 * cache and a null db the result stays false.
	 */
	public static boolean hasOneOrMoreEnabledCameras(WebCamCamerasDb db) {
		boolean output = false;

		int count = WebCamCamerasDbCache.countAllRows(true);
		if (count >= 0) {
			output = (count > 0);
		} else {
			List<CameraRow> rows = WebCamCamerasDbCache.fetchAllRows(true);

			if (rows != null) {
				output = (rows.size() > 0);
			} else if (db == null) {
			} else {
				Cursor c = db.fetchAllEnabledCursor();
				count = c.getCount();

				output = (count > 0);
				c.close();
				WebCamCamerasDbCache.setCountAllRows(true, count);
			}
		}

		return(output);
	}

	/**
	 * specificId null exports every row, -1 exports rows whose enabled text parses as true
	 * (case-insensitive), and any other value is compared with each row's _id through equals.
	 */
	public static String exportCamerasToXml(WebCamCamerasDb db, Integer specificId) {
		StringBuilder buf = new StringBuilder();
		buf.append("<cameras>\n");

		List<CameraRow> cams = db.fetchAllRows(false);
		for (CameraRow row : cams) {
			if (specificId == null) {
			} else if (specificId == -1) { // -1 indicates all enabled cameras
				if (Boolean.parseBoolean(row.enabled)) { // continue on enabled cameras
				} else {
					continue;
				}
			} else {
				if (!specificId.equals(row._id)) {
					continue;
				}
			}

			row.appendXml(buf);
			buf.append("\n");
		}

		buf.append("</cameras>\n");

		return(buf.toString());
	}

	/**
	 * On a cache miss this gathers the set names from every row, sorts them and caches a copy, so
	 * the caller owns the list it gets back.
	 */
	public static List<String> getSelectionNames(WebCamCamerasDb db) {
		List<String> output = WebCamCamerasDbCache.getSelectionNames();
		
		if (output == null) {
			output = new ArrayList<String>();
			List<CameraRow> cams = db.fetchAllRows(false);
			for (CameraRow row : cams) {
				CameraRow.getSetNames(row.setNames, output);
			}
			Collections.sort(output);
			
			WebCamCamerasDbCache.setSelectionNames(output);
		}
		
		return(output);
	}

	/**
	 * Records the current enabled state under strSetName: rows that are enabled or have a null
	 * enabled value gain the name, disabled rows lose it, and only rows that report a change are
	 * written.
	 */
	public static void saveSelectionAsName(WebCamCamerasDb db, String strSetName) {
		List<CameraRow> cams = db.fetchAllRows(false);
		for (CameraRow row : cams) {
			boolean bChanged = false;
			if (row.enabled == null || Boolean.valueOf(row.enabled)) { // unknown, or enabled=true
				bChanged = row.addSetName(strSetName);
			} else { // enabled==false
				bChanged = row.removeSetName(strSetName);
			}

			if (!bChanged) { // no change, skip
			} else {
				db.updateRow(row);
			}
		}
		
	}

	/**
	 * Example: a row with enabled "false" that is in the loaded set has bEnabled false and
	 * bShouldBeEnabled true, so it is written back as "true"; with None, every row ends up
	 * "false".
	 */
	public static void loadSelectionName(WebCamCamerasDb db, String strSetName) {
		boolean bNone = SET_NONE.equals(strSetName);
		boolean bAll = SET_ALL.equals(strSetName);

		List<CameraRow> cams = db.fetchAllRows(false);
		for (CameraRow row : cams) {
			boolean bEnabled = !(row.enabled != null && !Boolean.valueOf(row.enabled)); // unknown, or enabled=true
			boolean bShouldBeEnabled = ((bAll || row.isInSetName(strSetName)) && !bNone);
			if (bEnabled != bShouldBeEnabled) {
				row.enabled = Boolean.toString(bShouldBeEnabled);

				db.updateRow(row);
			}
		}

		// Runs after the enabled flags change, so bitmaps kept for cameras from the previous
		// selection are dropped.
		LastBitmapCache.clearCache(); // invalidate all bitmaps
	}

	public static void deleteSelectionName(WebCamCamerasDb db, String strSetName) {
		List<CameraRow> cams = db.fetchAllRows(false);
		for (CameraRow row : cams) {
			boolean bChanged = row.removeSetName(strSetName);

			if (!bChanged) { // no change, skip
			} else {
				db.updateRow(row);
			}
		}
	}

	/**
	 * Example: " Home, Office's " trims to "Home, Office's", loses its comma to give "Home
	 * Office's", then its apostrophe to give "Home Offices"; null is returned unchanged.
	 */
	public static String filterSetName(String strSetName) {
		String output = strSetName;

		if (output == null) {
		} else {
			output = output.trim();
			if (output.contains(",")) {
				output = output.replaceAll(",",  "");
			}
			if (output.contains("'")) {
				output = output.replaceAll("'",  "");
			}
		}

		return(output);
	}

	/**
	 * Returns false only when the iMaxCameras limit stops the loop early. firstCameraName, when it
	 * is given and empty, receives the name of the first camera added.
	 */
	public static boolean importXml(WebCamCamerasDb db, int iMaxCameras, InputStream is, StringBuilder firstCameraName) throws ParserConfigurationException, SAXException, IOException {
		boolean output = true;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// refuse DOCTYPE declarations so no external entities get resolved
		try {
			// If the parser lacks this feature the exception is swallowed and its default DOCTYPE
			// handling applies.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// parser does not support the feature
		}
		dbf.setExpandEntityReferences(false);
		DocumentBuilder builder = dbf.newDocumentBuilder();
		Document doc = builder.parse(is);

		// The root element is just a way to hold all of the cameras,
		// so we only care about the elements that we can fetch by tag.
		NodeList cameraNodes;

		List<CameraRow> existingCameras = db.fetchAllRows(false);
		List<String> existingNames = new ArrayList<String>();
		for (CameraRow cam : existingCameras) {
			existingNames.add(cam.name);
		}

		cameraNodes = doc.getElementsByTagName("camera");
		// The limit counts cameras already stored: with iMaxCameras 10, 8 existing cameras and 5
		// new ones in the XML, 2 are added and the result is false.
		int iCurrCount = getTotalCameraCount(db);

		for (int i = 0, iCount = cameraNodes.getLength(); i < iCount; ++i) {
			if (iCurrCount >= iMaxCameras) { // skip the rest
				output = false;
				break;
			}

			Node nodeCamera = cameraNodes.item(i);
			Object nodeObj = nodeCamera;
			NamedNodeMap map = nodeCamera.getAttributes();
			try {
				CameraRow row = new CameraRow();

				// name, type and url are required; a missing one throws a NullPointerException,
				// which the catch below logs before skipping that node.
				row.name = CameraRow.filterName(map.getNamedItem("name").getNodeValue());

				// don't add a duplicate camera!
				if (existingNames.contains(row.name)) { // camera already exists, skip it
					continue;
				}

				row.type = map.getNamedItem("type").getNodeValue();
				row.url = map.getNamedItem("url").getNodeValue();

				row.camInstance = "1";
				if (map.getNamedItem("camInstance") != null) {
					row.camInstance = map.getNamedItem("camInstance").getNodeValue();
				}

				row.username = "";
				if (map.getNamedItem("username") != null) {
					row.username = map.getNamedItem("username").getNodeValue();
				}
				row.password = "";
				if (map.getNamedItem("password") != null) {
					// Stored after decoding through EncodingUtils.decodeVar rather than as raw
					// attribute text.
					row.password = EncodingUtils.decodeVar(map.getNamedItem("password").getNodeValue());
				}

				// A missing enabled attribute imports the camera as enabled.
				row.enabled = Boolean.TRUE.toString();
				if (map.getNamedItem("enabled") != null) {
					row.enabled = map.getNamedItem("enabled").getNodeValue();
				}
				row.setNames = "";
				if (map.getNamedItem("setNames") != null) {
					row.setNames = map.getNamedItem("setNames").getNodeValue();
				}
				if (map.getNamedItem("bitOptions") != null) {
					// A value that does not parse as an int falls back to 0, the default passed to
					// toint.
					row.bitOptions = StringUtils.toint(map.getNamedItem("bitOptions").getNodeValue(), 0);
				}

				// add the camera in the next ordinal position
				row.ordinal = db.getMaxOrdinal() + 1;

				db.createRow(row);

				if (firstCameraName != null && firstCameraName.length() == 0) { // use the first camera name for confirmation message
					firstCameraName.append(row.name);
				}

				// Only rows that are created count toward the limit; rows that failed or were
				// skipped do not.
				++iCurrCount;
			} catch (Exception e) {
				Log.e(TAG, "failed to add camera: " + nodeObj.toString(), e);
			}
		}

		return(output);
	}


}
