/*
 * canHandle tells whether an id belongs to this factory, and create builds the transport for such
 * an id.
 */
package com.galroto.gerrit;

/**
 * Builds the transport for a configured transport id. Registered in a DynamicSet; the first
 * factory that can handle an id creates its transport.
 */
public interface NotificationTransportFactory {
    boolean canHandle(String id);

    NotificationTransport create(String id);
}
