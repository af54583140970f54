/*
 * Stand-in for Android's AndroidHttpClient, which Android SDK 35 no longer holds and no registry
 * serves. It has only what com.calderix.beehive.HTTP calls and sends each request through
 * java.net.HttpURLConnection.
 */
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

public final class AndroidHttpClient {
	private final String userAgent;

	private AndroidHttpClient(String userAgent) {
		this.userAgent = userAgent;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) request.getURI().toURL().openConnection();
		try {
			connection.setRequestMethod(request.getMethod());
			connection.setRequestProperty("User-Agent", userAgent);
			for (Header header : request.getAllHeaders()) {
				connection.addRequestProperty(header.getName(), header.getValue());
			}
			if (request instanceof HttpEntityEnclosingRequest && ((HttpEntityEnclosingRequest) request).getEntity() != null) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				((HttpEntityEnclosingRequest) request).getEntity().writeTo(out);
				out.close();
			}
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, connection.getResponseMessage());
			response.setEntity(new ByteArrayEntity(in == null ? new byte[0] : in.readAllBytes()));
			return response;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * This does nothing in the stub, whereas Android's close shuts down the client's connection
	 * manager; here each request already disconnects its own connection.
	 */
	public void close() {
	}
}
