/*
 * Sends one batch of records to the configured beacon URL as a binary POST. MPBatch serializes the
 * record map, and the request is then tried up to five times, one second apart. Only 200 or 204
 * count as success; other statuses and IO errors lead to another attempt. Nothing is sent while
 * the session has not started.
 */
package com.dalnonex.mpulse.android.collection;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.config.MPConfig;
import com.dalnonex.mpulse.android.session.MPSession;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class MPBatchTransport {
	/**
	 * Total number of attempts, including the first.
	 */
	private static final int MAX_RETRIES = 5;
	/**
	 * In milliseconds, used for both the socket and the connection timeout.
	 */
	private static final int HTTP_TIMEOUT = 10000;
    private static final int RETRY_INTERVAL = 1000;
	private static final String LOG_TAG = "MPBatchTransport";
	
	/**
	 * The record map is not kept here, so records are not queued again when nothing is sent.
	 */
	public void sendBatch(Map<String, MPBatchRecord> batchedRecords) throws Exception {
		MPSession session = MPSession.sharedInstance();
		
		if (!session.isStarted()) {
			return;
		}
		
		MPLog.debug(LOG_TAG, "Serializing " + batchedRecords.size() + " record(s)...");
		MPBatch batch = new MPBatch(batchedRecords);
		byte[] serializedBatch = batch.serialize();
		
		MPLog.debug(LOG_TAG, "Serialized " + batchedRecords.size() + " record(s) to " + serializedBatch.length + " byte(s).");
		
		// Any exception from building the URI or serializing propagates to the caller instead of
		// being retried.
		HttpPost request = new HttpPost(MPConfig.sharedInstance().getBeaconURL().toURI());
		request.setHeader("Content-Type", "application/x-octet-stream");
		request.setEntity(new ByteArrayEntity(serializedBatch));

		if (sendWithRetries(request))
			MPLog.info(LOG_TAG, "Successfully sent " + batchedRecords.size() + " record(s) to the server.");
	}
	
	private boolean sendWithRetries(HttpUriRequest request) throws Exception {
		// r is raised in the condition, so the body runs with r from 1 to 5 and sleeps only before
		// attempts 2 through 5.
		for (int r = 0; r++ < MAX_RETRIES; ) {
			if (r > 1)
				Thread.sleep(RETRY_INTERVAL);
			
			try {
				HttpParams httpParams = new BasicHttpParams();
		        httpParams.setParameter("http.socket.timeout", HTTP_TIMEOUT);
		        httpParams.setParameter("http.connection.timeout", HTTP_TIMEOUT);

				// A new client is built for every attempt.
				HttpClient httpClient = new DefaultHttpClient(httpParams);
				HttpResponse response = httpClient.execute(request);
				
				int statusCode = response.getStatusLine().getStatusCode();
				
				// Any other status, e.g. 500, is logged and tried again until the attempts run
				// out.
				if (statusCode == 200 || statusCode == 204) {
					return true;
				} else {
					MPLog.debug(LOG_TAG, "Unexpected status code " + statusCode + "; re-trying.");
				}
			} catch (IOException ioe) {
				MPLog.debug(LOG_TAG, "HTTP request failed; re-trying.", ioe);
			}
		}
		
		return false;
	}
		  
}
