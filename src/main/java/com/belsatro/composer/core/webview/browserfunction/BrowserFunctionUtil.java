/*
 * Bridges a Chromium browser widget and Java code with JSON-RPC style calls in both directions.
 * From browser to Java, bind installs a JavaScript function named onRpcCall. It parses its first
 * argument as a JSON request and passes the request's params to a handler found by method name in
 * a static map, which the registerBrowserFunction overloads fill. From Java to browser, execute
 * turns arguments into JSON and schedules a script call on the UI thread. Handlers are global, so
 * one registration serves every bound browser, whether it is made before or after bind.
 */
package com.belsatro.composer.core.webview.browserfunction;

import com.equo.chromium.swt.Browser;
import com.equo.chromium.swt.BrowserFunction;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.kms.katalon.composer.components.services.UISynchronizeService;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowserFunctionUtil {
	private  static final Logger logger = LoggerFactory.getLogger(BrowserFunctionUtil.class);
	
	private static final String RPC_CALL_FUNCTION_NAME = "onRpcCall";
	private static final int MAX_LOG_LENGTH = 255;
	private static final String EXTENDED_STRING = "...";
	
	/**
	 * Built on first use by getObjectMapper; bind and execute both read it only through that
	 * method.
	 */
	protected static ObjectMapper OBJECT_MAPPER;

	/**
	 * Synchronized so that concurrent first calls build a single mapper. Include.ALWAYS keeps
	 * null-valued properties in the JSON that execute sends to the browser.
	 */
	protected synchronized static ObjectMapper getObjectMapper() {
		if (OBJECT_MAPPER == null) {
			OBJECT_MAPPER = new ObjectMapper();
			OBJECT_MAPPER.setSerializationInclusion(JsonInclude.Include.ALWAYS);
		}
		return OBJECT_MAPPER;
	}

	/**
	 * Maps an RPC method name to its handler. It is read on each browser call, so a handler
	 * registered later is still found at call time.
	 */
	private static final ConcurrentHashMap<String, IRpcHandlerRegistry> HANDLER_REGISTRY_MAP = new ConcurrentHashMap<>();
	
	/**
	 * A null browser is ignored. Each call adds a further onRpcCall function to the given browser.
	 */
	public static void bind(Browser browser) {
		if (browser != null) {
			new BrowserFunction(browser, RPC_CALL_FUNCTION_NAME) {
     			@Override
     			public Object function(Object[] arguments) {
	                // The whole argument array is rendered here so that shouldMuteLog can filter
	                // noisy calls before they are logged.
	                String argumentString = Arrays.toString(arguments);
	                
	                if (!shouldMuteLog(argumentString)) {
	                	logger.trace("Received RPC call from browser | name = {} | arguments = {}",
		                        RPC_CALL_FUNCTION_NAME, argumentString);
	                }
	                
	                // Precondition: the browser passes the JSON request text as the first
	                // argument, with method and params fields.
	                final String jsonRpcDataStr = (String) arguments[0];
	                try {
	                    final JsonRpcRequest jsonRpcRequest = getObjectMapper().readValue(jsonRpcDataStr, JsonRpcRequest.class);
	                    final String methodName = jsonRpcRequest.method();
	                    final ArrayNode params = jsonRpcRequest.params();

	                    final IRpcHandlerRegistry handlerRegistry = HANDLER_REGISTRY_MAP.get(methodName);
	                    if (handlerRegistry == null) {
	                        logger.warn("No handler found for RPC call | name = {} | jsonRpcDataStr = {}",
	                                RPC_CALL_FUNCTION_NAME, jsonRpcDataStr);
	                        // false tells the calling script that no handler matched. Every other
	                        // path, including a JSON parse failure caught below, returns true.
	                        return false;
	                    }

	                    // pass data to be deserialized and invoke consumer
	                    if (!shouldMuteLog(argumentString)) {
	                    	logger.trace("Invoking handler for RPC call | name = {} | jsonRpcDataStr = {}",
		                            methodName, jsonRpcDataStr);
	                    }
	                    // The registry turns the raw params array into the handler's typed
	                    // arguments.
	                    handlerRegistry.invoke(params);
	                } catch (JsonProcessingException e) {
	                    // String.formatted is used here instead of SLF4J placeholders, so the
	                    // message text is built even when error logging is off.
	                    logger.error("Failed to parse data from browser function | name = %s | jsonRpcDataStr = %s"
	                            .formatted(RPC_CALL_FUNCTION_NAME, jsonRpcDataStr), e);
	                }
	                return true;
	            }
	        };
		}
	}
	
	/**
	 * Handler for calls that carry no parameters. Like every overload, it replaces any handler
	 * already registered under the same name.
	 */
	public static void registerBrowserFunction(String name, Runnable handler) {
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("name must not be null or empty");
        }
        if (handler == null) {
            throw new IllegalArgumentException("handler must not be null | name = " + name);
        }

        HANDLER_REGISTRY_MAP.put(name, new NoArgRpcHandlerRegistry(name, handler));
    }
	
	/**
	 * Delegates with a null mapper; what RpcHandlerRegistry does with that null is left to it.
	 */
	public static <T> void registerBrowserFunction(String name, Class<T> clazzT, Consumer<T> handler) {
		registerBrowserFunction(name, null, clazzT, handler);
	}

	/**
	 * Checks its arguments before touching the map, so a rejected registration leaves any earlier
	 * handler for the name in place.
	 */
	public static <T> void registerBrowserFunction(String name, ObjectMapper objectMapper, Class<T> clazzT, Consumer<T> handler) {
		if (StringUtils.isBlank(name)) {
			throw new IllegalArgumentException("name must not be null or empty");
		}
		if (clazzT == null) {
			throw new IllegalArgumentException("clazzT must not be null");
		}
		if (handler == null) {
			throw new IllegalArgumentException("handler must not be null");
		}

		HANDLER_REGISTRY_MAP.put(name, new RpcHandlerRegistry<>(name, objectMapper, clazzT, handler));
	}
	
	/**
	 * A TypeReference lets the single parameter be a generic type such as a list of records, which
	 * a Class cannot express.
	 */
	public static <T> void registerBrowserFunction(String name, TypeReference<T> typeRef, Consumer<T> handler) {
		if (StringUtils.isBlank(name)) {
			throw new IllegalArgumentException("name must not be null or empty");
		}
		if (typeRef == null) {
			throw new IllegalArgumentException("typeRef must not be null");
		}
		if (handler == null) {
			throw new IllegalArgumentException("handler must not be null");
		}

		HANDLER_REGISTRY_MAP.put(name, new RpcHandlerRegistry<>(name, typeRef, handler));
	}
	
	/**
	 * The two classes give the target types of the first two params entries, in handler argument
	 * order.
	 */
	public static <T, U> void registerBrowserFunction(String name, Class<T> clazzT, Class<U> clazzU,
            BiConsumer<T, U> handler) {
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("name must not be null or empty");
        }
        if (clazzT == null) {
            throw new IllegalArgumentException("clazzT must not be null");
        }
        if (clazzU == null) {
            throw new IllegalArgumentException("clazzU must not be null");
        }
        if (handler == null) {
            throw new IllegalArgumentException("handler must not be null");
        }

        HANDLER_REGISTRY_MAP.put(name, new BiRpcHandlerRegistry<T, U>(name, clazzT, clazzU, handler));
    }
	
	/**
	 * Same pattern with three typed parameters, in handler argument order.
	 */
	public static <T, U, V> void registerBrowserFunction(String name, Class<T> clazzT, Class<U> clazzU, Class<V> clazzV,
            TriConsumer<T, U, V> handler) {
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("name must not be null or empty");
        }
        if (clazzT == null) {
            throw new IllegalArgumentException("clazzT must not be null");
        }
        if (clazzU == null) {
            throw new IllegalArgumentException("clazzU must not be null");
        }
        if (clazzV == null) {
            throw new IllegalArgumentException("clazzV must not be null");
        }
        if (handler == null) {
            throw new IllegalArgumentException("handler must not be null");
        }
        HANDLER_REGISTRY_MAP.put(name, new TriRpcHandlerRegistry<T, U, V>(name, clazzT, clazzU, clazzV, handler));
    }
	
	/**
	 * Same pattern with four typed parameters, in handler argument order.
	 */
	public static <T, U, V, W> void registerBrowserFunction(String name, Class<T> clazzT, Class<U> clazzU,
            Class<V> clazzV, Class<W> clazzW, QuadConsumer<T, U, V, W> handler) {
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("name must not be null or empty");
        }
        if (clazzT == null) {
            throw new IllegalArgumentException("clazzT must not be null");
        }
        if (clazzU == null) {
            throw new IllegalArgumentException("clazzU must not be null");
        }
        if (clazzV == null) {
            throw new IllegalArgumentException("clazzV must not be null");
        }
        if (clazzW == null) {
            throw new IllegalArgumentException("clazzW must not be null");
        }
        if (handler == null) {
            throw new IllegalArgumentException("handler must not be null");
        }

        HANDLER_REGISTRY_MAP.put(name, new QuadRpcHandlerRegistry<T, U, V, W>(name, clazzT, clazzU, clazzV, clazzW, handler));
    }
	
	/**
	 * Builds a call such as execute(b, "app.setTitle", "x", 3), which yields the script
	 * app.setTitle("x",3); with no args it yields app.setTitle().
	 */
	public static void execute(Browser browser, String method, Object... args) {
        if (browser != null) {
            String argsData = "";
            if (args.length > 0) {
                argsData = Arrays.stream(args)
                        .map(value -> {
                            try {
                                // Each argument becomes a JSON literal, so strings arrive quoted
                                // and escaped.
                                return getObjectMapper().writeValueAsString(value);
                            } catch (JsonProcessingException e) {
                                logger.error("Failed to parse data from browser script called | name = %s | value = %s"
                                        .formatted(method, value),
                                        e);
                                // A serialization failure aborts the whole call on the calling
                                // thread, before anything is scheduled.
                                throw new RuntimeException(e);
                            }
                        })
                        .collect(Collectors.joining(","));
            }
            String scriptContent = "%s(%s)".formatted(method, argsData);
            // Runs later on the UI thread, and the widget may be disposed by then, so disposal is
            // checked again inside the task.
            UISynchronizeService.asyncExec(() -> {
                if (browser == null || browser.isDisposed() || browser.getShell().isDisposed()) {
                    return;
                }
                if (!shouldMuteLog(scriptContent)) {
                	logger.trace("Executing browser script | scriptContent = {} ", trimLog(scriptContent));
                }
                browser.execute(scriptContent);
            });
        }
    }
	
	/**
	 * Skips trace logging for high-frequency traffic such as mouse moves, log viewer updates and
	 * job progress. A null message is always muted.
	 */
	private static boolean shouldMuteLog(String message) {
		if (message == null) {
			return true;
		}
		// Only this match ignores case; the checks below are case-sensitive substring tests.
		if (Strings.CI.contains(message,
				"webRecorderNavigator.onDialogLayoutResized")) {
			return true;
		}
		if (message.contains("webRecorderNavigator.onMouseMove")) {
			return true;
		}
		if (message.contains("logViewer.")) {
			return true;
		}
		if (message.contains("jobProgressUpdateController.")) {
			return true;
		}
		return false;
	}

	/**
	 * Caps trace output at MAX_LOG_LENGTH characters, ellipsis included.
	 */
	private static String trimLog(String message) {
		if (message == null) {
			return null;
		}
		if (message.length() <= MAX_LOG_LENGTH) {
			return message;
		}
		// For example, a 300-character script keeps its first 252 characters and adds "...",
		// giving 255.
		return message.substring(0, MAX_LOG_LENGTH - EXTENDED_STRING.length()) + EXTENDED_STRING;
	}
}
