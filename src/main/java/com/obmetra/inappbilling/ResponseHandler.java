package com.obmetra.inappbilling;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obmetra.inappbilling.Constants.PurchaseState;
import com.obmetra.inappbilling.Constants.ResponseCode;

/**
 * Forwards in-app billing responses to the registered {@link PurchaseObserver}
 * and records purchase activity. Observers are set with {@link #register}
 * and cleared with {@link #unregister}.
 */
public class ResponseHandler {
    /**
     * The argument is not compared with the stored observer; whichever observer is registered is
     * cleared.
     */
    private static final String TAG = "ResponseHandler";

    /**
     * The observer that updates the UI. It can be null if no UI is currently
     * registered.
     */
    private static PurchaseObserver sPurchaseObserver;


    /**
     * Registers an observer that updates the UI.
     */
    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    /**
     * Unregisters the current observer.
     */
    public static synchronized void unregister(PurchaseObserver observer) {
        sPurchaseObserver = null;
    }

    /**
     * Passes a billing supported response on to the observer, if any.
     *
     * @param supported true if in-app billing is supported.
     */
    public static void checkBillingSupportedResponse(boolean supported) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onBillingSupported(supported);
        }
    }

    /**
     * Asks the observer to launch the buy page; if no observer is
     * registered, this is only logged.
     *
     * @param buyPageIntent an Intent that can be used to launch the buy page.
     */
    public static void buyPageIntentResponse(PendingIntent pendingIntent,
            Intent buyPageIntent) 
	{
	    // Make sure we have an observer to work with
	    if (sPurchaseObserver == null) 
		{
	        Log.d(TAG, "UI is not running");
	    } 
	    else 
		{
	        sPurchaseObserver.startBuyPageActivity(pendingIntent, buyPageIntent);
	    }
	}

    /**
     * Called when a purchase has changed state. On a background thread, the
     * purchase database and the upgrade tracker are updated and the change is
     * passed on to the observer, if any.
     */
    public static void purchaseResponse(final Context context,
            final PurchaseState purchaseState, final String productId,
            final String orderId, final long purchaseTime,
            final String developerPayload) {
        // The database update blocks, so it runs on a new thread and this method returns before
        // the purchase is recorded or the observer is told.
        new Thread(new Runnable() {

            @Override
            public void run() {
				// This is a blocking call that updates the database.
				// It runs in the current (non-UI) thread.
				PurchaseDb db = new PurchaseDb(context);
				// The returned quantity drives both the upgrade flag and the observer notification
				// below.
				int quantity = db.updatePurchase(orderId, productId,
						purchaseState, purchaseTime, developerPayload);
				db.close();
	
                OneTimeUpgradeTracker tracker = OneTimeUpgradeTracker.getSingleton(context);
// Any quantity above zero marks the app upgraded; zero or less clears the flag, so the tracker
// follows the database.
tracker.setUpgraded(quantity > 0);
// Saved before the observer is notified, so the stored flag already matches when the UI reacts.
tracker.saveToPreferences(context);
// A null payload is left out of the log instead of appearing as the text "null".
if (developerPayload == null) {
OneTimeUpgradeTracker.logProductActivity(productId, purchaseState.toString());
} else {
 OneTimeUpgradeTracker.logProductActivity(productId, purchaseState + "\n\t" + developerPayload);
}

                // Notify the observer, if one is registered.
                synchronized (ResponseHandler.class) {
                    if (sPurchaseObserver != null) {
                        sPurchaseObserver.postPurchaseStateChange(
                                purchaseState, productId, quantity,
                                purchaseTime, developerPayload);
                    }
                }
            }
        }).start();
    }

    /**
     * Called with the response code of a RequestPurchase request. The result
     * is logged and forwarded to the observer, if any.
     *
     * @param responseCode result code of the RequestPurchase operation as
     *                     defined in {@link ResponseCode}. 
	 */
    public static void responseCodeReceived(Context context, 
			BillingService.RequestPurchase request, ResponseCode responseCode) 
	{
        // Every response code is logged against the product before the observer sees it.
        if (responseCode == ResponseCode.RESULT_OK) 
		{
OneTimeUpgradeTracker.logProductActivity(request.mProductId, "sending purchase request...");
}
else if (responseCode == ResponseCode.RESULT_USER_CANCELED)
{
OneTimeUpgradeTracker.logProductActivity(request.mProductId, "dismissed purchase dialog");
}
        else
{
OneTimeUpgradeTracker.logProductActivity(request.mProductId, "request purchase returned " + responseCode);
}

        if (sPurchaseObserver != null) 
		{
            sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
        }
	}

    /**
     * Called with the response code of a RestoreTransactions request. On
     * {@link ResponseCode#RESULT_OK} the restored state is saved; the result
     * is logged and forwarded to the observer, if any.
     *
     * @param responseCode result code of the RestoreTransactions operation
     *                     as defined in {@link ResponseCode}.
     */
    public static void responseCodeReceived(Context context, 
			BillingService.RestoreTransactions request, ResponseCode responseCode) 
	{
        // Only RESULT_OK sets the restored flag; other codes leave it as it was, so a failed
        // restore is not recorded as done.
        if (responseCode == ResponseCode.RESULT_OK) 
		{
            // Record that the purchase database has been restored.
OneTimeUpgradeTracker tracker = OneTimeUpgradeTracker.getSingleton(context);
tracker.setInAppBillingDatabaseRestored(true);
tracker.saveToPreferences(context);
            OneTimeUpgradeTracker.logActivity("restored purchases");
		}
        else 
		{
            OneTimeUpgradeTracker.logActivity("failed to restore purchases");
        }

        if (sPurchaseObserver != null) 
		{
            sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
        }
    }
}
