/*
 * Builds and runs a simple request through HttpURLConnection. builder makes an instance, url and
 * get set fields and return that same instance, and execute sends the request and hands the body
 * to ConnectionReader. url must be set before execute; otherwise new URL(null) throws.
 */
package com.beldedor.ads.tool.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One plain request, e.g. HttpCall.builder().url(u).get().execute() for a GET of u.
 */
public class HttpCall
{
	private String url;
	private String method = "GET";

	public static HttpCall builder()
	{
		return new HttpCall();
	}

	public HttpCall url(String url)
	{
		this.url = url;
		return this;
	}

	public HttpCall get()
	{
		method = "GET";
		return this;
	}

	/**
	 * Sends the request and returns the response body ("" when the server answers with an
	 * error status); throws when the url is bad or the connection fails.
	 */
	public String execute() throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// 20 s to connect and 20 s per read, the same limits HttpRequester uses.
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(20000);
		conn.setRequestMethod(method);
		conn.connect();
		return new ConnectionReader(conn).readBody();
	}
}
