package com.belsatro.composer.core.webview.browserfunction;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

/**
 * Reads params[0] to params[2] as T, U and V, in order, and hands them to a three-argument handler.
 */
record TriRpcHandlerRegistry<T, U, V>(String name, Class<T> clazzT, Class<U> clazzU, Class<V> clazzV,
		TriConsumer<T, U, V> handler) implements IRpcHandlerRegistry {
	@Override
	public void invoke(ArrayNode params) throws JsonProcessingException {
		ObjectMapper objectMapper = BrowserFunctionUtil.getObjectMapper();
		// All three are converted before the handler runs, so one bad param leaves it uncalled;
		// later params are ignored.
		handler.accept(objectMapper.treeToValue(params.get(0), clazzT), objectMapper.treeToValue(params.get(1), clazzU),
				objectMapper.treeToValue(params.get(2), clazzV));
	}
}
