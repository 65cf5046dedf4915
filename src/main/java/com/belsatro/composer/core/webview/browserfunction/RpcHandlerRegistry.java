/*
 * Both secondary constructors reduce their target to one Jackson JavaType, so invoke has a single
 * path for plain classes and for generic types such as List<Item>, whose element type a bare Class
 * would lose. Only the Class form lets the caller pick a mapper.
 */
package com.belsatro.composer.core.webview.browserfunction;

import java.util.function.Consumer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.type.TypeFactory;

/**
 * Reads the first param as T and hands it to a one-argument handler.
 */
record RpcHandlerRegistry<T>(String name, ObjectMapper objectMapper, JavaType type, Consumer<T> handler)
		implements IRpcHandlerRegistry {

	/**
	 * A null mapper means the library's own, BrowserFunctionUtil.getObjectMapper().
	 */
	RpcHandlerRegistry(String name, ObjectMapper objectMapper, Class<T> clazzT, Consumer<T> handler) {
		// Falls back when null, so invoke never has to check the mapper.
		this(name, objectMapper != null ? objectMapper : BrowserFunctionUtil.getObjectMapper(),
				TypeFactory.defaultInstance().constructType(clazzT), handler);
	}

	RpcHandlerRegistry(String name, TypeReference<T> typeRef, Consumer<T> handler) {
		this(name, BrowserFunctionUtil.getObjectMapper(), TypeFactory.defaultInstance().constructType(typeRef),
				handler);
	}

	@Override
	public void invoke(ArrayNode params) throws JsonProcessingException {
		// Only params[0] is read; any further params are ignored.
		handler.accept(objectMapper.treeToValue(params.get(0), type));
	}
}
