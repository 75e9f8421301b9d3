/*
 * Keeps process-wide static state for webcam images: two placeholder bitmaps decoded lazily from
 * resources, and a map from a URL root string to the latest bitmap and the wall-clock time it was
 * stored. Callers store with setBitmap, read with getLastBitmap and getLastBitmapTime, and shrink
 * the map with prune or pruneOldMillis. All threads share the entries through a ConcurrentHashMap.
 */
package com.obmetra.webcamdrivers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class LastBitmapCache 
{
	static volatile Bitmap g_bitmapLoading;
	static volatile Bitmap g_bitmapNotAvailable;
	
	/**
	 * Double-checked lazy load: the volatile field lets the unlocked first check see a finished
	 * decode, and the second check under the class lock keeps two threads from decoding twice.
	 * With null res and nothing loaded yet, it returns null.
	 */
	public static Bitmap getBitmapLoading(Resources res)
	{
		if( g_bitmapLoading == null && res != null )
		{
			synchronized( LastBitmapCache.class )
			{
				if( g_bitmapLoading == null )
					g_bitmapLoading = BitmapFactory.decodeResource(res, R.drawable.loading);
			}
		}
		return( g_bitmapLoading );
	}
	public static Bitmap getBitmapNotAvailable(Resources res)
	{
		if( g_bitmapNotAvailable == null && res != null )
		{
			synchronized( LastBitmapCache.class )
			{
				if( g_bitmapNotAvailable == null )
					g_bitmapNotAvailable = BitmapFactory.decodeResource(res, R.drawable.not_available);
			}
		}
		return( g_bitmapNotAvailable );
	}
	
	static final int PREFERRED_CACHE_SIZE = 6;
	
	static class CacheInfo
	{
		Bitmap 	_bitmap;
		long	_lMillis;
	}
	static ConcurrentHashMap<String, CacheInfo> g_cache = new ConcurrentHashMap<String, CacheInfo>();

	/**
	 * A non-null image creates or replaces the entry, stamps it with the current time and returns
	 * null. A null image deletes the entry and returns the bitmap it held, or null if there was
	 * none.
	 */
	public static Bitmap setBitmap(String strUrlRoot, Bitmap image)
	{
		Bitmap output = null;
		if( image != null )
		{
			CacheInfo ci = g_cache.get(strUrlRoot);
			if( ci == null )
			{
				ci = new CacheInfo();
				ci._bitmap = image;
				ci._lMillis = System.currentTimeMillis();
				g_cache.put(strUrlRoot, ci);
			}
			else
			{
				ci._bitmap = image;
				ci._lMillis = System.currentTimeMillis();
			}
		}
		else
		{
			// image is null - remove the entry
			CacheInfo ci = g_cache.remove(strUrlRoot);
			if( ci != null )
				output = ci._bitmap;
		}
		return output;
	}
	static public Bitmap getLastBitmap(String strUrlRoot)
	{
		Bitmap output = null;
		if( strUrlRoot != null )
		{
			CacheInfo ci = g_cache.get(strUrlRoot);
			if( ci != null )
				output = ci._bitmap;
		}
		return output;
	}
	static public long getLastBitmapTime(String strUrlRoot)
	{
		long output = 0L;
		if( strUrlRoot != null )
		{
			CacheInfo ci = g_cache.get(strUrlRoot);
			if( ci != null )
				output = ci._lMillis;
		}
		return output;
	}
	/**
	 * Unlike setBitmap(key, null), this keeps the entry in the map but blanks it, so getLastBitmap
	 * then gives null and getLastBitmapTime gives 0.
	 */
	public static Bitmap removeLastBitmap(String strUrl)
	{
		Bitmap output = null;
		CacheInfo ci = g_cache.get(strUrl);
		if( ci != null ) 
		{
			output = ci._bitmap;
			ci._bitmap = null;
			ci._lMillis = 0L;
		}
		return output;
	}
	
	// Singleton cache
	public static void clearCache()
	{
		g_cache.clear();
	}
	
	public static void prune()
	{
		// Only acts at twice the preferred size: with 12 entries it removes 12 - 6 = 6, leaving 6;
		// with 11 it removes nothing. Keys are removed in the map's iteration order, not by age.
		if( g_cache.size() >= PREFERRED_CACHE_SIZE * 2 )
		{
			int iRemove = g_cache.size() - PREFERRED_CACHE_SIZE;
			for( String key : g_cache.keySet() ) 
			{
				if( iRemove <= 0 )
					break;
				g_cache.remove(key);
				iRemove--;
			}
		}
	}
	public static void pruneOldMillis(long lMaxAgeMillis)
	{
		long lCurr = System.currentTimeMillis();
		ArrayList<String> arrRemoveKeys = new ArrayList<String>();
		for( String key : g_cache.keySet() ) 
		{
			CacheInfo ci = g_cache.get(key);
			// An entry blanked by removeLastBitmap has time 0, so any ordinary maximum age removes
			// it here.
			if( lCurr - ci._lMillis > lMaxAgeMillis )
				arrRemoveKeys.add(key);
		}

		for( String strKey : arrRemoveKeys )
		{
			g_cache.remove(strKey);
		}
	}

}
