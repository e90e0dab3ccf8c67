/*
 * Notification popup that counts down to session expiry and then ends the session on the client.
 * show sets the target time and content and starts a ticker that runs once a second. Each tick
 * rereads the expiry cookie through the linked ApplicationConnection, so an extension made in
 * another window stops the countdown and reschedules the warning. Once the time passes, the popup
 * says the session expired, the connection stops sending requests, and the page is redirected or
 * reloaded.
 */
package org.vaadin.smartsessions.widgetset.client;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.PopupPanel;
import com.vaadin.terminal.gwt.client.ui.VNotification;

import java.util.Date;

public class DefaultTimeoutWarningImpl extends VNotification implements
		TimeoutWarning {

	public DefaultTimeoutWarningImpl() {
		// DELAY_FOREVER keeps the popup open until it is closed in code or by the user.
		super(DELAY_FOREVER, 500, 65);
		setPosition(TOP_RIGHT);

		Style style = getElement().getStyle();
		style.setBackgroundColor("gray");
		addStyleName("smart-session-warning");

	}

	private long timeoutTs;
	private HTML clock;
	/**
	 * True while the repeating command is scheduled; it stops repeated show calls from starting a
	 * second ticker.
	 */
	private boolean ticking;

	private Scheduler.RepeatingCommand clockTimer = new Scheduler.RepeatingCommand() {

		public boolean execute() {
			// Returning false stops the repeating command, here once the popup has been hidden.
			if (!isShowing()) {
				ticking = false;
				return false;
			}

			if (applicationConnection.readCookie()) {
				// session extended, e.g. from another browser window
				ticking = false;
				applicationConnection.scheduleSessionWarning();

				return false;
			}

			Date date = new Date();
			boolean expired = date.getTime() > timeoutTs;
			if (!expired) {
				// Whole seconds, rounded down: 29,500 ms left shows as 29.
				int remaining = (int) ((timeoutTs - date.getTime()) / 1000);
				clock.setText(remaining + " seconds remaining");
			} else {
				setWidget(new HTML("Your session has expired"));
				applicationConnection.forceExpire();
				setAutoHideEnabled(false);
				show();

				if (applicationConnection.getSessionExpiredUrl() != null) {
					// With an expiry URL the page goes there after two seconds; otherwise closing
					// the popup reloads the page.
					Timer timer = new Timer() {

						@Override
						public void run() {
							Window.Location.assign(applicationConnection
									.getSessionExpiredUrl());
						}
					};
					timer.schedule(2000);
				} else {
					addCloseHandler(new CloseHandler<PopupPanel>() {

						public void onClose(CloseEvent<PopupPanel> event) {
							Window.Location.reload();
						}
					});
				}

				if (applicationConnection.clearScreenOnTimemout()) {
					applicationConnection.getView().removeFromParent();
				}

			}
			ticking = !expired;
			return !expired;
		}
	};
	private ApplicationConnection applicationConnection;

	/**
	 * The timestamp is in client milliseconds. Each call replaces the content and starts the
	 * ticker unless it is still running.
	 */
	public void show(long timeoutTimeStamp) {
		this.timeoutTs = timeoutTimeStamp;

		Date date = new Date(timeoutTimeStamp);

		FlowPanel fp = new FlowPanel();
		HTML html = new HTML(
				"The your session will expire at "
						+ date
						+ ".<br/>Click here to continue your session.");
		fp.add(html);

		clock = new HTML();
		fp.add(clock);

		setWidget(fp);
		super.show();

		// Schedule update ticker
		if (!ticking) {
			ticking = true;
			Scheduler.get().scheduleFixedPeriod(clockTimer, 1000);
		}
	}

	public void setApplicationConnection(
			ApplicationConnection applicationConnection) {
		this.applicationConnection = applicationConnection;
	}

	public void close() {
		hide();
	}
}
