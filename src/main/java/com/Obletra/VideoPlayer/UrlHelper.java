package com.Obletra.VideoPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class UrlHelper {
	
	/**
	 * Reads until end of stream and decodes the bytes once, so a character split between chunks
	 * stays whole. On IOException it returns whatever was read so far. bufferSize must be above
	 * zero, because a zero-length buffer makes read return 0 and the loop never ends.
	 */
	public static String streamToString(InputStream is, int bufferSize) {

		Logger.info("WebServiceHelper", "StringToStream called");
		byte[] buffer = new byte[bufferSize];
		ByteArrayOutputStream result = new ByteArrayOutputStream();

		try { 
			int bytesRead = 0;
			while ((bytesRead = is.read(buffer)) != -1) { 
				result.write(buffer, 0, bytesRead);
			} 
		} catch (IOException e) { 
			Logger.info("WebServiceHelper", "StreamToString exception: " + e.getMessage());
		}

		return result.toString();

	}
	
	public static String correctBaseUrl(String old, String baseUrl) {

		String result = old;

		try {

			URL oldUrl =  new URL(old);
			
			String protocol = oldUrl.getProtocol();
			String file = oldUrl.getFile();
			String host = oldUrl.getHost();
			int port = oldUrl.getPort();
			
			if (baseUrl != null && !baseUrl.isEmpty()) {
				URL baseUrlUrl = new URL(baseUrl);
				protocol = baseUrlUrl.getProtocol();
				host = baseUrlUrl.getHost();
				port = baseUrlUrl.getPort();
			}

			URL returnedUrl = new URL(protocol, host, port, file);

			result = returnedUrl.toString();
		} catch (MalformedURLException m) {
			Logger.info("WebServiceHelper", "correctBaseUrl exception: " + m.getMessage());
		}

		return result;
	}
	
	/**
	 * Returns null when url is malformed.
	 */
	public static URL toUrl(String url) {
		URL result = null;
		try {
			result = new URL(url);
		} catch (MalformedURLException m) {
			Logger.error("AcmeStreamClient", "Url exception: " + m.getMessage());
		}
		return result;
	}

	public static String getHost(String url) {
		// A url without a path is its own host.
		int pathStart = url.indexOf('/', "https://".length());
		return pathStart < 0 ? url : url.substring(0, pathStart);
	}

}
