package com.belsatro.composer.core.webview.browserfunction;

import java.util.function.BiConsumer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

/**
 * Reads params[0] and params[1] as T and U, in order, and hands them to a two-argument handler.
 */
record BiRpcHandlerRegistry<T, U>(String name, Class<T> clazzT, Class<U> clazzU, BiConsumer<T, U> handler)
		implements IRpcHandlerRegistry {
	@Override
	public void invoke(ArrayNode params) throws JsonProcessingException {
		ObjectMapper objectMapper = BrowserFunctionUtil.getObjectMapper();
		// Both params are read before the handler runs, so if either fails to convert, the handler
		// is never called.
		handler.accept(objectMapper.treeToValue(params.get(0), clazzT), objectMapper.treeToValue(params.get(1), clazzU));
	}
}
