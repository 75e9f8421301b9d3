/*
 * Four pan directions; their declared order fixes each constant's ordinal().
 */
package com.obmetra.webcamdrivers.cameras;

public enum PanDirection
{
	Up, Down, Left, Right
}
