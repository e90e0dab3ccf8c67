/*
 * Starts an embedded Jetty with one session-enabled context that routes every path to
 * SmartSessionServlet running DemoApplication with the widgetset. The constructor sets the session
 * timeout and any extra init parameters, then starts the server. Binding to port 0 lets the system
 * pick a free port, which url reads back from the first connector.
 */
package org.vaadin.smartsessions;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.vaadin.smartsessions.demo.DemoApplication;

/**
 * The demo application behind SmartSessionServlet and the compiled widgetset, as its web.xml joins
 * them, in an embedded Jetty on a free loopback port.
 */
class DemoServer {

	private final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));

	/**
	 * @param initParams
	 *            further servlet init parameters, as name and value pairs
	 */
	DemoServer(int sessionTimeoutSeconds, String... initParams) throws Exception {
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.getSessionHandler().setMaxInactiveInterval(sessionTimeoutSeconds);
		ServletHolder holder = context.addServlet(SmartSessionServlet.class, "/*");
		holder.setInitParameter("application", DemoApplication.class.getName());
		holder.setInitParameter("widgetset", "org.vaadin.smartsessions.widgetset.SmartSessionsWidgetset");
		// Names and values are read two at a time, and a repeated name, even application or
		// widgetset, takes the last value given.
		for (int i = 0; i < initParams.length; i += 2) {
			holder.setInitParameter(initParams[i], initParams[i + 1]);
		}
		server.setHandler(context);
		server.start();
	}

	String url() {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
	}

	void stop() throws Exception {
		server.stop();
	}
}
