package com.belsatro.composer.core.webview.browserfunction;

/**
 * Takes three arguments, like BiConsumer takes two.
 */
@FunctionalInterface
public interface TriConsumer<T, U, V> {
	/**
	 * Gets params[0] to params[2] in order as t, u, v.
	 */
	void accept(T t, U u, V v);
}
