/*
 * Declares string-in, string-out HTTP verbs so that callers such as FeedBurner can swap HTTP for
 * MockHTTP through HTTPFactory. In HTTP, the shorter overloads delegate to the full one, and a
 * failed request returns an empty string rather than throwing.
 */
package com.calderix.beehive;

import java.net.URI;
import java.util.Map;

public interface IHTTP {
	public String get(URI uri) throws Exception;
	public String get(URI uri, Map<String, String> headers) throws Exception;
	public String post(URI uri, String content) throws Exception;
	public String post(URI uri, String content, String contentType) throws Exception;
	public String post(URI uri, String content, String contentType, Map<String, String> headers) throws Exception;
	public String put(URI uri, String content) throws Exception;
	public String put(URI uri, String content, String contentType) throws Exception;
	public String put(URI uri, String content, String contentType, Map<String, String> headers) throws Exception;
	public String delete(URI uri) throws Exception;
	public String delete(URI uri, Map<String, String> headers) throws Exception;
}
