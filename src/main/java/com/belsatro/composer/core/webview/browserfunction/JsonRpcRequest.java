package com.belsatro.composer.core.webview.browserfunction;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.node.ArrayNode;

/**
 * A JSON-RPC request from the page. Only the method name and the positional params are read;
 * other fields, such as jsonrpc and id, are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
record JsonRpcRequest(String method, ArrayNode params) {
}
