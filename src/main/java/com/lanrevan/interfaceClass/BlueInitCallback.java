package com.lanrevan.interfaceClass;

/**
 * Hears how Client.init ended: state "200" on success, another code otherwise.
 */
public interface BlueInitCallback {
	void initComplete(String state, String desc);
}
