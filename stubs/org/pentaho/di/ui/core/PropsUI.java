/*
 * Stand-in for Kettle 4's PropsUI: keeps the display it is given and answers the log sizes.
 */
package org.pentaho.di.ui.core;

import org.eclipse.swt.widgets.Display;

public class PropsUI {
	private static PropsUI instance;
	private final Display display;
	private final int type;

	private PropsUI(Display display, int type) {
		this.display = display;
		this.type = type;
	}

	public static void init(Display display, int type) {
		instance = new PropsUI(display, type);
	}

	public static PropsUI getInstance() {
		return instance;
	}

	public int getMaxNrLinesInLog() {
		return 5000;
	}

	public int getMaxLogLineTimeoutMinutes() {
		return 1440;
	}
}
