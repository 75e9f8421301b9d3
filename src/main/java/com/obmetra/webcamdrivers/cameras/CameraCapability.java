/*
 * Turns capability bit masks into yes-or-no answers. For example, hasCapability(17, 0x10) is true
 * and hasCapability(17, 2) is false.
 */
package com.obmetra.webcamdrivers.cameras;

public class CameraCapability
{
	/**
	 * True when any of the bits in iCheckCapability is set in iCapabilities.
	 */
	public static boolean hasCapability(int iCapabilities, int iCheckCapability)
	{
		return (iCapabilities & iCheckCapability) != 0;
	}
}
