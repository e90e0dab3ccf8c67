/*
 * Checks over plain HTTP what the servlet publishes and honours: the expiry cookie on page
 * requests, the expiry header and closing JSON field of UIDL responses, the settings in a full
 * repaint, and the limits on EXTEND. One shared server runs a 60 s session with a 1.5-minute
 * SmartSessionTimeout and every setting turned on. Each Browser keeps its own cookies and so its
 * own session, and it carries the UIDL security key from one request to the next.
 */
package org.vaadin.smartsessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The expiry, the settings and EXTEND as the servlet publishes and honours them over plain HTTP.
 */
public class SmartSessionServletTest {

	/** SmartSessionTimeout 1.5 minutes against a session timeout of 60 s. */
	private static DemoServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new DemoServer(60, "SmartSessionTimeout", "1.5", "ClearScreenOnSessionExpire", "true",
				"SessionExpiredUrl", "/bye", "ForceKeepAlive", "true");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** One browser: its own session, the application created by a first GET. */
	private static class Browser {
		/**
		 * The CookieManager keeps the session cookie, so later requests reuse the session that the
		 * constructor's GET created.
		 */
		private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		private final String url;
		/**
		 * Sent until a response supplies the real key.
		 */
		private String securityKey = "init";

		Browser(String url) throws Exception {
			this.url = url;
			get("");
		}

		HttpResponse<String> get(String query) throws Exception {
			return http.send(HttpRequest.newBuilder(URI.create(url + query)).build(),
					HttpResponse.BodyHandlers.ofString());
		}

		/** A UIDL request; Vaadin wants the security key of the first response first in the payload. */
		HttpResponse<String> uidl(String query) throws Exception {
			HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(url + "UIDL/" + query))
					.POST(HttpRequest.BodyPublishers.ofString(securityKey + "\u001d")).build(),
					HttpResponse.BodyHandlers.ofString());
			// Any response that carries a key replaces the stored one, so the next request sends
			// the latest key.
			Matcher key = Pattern.compile("\"Vaadin-Security-Key\":\"([^\"]+)\"").matcher(response.body());
			if (key.find()) {
				securityKey = key.group(1);
			}
			assertEquals(200, response.statusCode());
			return response;
		}

		/** The expiry of a UIDL response, which the header and the JSON field both carry. */
		long uidlExpiry(String query) throws Exception {
			HttpResponse<String> response = uidl(query);
			String header = response.headers().firstValue(SmartSessionCommunicationManager.COOKIE_NAME).get();
			// The JSON field must close the body and hold exactly the header's value.
			assertTrue(response.body(), response.body().endsWith(",\"SmartSessionData\" :\"" + header + "\"}]"));
			return Long.parseLong(header);
		}
	}

	@Test
	public void pageRequestSetsExpiryCookieForAllWindows() throws Exception {
		long start = System.currentTimeMillis();
		Browser browser = new Browser(server.url());
		String cookie = browser.get("").headers().allValues("Set-Cookie").stream()
				.filter(c -> c.startsWith("SmartSessionData=")).findFirst().get();
		// The cookie's path is the root, so one cookie serves every window URL.
		Matcher m = Pattern.compile("SmartSessionData=(\\d+); ?Path=/$").matcher(cookie);
		assertTrue(cookie, m.matches());
		long expiry = Long.parseLong(m.group(1));
		// The expiry is one session timeout, 60 s, after the request, bounded by the times read
		// before and after it.
		assertTrue(expiry >= start + 60000 && expiry <= System.currentTimeMillis() + 60000);
	}

	@Test
	public void fullRepaintCarriesSettings() throws Exception {
		Browser browser = new Browser(server.url());
		String body = browser.uidl("?repaintAll=1").body();
		// 90 comes from 1.5 minutes times 60 seconds.
		assertTrue(body, body.contains("\"SmartSessionData-timeout\":90,"));
		assertTrue(body.contains("\"SmartSessionData-clearScreen\": true"));
		assertTrue(body.contains("\"SmartSessionData-expiredUrl\": \"/bye\""));
		assertTrue(body.contains("\"SmartSessionData-keepAlive\": true"));

		browser.uidlExpiry("");
	}

	@Test
	public void settingsAreOffUnlessExactlyTrue() throws Exception {
		DemoServer plain = new DemoServer(45, "ClearScreenOnSessionExpire", "yes", "ForceKeepAlive", "TRUE");
		try {
			String body = new Browser(plain.url()).uidl("?repaintAll=1").body();
			// Only the timeout appears, and it closes the object, so "yes" and "TRUE" left both
			// settings off.
			assertTrue(body, body.contains("\"SmartSessionData-timeout\":45}"));
		} finally {
			plain.stop();
		}
	}

	@Test
	public void extendMovesExpiryUpToOneTimeout() throws Exception {
		Browser browser = new Browser(server.url());
		browser.uidl("?repaintAll=1");
		// A point 80 s ahead lies within the 90 s smart timeout, so the expiry lands on it or up
		// to a second before.
		long wanted = System.currentTimeMillis() + 80000;
		long expiry = browser.uidlExpiry("?EXTEND=" + wanted);
		assertTrue(expiry + " for " + wanted, expiry > wanted - 1000 && expiry <= wanted);

		// A point an hour ahead is cut back to at most 90 s from now.
		expiry = browser.uidlExpiry("?EXTEND=" + (wanted + 3600000));
		assertTrue(expiry > wanted && expiry <= System.currentTimeMillis() + 90000);
	}

	@Test
	public void extendIgnoredWhenNotANumberPastOrNotUidl() throws Exception {
		long start = System.currentTimeMillis();
		Browser browser = new Browser(server.url());
		browser.uidl("?repaintAll=1");
		// A value that is not a number and a time in the past both leave the plain 60 s expiry.
		for (String extend : new String[] { "soon", "1" }) {
			long expiry = browser.uidlExpiry("?EXTEND=" + extend);
			assertTrue(extend, expiry >= start + 60000 && expiry <= System.currentTimeMillis() + 60000);
		}
		// EXTEND on a page GET instead of a UIDL request leaves the next UIDL expiry within the 60
		// s session timeout.
		browser.get("?EXTEND=" + (System.currentTimeMillis() + 80000));
		long expiry = browser.uidlExpiry("");
		assertTrue(expiry <= System.currentTimeMillis() + 60000);
	}
}
