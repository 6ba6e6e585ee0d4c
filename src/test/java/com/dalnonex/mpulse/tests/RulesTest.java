/*
 * Each test checks one part of the SDK directly: the config URL built by the one-argument
 * initialize, notification delivery by name, the window callback's forwarding, exception messages,
 * histogram encoding and timer data, the mapping of network failures to codes, and how touch
 * definitions compare and carry state across a refresh. The tests share JVM-wide singletons such
 * as MPConfig and the default notification center, and nothing set on them is undone.
 */
package com.dalnonex.mpulse.tests;

import static com.dalnonex.mpulse.android.network.NetworkRequestException.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.SearchEvent;

import com.dalnonex.mpulse.android.MPActivity;
import com.dalnonex.mpulse.android.MPNotificationCenter;
import com.dalnonex.mpulse.android.MPNotificationCenter.MPNotification;
import com.dalnonex.mpulse.android.MPulse;
import com.dalnonex.mpulse.android.MPulseException;
import com.dalnonex.mpulse.android.collection.MPBatch;
import com.dalnonex.mpulse.android.collection.MPTimerData;
import com.dalnonex.mpulse.android.config.MPConfig;
import com.dalnonex.mpulse.android.config.MPTouchAction;
import com.dalnonex.mpulse.android.config.MPTouchCondition;
import com.dalnonex.mpulse.android.config.MPTouchConfig;
import com.dalnonex.mpulse.android.config.MPTouchExtract;
import com.dalnonex.mpulse.android.config.MPTouchPageGroup;
import com.dalnonex.mpulse.android.config.MPTouchTimer;
import com.dalnonex.mpulse.android.intercept.MPInterceptDelegate;
import com.dalnonex.mpulse.android.proxy.BWindowCallback;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules the jobs rest on, in a JVM where no session starts and no app Activity is created.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void theOneArgumentInitializeBuildsItsConfigURLOnTheDefaultServer() throws Exception {
		MPConfig config = MPConfig.sharedInstance();
		// Refresh is switched off before initializing; the test then polls up to 50 times at 100
		// ms for the config URL, which must be the default server with key and version as its
		// query.
		config.setRefreshDisabled(true);
		MPulse.initializeWithAPIKey("DEFAULT-KEY");
		for (int i = 0; i < 50 && config.getConfigURL() == null; i++)
			Thread.sleep(100);
		assertEquals(MPulse.DEFAULT_MPULSE_SERVER_URL + "?key=DEFAULT-KEY&v=0.9.1345648489", config.getConfigURL().toString());
	}

	@Test
	public void postsReachTheObserversOfTheirNameOnly() {
		List<MPNotification> seen = new ArrayList<MPNotification>();
		// The observer is a method reference that adds each notification to seen; it stays
		// registered on the default center after the test.
		MPNotificationCenter.defaultCenter().addObserver(seen::add, "RulesTest.Ping");
		MPNotificationCenter.defaultCenter().postNotificationName("RulesTest.Nobody", this, null);
		Map<String, String> userInfo = Collections.singletonMap("key", "value");
		MPNotificationCenter.defaultCenter().postNotificationName("RulesTest.Ping", this, userInfo);

		assertEquals(1, seen.size());
		assertEquals("RulesTest.Ping", seen.get(0).getName());
		assertSame(userInfo, seen.get(0).getUserInfo());
	}

	/**
	 * Records each call it receives in order and returns true, so both the callback's return
	 * values and the order of forwarding can be checked.
	 */
	public static class RecordingActivity extends Activity {
		final List<Object> events = new ArrayList<Object>();

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			events.add(event);
			return true;
		}

		@Override
		public boolean dispatchKeyShortcutEvent(KeyEvent event) {
			events.add("shortcut");
			return true;
		}

		@Override
		public boolean onSearchRequested(SearchEvent searchEvent) {
			events.add("search");
			return true;
		}

		@Override
		public void onContentChanged() {
			events.add("contentChanged");
		}
	}

	@Test
	public void theWindowCallbackForwardsWindowEventsToItsActivity() {
		// Built without setup, so no lifecycle method runs and only the forwarded calls reach
		// events.
		RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class).get();
		BWindowCallback callback = new BWindowCallback(activity);
		KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);

		assertTrue(callback.dispatchKeyEvent(key));
		assertTrue(callback.onSearchRequested((SearchEvent) null));
		callback.onContentChanged();
		assertTrue(callback.dispatchKeyShortcutEvent(key));
		assertNull(callback.onWindowStartingActionMode(null, 0));
		// The order matches the order of the calls; the action-mode call adds nothing and returns
		// null.
		assertEquals(Arrays.asList(key, "search", "contentChanged", "shortcut"), activity.events);
	}

	@Test
	public void exceptionMessagesComeFromTheExceptionsBundle() {
		// With no Activity set, sharedInstance throws, and its message is looked up by key in the
		// exceptions bundle; a key the bundle lacks comes back as the message itself.
		try {
			MPActivity.sharedInstance();
			fail("No Activity was created, yet MPActivity has one");
		} catch (MPulseException ex) {
			assertEquals("MPActivity Singleton has not been initialized.", ex.getMessage());
		}
		assertEquals("MPulseException.NoSuchMessage", new MPulseException("MPulseException.NoSuchMessage").getMessage());
	}

	@Test
	public void histogramsRoundTripAndTimerDataSkipsDurationsOutOfRange() {
		// Counts of 3, 70000 and 1 in the first, sixth and last of the 122 buckets are encoded and
		// decoded with each method from 0 to 2; method 1 caps 70000 at 65535, and each call gets
		// its own copy, leaving histogram untouched for the next method.
		int[] histogram = new int[122];
		histogram[0] = 3;
		histogram[5] = 70000;
		histogram[121] = 1;
		for (byte method = 0; method <= 2; method++) {
			int[] expected = histogram.clone();
			if (method == 1)
				expected[5] = 65535;
			assertArrayEquals(expected, MPBatch.binaryHistogramToIntArray(MPBatch.histogramIntArrayToBinary(histogram.clone(), method)));
		}
		// With method 1 an all-zero histogram encodes to null.
		assertNull(MPBatch.histogramIntArrayToBinary(new int[122], (byte) 1));

		MPTimerData timer = new MPTimerData();
		// Durations go in as seconds and are kept as milliseconds: 0.25 s is 250 ms in bucket 10 +
		// (250 - 100) / 25 = 16, and 2.0 s is 2000 ms in bucket 46 + (2000 - 1000) / 100 = 56. The
		// -1 ms and 200000 ms beacons fall outside 0 to 2 minutes and are skipped, so count, min,
		// max, sum and sum of squares cover only the first two.
		timer.addBeacon(0.25);
		timer.addBeacon(2.0);
		timer.addBeacon(-0.001);
		timer.addBeacon(200.0);
		assertEquals(2, timer.getCount());
		assertEquals(250, timer.getMin());
		assertEquals(2000, timer.getMax());
		assertEquals(2250, timer.getSum());
		assertEquals(250 * 250 + 2000 * 2000, timer.getSumOfSquares());
		int[] buckets = timer.getHistogramArray();
		assertEquals(1, buckets[16]);
		assertEquals(1, buckets[56]);
	}

	@Test
	public void networkFailuresMapToTheirErrorCodes() throws Exception {
		// Matching ignores case, as the uppercase time-out message shows, but needs the text in
		// parentheses: ECONNREFUSED alone, like a null cause, gives the unknown exception.
		assertEquals(CONNECTION_REFUSED_EXCEPTION, getNetworkExceptionForCause("connect failed: ECONNREFUSED (Connection refused)"));
		assertEquals(CONNECTION_TIMED_OUT_EXCEPTION, getNetworkExceptionForCause("CONNECT FAILED: ETIMEDOUT (Connection timed out)"));
		assertEquals(UNKNOWN_NETWORK_EXCEPTION, getNetworkExceptionForCause("connect failed: ECONNREFUSED"));
		assertEquals(UNKNOWN_NETWORK_EXCEPTION, getNetworkExceptionForCause(null));

		assertEquals(404, MPInterceptDelegate.getResponseCode(new BasicHttpResponse(HttpVersion.HTTP_1_1, 404, "Not Found")));
		// For a connection, the code comes from the exception getResponseCode throws: the refused
		// message gives 2, the time-out 3, an unknown host 4 and a reset 0; an object that is no
		// response also gives 0.
		assertEquals(2, MPInterceptDelegate.getResponseCode(failingConnection(new IOException("failed to connect: ECONNREFUSED"))));
		assertEquals(3, MPInterceptDelegate.getResponseCode(failingConnection(new IOException("connect failed: ETIMEDOUT"))));
		assertEquals(4, MPInterceptDelegate.getResponseCode(failingConnection(new UnknownHostException("nowhere"))));
		assertEquals(0, MPInterceptDelegate.getResponseCode(failingConnection(new IOException("Connection reset"))));
		assertEquals(0, MPInterceptDelegate.getResponseCode("no response"));
	}

	/**
	 * An HttpURLConnection whose getResponseCode throws the given exception, with the other
	 * abstract methods doing nothing.
	 */
	private static HttpURLConnection failingConnection(final IOException failure) throws Exception {
		return new HttpURLConnection(new URL("http://127.0.0.1/")) {
			@Override
			public int getResponseCode() throws IOException {
				throw failure;
			}

			public void connect() {
			}

			public void disconnect() {
			}

			public boolean usingProxy() {
				return false;
			}
		};
	}

	@Test
	public void deepCopyCarriesStateOverToEqualDefinitionsOnly() throws Exception {
		JSONObject params = MPulseTestSupport.exampleConfig().getJSONObject("PageParams");
		MPTouchConfig touchConfig = new MPTouchConfig(params.toString());
		touchConfig.getTouchPageGroups().get(0).setPageGroupValue("Cart screen");
		touchConfig.getTouchMetrics().get(0).setBeaconSent(true);
		touchConfig.getTouchTimers().get(0).setHasStartTimerResponderInjected(true);
		touchConfig.getTouchDimensions().get(0).setBeaconSent(true);

		// Moving the first dimension to index 4 makes it unequal to the old one, while the other
		// definitions stay equal.
		params.getJSONArray("customDimensions").getJSONObject(0).put("index", 4);
		MPTouchConfig refreshed = new MPTouchConfig(params.toString());
		touchConfig.deepCopy(refreshed);

		// After deepCopy the old config holds the refreshed definitions themselves, with the page
		// group value and the metric and timer flags carried over from their equal old ones; the
		// moved dimension keeps beaconSent false.
		assertSame(refreshed.getTouchMetrics().get(0), touchConfig.getTouchMetrics().get(0));
		assertEquals("Cart screen", touchConfig.getTouchPageGroups().get(0).getPageGroupValue());
		assertTrue(touchConfig.getTouchMetrics().get(0).getBeaconSent());
		assertTrue(touchConfig.getTouchTimers().get(0).hasStartTimerResponderInjected());
		assertFalse(touchConfig.getTouchDimensions().get(0).getBeaconSent());
	}

	@Test
	public void touchDefinitionsAreEqualOnTheirConfiguredValues() {
		// Actions compare by name only, so an added locator does not matter; conditions compare by
		// accessor and value; extracts differ when the same text is a fixedValue in one and a
		// propertyName in the other.
		assertEquals(new MPTouchAction("{name: 'tap'}"), new MPTouchAction("{name: 'tap', locator: 'x'}"));
		assertNotEquals(new MPTouchAction("{name: 'tap'}"), new MPTouchAction("{name: 'swipe'}"));
		assertEquals(new MPTouchCondition("{accessor: 'a', value: 'v'}"), new MPTouchCondition("{accessor: 'a', value: 'v'}"));
		assertNotEquals(new MPTouchCondition("{accessor: 'a', value: 'v'}"), new MPTouchCondition("{accessor: 'a', value: 'w'}"));
		assertEquals(new MPTouchExtract("{accessor: 'a', fixedValue: 'f'}"), new MPTouchExtract("{accessor: 'a', fixedValue: 'f'}"));
		assertNotEquals(new MPTouchExtract("{accessor: 'a', fixedValue: 'f'}"), new MPTouchExtract("{accessor: 'a', propertyName: 'f'}"));

		MPTouchPageGroup first = new MPTouchPageGroup("{name: 'Cart', index: 0, extract: {fixedValue: 'Cart'}}");
		MPTouchPageGroup moved = new MPTouchPageGroup("{name: 'Cart', index: 1, extract: {fixedValue: 'Cart'}}");
		assertNotEquals(first, moved);
		// Page groups differing only in index are unequal yet hash alike, and setting a resolved
		// value leaves equality unchanged.
		assertEquals(first.hashCode(), moved.hashCode());
		first.setPageGroupValue("resolved");
		assertEquals(first, new MPTouchPageGroup("{name: 'Cart', index: 0, extract: {fixedValue: 'Cart'}}"));

		String timer = "{name: 'Checkout', index: 1, start: {action: {name: 'tap'}}, end: {action: {name: '%s'}}}";
		assertEquals(new MPTouchTimer(String.format(timer, "done")), new MPTouchTimer(String.format(timer, "done")));
		assertNotEquals(new MPTouchTimer(String.format(timer, "done")), new MPTouchTimer(String.format(timer, "back")));
	}
}
