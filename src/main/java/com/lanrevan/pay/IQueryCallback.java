package com.lanrevan.pay;

/**
 * A single-method interface, so a lambda can implement it wherever Java 8 is available.
 */
public interface IQueryCallback {
	/**
	 * Call back for query order.
	 *
	 * @param message  {@link BlueMessage}
	 */
	void onFinished(BlueMessage message);
}
