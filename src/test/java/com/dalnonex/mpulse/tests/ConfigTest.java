package com.dalnonex.mpulse.tests;

import static com.dalnonex.mpulse.tests.MPulseTestSupport.*;
import static org.junit.Assert.*;

import com.dalnonex.mpulse.android.MPulse;
import com.dalnonex.mpulse.android.config.MPConfig;
import com.dalnonex.mpulse.android.config.MPTouchConfig;
import com.dalnonex.mpulse.android.session.MPSession;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	@Before
	public void setUp() throws Exception {
		start();
	}

	@Test
	public void parsesTheConfigAndSendsTheSessionIdOnRefresh() throws Exception {
		MPConfig config = MPConfig.sharedInstance();
		assertEquals("http://127.0.0.1:" + server.getPort() + "/batch", config.getBeaconURL().toString());
		assertEquals(1.0, config.getBeaconInterval(), 0);
		assertEquals(1800.0, config.getSessionExpirationTime(), 0);
		assertEquals("example-signature", config.getCurrentSignature());
		MPTouchConfig touch = config.getTouchConfig();
		assertEquals("Cart", touch.getTouchPageGroups().get(0).getName());
		assertEquals(2, touch.getTouchMetrics().get(0).getIndex());
		assertEquals("Checkout", touch.getTouchTimers().get(0).getName());
		assertEquals(3, touch.getTouchDimensions().get(0).getIndex());
		assertEquals(Arrays.asList("http://127.0.0.1/items/*?color=*"), config.getUrlPatterns());

		config.refresh();
		List<String> queries = server.getConfigQueries();
		// The last config request carries the API key, the version and, since the session has
		// started, its id.
		assertEquals("key=TEST-API-KEY&v=0.9.1345648489&si=example-session-1", queries.get(queries.size() - 1));
	}

	@Test
	public void lowBeaconIntervalFallsBackAndBadConfigsDisableBeacons() throws Exception {
		MPConfig config = MPConfig.sharedInstance();
		JSONObject json = exampleConfig().put("beacon_url", "//127.0.0.1:" + server.getPort() + "/");
		config.initWithResponse(json.put("beacon_interval", 0).toString());
		assertEquals(60.0, config.getBeaconInterval(), 0);
		// An empty body, unparsable JSON and an empty object each leave beacons disabled; a config
		// without customDimensions, and the full one after it, turn them on again.
		for (String bad : new String[] { "", "{ not json", "{}" }) {
			config.initWithResponse(bad);
			assertFalse(bad, config.beaconsEnabled());
		}
		JSONObject noDimensions = new JSONObject(json.toString());
		noDimensions.getJSONObject("PageParams").remove("customDimensions");
		config.initWithResponse(noDimensions.toString());
		assertTrue(config.beaconsEnabled());
		config.initWithResponse(json.put("beacon_interval", 1).toString());
		assertTrue(config.beaconsEnabled());
	}

	@Test
	public void refreshWithinSessionExpiryKeepsTheSession() throws Exception {
		MPulse.sharedInstance().sendMetric("ItemsInCart", 1);
		Thread.sleep(200);
		// The server now hands out a different session id, yet the session made at start is kept,
		// as this refresh comes within the 1800-second expiry parsed in the first test.
		server.setConfig(exampleConfig().put("session_id", "example-session-2").toString());
		MPConfig.sharedInstance().refresh();
		assertEquals("example-session-1", MPSession.sharedInstance().getID());
	}

	@Test
	public void aFailedRefreshIsFollowedByTheNextOneAfterTheServersMaxAge() throws Exception {
		server.setMaxAge(1);
		MPConfig.sharedInstance().refresh();
		// From here the server sends a config holding only a signature, so refreshes fail; a good
		// config is then restored, and more requests must arrive within the next 2.5 seconds,
		// paced by the 1-second max-age.
		server.setConfig("{ \"h.cr\": \"example-signature\" }");
		Thread.sleep(1500);
		server.setConfig(exampleConfig().toString());
		int queries = server.getConfigQueries().size();
		Thread.sleep(2500);
		// Max-age goes back to 0 before the assertion, so a failing assertion still leaves it
		// reset for later tests.
		server.setMaxAge(0);
		assertTrue(server.getConfigQueries().size() > queries);
	}
}
