package com.belsatro.composer.core.webview.browserfunction;

/**
 * Takes four arguments, like BiConsumer takes two.
 */
@FunctionalInterface
public interface QuadConsumer<T, U, V, W> {
	/**
	 * Gets params[0] to params[3] in order as t, u, v, w.
	 */
	void accept(T t, U u, V v, W w);
}
