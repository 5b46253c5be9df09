package com.lanrevan.data;

/**
 * Bank charge settings. Nothing fills it yet.
 */
public class BankChargeInfo {
}
