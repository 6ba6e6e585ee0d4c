/*
 * Stand-in for the mPulse config and collector server, which is the vendor's and can't be had here.
 */
package com.dalnonex.mpulse.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Runs on 127.0.0.1 on a free port, serves the config JSON it is given at CONFIG_PATH
 * with "beacon_url" pointing back at itself, takes the batches POSTed to /batch (answering 204)
 * and keeps their bodies for whoever started it. Any other GET is answered from the paths given
 * to serve(), or with 404.
 */
public class MPulseStandInServer implements HttpHandler {
	public static final String CONFIG_PATH = "/api/config.json";

	private final HttpServer _server;
	private volatile String _config;
	private final List<String> _configQueries = new CopyOnWriteArrayList<String>();
	private final BlockingQueue<byte[]> _batches = new LinkedBlockingQueue<byte[]>();
	private final Map<String, String> _paths = new ConcurrentHashMap<String, String>();
	private final AtomicInteger _batchesToFail = new AtomicInteger();
	private volatile int _maxAge;

	public MPulseStandInServer(String config) throws IOException {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/", this);
		_server.start();
		setConfig(config);
	}

	/**
	 * Serves this config from now on, with its beacon_url set to this server.
	 */
	public void setConfig(String config) {
		try {
			_config = new JSONObject(config).put("beacon_url", "//127.0.0.1:" + getPort() + "/").toString();
		} catch (Exception ex) {
			throw new IllegalArgumentException("Config is not a JSON object", ex);
		}
	}

	/**
	 * Sends the config with "Cache-Control: private, max-age=seconds" from now on; 0 sends none.
	 */
	public void setMaxAge(int seconds) {
		_maxAge = seconds;
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	public URL getConfigURL() throws IOException {
		return new URL("http://127.0.0.1:" + getPort() + CONFIG_PATH);
	}

	/**
	 * Answers GETs of this path with the body.
	 */
	public void serve(String path, String body) {
		_paths.put(path, body);
	}

	/**
	 * Answers the next count batch POSTs with 500, keeping nothing from them.
	 */
	public void failNextBatches(int count) {
		_batchesToFail.set(count);
	}

	/**
	 * Query strings of the config requests received so far, oldest first.
	 */
	public List<String> getConfigQueries() {
		return _configQueries;
	}

	/**
	 * Returns the oldest batch body not taken yet, waiting up to the timeout; null if none came.
	 */
	public byte[] takeBatch(long timeoutMS) throws InterruptedException {
		return _batches.poll(timeoutMS, TimeUnit.MILLISECONDS);
	}

	public void stop() {
		_server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] request = readAll(exchange.getRequestBody());

		if (path.equals(CONFIG_PATH)) {
			_configQueries.add(String.valueOf(exchange.getRequestURI().getQuery()));
			if (_maxAge > 0)
				exchange.getResponseHeaders().set("Cache-Control", "private, max-age=" + _maxAge);
			respond(exchange, 200, "application/json", _config);
		} else if (path.equals("/batch") && exchange.getRequestMethod().equals("POST")) {
			if (_batchesToFail.getAndDecrement() > 0) {
				respond(exchange, 500, "text/plain", "Batch refused");
			} else {
				_batches.add(request);
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
			}
		} else if (_paths.containsKey(path)) {
			respond(exchange, 200, "text/plain", _paths.get(path));
		} else {
			respond(exchange, 404, "text/plain", "Not found: " + path);
		}
	}

	private static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) > 0; )
			buffer.write(chunk, 0, n);
		return buffer.toByteArray();
	}
}
