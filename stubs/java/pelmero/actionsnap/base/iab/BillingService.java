// Stand-in for the store billing connection, which does not run here: billing is unsupported, purchases are refused, nothing is restored.
package pelmero.actionsnap.base.iab;

import android.content.Context;

public class BillingService {

	public class RequestPurchase {
		public String mProductId;
	}

	public class RestoreTransactions {
	}

	public void setContext(Context context) {
	}

	/** No store to ask, so no request is sent and no answer will come. */
	public boolean checkBillingSupported() {
		return false;
	}

	public boolean restoreTransactions() {
		return false;
	}

	/** Always refused; the caller shows its "billing not supported" dialog. */
	public boolean requestPurchase(String productId, String developerPayload) {
		return false;
	}

	public void unbind() {
	}
}
