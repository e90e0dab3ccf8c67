/*
 * Client connection that tracks user activity and the server's session expiry, warns before
 * expiry, and asks the server to extend the session. Native events other than mouse press, hover,
 * movement and wheel count as activity. A one-second timer shares that activity with other windows
 * through a cookie. Each response carrying the expiry stores it in a cookie, converts it to client
 * time using a measured clock delta, and schedules the warning timer. When that timer fires, it
 * either requests an extension through an EXTEND parameter that makeUidlRequest appends, or shows
 * the TimeoutWarning.
 */
package org.vaadin.smartsessions.widgetset.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Timer;
import com.vaadin.terminal.gwt.client.VConsole;
import com.vaadin.terminal.gwt.client.ValueMap;

import java.util.Date;

@SuppressWarnings("serial")
public class ApplicationConnection extends
		com.vaadin.terminal.gwt.client.ApplicationConnection {

	private static final String COOKIE_NAME = "SmartSessionData";

	/**
	 * Slack in milliseconds: no extension is requested when the known expiry falls short of the
	 * activity-based expiry by this much or less.
	 */
	private static final int ALLOWED_DELTA = 2000;

	private Date lastActivity;

	/**
	 * Fired events we don't want to extend the session on
	 * 
	 */
	private static final int IGNORED_EVENTS = Event.ONMOUSEDOWN
			| Event.ONMOUSEOVER | Event.ONMOUSEOUT | Event.ONMOUSEMOVE
			| Event.ONMOUSEWHEEL;

	public ApplicationConnection() {
		Event.addNativePreviewHandler(new Event.NativePreviewHandler() {
			public void onPreviewNativeEvent(Event.NativePreviewEvent event) {
				// An event is ignored when all of its type bits fall inside the ignored mask.
				if ((IGNORED_EVENTS & event.getTypeInt()) == event.getTypeInt()) {
					return;
				}
				VConsole.log("Extending session due"
						+ event.getNativeEvent().getType());
				updateActivityTime();

			}
		});

		// Polls every second so activity in one window reaches the shared cookie, and from there
		// the other windows.
		new Timer() {

			@Override
			public void run() {
				syncActivityCookie();

			}
		}.scheduleRepeating(1000);
	}

	private static final String ACTIVITY_COOKIE_NAME = "SmartSessionData-activity";

	/**
	 * The newest timestamp wins in both directions: newer local activity is written to the cookie,
	 * and a newer cookie value replaces the local one. Equal values change nothing. Without local
	 * activity the cookie is left alone.
	 */
	private void syncActivityCookie() {
		if (lastActivity != null) {
			String cookie = Cookies.getCookie(ACTIVITY_COOKIE_NAME);
			boolean update = false;
			if (cookie == null) {
				update = true;
			} else {
				long cookieTs = Long.parseLong(cookie);
				if (cookieTs == (lastActivity.getTime())) {
					return;
				}
				if (cookieTs < lastActivity.getTime()) {
					update = true;
				} else {
					lastActivity = new Date(cookieTs);
				}
			}
			if (update) {
				Cookies.setCookie(ACTIVITY_COOKIE_NAME, ""
						+ (lastActivity.getTime()), null, null, "/", false);
			}

		}
	}

	private Timer warningTimer = new Timer() {

		@Override
		public void run() {
			// Reading the cookie first lets an expiry that another window already extended stop
			// this warning.
			boolean changedByCookie = readCookie();

			/*
			 * With forced keep-alive the client is treated as constantly
			 * active.
			 */
			if (keepAlive) {
				lastActivity = new Date();
			}

			syncActivityCookie();
			boolean extended = checkAndRequestSessionExtension();

			if (changedByCookie || extended) {
				VConsole.error("Session was extended by "
						+ (changedByCookie ? "cookie" : "event"));
				// session extended, reschedule the check
				scheduleSessionWarning();
			} else {
				// warn user about getting logged out

				getTimeoutWarning().show(lastKnownTimoutTs);
				warningVisible = true;
			}

		}
	};

	private int sessionTimeoutMs;

	/**
	 * Known expiry in client milliseconds; readCookie only ever moves it forward.
	 */
	private long lastKnownTimoutTs;

	private String extraParams;

	private TimeoutWarning w;

	private boolean warningVisible;

	private boolean expired;

	/**
	 * Client clock minus server clock, in milliseconds; null until a second measurement is taken.
	 */
	private Long clientServerTimeDelta;

	/**
	 * Once expired, no more requests go out. A pending EXTEND parameter is appended to the next
	 * request only, and the warning timer is suspended until the response reschedules it.
	 */
	@Override
	protected void makeUidlRequest(String requestData, String extraParams,
			boolean forceSync) {
		if (expired) {
			VConsole.log("Ignored UIDL request, already expired");
			return;
		}
		if (this.extraParams != null) {
			if (extraParams != null && !extraParams.equals("")) {
				extraParams += "&" + this.extraParams;
			} else {
				extraParams = this.extraParams;
			}
			this.extraParams = null;
		}

		super.makeUidlRequest(requestData, extraParams, forceSync);
		// Sending a request counts as server activity, so the warning waits until the response
		// calls scheduleSessionWarning.
		suspendSessionTimoutCounter();
	}

	private TimeoutWarning getTimeoutWarning() {
		if (w == null) {
			w = GWT.create(TimeoutWarning.class);
			w.setApplicationConnection(this);
		}

		return w;
	}

	private void suspendSessionTimoutCounter() {
		warningTimer.cancel();

	}

	boolean deltarequestSent = false;

	private boolean clearScreenOnTimeout;

	private String sessionExpiredUrl;

	private boolean keepAlive;

	@Override
	protected void handleUIDLMessage(Date start, String jsonText, ValueMap json) {
		super.handleUIDLMessage(start, jsonText, json);

		if (json.containsKey(COOKIE_NAME)) {
			Cookies.setCookie(COOKIE_NAME, json.getString(COOKIE_NAME), null,
					null, "/", false);

			if (json.containsKey(COOKIE_NAME + "-timeout")) {
				sessionTimeoutMs = json.getInt(COOKIE_NAME + "-timeout") * 1000;
				clearScreenOnTimeout = json.containsKey(COOKIE_NAME
						+ "-clearScreen");
				keepAlive = json.containsKey(COOKIE_NAME + "-keepAlive");

				if (json.containsKey(COOKIE_NAME + "-expiredUrl")) {
					sessionExpiredUrl = json.getString(COOKIE_NAME
							+ "-expiredUrl");
				} else {
					sessionExpiredUrl = null;
				}

			}
			// The request just answered already counted as activity, so local activity starts
			// again from none.
			this.lastActivity = null;
			readCookie();
			VConsole.log("SmartSession session timeout:"
					+ new Date(lastKnownTimoutTs));
			VConsole.log("SmartSessions:: server-client delta:"
					+ clientServerTimeDelta);

			scheduleSessionWarning();
		}
	}

	public boolean readCookie() {
		String cookie = Cookies.getCookie(COOKIE_NAME);
		if (cookie != null) {
			long newTimeoutTs = Long.parseLong(cookie);

			final long delta;
			// Estimates the delta as client now minus the server's last access, which is the
			// expiry minus the timeout. For example, cookie 1,000,600,000, timeout 600,000 and
			// client now 1,000,002,000 give a delta of 2,000. The first estimate is used but not
			// kept: a deferred request is sent, and the estimate made when its response arrives is
			// the one saved.
			if (clientServerTimeDelta == null) {
				delta = (new Date().getTime())
						- (newTimeoutTs - sessionTimeoutMs);
				if (!deltarequestSent) {
					Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {

						public void execute() {
							if (clientServerTimeDelta == null
									&& !hasActiveRequest()) {
								sendPendingVariableChanges();
							}
						}
					});
					deltarequestSent = true;
				} else {
					VConsole.log("Saving client server delta " + delta);
					clientServerTimeDelta = delta;
				}
			} else {
				delta = clientServerTimeDelta;
			}

			newTimeoutTs += delta;

			boolean extendedKnownExpiration = newTimeoutTs > lastKnownTimoutTs;
			if (extendedKnownExpiration) {
				lastKnownTimoutTs = newTimeoutTs;

				VConsole.log("This or another window has hit server, session will experire at "
						+ new Date(newTimeoutTs));
				/* This or another window has hit server during this window */
				if (warningVisible) {
					getTimeoutWarning().close();
					warningVisible = false;
				}
			} else {
				VConsole.log("No changes in session expiration time");
			}

			return extendedKnownExpiration;
		}
		return false;
	}

	private void updateActivityTime() {
		lastActivity = new Date();
		if (warningVisible) {
			checkAndRequestSessionExtension();

			// close on user activity
			getTimeoutWarning().close();

			warningVisible = false;

		}
	}

	private boolean checkAndRequestSessionExtension() {
		syncActivityCookie();
		// Extends when activity would push expiry beyond the known expiry by more than
		// ALLOWED_DELTA. The new expiry is converted back to server time and sent with the next
		// request.
		if (lastActivity != null
				&& lastKnownTimoutTs < (lastActivity.getTime()
						+ sessionTimeoutMs - ALLOWED_DELTA)) {

			long time = lastActivity.getTime() + sessionTimeoutMs
					- clientServerTimeDelta;
			VConsole.log("Extending session to (server time) "
					+ new Date(time));
			this.extraParams = "EXTEND=" + time;
			sendPendingVariableChanges();
			return true;
		}
		return false;
	}

	public void scheduleSessionWarning() {
		warningTimer.cancel();
		warningVisible = false;
		// warn once only the warning fraction of session time is left
		int msBeforeActualTimeout = (int) (sessionTimeoutMs - sessionTimeoutMs
				* getWarningFraction());
		long ts = lastKnownTimoutTs - msBeforeActualTimeout;
		int warningTimeout = (int) (ts - (new Date()).getTime());
		if (warningTimeout < 1) {
			warningTimeout = 1;
		}
		VConsole.log("Timeout for warning set to:" + warningTimeout / 1000
				+ " seconds. Check or warning at "
				+ new Date(new Date().getTime() + warningTimeout));
		warningTimer.schedule(warningTimeout);
	}

	private double getWarningFraction() {
		return 0.5;
	}

	/**
	 * Makes makeUidlRequest drop every later request.
	 */
	public void forceExpire() {
		expired = true;
	}

	public String getSessionExpiredUrl() {
		return sessionExpiredUrl;
	}

	public boolean clearScreenOnTimemout() {
		return clearScreenOnTimeout;
	}
}
