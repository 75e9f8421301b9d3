/*
 * A plain serializable record, so an array of entries can travel as an Intent extra.
 */
package com.obmetra.inappbilling;

import java.io.Serializable;

/**
 * An item the upgrade screen offers: the store's product id and the string resource of its name.
 */
public class InAppUpgradeEntry implements Serializable
{
	/**
	 * A fixed id, so serialized entries stay readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	public enum Managed
	{
		MANAGED;
	}

	public String _strProductId;
	public int _iNameId;
	public Managed _managed;

	public InAppUpgradeEntry(String strProductId, int iNameId, Managed managed)
	{
		_strProductId = strProductId;
		_iNameId = iNameId;
		_managed = managed;
	}
}
