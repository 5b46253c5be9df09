package com.lanrevan.pay;

import java.io.Serializable;

/**
 * A callback to handle the paying message.
 */
public abstract class IPayCallback implements Serializable {
	/**
	 * Keep this value fixed so serialized callbacks still deserialize after compatible class
	 * changes.
	 */
	public static final long serialVersionUID = -5761748248140226646L;

	/**
	 * Called before starting the Paying process.
	 * @return String message.
	 */
	public abstract String onPrepared();
	
	/**
	 * Called when the payment process finished.
	 *
	 * @param message Pay message in LanreVan format. See {@link BlueMessage}.
	 */
	public abstract void onFinished(BlueMessage message);
}
