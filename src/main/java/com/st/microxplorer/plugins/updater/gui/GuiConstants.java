package com.st.microxplorer.plugins.updater.gui;

/**
 * Constants shared by the updater windows.
 */
public interface GuiConstants {

	/**
	 * the width of a dialog button: OK, Cancel and Pause fit in the 400 pixels of the dialog
	 */
	int Button_WidthCte = 100;

	/**
	 * the height of a dialog button
	 */
	int Button_HeightCte = 25;
}
