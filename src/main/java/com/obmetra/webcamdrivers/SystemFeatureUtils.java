/*
 * Asks the package manager whether the device has a feature and keeps each answer in a shared
 * concurrent map keyed by feature name. Later lookups then need no Context. A feature never asked
 * through hasSystemFeature reads as false.
 */
package com.obmetra.webcamdrivers;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

/**
 * PackageManager feature checks. Each answer is kept, so code without a Context (the audio
 * drivers) can read it once the app has asked with one.
 */
public class SystemFeatureUtils
{
	static final ConcurrentHashMap<String, Boolean> g_cache = new ConcurrentHashMap<String, Boolean>();

	public static boolean hasSystemFeature(Context ctx, String strFeature)
	{
		boolean output = ctx.getPackageManager().hasSystemFeature(strFeature);
		g_cache.put(strFeature, output);
		return output;
	}

	/**
	 * The answer hasSystemFeature last gave for the feature; false if it was never asked.
	 */
	public static boolean hasSystemFeatureUsingCache(String strFeature)
	{
		Boolean output = g_cache.get(strFeature);
		return output != null && output;
	}
}
