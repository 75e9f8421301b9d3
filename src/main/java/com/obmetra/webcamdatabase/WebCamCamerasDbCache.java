/*
 * Keeps process-wide static copies of the camera table: the full row list, the enabled-only row
 * list, a row count for each, and the sorted list of selection names. Every accessor synchronizes
 * on the class, so readers and writers on different threads share one lock. A null list or a count
 * of -1 means nothing is cached for that view, and clearCache returns every field to that state.
 * Row lookups search the full list when it is cached and fall back to the enabled-only list
 * otherwise.
 */
package com.obmetra.webcamdatabase;

import com.obmetra.common.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class WebCamCamerasDbCache {
	/**
	 * Null means not cached; the caller's list is held by reference, so later changes to that list
	 * show through here.
	 */
	static List<CameraRow> g_fetchAllRowsEnabledOnly = null;
	/**
	 * -1 marks the count as unknown; callers treat any negative value as a miss.
	 */
	static int g_countAllRowsEnabledOnly = -1;
	static List<CameraRow> g_fetchAllRowsAll = null;
	static int g_countAllRowsAll = -1;
	static List<String> g_selectionNames = null;

	public static synchronized void clearCache() {
		g_fetchAllRowsEnabledOnly = null;
		g_countAllRowsEnabledOnly = -1;
		g_fetchAllRowsAll = null;
		g_countAllRowsAll = -1;
		g_selectionNames = null;
	}

	/**
	 * Returns null on a miss, so callers must go to the database themselves.
	 */
	public static synchronized List<CameraRow> fetchAllRows(boolean bEnabledOnly) {
		List<CameraRow> output = null;

		output = bEnabledOnly ? g_fetchAllRowsEnabledOnly : g_fetchAllRowsAll;

		return output;
	}


	/**
	 * result must not be null, because size() is called on it to fill the matching count.
	 */
	public static synchronized void setFetchAllRows(boolean bEnabledOnly, List<CameraRow> result) {
		if (bEnabledOnly) {
			g_fetchAllRowsEnabledOnly = result;
			g_countAllRowsEnabledOnly = result.size();
		} else {
			g_fetchAllRowsAll = result;
			g_countAllRowsAll = result.size();
		}
	}

	public static synchronized int countAllRows(boolean bEnabledOnly) {
		int output = -1;

		output = bEnabledOnly ? g_countAllRowsEnabledOnly : g_countAllRowsAll;

		return output;
	}

	/**
	 * Sets only the count, so a count can be cached while the rows are still unknown.
	 */
	public static synchronized void setCountAllRows(boolean bEnabledOnly, int count) {
		if (bEnabledOnly) {
			g_countAllRowsEnabledOnly = count;
		} else {
			g_countAllRowsAll = count;
		}
	}

	/**
	 * Linear scan that returns the first row whose _id matches, or null when no list is cached or
	 * nothing matches; with only the enabled list cached, a disabled camera is not found.
	 */
	public static synchronized CameraRow fetchRow(long rowId) {
		CameraRow output = null;

		List<CameraRow> rows = null;
		if (g_fetchAllRowsAll != null) {
			rows = g_fetchAllRowsAll;
		} else {
			rows = g_fetchAllRowsEnabledOnly;
		}
		if (rows != null) {
			for (CameraRow cam : rows) {
				if (cam._id == rowId) {
					output = cam;
					break;
				}
			}
		}

		return output;
	}

	public static synchronized CameraRow fetchRowByCameraName(String cameraName) {
		CameraRow output = null;

		List<CameraRow> rows = null;
		if (g_fetchAllRowsAll != null) {
			rows = g_fetchAllRowsAll;
		} else {
			rows = g_fetchAllRowsEnabledOnly;
		}
		if (rows != null) {
			for (CameraRow cam : rows) {
				if (StringUtils.equals(cam.name, cameraName)) {
					output = cam;
					break;
				}
			}
		}

		return output;
	}

	/**
	 * Hands back a copy so callers cannot change the cached list; returns null when nothing is
	 * cached.
	 */
	public static synchronized List<String> getSelectionNames() {
		List<String> output = null;
		
		if (g_selectionNames == null) {
			return(output);
		}
		
		output = new ArrayList<String>(g_selectionNames);
		
		return(output);
	}
	
	/**
	 * Stores a copy of result, so result must not be null.
	 */
	public static synchronized void setSelectionNames(List<String> result) {
		g_selectionNames = new ArrayList<String>(result);
	}
}
