package com.st.microxplorer.plugins.updater.gui;

import com.st.microxplorer.customgui.STGraphicChart;
import com.st.microxplorer.customgui.STGuiConst;
import com.st.microxplorer.plugins.updater.engine.LoadLocalFilesThread;
import com.st.microxplorer.plugins.updater.engine.ServerAccessManage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * the class that handles the appearance of the file download dialog.
 * Window that we create to trigger file download. 
 * There are three buttons that may enable or disable the action from the user : 
 * 			ok, cancel and pause/resume.
 * 
 */
public class ProgressBarDialog extends JDialog implements GuiConstants, ActionListener, PropertyChangeListener {

	/**
	 * the logger to log some messages
	 */
	static final Logger log = LogManager.getLogger(ProgressBarDialog.class.getName());

	private static final long serialVersionUID = -3955943559496940495L;

	/**
	 * the default width of the dialog window
	 */
	private static final int PROGRESS_BAR_DIALOG_WIDTH = STGuiConst.resizeInt(400.0);

	/**
	 * the default height size of the dialog window
	 */
	private static final int PROGRESS_BAR_DIALOG_HEIGHT = STGuiConst.resizeInt(220.0);

	/**
	 * the default preferred height of the labels and progress bars
	 */
	private static final int PROGRESS_BAR_PREF_HEIGHT = 14;

	/**
	 * boolean indicator of the download state;
	 * if true the thread is put in the pause state
	 */
	public static boolean isPaused=false;

	/**
	 * the top border margin of the dialog window
	 */
	private static final int TOP = 6;

	/**
	 * the left border margin of the dialog window
	 */
	private static final int LEFT = 10;

	/**
	 * the bottom border margin of the dialog window
	 */
	private static final int BOTTOM = 10;

	/**
	 * the right border margin of the dialog window
	 */
	private static final int RIGHT = 10;

	/**
	 * the parentframe
	 */
	private Frame parentFrame;

	/**
	 * The text labels
	 */
	private ArrayList<JLabel> checkingLabelList;
	
	/**
	 * the progress bars for the progression of the download
	 */
	private ArrayList<JProgressBar>  checkingProgressBarList;

	/**
	 * "Cancel" button
	 */
	private JButton cancelButton;
	
	
	/**
	 * "Pause"/"Resume" button
	 */
	public static JButton pauseResumeButton;

	/**
	 * "Ok" button
	 */
	private JButton okButton;

	/**
	 * the object used for callback notification
	 */
	private PropertyChangeSupport callerSignal;

	/**
	 * the constraints used for the GridBagLayout of the top panel
	 */
	private GridBagConstraints constraints;
	
	/**
	 * variable that identifies the line of the grid layout where it is added a component.
	 * The grid contains the progress bars and their texts.
	 */
	private int rowId;
	
	/**
	 * constructor of the class
	 * 
	 * @param theListener : used to receive dialog changes.
	 * @param owner : the owner frame of the dialog
	 * @param windowsIcon : the window icon
	 */
	public ProgressBarDialog(final Object theListener, final Frame owner, Image windowsIcon) {
		// The dialog is non-modal with an empty title. initProgressBar() sets the title and
		// startProgressBar(…, boolean) sets modality.
		super(owner,"",false);

		setIconImage(windowsIcon);
		
		// Save the parent frame object
		this.parentFrame = owner;

		// create the progress list array
		this.checkingLabelList = new ArrayList<JLabel>();
		this.checkingProgressBarList = new ArrayList<JProgressBar>();

		// Create the output signal
		callerSignal = new PropertyChangeSupport(this);
		// The listener argument must implement PropertyChangeListener; anything else fails this
		// cast and the dialog is never built. It receives the Dialog_OkButton, Dialog_CancelButton
		// and Dialog_PauseButton events.
		callerSignal.addPropertyChangeListener((PropertyChangeListener) theListener);

		// Manage the windows close property
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		// Add a listener to know when the user press close button
		addWindowListener(closeWindow);

		// This must run before resize(), because resize() and initProgressBar() index the two
		// label and progress bar rows that are created here.
		defineWindowsFields();
		resize();
	}

	/**
	 * Init the progress bar : do not start to show the progress bar.
	 * 
	 * @param title : the title of the dialog
	 * @param textNumber : the text to display
	 */
	public void initProgressBar(final String title, final String textNumber) {

		setTitle(title);

		// Set DialogBox in proper situation: passive
		setBackground(STGraphicChart.getWhiteBackgroundColor());
		// This assumes both rows exist. Row 0 runs indeterminate while row 1 and both buttons stay
		// off until events enable them.
		this.checkingLabelList.get(0).setText(textNumber);
		this.checkingProgressBarList.get(0).setIndeterminate(true);

		this.checkingLabelList.get(1).setVisible(false);
		this.checkingProgressBarList.get(1).setVisible(false);
		this.okButton.setEnabled(false);
		this.cancelButton.setEnabled(false);
	}

	/*
	 * Start the progress bar
	 * 
	 * @param centerOnComponent
	 *            : if not null, center this windows.
	 * @param title
	 *            : the title of the dialog
	 * @param textNumber
	 *            : the text to display
	 * 
	 */
	public void startProgressBar(final Component centerOnComponent, final String title, final String textNumber) {

		initProgressBar(title, textNumber);
		
		// Center screen on component and display window with the progress
		// bar...
		if (centerOnComponent != null) {
			setLocationRelativeTo(centerOnComponent);
		}
		setVisible(true);
		toFront();
	}

	/**
	 * Start the progress bar
	 * 
	 * @param centerOnComponent
	 *            : if not null, center this windows.
	 * @param modalMode
	 *            : choose if the dialog must be modal
	 */
	public void startProgressBar(final Component centerOnComponent, final boolean modalMode) {
		// Center screen on component and display window with the progress
		// bar...
		if (centerOnComponent != null) {
			setLocationRelativeTo(centerOnComponent);
		}
		setModal(modalMode);
		// When modalMode is true, this call blocks the caller until the dialog is hidden.
		show();
	}

	@Override
	public void setVisible(final boolean showIt) {

		if (!showIt) {
			try {
				// Every hide waits 100 ms on the calling thread. An interruption is ignored and
				// the dialog is still hidden.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		if (log.isTraceEnabled()) {
			log.trace("Set visible " + showIt);
		}

		// Leave the modal mode before hiding the dialog
		if (!showIt) {
			// Modal and always-on-top are cleared before hiding, so the next show is non-modal
			// unless startProgressBar(…, true) sets modal again.
			if (isModal()) {
				setModal(false);
			}
		}

		// Leave the always-on-top mode before hiding the dialog
		if (!showIt) {
			if (isAlwaysOnTop()) {
				setAlwaysOnTop(false);
			}
		}

		super.setVisible(showIt);
	}

	/**
	 * Change the size and position of the dialog box.
	 * 
	 */
	public void resize() {

		// Set DialogBox in proper size
		setPreferredSize(new Dimension(PROGRESS_BAR_DIALOG_WIDTH, PROGRESS_BAR_DIALOG_HEIGHT));
		setSize(PROGRESS_BAR_DIALOG_WIDTH, PROGRESS_BAR_DIALOG_HEIGHT);
		setLocationRelativeTo(this.parentFrame);
		setResizable(false);

		// define the size for all label
		Dimension prefSize = new Dimension(PROGRESS_BAR_DIALOG_WIDTH, STGuiConst.resizeInt(PROGRESS_BAR_PREF_HEIGHT));

		// The bound of 2 matches the two rows built in defineWindowsFields().
		for (int counter = 0; counter < 2; counter++) {
			this.checkingLabelList.get(counter).setMinimumSize(prefSize);
			this.checkingLabelList.get(counter).setMaximumSize(prefSize);
			this.checkingLabelList.get(counter).setPreferredSize(prefSize);
		}
	}

	/**
	 * Update the labels, progress bars, buttons and visibility of the dialog
	 * according to the received property change.
	 * 
	 * @param event
	 *            : the event whose property name selects the action; the old
	 *            value usually gives the index of the progress line and the
	 *            new value the data to apply.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent event) {

		// For the row events, the old value is the row index. Any other type, including the String
		// titles of the dialog events, selects row 0.
		int number = 0;
		String title = "";
		String sentence = "";
		if (event.getOldValue() instanceof Integer) {
			number = ((Integer) event.getOldValue()).intValue();
		} else {
			number = 0;
		}

		// Only the upper bound is checked, so an index of 2 or more is ignored without any
		// message.
		if(log.isTraceEnabled()) {
			log.trace("Property change event: "+ event.getPropertyName());
		}
		// First, verify the range of the array
		if (number >= this.checkingLabelList.size())
			return;

		// Dispatch on the property name
		switch (event.getPropertyName()) {

		case "Dialog_SetText":

			if (event.getNewValue() instanceof String) {
				JLabel checkLabel = this.checkingLabelList.get(number);

				checkLabel.setForeground(STGraphicChart.BlackFG.getColor());
				// add the information
				checkLabel.setText((String) event.getNewValue());
				// Add a tool tips to the text
				checkLabel.setToolTipText((String) event.getNewValue());
			} 
			break;
		case "Dialog_SetErrorText":

			if (event.getNewValue() instanceof String) {
				JLabel checkLabel = this.checkingLabelList.get(number);

				checkLabel.setForeground(STGraphicChart.Fuchsia.getColor());
				// add the information
				checkLabel.setText((String) event.getNewValue());
				// Add a tool tips to the text
				checkLabel.setToolTipText((String) event.getNewValue());
			} 
			break;
		case "Dialog_SetErrorDialog":

			// For message dialogs, the old value carries the title instead of a row index. A
			// missing title or text shows as an empty string.
			if (event.getOldValue() instanceof String) {
				title = (String) event.getOldValue();
			}
			if (event.getNewValue() instanceof String) {
				sentence = (String) event.getNewValue();
			}

			// The message box is modal, so the thread that fired the event waits until the user
			// closes it.
			JOptionPane.showMessageDialog(this, sentence, title, JOptionPane.ERROR_MESSAGE);
			
			break;
		case "Dialog_SetInfoDialog":

			if (event.getOldValue() instanceof String) {
				title = (String) event.getOldValue();
			}
			if (event.getNewValue() instanceof String) {
				sentence = (String) event.getNewValue();
			}
			JOptionPane.showMessageDialog(this, sentence, title, JOptionPane.INFORMATION_MESSAGE);
			break;
		case "Dialog_SetInde":

			if (event.getNewValue() instanceof Boolean) {
				JProgressBar progressBar = this.checkingProgressBarList.get(number);
				progressBar.setIndeterminate(((Boolean) event.getNewValue()).booleanValue());
			} 
			break;
		case "Dialog_SetProgress":

			if (event.getNewValue() instanceof Integer) {
				JProgressBar progressBar = this.checkingProgressBarList.get(number);
				// Each progress update pins the bar to the dialog width and the scaled row height.
				progressBar.setMinimumSize(new Dimension(PROGRESS_BAR_DIALOG_WIDTH, STGuiConst.resizeInt(PROGRESS_BAR_PREF_HEIGHT)));
				progressBar.setMaximumSize(new Dimension(PROGRESS_BAR_DIALOG_WIDTH, STGuiConst.resizeInt(PROGRESS_BAR_PREF_HEIGHT)));
				progressBar.setPreferredSize(new Dimension(PROGRESS_BAR_DIALOG_WIDTH, STGuiConst.resizeInt(PROGRESS_BAR_PREF_HEIGHT)));
				// The first numeric value switches the bar from indeterminate to determinate. The
				// range is 0..100 and the bar model clamps values outside it, so 150 shows as 100.
				if (progressBar.isIndeterminate() == true) {
					progressBar.setIndeterminate(false);
				}
				int value=((Integer) event.getNewValue()).intValue();
				progressBar.setValue(value);
		
			} 
			break;
		case "Dialog_SetProgressText":

			if (event.getNewValue() instanceof String) {
				JProgressBar progressBar = this.checkingProgressBarList.get(number);
				progressBar.setMinimumSize(new Dimension(PROGRESS_BAR_DIALOG_WIDTH, STGuiConst.resizeInt(PROGRESS_BAR_PREF_HEIGHT)));
				progressBar.setMaximumSize(new Dimension(PROGRESS_BAR_DIALOG_WIDTH, STGuiConst.resizeInt(PROGRESS_BAR_PREF_HEIGHT)));
				progressBar.setPreferredSize(new Dimension(PROGRESS_BAR_DIALOG_WIDTH, STGuiConst.resizeInt(PROGRESS_BAR_PREF_HEIGHT)));
				sentence =(String) event.getNewValue();
				// An empty text turns painted text off, so the bar shows neither a percentage nor
				// a blank string.
				if (!sentence.isEmpty()) {
					if (progressBar.isStringPainted() == false) {
						progressBar.setStringPainted(true);
					}
					progressBar.setString(sentence);
				} else {
					progressBar.setStringPainted(false);
				}
			}
			break;

		case "Dialog_SetProgressVisible":

			if (event.getNewValue() instanceof Boolean) {

				// The label and the bar of a row are always shown or hidden together.
				this.checkingLabelList.get(number).setVisible(((Boolean) event.getNewValue()).booleanValue());
				this.checkingProgressBarList.get(number).setVisible(((Boolean) event.getNewValue()).booleanValue());
			}
			break;

		case "Dialog_SetOkButton":

			if (event.getNewValue() instanceof Boolean) {
				// If the value is true, the button is enable by replacing the
				// cancel button that becomes disabled.
				boolean setting = ((Boolean) event.getNewValue()).booleanValue();
				this.okButton.setEnabled(setting);
				// Enabling OK disables Cancel. Disabling OK leaves Cancel as it was.
				if (setting == true) {
					this.cancelButton.setEnabled(false);
					toFront();
				}
			}
			break;

		case "Dialog_PressOkButton":

			// Only Boolean.TRUE acts here. This repeats a user press of OK: it notifies the
			// listener, then hides the dialog.
			if ((event.getNewValue() instanceof Boolean) && event.getNewValue().equals(Boolean.TRUE)) {
				callerSignal.firePropertyChange("Dialog_OkButton", false, true);
				setVisible(false);
			}
			break;

		case "Dialog_SetCancelButton":

			if (event.getNewValue() instanceof Boolean) {
				// If the value is true, the button is enable
				this.cancelButton.setEnabled(((Boolean) event.getNewValue()).booleanValue());
			}
			break;
		case "Dialog_PauseButton":

			if (event.getNewValue() instanceof Boolean) {
				// If the value is true, the button is enable
				pauseResumeButton.setEnabled(((Boolean) event.getNewValue()).booleanValue());
			}
			break;
		case "Dialog_SetVisible":

			if (event.getNewValue() instanceof Boolean) {
				setVisible(((Boolean) event.getNewValue()).booleanValue());
			}
			break;

		case "Dialog_SetFocus":
			if (this.isVisible()) {
				toFront();
			}
			break;

		case "Dialog_WaitVisible":

			// The dialog is polled every 100 ms, up to maxLoop times. With the default of 10 this
			// is about one second. A value of 0 or less returns at once, and an interruption ends
			// the wait.
			int maxLoop = 10;
			int currLoop = 0;
			if (event.getNewValue() instanceof Integer) {
				maxLoop = ((Integer)event.getNewValue()).intValue();
			}
			while (!this.isVisible() && (currLoop<maxLoop)) {
				try 
				{
					if (log.isDebugEnabled()) {
						log.debug("Waiting progress bar");
					}
					Thread.sleep(100);
				} catch (InterruptedException e) 
				{
					currLoop = maxLoop;
					log.debug("Interrupted.");
				}
				currLoop ++;
			}
			break;
			
		default:
			break;
		}
	}

	/**
	 * pop window asking whether the temporary file must be kept
	 * 
	 * @return true if the user chooses to keep the file
	 */
	public boolean showRetryPopup() {
	  
		// The question is owned by the parent frame, not by this dialog.
		int choice = JOptionPane.showConfirmDialog(parentFrame, 
		                         "Do you want to keep the temporary file, \nto resume the download where it left off?", 
		                         "Information",
		                         JOptionPane.YES_NO_OPTION);

		return choice == JOptionPane.YES_OPTION;
	}

	/**
	 * Keep or delete the file.
	 * When the user closes the download window, a window asks
	 * whether we want to keep the downloaded file; the file is then
	 * kept or deleted accordingly.
	 */
	public void concerverOrDeleteFileTemp() {
		// Only YES keeps the file. NO and closing the question both delete it when it exists.
		if (showRetryPopup()) {
			// Keep the temporary file
			log.info(ServerAccessManage.tempFile + " : file concerved.");
		} else if (ServerAccessManage.tempFile != null && ServerAccessManage.tempFile.exists()) {
			if (ServerAccessManage.tempFile.delete()) {
				log.info(ServerAccessManage.tempFile + " : file deleted.");
			} else {
				log.warn(ServerAccessManage.tempFile + " : file not deleted.");
			}
		}
	}

	/**
	 * Wake up the paused download thread
	 */
	public static void wakeUpThreadDowload() {
		// The download thread must wait on this same class monitor to be woken. notifyAll is only
		// called when the download was paused.
		synchronized (LoadLocalFilesThread.class) {
			if (isPaused) {
				isPaused = false;
				log.info("Wake up the thread");
				LoadLocalFilesThread.class.notifyAll();
			}
		}
	}

	/**
	 * Define the action for the close button of the window.
	 */
	private WindowAdapter closeWindow = new WindowAdapter() {
		@Override
		public void windowClosing(WindowEvent e) {
			log.debug("Window Closing event received");
			// Is the cancel button enable
			if (cancelButton != null && cancelButton.isEnabled()) {

				// Yes, so back an response
				callerSignal.firePropertyChange("Dialog_CancelButton", false, true);
				setVisible(false);
			}

			// To keep or delete the temporary file
			if (ServerAccessManage.tempFile != null && ServerAccessManage.tempFile.exists()) {
				// A paused download is woken first so it is not left waiting on the monitor. Only
				// then is the user asked about the temporary file.
				if (isPaused) {
					wakeUpThreadDowload();
					if (pauseResumeButton != null && pauseResumeButton.isEnabled()) {
						callerSignal.firePropertyChange("Dialog_PauseButton", false, true);
						setVisible(false);
					}
					concerverOrDeleteFileTemp();
				} else {
					concerverOrDeleteFileTemp();
				}
			}
			// the text of the action button is changed
			pauseResumeButton.setText(isPaused ? "Resume" : "Pause");
		}
	};

	/**
	 * used to treat actions on the JButtons Cancel, Pause and Ok
	 * 
	 * @param evt : the event
	 * 
	 */
    @Override
    public void actionPerformed(ActionEvent evt) {

        String actionName=evt.getActionCommand();
        log.debug("Action performed : "+ actionName);

        switch(actionName) {
        case "Cancel":
        	// The paused thread is woken before the cancel is signalled. Unlike closing the
        	// window, Cancel deletes the temporary file without asking.
        	if (isPaused) {
				wakeUpThreadDowload();
			}
        	callerSignal.firePropertyChange("Dialog_CancelButton", false, true);
			setVisible(false);
			if (ServerAccessManage.tempFile != null && ServerAccessManage.tempFile.exists()) {
				if (ServerAccessManage.tempFile.delete()) {
					log.info(ServerAccessManage.tempFile + " : file deleted.");
				} else {
					log.warn(ServerAccessManage.tempFile + " : file not deleted.");
				}
			}
			pauseResumeButton.setText(isPaused ? "Resume" : "Pause");
        	break;
        case "OK":
			callerSignal.firePropertyChange("Dialog_OkButton", false, true);
			setVisible(false);
        	break;
        case "Pause":
        	// Both labels share the "Pause" action command, so the isPaused flag, not the button
        	// text, decides between pause and resume.
        	if (isPaused) {
				resumeDownload();
			} else {
				pauseDownload();
			}
        	pauseResumeButton.setText(isPaused ? "Resume" : "Pause");
			log.info("Action performed : "+ actionName);
        	break;
        }
    }

    /**
     * when we decide to pause the thread.
     */
    public static void pauseDownload() {
    	// Pausing only sets the flag and notifies nothing. Waking the thread is left to
    	// resumeDownload() or wakeUpThreadDowload().
    	isPaused=true;
		log.info("Download paused.");
	}

    /**
     * when we decide to resume the thread.
     * this action is called by the pause/resume button ("Resume" label)
     */
	public static void resumeDownload() {
		// The flag is cleared before taking the monitor. wakeUpThreadDowload() instead reads and
		// clears it under the monitor.
		isPaused = false;
		synchronized (LoadLocalFilesThread.class) {
			// Wake up The Thread
			LoadLocalFilesThread.class.notifyAll();
		}
		log.info("Download resumed.");
	}
	
	/**
	 * Define the fields for the GridBagLayout.
	 */
	private void defineWindowsFields() {
		// Use a GridBagLayout to insert component on the dialog box
		GridBagLayout gridLayout = new GridBagLayout();

		// Create the constraints of the layout
		constraints = new GridBagConstraints();

		// Insert all checking elements
		rowId = 0;
		// All components sit in column 0, one per row.
		constraints.anchor = GridBagConstraints.WEST;
		constraints.gridx = 0;

	
		JPanel topPanel = new JPanel(gridLayout);
		JPanel mainPanel =new JPanel(new BorderLayout());
		mainPanel.add(topPanel, BorderLayout.PAGE_START);

		// 2 label and progress bar to display all the various element of the window
		for (int counter = 0; counter < 2; counter++) {
			// Create the label
			JLabel label = new JLabel();

			// setConstraint() increments rowId on every call. Rows become label 0, bar 1, label 2,
			// bar 3.
			setConstraint(label);

			topPanel.add(label, constraints);
			this.checkingLabelList.add(label);

			// Create the progress bar
			constraints.weighty = 0;
			// Each bar gets a scaled 1 px gap above it. The insets set after the bar then give an
			// 8 px gap to the next label. The first label keeps the default zero insets.
			constraints.insets = new Insets(STGuiConst.resizeInt(1), 0, 0, 0);
			JProgressBar progressBar = new JProgressBar();

			progressBar.setMinimum(0);
			progressBar.setMaximum(100);

			// The constraints object is shared. fill=HORIZONTAL set for the first bar stays in
			// force for the second label, since the label branch never resets it.
			setConstraint(progressBar);

			topPanel.add(progressBar, constraints);

			constraints.weighty = 0;
			constraints.insets = new Insets(STGuiConst.resizeInt(8), 0, 0, 0);
			this.checkingProgressBarList.add(progressBar);

		}

		// Create the Ok button
		JPanel bottomPanel =new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0 ));
		bottomPanel.setBorder(BorderFactory.createEmptyBorder());
		okButton = new JButton();
		okButton.setText("OK");
		okButton.setSize(new Dimension(Button_WidthCte, Button_HeightCte));
		okButton.setPreferredSize(new Dimension(Button_WidthCte, Button_HeightCte));
		okButton.setActionCommand("OK");
		okButton.addActionListener(this);
		okButton.setEnabled(false);

		bottomPanel.add(okButton);
		bottomPanel.add(Box.createRigidArea(new Dimension(STGuiConst.resizeInt(20),0)));

		// Create the cancel button
		cancelButton = new JButton();
		cancelButton.setText("Cancel");
		cancelButton.setSize(new Dimension(Button_WidthCte, Button_HeightCte));
		cancelButton.setPreferredSize(new Dimension(Button_WidthCte, Button_HeightCte));
		cancelButton.setActionCommand("Cancel");
		cancelButton.addActionListener(this);
		cancelButton.setEnabled(false);

		bottomPanel.add(cancelButton);
		bottomPanel.add(Box.createRigidArea(new Dimension(STGuiConst.resizeInt(20),0)));

		// Create the pause/resume button
		pauseResumeButton = new JButton();
		pauseResumeButton.setText("Pause");
		pauseResumeButton.setSize(new Dimension(Button_WidthCte, Button_HeightCte));
		pauseResumeButton.setPreferredSize(new Dimension(Button_WidthCte, Button_HeightCte));
		pauseResumeButton.setActionCommand("Pause");
		pauseResumeButton.addActionListener(this);

		bottomPanel.add(pauseResumeButton);

		// Add an empty margin around the content
		mainPanel.setBorder(BorderFactory.createEmptyBorder(TOP, LEFT, BOTTOM, RIGHT));
		mainPanel.add(bottomPanel, BorderLayout.PAGE_END);
		add(mainPanel, BorderLayout.CENTER);

		// Hide all the second layer elements
		this.checkingLabelList.get(1).setVisible(false);
		this.checkingProgressBarList.get(1).setVisible(false);

	}

	/**
	 * Set the different Constraint
	 * 
	 * @param componentType : the type of the element (label, progressbar,...) to display
	 */
	public void setConstraint(Component componentType) {

		if (componentType instanceof JTextArea) {
			constraints.gridy = rowId;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.weightx = 0;
			constraints.ipady = 0; 
		}
		
		if (componentType instanceof JLabel) {
			constraints.gridy = rowId;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.weightx = 0;
			// ipady adds the scaled 14 px to the component's minimum height, inside its cell.
			constraints.ipady = STGuiConst.resizeInt(PROGRESS_BAR_PREF_HEIGHT); 
		}
		
		if (componentType instanceof JProgressBar) {
			constraints.gridy = rowId;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 1.0;
			constraints.ipady = STGuiConst.resizeInt(PROGRESS_BAR_PREF_HEIGHT); 
		}
		
		rowId++;
	}	
}
