/*
 * Tracks server-side session expiry and reports it to the browser. The servlet calls
 * handleSmartSession before each request. It reads the timeout and applies any EXTEND parameter by
 * changing the session's max inactive interval. It then publishes the resulting expiry timestamp,
 * as a header and a request attribute on UIDL requests or as a cookie on other requests.
 * doHandleUidlRequest copies that attribute into a thread-local, and writeUidlResponce appends it
 * and the configured options to the JSON response, so handleSmartSession must run earlier on the
 * same thread.
 */
package org.vaadin.smartsessions;

import com.vaadin.Application;
import com.vaadin.terminal.PaintException;
import com.vaadin.terminal.gwt.server.CommunicationManager;
import com.vaadin.ui.Window;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@SuppressWarnings("serial")
public class SmartSessionCommunicationManager extends CommunicationManager {

	/**
	 * Thread-local so that concurrent requests handled by one manager each see their own expiry
	 * value between doHandleUidlRequest and writeUidlResponce.
	 */
	private static final ThreadLocal<Object> smartSessionData = new ThreadLocal<Object>();

	private SmartSessionServlet servlet;

	private static final String EXTEND = "EXTEND";

	private static final String INVALIDATE = "INVALIDATE";

	private long previousAcceesTime;

	public SmartSessionCommunicationManager(Application application,
			SmartSessionServlet smartSessionServlet) {
		super(application);
		servlet = smartSessionServlet;
	}

	/**
	 * -1 means the timeout has not been detected yet; once set, the value is cached for the
	 * manager's lifetime.
	 */
	private int sessionTimeoutSeconds = -1;

	public static final String COOKIE_NAME = "SmartSessionData";

	/**
	 * The init parameter is in minutes and may be fractional, e.g. "1.5" gives 90 seconds; without
	 * it the container's session interval is used. Only the first call does any work.
	 */
	protected int detectSessionTimout(HttpSession session) {
		if (sessionTimeoutSeconds == -1) {
			String initParameter = servlet
					.getInitParameter("SmartSessionTimeout");
			if (initParameter != null) {
				sessionTimeoutSeconds = (int) (Float.parseFloat(initParameter) * 60);
			}

			if (sessionTimeoutSeconds == -1) {
				sessionTimeoutSeconds = session.getMaxInactiveInterval();
			}
		}
		return sessionTimeoutSeconds;
	}

	@Override
	protected void doHandleUidlRequest(Request request, Response response,
			Callback callback, Window window) throws IOException,
			InvalidUIDLSecurityKeyException {
		// Picks up the expiry value that handleSmartSession stored on this request, kept per thread
		// as windows of one application may send requests at once. It is null when there was no
		// session.
		smartSessionData.set(request
				.getAttribute(SmartSessionCommunicationManager.COOKIE_NAME));
		super.doHandleUidlRequest(request, response, callback, window);
	}

	@Override
	public void writeUidlResponce(Callback callback, boolean repaintAll,
			PrintWriter outWriter, Window window, boolean analyzeLayouts)
			throws PaintException {
		super.writeUidlResponce(callback, repaintAll, outWriter, window,
				analyzeLayouts);

		// Nothing is appended when the request had no session, so the response stays as the base
		// class wrote it.
		if (smartSessionData.get() != null) {
			outWriter.print(",\"" + COOKIE_NAME + "\" :\"");
			outWriter.print(smartSessionData.get());
			outWriter.print("\"");
			// The timeout and option flags go only with full repaints; the client uses them to set
			// its timer and its warning behaviour.
			if (repaintAll) {
				outWriter.print(",\"" + COOKIE_NAME + "-timeout\":"
						+ sessionTimeoutSeconds);
				if (clearScreen()) {
					outWriter
							.print(",\"" + COOKIE_NAME + "-clearScreen\": true");
				}
				if (getSessionExpireUrl() != null) {
					outWriter.print(",\"" + COOKIE_NAME + "-expiredUrl\": \""
							+ getSessionExpireUrl() + "\"");
				}
				if (forceKeepAlive()) {
					outWriter.print(",\"" + COOKIE_NAME + "-keepAlive\": true");
				}

			}
		}
	}

	private boolean forceKeepAlive() {
		return servlet.forceKeepAlive();
	}

	private String getSessionExpireUrl() {
		return servlet.getSessionExpireUrl();
	}

	private boolean clearScreen() {
		return servlet.clearScreenOnExpire();
	}

	boolean handleSmartSession(HttpServletRequest request,
			HttpServletResponse response, boolean uidlrequest) {

		HttpSession session = request.getSession(false);
		if (session != null) {
			if (sessionTimeoutSeconds == -1) {
				detectSessionTimout(session);
			}

			int sessionRemaining = session.getMaxInactiveInterval();
			long lastAccessedTime = session.getLastAccessedTime();

			// can only do this on UIDL requests
			if (uidlrequest && request.getParameter(EXTEND) != null) {
				try {
					long extendTo = Long.parseLong(request.getParameter(EXTEND));
					long maxExtendTo = System.currentTimeMillis()
							+ sessionTimeoutSeconds * 1000L;
					if (extendTo > maxExtendTo) {
						extendTo = maxExtendTo;
					}
					long remaining = (extendTo - lastAccessedTime) / 1000;
					if (remaining > 0) {
						sessionRemaining = (int) remaining;
						session.setMaxInactiveInterval(sessionRemaining);
					}
				} catch (NumberFormatException e) {
					// keep the current session timeout
				}
			} else {
				request.getParameter(INVALIDATE);
			}
			// Absolute expiry in server milliseconds, the value the client converts to its own
			// clock and compares against.
			String dataValue = "" + (lastAccessedTime + sessionRemaining * 1000);
			if (uidlrequest) {
				request.setAttribute(SmartSessionCommunicationManager.COOKIE_NAME,
						dataValue);
				response.addHeader(SmartSessionCommunicationManager.COOKIE_NAME,
						dataValue);
			} else {
				// Non-UIDL responses, such as page loads, carry the expiry as a root-path cookie
				// so every window of the site can read it.
				Cookie smartSessionCookie = new Cookie(
						SmartSessionCommunicationManager.COOKIE_NAME, dataValue);
				smartSessionCookie.setPath("/");
				response.addCookie(smartSessionCookie);
			}

			previousAcceesTime = lastAccessedTime;
		}
		return true;
	}
}
