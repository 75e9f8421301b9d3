/*
 * Seeds a camera database with demo cameras: one picked at random from the first group, one from
 * the second, and one fixed traffic camera. Each row is enabled, tagged with the set name "demos"
 * and numbered from a static ordinal counter. The seeding then deletes every row in the database
 * that fails validation. A row fails when its type has no provider, or when a provider that needs
 * a URL root builds a camera with none.
 */
package com.obmetra.webcamdrivers;

import android.content.Context;

import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.List;

public class DemoCams {
	/**
	 * Static counter shared by every call and never reset, so ordinals keep growing across calls
	 * and are independent of the database's own maximum ordinal.
	 */
	static int g_initialOrdinal = 0;

	/**
	 * Only the name is filtered through CameraRow.filterName; every other field is stored as
	 * passed.
	 */
	public static void addCamera(WebCamCamerasDb db, String strName, String strType, String strUrl, String strCamInstance, String strUsername, String strPassword) {
		CameraRow row = new CameraRow();
		row.name = CameraRow.filterName(strName);
		row.type = strType;
		row.url = strUrl;
		row.camInstance = strCamInstance;
		row.username = strUsername;
		row.password = strPassword;
		row.ordinal = g_initialOrdinal++;
		row.enabled = Boolean.TRUE.toString();
		row.addSetName("demos");

		db.createRow(row);
	}
	public static void addDemoCams(Context context, WebCamCamerasDb db) {
		// Math.random() lies in [0, 1), so the cast gives 0 through 10 with equal chance.
		switch ((int)(Math.random() * 11)) {
			case 0 : addCamera(db, "Axis Q1755", "Axis Web Cam", "http://extcam-8.se.axis.com", "1", "", ""); break;
			case 1 : addCamera(db, "Axis P1347", "Axis Web Cam", "http://extcam-6.se.axis.com", "1", "", ""); break;
			case 2 : addCamera(db, "Axis M3014", "Axis Web Cam", "http://extcam-9.se.axis.com", "1", "", ""); break;
			case 3 : addCamera(db, "Sneek Netherlands", "Panasonic BB Series", "http://demo-cam-1.example:81", "1", "", ""); break;
			case 4 : addCamera(db, "Axis 213 2", "Axis Web Cam", "http://demo-cam-2.example", "1", "", ""); break;
			// Case 5 splits again with a coin flip between two cameras.
			case 5 : if (Math.random() > 0.5) {
						addCamera(db, "Axis 214", "Axis Web Cam", "http://203.0.113.1:1080", "1", "", ""); break;
					} else {
						addCamera(db, "Axis 212 2", "Axis Web Cam", "http://extcam-5.se.axis.com", "1", "", ""); break;
					}
			case 6 : addCamera(db, "Axis P3346", "Axis Web Cam", "http://extcam-4.se.axis.com", "1", "", ""); break;
			case 7 : addCamera(db, "Axis 241S", "Axis Web Cam", "http://203.0.113.2", "1", "", ""); break;
			case 8 : addCamera(db, "Axis 241S 2", "Axis Web Cam", "http://203.0.113.3", "1", "", ""); break;
			case 9 : addCamera(db, "Axis 212", "Axis Web Cam", "http://extcam-7.se.axis.com", "1", "", ""); break;

			case 10 : addCamera(db, "Axis 241S 4", "Axis Web Cam", "http://203.0.113.4", "1", "", ""); break;

			default : {
				addCamera(db, "Axis 213", "Axis Web Cam", "http://203.0.113.5", "1", "", "");
				}
		}
		// Yields 0 through 3, one pick from the second group.
		switch ((int)(Math.random() * 4)) {
			case 0 : addCamera(db, "BB-hcm581", "Panasonic BB Series", "http://203.0.113.6:7001", "1", "", ""); break; 
			case 1 : addCamera(db, "BB-hcm581", "Panasonic BB Series", "http://203.0.113.7", "1", "", ""); break; 
			case 2 : addCamera(db, "Japan Surf", "Panasonic BB Series", "http://203.0.113.8", "1", "", ""); break; 
			case 3 : addCamera(db, "BB-hcm531", "Panasonic BB Series", "http://203.0.113.9:60001", "1", "", ""); break; 
			default :
		}

		// For this type the url and camInstance arguments carry region and location text rather
		// than a network address.
		addCamera(db, "Cross Bronx Expy @ Bronx River Pkwy", "Traffic Cams US,NY", "NY, New York City Area", "I-95 Cross Bronx Expwy east of Bronx River Pkwy", "", "");

		// Runs after insertion, so it also checks rows that were in the database before this call.
		deleteInvalidCameras(context, db);
	}

	/**
	 * A row is valid when its provider exists and either does not need a URL root or builds a
	 * camera that returns one; any exception counts as invalid.
	 */
	public static boolean isValidCameraRow(Context context, CameraRow cam) {
		boolean bOk = false;

		try {
			bOk = true;
			
			CameraProviderInterface prov = CameraFactory.getSingleton().getProvider(cam.type);
			if (prov == null) {
				bOk = false;
			} else if (!prov.hasCapability(2048)) { // capability 2048: provider requires a url root
			} else {
				CameraInterface camInst = CameraFactory.getSingleton().createCamera(context, cam.type, cam.url, cam.username, cam.password, cam.camInstance);
				if (camInst == null || camInst.getUrlRoot() == null) {
					bOk = false;
				}
			}
		} catch (Exception e) {
			bOk = false;
		}

		return(bOk);
	}

	/**
	 * Fetches the full list once, then deletes each failing row by its _id.
	 */
	public static void deleteInvalidCameras(Context context, WebCamCamerasDb db) {
		List<CameraRow> cams = db.fetchAllRows(false);
		for (CameraRow cam : cams) {
			boolean bOk = isValidCameraRow(context, cam);
			if (!bOk) { // camera is not valid, so delete it
				db.deleteRow(cam._id);
			}
		}
	}
}
