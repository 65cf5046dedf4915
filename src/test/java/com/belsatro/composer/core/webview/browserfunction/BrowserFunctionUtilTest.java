/*
 * Drives BrowserFunctionUtil through one shared page: tests register handlers, have the page call
 * onRpcCall with JSON-RPC text, and check what the handlers received and what the page got back
 * through its report() function. Page calls made by execute are queued, so tests that check them
 * drain the SWT event loop.
 */
package com.belsatro.composer.core.webview.browserfunction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.equo.chromium.swt.Browser;
import com.equo.chromium.swt.BrowserFunction;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

class BrowserFunctionUtilTest {
	record Item(String name) {
	}

	private static Display display;
	private static Browser browser;
	/** What the handlers received. */
	private static final List<Object> received = new ArrayList<>();
	/** What the pages handed to their report() function. */
	private static final List<Object> reported = new ArrayList<>();

	@BeforeAll
	static void openBrowser() {
		display = new Display();
		browser = openPage();
		// Bound once for all tests; registrations go through static calls and nothing removes
		// them, so each test uses method names of its own.
		BrowserFunctionUtil.bind(browser);
	}

	@AfterAll
	static void closeDisplay() {
		display.dispose();
	}

	@BeforeEach
	void clear() {
		// The lists are static and shared, so each test starts from empty ones.
		received.clear();
		reported.clear();
	}

	/** A browser in a shell of its own, whose page has report() and the page function a.b. */
	private static Browser openPage() {
		Browser page = new Browser(new Shell(display), SWT.NONE);
		new BrowserFunction(page, "report") {
			@Override
			public Object function(Object[] arguments) {
				return reported.add(arguments[0]);
			}
		};
		// a.b reports its arguments as one JSON array string, e.g. a.b(1, 'x') reports [1,"x"];
		// slice turns the arguments object into a real array for JSON.stringify.
		page.execute("var a = { b: function () { report(JSON.stringify(Array.prototype.slice.call(arguments))); } };");
		return page;
	}

	/** The page calls onRpcCall with the text; gives what the call returned to the page. */
	private static Object rpc(String text) {
		// The text is placed inside a single-quoted script string, so it must not hold a single
		// quote; execute gives false if the script fails.
		assertTrue(browser.execute("report(onRpcCall('" + text + "'))"));
		// report() appended the call's return value, which is taken out so reported stays empty
		// for the next check.
		return reported.remove(0);
	}

	private static Object call(String method, String params) {
		return rpc("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"" + method + "\",\"params\":" + params + "}");
	}

	private static void runEventLoop() {
		// readAndDispatch gives false once no event is pending, so this runs all queued work
		// without sleeping.
		while (display.readAndDispatch()) {
		}
	}

	@Test
	void bindDispatchesTheTypedParamToTheHandler() {
		BrowserFunctionUtil.registerBrowserFunction("bind.greet", String.class, received::add);
		assertEquals(true, call("bind.greet", "[\"world\"]"));
		assertEquals(List.of("world"), received);
	}

	@Test
	void bindRunsNoHandlerForAnUnknownMethodOrTextThatIsNotJson() {
		BrowserFunctionUtil.registerBrowserFunction("bind.known", () -> received.add("ran"));
		assertEquals(false, call("bind.unknown", "[]"));
		// Text that is not JSON is expected to give true, while an unknown method gives false;
		// neither runs a handler.
		assertEquals(true, rpc("not json"));
		assertEquals(List.of(), received);
	}

	@Test
	void registerNoArgAndGenericHandlers() {
		BrowserFunctionUtil.registerBrowserFunction("reg.none", () -> received.add("ran"));
		BrowserFunctionUtil.registerBrowserFunction("reg.list", new TypeReference<List<Item>>() {
		}, received::add);
		// The extra param is expected to be ignored by a no-arg handler.
		call("reg.none", "[\"ignored\"]");
		call("reg.list", "[[{\"name\":\"a\"},{\"name\":\"b\"}]]");
		assertEquals(List.of("ran", List.of(new Item("a"), new Item("b"))), received);
	}

	@Test
	void registerWithAGivenMapperUsesThatMapper() {
		ObjectMapper lenient = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		BrowserFunctionUtil.registerBrowserFunction("reg.lenient", lenient, Item.class, received::add);
		BrowserFunctionUtil.registerBrowserFunction("reg.own", Item.class, received::add);
		String params = "[{\"name\":\"a\",\"extra\":1}]";
		// The library's mapper is expected to refuse the unknown field, so this handler adds
		// nothing, though the call still returns true; the single Item comes from the lenient
		// handler.
		assertEquals(true, call("reg.own", params));
		call("reg.lenient", params);
		assertEquals(List.of(new Item("a")), received);
	}

	@Test
	void registerTwoToFourParamsArriveInOrderAsTheirClasses() {
		BrowserFunctionUtil.registerBrowserFunction("reg.two", String.class, Integer.class,
				(t, u) -> received.add(List.of(t, u)));
		BrowserFunctionUtil.registerBrowserFunction("reg.three", String.class, Integer.class, Boolean.class,
				(t, u, v) -> received.add(List.of(t, u, v)));
		BrowserFunctionUtil.registerBrowserFunction("reg.four", String.class, Integer.class, Boolean.class, Item.class,
				(t, u, v, w) -> received.add(List.of(t, u, v, w)));
		// One params array serves all three; each handler reads only as many leading params as it
		// takes.
		String params = "[\"a\",2,true,{\"name\":\"d\"}]";
		call("reg.two", params);
		call("reg.three", params);
		call("reg.four", params);
		assertEquals(List.of(List.of("a", 2), List.of("a", 2, true), List.of("a", 2, true, new Item("d"))), received);
	}

	@Test
	void registerAgainReplacesTheEarlierHandler() {
		BrowserFunctionUtil.registerBrowserFunction("reg.again", () -> received.add("first"));
		BrowserFunctionUtil.registerBrowserFunction("reg.again", () -> received.add("second"));
		call("reg.again", "[]");
		assertEquals(List.of("second"), received);
	}

	@Test
	void registerRefusesABlankNameANullClassAndANullHandler() {
		assertThrows(IllegalArgumentException.class, () -> BrowserFunctionUtil.registerBrowserFunction(" ", () -> {
		}));
		assertThrows(IllegalArgumentException.class,
				() -> BrowserFunctionUtil.registerBrowserFunction("reg.refused", (Class<String>) null, received::add));
		assertThrows(IllegalArgumentException.class,
				() -> BrowserFunctionUtil.registerBrowserFunction("reg.refused", String.class, (Consumer<String>) null));
	}

	@Test
	void executeCallsThePageFunctionLaterWithJsonArgs() {
		BrowserFunctionUtil.execute(browser, "a.b", 1, "x", Map.of("k", "v"));
		BrowserFunctionUtil.execute(browser, "a.b");
		// Nothing has run yet, since execute only queues the page calls.
		assertEquals(List.of(), reported);
		runEventLoop();
		assertEquals(List.of("[1,\"x\",{\"k\":\"v\"}]", "[]"), reported);
	}

	@Test
	void executeSkipsADisposedBrowser() {
		Browser disposed = openPage();
		BrowserFunctionUtil.execute(disposed, "a.b", 1);
		// Disposed after the call is queued but before the loop runs it.
		disposed.dispose();
		runEventLoop();
		assertEquals(List.of(), reported);
	}

	@Test
	void executeThrowsForAnArgThatCannotBeSerialised() {
		// A plain Object has no properties to write; the failure is expected at call time, before
		// anything is queued.
		assertThrows(RuntimeException.class, () -> BrowserFunctionUtil.execute(browser, "a.b", 1, new Object()));
		runEventLoop();
		assertEquals(List.of(), reported);
	}
}
