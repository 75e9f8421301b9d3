/*
 * Runs the upgrade screen. onCreate shows the layout and description named in the launching
 * intent, registers with ResponseHandler and starts the billing check; onDestroy undoes both. A
 * "not supported" answer shows a toast and then passes control to the static callback, or closes
 * the screen when there is none. A purchase state with a positive quantity closes the screen and
 * opens the return intent.
 */
package com.obmetra.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.obmetra.inappbilling.Constants.PurchaseState;
import com.obmetra.inappbilling.Constants.ResponseCode;

/**
 * The in-app upgrade screen: asks the store's billing service whether it can sell the catalog's
 * items; where it can't, it says so and hands over to the callback (the registration outside the
 * store).
 */
public class OneTimeUpgradeActivity extends Activity implements PurchaseObserver
{
	/**
	 * Extra keys shared by createIntent and the reads in onCreate and postPurchaseStateChange.
	 */
	static final String EXTRA_CATALOG = "catalog";
	static final String EXTRA_LAYOUT = "layout";
	static final String EXTRA_DESCRIPTION = "description";
	static final String EXTRA_RETURN_INTENT = "returnIntent";

	public interface UpgradeAttemptCallback
	{
		void notifyUpgradeNotAvailable(Activity context);
	}

	/**
	 * Static, so one value serves every instance; it is read only when billing is reported
	 * unsupported, and null there means the screen just finishes.
	 */
	static UpgradeAttemptCallback g_upgradeCallback;

	BillingService _billingService;

	/**
	 * Layout and description are resource ids, and onCreate falls back to its defaults when they
	 * are missing.
	 */
	public static Intent createIntent(Activity context, InAppUpgradeEntry[] catalog, int iLayout, int iDescription, Intent returnIntent)
	{
		Intent intent = new Intent(context, OneTimeUpgradeActivity.class);
		intent.putExtra(EXTRA_CATALOG, catalog);
		intent.putExtra(EXTRA_LAYOUT, iLayout);
		intent.putExtra(EXTRA_DESCRIPTION, iDescription);
		intent.putExtra(EXTRA_RETURN_INTENT, returnIntent);
		return intent;
	}

	public static void setUpgradeCallback(UpgradeAttemptCallback callback)
	{
		g_upgradeCallback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getIntent().getIntExtra(EXTRA_LAYOUT, R.layout.onetimeupgrade));
		setTitle(R.string.inapp_upgrade_title);
		((TextView) findViewById(R.id.top_description)).setText(getIntent().getIntExtra(EXTRA_DESCRIPTION, R.string.inapp_full_upgrade_descr));

		// Registered before the check, because when nothing can be bound, checkBillingSupported
		// reports false before it returns.
		ResponseHandler.register(this);
		_billingService = new BillingService();
		_billingService.setContext(this);
		_billingService.checkBillingSupported();
	}

	@Override
	protected void onDestroy()
	{
		ResponseHandler.unregister(this);
		_billingService.unbind();
		super.onDestroy();
	}

	@Override
	public void onBillingSupported(boolean supported)
	{
		if (supported)
		{
			((TextView) findViewById(R.id.billing_supported)).setText(R.string.inapp_items_for_sale);
		}
		else
		{
			((TextView) findViewById(R.id.billing_supported)).setText(R.string.billing_not_supported_title);
			Toast.makeText(this, R.string.billing_not_supported_message, Toast.LENGTH_LONG).show();
			if (g_upgradeCallback != null)
				g_upgradeCallback.notifyUpgradeNotAvailable(this);
			else
				finish();
		}
	}

	@Override
	public void startBuyPageActivity(PendingIntent pendingIntent, Intent intent)
	{
		try
		{
			// Opens the store's buy page through its IntentSender; a failure is only logged and
			// the screen stays open.
			startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		}
		catch (Exception e)
		{
			OneTimeUpgradeTracker.logActivity("buy page failed: " + e);
		}
	}

	@Override
	public void postPurchaseStateChange(PurchaseState purchaseState, String productId, int quantity, long purchaseTime, String developerPayload)
	{
		// Any positive count closes the screen, and a count of zero changes nothing.
		if (quantity > 0)
		{
			// Posted to the UI thread, since the toast, the activity start and finish all touch
			// the UI.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(OneTimeUpgradeActivity.this, R.string.inapp_already_upgraded, Toast.LENGTH_LONG).show();
					// The return intent is optional, and without it the screen just closes.
					Intent returnIntent = getIntent().getParcelableExtra(EXTRA_RETURN_INTENT);
					if (returnIntent != null)
						startActivity(returnIntent);
					finish();
				}
			});
		}
	}

	@Override
	public void onRequestPurchaseResponse(BillingService.RequestPurchase request, ResponseCode responseCode)
	{
	}

	@Override
	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, ResponseCode responseCode)
	{
	}
}
