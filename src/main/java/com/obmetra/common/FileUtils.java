/*
 * File helpers: a buffered copy that reports success as a boolean, and a depth-first delete that
 * another thread can halt through a shared Ptr flag.
 */
package com.obmetra.common;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils
{
	static final String TAG = FileUtils.class.getSimpleName();

	/**
	 * Returns false when the copy fails, or when the destination exists and bOverwrite is false.
	 */
	public static boolean copyFile(File fSrc, File fDest, boolean bOverwrite)
	{
		if(fDest.exists() && !bOverwrite)
			return false;

		boolean output = false;
		InputStream is = null;
		OutputStream os = null;
		try
		{
			is = new FileInputStream(fSrc);
			os = new FileOutputStream(fDest);
			byte[] buf = new byte[8192];
			int iRead;
			// read returns -1 only at the end of the stream, and each chunk writes exactly the
			// bytes that were read.
			while((iRead = is.read(buf)) >= 0)
			{
				os.write(buf, 0, iRead);
			}
			// Closing inside the try makes a failed close count as a failed copy, and setting os
			// to null keeps finally from closing it again.
			os.close();
			os = null;
			output = true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "copy failed: " + fSrc + " to " + fDest, e);
		}
		finally
		{
			CloseUtils.close(is);
			CloseUtils.close(os);
		}
		return output;
	}

	/**
	 * Deletes a file, or a folder and all it holds. Stops early, returning false, once bStop
	 * (may be null) holds true. Returns true only when everything was deleted.
	 */
	public static boolean deleteDirRecursively(File f, Ptr<Boolean> bStop)
	{
		if(bStop != null && Boolean.TRUE.equals(bStop.get()))
			return false;

		// listFiles gives null for a plain file or an unreadable folder, and then only f itself is
		// deleted.
		File[] children = f.listFiles();
		if(children != null)
		{
			for(File child : children)
			{
				if(!deleteDirRecursively(child, bStop))
					return false;
			}
		}
		// Children are deleted first because a folder deletes only when it is empty; a file that
		// is already gone counts as deleted.
		return f.delete() || !f.exists();
	}
}
