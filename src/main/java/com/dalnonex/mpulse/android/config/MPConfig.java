package com.dalnonex.mpulse.android.config;

import android.os.AsyncTask;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.MPNotificationCenter;
import com.dalnonex.mpulse.android.MPulse;
import com.dalnonex.mpulse.android.session.MPSession;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MPConfig class manage mPulse configuration information and config.js file
 */

public class MPConfig {
	// Member Variables
	private static MPConfig configInstance;
	/**
	 * Guards only the lazy creation of the singleton in sharedInstance; no instance field is read
	 * or written under this lock.
	 */
	private static Object sharedLockObject = new Object();
	private URL _configURL;
	private URL _beaconURL;
	private URL _mPulseServerURL;
	private String _APIKey;
	private double _beaconInterval;
	private boolean _userEnabledBeacons;
	private boolean _beaconsEnabled = false;
	private double _sessionExpirationTime;
	private List<String> _urlPatterns;
	private MPTouchConfig _touchConfig;
	private String _currentSignature;

	// Log tag
	private static final String LOG_TAG = "MPConfig";

	private boolean _refreshDisabled;

	/**
	 * A single thread runs the scheduled refreshes, so two refreshes never overlap on this
	 * executor, though refresh() can still be called directly from other threads.
	 */
	private ScheduledExecutorService _executor = Executors.newSingleThreadScheduledExecutor();

	class ConfigFetcherTask extends AsyncTask<URL, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(URL... params) {

			HttpParams httpParameters = new BasicHttpParams();
			httpParameters.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, HTTP_TIMEOUT);
			httpParameters.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, HTTP_TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_TIMEOUT);

			HttpClient httpClient = new DefaultHttpClient(httpParameters); // An HTTP client

			try {
				HttpGet httpget = new HttpGet(params[0].toURI());

				// send request and get response
				MPLog.debug(LOG_TAG, "Sending request for config: " + params[0]);
				HttpResponse response = httpClient.execute(httpget);
				String responseContent = EntityUtils.toString(response.getEntity());
				System.out.println(responseContent);
				// Get Cache-Control header for max-age, else the default interval
				// ex: Cache-Control: private, max-age=1814400
				configRefreshInterval = 300;
				Header[] headers = response.getHeaders("Cache-Control");
				for (Header header : headers) {

					String headerName = header.getName();
					if (headerName.equalsIgnoreCase("Cache-Control")) {

						// The directive is found by splitting the header's text on "max-age=",
						// e.g. "Cache-Control: private, max-age=1814400" gives "1814400" once the
						// remainder is split on ",".
						String[] array = header.toString().split("max-age=");
						// A Cache-Control header may carry no max-age directive
						if (array.length > 1) {
							array = array[1].split(",");
							// This sets the shared static interval for the next schedule. A
							// non-numeric value throws and lands in the catch, which disables
							// beacons.
							configRefreshInterval = Integer.parseInt(array[0]);
						}
					}
				}

				return responseContent;
			} catch (Exception e) {
				e.printStackTrace();
				MPLog.error(LOG_TAG, "Unable to get config.js from the server.", e);
				// Any failure, whether network, URI conversion or header parsing, disables beacons
				// and shortens the next refresh to CONFIG_NOT_READY_INTERVAL.
				markBeaconsDisabled();
			} finally {
				// This only closes expired connections; the client's connection manager is not
				// shut down.
				httpClient.getConnectionManager().closeExpiredConnections();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		// onCancelled runs when cancel() is called.
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	// Config Constants
	// default refresh interval is 5 mins => 300 seconds
	private static int configRefreshInterval = 300;
	/**
	 * Retry delay in seconds, used after a failed or empty config fetch.
	 */
	private static int CONFIG_NOT_READY_INTERVAL = 60;
	private static int DEFAULT_BEACON_INTERVAL = 60;
	private static final int ASYNC_TASK_TIMEOUT = 30; // in seconds
	/**
	 * This is in milliseconds, unlike the second-based constants above, and it is used for both
	 * the connect and the socket-read timeouts.
	 */
	private static final int HTTP_TIMEOUT = 10000;

	// Notification Names
	public static final String BOOMERANG_CONFIG_REFRESHED = "BoomerangConfigRefreshed";
	public static final String CONFIG_GET_REQUEST_COMPLETE = "ConfigGetRequestComplete";

	// Notification Data
	public static final String SESSION_ID_KEY = "SESSION_ID";

	/**
	 * sharedInstance class method return the singleton object of MPConfig
	 */
	public static MPConfig sharedInstance() throws Exception {
		// Construction runs initialize() while the lock is held. When a key and server URL are
		// set, that includes a blocking network fetch of up to ASYNC_TASK_TIMEOUT seconds.
		synchronized (sharedLockObject) {
			if (MPConfig.configInstance == null) {
				MPConfig.configInstance = new MPConfig();
			}
			return MPConfig.configInstance;
		}
	}

	/**
	 * Private default constructor
	 */
	private MPConfig() throws Exception {
		initialize();
	}

	/**
	 * initialize sets the defaults and, if the API key and server URL are set, builds the config URL and refreshes
	 */
	private void initialize() throws Exception {
		_userEnabledBeacons = true;
		_beaconInterval = DEFAULT_BEACON_INTERVAL;

		// The key and server URL are null on a fresh instance, so the first sharedInstance() call
		// always returns here with beacons disabled. The config URL is never built, and no refresh
		// is scheduled from this path.
		if ((_mPulseServerURL == null) || ((_APIKey == null) || (_APIKey.isEmpty()))) {
			MPLog.info(LOG_TAG,
					"mPulseApiKey or Server URL is missing. mPulse Mobile cannot function without the mPulse API Key/Server URL.");
			_beaconsEnabled = false;
			return;
		}

		buildConfigRequestURL();
		refresh();
	}

	/**
	 * Disables config refreshes
	 */
	public void setRefreshDisabled(boolean value) {
		_refreshDisabled = value;
	}

	/**
	 * refresh method refreshes the config data from config.js
	 */
	public void refresh() throws Exception {

		if (_refreshDisabled) {
			return;
		}

		// If this throws, whether on timeout, interruption or a bad response, the next refresh is
		// still enqueued, and the exception goes on to the caller.
		try {
			initWithURL();
		} finally {
			// Schedule the next refresh
			enqueueRefreshTask(configRefreshInterval);
		}
	}

	/**
	 * initWithURL method makes a request to server, it gets hit on refresh
	 */
	private void initWithURL() throws Exception {

		if (!_userEnabledBeacons) {
			return;
		}

		// Send HTTP request to the DALNONEX mPulse config server
		// Blocking call
		ConfigFetcherTask task = new ConfigFetcherTask();
		// get() blocks the calling thread for up to 30 seconds. Calling it on the UI thread
		// deadlocks until the timeout, because AsyncTask's background work and this wait would
		// share that thread.
		String responseContent = task.execute(_configURL).get(ASYNC_TASK_TIMEOUT, TimeUnit.SECONDS);

		// Listeners are told the request finished even when it failed and the response is null.
		sendConfigRequestCompleteNotification();
		MPLog.info(LOG_TAG, "Response received: " + responseContent);
		initWithResponse(responseContent);

	}

	/**
	 * markBeaconsDisabled method is used for disabling beacons
	 */
	private void markBeaconsDisabled() {
		_beaconsEnabled = false;
		configRefreshInterval = CONFIG_NOT_READY_INTERVAL;
	}

	/**
	 * markBeaconsEnabled method is used for enabled beacons
	 */
	private void markBeaconsEnabled() {
		_beaconsEnabled = true;
	}

	/**
	 * initWithResponse method gets called when response from config.js comes
	 * 
	 * @param responseContent
	 */
	@SuppressWarnings("boxing")
	public void initWithResponse(String responseContent) throws Exception {
		if (responseContent == null || responseContent.isEmpty()) {
			MPLog.error(LOG_TAG, "Empty Config JSON received: " + responseContent);
			markBeaconsDisabled();
			return;
		}
		// parse out JSON
		JSONObject response = null;
		try {
			response = new JSONObject(responseContent);

			// JSONObject.get throws on a missing key rather than returning null, so a missing
			// beacon_url is reported by the catch below.
			if (response.get("beacon_url") == null) {
				MPLog.error(LOG_TAG, "Invalid Config JSON received: " + responseContent);
				markBeaconsDisabled();
				return;
			}
		} catch (Exception e) {
			MPLog.warn(LOG_TAG, "Error parsing Config JSON: " + responseContent, e);
			markBeaconsDisabled();
			return;
		}

		// get "h.cr" signature
		_currentSignature = response.get("h.cr").toString();

		try {
			// getInt truncates a fractional value. On a missing key the previous interval is kept,
			// which on the first parse is DEFAULT_BEACON_INTERVAL.
			_beaconInterval = response.getInt("beacon_interval");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// In case the beacon interval is missing or set to some really low value
		if (_beaconInterval < 1) {
			_beaconInterval = DEFAULT_BEACON_INTERVAL;
		}

		// From here on, a missing RT, PageParams, urlPatterns or session_id key throws out of this
		// method, and beacons keep their previous enabled state.
		JSONObject rtNode = response.getJSONObject("RT");
		_sessionExpirationTime = rtNode.getDouble("session_exp");
		// generate Beacon URL
		if (_beaconURL == null) {
			String beaconURLString = response.get("beacon_url").toString();
			int protocolIndex = _configURL.toString().indexOf("//");
			String protocol = _configURL.toString().substring(0, protocolIndex);
			_beaconURL = new URL(protocol + beaconURLString.replace("\"", "") + "batch");
			MPLog.debug(LOG_TAG, "Beacon URL: " + _beaconURL);

		}

		// Get and parse out the Touch Config
		JSONObject paramNode = response.getJSONObject("PageParams");
		// Each refresh replaces the whole object, so state kept on the old touch definitions is
		// not carried over here.
		_touchConfig = new MPTouchConfig(paramNode.toString());
		MPLog.debug(LOG_TAG, "Touch Config: " + _touchConfig);

		// get URLPatterns from response
		_urlPatterns = new ArrayList<String>();
		JSONArray urlNode = paramNode.getJSONArray("urlPatterns");
		for (int i = 0; i < urlNode.length(); ++i) {
			_urlPatterns.add(urlNode.getString(i));
		}

		markBeaconsEnabled();

		String sessionID = response.get("session_id").toString();
		sendConfigRefreshNotification(sessionID);

		// Refresh the _configURL with the latest
		// SessionID.
		if (!_configURL.toString().endsWith("&si=" + MPSession.sharedInstance().getID())) {
			buildConfigRequestURL();
		}
	}

	/**
	 * beaconsEnabled to check whether beacons are allowed to send or not
	 * 
	 * @return _beaconsEnabled
	 */
	public boolean beaconsEnabled() {

		if (!_userEnabledBeacons) {
			return false;
		}

		return _beaconsEnabled;
	}

	/**
	 * sendConfigRefreshNotification posts the config refreshed notification with the session ID
	 * 
	 * @param sessionID
	 */
	private void sendConfigRefreshNotification(String sessionID) {

		Map<String, String> userInfo = new HashMap<String, String>();
		userInfo.put(MPConfig.SESSION_ID_KEY, sessionID);

		MPNotificationCenter
				.defaultCenter()
				.postNotificationName(MPConfig.BOOMERANG_CONFIG_REFRESHED,
										null,
										userInfo);
	}

	/**
	 * sendConfigRequestCompleteNotification posts the config request complete notification
	 */
	private void sendConfigRequestCompleteNotification() {

		MPNotificationCenter
				.defaultCenter()
				.postNotificationName(MPConfig.CONFIG_GET_REQUEST_COMPLETE,
										null,
										null);
	}

	/**
	 * buildConfigRequestURL method contructs the config URL
	 * 
	 * @throws MalformedURLException
	 */
	public void buildConfigRequestURL() throws MalformedURLException {
		StringBuilder urlString = new StringBuilder();
		urlString.append(_mPulseServerURL);
		// If the server URL already has a "?delay=" query, the key has to be joined with "&" so
		// the URL keeps a single "?".
		String key = urlString.toString().contains("?delay=") ? "&key=" : "?key=";
		urlString.append(key);
		urlString.append(_APIKey);
		urlString.append("&v=");
		urlString.append(MPulse.MPULSE_VERSION);

		MPSession session = MPSession.sharedInstance();
		// The session ID is added only once the session has started. Until then, each successful
		// parse tries this rebuild again.
		if (session.isStarted()) {
			urlString.append("&si=");
			urlString.append(session.getID());
		}

		_configURL = new URL(urlString.toString());
		MPLog.info(LOG_TAG, "Config URL: " + urlString);
	}

	/**
	 * enqueueRefreshTask schedules the next refresh
	 *
	 * @param seconds
	 *            number of seconds from the current time after which refresh should be fired.
	 */
	private void enqueueRefreshTask(int seconds) {

		// Each refresh schedules the next one, which makes a self-repeating chain. Calling
		// refresh() from outside starts a second, parallel chain.
		_executor.schedule(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				refresh();
				return null;
			}
		}, seconds, TimeUnit.SECONDS);
	}

	/**
	 * @return the _touchConfig
	 */
	public MPTouchConfig getTouchConfig() {
		return _touchConfig;
	}

	/**
	 * @return the _configURL
	 */
	public URL getConfigURL() {
		return _configURL;
	}

	/**
	 * @return the _beaconURL
	 */
	public URL getBeaconURL() {
		return _beaconURL;
	}

	/**
	 * @return the _beaconInterval
	 */
	public double getBeaconInterval() {
		return _beaconInterval;
	}

	/**
	 * @return the _sessionExpirationTime
	 */
	public double getSessionExpirationTime() {
		return _sessionExpirationTime;
	}

	/**
	 * @return the _userEnabledBeacons
	 */
	public boolean isUserEnabledBeacons() {
		return _userEnabledBeacons;
	}

	/**
	 * @param userEnabledBeacons
	 *            the _userEnabledBeacons to set
	 */
	public void setUserEnabledBeacons(boolean userEnabledBeacons) {
		_userEnabledBeacons = userEnabledBeacons;
	}

	/**
	 * @return the _APIKey
	 */
	public String getAPIKey() {
		return _APIKey;
	}

	/**
	 * @param apiKey
	 *            the _APIKey to set
	 */
	public void setAPIKey(String apiKey) {
		_APIKey = apiKey;
	}

	/**
	 * @return the _urlPatterns
	 */
	public List<String> getUrlPatterns() {
		return _urlPatterns;
	}

	/**
	 * @return the _currentSignature
	 */
	public String getCurrentSignature() {
		return _currentSignature;
	}

	/**
	 * @return the _mPulseServerURL
	 */
	public URL getMPulseServerURL() {
		return _mPulseServerURL;
	}

	/**
	 * @param mPulseServerURL
	 *            the _mPulseServerURL to set
	 */
	public void setMPulseServerURL(URL mPulseServerURL) {
		_mPulseServerURL = mPulseServerURL;
	}

}
