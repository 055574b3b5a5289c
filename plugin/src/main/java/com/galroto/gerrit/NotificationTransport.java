/*
 * A single-method contract: process receives each event to deliver and has no return value and no
 * checked exception.
 */
package com.galroto.gerrit;

/**
 * Delivers notification events to one configured target, e.g. a TeamForge forum.
 */
public interface NotificationTransport {
    void process(NotificationEvent event);
}
