/*
 * Stand-in for the embedded Chromium browser widget, which no registry reached here serves.
 * Its page is a Nashorn script engine of its own, not a rendered web page.
 */
package com.equo.chromium.swt;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.eclipse.swt.widgets.Composite;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

public class Browser extends Composite {
	final ScriptEngine page = new NashornScriptEngineFactory().getScriptEngine();

	public Browser(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Runs the script in the page; false when it fails.
	 */
	public boolean execute(String script) {
		try {
			page.eval(script);
			return true;
		} catch (ScriptException e) {
			return false;
		}
	}
}
