package com.kms.katalon.composer.components.services;

import org.eclipse.swt.widgets.Display;

public class UISynchronizeService {
	/**
	 * Runs the runnable later on the SWT UI thread.
	 */
	public static void asyncExec(Runnable runnable) {
		// Returns at once; the runnable waits for the display's event loop.
		Display.getDefault().asyncExec(runnable);
	}
}
