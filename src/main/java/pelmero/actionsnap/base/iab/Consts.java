/*
 * Two plain enums naming a purchase's state and a billing request's outcome; they carry no numeric
 * codes.
 */
package pelmero.actionsnap.base.iab;

/**
 * States of a purchased item and answers of the store to a billing request.
 */
public class Consts {

	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED
	}

	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_ERROR
	}
}
