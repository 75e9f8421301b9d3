/*
 * Sleeps unless interrupted, returning true only after a full sleep and setting the interrupt flag
 * again when woken early.
 */
package com.obmetra.common;

public class ThreadUtils
{
	public static boolean sleep(long lMillis)
	{
		boolean output = false;
		
		if(!Thread.currentThread().isInterrupted())
		{
			try
			{
				Thread.sleep(lMillis);
				output = true;
			}
			catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		}
		
		return output;
	}
	
}
