/*
 * Enums of purchase states and billing response codes; PurchaseDb stores a state by its ordinal,
 * so reordering them changes what stored rows mean.
 */
package com.obmetra.inappbilling;

/**
 * The states of a purchase and the response codes of the store's billing service.
 */
public class Constants
{
	public enum PurchaseState
	{
		PURCHASED;
	}

	public enum ResponseCode
	{
		RESULT_OK,
		RESULT_USER_CANCELED;
	}
}
