/*
 * Builds a URL-encoded query string from name and value pairs and appends it to a base url.
 * addParams encodes each map entry with UTF-8 and joins them with &, in the map's iteration order;
 * buildUrl then adds ? or & depending on whether the url already has a query.
 */
package com.beldedor.ads.tool.http;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class UrlParams
{
	private String params = "";
	
	/**
	 * After "x=1", name "a b" with a null value appends "&a+b=".
	 */
	private UrlParams addParam(String name, String value)
	{
		if (!TextUtils.isEmpty(params))
			params += "&";
		try
		{
			if (TextUtils.isEmpty(value))
				value = "";
			
			name = URLEncoder.encode(name, "UTF-8");
			value = URLEncoder.encode(value, "UTF-8");
			params += name + "=" + value;
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return this;
	}
	
	public UrlParams addParams(Map<String, String> paramMap)
	{
		for (String k : paramMap.keySet())
		{
			addParam(k, paramMap.get(k));
		}
		return this;
	}
	
	public String buildUrl(String url)
	{
		StringBuilder builder = new StringBuilder();
		builder.append(url);
		
		// "/p?x=1" with params "y=2" gives "/p?x=1&y=2"; with no params the result ends in ? or &.
		if (url.contains("?"))
			builder.append("&");
		else
			builder.append("?");
		builder.append(this.toString());
		
		return builder.toString();
	}

	@Override
	public String toString()
	{
		return params;
	}
}
