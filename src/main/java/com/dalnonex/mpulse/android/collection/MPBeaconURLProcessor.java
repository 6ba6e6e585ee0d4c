package com.dalnonex.mpulse.android.collection;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.beacons.MPBeacon;

import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class MPBeaconURLProcessor {
	private static final int MAX_QS_COMPONENTS = 30;
	private static final String LOG_TAG = "MPBeaconURLProcessor";
	
	/**
	 * Returns null for a null or empty URL; a malformed URL throws, which the collector logs
	 * before dropping the beacon.
	 */
	public static String extractURL(MPBeacon beacon, List<String> urlPatterns) throws Exception {
		if (beacon.getUrl() == null || beacon.getUrl().length() == 0)
			return null;

		URL url = new URL(beacon.getUrl());
		String path = extractURLPath(url, urlPatterns);

		// Port, user info and fragment are not carried into the result.
		return url.getProtocol() + "://" + url.getHost() + path;
	}

	public static String extractURLPath(URL url, List<String> urlPatterns) throws Exception {
		// An empty path, such as a URL with nothing after the host, gives an empty path result,
		// and so does an empty pattern list.
		if (url.getPath().length() == 0)
			return "";

		if (urlPatterns == null || urlPatterns.size() == 0)
			return "";

		List<String> inQSComponents = new LinkedList<String>();

		if (url.getQuery() != null && !url.getQuery().isEmpty())
			inQSComponents.addAll(Arrays.asList(url.getQuery().split("&")));

		// Order matters: the first pattern whose host and path match wins, and its query part
		// plays no role in matching.
		for (String pattern : urlPatterns) {
			URL patternURL = null;
			
			try {
				patternURL = new URL(pattern);
			} catch (Exception mue) {
				MPLog.debug(LOG_TAG, "URL pattern is invalid: " + pattern + " (" + mue.getMessage() + ")");
				continue;
			}
			
			StringBuilder tokenizedPath = extractURLPath(url, patternURL);

			if (tokenizedPath == null)
				continue;

			// Extract query string components
			
			String[] pQSComponents = (patternURL.getQuery() == null) ? new String[0]
	                                                                 : patternURL.getQuery().split("&");
			
			// Query keys are kept only when the pattern names some and the URL has at most 30
			// query components; above that, only the tokenized path is returned.
			if (pQSComponents.length > 0 && inQSComponents.size() <= MAX_QS_COMPONENTS) {
				boolean first = true;

				for (String pQSComponent : pQSComponents) {
					// Only "key=*" entries are honored; any other pattern query entry is logged
					// and ignored.
					if (pQSComponent.endsWith("=*")) {
						String key = pQSComponent.substring(0, pQSComponent.length()-2);

						// Each matching URL component is appended, so a key repeated in the URL
						// appears as often as it occurs, and output order follows the pattern's
						// key order.
						for (String inQSComponent : inQSComponents) {
							
							// A component without a value, such as "x" or "x=", splits to one
							// element and is written as "x=".
							String[] kv = inQSComponent.split("=");
							if (!urlComponentEquals(key, kv[0]))
								continue;
							
							tokenizedPath.append((first) ? "?" : "&");
							// The key text is the pattern's, not the URL's, even when they only
							// match after decoding.
							tokenizedPath.append(key);
							tokenizedPath.append("=");
							
							if (kv.length > 1)
								tokenizedPath.append(kv[1]);
							
							first = false;
						}
					} else {
						MPLog.debug(LOG_TAG, "Invalid query string component: " + pQSComponent);
						continue;
					}
				}
			} else if (pQSComponents.length > 0 && inQSComponents.size() > MAX_QS_COMPONENTS) {
				MPLog.debug(LOG_TAG, "Query string has too many components: " + url);
			}				

			return tokenizedPath.toString();
		}

		return "";
	}

	/**
	 * Returns null when the host or any path component differs; a pattern with an empty path
	 * returns an empty builder, which matches any path and drops it.
	 */
	private static StringBuilder extractURLPath(URL url, URL patternURL) throws Exception {
		StringBuilder tokenizedPathBuilder = new StringBuilder();

		if (!patternURL.getHost().equals(url.getHost()))
			return null;

		if (patternURL.getPath().isEmpty())
			return tokenizedPathBuilder;

		// Dropping the leading slash and splitting with limit -1 keeps trailing empty parts, so
		// "/a/" gives ["a", ""] and does not match a pattern path of "/a".
		String[] patternPathComponents = patternURL.getPath().substring(1).split("/", -1);
		String[] urlPathComponents = url.getPath().substring(1).split("/", -1);

		// Initial test: if the components length does not equal, this URL cannot possibly
		// match the pattern.
		//
		if (patternPathComponents.length != urlPathComponents.length)
			return null;

		for (int i = 0; i < patternPathComponents.length; i++) {
			String patternPathComponent = patternPathComponents[i];
			String urlPathComponent = urlPathComponents[i];

			// "*" matches exactly one component of any content, including an empty one.
			if (patternPathComponent.equals("*")) {
				tokenizedPathBuilder.append("/*");
			} else if (urlComponentEquals(patternPathComponent, urlPathComponent)) {
				tokenizedPathBuilder.append("/");
				tokenizedPathBuilder.append(patternPathComponent);
			} else {
				return null;
			}
		}

		return tokenizedPathBuilder;
	}
	
	/**
	 * Exact text is tried first, then both sides are compared after UTF-8 URL decoding, so
	 * "a%20b", "a+b" and "a b" are all equal; an invalid percent escape makes the decoder throw,
	 * and that reaches the caller.
	 */
	private static boolean urlComponentEquals(String patternComponent, String urlComponent) throws Exception {
		if (patternComponent.equals(urlComponent))
			return true;
		
		return URLDecoder.decode(patternComponent, "UTF-8").equals(
				URLDecoder.decode(urlComponent, "UTF-8"));
	}

}
