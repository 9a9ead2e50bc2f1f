/*
 * Downloads one URL to a local file through ServerAccessManage while a ProgressBarDialog shows the
 * transfer. The dialog is tied to the engine by a PropertyChangeSupport that carries the dialog's
 * commands. main passes an empty preferences path when no third argument is given. download runs
 * the transfer on a worker thread, so the Swing thread stays free to repaint and to take button
 * clicks. Those clicks come back through propertyChange: Cancel asks the engine to stop, and OK
 * disposes the dialog.
 */
import com.st.microxplorer.plugins.updater.engine.ServerAccessManage;
import com.st.microxplorer.plugins.updater.gui.ProgressBarDialog;
import com.st.microxplorer.plugins.updater.util.UserPreferencesManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;

import javax.swing.SwingUtilities;

/**
 * Plays the application that calls the library: downloads URL to FILE with the progress dialog.
 * Usage: DownloadExample URL FILE [PREFERENCES]
 */
public class DownloadExample implements PropertyChangeListener {

	/**
	 * Set in download before the worker thread starts, and read later by propertyChange when a
	 * dialog button is pressed.
	 */
	private ServerAccessManage engine;
	private ProgressBarDialog dialog;

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: DownloadExample URL FILE [PREFERENCES]");
			System.exit(2);
		}
		new DownloadExample().download(args[0], args[1], (args.length > 2) ? args[2] : "");
	}

	private void download(String url, String file, String preferencesFile) throws Exception {
		// A missing preferences file means no proxy
		engine = new ServerAccessManage(new UserPreferencesManager(preferencesFile));
		dialog = new ProgressBarDialog(this, null, null);
		PropertyChangeSupport support = new PropertyChangeSupport(this);
		support.addPropertyChangeListener(dialog);

		dialog.startProgressBar(null, "Download", "Download of " + url);
		support.firePropertyChange("Dialog_SetCancelButton", false, true);

		new Thread(() -> {
			// A negative result means the size is unknown, so Math.max turns it into 0 for
			// readHttpFile.
			long size = engine.getHttpFileSize(url);
			int code = engine.readHttpFile(url, file, Math.max(size, 0), support);
			System.out.println("Code " + code + " : " + engine.getErrorMessage());
			if (code == 10) {
				System.out.println("MD5 " + engine.getLastMD5() + ", size " + new File(file).length() + " bytes");
				// The program ends when the user presses OK
				support.firePropertyChange("Dialog_SetOkButton", false, true);
				return;
			}
			// Code 9 is what a cancelled read returns, so a cancel shows no error box. Every path
			// except success ends by disposing the dialog on the Swing thread.
			if (code != 9) {
				support.firePropertyChange("Dialog_SetErrorDialog", "Download error", engine.getErrorMessage());
			}
			SwingUtilities.invokeLater(dialog::dispose);
		}).start();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		switch (event.getPropertyName()) {
		case "Dialog_CancelButton":
			engine.stopReadHttpFile();
			break;
		case "Dialog_OkButton":
			SwingUtilities.invokeLater(dialog::dispose);
			break;
		default:
			break;
		}
	}
}
