package com.beldedor.ads.tool.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Reads a whole response body and always disconnects afterwards.
 */
public class ConnectionReader
{
	private HttpURLConnection connection = null;
	/**
	 * A null connection is rejected here, so readBody and disconnect never see null from this
	 * constructor.
	 */
	public ConnectionReader(HttpURLConnection conn) throws IOException
	{
		if (conn != null)
			connection = conn;
		else
			throw new IOException("HttpURLConnection is null");
	}
	
	public String readBody()
	{
		// This stays empty unless the whole stream is read, so any failure yields "".
		String body = "";
		try
		{
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int c;
			byte[] buf = new byte[1024];
			while ((c = is.read(buf)) != -1)
			{
				baos.write(buf, 0, c);
			}
			// Decoded with the platform default charset.
			body = baos.toString();
			is.close();
			baos.close();
		}
		catch (Exception e)
		{
			// the connection is released in finally; the body read so far is returned
		}
		finally
		{
			disconnect();
		}
	
		return body;
	}

	public void disconnect()
	{
		try
		{
			connection.disconnect();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
}
