package com.lanrevan.data;

/**
 * Wallet settings. Nothing fills it yet.
 */
public class BlueWallet {
}
