package com.belsatro.composer.core.webview.browserfunction;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

/**
 * Reads params[0] to params[3] as T, U, V and W, in order, and hands them to a four-argument
 * handler.
 */
record QuadRpcHandlerRegistry<T, U, V, W>(String name, Class<T> clazzT, Class<U> clazzU, Class<V> clazzV,
		Class<W> clazzW, QuadConsumer<T, U, V, W> handler) implements IRpcHandlerRegistry {
	@Override
	public void invoke(ArrayNode params) throws JsonProcessingException {
		ObjectMapper objectMapper = BrowserFunctionUtil.getObjectMapper();
		// All four are converted, left to right, before the handler runs; one failure leaves it
		// uncalled. Params past the fourth are ignored.
		handler.accept(objectMapper.treeToValue(params.get(0), clazzT), objectMapper.treeToValue(params.get(1), clazzU),
				objectMapper.treeToValue(params.get(2), clazzV), objectMapper.treeToValue(params.get(3), clazzW));
	}
}
