package com.dalrovex.core.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A blocking HTTP request. Call it off the main thread, or use AsyncHTTPRequest.
 */
public class HTTPRequest {

	public enum HTTPRequestMethod {
		GET,
		POST
	}

	private static final int TIMEOUT = 10000;

	private final HTTPRequestMethod method;
	private String postData;

	public HTTPRequest(HTTPRequestMethod method) {
		this.method = method;
	}

	/**
	 * Sets the body of a POST request, sent as JSON.
	 */
	public void setPostData(String postData) {
		this.postData = postData;
	}

	/**
	 * Sends the request and waits for the answer.
	 * @param url the address to request
	 * @return the body of the answer
	 * @throws Exception when the server cannot be reached or answers with an error status
	 */
	public String execute(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod(method.name());
			if (method == HTTPRequestMethod.POST && postData != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				out.write(postData.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			int status = connection.getResponseCode();
			if (status >= 400) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			return readAll(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			body.write(buffer, 0, read);
		}
		in.close();
		return body.toString("UTF-8");
	}
}
