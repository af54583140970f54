/*
 * Runs HTTP against a local server to check its methods, headers and bodies, and that only a 200
 * answer's body is returned.
 */
package com.calderix.beehive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HTTPTest {
	private HttpServer server;
	private String received;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; uri() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Records method, Content-Type, User-Agent and body in one line for the assertions to
			// match.
			received = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
				+ " " + exchange.getRequestHeaders().getFirst("User-Agent") + " "
				+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] body = "answer".getBytes(StandardCharsets.UTF_8);
			// Only /missing gets a 404; every other path gets 200 with the same body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private URI uri(String path) {
		return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
	}

	@Test
	public void sendsRequestsAndReturnsOnlyA200sBody() throws Exception {
		HTTP http = new HTTP();

		assertEquals("answer", http.get(uri("/page")));
		// A GET sends no Content-Type, and its User-Agent starts with "Android/".
		assertTrue(received, received.startsWith("GET null Android/"));

		assertEquals("answer", http.post(uri("/page"), "{\"a\":1}", "application/json"));
		assertTrue(received, received.startsWith("POST application/json Android/"));
		// The User-Agent ends with "GCSocial/1.0", followed by the posted body.
		assertTrue(received, received.endsWith(" GCSocial/1.0 {\"a\":1}"));

		// A non-200 answer gives "", not the error page's body.
		assertEquals("", http.get(uri("/missing")));
	}
}
