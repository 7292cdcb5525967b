/*
 * Callback contract for billing events: whether billing is supported, purchase changes for each
 * item, and the outcomes of purchase and restore requests.
 */
package pelmero.actionsnap.base.iab;

import android.app.Activity;
import android.os.Handler;

import pelmero.actionsnap.base.iab.BillingService.RequestPurchase;
import pelmero.actionsnap.base.iab.BillingService.RestoreTransactions;
import pelmero.actionsnap.base.iab.Consts.PurchaseState;
import pelmero.actionsnap.base.iab.Consts.ResponseCode;

/**
 * Receives the store's answers for one screen. Registered through ResponseHandler.register.
 */
public abstract class PurchaseObserver {

	public PurchaseObserver(Activity activity, Handler handler) {
	}

	public abstract void onBillingSupported(boolean supported);

	/**
	 * Receives the item's new state together with its quantity, purchase time and developer
	 * payload.
	 */
	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	/**
	 * Gets the request that was answered together with its ResponseCode.
	 */
	public abstract void onRequestPurchaseResponse(RequestPurchase request,
			ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request,
			ResponseCode responseCode);
}
