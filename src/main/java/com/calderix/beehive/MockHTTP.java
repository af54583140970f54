/*
 * Stands in for HTTP in tests and sends nothing over the network. Every call records its verb,
 * URI, body and headers, overwriting what the previous call recorded, and returns the one canned
 * response given to setResponse. Tests therefore set the response first, run the code under test,
 * then read the last* getters.
 */
package com.calderix.beehive;

import java.net.URI;
import java.util.Map;

public class MockHTTP implements IHTTP {
	/**
	 * Holds "get", "post", "put" or "delete"; it is null before the first call.
	 */
	private String lastMethod;
	private URI lastURI;
	/**
	 * Null after get and delete, which carry no body.
	 */
	private String lastContent;
	/**
	 * Null after any overload that has no headers parameter.
	 */
	private Map<String, String> lastHeaders;
	/**
	 * Returned by every call; it is null until setResponse is called.
	 */
	private String staticResponse;
	
	/**
	 * Tests reach these getters by casting HTTPFactory.get() to MockHTTP after calling
	 * setTestingMode(true).
	 */
	public String getLastMethod() { return lastMethod; }
	public URI getLastURI() { return lastURI; }
	public String getLastContent() { return lastContent; }
	public Map<String, String> getLastHeaders() { return lastHeaders; }
	public void setResponse(String response) { staticResponse = response; }
	
	@Override
	public String get(URI uri) throws Exception {
		lastMethod = "get";
		lastURI = uri;
		lastContent = null;
		lastHeaders = null;
		return staticResponse;
	}

	@Override
	public String get(URI uri, Map<String, String> headers) throws Exception {
		lastMethod = "get";
		lastURI = uri;
		lastContent = null;
		lastHeaders = headers;
		return staticResponse;
	}

	@Override
	public String post(URI uri, String content) throws Exception {
		lastMethod = "post";
		lastURI = uri;
		lastContent = content;
		lastHeaders = null;
		return staticResponse;
	}

	@Override
	public String post(URI uri, String content, String contentType) throws Exception {
		// contentType is accepted but not recorded, so no getter exposes it.
		lastMethod = "post";
		lastURI = uri;
		lastContent = content;
		lastHeaders = null;
		return staticResponse;
	}

	@Override
	public String post(URI uri, String content, String contentType, Map<String, String> headers) throws Exception {
		lastMethod = "post";
		lastURI = uri;
		lastContent = content;
		lastHeaders = headers;
		return staticResponse;
	}

	@Override
	public String put(URI uri, String content) throws Exception {
		lastMethod = "put";
		lastURI = uri;
		lastContent = content;
		lastHeaders = null;
		return staticResponse;
	}

	@Override
	public String put(URI uri, String content, String contentType) throws Exception {
		// As with post, contentType is not recorded.
		lastMethod = "put";
		lastURI = uri;
		lastContent = content;
		lastHeaders = null;
		return staticResponse;
	}

	@Override
	public String put(URI uri, String content, String contentType, Map<String, String> headers) throws Exception {
		lastMethod = "put";
		lastURI = uri;
		lastContent = content;
		lastHeaders = headers;
		return staticResponse;
	}

	@Override
	public String delete(URI uri) throws Exception {
		lastMethod = "delete";
		lastURI = uri;
		lastContent = null;
		lastHeaders = null;
		return staticResponse;
	}

	@Override
	public String delete(URI uri, Map<String, String> headers) throws Exception {
		lastMethod = "delete";
		lastURI = uri;
		lastContent = null;
		lastHeaders = headers;
		return staticResponse;
	}

}
