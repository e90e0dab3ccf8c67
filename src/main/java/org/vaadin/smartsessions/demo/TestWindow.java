/*
 * Demo window with a short text, a button that shows a "clicked" notification, and a text area.
 * Each instance takes its caption and name from a static counter shared by all instances in the
 * class loader. This keeps windows opened in several tabs distinct.
 */
package org.vaadin.smartsessions.demo;

import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.Window;

@SuppressWarnings("serial")
public class TestWindow extends Window {
	private static int windowCount = 1;

	public TestWindow() {
		final String name = "SmartSession test window " + windowCount++;
		setCaption(name);
		setName(name);

		Label label = new Label(
				"Hello Vaadin user. Timeout is ridigulous 1 minute for demonstration purposes. "
						+ "Also open other browser tabs for this app to see how session warnings work accross differet browser windows.");
		addComponent(label);
		Button button = new Button("button");
		button.addListener(new Button.ClickListener() {

			public void buttonClick(Button.ClickEvent event) {
				event.getButton().getWindow().showNotification("clicked");

			}
		});
		addComponent(button);

		addComponent(new TextArea("TextArea"));
	}

}
