/*
 * Stands in for HTTPFactory's client: it maps GET paths to canned bodies, records POST bodies, and
 * can block GETs until a test releases them. waitFor polls a condition for jobs that finish on
 * other threads.
 */
package com.calderix.beehive;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The testing mode's MockHTTP, answering each GET by its path and keeping every POST's body, for
 * jobs that send several requests from threads of their own. install() puts it in HTTPFactory.
 */
public class RecordingHTTP extends MockHTTP {
	/**
	 * Keyed by URI path; a path with no entry gives null. A concurrent map lets job threads read
	 * while the test writes.
	 */
	public final Map<String, String> responses = new ConcurrentHashMap<String, String>();
	/**
	 * Copy-on-write, so the test can read while job threads append.
	 */
	public final List<String> posts = new CopyOnWriteArrayList<String>();
	/** Each GET waits for it, so a test can look at a job while its request is under way. */
	public volatile CountDownLatch hold = new CountDownLatch(0);

	public static RecordingHTTP install() throws Exception {
		RecordingHTTP http = new RecordingHTTP();
		Field instance = HTTPFactory.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Sets HTTPFactory's private static instance, so later HTTPFactory.get calls return this
		// object.
		instance.set(null, http);
		return http;
	}

	@Override
	public String get(URI uri) throws Exception {
		// The superclass call records the request before any wait, so a test sees the GET while it
		// is blocked.
		super.get(uri);
		hold.await();
		return responses.get(uri.getPath());
	}

	@Override
	public String post(URI uri, String content, String contentType) throws Exception {
		posts.add(content);
		return super.post(uri, content, contentType);
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives the condition ten seconds and checks it every 10 ms; the assertion fails once the
		// time is up.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
