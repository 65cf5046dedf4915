package com.belsatro.composer.core.webview.browserfunction;

import com.fasterxml.jackson.databind.node.ArrayNode;

/**
 * Runs a no-argument handler; the params are ignored.
 */
record NoArgRpcHandlerRegistry(String name, Runnable handler) implements IRpcHandlerRegistry {
	@Override
	public void invoke(ArrayNode params) {
		// Params are never read, so extra or null params still run it.
		handler.run();
	}
}
