/*
 * Stand-in for the embedded Chromium browser's Java function bridge, which no registry reached
 * here serves. It defines a global function in the stand-in Browser's script engine.
 */
package com.equo.chromium.swt;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;

public abstract class BrowserFunction {
	/**
	 * Defines a global JS function of this name in the browser's page; its calls reach function().
	 */
	public BrowserFunction(Browser browser, String name) {
		browser.page.put(name, new AbstractJSObject() {
			@Override
			public boolean isFunction() {
				return true;
			}

			@Override
			public Object call(Object thiz, Object... args) {
				return function(args);
			}
		});
	}

	/**
	 * Takes the JS call's arguments; what it returns goes back to the script.
	 */
	public abstract Object function(Object[] arguments);
}
