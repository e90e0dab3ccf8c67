/*
 * Drives headless Chromium through the demo, with DemoServer running a 10-second session timeout,
 * and reads the warning's text, resource timing entries and page state through injected
 * JavaScript. The browser comes from startBrowser. Each test calls open with the init parameters
 * it needs, which starts its own server, and stop tears both down. Polling waits from waitFor
 * carry the timing checks: the countdown, expiry, a single EXTEND request and the expiry that tabs
 * share.
 */
package org.vaadin.smartsessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.time.Duration;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WindowType;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * The compiled widgetset in Debian's headless Chromium, against the demo with a 10 s session
 * timeout: the warning shows with 5 s left.
 */
public class SmartSessionBrowserTest {

	/**
	 * Passed to DemoServer in seconds and also used as the default wait; the warning is expected
	 * once at most TIMEOUT / 2 seconds remain.
	 */
	private static final int TIMEOUT = 10;

	/**
	 * Set by open, which every test calls before stop runs.
	 */
	private DemoServer server;

	private ChromeDriver driver;

	@Before
	public void startBrowser() {
		ChromeOptions options = new ChromeOptions();
		options.setBinary("/usr/bin/chromium");
		options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--no-first-run",
				"--disable-background-networking", "--disable-component-update", "--disable-sync");
		driver = new ChromeDriver(new ChromeDriverService.Builder()
				.usingDriverExecutable(new File("/usr/bin/chromedriver")).build(), options);
	}

	@After
	public void stop() throws Exception {
		driver.quit();
		server.stop();
	}

	private void open(String... initParams) throws Exception {
		server = new DemoServer(TIMEOUT, initParams);
		driver.get(server.url());
		// The page counts as loaded once the widgetset has rendered a button.
		waitFor(TIMEOUT, d -> !d.findElements(By.className("v-button")).isEmpty());
	}

	private <T> T waitFor(int seconds, Function<WebDriver, T> condition) {
		// Polls every 200 ms until the condition returns something other than null or false, and
		// returns that value; on timeout WebDriverWait throws.
		return new WebDriverWait(driver, Duration.ofSeconds(seconds), Duration.ofMillis(200)).until(condition);
	}

	private Object js(String script) {
		return ((JavascriptExecutor) driver).executeScript(script);
	}

	/** The warning's text, or null while none shows. */
	private String warning() {
		// When no element matches, w && w.innerText gives null, which reaches Java as null.
		return (String) js("var w = document.querySelector('.smart-session-warning'); return w && w.innerText;");
	}

	private String waitForWarning(String text) {
		// Allows twice the timeout, since the expired text may only come after the whole session
		// has run out.
		return waitFor(2 * TIMEOUT, d -> {
			String warning = warning();
			return warning != null && warning.contains(text) ? warning : null;
		});
	}

	private boolean sentExtend() {
		// Searches the browser's resource timing entries, so it finds any UIDL request with an
		// EXTEND query sent since the page loaded.
		return (Boolean) js("return performance.getEntriesByType('resource').some(function(e) {"
				+ " return e.name.indexOf('/UIDL?EXTEND=') > 0; });");
	}

	private int secondsRemaining() {
		String warning = waitForWarning("seconds remaining");
		// The (?s) flag lets .* span line breaks, so a heading, a newline and "4 seconds
		// remaining" yields 4.
		return Integer.parseInt(warning.replaceAll("(?s).*\\n(\\d+) seconds remaining.*", "$1"));
	}

	@Test
	public void warningCountsDownThenSessionExpires() throws Exception {
		open();
		assertEquals(1L, js("return document.querySelectorAll('script[src*=\"/VAADIN/widgetsets/"
				+ "org.vaadin.smartsessions.widgetset.SmartSessionsWidgetset/\"]').length;"));
		assertTrue(driver.findElement(By.className("v-label")).getText().startsWith("Hello Vaadin user."));
		assertFalse(driver.findElements(By.tagName("textarea")).isEmpty());
		driver.findElement(By.className("v-button")).click();
		waitFor(5, d -> d.findElement(By.className("v-Notification")).getText().equals("clicked"));

		int remaining = secondsRemaining();
		assertTrue(remaining <= TIMEOUT / 2);
		// The countdown must drop within 3 s, and each poll reads the warning again.
		waitFor(3, d -> secondsRemaining() < remaining);
		waitForWarning("Your session has expired");

		// A flag on window lasts only until the page reloads, so its turning null shows that
		// clicking the expired warning reloaded the page.
		js("window.beforeReload = true;");
		driver.findElement(By.className("smart-session-warning")).click();
		waitFor(TIMEOUT, d -> js("return window.beforeReload") == null);
	}

	@Test
	public void activityWhileWarningShowsExtendsSession() throws Exception {
		open();
		int remaining = secondsRemaining();
		// The moment the session should end if there is no activity, taken from the countdown
		// shown.
		long expiry = System.currentTimeMillis() + remaining * 1000L;
		new Actions(driver).moveToElement(driver.findElement(By.tagName("textarea")))
				.moveToElement(driver.findElement(By.className("v-label"))).perform();
		Thread.sleep(1000);
		// Mouse movement alone must not send EXTEND; only the click below does.
		assertFalse(sentExtend());
		driver.findElement(By.className("v-label")).click();
		waitFor(3, d -> warning() == null);
		assertTrue(sentExtend());
		driver.findElement(By.className("v-button")).click();
		waitFor(5, d -> d.findElement(By.className("v-Notification")).getText().equals("clicked"));
		// There is exactly one EXTEND request, so the later button click added none.
		assertEquals(1L, js("return performance.getEntriesByType('resource').filter(function(e) {"
				+ " return e.name.indexOf('EXTEND=') > 0; }).length;"));

		// Waits until 2 s past the old expiry; a warning that still shows seconds left proves the
		// click moved the expiry forward.
		Thread.sleep(expiry + 2000 - System.currentTimeMillis());
		assertTrue(secondsRemaining() > 0);
	}

	@Test
	public void expiredSessionClearsScreenAndGoesToExpiredUrl() throws Exception {
		open("ClearScreenOnSessionExpire", "true", "SessionExpiredUrl", "/VAADIN/expired");
		waitForWarning("Your session has expired");
		// With ClearScreenOnSessionExpire, the Vaadin view is gone by the time the expired text
		// shows.
		assertTrue(driver.findElements(By.className("v-view")).isEmpty());
		waitFor(5, d -> d.getCurrentUrl().endsWith("/VAADIN/expired"));
	}

	@Test
	public void keepAliveExtendsWithoutWarning() throws Exception {
		open("ForceKeepAlive", "true");
		// Watches for twice the timeout, long enough that without keep-alive the warning would
		// have appeared.
		long end = System.currentTimeMillis() + 2 * TIMEOUT * 1000;
		while (System.currentTimeMillis() < end) {
			assertNull(warning());
			Thread.sleep(250);
		}
		assertTrue(sentExtend());
	}

	@Test
	public void windowsShareExpiryAndActivity() throws Exception {
		open();
		String first = driver.getWindowHandle();
		// Window titles carry a running number, so the new tab's window is expected to get the
		// next one.
		int number = Integer.parseInt(driver.getTitle().replace("SmartSession test window ", ""));
		driver.switchTo().newWindow(WindowType.TAB).get(server.url());
		String title = "SmartSession test window " + (number + 1);
		// getWindow sends an unknown tab to its new window's URL, which is the title with spaces
		// encoded, followed by a slash.
		waitFor(TIMEOUT, d -> d.getCurrentUrl().equals(server.url() + title.replace(" ", "%20") + "/"));
		waitFor(TIMEOUT, d -> d.getTitle().equals(title));

		secondsRemaining();
		driver.findElement(By.tagName("textarea")).sendKeys("x");
		waitFor(3, d -> warning() == null);
		// Typing in the second tab must also clear the warning in the first, which shows that both
		// read one shared expiry.
		driver.switchTo().window(first);
		waitFor(3, d -> warning() == null);
		assertTrue(secondsRemaining() > 0);
	}
}
