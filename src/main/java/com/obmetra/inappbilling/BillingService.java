/*
 * Binds to the store billing service and reports through ResponseHandler whether billing is
 * supported. It reports false straight away, inside checkBillingSupported, when binding is
 * impossible, and true later from onServiceConnected. A non-null _service marks a live connection,
 * and unbind acts only while it is set. setContext must be called before checkBillingSupported.
 */
package com.obmetra.inappbilling;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * Reaches the store's billing service by binding to it; the answers go to the upgrade screen
 * through ResponseHandler. Where no store billing service is installed, billing is reported as
 * not supported.
 */
public class BillingService implements ServiceConnection
{
	static final String TAG = BillingService.class.getSimpleName();

	static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	static final String MARKET_PACKAGE = "com.android.vending";

	/** A request to buy one product. */
	public static class RequestPurchase
	{
		public final String mProductId;

		public RequestPurchase(String productId)
		{
			mProductId = productId;
		}
	}

	/** A request to restore the purchases made on another install. */
	public static class RestoreTransactions
	{
	}

	Context _context;
	IBinder _service;

	public void setContext(Context context)
	{
		_context = context;
	}

	/** Binds to the store's billing service; answers through ResponseHandler.checkBillingSupportedResponse. */
	public void checkBillingSupported()
	{
		boolean bBound = false;
		try
		{
			// setPackage limits the intent to the store package, so only that package's service
			// can answer the bind action.
			Intent intent = new Intent(MARKET_BILLING_SERVICE_ACTION).setPackage(MARKET_PACKAGE);
			// only a billing service that is installed is bound
			bBound = _context.getPackageManager().resolveService(intent, 0) != null
					&& _context.bindService(intent, this, Context.BIND_AUTO_CREATE);
		}
		catch (SecurityException e)
		{
			// A refused bind is handled like a missing service: bBound stays false and false is
			// reported.
			Log.e(TAG, "billing service not bound", e);
		}
		if (!bBound)
			ResponseHandler.checkBillingSupportedResponse(false);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		_service = service;
		ResponseHandler.checkBillingSupportedResponse(true);
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// The connection is gone, so a later unbind does nothing.
		_service = null;
	}

	public void unbind()
	{
		if (_service != null)
		{
			_context.unbindService(this);
			_service = null;
		}
	}
}
