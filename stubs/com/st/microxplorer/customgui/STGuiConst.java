/*
 * Stand-in for the host application's GUI toolkit, which is not part of this code:
 * sizes are used as they are (a scale of 1).
 */
package com.st.microxplorer.customgui;

public class STGuiConst {

	/**
	 * @return the size scaled for the screen, rounded to an int
	 */
	public static int resizeInt(double size) {
		return (int) Math.round(size);
	}
}
