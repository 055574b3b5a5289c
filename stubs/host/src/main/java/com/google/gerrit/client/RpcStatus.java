// Stands in for Gerrit's GWT UI (gerrit-gwtui, served by no registry): compile-only, the members
// the plugins' client code calls.
package com.google.gerrit.client;

import com.google.gwtjsonrpc.client.event.RpcCompleteEvent;
import com.google.gwtjsonrpc.client.event.RpcCompleteHandler;
import com.google.gwtjsonrpc.client.event.RpcStartEvent;
import com.google.gwtjsonrpc.client.event.RpcStartHandler;

/** Counts the JSON-RPC calls in flight (Gerrit shows a busy indicator while any is). */
public class RpcStatus implements RpcStartHandler, RpcCompleteHandler {
  public static RpcStatus INSTANCE;

  private int active;

  RpcStatus() {
  }

  @Override
  public void onRpcStart(RpcStartEvent event) {
    // Only counts here; Gerrit's own RpcStatus also shows or hides its busy indicator.
    active++;
  }

  @Override
  public void onRpcComplete(RpcCompleteEvent event) {
    active--;
  }
}
