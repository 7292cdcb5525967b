/*
 * Keeps one PurchaseObserver in static state shared by the whole process.
 */
package pelmero.actionsnap.base.iab;

/**
 * Holds the observer that the store's answers go to. A later register replaces the earlier one.
 */
public class ResponseHandler {

	private static PurchaseObserver sPurchaseObserver;

	/**
	 * Synchronized on the class; passing null clears the slot.
	 */
	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}
}
