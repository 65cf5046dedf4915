package com.belsatro.composer.core.webview.browserfunction;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ArrayNode;

/**
 * A handler registered under an RPC method name. It reads the params it needs by position.
 */
interface IRpcHandlerRegistry {
	/**
	 * @throws JsonProcessingException when a param cannot be read as its target type
	 */
	void invoke(ArrayNode params) throws JsonProcessingException;
}
