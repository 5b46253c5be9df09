/*
 * Status strings for init results: Client compares against "200" and reports failures with "404".
 */
package com.lanrevan.pay;

public class LoginResult {
	public static final String LOGIN_SUCCESS = "200";
	public static final String LOGIN_FAIL = "404";
}
