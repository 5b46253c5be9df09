/*
 * Sends one POST with a UTF-8 body and reads the answer through ConnectionReader. Every exception
 * is swallowed into "", so a caller cannot tell a failure from an empty reply.
 */
package com.beldedor.ads.tool.http;

import android.text.TextUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequester
{
	/**
	 * POSTs body to url and returns the response body, or "" when anything fails (no connection,
	 * a status other than 2xx, a broken read). extra, when given, is an already-built query
	 * ("a=1&b=2") appended to the url the way UrlParams.buildUrl appends its params.
	 */
	public static String post(String url, String body, String extra)
	{
		try
		{
			if (!TextUtils.isEmpty(extra))
				url += (url.contains("?") ? "&" : "?") + extra;
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// The body stream is closed before ConnectionReader reads the response. A null body
			// sends an empty POST.
			OutputStream os = conn.getOutputStream();
			if (body != null)
				os.write(body.getBytes("UTF-8"));
			os.close();
			return new ConnectionReader(conn).readBody();
		}
		catch (Exception e)
		{
			return "";
		}
	}
}
