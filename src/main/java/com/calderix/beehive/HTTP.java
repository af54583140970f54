/*
 * Implements IHTTP over AndroidHttpClient, building a new client for each request and closing it
 * in finally, so no client outlives the call. The full overload of each verb adds the caller's
 * headers, sends the request and returns the body only for status 200. Any other status, a missing
 * status line or a socket timeout gives an empty string, while other exceptions propagate to the
 * caller. The shorter overloads fill in text/plain and null headers.
 */
package com.calderix.beehive;

import android.net.http.AndroidHttpClient;
import android.os.Build;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;

public class HTTP implements IHTTP {
	/**
	 * Sent on every request as "Android/<release> GCSocial/1.0", where <release> is the device's
	 * OS release string.
	 */
	private final static String userAgent = "Android/" + Build.VERSION.RELEASE + " GCSocial/1.0";

	@Override
	public String get(URI uri) throws Exception {
		return get(uri, null);
	}

	@Override
	public String get(URI uri, Map<String, String> headers) throws Exception {
		// Declared outside the try so finally can close it; it stays null if newInstance throws.
		AndroidHttpClient client = null;
		try {
			client = AndroidHttpClient.newInstance(userAgent);
			 HttpGet request = new HttpGet(uri);
			 // A null map is allowed and simply adds no extra headers.
			 if (headers != null) {
				 for (String key : headers.keySet()) {
					 request.addHeader(key, headers.get(key));
				 }
			 }
			 HttpResponse response = client.execute(request);
			 // Defaults to 404, so a response with no status line falls through to the
			 // empty-string return.
			 int statusCode = HttpStatus.SC_NOT_FOUND;
			 StatusLine statusLine = response.getStatusLine();
			 if (statusLine != null) {
				statusCode = statusLine.getStatusCode();
			 }
			 // Only exactly 200 counts as success, so a 201 or 204 also returns "" and looks the
			 // same to callers as a failed call.
			 if (statusCode == HttpStatus.SC_OK) {
				 Reader reader = new InputStreamReader(response.getEntity().getContent());
				 // The return value is read in full before finally closes the client, because the
				 // entity stream comes from the client's connection.
				 return IO.toString(reader);
			 }
		} catch (SocketTimeoutException e) {
		} finally {
			// Runs on every exit, including thrown non-timeout exceptions, so the client is
			// released before those exceptions propagate.
			if (client != null) {
				client.close();
			}
		}
		// Reached after a timeout or any status other than 200.
		return "";
	}

	@Override
	public String post(URI uri,String content) throws Exception {
		// Defaults to text/plain with no extra headers.
		return post(uri, content, "text/plain", null);
	}

	@Override
	public String post(URI uri,String content, String contentType) throws Exception {
		return post(uri, content, contentType, null);
	}

	@Override
	public String post(URI uri,String content, String contentType, Map<String, String> headers) throws Exception {
		AndroidHttpClient client = null;
		try {
			client = AndroidHttpClient.newInstance(userAgent);
			HttpPost request = new HttpPost(uri);
			if (headers != null) {
				for (String key : headers.keySet()) {
					request.addHeader(key, headers.get(key));
				}
			}

			request.setEntity(new StringEntity(content));
			// Added after the caller's headers, so contentType is sent even when headers is null.
			request.addHeader("Content-Type", contentType);
			HttpResponse response = client.execute(request);

			int statusCode = HttpStatus.SC_NOT_FOUND;
			StatusLine statusLine = response.getStatusLine();
			if (statusLine != null) {
				statusCode = statusLine.getStatusCode();
			}
			if (statusCode == HttpStatus.SC_OK) {
				Reader reader = new InputStreamReader(response.getEntity().getContent());
				return IO.toString(reader);
			}
		} catch (SocketTimeoutException e) {
		} finally {
			if (client != null) {
				client.close();
			}
		}
		return "";
	}

	@Override
	public String put(URI uri, String content) throws Exception {
		// Uses the same defaults as the short post overloads.
		return put(uri, content, "text/plain", null);
	}
	
	@Override
	public String put(URI uri, String content, String contentType) throws Exception {
		return put(uri, content, contentType, null);
	}

	@Override
	public String put(URI uri, String content, String contentType, Map<String, String> headers) throws Exception {
		// Follows the same flow as post, with an HttpPut carrying the body.
		AndroidHttpClient client = null;
		try {
			client = AndroidHttpClient.newInstance(userAgent);
			HttpPut request = new HttpPut(uri);
			if (headers != null) {
				for (String key : headers.keySet()) {
					request.addHeader(key, headers.get(key));
				}
			}

			request.setEntity(new StringEntity(content));
			request.addHeader("Content-Type", contentType);
			HttpResponse response = client.execute(request);

			int statusCode = HttpStatus.SC_NOT_FOUND;
			StatusLine statusLine = response.getStatusLine();
			if (statusLine != null) {
				statusCode = statusLine.getStatusCode();
			}
			if (statusCode == HttpStatus.SC_OK) {
				Reader reader = new InputStreamReader(response.getEntity().getContent());
				return IO.toString(reader);
			}
		} catch (SocketTimeoutException e) {
		} finally {
			if (client != null) {
				client.close();
			}
		}
		return "";
	}

	@Override
	public String delete(URI uri) throws Exception {
		return delete(uri, null);
	}

	/**
	 * Mirrors get: no body, only the caller's headers, and success only on 200.
	 */
	@Override
	public String delete(URI uri, Map<String, String> headers) throws Exception {
		AndroidHttpClient client = null;
		try {
			client = AndroidHttpClient.newInstance(userAgent);
			 HttpDelete request = new HttpDelete(uri);
			 if (headers != null) {
				 for (String key : headers.keySet()) {
					 request.addHeader(key, headers.get(key));
				 }
			 }
			 HttpResponse response = client.execute(request);
			 int statusCode = HttpStatus.SC_NOT_FOUND;
			 StatusLine statusLine = response.getStatusLine();
			 if (statusLine != null) {
				statusCode = statusLine.getStatusCode();
			 }
			 if (statusCode == HttpStatus.SC_OK) {
				 Reader reader = new InputStreamReader(response.getEntity().getContent());
				 return IO.toString(reader);
			 }
		} catch (SocketTimeoutException e) {
		} finally {
			if (client != null) {
				client.close();
			}
		}
		// Empty on a timeout or any status other than 200, as with the other verbs.
		return "";
	}
}
