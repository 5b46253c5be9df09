package com.lanrevan.pay;

/**
 * The pay message handed to IPayCallback and IQueryCallback. Nothing fills it yet.
 */
public class BlueMessage {
}
