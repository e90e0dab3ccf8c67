/*
 * Makes each application use SmartSessionCommunicationManager and lets that manager update session
 * expiry before every request. service looks up the application already bound to the session
 * without creating one. It passes the request to the manager, flagged when it is a UIDL request,
 * and then continues with normal handling. The public getters expose the widget's init parameters,
 * which are read anew on each call.
 */
package org.vaadin.smartsessions;

import com.vaadin.Application;
import com.vaadin.terminal.gwt.server.AbstractApplicationServlet;
import com.vaadin.terminal.gwt.server.ApplicationServlet;
import com.vaadin.terminal.gwt.server.CommunicationManager;
import com.vaadin.terminal.gwt.server.SessionExpiredException;
import com.vaadin.terminal.gwt.server.WebApplicationContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class SmartSessionServlet extends ApplicationServlet {

	public CommunicationManager createCommunicationManager(Application app) {
		return new SmartSessionCommunicationManager(app, this);
	}

	@Override
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		try {

			Application existingApplication = getExistingApplication(request,
					false);
			if (existingApplication != null) {
				WebApplicationContext applicationContext = WebApplicationContext
						.getApplicationContext(request.getSession());
				// The cast holds because createCommunicationManager builds this type for each
				// application.
				SmartSessionCommunicationManager applicationManager = (SmartSessionCommunicationManager) applicationContext
						.getApplicationManager(existingApplication, this);

				if (!applicationManager.handleSmartSession(request, response,
						getRequestType(request) == AbstractApplicationServlet.RequestType.UIDL)) {
					return;
				}
			}
		} catch (SessionExpiredException e) {

		}

		super.service(request, response);
	}

	public boolean clearScreenOnExpire() {
		String clear = getInitParameter("ClearScreenOnSessionExpire");
		// Only the exact string "true" turns the option on; a missing parameter leaves it off.
		if (clear != null && clear.equals("true")) {
			return true;
		}
		return false;
	}

	public String getSessionExpireUrl() {
		return getInitParameter("SessionExpiredUrl");
	}

	public boolean forceKeepAlive() {
		String keepalive = getInitParameter("ForceKeepAlive");
		if (keepalive != null && keepalive.equals("true")) {
			return true;
		}
		return false;
	}

}
