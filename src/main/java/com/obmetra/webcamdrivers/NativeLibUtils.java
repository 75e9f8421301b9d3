package com.obmetra.webcamdrivers;

import android.util.Log;

/*
 * Loads the native audio library when the class is first accessed.
 */
public class NativeLibUtils 
{
	/**
	 * Stays false if the library failed to load; check it before calling native audio code.
	 */
	public static boolean _bNativeLoaded;
	static
	{
	    try
	    {
			System.loadLibrary("ndk_audio");
			_bNativeLoaded = true;
        } 
	    catch( Exception | UnsatisfiedLinkError e )
	    {
	    	Log.e( "audio", "audio loadLibrary failed: " + e, e);
	    }
	}
}
