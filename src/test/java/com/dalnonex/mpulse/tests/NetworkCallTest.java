/*
 * Each test sets a view group before making calls from this woven code, then reads back that
 * group's records: five ways of calling, success codes other than 200, not-found and refused
 * connections, and the URL built from HttpClient's execute arguments. setUp serves the large body
 * at /items/1 and keeps the server's base URL.
 */
package com.dalnonex.mpulse.tests;

import static com.dalnonex.mpulse.tests.MPulseTestSupport.*;
import static org.junit.Assert.*;

import com.dalnonex.mpulse.android.MPulse;
import com.dalnonex.mpulse.android.collection.ClientBeaconBatch.ClientBeaconBatchRecord;
import com.dalnonex.mpulse.android.intercept.MPInterceptDelegate;
import com.dalnonex.mpulse.android.session.MPSession;
import com.squareup.okhttp.OkHttpClient;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Network calls made by woven app code, each in a view group of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkCallTest {
	private final MPulse mPulse = MPulse.sharedInstance();
	private String base;

	@Before
	public void setUp() throws Exception {
		start();
		server.serve("/items/1", LARGE_BODY);
		base = "http://127.0.0.1:" + server.getPort();
	}

	@Test
	public void eachWayOfCallingGivesANetworkRecordCountedInTheSession() throws Exception {
		// The session's count before the calls; afterwards it must have grown by exactly 5, one
		// for each way of calling.
		int requests = MPSession.sharedInstance().getTotalNetworkRequestCount();
		URL url = new URL(base + "/items/1");

		mPulse.setViewGroup("openStream");
		readAll(url.openStream());
		mPulse.setViewGroup("getContent");
		readAll((InputStream) url.getContent());
		mPulse.setViewGroup("openConnection");
		URLConnection connection = url.openConnection();
		connection.connect();
		readAll(connection.getInputStream());
		mPulse.setViewGroup("HttpClient");
		DefaultHttpClient client = new DefaultHttpClient();
		readAll(client.execute(new HttpGet(url.toURI())).getEntity().getContent());
		mPulse.setViewGroup("OkHttp");
		readAll(new OkHttpClient().open(url).getInputStream());

		for (String call : new String[] { "openStream", "getContent", "openConnection", "HttpClient", "OkHttp" }) {
			ClientBeaconBatchRecord record = awaitRecords(call, 1).get(0);
			// The port is dropped and, with no query sent, only the path is kept.
			assertEquals(call, "http://127.0.0.1/items/*", record.url);
			assertNull(call, record.network_error_code);
			assertEquals(call, 1, (int) record.network_timers.request_duration_timer.total);
		}
		assertEquals(requests + 5, MPSession.sharedInstance().getTotalNetworkRequestCount());
	}

	@Test
	public void otherSuccessCodesAndResponseHandlersGiveNoErrors() throws Exception {
		// A second server on an ephemeral port answers every path with 201 and a 7-byte body.
		HttpServer created = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		created.createContext("/", exchange -> {
			exchange.sendResponseHeaders(201, 7);
			exchange.getResponseBody().write("created".getBytes());
			exchange.close();
		});
		created.start();
		URL url = new URL("http://127.0.0.1:" + created.getAddress().getPort() + "/items/1");

		mPulse.setViewGroup("created");
		readAll(new DefaultHttpClient().execute(new HttpGet(url.toURI())).getEntity().getContent());
		readAll(url.openConnection().getInputStream());
		created.stop(0);
		mPulse.setViewGroup("handled");
		// The calls of the handled group, through a response handler and a HEAD without a body,
		// must run without failing; only the created group's records are checked.
		assertEquals(LARGE_BODY, new DefaultHttpClient().execute(new HttpGet(base + "/items/1"), new BasicResponseHandler()));
		assertNull(new DefaultHttpClient().execute(new HttpHead(base + "/items/1")).getEntity());

		// Waits for both 201 calls' beacons and requires that neither record carries an error
		// code.
		for (ClientBeaconBatchRecord record : awaitRecords("created", 2))
			assertNull(record.network_error_code);
	}

	@Test
	public void notFoundAndRefusedCallsGiveErrorRecords() throws Exception {
		mPulse.setViewGroup("notFound");
		HttpURLConnection connection = (HttpURLConnection) new URL(base + "/missing").openConnection();
		// Connecting alone, without reading, yields the 404 record.
		connection.connect();

		mPulse.setViewGroup("refused");
		// Binding port 0 and closing the socket gives a local port with nothing listening, so both
		// calls below are refused.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		try {
			new URL("http://127.0.0.1:" + socket.getLocalPort() + "/items/1").openStream();
			fail("Connection was not refused");
		} catch (IOException expected) {
		}
		mPulse.setViewGroup("refusedConnect");
		try {
			new URL("http://127.0.0.1:" + socket.getLocalPort() + "/items/1").openConnection().connect();
			fail("Connection was not refused");
		} catch (ConnectException expected) {
		}

		assertEquals(404, (int) awaitRecords("notFound", 1).get(0).network_error_code);
		// The 404 becomes the record's error code, and the refused openStream call is recorded
		// with code 1.
		assertEquals(1, (int) awaitRecords("refused", 1).get(0).network_error_code);
		// An https host on port 8443 and a request holding only a path are combined into one full
		// URL.
		Object[] secure = { new HttpHost("127.0.0.1", 8443, "https"), new HttpGet("/items/1") };
		assertEquals("https://127.0.0.1:8443/items/1", MPInterceptDelegate.getUrlFromHttpClientExecuteArgs(secure).toString());
	}
}
