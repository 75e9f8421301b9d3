/*
 * Allocates a byte buffer whose contents can always be reached through array(), in direct memory
 * when the platform allows that.
 */
package com.obmetra.common;

import java.nio.ByteBuffer;

public class ByteBufferUtils
{
	/**
	 * Returns a direct buffer when the platform gives direct buffers a backing array (callers use
	 * array()), otherwise a heap buffer.
	 */
	public static ByteBuffer allocateDirectWithArrayAccessIfPossible(int iSize)
	{
		ByteBuffer output = null;
		try
		{
			output = ByteBuffer.allocateDirect(iSize);
		}
		catch (Throwable t) { }

		// This path also runs when allocateDirect threw, and a heap buffer always has a backing
		// array.
		if(output == null || !output.hasArray())
			output = ByteBuffer.allocate(iSize);

		return output;
	}
}
