/*
 * Stand-in for the host application's GUI toolkit, which is not part of this code:
 * the colours that the progress dialog uses.
 */
package com.st.microxplorer.customgui;

import java.awt.Color;

public enum STGraphicChart {

	BlackFG(Color.BLACK),
	Fuchsia(Color.MAGENTA);

	private final Color color;

	STGraphicChart(Color color) {
		this.color = color;
	}

	public Color getColor() {
		return color;
	}

	public static Color getWhiteBackgroundColor() {
		return Color.WHITE;
	}
}
