package org.vaadin.smartsessions.widgetset.client;

/**
 * Warning popup contract. ApplicationConnection creates the implementation with GWT.create, so
 * deferred binding can replace it.
 */
public interface TimeoutWarning {

	/**
	 * Show warning about logout in future
	 * 
	 * @param timeoutTimeStamp
	 *            timestamp when the session going expire
	 */
	public void show(long timeoutTimeStamp);

	/**
	 * Link the warning back to the application connection.
	 * 
	 * @param applicationConnection
	 */
	public void setApplicationConnection(
			ApplicationConnection applicationConnection);

	/**
	 * Close this warning immediately
	 */
	public void close();

}
