/*
 * Callbacks from the billing side to the screen: whether billing works, a buy page to open, a
 * purchase state change with a quantity, and answers to purchase and restore requests.
 */
package com.obmetra.inappbilling;

import android.app.PendingIntent;
import android.content.Intent;

import com.obmetra.inappbilling.Constants.PurchaseState;
import com.obmetra.inappbilling.Constants.ResponseCode;

/**
 * What the upgrade screen is told of the billing service, through ResponseHandler.
 */
public interface PurchaseObserver
{
	void onBillingSupported(boolean supported);

	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent);

	void postPurchaseStateChange(PurchaseState purchaseState, String productId, int quantity, long purchaseTime, String developerPayload);

	void onRequestPurchaseResponse(BillingService.RequestPurchase request, ResponseCode responseCode);

	void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, ResponseCode responseCode);
}
