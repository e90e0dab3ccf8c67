/*
 * Serves the demo: init gives the application its main TestWindow, and getWindow answers any
 * window name it does not know with a fresh TestWindow, so each browser tab works on a window of
 * its own.
 */
package org.vaadin.smartsessions.demo;

import com.vaadin.Application;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.Window;

/**
 * Demo application: each new browser window gets a TestWindow of its own.
 */
@SuppressWarnings("serial")
public class DemoApplication extends Application {

	@Override
	public void init() {
		setMainWindow(new TestWindow());
	}

	/**
	 * A window name that is not known yet, as for a new browser tab, gets a new TestWindow, and the
	 * tab moves to that window's own URL.
	 */
	@Override
	public Window getWindow(String name) {
		Window window = super.getWindow(name);
		if (window == null) {
			window = new TestWindow();
			addWindow(window);
			window.open(new ExternalResource(window.getURL()));
		}
		return window;
	}
}
