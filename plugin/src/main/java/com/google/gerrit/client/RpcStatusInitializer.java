package com.google.gerrit.client;

import com.google.gwtjsonrpc.client.JsonUtil;

/**
 * Creates the RPC status indicator and registers it as start and complete
 * handler for JSON-RPC calls.
 */
public class RpcStatusInitializer {
	/**
	 * INSTANCE is assigned first so the same object is registered for both start and complete
	 * events.
	 */
	public static void init() {
		RpcStatus.INSTANCE = new RpcStatus();
		JsonUtil.addRpcStartHandler(RpcStatus.INSTANCE);
		JsonUtil.addRpcCompleteHandler(RpcStatus.INSTANCE);
	}
}
