package com.belsatro.composer.core.webview.browserfunction;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.equo.chromium.swt.Browser;

/**
 * Does the host program's part: binds a browser, registers handlers, lets the page call them and
 * calls a page function from Java.
 */
public class BrowserFunctionExample {
	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);
		Browser browser = new Browser(shell, SWT.NONE);
		// Bound before the page script runs, so onRpcCall exists when the script calls it.
		BrowserFunctionUtil.bind(browser);

		BrowserFunctionUtil.registerBrowserFunction("ping", () -> System.out.println("ping received"));
		BrowserFunctionUtil.registerBrowserFunction("greet", String.class,
				name -> System.out.println("greet received: " + name));
		BrowserFunctionUtil.registerBrowserFunction("add", Integer.class, Integer.class,
				(a, b) -> System.out.println("add received: " + a + " and " + b));

		// Prints each call's result; the unregistered method shows what an unknown name returns.
		browser.execute("""
				var app = { show: function (title, item) { print('page app.show: ' + title + ' ' + JSON.stringify(item)); } };
				function call(method, params) {
					return onRpcCall(JSON.stringify({ jsonrpc: '2.0', id: 1, method: method, params: params }));
				}
				print('page ping -> ' + call('ping', []));
				print('page greet -> ' + call('greet', ['w' + 'orld']));
				print('page add -> ' + call('add', [2, 3]));
				print('page missing -> ' + call('missing', []));
				""");

		// Only queued here; it runs once the loop below dispatches it.
		BrowserFunctionUtil.execute(browser, "app.show", "Report", Map.of("count", 2));
		// Queued after the execute call, so the loop ends once the page function has run.
		display.asyncExec(shell::dispose);
		// Sleep while nothing is queued, until the dispose queued above has run.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}
}
