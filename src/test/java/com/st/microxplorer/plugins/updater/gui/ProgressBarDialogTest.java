/*
 * Drives a ProgressBarDialog only through the PropertyChangeEvents its owner would fire, and
 * checks the labels, bars and buttons that respond. The listener given to the dialog records the
 * name of each event the dialog sends back, so tests can see which button reported what. find
 * walks the component tree to reach widgets without accessors, and answer closes message boxes
 * from outside the Swing thread. The static paused flag and ServerAccessManage.tempFile are shared
 * across the JVM, so each test sets or resets them itself.
 */
package com.st.microxplorer.plugins.updater.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.st.microxplorer.customgui.STGraphicChart;
import com.st.microxplorer.plugins.updater.engine.ServerAccessManage;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ProgressBarDialogTest {

	/**
	 * Event names the dialog sends to its owner, in the order they were sent.
	 */
	final List<String> told = new ArrayList<>();
	ProgressBarDialog dialog;
	PropertyChangeSupport support;
	List<JLabel> labels;
	List<JProgressBar> bars;

	@TempDir
	Path dir;

	/** The components of a type under a container, in their order. */
	public static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(find((Container) component, type));
			}
		}
		return found;
	}

	@BeforeEach
	void showDialog() {
		dialog = new ProgressBarDialog((PropertyChangeListener) event -> told.add(event.getPropertyName()), null, null);
		support = new PropertyChangeSupport(this);
		support.addPropertyChangeListener(dialog);
		dialog.startProgressBar(null, "Download", "Starting");
		labels = find(dialog, JLabel.class);
		bars = find(dialog, JProgressBar.class);
	}

	@AfterEach
	void closeDialog() {
		dialog.dispose();
		ProgressBarDialog.isPaused = false;
	}

	JButton button(String text) {
		// get() throws when no button has that text.
		return find(dialog, JButton.class).stream().filter(button -> button.getText().equals(text)).findFirst().get();
	}

	/** Answers the message box that shows next and returns it. */
	static JOptionPane answer(int value) throws Exception {
		for (int wait = 0; wait < 500; wait++) {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && (window instanceof JDialog) && !find(window, JOptionPane.class).isEmpty()) {
					JOptionPane pane = find(window, JOptionPane.class).get(0);
					SwingUtilities.invokeAndWait(() -> pane.setValue(value));
					return pane;
				}
			}
			Thread.sleep(20);
		}
		return fail("no message box");
	}

	@Test
	void eventsUpdateTheRows() {
		assertEquals("Starting", labels.get(0).getText());
		assertTrue(bars.get(0).isIndeterminate());
		// The second row starts hidden.
		assertFalse(labels.get(1).isVisible());

		support.firePropertyChange("Dialog_SetText", 0, "Connecting");
		assertEquals("Connecting", labels.get(0).getText());
		assertEquals("Connecting", labels.get(0).getToolTipText());
		assertEquals(STGraphicChart.BlackFG.getColor(), labels.get(0).getForeground());
		support.firePropertyChange("Dialog_SetErrorText", 0, "Failed");
		assertEquals("Failed", labels.get(0).getText());
		assertEquals(STGraphicChart.Fuchsia.getColor(), labels.get(0).getForeground());

		support.firePropertyChange("Dialog_SetProgress", 0, 40);
		assertEquals(40, bars.get(0).getValue());
		assertFalse(bars.get(0).isIndeterminate());
		support.firePropertyChange("Dialog_SetInde", 0, true);
		assertTrue(bars.get(0).isIndeterminate());
		support.firePropertyChange("Dialog_SetProgressText", 0, "40 %");
		// A non-empty text turns on the string painted over the bar, and an empty one turns it
		// off.
		assertTrue(bars.get(0).isStringPainted());
		assertEquals("40 %", bars.get(0).getString());
		support.firePropertyChange("Dialog_SetProgressText", 0, "");
		assertFalse(bars.get(0).isStringPainted());

		// The old value picks the row: 1 shows the second label and bar, while row 2 does not
		// exist, so that text changes nothing.
		support.firePropertyChange("Dialog_SetProgressVisible", 1, true);
		assertTrue(labels.get(1).isVisible() && bars.get(1).isVisible());
		support.firePropertyChange("Dialog_SetText", 2, "Ignored");
		assertEquals("Failed", labels.get(0).getText());
		assertEquals("", labels.get(1).getText());

		support.firePropertyChange("Dialog_SetCancelButton", false, true);
		assertTrue(button("Cancel").isEnabled());
		// Enabling OK disables Cancel.
		support.firePropertyChange("Dialog_SetOkButton", false, true);
		assertTrue(button("OK").isEnabled());
		assertFalse(button("Cancel").isEnabled());
		support.firePropertyChange("Dialog_PauseButton", true, false);
		assertFalse(button("Pause").isEnabled());

		support.firePropertyChange("Dialog_SetVisible", true, false);
		assertFalse(dialog.isVisible());
		// Pressing OK by event reaches the owner just as a click would.
		support.firePropertyChange("Dialog_PressOkButton", false, true);
		assertEquals(List.of("Dialog_OkButton"), told);
	}

	@Test
	void messageBoxesShowTheirText() throws Exception {
		// A message box blocks until it is answered, so it is opened from another thread while
		// answer closes it.
		Thread error = new Thread(() -> support.firePropertyChange("Dialog_SetErrorDialog", "Download", "Problem, file not found on Server"));
		error.start();
		JOptionPane pane = answer(JOptionPane.OK_OPTION);
		error.join(5000);
		assertFalse(error.isAlive());
		assertEquals("Problem, file not found on Server", pane.getMessage());
		assertEquals(JOptionPane.ERROR_MESSAGE, pane.getMessageType());

		Thread info = new Thread(() -> support.firePropertyChange("Dialog_SetInfoDialog", "Download", "Done"));
		info.start();
		assertEquals(JOptionPane.INFORMATION_MESSAGE, answer(JOptionPane.OK_OPTION).getMessageType());
		info.join(5000);
	}

	@Test
	void buttonsTellTheListener() throws Exception {
		// Cancel deletes the shared temp file and hides the dialog.
		ServerAccessManage.tempFile = Files.createFile(dir.resolve("file.bin.tmp")).toFile();
		support.firePropertyChange("Dialog_SetCancelButton", false, true);
		button("Cancel").doClick();
		assertEquals(List.of("Dialog_CancelButton"), told);
		assertFalse(ServerAccessManage.tempFile.exists());
		assertFalse(dialog.isVisible());

		support.firePropertyChange("Dialog_SetOkButton", false, true);
		button("OK").doClick();
		assertEquals(List.of("Dialog_CancelButton", "Dialog_OkButton"), told);

		JButton pause = button("Pause");
		// Pause toggles the static flag and swaps the button text between Pause and Resume.
		pause.doClick();
		assertTrue(ProgressBarDialog.isPaused);
		assertEquals("Resume", pause.getText());
		pause.doClick();
		assertFalse(ProgressBarDialog.isPaused);
		assertEquals("Pause", pause.getText());
	}

	@Test
	void closingCancelsAndKeepsTheTempFileWhenAsked() throws Exception {
		File temp = Files.createFile(dir.resolve("file.bin.tmp")).toFile();
		ServerAccessManage.tempFile = temp;
		support.firePropertyChange("Dialog_SetCancelButton", false, true);
		// Closing a paused download and answering YES cancels it, clears the pause so a waiting
		// download can go on, and keeps the temp file.
		ProgressBarDialog.pauseDownload();

		SwingUtilities.invokeLater(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		answer(JOptionPane.YES_OPTION);
		// An empty task waits until the Swing thread has handled the close.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals("Dialog_CancelButton", told.get(0));
		assertFalse(ProgressBarDialog.isPaused);
		assertTrue(temp.exists());
	}
}
